import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mserver.MServer;

/** The second user in a test: raw client packets to the stand-in over HTTP, as M's client sends them. */
final class MPeer {
	static final String S1 = "\u0001", S2 = "\u0002", S3 = "\u0003";
	final String number;
	String guid, id;
	/** Packets received and not yet taken: {type, payload}. */
	final List<String[]> inbox = new ArrayList<>();

	/** Logs in with this number (type 1), activating and registering it first when new (types 3, 4), then type 5. */
	MPeer(String number, String nick) throws Exception {
		this.number = number;
		byte[] r = post(MServer.pkt(1, "Peer_J2ME/1.0.17"));
		String[] f = new String(r, 10, r.length - 10, StandardCharsets.UTF_8).split(S2, -1);
		guid = f[0];
		id = f[f.length - 3];
		if ((r[4] & 0x10) == 0) {
			send(3, "");
			send(4, nick + S2 + "F" + S2 + "1990-5-6");
		}
		send(5, "400" + S3 + "300" + S3 + id);
	}

	/** Sends one packet and returns its reply packets (also kept in the inbox). */
	List<String[]> send(int type, String payload) throws Exception {
		byte[] r = post(MServer.pkt(type, payload));
		List<String[]> out = new ArrayList<>();
		int o = r[3] == -1 ? 5 : 0, n = r[3] == -1 ? r[4] : 1;
		for (int i = 0; i < n; i++) {
			int len = (r[o] & 0xFF) << 16 | (r[o + 1] & 0xFF) << 8 | r[o + 2] & 0xFF;
			out.add(new String[] { String.valueOf(r[o + 3]), new String(r, o + 4, len - 4, StandardCharsets.UTF_8) });
			o += len;
		}
		inbox.addAll(out);
		return out;
	}

	/** Polls (type 0) until a packet of this type whose payload holds text arrives; returns its payload. */
	String await(int type, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String[] p : inbox) {
				if (p[0].equals(String.valueOf(type)) && p[1].contains(text)) {
					inbox.remove(p);
					return p[1];
				}
			}
			send(0, "0");
			Thread.sleep(200);
		}
		throw new AssertionError("peer " + number + " got no packet " + type + " with " + text);
	}

	/** A type-20 request; its type-17 result when the reply is a ticket, else the type-16 reply. */
	String request(String q) throws Exception {
		String t = null;
		for (String[] p : send(20, q)) if (p[0].equals("16")) t = p[1];
		if (t == null || t.startsWith("-")) return t;
		send(0, "0" + S2 + t);
		return await(17, t);
	}

	/** Sends a chat text to a user (type 8, no session yet). */
	void say(String text, String to) throws Exception {
		send(8, text + S2 + S2 + to);
	}

	private byte[] post(byte[] p) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MHost.server.port() + "/im"
				+ (guid == null ? "" : "?guid=" + guid)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("x-up-calling-line-id", number);
		OutputStream os = c.getOutputStream();
		os.write(p);
		os.close();
		InputStream is = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = is.read()) != -1;) b.write(n);
		is.close();
		return b.toByteArray();
	}
}
