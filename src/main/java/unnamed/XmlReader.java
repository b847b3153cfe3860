package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader for the config and fee documents: kXML2's parser, plus the name of the current tag
 * in name (updated by every next, which nextTag and nextText also go through) and getAttribute.
 */
public final class XmlReader extends KXmlParser {
	public String name;

	public final int next() throws XmlPullParserException, IOException {
		int event = super.next();
		name = getName();
		return event;
	}

	public final String getAttribute(String namespace, String attrName) {
		return getAttributeValue(namespace, attrName);
	}
}
