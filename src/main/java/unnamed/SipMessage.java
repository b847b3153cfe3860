/*
 * Holds a message as a table of numbered headers and either serializes it into a length-prefixed
 * binary packet or renders it as text. Setters store values under fixed integer keys. serialize
 * writes the direction, the method or statusCode, the header table through encodeHeaders, and the
 * body into writer, then patches the length into data, which getData hands out. toString uses
 * buildStartLine followed by one letter-coded line per known header. All headers and the body must
 * be in place before serialize.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SipMessage {

    /**
     * Written as one byte after the header count in requests and again after the key 19 sequence
     * text; it is also looked up by name for the start line.
     */
    public byte method;

    public static byte KIND_REQUEST = 0x02;
    public static byte KIND_RESPONSE = 0x03;
    public static byte KIND_NOTIFY = 0x04;
    public static byte KIND_ERROR = 0x05;

    public boolean active;
    // 0 = request, 1 = response
    public byte direction = -1;
    public static boolean logging = false;
    public static boolean trace = false;

    // header key -> String, Integer or Vector of Strings
    private Hashtable headers;
    /**
     * serialize copies its data bytes unchanged after the headers; toString appends its text after
     * the blank line.
     */
    public WbxmlReader body = null;
    /**
     * Used when direction is not 0: written as two big-endian bytes, so 200 gives 0x00 0xC8, and
     * shown in the start line.
     */
    public int statusCode;
    /**
     * 3 * 30 * 1000 = 90 000 ms after construction for direction 0; other directions leave it 0.
     */
    public long expiryTime;

    public PacketBuffer writer;
    /**
     * null until serialize runs; getData returns a single zero byte in that case.
     */
    public byte[] data = null;

    public SipMessage(byte direction) {
        this(direction, TokenFlags.WBXML_VERSION);
    }

    public SipMessage(byte direction, byte bodytype) {
        writer = new PacketBuffer();
        headers = new Hashtable();
        this.direction = direction;
        if (this.direction == 0) {
            expiryTime = System.currentTimeMillis() + 3 * 30 * 1000;
        }
    }

    /**
     * Creates a response with direction 1, so serialize writes statusCode where a request writes
     * its method, and no expiry is set.
     */
    public SipMessage(int statusCode, String reason) {
        this((byte) 0x01, TokenFlags.WBXML_VERSION);
        this.statusCode = statusCode;
    }

    /**
     * encodeHeaders casts by key: keys 18 and 24 must hold an Integer from setIntHeader, key 28 a
     * Vector from addVia, and the value of every other key is cast to String.
     */
    public void setHeader(int header, String value) {
        headers.put(new Integer(header), value);
    }

    public void setIntHeader(int header, int value) {
        headers.put(new Integer(header), new Integer(value));
    }

    public void setExpires(String value) {
        setHeader(20, value);
    }

    public void setSequence(String value) {
        setHeader(19, value);
    }

    public void setFrom(String value) {
        setHeader(26, value);
    }

    public void setTo(String value) {
        setHeader(29, value);
    }

    public void setStatus(int value) {
        setIntHeader(24, value);
    }

    public void setCallId(String value) {
        setHeader(17, value);
    }

    public void setAllow(String value) {
        setHeader(16, value);
    }

    public void setSessionExpires(String value) {
        setHeader(25, value);
    }

    public void setRoute(String value) {
        setHeader(31, value);
    }

    /**
     * Reuses the Vector under key 28 if present, so values keep call order both in the packet and
     * in the K lines.
     */
    public void addVia(String value) {
        Vector vias = new Vector();
        if (headers.containsKey(new Integer(28))) {
            vias = (Vector) headers.get(new Integer(28));
        }
        vias.addElement(value);
        headers.put(new Integer(28), vias);
    }

    /**
     * Collects values under key 35 the same way; toString prints each on its own UK line.
     */
    public void addUnsupported(String value) {
        Vector unsupported = new Vector();
        if (headers.containsKey(new Integer(35))) {
            unsupported = (Vector) headers
                    .get(new Integer(35));
        }
        unsupported.addElement(value);
        headers.put(new Integer(35), unsupported);
    }

    public void setSubject(String value) {
        setHeader(36, value);
    }

    public void setIdentity(String value) {
        setHeader(37, value);
    }

    public void setContentType(String value) {
        setHeader(34, value);
    }

    public void setContact(String value) {
        setHeader(21, value);
    }

    /**
     * An absent or non-numeric value makes parseLong throw NumberFormatException, giving 0.
     */
    public long getExpires() {
        try {
            return Long.parseLong((String) headers
                    .get(new Integer(20)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getSequence() {
        try {
            return Integer.parseInt((String) headers
                    .get(new Integer(19)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getFrom() {
        try {
            return (String) headers.get(new Integer(26));
        } catch (Exception e) {
            return null;
        }
    }

    public String getTo() {
        try {
            return (String) headers.get(new Integer(29));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An absent key gives NullPointerException and a String under key 24 gives ClassCastException;
     * either way the result is 0.
     */
    public int getStatus() {
        try {
            return ((Integer) headers.get(new Integer(24)))
                    .intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public String getCallId() {
        try {
            return (String) headers.get(new Integer(17));
        } catch (Exception e) {
            return null;
        }
    }

    public String getAllow() {
        try {
            return (String) headers.get(new Integer(16));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 when key 25 is absent or not numeric.
     */
    public int getSessionExpires() {
        try {
            return Integer.parseInt((String) headers
                    .get(new Integer(25)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public Vector getVias() {
        try {
            return (Vector) headers.get(new Integer(28));
        } catch (Exception e) {
            return null;
        }
    }

    public Vector getUnsupported() {
        try {
            return (Vector) headers.get(new Integer(35));
        } catch (Exception e) {
            return null;
        }
    }

    public String getSubject() {
        try {
            return (String) headers.get(new Integer(36));
        } catch (Exception e) {
            return null;
        }
    }

    public String getIdentity() {
        try {
            return (String) headers.get(new Integer(37));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the stored object uncast, for keys without a typed getter such as 22 and 38.
     */
    public Object getHeader(int iid) {
        try {
            return headers.get(new Integer(iid));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encodes the event into {@link #data}.
     */
    public final void serialize() {
        // writer is set to null at the end, so this must run only once per SipMessage. A second call
        // throws NullPointerException.
        byte version;
        // 1. packet length placeholder, patched at the end
        writer.writeBytes(new byte[]{(byte) 0, (byte) 0});
        // 2. version byte
        if (direction == 0) {
            // Direction 0 keeps only the MASK_LOW bits of the version; every other direction ORs
            // in MASK_HIGH.
            version = (byte) (TokenFlags.WBXML_VERSION & TokenFlags.MASK_LOW);
        } else {
            version = (byte) (TokenFlags.WBXML_VERSION | TokenFlags.MASK_HIGH);
        }
        writer.writeByte(version);
        // 3. header count
        byte size = (byte) (headers.size());
        writer.writeByte(size);
        // 4. method or status code
        if (direction == 0) {
            writer.writeByte(method);
            // The same eight methods as in buildStartLine; for them the callback id follows as
            // text ended by a zero byte.
            if (method == 3 || method == 4 || method == 14
                    || method == 13 || method == 5 || method == 2
                    || method == 1 || method == 6) {
                writer.writeBytes(StringUtil.toBytes(ChatSession.callbackId));
                writer.writeByte((byte) 0);
            } else {
                // Other methods write the single DEFAULT_PAGE byte instead of an id.
                writer.writeByte((byte) TokenFlags.DEFAULT_PAGE);
            }
        } else {
            // A statusCode above 65535 loses its high bits.
            writer.writeByte((byte) ((statusCode >> 8) & 0xFF));
            writer.writeByte((byte) (statusCode & 0xFF));
        }
        // 5. headers
        byte[] cookedHeaders = encodeHeaders();
        writer.writeBytes(cookedHeaders);
        // 6. body
        if (body != null) {
            writer.writeBytes(body.data);
        }
        // 7. collect the packet and write its length
        data = writer.toByteArray();
        // The length includes the two length bytes, big-endian: a 300-byte packet gets 0x01 0x2C,
        // and anything over 65535 keeps only its low 16 bits.
        data[1] = (byte) (data.length & 0xFF);
        data[0] = (byte) ((data.length >> 8) & 0xFF);
        writer = null;
    }

    public final byte[] getData() {
        if (data != null) {
            return data;
        }
        return new byte[]{(byte) 0};
    }

    /**
     * Writes headers in Hashtable enumeration order, not insertion order. Most keys become key
     * byte, text bytes and zero byte; the branches below cover the keys that differ.
     */
    private byte[] encodeHeaders() {
        byte[] headersData = null;
        PacketBuffer buf = new PacketBuffer();
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            Integer iid;
            iid = (Integer) keys.nextElement();
            // Key 19 adds the method byte after the usual key, text and terminator.
            if (iid.intValue() == 19) {
                buf.writeByte((byte) (iid.intValue()));
                buf.writeBytes(StringUtil.toBytes((String) headers
                        .get(iid)));
                buf.writeByte(((byte) 0));
                buf.writeByte(method);
            } else if (iid.intValue() == 18) {
                buf.writeByte(
                        ((Integer) headers.get(iid)).byteValue());
            } else if (iid.intValue() == 24) {
                buf.writeByte(((byte) (iid.intValue())));
                buf.writeByte(
                        ((Integer) headers.get(iid)).byteValue());
            } else if (iid.intValue() == 28) {
                Vector vias = new Vector();
                vias = (Vector) headers.get(iid);
                for (Enumeration e = vias.elements(); e.hasMoreElements(); ) {
                    buf.writeByte(iid.byteValue());
                    buf.writeBytes(StringUtil
                            .toBytes((String) e.nextElement()));
                    buf.writeByte(((byte) 0));
                }
            } else {
                buf.writeByte(((byte) (iid.intValue())));
                buf.writeBytes(StringUtil.toBytes((String) headers
                        .get(iid)));
                buf.writeByte(((byte) 0));
            }
        }
        headersData = buf.toByteArray();
        return headersData;
    }

    /**
     * Lines end in CRLF, yet the blank line before the body is a bare newline; keys 18, 21, 31 and
     * 34 are stored but not printed.
     */
    public final String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append(buildStartLine());
        ret.append("\r\n");
        Enumeration keys;
        keys = headers.keys();
        while (keys.hasMoreElements()) {
            Integer iid = (Integer) keys.nextElement();
            if (iid.intValue() == 26) {
                ret.append(StringUtil.format("F: {0}\r\n",
                        new String[]{getFrom()}));
            } else if (iid.intValue() == 29) {
                ret.append(StringUtil.format("T: {0}\r\n",
                        new String[]{getTo()}));
            } else if (iid.intValue() == 20) {
                ret.append(StringUtil.format("I: {0}\r\n", new String[]{String
                        .valueOf(getExpires())}));
            } else if (iid.intValue() == 19) {
                ret.append(StringUtil.format("Q: {0} {1}\r\n",
                        new String[]{String.valueOf(getSequence()),
                                String.valueOf(method)}));
            } else if (iid.intValue() == 24) {
                ret.append(StringUtil.format("N: {0}\r\n", new String[]{getStatus()
                        + ""}));
            } else if (iid.intValue() == 17) {
                ret.append(StringUtil.format("C: {0}\r\n",
                        new String[]{getCallId()}));
            } else if (iid.intValue() == 25) {
                ret.append(StringUtil.format("X: {0}\r\n", new String[]{String
                        .valueOf(getSessionExpires())}));
            } else if (iid.intValue() == 36) {
                ret.append(StringUtil.format("SO: {0}\r\n",
                        new String[]{getSubject()}));
            } else if (iid.intValue() == 37) {
                ret.append(StringUtil.format("XI: {0}\r\n",
                        new String[]{getIdentity()}));
            } else if (iid.intValue() == 16) {
                ret.append(StringUtil.format("A: {0}\r\n",
                        new String[]{getAllow()}));
            } else if (iid.intValue() == 38) {
                ret.append(StringUtil.format("MS: {0}\r\n",
                        new String[]{(String) getHeader(38)}));
            } else if (iid.intValue() == 28) {
                Vector v;
                v = getVias();
                if (v != null) {
                    for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                        ret.append(StringUtil.format("K: {0}\r\n",
                                new String[]{(String) e.nextElement()}));
                    }
                }
            } else if (iid.intValue() == 35) {
                Vector v;
                v = getUnsupported();
                // This branch runs only when key 35 exists, and addUnsupported stores a Vector
                // there.
                for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                    ret.append(StringUtil.format("UK: {0}\r\n",
                            new String[]{(String) e.nextElement()}));
                }
            } else if (iid.intValue() == 22) {
                ret.append(StringUtil.format("M: {0}\r\n",
                        new String[]{(String) getHeader(22)}));
            }
        }
        ret.append("\n");
        if (body != null) {
            ret.append(body.toString());
        }
        return ret.toString();
    }

    /**
     * Methods outside the eight listed add a fixed suffix to the callback id. Direction 1 gives
     * the status line, and any other direction gives null, which append writes as the text null.
     */
    public final String buildStartLine() {
        if (direction == 0) {
            String m = null;
            if (method == 3 || method == 4 || method == 14
                    || method == 13 || method == 5 || method == 6
                    || method == 2 || method == 1) {
                m = ChatSession.callbackId;
            } else {
                m = ChatSession.callbackId
                        + "\u5b57\u8282\u5f62\u5f0f";
            }
            return StringUtil.format("{0} {1} SIP-C/2.0", new String[]{
                    ProtocolTables.getInstance().getSipMethod(method), m});
        } else if (direction == 1) {
            return StringUtil.format("SIP-C/2.0 {0}",
                    new String[]{String.valueOf(statusCode)});
        }
        return null;
    }


}
