package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Parses a UTF-8 resource into sections. A "[name]" line starts a section, and each non-blank line
 * after it becomes one of its values once ${...} is expanded.
 */
public final class LocaleBundle {
	/**
	 * 符号表
	 * <p>
	 * { 键, 值[] }
	 */
	public Hashtable sections = new Hashtable();
	public StringBuffer buffer = new StringBuffer();
	public String locale = null;

	public LocaleBundle() {
	}

	public LocaleBundle(MIDlet mIDlet, String string)
			throws IOException {
		this.load(mIDlet, string);
	}

	/**
	 * 读取本地化主文件
	 */
	public final void load(MIDlet midlet, String string)
			throws IOException {
		int n2;
		int n3 = n2 = 0;
		Object object = null;
		Object object2 = null;
		String string2 = null;
		Vector vector = new Vector();
		// 换行符
		String iEol = "\n";
		
		// 读取字符串(UTF-8编码)
		String string3 = this.readUtf8(string);
		// 取文件名作为区域值
		this.locale = this.fileStem(string);
		
		while (true) {
			// 查找换行符
			n3 = string3.indexOf(iEol, n3);
			// The line is cut at n3 - 1 when it ends in CRLF, so the '\r' is dropped; a bare LF
			// ending is cut at n3.
			String valTemp = string3.substring(n2, n3 == -1 ? string3.length()
					: n3 > n2 && string3.charAt(n3 - 1) == '\r' ? n3 - 1 : n3);
			// The last line has no newline, so its value is added here before the flush below
			// stores the section.
			if (n3 == -1 && string2 != null && valTemp != null && valTemp.trim().length() > 0) {
				vector.addElement(this.expandVariables(valTemp, midlet));
			}
			// [键]
			if (valTemp.startsWith("[") && valTemp.endsWith("]") || n3 == -1) {
				// Sections without values are not stored. A repeated section name replaces the
				// earlier one.
				if (string2 != null && vector.size() > 0) {
					// create values[]
					String[] arrstring = new String[vector.size()];
					// put all values in values[]
					vector.copyInto(arrstring);
					// add to sections
					this.sections.put(string2, arrstring);
					// 开始新的值列表
					vector = new Vector();
				}
				if (n3 == -1) {
					// end-of-file
					break;
				}
				// 忽略键
				if (valTemp.equals("[version]") || valTemp.equals("[ignore]")) {
					string2 = null;
					n2 = ++n3;
					continue;
				}

				// 取key值
				string2 = valTemp.substring(1, valTemp.length() - 1);
				// 创建values缓冲
				vector = new Vector();
				n2 = ++n3;
				continue;
			}
			if (string2 != null && valTemp != null && valTemp.trim().length() > 0) {
				vector.addElement(this.expandVariables(valTemp, midlet));
			}
			n2 = ++n3;
		}
	}

	public final String fileStem(String string) {
		// 47 is '/' and 46 is '.', so "/res/zh_CN.ini" gives "zh_CN".
		if (string.indexOf(47) != -1) {
			string = string.substring(string.lastIndexOf(47) + 1, 
					string.length());
		}
		if (string.indexOf(46) != -1) {
			string = string.substring(0, string.indexOf(46));
		}
		return string;
	}

	/**
	 * Read string according to encoding (UTF-8).
	 * <p>
	 * 
	 * 根据编码读取字符串。(UTF-8)
	 */
	public final String readUtf8(String string)
			throws IOException {
		byte[] arrby = this.readResource(string);
		if (arrby == null) {
			throw new IOException("cannot read " + string);
		}
		// The byte count is an upper bound on the char count, because every UTF-8 sequence yields
		// at most one char.
		char[] arrc = new char[arrby.length];
		int n2 = 0;
		int n3 = 0;
		while (n2 < arrc.length) {
			// The high nibble of the lead byte gives the length: 0-7 is one byte, 12-13 two bytes,
			// 14 three bytes. Four-byte sequences are not decoded.
			switch ((arrby[n2] & 255) >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				arrc[n3++] = (char)arrby[n2++];
				break;
			}
			case 12:
			case 13: {
				n2 += 2;
				if (n2 > arrc.length) {
					return new String(arrby, 0, arrc.length);
				}
				byte by = arrby[n2 - 1];
				if ((by & 192) != 128) {
					return new String(arrby, 0, arrc.length);
				}
				// For example, bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
				arrc[n3++] = (char) ((arrby[n2 - 2] & 31) << 6 | by & 63);
				break;
			}
			case 14: {
				n2 += 3;
				if (n2 > arrc.length) {
					return new String(arrby, 0, arrc.length);
				}
				byte by = arrby[n2 - 2];
				byte by2 = arrby[n2 - 1];
				if ((by & 192) == 128 && (by2 & 192) == 128) {
					arrc[n3++] = (char) ((arrby[n2 - 3] & 15) << 12
							| (by & 63) << 6 | (by2 & 63) << 0);
					break;
				}
				return new String(arrby, 0, arrc.length);
			}
			default: {
				// 不合法的 UTF-8 编码则按平台默认编码解码
				return new String(arrby, 0, arrc.length);
			}
			}
		}

		// 跳过第一个 '[' 之前的内容
		n2 = 0;
		// Skips anything before the first '[', such as a byte order mark. With no '[' the result
		// is empty.
		while (n2 < n3 && arrc[n2] != '[') {
			++n2;
		}
		return new String(arrc, n2, n3 - n2);
	}

	// 读取资源文件
	public final byte[] readResource(String string) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		InputStream inputStream = null;
		byte[] arrby = null;
		try {
			// Any Exception, including a missing resource, leaves arrby null, and null is
			// returned.
			inputStream = this.getClass().getResourceAsStream(string);
			byteArrayOutputStream = new ByteArrayOutputStream();
			int n2 = inputStream.read();
			for (; n2 >= 0; n2 = inputStream.read()) {
				byteArrayOutputStream.write(n2);
			}
			arrby = byteArrayOutputStream.toByteArray();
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
			return arrby;
		} catch (Exception exception) {
			return arrby;
		}
	}

	/**
	 * 返回一个字符串，其中包含 
	 * 	${variableName}项替换为变量值的属性
	 * 
	 * 其中：
	 * @param string - 字符串 
	 * @param midlet - 刚好用于取变量
	 */
	public final String expandVariables(String string, MIDlet midlet) {
		// The buffer is shared, so calls must not overlap.
		this.buffer.setLength(0);
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		Object object = null;
		int start;
		int end;
		// Each "${name}" becomes the MIDlet property of that name, or the locale for "app.locale".
		// Unknown names become empty, and an unclosed "${" is copied as is.
		for (; (start = string.indexOf("${", n2)) != -1; n2 = end + 1) {
			this.buffer.append(string.substring(n2, start));
			if ((end = string.indexOf("}", start)) == -1) {
				this.buffer.append(string.substring(start));
				return this.buffer.toString();
			}
			String name = string.substring(start + 2, end);
			if (midlet != null &&
					midlet.getAppProperty(name) != null) {
				this.buffer.append(midlet.getAppProperty(name));
			} else if (name.equals("app.locale")) {
				this.buffer.append(this.locale);
			} 
		}
		this.buffer.append(string.substring(n2));
		return this.buffer.toString();
	}

	/**
	 * 从配置文件读取如 段.键 的变量值
	 */
	public final String getString(String string) {
		// "sec.key" returns the value of the first "key = value" line in sec. A key without a dot
		// returns the first value of that section. Misses return "null: " plus the key, and
		// exceptions return "error: " plus the key.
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
						if (arrstring[i].indexOf("=") == -1 || 
								!(string2 = arrstring[i].substring(0, arrstring[i].indexOf("=")).trim()).equals(string3)) {
							continue;
						}
						string2 = arrstring[i].substring(arrstring[i].indexOf("=") + 1, arrstring[i].length()).trim();
						int n2 = 0;
						// A literal backslash-n in a value becomes a real newline.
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
		// Returns value n of the section, without the part up to the first '='. An index past the
		// end gives "out: ", a missing section gives "null: ", and a negative index gives "error:
		// ".
		String string2;
		try {
			if (str == null) {
				throw new NullPointerException("key is null");
			}
			if (this.sections.get(str) == null) {
				string2 = "null: " + str + '[' + n + ']';
			} else {
				String[] aStr = (String[]) this.sections.get(str);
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
