/*
 * Reads tags from a string buffer one step at a time: each next() call reads one start tag with
 * its attributes and any text right after it, or one end tag, and skips <?...> declarations and
 * stray text. Results are left in public fields: currentTag, tokenType (4 start tag, 5 start tag
 * followed by text, 6 end tag, 7 after clearing), attributes and text. Open tag names are kept on
 * a static stack shared by all instances; start tags push onto it and end tags pop from it. When
 * the stack's bottom slot is empty after a token, the buffer and attributes are dropped. When
 * input runs out, compact discards the characters already read so that append2 can add more.
 */
package unnamed;

import java.util.Hashtable;

public final class XmlParser {
    public String currentTag;
    public byte tokenType;
    public int tokenKind;
    public Hashtable attributes;
    public String text;
    /**
     * Index of the next unread character; scanEnd is where the last search for '<' or '>' stopped.
     */
    private int position = -1;
    private int scanEnd = -1;
    private char curChar;
    private char nextChar;
    public StringBuffer buffer = new StringBuffer();
    private int length;
    /**
     * Static and bounded: every constructor replaces it with an empty array of the same size, so
     * nesting depth is limited by its 20 slots.
     */
    private static String[] tagStack = new String[20];
    private static byte stackTop = 0;
    /**
     * "&amp;" is replaced after "&lt;" and "&gt;", so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String[][] entities = new String[][]{{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};

    public XmlParser(String source) {
        // By default, carriage returns, line feeds and tabs are stripped.
        this(source, new char[]{'\r', '\n', '\t'});
    }

    public XmlParser(String source, char[] stripChars) {
        this.append2(this.trimChars(source, stripChars));
        stackTop = 0;
        tagStack = new String[tagStack.length];
        position = 0;
        scanEnd = position;
        attributes = new Hashtable();
    }

    private boolean containsChar(char ch, char[] chars) {
        if (chars == null) {
            return false;
        } else {
            for (int index = 0; index < chars.length; ++index) {
                if (ch == chars[index]) {
                    return true;
                }
            }

            return false;
        }
    }

    // Drops the given characters and any space directly next to one of them
    private String trimChars(String source, char[] stripChars) {
        StringBuffer result = new StringBuffer();

        for (int index = 0; index < source.length(); ++index) {
            // Example with '\n' stripped: "a \n b" keeps 'a', drops the space before '\n', the
            // '\n' itself and the space after it, and keeps 'b', giving "ab".
            if (!this.containsChar(source.charAt(index), stripChars) && (source.charAt(index) != ' ' || (index >= source.length() - 1 || !this.containsChar(source.charAt(index + 1), stripChars)) && (index <= 0 || !this.containsChar(source.charAt(index - 1), stripChars)))) {
                result.append(source.charAt(index));
            }
        }

        return result.toString();
    }

    public final void append2(String data) {
        if (buffer != null) {
            buffer.append(data);
        } else {
            buffer = new StringBuffer(data);
        }
        // Every scan is bounded by this cached length, so it is recomputed whenever the buffer
        // changes.
        length = buffer.length();

        clearState();
    }

    public final String getAttribute(String name) {
        return attributes.containsKey(name) ? (String) attributes.get(name) : null;
    }

    public final boolean next() {
        // At least two unread characters are required, because classifyToken reads the one after
        // position.
        if (position + 1 >= length) {
            compact();
            return false;
        }
        switch (tokenKind = classifyToken()) {
            case 0:
                if (!parseStartTag()) {
                    compact();
                    return false;
                }
                break;
            case 1:
                if (!parseEndTag()) {
                    compact();
                    return false;
                }
                break;
            case 2:
                if (!parseDeclaration()) {
                    return false;
                } else {
                    return this.next();
                }
            // Text not directly after a start tag is skipped up to the next '<' and parsing
            // continues from there.
            case 4:
                if (!this.findTagStart()) {
                    compact();
                    return false;
                }
                position = scanEnd;
                return this.next();
        }
        // Both branches return true; once the stack's bottom slot is empty, the parser drops its
        // buffer and attributes.
        if (this.isDone()) {
            reset();
            return true;
        } else {
            return true;
        }
    }

    private int classifyToken() {
        // Examples: "</" and "/>" give 1 (end tag), "<?" gives 2, any other '<' gives 0, '/'
        // before anything but '>' gives 3, and any other character gives 4.
        curChar = buffer.charAt(position);
        nextChar = buffer.charAt(position + 1);
        switch (curChar) {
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
        }
        return 4;
    }

    private boolean parseStartTag() {
        clearState();
        if (!this.findTagEnd()) {
            return false;
        } else {
            int tagStart = position;
            tokenType = 4;
            position = this.readTagName(buffer, position, scanEnd);
            if (position < scanEnd) {
                this.parseAttributes(buffer, position, scanEnd);
            }

            // For a self-closing tag, position is left on the '/', so the next call sees "/>" and
            // reports the matching end tag.
            if (buffer.charAt(scanEnd - 1) == '/') {
                position = scanEnd - 1;
            } else {
                // The character after '>' decides the case: '<' means no text; otherwise text runs
                // to the next '<'. If no '<' follows, the tag is popped and position returns to
                // its '<', so after compact and more input it is parsed again in full.
                ++scanEnd;
                if (scanEnd >= length) {
                    position = scanEnd;
                    return false;
                } else if (buffer.charAt(scanEnd) == '<') {
                    position = scanEnd;
                    return true;
                } else {
                    position = scanEnd;
                    if (!this.findTagStart()) {
                        tokenType = 7;
                        popTag(currentTag);
                        position = tagStart;
                        return false;
                    } else {
                        tokenType = 5;
                        this.readText();
                        position = scanEnd;
                    }
                }
            }
            return true;
        }
    }

    private boolean parseEndTag() {
        tokenType = 6;
        text = null;
        if (!this.findTagEnd()) {
            return false;
        } else {
            // "/>" takes its name from the top of the stack; "</item>" takes the characters from
            // position + 2 up to '>', giving "item".
            if (buffer.charAt(position + 1) == '>') {
                currentTag = tagStack[stackTop - 1];
            } else {
                currentTag = buffer.toString().substring(position + 2, scanEnd);
            }

            // The stack is popped only when the name matches its top, so an end tag that does not
            // match leaves the stack unchanged.
            popTag(currentTag);
            position = scanEnd + 1;
            return true;
        }
    }

    private boolean parseDeclaration() {
        if (!this.findTagEnd()) {
            return false;
        } else {
            // A declaration is skipped whole; no token fields are set for it.
            this.position = this.scanEnd + 1;
            return true;
        }
    }

    private void reset() {
        position = 0;
        scanEnd = position;
        attributes = null;
        buffer = null;
        length = 0;
    }

    private void pushTag(String tag) {
        tagStack[stackTop] = tag;
        ++stackTop;
    }

    private void popTag(String tag) {
        if (tagStack[stackTop - 1].equals(tag)) {
            tagStack[stackTop - 1] = null;
            --stackTop;
        }
    }

    private void clearState() {
        currentTag = null;
        tokenType = 7;
        text = null;
        attributes = new Hashtable();
    }

    private boolean findTagEnd() {
        for (this.scanEnd = position; this.scanEnd < length; ++this.scanEnd) {
            if (buffer.charAt(this.scanEnd) == '>') {
                return true;
            }
        }

        return false;
    }

    private boolean findTagStart() {
        for (this.scanEnd = position; this.scanEnd < length; ++this.scanEnd) {
            if (buffer.charAt(this.scanEnd) == '<') {
                return true;
            }
        }

        return false;
    }

    private void compact() {
        if (buffer != null) {
            // The consumed prefix is removed and indices restart at 0, so scans continue on the
            // unread data.
            buffer.delete(0, position);
            position = 0;
            length = buffer.length();
        }

    }

    /**
     * The name runs from after '<' up to the first space, a closing '/' or the tag end. Example:
     * "<item id=..." gives "item".
     */
    private int readTagName(StringBuffer source, int start, int end) {
        int nameEnd;
        for (nameEnd = start; nameEnd < end && source.charAt(nameEnd) != ' ' && (source.charAt(nameEnd) != '/' || nameEnd < end - 1); ++nameEnd) {
        }
        currentTag = source.toString().substring(start + 1, nameEnd);
        pushTag(currentTag);
        return nameEnd;
    }

    private void parseAttributes(StringBuffer source, int start, int end) {
        boolean inAttribute = false;
        boolean inValue = false;
        int mark = start;
        String name = null;

        // Only double-quoted values are read: for ` id="7"` the '=' takes the trimmed name "id"
        // and the second quote closes "7". Spaces inside quotes are kept, since only a quote ends
        // a value.
        for (int index = start; index <= end; ++index) {
            if (source.charAt(index) != ' ') {
                if (!inAttribute) {
                    inAttribute = true;
                    mark = index - 1;
                }

                if (inAttribute) {
                    if (source.charAt(index) == '=') {
                        if (!inValue) {
                            name = source.toString().substring(mark + 1, index).trim();
                            mark = index;
                        }
                    } else if (source.charAt(index) == '"') {
                        if (inValue) {
                            String value = source.toString().substring(mark + 1, index);
                            // Values are stored with entities replaced, but readText leaves
                            // element text as it is.
                            attributes.put(name, unescape(value));
                            inAttribute = false;
                            inValue = false;
                        } else {
                            inValue = true;
                        }

                        mark = index;
                    }
                }
            }
        }
        position = mark;
    }

    private void readText() {
        // Text runs from just after '>' to just before the next '<'.
        text = buffer.toString().substring(position, scanEnd);
        position = scanEnd + 1;
    }

    public final boolean isDone() {
        // True when no tag is open, that is, when the outermost tag has closed or none has been
        // read yet.
        if (tagStack[0] == null) {
            return true;
        }
        return false;
    }

    public static final String unescape(String value) {
        if (value != null && value.length() != 0) {
            for (int entity = 0; entity < entities.length; ++entity) {
                int found = 0;
                while ((found = value.indexOf(entities[entity][0], found)) >= 0) {
                    value = (new StringBuffer()).append(value.substring(0, found)).append(entities[entity][1]).append(value.substring(found + entities[entity][0].length())).toString();
                    // Moving past the inserted text stops it being matched again, so "&amp;amp;"
                    // becomes "&amp;" in one pass and not "&".
                    found += entities[entity][1].length();
                }
            }

            return value;
        } else {
            return value;
        }
    }
}
