package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Holds INI-style text keyed by section name. Each section keeps its non-blank lines in file
 * order.
 */
public final class StringResources {
    public StringResources() {
        this.bundles = new Hashtable();
        this.buffer = new StringBuffer();
        this.locale = null;
    }

    public StringResources(MIDlet midlet, String resName) throws IOException {
        this.bundles = new Hashtable();
        this.buffer = new StringBuffer();
        this.locale = null;
        this.load(midlet, resName);
    }

    /**
     * Sections named version or ignore are skipped. A section with no lines is not stored. A
     * repeated section name replaces the earlier one.
     */
    private void load(MIDlet midlet, String resName) throws IOException {
        int lineEnd = 0;
        int lineStart = 0;
        String section = null;
        Vector lines = new Vector();
        String content = this.readUtf8(resName);
        this.locale = stripName(resName);

        while (true) {
            lineEnd = content.indexOf("\n", lineEnd);
            // the character before each line break (CR) is dropped
            String line = content.substring(lineStart, lineEnd == -1 ? content.length() : lineEnd - 1);
            // The final line has no break after it, so it is collected here before the last flush
            // below.
            if (lineEnd == -1 && section != null && line != null && line.trim().length() > 0) {
                lines.addElement(expand(line, midlet));
            }

            // A header must be exactly bracketed once the CR is gone; trailing spaces make it an
            // ordinary line.
            if (line.startsWith("[") && line.endsWith("]") || lineEnd == -1) {
                if (section != null && lines.size() > 0) {
                    String[] items = new String[lines.size()];
                    lines.copyInto(items);
                    this.bundles.put(section, items);
                    lines = new Vector();
                }

                if (lineEnd == -1) {
                    return;
                }

                if (!line.equals("[version]") && !line.equals("[ignore]")) {
                    section = line.substring(1, line.length() - 1);
                    lines = new Vector();
                } else {
                    section = null;
                }
            } else if (section != null && line != null && line.trim().length() > 0) {
                lines.addElement(expand(line, midlet));
            }

            lineEnd++;
            lineStart = lineEnd;
        }
    }

    /**
     * Keeps the part between the last '/' and the first following '.'; "lang/en.txt" gives "en".
     */
    private static String stripName(String name) {
        if (name.indexOf(47) != -1) {
            name = name.substring(name.lastIndexOf(47) + 1, name.length());
        }

        if (name.indexOf(46) != -1) {
            name = name.substring(0, name.indexOf(46));
        }

        return name;
    }

    /**
     * Decodes 1- to 3-byte UTF-8 by hand. One char per byte is always enough room.
     */
    private String readUtf8(String resName) throws IOException {
        byte[] data = this.readResource(resName);
        char[] utf8Chars = new char[data.length];

        int i = 0;
        int charPos;
        for (charPos = 0; i < utf8Chars.length; ++charPos) {
            int lead;
            // The high nibble gives the sequence length: 0–7 one byte, 12–13 two, 14 three.
            // Continuation bytes (8–11) and 4-byte leads (15) abandon the decode.
            switch ((lead = data[i] & 255) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    ++i;
                    utf8Chars[charPos] = (char) lead;
                    break;
                case 12:
                case 13:
                    i += 2;
                    if (i > utf8Chars.length) {
                        // Fallback results decode the whole file in the platform default and skip
                        // the header search below, so leading text stays.
                        return new String(data, 0, data.length);
                    }

                    int last;

                    if (((last = data[i - 1]) & 192) != 128) {
                        return new String(data, 0, data.length);
                    }

                    // For example, bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
                    utf8Chars[charPos] = (char) (((lead & 31) << 6) | (last & 63));
                    break;
                case 14:
                    i += 3;
                    if (i > data.length) {
                        return new String(data, 0, data.length);
                    }

                    int second = data[i - 2];
                    last = data[i - 1];
                    if ((second & 192) != 128 || (last & 192) != 128) {
                        return new String(data, 0, data.length);
                    }

                    utf8Chars[charPos] = (char) ((((lead & 15) << 12) | ((second & 63) << 6) | ((last & 63) << 0)));
                    break;
                default:
                    return new String(data, 0, data.length);
            }
        }

        // skip anything before the first section header
        int firstSection = 0;

        // Drops everything before the first '[', including a leading byte-order mark.
        while (firstSection < charPos) {
            if (utf8Chars[firstSection] == '[') {
                break;
            }

            ++firstSection;
        }

        return new String(utf8Chars, firstSection, charPos - firstSection);
    }

    /**
     * Returns null when the read fails; failures while closing are ignored.
     */
    private byte[] readResource(String resName) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] content = null;

        try {
            in = this.getClass().getResourceAsStream(resName);
            out = new ByteArrayOutputStream();

            int oneByte;
            while ((oneByte = in.read()) >= 0) {
                out.write(oneByte);
            }

            content = out.toByteArray();
        } catch (Exception e) {
            // a missing or unreadable resource yields null
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }

            try {
                out.close();
            } catch (Exception e) {
            }

        }

        return content;
    }

    /**
     * Replaces each ${name} with the MIDlet property, or with the locale for app.locale when no
     * such property exists. Other unknown names drop out. An unclosed "${" is kept as written.
     */
    private String expand(String line, MIDlet midlet) {
        this.buffer.setLength(0);
        int startOffset = 0;
        int endOffset = 0;
        int placeholderEnd = 0;

        String property;
        while ((endOffset = line.indexOf("${", startOffset)) != -1) {
            this.buffer.append(line.substring(startOffset, endOffset));
            if ((placeholderEnd = line.indexOf("}", endOffset)) == -1) {
                this.buffer.append(line.substring(endOffset));
                break;
            }

            property = line.substring(endOffset + 2, placeholderEnd);
            if (midlet != null && midlet.getAppProperty(property) != null) {
                this.buffer.append(midlet.getAppProperty(property));
            } else if (property.equals("app.locale")) {
                this.buffer.append(this.locale);
            }

            startOffset = placeholderEnd + 1;
        }

        this.buffer.append(line.substring(startOffset));
        property = this.buffer.toString();
        return property;
    }

    /**
     * "GROUP.KEY" splits at the first dot, and the first entry whose trimmed key matches wins. A
     * key with no dot returns the section's first value. Missing entries give "null: " and
     * exceptions give "error: ", so a null key never reaches the caller as an exception.
     */
    public final String getString(String groupKey) {
        try {
            if (groupKey == null) {
                throw new NullPointerException("key is null");
            }

            if (groupKey.indexOf(".") == -1) {
                return this.getStringAt(groupKey, 0);
            }

            String groupName = groupKey.substring(0, groupKey.indexOf("."));
            String key = groupKey.substring(groupKey.indexOf(".") + 1, groupKey.length());
            if (this.bundles.get(groupName) == null) {
                return "null: " + groupKey;
            }

            String[] items = (String[]) this.bundles.get(groupName);
            int index = 0;

            while (index < items.length) {
                if (items[index].indexOf("=") == -1 || !(items[index].substring(0, items[index].indexOf("=")).trim()).equals(key)) {
                    ++index;
                    continue;
                }

                String val = (items[index].substring(items[index].indexOf("=") + 1, items[index].length())).trim();
                int sepIndex = 0;
                // Matches a literal backslash followed by n, which becomes a real line break.
                sepIndex = val.indexOf("\\n");
                if (sepIndex != -1) {
                    String[] segments = StringUtil.split(val, "\\n");
                    val = "";

                    for (int i = 0; i < segments.length; ++i) {
                        val = val + segments[i];
                        if (i != segments.length - 1) {
                            val = val + "\n";
                        }
                    }
                }

                return val;
            }

            return "null: " + groupKey;
        } catch (Exception e) {
            return "error: " + groupKey;
        }
    }

    private String getStringAt(String groupName, int index) {
        try {
            if (groupName == null) {
                throw new NullPointerException("key is null");
            }

            if (this.bundles.get(groupName) == null) {
                return "null: " + groupName + '[' + index + ']';
            }

            String[] items = (String[]) this.bundles.get(groupName);
            // An index past the end gives an "out: " string instead of throwing.
            if (index >= items.length) {
                return "out: " + groupName + '[' + index + ']';
            }

            return items[index].indexOf('=') == -1 ? items[index] : (items[index].substring(items[index].indexOf('=') + 1, items[index].length())).trim();
        } catch (Exception e) {
            return "error: " + groupName + "[" + index + "]";
        }
    }

    public Hashtable bundles;
    public StringBuffer buffer;
    public String locale;
}
