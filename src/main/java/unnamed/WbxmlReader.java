package unnamed;

import java.util.Hashtable;

// WBXML-like token stream reader/writer.
//
// Two usage modes:
//   1. Write mode: construct with the page bytes, append tokens with
//      writeStartTag/writeEndTag/writeAttribute/writeText, then call finish()
//      to serialize to byte[]; next() / readUntil() then read it back.
//   2. Read mode: construct with a raw byte array, iterate with next().
//
// Token layout:
//   START/END tag: [token : 1B]
//   ATTRIBUTE:     [token : 1B] + [string bytes] + [0x00]
//   TEXT:          [0x00] + [string bytes] + [0x00]

public final class WbxmlReader {
    /**
     * Stays null in write mode until finish(), so next() returns false before that.
     */
    public byte[] data = null;
    public int pos = 0;

    public int depth = 0;
    public int token = 0;
    public int lastTag = 0;     // last START/END tag token encountered
    public String text = "";
    public byte kind = 0;       // content kind: 0=none, 1=START, 2=END, 3=ATTR, 4=TEXT
    public byte pageHigh = 0;   // high page byte for tokens
    public byte pageLow = 0;    // low page byte for tokens
    public PacketBuffer output;

    // Write mode constructor
    public WbxmlReader(byte highPage, byte lowPage) {
        pageHigh = highPage;
        pageLow = lowPage;
        output = new PacketBuffer();
    }

    // Read mode constructor
    public WbxmlReader(byte[] wbxml, byte highPage, byte lowPage) {
        data = wbxml;
        pageHigh = highPage;
        pageLow = lowPage;
    }

    public final int length() {
        return data == null ? 0 : data.length;
    }

    // Write mode: write a START token
    public final void writeStartTag(int tokenId) {
        // Start byte = (id & 0x1F) | 0xC0: id 5 gives 0xC5. End tags use 0xE0, giving 0xE5.
        output.writeByte((byte) ((tokenId & TokenFlags.MASK_TOKEN) | TokenFlags.MASK_START));
    }

    // Write mode: write an END token
    public final void writeEndTag(int tokenId) {
        output.writeByte((byte) ((tokenId & TokenFlags.MASK_TOKEN) | TokenFlags.MASK_END));
    }

    // Write mode: write an attribute token with its text value
    // Format: [attribute token] [string] [0x00]
    public final void writeAttribute(int attrToken, String value) {
        // Attribute byte = (id & 0x3F) | 0x80: id 5 gives 0x85. A 0 byte inside the encoded value
        // would end it early on read.
        output.writeByte((byte) ((attrToken & TokenFlags.MASK_ATTR_TOKEN) | TokenFlags.MASK_TEXT));
        output.writeBytes(StringUtil.toBytes(value == null ? "" : value.trim()));
        output.writeByte((byte) 0);
    }

    // Write mode: write standalone text
    // Format: [0x00] [string] [0x00]
    public final void writeText(String value) {
        // The leading 0x00 has the top bit clear, which next() reads as text. A null value is
        // written as empty text.
        output.writeByte((byte) 0);
        output.writeBytes(StringUtil.toBytes(value == null ? "" : value.trim()));
        output.writeByte((byte) 0);
    }

    // Serialize write buffer to byte[]
    public final void finish() {
        data = output.toByteArray();
        // output is dropped, so no write calls are possible after this.
        output = null;
    }

    // Convert to XML string for debugging
    public final String toString() {
        // Reads from the current position to the end via next(), which leaves the reader reset to
        // the start.
        if (data == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        while (next()) {
            if (kind == 1) {
                buf.append("><");
                buf.append(token);
            } else if (kind == 2) {
                buf.append("></");
                buf.append(token);
            } else if (kind == 3) {
                buf.append(" ");
                buf.append(token);
                buf.append("=");
                buf.append("\"");
                buf.append(text);
                buf.append("\"");
            } else if (kind == 4) {
                buf.append(text);
            }
        }
        buf.append(">");
        return buf.toString();
    }

    private void reset() {
        pos = 0;
        depth = 0;
        token = 0;
        text = "";
        kind = 0;
    }

    // Advance to next token. Returns true if a token was found.
    public final boolean next() {
        // At the end, state and pos go back to 0 so a following next() starts over. lastTag is
        // kept.
        if (data == null || pos >= data.length) {
            reset();
            return false;
        }

        byte b = data[pos];
        // Tested from the top bit down: 0x80 clear means text, 0x40 clear means attribute, 0x20
        // clear means start, otherwise end.
        if ((b & TokenFlags.MASK_HAS_ATTR) != TokenFlags.MASK_HAS_ATTR) {
            kind = 4;  // TEXT content
        } else if ((b & TokenFlags.MASK_START) != TokenFlags.MASK_START) {
            kind = 3;  // ATTR_VALUE
        } else if ((b & TokenFlags.MASK_END) != TokenFlags.MASK_END) {
            kind = 1;  // START
            depth++;
        } else {
            kind = 2;  // END
            depth--;
        }

        switch (kind) {
            case 1: // START — combine pageHigh:pageLow:token
                // Pages are signed bytes, so a page value of 0x80 or more sign-extends into the
                // upper bits. Pages 1 and 2 with 0xC5 give 0x0102C5.
                token = (b & 0xFF) | (pageHigh << 16) | (pageLow << 8);
                lastTag = token;
                break;
            case 2: // END — clear the 0x20 flag bit, combine pageHigh:pageLow:token
                // Clearing 0x20 makes an end token equal its start token (0xE5 to 0xC5), so one
                // tagId matches both.
                token = (b & 0xDF) | (pageHigh << 16) | (pageLow << 8);
                lastTag = token;
                break;
            case 3: // ATTR — combine pageHigh:pageLow:token
                token = (b & 0xFF) | (pageHigh << 16) | (pageLow << 8);
                break;
            default:
                break;
        }

        pos++; // skip past token byte

        // For ATTR and TEXT kinds, read the inline string after the token
        switch (kind) {
            case 3: // ATTR_VALUE — string follows the attr token
            case 4: // TEXT — string follows
                int strLen = 0;
                // A 0 byte must follow inside data; the scan does not check the array end.
                while (data[pos + strLen] != 0) {
                    strLen++;
                }
                text = StringUtil.bytesToString(data, pos, strLen);
                pos += (strLen + 1);
                break;
            default:
                break;
        }
        return true;
    }

    // Read until lastTag == tagId (START), then collect attributes
    // until lastTag == tagId (END). Stores results in collector.
    // Keys: token (Integer) → text, "text" → content
    public final boolean readUntil(int tagId, Hashtable collector) {
        boolean found = false;
        boolean ok = false;
        while (ok = next()) {
            if (!found && lastTag == tagId) {
                found = true;
            }
            if (kind == 2 && lastTag == tagId) {
                break; // END tag found, stop
            }
            if (found) {
                if (kind == 3) {
                    collector.put(new Integer(token), text);
                } else if (kind == 4) {
                    collector.put("text", text);
                }
            }
        }
        return ok;
    }

    // Returns the last text content found
    public final String readText() {
        // Consumes the whole stream and returns the last text token, or null if there is none.
        String result = null;
        while (next()) {
            if (kind == 4) {
                result = text;
            }
        }
        return result;
    }
}
