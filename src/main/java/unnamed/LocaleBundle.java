/*
 * Loads a UTF-8, INI-style localisation resource into a table that maps each section name to its
 * array of raw non-blank lines, then answers lookups from that table. load reads the bytes with
 * readResource and decodes them with readUtf8. It takes the locale from the file stem, splits the
 * text into lines, groups lines under [section] headers and expands ${name} placeholders.
 * getString resolves "section.key" by scanning the key=value lines, and getStringAt reads a line
 * by its index. A failed lookup returns a string starting with "null: ", "out: " or "error: "
 * instead of throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class LocaleBundle {
	/**
	 * 符号表
	 * <p>
	 * { 键, 值[] }
	 */
	public Hashtable sections = new Hashtable();
	/**
	 * Reused by expandVariables, which clears it at the start of each call; each result is a new
	 * String, so earlier results are unaffected.
	 */
	public StringBuffer buffer = new StringBuffer();
	/**
	 * Stays null until load runs; expandVariables appends it for ${app.locale}.
	 */
	public String locale = null;

	public LocaleBundle() {
	}

	public LocaleBundle(MIDlet midlet, String path)
			throws IOException {
		this.load(midlet, path);
	}

	/**
	 * 读取本地化主文件
	 */
	public final void load(MIDlet midlet, String path)
			throws IOException {
		// lineStart and lineEnd mark the current line; every path that continues the loop moves
		// both just past the '\n' it found.
		int lineStart;
		int lineEnd = lineStart = 0;
		String section = null;
		Vector vector = new Vector();
		// 换行符
		String iEol = "\n";
		
		// 读取字符串(UTF-8编码)
		String text = this.readUtf8(path);
		// 取文件名作为区域值
		this.locale = this.fileStem(path);
		
		while (true) {
			// 查找换行符
			lineEnd = text.indexOf(iEol, lineEnd);
			// The line is cut at lineEnd - 1 when it ends in CRLF, so the '\r' is dropped; a bare LF
			// ending is cut at lineEnd.
			String valTemp = text.substring(lineStart, lineEnd == -1 ? text.length()
					: lineEnd > lineStart && text.charAt(lineEnd - 1) == '\r' ? lineEnd - 1 : lineEnd);
			// A last line with no trailing newline is added here, because the branch below also
			// runs at end of file and stores the section before breaking.
			if (lineEnd == -1 && section != null && valTemp != null && valTemp.trim().length() > 0) {
				vector.addElement(this.expandVariables(valTemp, midlet));
			}
			// [键]
			if (valTemp.startsWith("[") && valTemp.endsWith("]") || lineEnd == -1) {
				// A section with no non-blank lines is not stored, and a repeated section name
				// replaces the earlier array.
				if (section != null && vector.size() > 0) {
					// create values[]
					String[] values = new String[vector.size()];
					// put all values in values[]
					vector.copyInto(values);
					// add to sections
					this.sections.put(section, values);
					// 开始新的值列表
					vector = new Vector();
				}
				if (lineEnd == -1) {
					// end-of-file
					break;
				}
				// 忽略键
				if (valTemp.equals("[version]") || valTemp.equals("[ignore]")) {
					// Lines under [version] or [ignore], like lines before the first header, are
					// dropped until the next header.
					section = null;
					lineStart = ++lineEnd;
					continue;
				}

				// 取key值
				section = valTemp.substring(1, valTemp.length() - 1);
				// 创建values缓冲
				vector = new Vector();
				lineStart = ++lineEnd;
				continue;
			}
			if (section != null && valTemp != null && valTemp.trim().length() > 0) {
				vector.addElement(this.expandVariables(valTemp, midlet));
			}
			lineStart = ++lineEnd;
		}
	}

	/**
	 * Cuts everything up to the last '/' and everything from the first '.', so "a.b.ini" gives
	 * "a".
	 */
	public final String fileStem(String name) {
		// "/res/zh_CN.ini" gives "zh_CN".
		if (name.indexOf('/') != -1) {
			name = name.substring(name.lastIndexOf('/') + 1, 
					name.length());
		}
		if (name.indexOf('.') != -1) {
			name = name.substring(0, name.indexOf('.'));
		}
		return name;
	}

	/**
	 * Read string according to encoding (UTF-8).
	 * <p>
	 * 
	 * 根据编码读取字符串。(UTF-8)
	 */
	public final String readUtf8(String path)
			throws IOException {
		byte[] bytes = this.readResource(path);
		// A missing or unreadable resource arrives as null and becomes an IOException.
		if (bytes == null) {
			throw new IOException("cannot read " + path);
		}
		// UTF-8 never decodes to more chars than it has bytes, so the byte count is enough; out
		// counts the chars decoded so far.
		char[] chars = new char[bytes.length];
		int in = 0;
		int out = 0;
		while (in < chars.length) {
			// The high nibble of the lead byte picks the sequence length: 0-7 is one byte, 12-13
			// is two, 14 is three. A stray continuation byte (8-11) or a four-byte lead (15) falls
			// to default.
			switch ((bytes[in] & 255) >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				chars[out++] = (char)bytes[in++];
				break;
			}
			case 12:
			case 13: {
				in += 2;
				// A truncated sequence or a bad continuation byte stops decoding, and the whole
				// array is decoded with the platform default charset instead.
				if (in > chars.length) {
					return new String(bytes, 0, chars.length);
				}
				byte b2 = bytes[in - 1];
				if ((b2 & 192) != 128) {
					return new String(bytes, 0, chars.length);
				}
				// For example, bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
				chars[out++] = (char) ((bytes[in - 2] & 31) << 6 | b2 & 63);
				break;
			}
			case 14: {
				in += 3;
				if (in > chars.length) {
					return new String(bytes, 0, chars.length);
				}
				byte b2 = bytes[in - 2];
				byte b3 = bytes[in - 1];
				if ((b2 & 192) == 128 && (b3 & 192) == 128) {
					// For example, bytes E4 B8 AD give 0x4000 | (0x38 << 6) | 0x2D = 0x4E2D.
					chars[out++] = (char) ((bytes[in - 3] & 15) << 12
							| (b2 & 63) << 6 | (b3 & 63) << 0);
					break;
				}
				return new String(bytes, 0, chars.length);
			}
			default: {
				// 不合法的 UTF-8 编码则按平台默认编码解码
				return new String(bytes, 0, chars.length);
			}
			}
		}

		// 跳过第一个 '[' 之前的内容
		in = 0;
		// Drops anything before the first '[', such as a decoded U+FEFF mark; with no '[' the
		// result is empty. The fallback returns above skip this step.
		while (in < out && chars[in] != '[') {
			++in;
		}
		return new String(chars, in, out - in);
	}

	// 读取资源文件
	public final byte[] readResource(String path) {
		// Reads the stream one byte at a time into memory. A null stream throws
		// NullPointerException inside the try, which the Exception catch swallows.
		ByteArrayOutputStream byteArrayOutputStream = null;
		InputStream inputStream = null;
		byte[] bytes = null;
		try {
			// Any Exception, including a missing resource, leaves bytes null, and null is
			// returned.
			inputStream = this.getClass().getResourceAsStream(path);
			byteArrayOutputStream = new ByteArrayOutputStream();
			int b = inputStream.read();
			for (; b >= 0; b = inputStream.read()) {
				byteArrayOutputStream.write(b);
			}
			bytes = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
		} catch (Throwable t) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				byteArrayOutputStream.close();
			} catch (Exception e) {
			}
			throw t;
		}
		try {
			inputStream.close();
		} catch (Exception e) {
		}
		try {
			byteArrayOutputStream.close();
			return bytes;
		} catch (Exception exception) {
			return bytes;
		}
	}

	/**
	 * 返回一个字符串，其中包含 
	 * 	${variableName}项替换为变量值的属性
	 * 
	 * 其中：
	 * @param text - 字符串 
	 * @param midlet - 刚好用于取变量
	 */
	public final String expandVariables(String text, MIDlet midlet) {
		this.buffer.setLength(0);
		int pos = 0;
		int start;
		int end;
		// Text outside the placeholders is copied as it is. An unclosed "${" and the rest of the
		// text are copied verbatim. A name that has no app property and is not app.locale expands
		// to nothing. With property X set to "1.0", "v${X}" becomes "v1.0".
		for (; (start = text.indexOf("${", pos)) != -1; pos = end + 1) {
			this.buffer.append(text.substring(pos, start));
			if ((end = text.indexOf("}", start)) == -1) {
				this.buffer.append(text.substring(start));
				return this.buffer.toString();
			}
			String name = text.substring(start + 2, end);
			if (midlet != null &&
					midlet.getAppProperty(name) != null) {
				this.buffer.append(midlet.getAppProperty(name));
			} else if (name.equals("app.locale")) {
				this.buffer.append(this.locale);
			} 
		}
		this.buffer.append(text.substring(pos));
		return this.buffer.toString();
	}

	/**
	 * 从配置文件读取如 段.键 的变量值
	 */
	public final String getString(String string) {
		String string2;
		try {
			if (string == null) {
				throw new NullPointerException("key is null");
			}

			// 没有点意味着没有分段
			if (string.indexOf(".") == -1) {
				string2 = this.getStringAt(string, 0);
			} else {
				string2 = string.substring(0, string.indexOf("."));
				String string3 = string.substring(string.indexOf(".") + 1, string.length());
				if (this.sections.get(string2) == null) {
					string2 = "null: " + string;
				} else {
					String[] arrstring = (String[]) ((String[]) this.sections.get(string2));
					for (int i = 0; i < arrstring.length; ++i) {
						// Lines without '=' are skipped. string2 is overwritten with each line's
						// trimmed name during the search, so the "null: " marker is rebuilt if
						// nothing matches.
						if (arrstring[i].indexOf("=") == -1 || 
								!(string2 = arrstring[i].substring(0, arrstring[i].indexOf("=")).trim()).equals(string3)) {
							continue;
						}
						string2 = arrstring[i].substring(arrstring[i].indexOf("=") + 1, arrstring[i].length()).trim();
						int n2 = 0;
						// A two-character backslash-n sequence in the value becomes a real
						// newline, so "a\nb" yields "a", a newline, then "b".
						if ((n2 = string2.indexOf("\\n")) != -1) {
							String[] arrstring2 = StringUtil.split(string2, "\\n");
							string2 = "";
							for (int j = 0; j < arrstring2.length; ++j) {
								string2 = String.valueOf(string2) + arrstring2[j];
								if (j == arrstring2.length - 1) continue;
								string2 = String.valueOf(string2) + "\n";
							}
						}
						return string2;
					}
					string2 = "null: " + string;
				}
			}
		} catch (Exception e) {
			string2 = "error: " + string;
		}
		return string2;
	}

	/**
	 * 据序号字符串 %IDS_XXX[nnn] 读取变量值
	 */
	public final String getStringAt(String str, int n) {
		String string2;
		try {
			if (str == null) {
				throw new NullPointerException("key is null");
			}
			if (this.sections.get(str) == null) {
				string2 = "null: " + str + '[' + n + ']';
			} else {
				String[] aStr = (String[]) this.sections.get(str);
				// A negative n throws ArrayIndexOutOfBoundsException, which the catch turns into
				// the "error: " marker.
				if (n >= aStr.length) {
					string2 = "out: " + str + '[' + n + ']';
				} else {
					if (aStr[n].indexOf('=') == -1) {
						string2 = aStr[n];
					} else {
						string2 = aStr[n].substring(aStr[n].indexOf('=') + 1, aStr[n].length()).trim();
					}
				}
			}
		} catch (Exception e) {
			string2 = "error: " + str + "[" + n + "]";
		}
		return string2;
	}
}
