/*
 * Writes and reads a compact byte stream of tag, attribute and text tokens. The two-byte
 * constructor creates a PacketBuffer that the write methods append to; finish moves its bytes into
 * data and drops the buffer, so no writes may follow. Reading walks data with next, which sorts
 * the byte at pos into open tag, close tag, attribute or text by its flag bits, tracks depth and
 * reads zero-terminated strings. readAttrs, readText and toString all advance the shared cursor,
 * and once data is exhausted next resets it to the start.
 */
package unnamed;

import java.util.Hashtable;

public final class XmlDecoder
{
    public byte pubIdHi;
    public byte pubIdLo;
    public byte[] data;
    public int pos;
    public int depth;
    public int tagId;
    public int lastTagId;
    public String text;
    public byte tokenType;
    public PacketBuffer buffer;
    
    /**
     * This is the reading form: no buffer is made, so the write methods need the other
     * constructor.
     */
    public XmlDecoder(final byte[] data, final byte channelId, final byte seqId) {
        this.data = null;
        this.pos = 0;
        this.depth = 0;
        this.tagId = 0;
        this.lastTagId = 0;
        this.text = "";
        this.tokenType = 0;
        this.data = data;
        this.pubIdHi = channelId;
        this.pubIdLo = seqId;
    }
    
    public XmlDecoder(final byte channelId, final byte seqId) {
        this.data = null;
        this.pos = 0;
        this.depth = 0;
        this.tagId = 0;
        this.lastTagId = 0;
        this.text = "";
        this.tokenType = 0;
        this.pubIdHi = channelId;
        this.pubIdLo = seqId;
        this.buffer = new PacketBuffer();
    }
    
    public final int getLength() {
        if (this.data == null) {
            return 0;
        }
        return this.data.length;
    }
    
    public final void writeTagOpen(final int id) {
        this.buffer.writeByte((byte)(MessageFlags.flagsHighMid | (id & MessageFlags.maskLow5)));
    }
   
    public final void writeTagClose(final int id) {
        this.buffer.writeByte((byte)(MessageFlags.flagsHighThree | (id & MessageFlags.maskLow5)));
    }
    
    public final void writeAttr(final int id, final String value) {
        // Attribute and text values are trimmed, null is written as empty, and a zero byte ends
        // each value, which next scans for.
        this.buffer.writeByte((byte)(MessageFlags.flagEncoded | (id & MessageFlags.maskLow6)));
        this.buffer.writeBytes(StringUtil.encodeUtf8(value== null ? "" : value.trim()));
        this.buffer.writeByte((byte)0);
    }
    
    public final void writeText(final String value) {
        // A zero byte precedes the text as its token byte.
        this.buffer.writeByte((byte)0);
        this.buffer.writeBytes(StringUtil.encodeUtf8(value== null ? "" : value.trim()));
        this.buffer.writeByte((byte)0);
    }
    
    public final void finish() {
        this.data = this.buffer.toByteArray();
        this.buffer = null;
    }
    
    /**
     * Prints from the current pos to the end, which also resets the cursor; for example, an open
     * tag, one attribute and a close give ><id id="v"></id>>.
     */
    public final String toString() {
        if (this.data == null) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        while (this.next()) {
            if (this.tokenType == 1) {
                buffer.append("><");
                buffer.append(this.tagId);
            }
            else if (this.tokenType == 2) {
                buffer.append("></");
                buffer.append(this.tagId);
            }
            else if (this.tokenType == 3) {
                buffer.append(" ");
                buffer.append(this.tagId);
                buffer.append("=");
                buffer.append("\"");
                buffer.append(this.text);
                buffer.append("\"");
            }
            else if (this.tokenType == 4) {
                buffer.append(this.text);
            }
        }
        buffer.append(">");
        return buffer.toString();
    }
	
	
    private void reset() {
        this.pos = 0;
        this.depth = 0;
        this.tagId = 0;
        this.text = "";
        this.tokenType = 0;
    }
    
    public final boolean next() {
        if (this.data == null || this.pos >= this.data.length) {
            this.reset();
            return false;
        }
        byte in = this.data[this.pos];
        if ((in & MessageFlags.flagHigh) != MessageFlags.flagHigh) {
            this.tokenType = 4;
        }
        else if ((in & MessageFlags.flagsHighMid) != MessageFlags.flagsHighMid) {
            this.tokenType = 3;
        }
        else if ((in & MessageFlags.flagsHighThree) != MessageFlags.flagsHighThree) {
            this.tokenType = 1;
            ++this.depth;
        }
        else {
            this.tokenType = 2;
            --this.depth;
        }
        switch (this.tokenType) {
            case 1: {
                // The token byte goes in the low byte with pubIdHi and pubIdLo above it, so values
                // 1 and 2 with byte 0xC5 give 0x0102C5. Close tags first clear bit 5 with 0xdf.
                this.tagId = ((in & 0xff) | ((this.pubIdHi & 0xff) << 16)| ((this.pubIdLo & 0xff) << 8));
                this.lastTagId = this.tagId;
                break;
            }
            case 2: {
                this.tagId = ((in & 0xdf) | ((this.pubIdHi & 0xff) << 16)| ((this.pubIdLo & 0xff) << 8));
                this.lastTagId = this.tagId;
                break;
            }
            case 3: {
                this.tagId = ((in & 0xff) | ((this.pubIdHi & 0xff) << 16)| ((this.pubIdLo & 0xff) << 8));
                break;
            }
        }
        ++this.pos;
        switch (this.tokenType) {
            case 3:
            case 4: {
                int textLen;
                // A string ends at the next zero byte, and pos then moves past that terminator.
                for (textLen = 0; this.data[this.pos + textLen] != 0; ++textLen) {}
                this.text = StringUtil.decode(this.data, this.pos, textLen);
                this.pos += textLen + 1;
                break;
            }
        }
        return true;
    }
    
    /**
     * Skips tokens until lastTagId equals tagId, then stores each attribute under its Integer id
     * and any text under "text", with later values overwriting, until that tag closes. Once the
     * tag is found, attributes of nested tags are stored too. Returns false when data ran out
     * before the close, after next has reset the cursor.
     */
    public final boolean readAttrs(final int tagId, final Hashtable table) {
        boolean hasAttr = false;
        boolean finded = false;
        while (hasAttr = this.next()) {
            if (!finded && this.lastTagId == tagId) {
                finded = true;
            }
            if (this.tokenType == 2 && this.lastTagId == tagId) {
                break;
            }
            if (!finded) {
                continue;
            }
            if (this.tokenType == 3) {
                table.put(new Integer(this.tagId), this.text);
            }
            else {
                if (this.tokenType != 4) {
                    continue;
                }
                table.put("text", this.text);
            }
        }
        return hasAttr;
    }
    
    /**
     * Returns the last text token from pos to the end, or null if there is none; the cursor is
     * left reset.
     */
    public final String readText() {
        String text = null;
        while (this.next()) {
            if (this.tokenType == 4) {
                text = this.text;
            }
        }
        return text;
    }
}
