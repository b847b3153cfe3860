/*
 * MServer: a local stand-in for the program-M IM server (MIDlet MMIDlet), which cannot be had.
 * Written only from what the client sends and parses (MMIDlet, ProtocolHandler, PacketSender);
 * it keeps real state in memory: users (keyed by cellphone number), friends, blocked ids,
 * friend requests, chat sessions and a per-user queue of records delivered on that user's poll.
 *
 * HTTP POST only, on 127.0.0.1:
 *   any path but /im  navigation: answers <Uri>http://127.0.0.1:PORT/im</Uri>
 *   /im[?guid=...]    one packet [3-byte length][type][UTF-8 payload] in, one packet or a batch
 *                     [3 bytes][0xFF][count] + packets out. Gateway mode (X-Online-Host) is served alike.
 * Start: java -cp target/classes mserver.MServer [port (default 18080)] [identity header name]
 *        [newest client version [oldest supported version [download URL]]]: an older client is
 *        offered the upgrade at login, and one older than the oldest supported must take it.
 */
package mserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MServer {

	private static final String S1 = "\u0001", S2 = "\u0002", S3 = "\u0003";
	private static final String DOMAIN = "@mserver";
	private static final long TIMEOUT = 60000;
	private static final int MAX_FRIENDS = 200;
	private static final String HINT = "欢迎使用Prinofen。按“确定”了解并开通服务。";
	private static final String INTRO = "Prinofen即时消息：和好友互发消息，随时查看好友在线状态。按“确定”开通服务。";

	private static final class User {
		String num, name, id, nick = "", gender = "U", birthday = "1983-1-1", mood = "", email = "";
		String presence = "400", level = "300", guid;
		int policy = 2, updates;
		boolean activated, registered, in, online;
		long seen;
		final Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), pending = new LinkedHashSet<>();
		final Set<String> back = new HashSet<>(); // askers this user adds back once it agrees to their request
		final Map<String, String> alias = new HashMap<>(), results = new HashMap<>();
		final List<byte[]> queue = new ArrayList<>();

		String shown() {
			return nick.length() == 0 ? name : nick;
		}
	}

	private final HttpServer http;
	private final String header;
	private final Map<String, User> byNum = new HashMap<>(), byId = new LinkedHashMap<>(), guids = new HashMap<>();
	private final Map<String, Set<String>> sessions = new HashMap<>();
	private int users, tickets, sessionCount;
	private long anonymous = 10000000000L;
	private String newest, oldest, url = "";

	private MServer(int port, String header) throws IOException {
		this.header = header;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public static MServer start(int port) throws IOException {
		return new MServer(port, "x-up-calling-line-id");
	}

	public static void main(String[] args) throws IOException {
		MServer s = new MServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : "x-up-calling-line-id");
		if (args.length > 2) s.release(args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : "");
		System.out.println("MServer on http://127.0.0.1:" + s.port() + "/im");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Client releases: newest (offered), oldest still supported (null: any), where to download. */
	public synchronized void release(String newest, String oldest, String url) {
		this.newest = newest;
		this.oldest = oldest;
		this.url = url;
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream is = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) != -1;) in.write(buf, 0, n);
		byte[] body = in.toByteArray(), out;
		if (!"/im".equals(ex.getRequestURI().getPath())) {
			out = ("<Uri>http://127.0.0.1:" + port() + "/im</Uri>").getBytes(StandardCharsets.UTF_8);
		} else if (body.length < 4) {
			out = pkt(0, "");
		} else {
			String q = ex.getRequestURI().getRawQuery();
			int g = q == null ? -1 : q.indexOf("guid=");
			int len = Math.min(body.length, (body[0] & 0xFF) << 16 | (body[1] & 0xFF) << 8 | body[2] & 0xFF);
			String payload = new String(body, 4, Math.max(0, len - 4), StandardCharsets.UTF_8);
			synchronized (this) {
				try {
					out = reply(handle(g < 0 ? null : q.substring(g + 5).split("&")[0], ex.getRequestHeaders().getFirst(header), body[3], payload));
				} catch (RuntimeException e) { // a malformed request gets the harmless no-op packet
					out = pkt(0, "");
				}
			}
		}
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private List<byte[]> handle(String guid, String hdr, int type, String p) {
		List<byte[]> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (User w : byId.values()) {
			if (w.online && now - w.seen > TIMEOUT) {
				w.online = false;
				presence(w);
			}
		}
		if (type == 1) {
			login(hdr, p.substring(p.lastIndexOf('/') + 1), out);
			return out;
		}
		User u = guid == null ? null : guids.get(guid);
		if (u == null) return notice(out, "900", null);
		if (!guid.equals(u.guid)) return notice(out, "901", null);
		u.seen = now;
		if (u.in && !u.online) {
			u.online = true;
			presence(u);
		}
		String[] f = p.split(S2, -1);
		switch (type) {
		case 0:
			String r = f.length > 1 ? u.results.remove(f[1]) : null;
			if (r != null) out.add(pkt(17, r));
			while (!u.queue.isEmpty() && out.size() < 100) out.add(u.queue.remove(0));
			break;
		case 3:
			u.activated = true;
			out.add(pkt(3, u.name + S2 + u.id));
			break;
		case 4:
			u.nick = f[0];
			u.gender = at(f, 1);
			u.birthday = at(f, 2);
			u.registered = true;
			out.add(pkt(4, ""));
			break;
		case 5:
			String[] s = p.split(S3, -1);
			u.presence = s[0];
			u.level = at(s, 1);
			u.in = u.online = true;
			u.queue.removeIf(b -> b[3] == 12);
			out.add(pkt(5, loginData(u)));
			presence(u);
			break;
		case 7:
			u.in = false;
			if (u.online) {
				u.online = false;
				presence(u);
			}
			guids.remove(u.guid);
			u.guid = null;
			out.add(pkt(7, ""));
			break;
		case 8:
			chat(u, f, out);
			break;
		case 11:
			for (String sid : f) {
				Set<String> m = sessions.get(sid);
				if (m != null && m.remove(u.id) && m.size() < 2) sessions.remove(sid); // a session needs two
			}
			out.add(pkt(11, ""));
			break;
		case 13:
			u.in = u.online = false;
			presence(u);
			byNum.remove(u.num);
			byId.remove(u.id);
			for (User w : byId.values()) {
				w.friends.remove(u.id);
				w.blocked.remove(u.id);
				w.pending.remove(u.id);
				w.alias.remove(u.id);
			}
			out.add(pkt(13, ""));
			break;
		case 14:
			u.level = f[0];
			u.presence = at(f, 1);
			presence(u);
			out.add(pkt(14, p));
			break;
		case 15:
			User t = byId.get(at(f, 1));
			if (t == null) return notice(out, "903", null);
			out.add(pkt(15, String.join(S2, t.id, t.gender, t.birthday, "", "", t.email, t.num, t.nick, t.mood, t.online ? "1" : "0")));
			break;
		case 16:
			u.policy = Integer.parseInt(p.trim());
			out.add(pkt(20, String.valueOf(u.policy)));
			break;
		case 20:
			request(u, f, out);
			break;
		}
		return out;
	}

	/** Type 1: finds or makes the user by the number in the identity header and opens a new session (guid);
	 * the upgrade flag follows the client's version (the text after the last '/' of the login packet). */
	private void login(String hdr, String version, List<byte[]> out) {
		long n;
		try {
			n = Long.parseLong(hdr.trim());
			if (n <= 0 || n >= 1L << 40) throw new NumberFormatException();
		} catch (RuntimeException e) {
			n = anonymous++;
		}
		User u = byNum.get(String.valueOf(n));
		if (u == null) {
			u = new User();
			u.num = String.valueOf(n);
			u.name = String.valueOf(100000000 + ++users);
			u.id = u.name + DOMAIN;
			byNum.put(u.num, u);
			byId.put(u.id, u);
		}
		u.guid = UUID.randomUUID().toString().replace("-", ""); // an older guid of this user now gets 901
		guids.put(u.guid, u);
		byte[] text = String.join(S2, u.guid, "0" + S3 + HINT + S3 + INTRO, u.nick, u.gender, u.birthday,
				u.activated ? u.name : "0", u.id, older(version, oldest) ? "2" : older(version, newest) ? "1" : "0", url)
				.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[6 + text.length];
		b[0] = (byte) (u.registered ? 0xB0 : 0xA0); // 0x80 ok, 0x20 profile given, 0x10 registered: log in at once
		for (int i = 0; i < 5; i++) b[1 + i] = (byte) (n >> (32 - 8 * i));
		System.arraycopy(text, 0, b, 6, text.length);
		out.add(pkt(1, b));
	}

	/** Type 5 reply: own profile, friends, blocked ids, pending friend requests. */
	private String loginData(User u) {
		String[] me = new String[20];
		java.util.Arrays.fill(me, "");
		me[0] = u.nick;
		me[1] = u.mood;
		me[6] = u.gender;
		me[8] = u.email;
		me[15] = me[16] = "0";
		me[19] = String.valueOf(u.policy);
		List<String> fs = new ArrayList<>(), rq = new ArrayList<>();
		for (String id : u.friends) if (byId.containsKey(id)) fs.add(contact(u, byId.get(id)));
		for (String id : u.pending) if (byId.containsKey(id)) rq.add(id + S2 + byId.get(id).shown());
		StringBuilder b = new StringBuilder(String.join(S2, me)).append(S1).append(fs.size());
		for (String c : fs) b.append(S1).append(c);
		b.append(S1).append(String.join(S2, u.blocked)).append(S1).append(rq.size());
		for (String c : rq) b.append(S1).append(c);
		return b.toString();
	}

	/** A friend as the login data lists it (27 fields); v is the viewer. */
	private static String contact(User v, User t) {
		String[] c = new String[27];
		java.util.Arrays.fill(c, "");
		String a = v.alias.get(t.id);
		c[0] = t.id;
		c[1] = a != null ? a : t.nick;
		c[2] = t.mood;
		c[7] = t.gender;
		c[8] = t.num;
		c[9] = t.email;
		c[14] = c[22] = "0";
		c[16] = t.birthday;
		c[17] = String.valueOf((t.online ? 0 : 0x10) | (a != null ? 0x100 : 0));
		c[20] = v.blocked.contains(t.id) ? "BD" : "AA";
		c[23] = a != null ? "1" : "0";
		c[24] = t.online ? t.presence : "0";
		c[25] = t.online ? t.level : "0";
		c[26] = t.online ? "1" : "0";
		return String.join(S2, c);
	}

	/** A friend as a type-12 update lists it (11 fields). */
	private static String entry(User t) {
		return String.join(S3, t.id, t.nick, t.mood, "", "", "", t.online ? "0" : "16", t.online ? t.presence : "0",
				t.online ? t.level : "0", "", t.online ? "1" : "0");
	}

	/** Queues a type-12 update (contacts, requests) for a logged-in user. */
	private static void push(User to, String contacts, String requests) {
		if (to.in) to.queue.add(pkt(12, contacts + S1 + requests + S1 + ++to.updates));
	}

	/** Tells everyone who lists u as a friend about u's state. */
	private void presence(User u) {
		for (User w : byId.values()) if (w.friends.contains(u.id)) push(w, entry(u), "");
	}

	/** Type 8: text, session, recipient. Delivers a record to the other members and acknowledges the sender;
	 * a session that has ended gets notice 902 instead. */
	private void chat(User u, String[] f, List<byte[]> out) {
		if (at(f, 1).length() > 0 && !sessions.containsKey(f[1])) {
			notice(out, "902", f[1]);
			return;
		}
		String sid = at(f, 1).length() > 0 ? f[1] : "S" + ++sessionCount;
		Set<String> m = sessions.computeIfAbsent(sid, k -> new LinkedHashSet<>());
		m.add(u.id);
		if (at(f, 2).length() > 0) m.add(f[2]);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		boolean failed = false;
		for (String id : m) {
			User t = byId.get(id);
			if (id.equals(u.id)) continue;
			if (t == null || t.blocked.contains(u.id)) failed = true;
			else t.queue.add(pkt(8, sid + S2 + others(m, id) + S2 + String.join(S3, u.id, "", f[0], "0", time)));
		}
		out.add(pkt(8, sid + S2 + others(m, u.id) + (failed ? S2 + String.join(S3, u.id, "", f[0], "3", time) : "")));
	}

	private static String others(Set<String> m, String except) {
		List<String> l = new ArrayList<>(m);
		l.remove(except);
		return String.join(S3, l);
	}

	/** Type 20: AC, BC, DC, GMI, UUP, CUBG. Answers type 16 (-1 done, -2 already a friend, or a ticket
	 * whose type-17 result the client fetches on its next poll), or a 903/904 notice. */
	private void request(User u, String[] f, List<byte[]> out) {
		String op = f[0];
		if (op.equals("AC")) {
			String k = at(f, 1), target = at(f, 2);
			User t = k.equals("S") ? byId.get(target + DOMAIN) : k.equals("M") ? byNum.get(target) : byId.get(target);
			if (t == null || !t.registered) {
				notice(out, "903", null).add(pkt(16, "-1"));
			} else if (t == u || u.friends.contains(t.id)) {
				out.add(pkt(16, "-2"));
			} else if (u.friends.size() >= MAX_FRIENDS) {
				ticket(u, 413, "", out);
			} else if (u.pending.contains(t.id)) { // u adds back t, who asked u: done when u agrees (BC 0), dropped when u refuses (BC 1)
				u.back.add(t.id);
				ticket(u, 200, "", out);
			} else {
				if (t.policy == 3 || t.blocked.contains(u.id)) {
					notice(out, "904", t.shown() + "拒绝被添加为好友。");
				} else if (t.policy == 1 || t.friends.contains(u.id)) {
					befriend(u, t);
					ticket(u, 200, "", out);
				} else {
					if (t.pending.add(u.id)) push(t, "", u.id + S3 + u.shown());
					notice(out, "904", "已向" + t.shown() + "发出添加好友请求，请等待对方验证。");
				}
			}
		} else if (op.equals("BC")) {
			String id = at(f, 2);
			if ("1".equals(at(f, 3))) {
				u.blocked.add(id);
				u.pending.remove(id);
				u.back.remove(id);
			} else {
				u.blocked.remove(id);
				if (u.pending.remove(id) && byId.containsKey(id)) befriend(byId.get(id), u);
				if (u.back.remove(id) && byId.containsKey(id)) befriend(u, byId.get(id));
			}
			ticket(u, 200, "", out);
		} else if (op.equals("DC")) {
			u.friends.remove(at(f, 1));
			u.alias.remove(at(f, 1));
			ticket(u, 200, "", out);
		} else if (op.equals("GMI")) {
			User t = byId.get(at(f, 1));
			ticket(u, 200, t == null ? "10" : t.online ? "01" : "09", out);
		} else {
			if (op.equals("UUP")) {
				u.nick = at(f, 1);
				u.mood = at(f, 2);
				u.birthday = at(f, 3);
				u.gender = at(f, 4);
				u.email = at(f, 5);
				presence(u);
			} else if (op.equals("CUBG")) {
				if (at(f, 2).length() == 0) u.alias.remove(at(f, 1));
				else u.alias.put(at(f, 1), f[2]);
			}
			out.add(pkt(16, "-1"));
		}
	}

	/** who gets friend in its list, and hears of it by a type-12 update. */
	private static void befriend(User who, User friend) {
		if (who.friends.add(friend.id)) push(who, entry(friend), "");
	}

	private void ticket(User u, int size, String m1, List<byte[]> out) {
		String t = String.valueOf(++tickets);
		u.results.put(t, String.join(S2, t, String.valueOf(size), "0", m1));
		out.add(pkt(16, t));
	}

	private static List<byte[]> notice(List<byte[]> out, String code, String text) {
		out.add(pkt(-2, text == null ? code : code + S2 + text));
		return out;
	}

	/** Whether dotted version v is below w (never below no version). */
	private static boolean older(String v, String w) {
		if (w == null) return false;
		String[] a = v.split("\\."), b = w.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static String at(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	/** A packet frame: 3-byte length (frame included), type byte, payload. */
	public static byte[] pkt(int type, String payload) {
		return pkt(type, payload.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] pkt(int type, byte[] payload) {
		byte[] b = new byte[payload.length + 4];
		b[0] = (byte) (b.length >> 16);
		b[1] = (byte) (b.length >> 8);
		b[2] = (byte) b.length;
		b[3] = (byte) type;
		System.arraycopy(payload, 0, b, 4, payload.length);
		return b;
	}

	/** One packet as it is, several as a batch; nothing as a harmless type-0 packet. */
	private static byte[] reply(List<byte[]> ps) {
		if (ps.size() <= 1) return ps.isEmpty() ? pkt(0, "") : ps.get(0);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0);
		b.write(0);
		b.write(0xFF);
		b.write(ps.size());
		for (byte[] p : ps) b.write(p, 0, p.length);
		return b.toByteArray();
	}
}
