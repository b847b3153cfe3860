/*
 * Parses server XML replies into record objects and session settings. loadTerms reads the terms
 * reply with a TermsParser that checks each tag with require. Every other parse method walks an
 * XmlDecoder: after each next() it reads tokenType, tagId, lastTagId (the enclosing tag) and text,
 * picks tokens by those integer ids, and fills the record passed in. Some methods write static
 * fields that all instances share (agreementUrl, ivrLevel, defaultKind, stateActive, stateReady);
 * parseEntries, parseSms and parseContactFlags write instance fields. handleEvent routes a
 * BaseRecord to a parser by its code.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static fields hold defaults from the static initializer, which the parse methods overwrite. The
 * instance fields smsCode and contactCodes hold this session's results.
 */
final public class ConfigSession implements ProgressListener2, Runnable {
    public EventSink listener;
    public long sequence;
    public static String zeroTime;
    public static String ZERO_DURATION;
    public static String maxDuration;
    public boolean connected;
    public static String separator;
    public static String nullSeparator;
    public static byte defaultLevel;
    public static byte loginState;
    public static byte ivrLevel;
    public static byte defaultKind;
    public static byte stateActive;
    public static byte stateReady;
    /**
     * Holds the fee lines and agreement text built by loadTerms. It is static, so its value
     * carries over between calls and between instances.
     */
    public static String agreementUrl;
    /**
     * Marks the local account's own entry in parseEntries. While it is null, no entry matches it.
     */
    public static String localUser;
    private StringBuffer amrParams = null;
    /**
     * Set from element 1 of the array returned by formatSmsLeftTime, which must be a Byte or the
     * cast throws ClassCastException.
     */
    public byte smsCode;
    /**
     * Six slots, filled in this order by parseContactFlags: phone, birthday, contact, buddy, ivr,
     * email. parseContactFlags replaces the whole array, not single slots.
     */
    public String[] contactCodes = { "0", "1", "1", "2", "2", "1" };
    private static String[] labelsF;
    private static String[] cachedNames;

    static {
        // Sets these values once, when the class loads. The parse methods overwrite the byte
        // settings later, so a setting keeps its default until a reply carries its key.
        zeroTime = "00:00:00";
        ZERO_DURATION = "0.0:0:0";
        maxDuration = "36500.00:00:00";
        separator = "\u007f";
        nullSeparator = new String(new char[] { 20 });
        defaultLevel = (byte)0;
        // ivrLevel starts at -1 and stays there until parseLevels reads an "ivr" pair.
        ivrLevel = -1;
        defaultKind = (byte)0;
        stateActive = 1;
        stateReady = 1;
    }

    /**
     * Pulls the terms from XML string s. It skips to the results element, then visits each child
     * start tag, so a fee or agreement element must come directly as a child. Fee elements add
     * their text attribute to agreementUrl, and an agreement element replaces agreementUrl with
     * its body text. Any tag order that require rejects ends the call with an exception.
     */
    public final void loadTerms(final String s) throws Exception {
        final InputStreamReader reader = StringUtil.openReader(s, Encoding.DEFAULT);
        final TermsParser xmlParser = new TermsParser();
        xmlParser.setInput(reader);
        xmlParser.start();
        // Skips every token before the first results element, so a preamble or an outer wrapper is
        // ignored.
        while (!xmlParser.elementName.equals("results")) {
            xmlParser.next();
        }
        xmlParser.require(2, "", "results");
        // Stops at the first token that is not a start tag, which should be the closing results
        // tag checked after the loop.
        while (xmlParser.next() == 2) {
            if (xmlParser.elementName.equals("fee")) {
                xmlParser.require(2, "", "fee");
                // agreementUrl is not cleared first, so fee lines add to any value already there.
                // Example: from null, fee "A" gives "A", and then fee "B" gives "A\nB".
                ConfigSession.agreementUrl = ((ConfigSession.agreementUrl != null) ? (String.valueOf(ConfigSession.agreementUrl) + "\n" + xmlParser.getAttribute("", "text")) : xmlParser.getAttribute("", "text"));
                // Steps once and requires the end of fee right away, so a fee element must have no
                // body.
                xmlParser.next();
                xmlParser.require(3, "", "fee");
            }
            else if (xmlParser.elementName.equals("agreement")) {
                xmlParser.require(2, "", "agreement");
                // An agreement element throws away any fee text collected so far, so fees listed
                // before it are lost.
                ConfigSession.agreementUrl = null;
                ConfigSession.agreementUrl = xmlParser.readText();
                // The require after readText shows that readText leaves the parser on the closing
                // agreement tag.
                xmlParser.require(3, "", "agreement");
            }
        }
        // Fails with an exception unless the loop stopped on the closing results tag.
        xmlParser.require(3, "", "results");
    }

    /**
     * Copies text tokens found under tag 735170 into groupRecord, one field for each tag id. A
     * null text leaves the field as it was. A repeated tag overwrites the earlier value, so the
     * last one wins.
     */
    private static void parseSettings(final GroupRecord groupRecord, final XmlDecoder xmlDecoder) {
        while (xmlDecoder.next()) {
            if (xmlDecoder.lastTagId != 735170) {
                continue;
            }
            if (xmlDecoder.tokenType == 3) {
                if (xmlDecoder.tagId == 735129) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.name = xmlDecoder.text;
                }
                else if (xmlDecoder.tagId == 735104) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.phone = xmlDecoder.text;
                }
                else if (xmlDecoder.tagId == 735105) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.status = xmlDecoder.text;
                }
                else if (xmlDecoder.tagId == 735106) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    // Byte.parseByte throws NumberFormatException on text that is not a number.
                    // Nothing here catches it, so the parse stops there.
                    groupRecord.type = Byte.parseByte(xmlDecoder.text);
                }
                else if (xmlDecoder.tagId == 735107) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.signature = xmlDecoder.text;
                }
                else if (xmlDecoder.tagId == 735108) {
                    if (xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.photo = xmlDecoder.text;
                }
                else {
                    if (xmlDecoder.tagId != 735113 || xmlDecoder.text == null) {
                        continue;
                    }
                    groupRecord.link = xmlDecoder.text;
                }
            }
        }
    }

    /**
     * Reads a list of entries with a state machine that runs across tokens. Tag 216705 under
     * 216772 starts an entry. For anyone but localUser it creates the Contact2 that the next
     * tokens fill, and a type 2 token on 216772 appends that contact to groupList.items. The flag
     * b sends the local user's own tokens to the smsCode branch instead. text holds the latest key
     * read from tag 216704, and type 4 tokens use it to pick a field.
     */
    private void parseEntries(final GroupList groupList, final XmlDecoder xmlDecoder) {
        boolean b = false;
        Contact2 contact2 = null;
        String text = null;
        while (xmlDecoder.next()) {
            if (xmlDecoder.tokenType == 3) {
                if (xmlDecoder.lastTagId == 216772) {
                    if (xmlDecoder.tagId == 216705) {
                        // b is set for the local user's entry and cleared at the next entry, so
                        // only that entry's tokens go through the own-account branch. While
                        // localUser is null, equals is always false and b stays false.
                        if (xmlDecoder.text.equals(ConfigSession.localUser)) {
                            b = true;
                        }
                        else {
                            b = false;
                            contact2 = new Contact2();
                            contact2.sipUri = xmlDecoder.text;
                        }
                    }
                    else if (!b && xmlDecoder.tagId == 216706 && xmlDecoder.text.equals("404")) {
                        // A 216706 value of "404" turns off showRemark for the current contact.
                        contact2.showRemark = false;
                    }
                }
                if (b) {
                    if (xmlDecoder.lastTagId == 216773) {
                        if (xmlDecoder.tagId == 216711 && xmlDecoder.text != null && xmlDecoder.text.trim().length() != 0) {
                            final String s = xmlDecoder.text;
                            s.indexOf("temp-group");
                        }
                    }
                    else if (xmlDecoder.lastTagId == 216775 && xmlDecoder.tagId == 216704) {
                        text = xmlDecoder.text;
                    }
                }
                else if (!b) {
                    if (xmlDecoder.lastTagId == 216773) {
                        if (xmlDecoder.tagId == 216707) {
                            contact2.protocolName = xmlDecoder.text;
                        }
                        else if (xmlDecoder.tagId == 216708) {
                            // Integer.parseInt is not guarded here. A status that is not a number
                            // ends the whole parse with NumberFormatException.
                            contact2.status = Integer.parseInt(xmlDecoder.text);
                        }
                        else if (xmlDecoder.tagId == 216709) {}
                        else if (xmlDecoder.tagId == 216711) {
                            if (xmlDecoder.text != null && xmlDecoder.text.trim().length() != 0) {
                                final String text2 = xmlDecoder.text;
                                // Non-blank text sets hasPhoto, and sets hasNotes only when the
                                // text contains "temp-group". Example: "x;temp-group" gives
                                // hasPhoto true and hasNotes true.
                                contact2.hasPhoto = true;
                                contact2.hasNotes = (text2.indexOf("temp-group") != -1);
                            }
                            else {
                                // Blank or null text clears hasNotes and leaves hasPhoto
                                // unchanged.
                                contact2.hasNotes = false;
                            }
                        }
                    }
                    else if (xmlDecoder.lastTagId == 216774) {
                        if (xmlDecoder.tagId == 216712) {
                            contact2.nickname = xmlDecoder.text;
                        }
                        else if (xmlDecoder.tagId == 216713) {
                            contact2.interests = xmlDecoder.text;
                        }
                        else if (xmlDecoder.tagId != 216714) {}
                    }
                    else if (xmlDecoder.lastTagId == 216775) {
                        if (xmlDecoder.tagId == 216704) {
                            text = xmlDecoder.text;
                        }
                    }
                    else if (xmlDecoder.lastTagId == 216777) {
                        // Any text token at all under 216777 marks the contact as new.
                        contact2.isNew = true;
                    }
                }
            }
            else if (xmlDecoder.tokenType == 4) {
                // text is not reset when a new entry starts, so a key from one entry applies to
                // the next entry's type 4 tokens until 216704 sets a new key.
                if (text != null) {
                    if (text.equals("sms")) {
                        if (b) {
                            // Only the local user's entry with key "sms" updates the session-wide
                            // smsCode. For other users the same key fills contact2.group instead.
                            this.smsCode = (Byte) formatSmsLeftTime(xmlDecoder.text)[1];
                        }
                        else {
                            contact2.group = xmlDecoder.text;
                        }
                    }
                    else if (text.equals("mobile-no")) {
                        if (b) {
                            continue;
                        }
                        contact2.shortName = xmlDecoder.text;
                    }
                }
            }
            else if (xmlDecoder.tokenType == 2 && xmlDecoder.tagId == 216772 && !b) {
                // This token finishes an entry and appends it. The local user's own entry is never
                // appended, because b is true for it.
                groupList.items.addElement(contact2);
            }
        }
    }

    /**
     * Builds a fresh six-slot array from the same defaults as the field, then reads "key=value"
     * pairs separated by ";" from tags 741250 or 741760 under 741314 or 741826. Each known key
     * sets its slot, and unknown keys are ignored. Example: "phone=2;ivr=0" gives
     * {"2","1","1","2","0","1"}. Keys can arrive in several tokens, and a later pair overwrites an
     * earlier one.
     */
    private void parseContactFlags(XmlDecoder xmlDecoder) throws Exception {
        String[] contactCodes1 = { "0", "1", "1", "2", "2", "1" };
        while (true) {
            if (!xmlDecoder.next()) {
                break;
            }
            if (xmlDecoder.lastTagId != 741314 && xmlDecoder.lastTagId != 741826) {
                continue;
            }
            if (xmlDecoder.tokenType == 3 && (xmlDecoder.tagId == 741250 || xmlDecoder.tagId == 741760)) {
                final String text;
                if ((text = xmlDecoder.text) != null) {
                    final String[] splitString = StringUtil.splitString(text, ";");
                    for (byte b = 0; b < splitString.length; ++b) {
                        final String[] splitString2 = StringUtil.splitString(splitString[b], "=");
                        if (splitString2[0].equals("phone")) {
                            contactCodes1[0] = splitString2[1];
                        }
                        else if (splitString2[0].equals("birthday")) {
                            contactCodes1[1] = splitString2[1];
                        }
                        else if (splitString2[0].equals("contact")) {
                            contactCodes1[2] = splitString2[1];
                        }
                        else if (splitString2[0].equals("buddy")) {
                            contactCodes1[3] = splitString2[1];
                        }
                        else if (splitString2[0].equals("ivr")) {
                            contactCodes1[4] = splitString2[1];
                        }
                        else if (splitString2[0].equals("email")) {
                            contactCodes1[5] = splitString2[1];
                        }
                    }
                }
            }
        }
        // The field is replaced only after the decoder runs out. An exception partway through
        // keeps the previous contactCodes.
        this.contactCodes = contactCodes1;
    }

    /**
     * Reads ";"-separated "key=value" pairs from tag 741507 under 741571 into the static settings.
     * Example: "ivr=2;presence=0" sets ivrLevel to 2 and stateReady to 0. Keys that are not listed
     * are skipped.
     */
    private static void parseLevels(final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.lastTagId != 741571 || xmlDecoder.tokenType != 3 || xmlDecoder.tagId != 741507) {
                continue;
            }
            if (xmlDecoder.text != null) {
                final String[] splitString = StringUtil.splitString(xmlDecoder.text, ";");
                for (short n = 0; n < splitString.length; ++n) {
                    final String[] splitString2 = StringUtil.splitString(splitString[n], "=");
                    if (splitString2[0].equals("ivr")) {
                        ConfigSession.ivrLevel = Byte.parseByte(splitString2[1]);
                    }
                    else if (splitString2[0].equals("identity")) {
                        ConfigSession.defaultKind = Byte.parseByte(splitString2[1]);
                    }
                    else if (splitString2[0].equals("phone")) {
                        Byte.parseByte(splitString2[1]);
                    }
                    else if (splitString2[0].equals("email")) {
                        Byte.parseByte(splitString2[1]);
                    }
                    else if (splitString2[0].equals("birthday")) {
                        ConfigSession.stateActive = Byte.parseByte(splitString2[1]);
                    }
                    else {
                        if (!splitString2[0].equals("presence")) {
                            continue;
                        }
                        ConfigSession.stateReady = Byte.parseByte(splitString2[1]);
                    }
                }
            }
        }
    }

    /**
     * Builds one Contact2 for each element of tag n, reading it from the attribute map that
     * readAttrs fills, keyed by Integer tag ids. A status other than "200", or a 736665 value of
     * "0", gives a bare placeholder with only sipUri, showRemark false and selected true. All
     * other elements give a full contact.
     */
    private static void parseResponses(final ItemListData itemListData, final XmlDecoder xmlDecoder, final int n) throws Exception {
        final Hashtable<Object, String> hashtable = new Hashtable<Object, String>();
        while (true) {
            // The map is cleared before each element, so an attribute missing from this element
            // cannot show a value left over from the one before.
            hashtable.clear();
            if (!xmlDecoder.readAttrs(n, hashtable)) {
                break;
            }
            final String s = hashtable.get(new Integer(736642));
            if (hashtable.get(new Integer(736645)).equals("200")) {
                final String s2 = hashtable.get(new Integer(736665));
                if (s2 != null && s2.equals("0")) {
                    final Contact2 e = new Contact2();
                    e.sipUri = s;
                    e.showRemark = false;
                    e.selected = true;
                    itemListData.entries.addElement(e);
                }
                else {
                    final Contact2 contact2 = new Contact2();
                    contact2.email = hashtable.get(new Integer(736643));
                    contact2.sipUri = s;
                    final Contact2 contact3;
                    // selected is set when buddyMap has no contact for this sipUri, or when the
                    // stored contact's email differs from the new one. A known buddy whose email
                    // has not changed stays unselected.
                    if ((contact3 = (Contact2) BuddyTree.getInstance().buddyMap.get(contact2.sipUri)) == null || !contact3.email.equals(contact2.email)) {
                        contact2.selected = true;
                    }
                    contact2.shortName = hashtable.get(new Integer(736647));
                    contact2.nickname = hashtable.get(new Integer(736648));
                    contact2.personalSign = hashtable.get(new Integer(736646));
                    contact2.interests = hashtable.get(new Integer(736655));
                    contact2.phones[0] = hashtable.get(new Integer(736669));
                    contact2.phones[1] = hashtable.get(new Integer(736670));
                    contact2.phones[2] = hashtable.get(new Integer(736671));
                    final String s3;
                    // A blank or missing version leaves the contact's default version unchanged.
                    if ((s3 = hashtable.get(new Integer(736672))) != null && s3.trim().length() > 0) {
                        contact2.version = Integer.parseInt(s3);
                    }
                    final String s4;
                    // The avatar URL is taken only when flag 736651 is exactly "1".
                    if ((s4 = hashtable.get(new Integer(736651))) != null && s4.equals("1")) {
                        contact2.avatarUrl = hashtable.get(new Integer(736650));
                    }
                    final String s5;
                    if ((s5 = hashtable.get(new Integer(736649))) != null && s5.trim().length() > 0) {
                        // A gender that is not a number is ignored and the default stays, unlike
                        // the unguarded version parse above.
                        try {
                            contact2.gender = Byte.parseByte(s5);
                        }
                        catch (NumberFormatException ex) {}
                    }
                    final String s6;
                    if ((s6 = hashtable.get(new Integer(736664))) != null) {
                        // hidden is true only for "1". Any other present value sets it false, and
                        // a missing value leaves it as it was.
                        contact2.hidden = s6.equals("1");
                    }
                    itemListData.entries.addElement(contact2);
                }
            }
            else {
                final Contact2 contact4 = new Contact2();
                contact4.sipUri = s;
                contact4.showRemark = false;
                contact4.selected = true;
                itemListData.entries.addElement(contact4);
            }
        }
    }

    /**
     * Reads tokens under any parent tag. Tag 738690 sets the title, tags 739457 and 738944 set the
     * text, and any of three tags sets the priority, with the last one read winning.
     */
    private static void parseAccountInfo(TextItem textItem, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 738690) {
                textItem.title = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 739456 || xmlDecoder.tagId == 739200 || xmlDecoder.tagId == 738946) {
                try {
                    final String text;
                    // Blank text leaves the priority as it was. A bad number is printed to the
                    // error stream and skipped, so the parse goes on.
                    if ((text = xmlDecoder.text).trim().length() > 0) {
                        textItem.priority = Byte.parseByte(text);
                    }
                }
                catch (NumberFormatException obj) {
                    obj.printStackTrace();
                }
            }
            else {
                if (xmlDecoder.tagId != 739457) {
                    if (xmlDecoder.tagId != 738944) {
                        continue;
                    }
                }
                textItem.text = xmlDecoder.text;
            }
        }
    }

    /**
     * Fills the title, text, count, tag and state fields by tag id. A later token with the same
     * tag overwrites the earlier value.
     */
    private static void parseAddress(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        String text = null;
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 739977) {
                itemRecord2.title = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 739968) {
                itemRecord2.text = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 739969) {
                final String text2;
                if ((text2 = xmlDecoder.text).trim().length() > 0) {
                    itemRecord2.count = Byte.parseByte(text2);
                }
            }
            else if (xmlDecoder.tagId == 739970) {
                itemRecord2.tag = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 739971) {
                    continue;
                }
                text = xmlDecoder.text;
                if (text != null && text.trim().length() > 0) {
                    itemRecord2.state = Byte.parseByte(text);
                }
                else {
                    // A blank or missing state value is stored as -100, so a reader can tell it
                    // apart from any state that was parsed.
                    itemRecord2.state = -100;
                }
            }
        }
    }

    /**
     * Fills itemRecord2 from its tags. The meaning of tag 737152 depends on its parent: under
     * 737220 it sets kind 12 and text, and under 737222 it sets kind 26 and url. Under any other
     * parent it is ignored.
     */
    private static void parseDetails(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            try {
                if (xmlDecoder.tagId == 737161) {
                    itemRecord2.title = xmlDecoder.text;
                }
                if (xmlDecoder.tagId == 737152) {
                    if (xmlDecoder.lastTagId == 737220) {
                        itemRecord2.kind = 12;
                        itemRecord2.text = xmlDecoder.text;
                    }
                    else {
                        if (xmlDecoder.lastTagId != 737222) {
                            continue;
                        }
                        itemRecord2.kind = 26;
                        itemRecord2.url = xmlDecoder.text;
                    }
                }
                else if (xmlDecoder.tagId == 737153) {
                    itemRecord2.tag = xmlDecoder.text;
                }
                else if (xmlDecoder.tagId == 737154) {
                    if (xmlDecoder.text != null && xmlDecoder.text.trim().length() > 0) {
                        itemRecord2.state = StringUtil.parseByteValue(xmlDecoder.text);
                    }
                }
                else {
                    if (xmlDecoder.tagId != 737162) {
                        continue;
                    }
                    final String text;
                    if ((text = xmlDecoder.text).trim().length() <= 0) {
                        continue;
                    }
                    itemRecord2.count = Integer.parseInt(text);
                }
            }
            catch (NumberFormatException ex) {}
        }
    }

    /**
     * Copies tag 737409 into the title and tag 737408 into the text. The last token of each wins.
     */
    private static void parseSummary(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 737409) {
                itemRecord2.title = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 737408) {
                    continue;
                }
                itemRecord2.text = xmlDecoder.text;
            }
        }
    }

    /**
     * Same pattern as parseSummary, using tag 737665 for the title and tag 737664 for the text.
     */
    private static void parseNote(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 737665) {
                itemRecord2.title = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 737664) {
                    continue;
                }
                itemRecord2.text = xmlDecoder.text;
            }
        }
    }

    /**
     * Copies tag 737921 into the title and tag 737920 into the url.
     */
    private static void parseLink(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 737921) {
                itemRecord2.title = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 737920) {
                    continue;
                }
                itemRecord2.url = xmlDecoder.text;
            }
        }
    }

    /**
     * Fills the title, subtitle and link of an ItemRecord from tags 738690, 738688 and 738689.
     */
    private static void parseToken(final ItemRecord itemRecord, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 738690) {
                itemRecord.title = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 738688) {
                itemRecord.subtitle = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 738689) {
                    continue;
                }
                itemRecord.link = xmlDecoder.text;
            }
        }
    }

    /**
     * Reads a title and a list of member strings. The list is created when a type 1 token arrives
     * on 740547 or 740803, and member texts from 740480 or 740736 are appended to it. It relies on
     * that token coming before any member token, unless items was already set.
     */
    private static void parseMembers(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 740482 || xmlDecoder.tagId == 740737) {
                itemRecord2.title = xmlDecoder.text;
            }
            else if (xmlDecoder.tokenType == 1 && (xmlDecoder.tagId == 740547 || xmlDecoder.tagId == 740803)) {
                // An items list that already exists is kept, so a second list token adds members
                // to the same vector.
                if (itemRecord2.items == null) {
                    itemRecord2.items = new Vector<String>(3);
                }
            }
            else if (xmlDecoder.tagId != 740480) {
                if (xmlDecoder.tagId != 740736) {
                    continue;
                }
                itemRecord2.items.addElement(xmlDecoder.text);
            }
            else {
                itemRecord2.items.addElement(xmlDecoder.text);
            }
        }
    }

    /**
     * Sets position from tag 735872 under 735939. Under 735940 it remembers the key given by tag
     * 735874, and a type 4 token with key "sms" then updates smsCode. It is an instance method
     * because it writes smsCode.
     */
    private void parseSms(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        String text = null;
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.lastTagId == 735939) {
                if (xmlDecoder.tokenType != 3 || xmlDecoder.tagId != 735872) {
                    continue;
                }
                itemRecord2.position = Integer.parseInt(xmlDecoder.text);
            }
            else {
                if (xmlDecoder.lastTagId != 735940) {
                    continue;
                }
                if (xmlDecoder.tokenType == 3 && xmlDecoder.tagId == 735874) {
                    text = xmlDecoder.text;
                }
                else {
                    if (xmlDecoder.tokenType != 4 || text == null || !text.equals("sms")) {
                        continue;
                    }
                    this.smsCode = (Byte) formatSmsLeftTime(xmlDecoder.text)[1];
                }
            }
        }
    }

    /**
     * Each field has two possible tags: 733569 or 733825 set the title, and 733568 or 733824 set
     * the text.
     */
    private static void parseTitle(final ItemRecord2 itemRecord2, final XmlDecoder xmlDecoder) throws Exception {
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 733569 || xmlDecoder.tagId == 733825) {
                itemRecord2.title = xmlDecoder.text;
            }
            else {
                if (xmlDecoder.tagId != 733568 && xmlDecoder.tagId != 733824) {
                    continue;
                }
                itemRecord2.text = xmlDecoder.text;
            }
        }
    }

    /**
     * Turns each element of tag 744902 into a Contact2 and appends it to itemList2.items. status
     * becomes 400 only when 744840 is "0", and any other value, or none, gives 0.
     */
    private static void parseContactList(final ItemList2 itemList2, final XmlDecoder xmlDecoder) throws Exception {
        final Hashtable hashtable = new Hashtable<Object, String>();
        while (true) {
            hashtable.clear();
            if (!xmlDecoder.readAttrs(744902, hashtable)) {
                break;
            }
            final Contact2 contact2 = new Contact2();
            contact2.sipUri = StringUtil.getValue(hashtable, 744842);
            contact2.nickname = StringUtil.getValue(hashtable, 744833);
            contact2.gender = StringUtil.parseByteValue(StringUtil.getValue(hashtable, 744836));
            contact2.age = StringUtil.getValue(hashtable, 744843);
            contact2.interests = StringUtil.getValue(hashtable, 744844);
            contact2.status = "0".equals(StringUtil.getValue(hashtable, 744840)) ? 400 : 0;
            itemList2.items.addElement(contact2);
        }
    }

    /**
     * Fills a single Contact2 until a type 2 token on tag 738244, then appends it. If the decoder
     * runs out before that token, the method returns and nothing is appended.
     */
    private static void parseItem(final ItemListData itemListData, final XmlDecoder xmlDecoder) throws Exception {
        final Contact2 e = new Contact2();
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 738194) {
                e.email = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 738176) {
                e.sipUri = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 738177) {
                e.remark = xmlDecoder.text;
                if (e.remark == null) {
                    continue;
                }
                // flagged is set only when a remark value is present. A null remark leaves flagged
                // as it was.
                e.flagged = true;
            }
            else {
                if (xmlDecoder.tokenType != 2 || xmlDecoder.tagId != 738244) {
                    continue;
                }
                break;
            }
        }
        itemListData.entries.addElement(e);
    }

    /**
     * Reads the group number, and maps the role to memberStatus: role 1 gives 3, role 2 gives 5
     * and role 3 gives 4. Any other role leaves memberStatus as it was.
     */
    private static void parseSchedule(final GroupInfo groupInfo, final XmlDecoder xmlDecoder) throws Exception {
    nextToken:
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId != 746371) {
                if (xmlDecoder.tagId != 746368) {
                    continue;
                }
                groupInfo.groupNumber = xmlDecoder.text;
            }
            else {
                groupInfo.role = Byte.parseByte(xmlDecoder.text);
                switch (groupInfo.role) {
                    case 1: {
                        groupInfo.memberStatus = 3;
                        continue nextToken;
                    }
                    case 2: {
                        groupInfo.memberStatus = 5;
                        continue nextToken;
                    }
                    case 3: {
                        groupInfo.memberStatus = 4;
                        continue nextToken;
                    }
                    default: {
                        continue nextToken;
                    }
                }
            }
        }
    }

    /**
     * Gathers the field values of each group, keyed by Integer tag id. When a type 2 token arrives
     * with parent 745666, it builds a GroupInfo from them, then clears the table for the next
     * group.
     */
    private static void parseRecords(final GroupListResponse groupListResponse, final XmlDecoder xmlDecoder) throws Exception {
        final Vector<GroupInfo> vector = new Vector<GroupInfo>();
        final Hashtable hashtable = new Hashtable<Object, Object>();
        while (true) {
            if (!xmlDecoder.next()) {
                break;
            }
            if (xmlDecoder.tagId == 745606) {
                Integer.parseInt(xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745607) {
                Integer.parseInt(xmlDecoder.text);
            }
            if (xmlDecoder.tagId == 745608) {
                hashtable.put(new Integer(745608), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745609) {
                hashtable.put(new Integer(745609), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745601) {
                hashtable.put(new Integer(745601), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745610) {
                hashtable.put(new Integer(745610), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745613) {
                hashtable.put(new Integer(745613), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745614) {
                hashtable.put(new Integer(745614), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745611) {
                hashtable.put(new Integer(745611), xmlDecoder.text);
            }
            else if (xmlDecoder.tagId == 745612) {
                hashtable.put(new Integer(745612), xmlDecoder.text);
            }
            if (xmlDecoder.tokenType != 2 || xmlDecoder.lastTagId != 745666) {
                continue;
            }
            final GroupInfo e = new GroupInfo();
            e.groupNumber = StringUtil.getValue(hashtable, 745608);
            e.groupName = StringUtil.getValue(hashtable, 745609);
            e.category = Integer.parseInt(StringUtil.getValue(hashtable, 745601));
            e.question = StringUtil.getValue(hashtable, 745610);
            e.verifyType = StringUtil.parseByteValue(StringUtil.getValue(hashtable, 745613));
            StringUtil.getValue(hashtable, 745614);
            e.memberCount = Integer.parseInt(StringUtil.getValue(hashtable, 745611));
            e.maxMembers = Integer.parseInt(StringUtil.getValue(hashtable, 745612));
            vector.addElement(e);
            // Clearing here stops one group from taking values missing from its own element off
            // the group before it.
            hashtable.clear();
        }
        // Copies the groups into an array in the order they were read, so with no groups the
        // result is an empty array, not null. Example: three groups fill positions 0, 1 and 2.
        groupListResponse.groups = new GroupInfo[vector.size()];
        final Enumeration<GroupInfo> elements = vector.elements();
        int b = 0;
        while (elements.hasMoreElements()) {
            groupListResponse.groups[b] = elements.nextElement();
            ++b;
        }
    }

    /**
     * Same flow as parseItem, using the tag ids 738449, 738432 and 738433, and closing on 738500.
     */
    private static void parseAnnouncement(final ItemListData itemListData, final XmlDecoder xmlDecoder) throws Exception {
        final Contact2 e = new Contact2();
        while (true) {
            if (!xmlDecoder.next()) {
                return;
            }
            if (xmlDecoder.tagId == 738449) {
                e.email = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 738432) {
                e.sipUri = xmlDecoder.text;
            }
            else if (xmlDecoder.tagId == 738433) {
                e.remark = xmlDecoder.text;
                if (e.remark == null) {
                    continue;
                }
                e.flagged = true;
            }
            else {
                if (xmlDecoder.tokenType != 2 || xmlDecoder.tagId != 738500) {
                    continue;
                }
                break;
            }
        }
        itemListData.entries.addElement(e);
    }

    /**
     * Code 915 goes to parseUserEvents and code 927 goes to parseGroupUpdate. Any other code is
     * ignored, and the decoder is left unread.
     */
    private void handleEvent(final BaseRecord baseRecord, final XmlDecoder xmlDecoder) {
        if (baseRecord.code == 915) {
            this.parseUserEvents(baseRecord, xmlDecoder);
        }
        else if (baseRecord.code == 927) {
            this.parseGroupUpdate(baseRecord, xmlDecoder);
        }
    }
}
