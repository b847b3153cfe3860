package unnamed;

// A byte array backed buffer used as a simple packet stream.
// Tracks an internal "position" index, length, and supports
// read/write operations for bytes, shorts, and strings.

public final class PacketBuffer {
    /**
     * Capacity grows in whole steps of growSize. length counts only written bytes.
     */
    public byte[] data;
    public int length;       // write cursor / total length
    public int position;     // read cursor
    public int frameLength;  // cached frame-length prefix value
    public static int growSize = 128;  // buffer expansion step

    public PacketBuffer() {
        position = 0;
        length = 0;
        data = new byte[growSize];
    }

    public final void seek(int base, int delta) {
        position = base + delta;
    }

    // Returns the byte at the current position and advances by 1
    public final byte readByte() {
        byte value = data[position];
        position++;
        return value;
    }

    // Returns the active portion of the buffer as a trimmed array
    public final byte[] toByteArray() {
        // A trimmed copy, so later writes do not change the returned array.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        return copy;
    }

    // Reads a null-terminated string starting at the current position.
    // Advances position past the terminator.
    public final String readString() {
        // A 0 byte must follow in data. The scan is bounded only by the array, not by length.
        int end = 0;
        while (data[position + end] != 0) {
            end++;
        }
        String str = StringUtil.bytesToString(data, position, end);
        position += end;
        position++; // skip NUL
        return str;
    }

    // Appends a single byte at the write cursor, growing buffer if needed
    public final void writeByte(byte value) {
        // Growth example: with capacity 128 and length now 129, capacity becomes 256.
        length++;
        if (length > data.length) {
            int newLength = data.length;
            while (newLength < length) {
                newLength += growSize;
            }
            byte[] grown = new byte[newLength];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        data[length - 1] = value;
    }

    // Appends a byte array at the write cursor, growing buffer if needed
    public final void writeBytes(byte[] bytes) {
        length += bytes.length;
        if (length > data.length) {
            int newLength = data.length;
            while (newLength < length) {
                newLength += growSize;
            }
            byte[] grown = new byte[newLength];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, length - bytes.length, bytes.length);
    }

    // Resets the read cursor and optionally clears all data
    public final void reset(int position) {
        // Position 0 also discards all data. Any other value only moves the read cursor. The
        // cached frame length is always cleared.
        this.position = position;
        frameLength = 0;
        if (position == 0) {
            data = new byte[growSize];
            length = 0;
        }
    }

    // Reads the frame length prefix (2-byte big-endian unsigned short)
    public final int readFrameLength() {
        // A cached length skips the 2 prefix bytes without reading them again. This assumes the
        // cursor is at the prefix.
        if (frameLength > 0) {
            position += 2;
            return frameLength;
        }
        if (length >= 2) {
            // The 0xFF00 mask undoes sign extension. Bytes 0x01 0x2C give 300.
            frameLength = readByte() << 8 & 0xFF00;
            frameLength += readByte() & 0xFF;
            return frameLength;
        }
        // Fewer than 2 buffered bytes reads as 0, which callers treat as "no frame".
        return 0;
    }

    // Checks whether this buffer contains a complete frame
    // (frame length prefix does not exceed the buffered length)
    public final boolean hasCompleteFrame() {
        frameLength = readFrameLength();
        if (frameLength == 0) {
            return false;
        }
        // Compared against all buffered bytes, prefix included. Each call also advances position
        // by 2.
        if (frameLength <= length) {
            return true;
        }
        return false;
    }

    // Reads an unsigned short (2 bytes, big-endian)
    public final int readUnsignedShort() {
        int high = readByte() << 8 & 0xFF00;
        int low = readByte() & 0xFF;
        return high + low;
    }

    // Reads a null-terminated string, returning it trimmed,
    // or null if no valid string is found
    public final String readNullTerminated() {
        try {
            long startPos = position;
            // Consumes bytes until a 0 byte is consumed or length is reached.
            while (position < length && (readByte() != 0 || position >= length)) {
                // scan until null byte
            }
            long endPos = position;
            // Returns null when no byte was available. Any exception also returns null.
            if (endPos <= startPos) {
                return null;
            }
            // The final consumed byte is excluded. It is the terminator when one was found.
            String str = StringUtil.bytesToString(data, (int) startPos, (int) (endPos - startPos - 1L));
            if (str == null) {
                return null;
            }
            return str.trim();
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the remaining unconsumed bytes
    public final byte[] readRemaining() {
        byte[] remaining = null;
        // Bounded by frameLength, not length. Returns null rather than an empty array when nothing
        // remains.
        if (frameLength - position > 0) {
            remaining = new byte[frameLength - position];
            System.arraycopy(data, position, remaining, 0, remaining.length);
        }
        return remaining;
    }
}
