/*
 * Pulls tags one at a time out of an XML string held in memory. The constructor strips CR, LF and
 * tab, plus spaces next to them, and each next() call then moves to the following start or end
 * tag, skipping declarations and loose text, and exposes kind, tagName, attributes and, for a
 * start tag followed by text, that text. Open tag names live on a static stack that each
 * constructor resets, so all instances share it and only one document can be walked at a time.
 * Once the root tag closes, the buffer is dropped and the following next() returns false.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 逐个标签解析XML文本
 */
public final class XmlTokenizer {
	public StringBuffer document = new StringBuffer();     // the xml string
	/* 解析时读入的数据 */
	public int kind;          // token type: 0 start tag, 1 end tag, 2 declaration, 3 other, 4 text between tags
	public String tagName;    // current tag name
	public String text;       // the content of current element
	public Hashtable attributes;
	private int position = -1;
	/**
	 * Set as a side effect by findTagEnd and findNextTag to the '>' or '<' they found, or to
	 * documentLength when none was found.
	 */
	private int tagEnd = -1;
	private char currentChar; // current char
	private char nextChar;    // next char
	private int documentLength;
	/* 当前元素的状态: 4 标签, 5 文本, 6 结束标签, 7 无 */
	public byte tokenType;
	/* 标签栈 */
	private static String[] tagStack = new String[20];  
	/**
	 * A byte, which is why readStartTag refuses to open more than Byte.MAX_VALUE tags.
	 */
	private static byte stackDepth = 0;  
	private static String[][] entityTable = { 
			{ "&lt;", "<" }, 
			{ "&gt;", ">" },
			{ "&quot;", "\"" },
			{ "&apos;", "'" },
			{ "&amp;", "&" } };

	public XmlTokenizer(String xmlDoc) {
		this(xmlDoc, new char[] { '\r', '\n', '\t' });
	}

	// constructor
	public XmlTokenizer(String xmlDoc, char[] ignoreChars) {
		appendDocument(stripChars(xmlDoc, ignoreChars)); // 去除特殊字符后载入文档
		documentLength = document.length();
		stackDepth = 0;
		// A fresh array of the current, possibly grown, size drops names left on the shared stack
		// by an earlier document.
		tagStack = new String[tagStack.length];
		position = 0;
		tagEnd = position;
		attributes = new Hashtable();
	}

	private static boolean containsChar(char ch, char[] array) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (ch == array[i]) {
				return true;
			}
		}
		return false;
	}

	// 去除输入文档中的特殊字符
	private String stripChars(String xmlDoc, char[] ignoreChars) {
		StringBuffer xmlBuf = new StringBuffer();
		for (int i = 0; i < xmlDoc.length(); i++) {
			if (containsChar(xmlDoc.charAt(i), ignoreChars)) {
				continue;
			}
			// 删除多余的空格
			if (xmlDoc.charAt(i) == ' ') {
				// A space is dropped when the character before or after it in the input is an
				// ignored one; e.g. "a\n b" becomes "ab".
				if (i < (xmlDoc.length() - 1)
						&& containsChar(xmlDoc.charAt(i + 1), ignoreChars) || 
						i > 0
						&& containsChar(xmlDoc.charAt(i - 1), ignoreChars)) {
					continue;
				}
			}
			xmlBuf.append(xmlDoc.charAt(i));
		}
		return xmlBuf.toString();
	}

	// 把xml文本添加到文档缓内
	private void appendDocument(String input) {
		if (document != null) {
			document.append(input);
		} else {
			document = new StringBuffer(input);
		}
		resetState();
	}

	// 取得指定名称的XML Tag的属性值
	public final String getAttribute(String name) {
		if (attributes.containsKey(name)) {
			return (String) attributes.get(name);
		} else {
			return null;
		}
	}

	// 取得指定名称的XML Tag的属性值，不存在时返回空串
	public final String getAttributeOrEmpty(String name) {
		if (attributes.containsKey(name)) {
			return (String) attributes.get(name);
		} else {
			return "";
		}
	}

	public final boolean next() {
		// scanTokenKind reads the current and the following character, so input ends once fewer
		// than two remain.
		if (position + 1 >= documentLength) {
			discardConsumed();  // 丢掉已经处理过的部分
			return false;       // end of file
		}
		kind = scanTokenKind();
		switch (kind) {
		case 0: // start tag
			if (!readStartTag()) {	    // 读取开始标签
				discardConsumed();
				return false;
			}
			break;
		case 1: // end tag
			if (!readEndTag()) {	    // 读取结束标签
				discardConsumed();
				return false;
			}
			break;
		case 4: // text between tags is skipped up to the next '<'
			if (!findNextTag()) {
				discardConsumed();
				return false;
			}
			position = tagEnd;
			// Text between tags is never returned on its own; the call recurses to the following
			// tag.
			return next();
		case 2: // declaration
			if (!readDeclaration()) {   // 读取定义区
				return false;
			}
			// A declaration is skipped the same way, so callers never see kind 2.
			if (!next()) {
				return false;
			}
			// <?xml version="1.0" encoding="utf-8"?>
			break;
		}
		// The stack is empty again once the root end tag has been popped; this call still returns
		// that tag, and clearAll empties the buffer so the next call reports end of input.
		if (isFinished()) {
			System.out.println("======= XML isFinished, do clear() method! =======");
			clearAll(); // 清理资源
			return true;
		}
		return true;
	}

	// 判断当前标记的类型
	private int scanTokenKind() {
		currentChar = document.charAt(position);
		nextChar = document.charAt(position + 1);
		switch (currentChar) {
		case '/':
			if (nextChar == '>') {
				return 1;
			}
			return 3;
		case '<':
			if (nextChar == '/') {
				return 1;
			}
			if (nextChar == '?') {
				return 2;
			}
			return 0;
		default:
			return 4;
		}
	}

	private boolean readStartTag() {
		resetState();
		if (!findTagEnd()) {
			return false;
		}
		if (stackDepth >= Byte.MAX_VALUE) {
			return false;
		}
		int tmpPosition = position;
		tokenType = 4;
		position = readTagName(document, position, tagEnd);
		if (position < tagEnd) {
			parseAttributes(document, position, tagEnd);
		}
		// For "<a/>" position is left on '/', so the next scan sees "/>" and reports an end tag
		// named from the stack top.
		if (document.charAt(tagEnd - 1) == '/') { // 自己闭合
			position = tagEnd - 1;
			return true;
		}
		// A start tag whose '>' is the last character fails, since input must follow it.
		tagEnd++;
		if (tagEnd >= documentLength) {
			position = tagEnd;
			return false;
		}
		// Text right after a start tag is read into text here, so the start token carries its
		// content and position lands on the next '<'.
		if (document.charAt(tagEnd) == '<') {// 紧接着的是下个子节点
			position = tagEnd;
		} else {
			position = tagEnd;
			// With no later '<' the text cannot be bounded, so position returns to the tag start.
			if (!findNextTag()) {
				tokenType = 7;
				position = tmpPosition;
				return false;
			}
			tokenType = 5;
			readText();
			position = tagEnd;
		}
		return true;
	}

	private boolean readEndTag() {
		tokenType = 6;
		text = null;
		if (!findTagEnd()) {
			return false;
		}
		if (document.charAt(position + 1) == '>') { // self-closing '/>'
			if (stackDepth <= 0) {
				return false;
			}
			tagName = tagStack[stackDepth - 1];
		} else {
			// For "</name>" the name lies between "</" and '>'.
			tagName = document.toString().substring(position + 2, tagEnd);
		}
		// popTag removes the top entry only when the names match; a mismatched end tag leaves the
		// stack as it was.
		popTag(tagName);
		position = tagEnd + 1;  // 跳过节点'>'符号
		return true;
	}
    // 读取定义区
	private boolean readDeclaration() {
		if (!findTagEnd()) {
			return false;
		}
		position = tagEnd + 1;
		return true;
	}
    // 清理资源
	private void clearAll() {
		position = 0;
		tagEnd = position;
		attributes = new Hashtable();
		document = null;
		documentLength = 0;
	}

	private static void pushTag(String tagName) {
		// Capacity doubles when full, e.g. 20 to 40.
		if (stackDepth >= tagStack.length) {
			String[] grown = new String[tagStack.length * 2];
			System.arraycopy(tagStack, 0, grown, 0, stackDepth);
			tagStack = grown;
		}
		tagStack[stackDepth] = tagName;
		stackDepth++;  // index to next
	}

	private static void popTag(String tagName) {
		if (stackDepth > 0 && (tagStack[stackDepth - 1]).equals(tagName)) {
			tagStack[stackDepth - 1] = null; // release memery
			stackDepth--;  // index to last
		} else {
			System.out.println("error!!");
		}
	}

	private void resetState() {
		tagName = null;
		tokenType = 7;
		text = null;
		attributes = new Hashtable();
	}
	// 查找标签结束符'>'
	private boolean findTagEnd() {
		for (tagEnd = position; tagEnd < documentLength; tagEnd++) {
			if (document.charAt(tagEnd) == '>') { // tag end
				return true;
			}
		}
		return false;
	}
	// 跳过头'<'节点查找下个'<'节点
	private boolean findNextTag() {
		for (tagEnd = position; tagEnd < documentLength; tagEnd++) {
			if (document.charAt(tagEnd) == '<') { // next tag
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the consumed prefix so the buffer holds only unread text; runs at end of input or
	 * after a failed read.
	 */
	private void discardConsumed() {
		if (document != null) {
			document.delete(0, position);
			position = 0;
		}
	}
   // 读取<开头的第一个标签名字
	private int readTagName(StringBuffer document, int tmpPosition, int tagEnd) {
		int k;
		// The name runs from after '<' to the first space, a closing '/' or '>'.
		for (k = tmpPosition; k < tagEnd; k++) {
			// The name ends at the first space or at a '/' just before '>', so "<category id=...>"
			// gives "category" and "<br/>" gives "br".
			if (document.charAt(k) == ' ' || (document.charAt(k) == '/' && k == tagEnd - 1)) {   // 空格终止
				break;
			}
		}
		// tagName
		tagName = document.toString().substring(tmpPosition + 1, k);
		// push tag
		pushTag(tagName);
		// set position
		tmpPosition = k;

		return tmpPosition;
	}
    // 解析XML Tag的全部属性
	private void parseAttributes(StringBuffer document, int tmpPosition, int tagEnd) {
		int k, m = tmpPosition;
		boolean inName = false;
		boolean inValue = false;
		String attName = null;
		String attValue = null;

		// m tracks the last '=' or '"' (or the character before a name), so each name or value is
		// the text after it; e.g. ' id="7"' stores id=7. A '=' inside a value is ignored, spaces
		// inside a value are kept, and only double quotes delimit values.
		lbStart: for (k = tmpPosition; k <= tagEnd; k++) {
			if (document.charAt(k) == ' ') {
				continue lbStart;
			}
			// name start
			if (!inName) {	
				inName = true;
				m = k - 1;  // index before the name
			}
			if (inName) {
				if (document.charAt(k) == '=') {
					if (inValue) {
						continue lbStart;
					}
					attName = document.toString().substring(m + 1, k).trim();
				} else if (document.charAt(k) == '\"') {
					if (inValue == true) {
						// Values are unescaped here; names and element text are not.
						attValue = document.toString().substring(m + 1, k);
						// attributes add a new one
						attributes.put(attName, unescapeXml(attValue));
						inValue = false;
						inName = false;
					} else {
						inValue = true;
					}
				} else {
					continue lbStart;
				}
			}
			m = k;  // last '=' or '"'
		}
		position = m;  // set position
	}
    // 读取节点包含的内容
	private void readText() {
		// Element text runs up to the next '<' and is left escaped.
		text = document.toString().substring(position, tagEnd);
		position = tagEnd + 1;// skip '<'
	}

	// 堆栈是否内容已经为空
	public static boolean isFinished() {
		// Only the stack bottom is checked, so this is true before any tag has been read as well
		// as after the root closes.
		if (tagStack[0] == null) {
			return true;
		} else {
			return false;
		}
	}
   
//--------------------------------------------------
    // 对XML转义字符进行处理
	private static String unescapeXml(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// "&amp;" is replaced after "&lt;" and "&gt;", so "&amp;lt;" ends as "&lt;", not "<".
		for (int j = 0; j < entityTable.length; j++) {
			int i = 0;
			// Searching resumes after the inserted text, so one pass never rescans its own
			// replacement; e.g. "&amp;amp;" becomes "&amp;".
			while ((i = s.indexOf(entityTable[j][0], i)) >= 0) {
				s = new StringBuffer().append(s.substring(0, i)).append(entityTable[j][1]).append(s.substring(i + entityTable[j][0].length())).toString();
				i += entityTable[j][1].length();
			}
		}
		return s;
	}
    // 对XML转义进行处理
	public static String escapeXml(String src) {
		if (src == null || src.length() == 0) {
			return src;
		}
		int size = src.length();
		// Escapes the same five characters unescapeXml decodes; e.g. "&lt;" becomes "&amp;lt;",
		// which unescapeXml turns back into "&lt;".
		StringBuffer builder = new StringBuffer(src.length());
		for (int index = 0; index < size; index++) {
			char ch = src.charAt(index);
			switch (ch) {
			case 60: // '<'
				builder.append("&lt;");
				break;
			case 62: // '>'
				builder.append("&gt;");
				break;
			case 38: // '&'
				builder.append("&amp;");
				break;
			case 34: // '"'
				builder.append("&quot;");
				break;
			case 39: // '\''
				builder.append("&apos;");
				break;
			default:
				builder.append(ch);
				break;
			}
		}
		return builder.toString();
	}
}
