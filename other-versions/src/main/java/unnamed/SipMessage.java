/*
 * Holds a message as a table of numbered headers and turns it into a binary packet or a text form.
 * Setters and getters store and read String, Integer or Vector values under fixed keys. encode
 * writes the two-byte length, version byte, header count, then the method with client id or a
 * two-byte sequence number, then the headers and the body into buffer. It then patches the length
 * and keeps the bytes in encoded. Headers and body must be set before encode, which can run only
 * once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SipMessage {

	public static byte typeRequestCode = 2;

	public static byte typeResponseCode = 3;

	public static byte typeNotifyCode = 4;

	public static byte typeErrorCode = 5;

	/**
	 * 0 marks a request with a method and expiry, 1 a response carrying sequenceNumber; encode and
	 * buildStartLine branch on it, and -1 takes encode's second branch and gives a null start
	 * line.
	 */
	public byte format = -1;
	public boolean flagged;

	public static boolean loggingEnabled = false;
	
	public static boolean traceEnabled = false;

	public byte method;
	public int sequenceNumber;

	private Hashtable headers;

	public XmlDecoder body = null;
	/**
	 * Set only for format 0, to 90 000 ms after construction; it stays 0 otherwise.
	 */
	public long expiresAt;

	public PacketBuffer buffer;

	/**
	 * null until encode runs; getBytes returns a single zero byte until then.
	 */
	public byte encoded[] = null;

	/**
	 * Passes the shared defaultVersion as the second argument; format alone decides how encode
	 * lays out the packet.
	 */
	public SipMessage(byte flag) {
		this(flag, MessageFlags.defaultVersion);
	}

	public SipMessage(byte flag, byte var) {
		this.buffer = new PacketBuffer();

		this.headers = new Hashtable();

		this.format = flag;

		if (this.format == 0) {
			this.expiresAt = System.currentTimeMillis() + 90000L;	// 90 sec
		}
	}

	/**
	 * Builds a format 1 message whose sequence number encode writes in place of a method.
	 */
	public SipMessage(int seq, String val) {
		this((byte) 1, MessageFlags.defaultVersion);
		this.sequenceNumber = seq;
	}

	/**
	 * Keys 18 and 24 must hold an Integer and keys 28 and 35 a Vector, because serializeHeaders
	 * casts by key; every other key must hold a String.
	 */
	public final void setHeader(int index, String value) {
		this.headers.put(new Integer(index), value);
	}

	public final void setHeaderInt(int key, int value) {
		this.headers.put(new Integer(key), new Integer(value));
	}

	public final void setTimestamp(String value) {
		this.headers.put(new Integer(20), value);
	}

	public final void setSequence(String value) {
		this.headers.put(new Integer(19), value);
	}

	public final void setFrom(String value) {
		this.headers.put(new Integer(26), value);
	}

	public final void setTo(String value) {
		this.headers.put(new Integer(29), value);
	}
	
	public final void setStatus(int value) {
		this.headers.put(new Integer(24), new Integer(value));
	}

	public final void setContact(String value) {
		this.headers.put(new Integer(17), value);
	}

	public final void setAuth(String value) {
		this.headers.put(new Integer(16), value);
	}

	public final void setMaxForwards(String value) {
		this.headers.put(new Integer(25), value);
	}

	public final void setExpires(String value) {
		this.headers.put(new Integer(31), value);
	}

	/**
	 * Appends to the Vector already under key 28, or starts one, so values are written and printed
	 * in call order.
	 */
	public final void addVia(String value) {
		Vector values = new Vector();
		if (this.headers.containsKey(new Integer(28))) {
			values = (Vector)this.headers.get(new Integer(28));
		}

		values.addElement(value);
		this.headers.put(new Integer(28), values);
	}

	public final void addRoute(String value) {
		Vector values = new Vector();

		if (this.headers.containsKey(new Integer(35))) {
			values = (Vector) this.headers.get(new Integer(35));
		}

		values.addElement(value);
		this.headers.put(new Integer(35), values);
	}

	public final void setSessionId(String value) {
		this.headers.put(new Integer(36), value);
	}

	public final void setExtraInfo(String value) {
		this.headers.put(new Integer(37), value);
	}

	public final void setAuthUser(String value) {
		this.headers.put(new Integer(34), value);
	}

	public final void setBranch(String value) {
		this.headers.put(new Integer(21), value);
	}

	/**
	 * An absent or non-numeric header makes parseLong throw NumberFormatException, which gives 0.
	 */
	public final long getTimestamp() {
		try {
			return Long.parseLong((String) this.headers.get(new Integer(20)));
		} catch (NumberFormatException numberformatexception) {
			return 0L;
		}
	}

	public final int getSequence() {
		try {
			return Integer.parseInt((String) this.headers.get(new Integer(19)));
		} catch (NumberFormatException numberformatexception) {
			return 0;
		}
	}

	public final String getFrom() {
		try {
			return (String) this.headers.get(new Integer(26));
		} catch (Exception exception) {
			return null;
		}
	}

	public final String getTo() {
		try {
			return (String) this.headers.get(new Integer(29));
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * An absent key gives a NullPointerException and a non-Integer a ClassCastException; both
	 * return 0.
	 */
	public final int getStatus() {
		try {
			return ((Integer)this.headers.get(new Integer(24))).intValue();
		} catch (Exception exception) {
			return 0;
		}
	}

	private String getContact() {
		try {
			return (String) this.headers.get(new Integer(17));
		} catch (Exception exception) {
			return null;
		}
	}

	private String getAuth() {
		try {
			return (String) this.headers.get(new Integer(16));
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns -1, not 0, when key 25 is absent or not a number.
	 */
	public final int getMaxForwards() {
		try {
			return Integer.parseInt((String) this.headers.get(new Integer(25)));
		} catch (NumberFormatException numberformatexception) {
			return -1;
		}
	}

	public final Vector getVias() {
		try {
			return (Vector) this.headers.get(new Integer(28));
		} catch (Exception exception) {
			return null;
		}
	}

	private Vector getRoutes() {
		try {
			return (Vector) this.headers.get(new Integer(35));
		} catch (Exception exception) {
			return null;
		}
	}

	public final String getSessionId() {
		try {
			return (String) this.headers.get(new Integer(36));
		} catch (Exception exception) {
			return null;
		}
	}

	private String getExtraInfo() {
		try {
			return (String) this.headers.get(new Integer(37));
		} catch (Exception exception) {
			return null;
		}
	}

	public final Object getHeader(int index) {
		try {
			return this.headers.get(new Integer(index));
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * buffer is set to null at the end, so a second call throws NullPointerException.
	 */
	public final void encode() {
		short minLen = 0;
		
		// Two length bytes, filled in once the message is complete
		this.buffer.writeBytes(
				new byte[] {
				((byte)(minLen >> 8 & 255)), ((byte)(minLen & 255)) });
		
		// With defaultVersion 20, format 0 writes 20 & 127 = 20, and other formats write 20 | 128
		// = 148, stored as byte -108.
		this.buffer.writeByte(((this.format == 0) ? 
											((byte)(MessageFlags.defaultVersion & MessageFlags.maskLow7)) :
											((byte)(MessageFlags.defaultVersion |  MessageFlags.flagFinal))));
		
		// Counts keys, not written entries: three vias under key 28 count as one, and more than
		// 127 keys wrap into a negative byte.
		this.buffer.writeByte((byte)this.headers.size());	// count of headers
		
		if (this.format == 0) {
			this.buffer.writeByte(this.method);
			
			int i = 0;
			// Same method set as buildStartLine; for these methods the client id follows the
			// method byte.
			if (this.method == 3 
					|| this.method == 4 
					|| this.method == 14 
					|| this.method == 13 
					|| this.method == 5 
					|| this.method == 2 
					|| this.method == 1 
					|| this.method == 6) {
				
				this.buffer.writeBytes(StringUtil.toBytes(ConfigSession.clientId));
				i = 0;
			} else {
				i = MessageFlags.typeRequest;
			}
			
			// i serves as the terminator after the client id (0), or as the lone typeRequest byte
			// 1 when no id is written.
			this.buffer.writeByte((byte) i);
		} else {
			// Sequence number as two big-endian bytes: 200 gives 0x00 0xC8, and bits above 16 are
			// lost.
			this.buffer.writeByte((byte) (this.sequenceNumber >> 8 & 0xFF));
			this.buffer.writeByte((byte) (this.sequenceNumber & 0xFF));
		}
		
		byte[] b = serializeHeaders();
		this.buffer.writeBytes(b);
		if (this.body != null) {
			this.buffer.writeBytes(this.body.data);
		}
		
		// The length counts the two length bytes themselves, big-endian: a 300-byte packet gets
		// 0x01 0x2C, and packets over 65535 bytes keep only the low 16 bits.
		this.encoded = this.buffer.toByteArray();
		int n = this.encoded.length;
		this.encoded[1] = ((byte) (n & 0xFF));
		this.encoded[0] = ((byte) (n >> 8 & 0xFF));
		this.buffer = null;
	}

	public final byte[] getBytes() {
		if (this.encoded != null)
			return this.encoded;
		else
			return new byte[] { 0 };
	}

	/**
	 * Usually a key byte, the value bytes and a zero byte. Key 19 also appends the method byte,
	 * key 18 writes only its value byte, key 24 writes a key and one value byte, and keys 28
	 * and 35 repeat for each value. Order follows Hashtable enumeration, not insertion.
	 */
	private byte[] serializeHeaders() {
		PacketBuffer pb = new PacketBuffer();

		Enumeration e = this.headers.keys();
		while (e.hasMoreElements()) {
			int key2 = ((Integer)e.nextElement()).intValue();

			if (key2 == 19) {
				pb.writeByte((byte)key2);
				pb.writeBytes(StringUtil.toBytes(
						((String) this.headers.get(new Integer(key2)))));
				pb.writeByte((byte) 0);
				pb.writeByte(this.method);
			} else if (key2 == 18) {
				// Integer.byteValue keeps the low 8 bits, so 300 is written as 44.
				pb.writeByte( ((Integer)this.headers.get(new Integer(key2))).byteValue() );
			} else if (key2 == 24) {
				pb.writeByte( (byte) key2 );
				pb.writeByte( ((Integer)this.headers.get(new Integer(key2))).byteValue() );
			} else if (key2 == 28 || key2 == 35) {
				Vector values = (Vector) this.headers.get(new Integer(key2));
				for (Enumeration enumerator = values.elements(); enumerator.hasMoreElements();) {
					pb.writeByte( ((byte) key2) );
					pb.writeBytes(StringUtil.toBytes(
							((String) enumerator.nextElement())));
					pb.writeByte( ((byte) 0) );
				}
			} else {
				pb.writeByte( ((byte) key2) );
				pb.writeBytes(StringUtil.toBytes(
					((String) this.headers.get(new Integer(key2)))));
				pb.writeByte( ((byte) 0) );
			}
		}
		return pb.toByteArray();
	}

	/**
	 * Lines end in CRLF, but the blank line before the body is a bare newline; keys 18, 21, 31 and
	 * 34 are stored but not printed.
	 */
	public final String toString() {
		StringBuffer str = new StringBuffer();
		str.append(this.buildStartLine());
		str.append("\r\n");

		Enumeration e = this.headers.keys();
		
		while (e.hasMoreElements()) {
			int key2 = ((Integer)e.nextElement()).intValue();

			if (key2 == 26) {
				str.append(StringUtil.format("F: {0}\r\n",
						new String[] { getFrom() }));
			} else if (key2 == 29) {
				str.append(StringUtil.format("T: {0}\r\n",
						new String[] { getTo() }));
			} else if (key2 == 20) {
				str.append(StringUtil.format("I: {0}\r\n",
						new String[] { String.valueOf(getTimestamp()) }));
			} else if (key2 == 19) {
				str.append(StringUtil.format("Q: {0} {1}\r\n", new String[] {
						String.valueOf(getSequence()),
						String.valueOf(this.method) }));
			} else if (key2 == 24) {
				str.append(StringUtil.format("N: {0}\r\n",
						new String[] { "" + getStatus() }));
			} else if (key2 == 17) {
				str.append(StringUtil.format("C: {0}\r\n",
						new String[] { getContact() }));
			} else if (key2 == 25) {
				str.append(StringUtil.format("X: {0}\r\n",
						new String[] { String.valueOf(getMaxForwards()) }));
			} else if (key2 == 36) {
				str.append(StringUtil.format("SO: {0}\r\n",
						new String[] { getSessionId() }));
			} else if (key2 == 37) {
				str.append(StringUtil.format("XI: {0}\r\n",
						new String[] { getExtraInfo() }));
			} else if (key2 == 16) {
				str.append(StringUtil.format("A: {0}\r\n",
						new String[] { getAuth() }));
			} else if (key2 == 38) {
				// Keys 38 and 22 have no setter here and are read through getHeader, so they must
				// be set with setHeader as Strings.
				str.append(StringUtil.format("MS: {0}\r\n",
						new String[] { (String) getHeader(38) }));
			} else if (key2 == 28) {
				Vector values;
				Enumeration e1;
				if ((values = getVias()) != null) {
					for (e1 = values.elements(); e1.hasMoreElements();) {
						str.append(StringUtil.format("K: {0}\r\n",
								new String[] { (String) e1.nextElement() }));
					}
				}
			} else if (key2 == 35) {
				Vector values;
				// This branch runs only when key 35 is present, which addRoute fills with a
				// Vector.
				for (Enumeration e1 = (values = getRoutes()).elements(); e1
						.hasMoreElements();) {
					str.append(StringUtil.format("UK: {0}\r\n",
							new String[] { (String) e1.nextElement() }));
				}
			} else if (key2 == 22) {
				str.append(StringUtil.format("M: {0}\r\n",
						new String[] { (String) getHeader(22) }));
			}
		}

		str.append("\n");

		if (this.body != null) {
			str.append(this.body.toString());
		}

		return str.toString();
	}

	/**
	 * Format 0 gives "<method> <client id> SIP-C/2.0", where methods outside the list add a fixed
	 * suffix to the id. Format 1 gives "SIP-C/2.0 <sequence>", and other formats give null.
	 */
	private String buildStartLine() {
		if (this.format == 0) {
			String as1;
			if (this.method == 3 
					|| this.method == 4 
					|| this.method == 14 
					|| this.method == 13 
					|| this.method == 5 
					|| this.method == 6 
					|| this.method == 2 
					|| this.method == 1) {
				
				as1 = ConfigSession.clientId;
			} else {
				as1 = ConfigSession.clientId + "\u5b57\u8282\u5f62\u5f0f";
			}

			return StringUtil.format("{0} {1} SIP-C/2.0",
					new String[] {
						ProtocolTables.getInstance().getSipMethod(method), as1 });

		}
		
		if (this.format == 1) {
			return StringUtil.format("SIP-C/2.0 {0}",
									new String[] { String.valueOf(this.sequenceNumber) });
		}
		
		return null;
	}

}
