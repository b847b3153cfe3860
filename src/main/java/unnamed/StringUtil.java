package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static string, byte, number and id helpers shared by the protocol and UI classes.
 * Uris have the form "sip:<id>@<domain>;p=<n>" or "tel:<mobile>".
 */
public final class StringUtil {

    private StringUtil() {
    }

    // ---- joining, splitting, formatting ----

    public static final String concat(String[] parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Splits at every sep. Trailing empty parts are dropped, as String.split does, but at least
     * one part is returned.
     */
    public static final String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        while (parts.size() > 1 && ((String) parts.lastElement()).length() == 0) {
            parts.removeElementAt(parts.size() - 1);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Replaces each "{i}" in pattern with args[i]. */
    public static final String format(String pattern, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = 0;
            while ((at = pattern.indexOf(key, at)) >= 0) {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
                at += args[i].length();
            }
        }
        return pattern;
    }

    /** Text of a system message (text/html-fragment) with its tags removed. */
    public static final String formatSystemText(String html) {
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                inTag = true;
            } else if (c == '>' && inTag) {
                inTag = false;
            } else if (!inTag) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final String clean(String s) {
        return s.trim();
    }

    public static final String levelName(int level) {
        return String.valueOf(level);
    }

    /** Length in display units: characters outside ASCII count two. */
    public static final int displayLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i) > 127 ? 2 : 1;
        }
        return n;
    }

    // ---- fitting text into a width ----

    /** Kept apart from the width fit below: its callers cut a name to maxChars characters, with no "...". */
    public static final String truncate(String s, int maxChars) {
        return s == null || s.length() <= maxChars ? s : s.substring(0, maxChars);
    }

    /**
     * Returns s followed by suffix, with s cut and "..." added where the whole would be wider
     * than width in font.
     */
    public static final String truncate(String s, String suffix, int width, Font font) {
        if (s == null) {
            s = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        if (font.stringWidth(s + suffix) <= width) {
            return s + suffix;
        }
        int n = s.length();
        while (n > 0 && font.stringWidth(s.substring(0, n) + "..." + suffix) > width) {
            n--;
        }
        return s.substring(0, n) + "..." + suffix;
    }

    // ---- uris and ids ----

    /** "sip:123@dom;p=1" gives "123", "tel:138..." gives "138..."; other text is returned as is. */
    public static final String uriToNumber(String uri) {
        if (uri == null || uri.length() < 4) {
            return uri;
        }
        String scheme = uri.substring(0, 4).toLowerCase();
        if (!scheme.equals("sip:") && !scheme.equals("tel:")) {
            return uri;
        }
        int end = uri.indexOf('@');
        if (end < 0) {
            end = uri.indexOf(';');
        }
        return uri.substring(4, end < 0 ? uri.length() : end);
    }

    /** The domain part of the user's uri, between '@' and ';'. */
    public static final String toCallbackId(String uri) {
        int start = uri.indexOf('@') + 1;
        int end = uri.indexOf(';', start);
        return uri.substring(start, end < 0 ? uri.length() : end);
    }

    // ---- numbers and flags ----

    public static final byte toByte(String s) {
        return Byte.parseByte(s);
    }

    /** Kept apart from toByte: its callers pass table values that may be missing; a missing or non-numeric value gives 0. */
    public static final byte parseFlag(String s) {
        try {
            return Byte.parseByte(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Little-endian: b[0] is the lowest byte. */
    public static final int toInt(byte[] b) {
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public static final boolean hasFlag(int value, int mask, int none) {
        return (value & mask) != none;
    }

    public static final int mask(int value, int mask) {
        return value & mask;
    }

    // ---- bytes and encodings ----

    public static final byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static final String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    public static final String bytesToString(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static final InputStreamReader toReader(String s, String encoding) {
        try {
            return new InputStreamReader(new ByteArrayInputStream(s.getBytes(encoding)), encoding);
        } catch (Exception e) {
            return new InputStreamReader(new ByteArrayInputStream(s.getBytes()));
        }
    }

    /** URL-encodes the UTF-8 bytes of s for a query parameter. */
    public static final String encode(String s) {
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Reverses encode: '+' becomes a space and %XX a byte; the bytes are read as UTF-8. */
    public static final String decode(String s) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = toBytes(s);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return bytesToString(out.toByteArray());
    }

    public static final byte[] decodeBase64(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = alphabet.indexOf(s.charAt(i));
            if (v < 0) {
                continue; // '=' padding and line breaks
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xff);
            }
        }
        return out.toByteArray();
    }

    // ---- shared parameters (read back from MainScreen.sessionParams) ----

    public static final void putParam(Object key, Object value) {
        MainScreen.sessionParams.put(key, value);
    }

    public static final String getValue(Hashtable table, int code) {
        return (String) table.get(new Integer(code));
    }

    // ---- buddy tables ----

    /** Gives every membership row one entry per buddy (count), keeping the existing entries. */
    public static final void packBuddyData(ContactInfo[] groups, boolean[][] rows, short count) {
        pack(rows, count);
    }

    /** Gives both the group and the status membership rows one entry per buddy uri. */
    public static final void saveBuddyTables(String[] uris, Hashtable buddies, boolean[][] groupRows, boolean[][] statusRows) {
        pack(groupRows, uris.length);
        pack(statusRows, uris.length);
    }

    private static void pack(boolean[][] rows, int count) {
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (rows[i] == null || rows[i].length != count) {
                boolean[] row = new boolean[count];
                if (rows[i] != null) {
                    System.arraycopy(rows[i], 0, row, 0, Math.min(count, rows[i].length));
                }
                rows[i] = row;
            }
        }
    }

    // ---- SMS ----

    /** Hands the text to the phone's SMS application for number. */
    public static final void sendTextTo(String number, String text) throws Exception {
        ScreenController.midlet.platformRequest("sms:" + number + "?body=" + encode(text));
    }
}
