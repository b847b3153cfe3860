// PServer: a local stand-in for program P's servers, which can't be had (details in the class comment below).
package pserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A local stand-in for program P's servers (com.prinofen.ui.PrinofenMIDlet, package unnamed), which
 * can't be had. It was written from what the client sends and parses, not from any server:
 * <ul>
 * <li>HTTP (default port 18081): the WAP gateway and the navigation server in one. The gateway adds the
 * handset's number, as a real one would (the client sends X-UP-CALLING-LINE-ID itself only when it goes
 * direct; without either, the number given to the stand-in is used). Paths: nav/getsystemconfig.aspx (101,
 * ChatSession.parseResponse: servers, the voice chat access number, the message length and group SMS parameters the chat input reads, the
 * client-config service flags), ssic (102 sign-in, NaviConnectionHandler.onInput; 106 register when the body is the MobileNo= form), info (104 agreement, 105 fee text of the service, ChatSession.parseFeeInfo), gc (113 group categories, GroupListLoader.onInput), news/ (107 articles, ArticleBrowser.parseFeed; the
 * navigation reply's http-applications names it).</li>
 * <li>Socket (default port 18082): the binary SIP-C frames of SipMessage.serialize/PacketDispatcher with the
 * token bodies of WbxmlReader: R register/keep-alive, S service requests (presence, profile, buddies, local names, buddy
 * lists, chat friends, mobile buddies, permissions, contact info, blacklist, answers to buddy requests, temporary groups 88/89,
 * SMS setting, service (un)subscription, friend matching), M messages (N 84 SMS), I/A/B chat sessions, I/A/C voice chat offers
 * passed between caller and invitee; pushes BN 49/50 service results, 53 own info, 59 contact list, 115 score, 75 buddy request,
 * answer and contact changes, 78 presence, 91 temporary group members, 114 group list, 113 group events (PresenceChanged:
 * details), 51 logged on elsewhere.</li>
 * </ul>
 * State (users by mobile number, their profile, buddy lists, buddies, blacklist, presence, SMS setting, permissions, services,
 * unread messages, SMS sent, temporary groups and open voice chat offers; fee texts; groups and their members) lives in memory;
 * settings (see main) make the other login outcomes happen. Start: {@code java -cp target/classes pserver.PServer [httpPort [socketPort [handsetNumber [name=value ...]]]]}.
 */
public final class PServer {
	static final String DOMAIN = "prinofen.com.cn";
	static final int[] DOMAIN_METHODS = { 1, 2, 3, 4, 5, 6, 13, 14 };

	final String host = "127.0.0.1";
	final int httpPort, sockPort;
	final String handset;
	HttpServer http;
	ServerSocket sock;
	final Map<String, User> byNumber = new HashMap<String, User>();
	final Map<String, User> byCredential = new HashMap<String, User>();
	final Map<String, Temp> temps = new HashMap<String, Temp>();
	public final Map<String, Ivr> ivrs = new HashMap<String, Ivr>(); // by the invitee's call
	int nextSid = 100001, nextCall = 1;
	public int smsPerDay = 50;
	/** Navigation client-config: enable-search-service (friend matching), enable-addressbook-v2 (address list); "1" every user,
	 * "0" the subscribers, "-1" off (ChatSession.parseResponse, ScreenController.isConfigFlagOne/Two); -Dpserver.search, -Dpserver.addressbook. */
	public String searchService = System.getProperty("pserver.search", "-1"), addressBook = System.getProperty("pserver.addressbook", "-1");
	/** Fee texts by service (p1 of ?T=FeeText: Imps, FriendMatching, AddressBook); a service not listed is free. */
	public final Map<String, String> fees = new HashMap<String, String>();
	static final int MATCH_PAGE = 3; // friend-matching results a reply
	/** Login outcomes: the newest client release the navigation reply names (newer than the client's 2.2.0: upgrade
	 * offered) and the oldest still supported (newer than 2.2.0: upgrade forced), where to get it, the status every
	 * logon gets (200; 401, 403, 404, 409 ...), and the seconds after logon each connection is dropped (0: never). */
	public String version, compatible, download = "http://127.0.0.1/prinofen.jad";
	public int logonStatus = 200, dropAfter;

	/** A user: number, sid and uri, profile, buddy lists, buddies, presence, connection, unread messages. */
	public static final class User {
		public String number, sid, uri, credential;
		public String nickname, gender, birth; // null: never set, so not sent
		public String impresa = "", name = ""; // always sent: the profile form and its save read them as set
		public String caps; // the client's capabilities from its register (temp-group: it can join multi-party chats)
		public int presence = 0;
		public int score = 0, level = 0; // experience and level, pushed at logon (BN 115)
		public String smsSetting; // the SMS setting (N 58 "sms"), kept apart from presence
		public final Map<String, String> permissions = new LinkedHashMap<String, String>(); // N 81 "key=value;..."
		public final java.util.Set<String> services = new java.util.LinkedHashSet<String>(); // subscribed: FriendMatching, 7 (address list)
		String matchQuery; // the last friend-matching criteria and the first result of its page
		int matchFrom;
		public final TreeMap<Integer, String> lists = new TreeMap<Integer, String>();
		public final Map<String, Buddy> buddies = new LinkedHashMap<String, Buddy>();
		public final java.util.Set<String> blacklist = new java.util.LinkedHashSet<String>();
		final List<String[]> unread = new ArrayList<String[]>();
		public final List<String[]> sms = new ArrayList<String[]>(); // day, to, text
		Conn conn;
	}

	/** A temporary group (multi-party chat): its uri and each member's session call id (I). */
	public static final class Temp {
		public String uri;
		public final Map<User, String> calls = new LinkedHashMap<User, String>();
	}

	/** A voice chat offer (I m=ivr) passed on to the invitee's handset session: the caller's offer and the invitee's call
	 * (the call itself is the operator's; the stand-in carries only the offer, its answer and its end). */
	public static final class Ivr {
		Conn caller;
		Frame offer;
		public User to;
		public String call;
	}

	/** A permanent group: uri sip:TG..., name, category, introduction, bulletin, who may join (1 anyone, 3 on approval),
	 * and its members by uri with their role (1 member, 3 waiting for approval). */
	public static final class Group {
		public String uri, name, intro = "", bulletin = "";
		public int category, verify = 1;
		public final Map<String, Integer> members = new LinkedHashMap<String, Integer>();
		public final java.util.Set<String> blocked = new java.util.HashSet<String>(); // members who closed its session (B)
	}

	/** Group categories (HTTP 113) by id; an id of three digits or more belongs under id / 100. */
	public final TreeMap<Integer, String> categories = new TreeMap<Integer, String>() {
		{
			put(1, "\u540c\u5b66");
			put(101, "\u5927\u5b66\u540c\u5b66");
			put(102, "\u4e2d\u5b66\u540c\u5b66");
			put(2, "\u5174\u8da3");
			put(201, "\u97f3\u4e50");
			put(202, "\u8fd0\u52a8");
		}
	};
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** Articles (tab 3) by channel, each {title, time, text}: twelve news items (more than a page of ten) and a sports one. */
	public final Map<String, List<String[]>> channels = new LinkedHashMap<String, List<String[]>>() {
		{
			put("\u65b0\u95fb", new ArrayList<String[]>());
			for (int i = 1; i <= 12; i++) get("\u65b0\u95fb").add(new String[] { "\u65b0\u95fb" + i, "12-17 08:" + (10 + i), "\u65b0\u95fb" + i + "\u7684\u5185\u5bb9" });
			put("\u4f53\u80b2", new ArrayList<String[]>(java.util.Collections.singletonList(new String[] { "\u7403\u8d5b", "12-17 09:00", "\u4e3b\u961f\u83b7\u80dc" })));
		}
	};

	/** Creates a group of this name and category, with its members (numbers) joined. */
	public synchronized Group group(String name, int category, String... numbers) {
		Group g = new Group();
		g.uri = "sip:TG" + (3000001 + groups.size()) + "@" + DOMAIN;
		g.name = name;
		g.category = category;
		for (String n : numbers) g.members.put(register(n).uri, 1);
		groups.put(g.uri, g);
		return g;
	}

	/** A group's administration, told to the members concerned as BN 113 events: an applicant approved (the group's
	 * details, ApproveResult, the details again), a member removed (DeleteMember), the group deleted (GroupDeleted). */
	public synchronized void approve(Group g, String number) {
		User o = register(number);
		g.members.put(o.uri, 1);
		counts(g); // the details first: P names the waiting entry from them, and its welcome names the group
		if (o.conn != null) o.conn.push(3, 113, null, new W().s(0xC3).a(0x80, "ApproveResult").a(0x84, g.uri).a(0x85, 1).e(0xC3).bytes());
		counts(g); // and again: P takes the counts of ApproveResult, which carries none, as 0/0
	}

	public synchronized void remove(Group g, String number) {
		User o = register(number);
		g.members.remove(o.uri);
		if (o.conn != null) o.conn.push(3, 113, null, new W().s(0xC3).a(0x80, "DeleteMember").a(0x84, g.uri).a(0x81, o.uri).e(0xC3).bytes());
		counts(g);
	}

	public synchronized void delete(Group g) {
		groups.remove(g.uri);
		for (String m : g.members.keySet()) {
			User o = find(m);
			if (o != null && o.conn != null) o.conn.push(3, 113, null, new W().s(0xC3).a(0x80, "GroupDeleted").a(0x81, g.uri).e(0xC3).bytes());
		}
	}

	public static final class Buddy {
		public String uri, localName = "", lists = "";
		public int relation = 1; // 0 asked, 1 agreed, 2 refused
		public String permission; // what this buddy may see of the user (S N 82), e.g. "identity=1;birthday=0;presence=1;ivr=4"
		byte[] ask; // the request (BN 75 AddBuddyApplication) the other user gets until it is answered
		public int kind = 0; // 0 buddy, 1 mobile buddy (tel: uri), 2 chat friend: the contact list's C8, CA, CC
	}

	/** One parsed frame (PacketDispatcher.parseResponse/parseNotify read the same layout). */
	static final class Frame {
		boolean response;
		int method, status, n = -1;
		String seq;
		final Map<Integer, String> h = new HashMap<Integer, String>();
		final List<String> via = new ArrayList<String>();
		Node body = new Node();
		byte[] raw = new byte[0];
	}

	/** One body element: tag byte (0xC0|id), attributes by byte (0x80|id), text. */
	static final class Node {
		int tag;
		final Map<Integer, String> a = new LinkedHashMap<Integer, String>();
		final List<Node> kids = new ArrayList<Node>();
		String text;

		Node find(int... path) {
			Node n = this;
			for (int t : path) {
				Node next = null;
				for (Node k : n.kids) if (k.tag == t) { next = k; break; }
				if (next == null) return null;
				n = next;
			}
			return n;
		}

		List<Node> all(int t, List<Node> out) {
			for (Node k : kids) {
				if (k.tag == t) out.add(k);
				k.all(t, out);
			}
			return out;
		}
	}

	/** Token writer: the client's WbxmlReader reads tags 0xC0|id, ends 0xE0|id, attributes 0x80|id str 0, text 0 str 0. */
	static final class W {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();

		W s(int tag) { o.write(tag | 0xC0); return this; }
		W e(int tag) { o.write(tag | 0xE0); return this; }
		W a(int attr, Object v) { // an unset value is left out: the client tells absent from empty (e.g. DatePickerItem.setDate)
			if (v == null) return this;
			o.write(attr | 0x80);
			str(v);
			return this;
		}
		W t(String v) { o.write(0); str(v); return this; }
		void str(Object v) {
			byte[] b = String.valueOf(v == null ? "" : v).trim().getBytes(StandardCharsets.UTF_8);
			o.write(b, 0, b.length);
			o.write(0);
		}
		byte[] bytes() { return o.toByteArray(); }
	}

	public PServer(int httpPort, int sockPort, String handset) {
		this.httpPort = httpPort;
		this.sockPort = sockPort;
		this.handset = handset;
	}

	public static void main(String[] args) throws Exception {
		PServer s = new PServer(args.length > 0 ? Integer.parseInt(args[0]) : 18081, args.length > 1 ? Integer.parseInt(args[1]) : 18082,
				args.length > 2 ? args[2] : "13800000001");
		for (int i = 3; i < args.length; i++) { // settings name=value: version, compatible, download, logon, drop
			String k = args[i].replaceFirst("=.*", ""), v = args[i].substring(k.length() + 1);
			if (k.equals("version")) s.version = v;
			else if (k.equals("compatible")) s.compatible = v;
			else if (k.equals("download")) s.download = v;
			else if (k.equals("logon")) s.logonStatus = Integer.parseInt(v);
			else if (k.equals("drop")) s.dropAfter = Integer.parseInt(v);
		}
		s.group("\u8bfb\u4e66\u4f1a", 201, "13900000002"); // two groups to find and join: one open, one on approval
		s.group("\u97f3\u4e50\u4e4b\u58f0", 201, "13900000003").verify = 3;
		s.start();
	}

	public synchronized void start() throws IOException {
		InetAddress lo = InetAddress.getByName(host);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		http.createContext("/", this::serveHttp);
		http.start();
		sock = new ServerSocket(sockPort, 50, lo);
		Thread t = new Thread(() -> {
			while (!sock.isClosed()) {
				try {
					final Conn c = new Conn(sock.accept());
					Thread r = new Thread(c::run, "pserver-conn");
					r.setDaemon(true);
					r.start();
				} catch (IOException e) {
				}
			}
		}, "pserver-accept");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		try {
			if (sock != null) sock.close();
		} catch (IOException e) {
		}
		for (User u : byNumber.values()) if (u.conn != null) u.conn.close();
	}

	/** Creates (registers) the user of a number, as the 106 form does. */
	public synchronized User register(String number) {
		User u = byNumber.get(number);
		if (u == null) {
			u = new User();
			u.number = number;
			u.sid = String.valueOf(nextSid++);
			u.uri = "sip:" + u.sid + "@" + DOMAIN + ";p=" + u.sid.charAt(u.sid.length() - 1);
			byNumber.put(number, u);
		}
		return u;
	}

	/** Drops the connection of a number's user, as a failing network would. */
	public synchronized void drop(String number) {
		User u = byNumber.get(number);
		if (u != null && u.conn != null) u.conn.close();
	}

	public synchronized User user(String number) {
		return byNumber.get(number);
	}

	/** A uri, a sid or a mobile number ("tel:" or bare) names a user. */
	synchronized User find(String ref) {
		if (ref == null) return null;
		String id = ref.replaceFirst("^(sip:|tel:)", "").replaceFirst("[@;].*$", "");
		for (User u : byNumber.values()) if (ref.equals(u.uri) || id.equals(u.sid) || id.equals(u.number)) return u;
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	void serveHttp(HttpExchange x) throws IOException {
		byte[] in = readAll(x.getRequestBody());
		String body = new String(in, StandardCharsets.UTF_8);
		String path = x.getRequestURI().getPath();
		String number = x.getRequestHeaders().getFirst("X-UP-CALLING-LINE-ID");
		if (number == null) number = handset;
		String base = "http://" + host + ":" + httpPort + "/";
		String out;
		synchronized (this) {
			User u = number == null ? null : byNumber.get(number);
			if (path.endsWith("/nav/getsystemconfig.aspx")) {
				out = "<config" + (number == null ? "" : " mobile-no=\"" + number + "\"") + ">" + (version == null ? "" : "<client version=\""
						+ version + "\"><compatible>" + (compatible == null ? "0" : compatible) + "</compatible><install-uri size=\"1\">"
						+ download + "</install-uri></client>") + "<servers>"
						+ "<get-general-info>" + base + "info</get-general-info>"
						+ "<sipc-proxy>" + host + ":" + sockPort + "</sipc-proxy>"
						+ "<wap-client-sign-in>" + base + "ssic</wap-client-sign-in>"
						+ "<sub-service>" + base + "ssic</sub-service>"
						+ "<group-category>" + base + "gc</group-category>"
						+ "<smartphone-adapter>" + host + ":" + sockPort + "</smartphone-adapter>"
						+ "</servers><http-applications><phoenix-info-url>" + base + "news/index</phoenix-info-url></http-applications><service-no><ivr>12000</ivr></service-no><parameters><batch-sms-max-receivers>10</batch-sms-max-receivers><max-msg-length>500</max-msg-length><max-sms-length>180</max-sms-length></parameters>"
						+ "<client-config><item key=\"enable-search-service\" value=\"" + searchService + "\"/><item key=\"enable-addressbook-v2\" value=\""
						+ addressBook + "\"/></client-config></config>";
			} else if (path.endsWith("/ssic") && body.startsWith("MobileNo=")) {
				if (number == null) out = "<results status-code=\"400\"/>";
				else out = "<results status-code=\"200\"><user uri=\"" + register(number).uri + "\"/></results>";
			} else if (path.endsWith("/ssic")) {
				if (u == null) out = "<results status-code=\"200\"><user user-status=\"404\"/></results>";
				else {
					// bytes 1..3 little-endian: the lifetime in seconds (NaviConnectionHandler.parseCredentialTime)
					byte[] c = (u.sid + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
					byte[] cred = new byte[c.length + 4];
					cred[0] = 1;
					cred[1] = (byte) 86400;
					cred[2] = (byte) (86400 >> 8);
					cred[3] = (byte) (86400 >> 16);
					System.arraycopy(c, 0, cred, 4, c.length);
					byCredential.remove(u.credential);
					u.credential = Base64.getEncoder().encodeToString(cred);
					byCredential.put(u.credential, u);
					out = "<results status-code=\"200\"><user uri=\"" + u.uri + "\" user-status=\"101\"/><credential>"
							+ u.credential + "</credential></results>";
				}
			} else if (path.endsWith("/info")) { // 104 ?T=SvcAgreement, 105 ?T=FeeText&p1=service (ChatSession.applyLoginState/parseFeeInfo)
				String q = String.valueOf(x.getRequestURI().getQuery());
				out = q.contains("T=FeeText") ? "<results><fee text=\"" + fees.getOrDefault(q.replaceFirst("^.*p1=", "").replaceFirst("&.*$", ""), "\u514d\u8d39") + "\"/></results>"
						: "<results><agreement>\u672c\u673a\u6d4b\u8bd5\u670d\u52a1</agreement></results>";
			} else if (path.startsWith("/news/")) { // articles as ArticleBrowser.parseFeed reads them: the channels, one's articles, one article
				String[] p = path.substring(6).split("/"); // index, c<channel>, c<channel>/<article>: the lists must not start with the base page's address
				List<String> names = new ArrayList<String>(channels.keySet());
				StringBuilder a = new StringBuilder("<feed>");
				if (p[0].equals("index")) {
					a.append("<node type=\"0\" id=\"news\" pid=\"\" title=\"\u8d44\u8baf\"/>");
					for (int i = 0; i < names.size(); i++) a.append("<item title=\"" + names.get(i) + "\" timestamp=\"" + channels.get(names.get(i)).size() + "\" url=\"c" + i + "\" type=\"0\"/>");
				} else {
					List<String[]> arts = channels.get(names.get(Integer.parseInt(p[0].substring(1))));
					if (p.length == 1) {
						a.append("<node type=\"0\" id=\"" + p[0] + "\" pid=\"news\" title=\"\"/>");
						for (int j = 0; j < arts.size(); j++) a.append("<item title=\"" + arts.get(j)[0] + "\" timestamp=\"" + arts.get(j)[1] + "\" url=\"" + p[0] + "/" + j + "\" type=\"1\"/>");
					} else {
						String[] art = arts.get(Integer.parseInt(p[1]));
						a.append("<node type=\"1\" id=\"" + p[0] + "/" + p[1] + "\" pid=\"" + p[0] + "\" title=\"\"/><text>" + art[0] + "</text><text>" + art[2] + "</text><source>Prinofen " + art[1] + "</source>");
					}
				}
				out = a.append("</feed>").toString();
			} else if (path.endsWith("/gc")) {
				StringBuilder c = new StringBuilder("<group-category version=\"" + categories.hashCode() + "\">");
				for (Map.Entry<Integer, String> e : categories.entrySet()) {
					if (e.getKey() >= 100) continue;
					c.append("<category id=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">");
					for (Map.Entry<Integer, String> k : categories.entrySet()) if (k.getKey() / 100 == e.getKey()) c.append("<category id=\"" + k.getKey() + "\" value=\"" + k.getValue() + "\"/>");
					c.append("</category>");
				}
				out = c.append("</group-category>").toString();
			} else {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) o.write(b, 0, n);
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- frames

	static Frame parse(byte[] b) {
		Frame f = new Frame();
		int p = 0;
		f.response = (b[p++] & 0x80) != 0;
		p++; // header count: keys, not entries (several Via values count once), so headers are read by key below
		if (f.response) {
			f.status = (b[p] & 0xff) << 8 | b[p + 1] & 0xff;
			p += 2;
		} else {
			f.method = b[p++];
			if (domainMethod(f.method)) while (b[p++] != 0) ;
			else p++;
		}
		while (p < b.length && (b[p] & 0xff) >= 16 && (b[p] & 0xff) <= 38) {
			int k = b[p++];
			if (k == 24 || k == 18) {
				if (k == 24) f.n = b[p] & 0xff;
				p++;
				continue;
			}
			int s = p;
			while (b[p] != 0) p++;
			String v = new String(b, s, p++ - s, StandardCharsets.UTF_8);
			if (k == 19) {
				f.seq = v;
				f.method = b[p++];
			} else if (k == 28) f.via.add(v);
			else f.h.put(k, v);
		}
		f.raw = java.util.Arrays.copyOfRange(b, p, b.length);
		List<Node> stack = new ArrayList<Node>();
		stack.add(f.body);
		while (p < b.length) {
			int t = b[p++] & 0xff;
			Node top = stack.get(stack.size() - 1);
			if ((t & 0xC0) == 0xC0) {
				if ((t & 0xE0) == 0xE0) {
					if (stack.size() > 1) stack.remove(stack.size() - 1);
				} else {
					Node n = new Node();
					n.tag = t;
					top.kids.add(n);
					stack.add(n);
				}
				continue;
			}
			int s = p;
			while (b[p] != 0) p++;
			String v = new String(b, s, p++ - s, StandardCharsets.UTF_8);
			if ((t & 0x80) == 0) top.text = v;
			else top.a.put(t, v);
		}
		return f;
	}

	static final boolean TRACE = Boolean.getBoolean("pserver.trace");

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(x >= 32 && x < 127 ? String.valueOf((char) x) : String.format("<%02x>", x & 0xff));
		return s.toString();
	}

	static boolean domainMethod(int m) {
		for (int d : DOMAIN_METHODS) if (d == m) return true;
		return false;
	}

	/**
	 * Builds a frame as SipMessage.serialize does. headers: key, value pairs; 19 is "seq" with the method byte
	 * after its 0, 24 a number written as one byte, 28 a Via (each value written, the key counted once).
	 */
	public static byte[] frame(boolean response, int methodOrStatus, int method, Object[] headers, byte[] body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0);
		o.write(response ? 0x94 : 0x14);
		java.util.Set<Object> keys = new java.util.HashSet<Object>();
		for (int i = 0; i < headers.length; i += 2) if (headers[i + 1] != null) keys.add(headers[i]);
		o.write(keys.size());
		if (response) {
			o.write(methodOrStatus >> 8);
			o.write(methodOrStatus);
		} else {
			o.write(methodOrStatus);
			if (domainMethod(methodOrStatus)) {
				o.write(DOMAIN.getBytes(StandardCharsets.UTF_8), 0, DOMAIN.length());
				o.write(0);
			} else o.write(1);
		}
		for (int i = 0; i < headers.length; i += 2) {
			int k = (Integer) headers[i];
			Object v = headers[i + 1];
			if (v == null) continue;
			o.write(k);
			if (k == 24) {
				o.write(((Integer) v).intValue());
				continue;
			}
			byte[] s = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
			o.write(s, 0, s.length);
			o.write(0);
			if (k == 19) o.write(method);
		}
		if (body != null) o.write(body, 0, body.length);
		byte[] b = o.toByteArray();
		b[0] = (byte) (b.length >> 8);
		b[1] = (byte) b.length;
		return b;
	}

	// ---------------------------------------------------------------- socket sessions

	final class Conn {
		final Socket s;
		OutputStream out;
		User u;

		Conn(Socket s) {
			this.s = s;
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				out = s.getOutputStream();
				while (true) {
					byte[] b = new byte[in.readUnsignedShort() - 2];
					in.readFully(b);
					Frame f = parse(b);
					if (TRACE) System.err.println("pserver <- " + (f.response ? "" + f.status : "m" + f.method) + " N" + f.n + " " + f.h + " " + f.via + " " + hex(f.raw));
					if (!f.response) synchronized (PServer.this) {
						handle(f);
					}
					else synchronized (PServer.this) { // the invitee's answer to a voice chat offer (200 SessionOffer, 504 refused) is the offer's reply
						Ivr v = ivrs.get(f.h.get(20));
						if (v != null && v.to == u && f.method == 5 && f.status >= 200) v.caller.reply(v.offer, f.status, null);
					}
				}
			} catch (Exception e) {
			} finally {
				close();
				synchronized (PServer.this) {
					if (u != null && u.conn == this) {
						u.conn = null;
						u.presence = 0;
						notifyPresence(u);
						for (Group g : groups.values()) if (g.members.containsKey(u.uri)) counts(g); // the other members' online counts
					}
				}
			}
		}

		synchronized void send(byte[] b) {
			if (TRACE) System.err.println("pserver -> " + hex(b));
			try {
				out.write(b);
				out.flush();
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}

		/** A reply to f: I, Q (with f's method) and N copied, as PacketDispatcher matches by I and Q and the body reader uses N. */
		void reply(Frame f, int status, byte[] body, Object... more) {
			Object[] h = new Object[6 + more.length];
			h[0] = 20; h[1] = f.h.get(20);
			h[2] = 19; h[3] = f.seq;
			h[4] = 24; h[5] = f.n < 0 ? null : f.n;
			System.arraycopy(more, 0, h, 6, more.length);
			send(frame(true, status, f.method, h, body));
		}

		/** A request from the server: BN (3) notices, M (6) messages, I/A/B sessions. */
		void push(int method, int n, String from, byte[] body, Object... more) {
			push(String.valueOf(nextCall++), method, n, from, body, more);
		}

		void push(String call, int method, int n, String from, byte[] body, Object... more) {
			Object[] h = new Object[8 + more.length];
			h[0] = 26; h[1] = from;
			h[2] = 20; h[3] = call;
			h[4] = 19; h[5] = "1";
			h[6] = 24; h[7] = n < 0 ? null : n;
			System.arraycopy(more, 0, h, 8, more.length);
			send(frame(false, method, method, h, body));
		}

		void handle(Frame f) {
			if (f.method == 9) { // R: register, keep-alive (N 52), unregister (X 0)
				if (u == null) {
					String a = f.h.get(16);
					String cred = a == null ? null : a.replaceFirst("^.*ssic=\"", "").replaceFirst("\".*$", "");
					User who = cred == null ? null : byCredential.get(cred);
					if (who == null) {
						reply(f, 401, null);
						return;
					}
					if (logonStatus != 200) {
						reply(f, logonStatus, null);
						return;
					}
					u = who;
					if (f.body.find(0xC0, 0xC3) != null) u.caps = f.body.find(0xC0, 0xC3).a.get(0x83);
					if (u.conn != null && u.conn != this) u.conn.push(3, 51, null, new W().s(0xC3).a(0x80, "deregistered").e(0xC3).bytes()); // logged on elsewhere
					u.conn = this;
					if (dropAfter > 0) new java.util.Timer(true).schedule(new java.util.TimerTask() {
						public void run() { close(); }
					}, dropAfter * 1000L);
					push(3, 53, null, ownInfo(u)); // before the reply: P looks at its nickname once the logon succeeds (onSessionReady)
					reply(f, 200, f.raw, 25, "600"); // the client logs the body's size (handleLogonResponse), so there must be one
					push(3, 59, null, contactList(u));
					push(3, 115, null, new W().s(0xC4).a(0x81, u.score).a(0x82, u.level).e(0xC4).bytes()); // ChatSession.parseUserRank
					for (User x : byNumber.values()) { // requests made while u was away
						Buddy asked = x.buddies.get(u.uri);
						if (asked != null && asked.relation == 0 && asked.ask != null) push(3, 75, null, asked.ask);
					}
					if (u.smsSetting != null) // the own entry: C4 @81 uri, C7 @80 "sms" and the value (readContacts reads no status for it)
						push(3, 78, null, new W().s(0xC4).a(0x81, u.uri).s(0xC7).a(0x80, "sms").t(u.smsSetting).e(0xC7).e(0xC4).bytes());
					W gl = new W(), gp = new W().s(0xC3).a(0x80, "PresenceChanged");
					for (Group g : groups.values()) if (g.members.containsKey(u.uri)) {
						gl.s(0xC5).a(0x82, g.uri).a(0x83, g.name.replace("%", "%25").replace("+", "%2B")).e(0xC5);
						groupInfo(gp, g);
					}
					push(3, 114, null, gl.bytes()); // the group list, then each group's details (BN 113)
					push(3, 113, null, gp.e(0xC3).bytes());
					for (Group g : groups.values()) if (g.members.containsKey(u.uri)) counts(g); // the other members' online counts
					return;
				}
				if ("0".equals(f.h.get(25))) { // the client closes the socket itself, a second later (ChatSession.disconnect)
					reply(f, 200, null, 25, "0");
					return;
				}
				reply(f, 200, null, 25, "600");
				return;
			}
			if (u == null) {
				reply(f, 401, null);
				return;
			}
			Group g = groups.get(f.h.get(29)); // a group's session: I opens it, B closes it, so its messages are blocked
			if (g != null && f.method == 2) g.blocked.add(u.uri);
			else if (g != null && f.method == 5) g.blocked.remove(u.uri);
			if (f.method == 11) service(f);
			else if (f.method == 5 && f.body.text != null && f.body.text.contains("m=ivr")) { // I: voice chat offer, to the invitee (handleNotification m=ivr, kind 38)
				Ivr v = new Ivr();
				v.caller = this;
				v.offer = f;
				v.to = find(f.h.get(29));
				v.call = String.valueOf(nextCall++);
				if (v.to == null || v.to.conn == null) reply(f, 480, null);
				else {
					ivrs.put(v.call, v);
					reply(f, 100, null);
					v.to.conn.push(v.call, 5, -1, u.uri, f.raw);
				}
			} else if ((f.method == 1 || f.method == 4) && ivr(f) != null) { // A once the invitee took it (kind 42 there), C the caller's cancel (kind 45 there)
				Ivr v = ivr(f);
				if (v.to.conn != null) v.to.conn.push(v.call, f.method, -1, u.uri, null);
				if (f.method == 4) {
					reply(f, 200, null);
					reply(v.offer, 487, null);
					ivrs.remove(v.call);
				}
			}
			else if (f.method == 5) reply(f, 200, null, 29, f.h.get(29)); // I: chat session; the client acks to the reply's T (onSendResponse)
			else if (f.method == 6 && temps.containsKey(f.h.get(29))) { // M to a temporary group: to every other member's session, the sender as SO (handleIncomingChat)
				reply(f, 200, null);
				Temp t = temps.get(f.h.get(29));
				for (Map.Entry<User, String> m : t.calls.entrySet())
					if (m.getKey() != u && m.getKey().conn != null) m.getKey().conn.push(m.getValue(), 6, -1, t.uri, new W().t(f.body.text).bytes(), 17, "text/plain", 36, u.uri);
			} else if (f.method == 2 && temps.containsKey(f.h.get(29))) { // B: u leaves the temporary group; the others are told (BN 91 UserLeft)
				reply(f, 200, null);
				Temp t = temps.get(f.h.get(29));
				t.calls.remove(u);
				for (Map.Entry<User, String> m : t.calls.entrySet())
					if (m.getKey().conn != null) m.getKey().conn.push(m.getValue(), 3, 91, t.uri, new W().s(0xC3).a(0x80, "UserLeft").a(0x82, u.uri).e(0xC3).bytes());
			}
			else if (f.method == 6) message(f);
			else if (f.method == 13) reply(f, 200, null, 25, "600"); // O keep-alive: SE, the session's expiry; the client sends its next O after two thirds of it (handleRetryAck)
			else if (f.method != 1) reply(f, 200, null); // A (ack) gets no reply; B bye, IN ...
		}

		/** The voice chat offer of this caller that f (same I, T the invitee) follows up. */
		Ivr ivr(Frame f) {
			for (Ivr v : ivrs.values()) if (v.caller == this && v.offer.h.get(20).equals(f.h.get(20)) && v.to == find(f.h.get(29))) return v;
			return null;
		}

		/** M: a message to T (in a session, to an offline buddy, or N 84 to a tel: number); delivered now or at the next login. */
		void message(Frame f) {
			Group g = groups.get(f.h.get(29));
			if (g != null) { // to a group: each other member who is connected and has not blocked it gets it from the group, with the sender in S
				boolean member = Integer.valueOf(1).equals(g.members.get(u.uri));
				reply(f, member ? 200 : 403, null);
				for (String m : member ? g.members.keySet() : new java.util.HashSet<String>()) {
					User o = find(m);
					if (o != u && o != null && o.conn != null && !g.blocked.contains(m)) o.conn.push(6, -1, g.uri, new W().t(f.body.text).bytes(), 17, "text/plain", 36, u.uri);
				}
				return;
			}
			User to = find(f.h.get(29));
			String text = f.body.text == null ? "" : f.body.text, day = java.time.LocalDate.now().toString();
			if (f.n == 84) { // SendSMS, as an SMS gateway: past the day's limit 486 with the reason onSendSmsResponse looks for; a number that is no user is accepted (280)
				if (u.sms.stream().filter(m -> m[0].equals(day)).count() >= smsPerDay) {
					reply(f, 486, new W().t("sms-daily-limit").bytes(), 29, f.h.get(29));
					return;
				}
				u.sms.add(new String[] { day, f.h.get(29), text });
				if (to == null) {
					reply(f, 280, null);
					return;
				}
			}
			if (to == null) {
				reply(f, 404, null);
				return;
			}
			reply(f, 200, null);
			if (to.conn != null && to.presence > 0) to.conn.push(6, -1, u.uri, new W().t(text).bytes(), 17, "text/plain");
			else to.unread.add(new String[] { u.uri, text });
		}

		/** S requests, by N (ProtocolTables.serviceNames). */
		void service(Frame f) {
			Node args = f.body.find(0xC0);
			switch (f.n) {
			case 58: { // SetPresence: args/presence/basic@value, extended@type TEXT
				Node basic = f.body.find(0xC0, 0xC2, 0xC3);
				if (basic != null && basic.a.get(0x80) != null) u.presence = Integer.parseInt(basic.a.get(0x80));
				Node sms = f.body.find(0xC0, 0xC2, 0xC4); // the SMS setting: args/presence/extended@type "sms", the value as text
				if (sms != null) u.smsSetting = sms.text;
				reply(f, 200, f.raw);
				notifyPresence(u);
				for (Buddy b : u.buddies.values()) {
					User o = find(b.uri);
					if (o != null) push(3, 78, null, presence(o)); // an offline one too (status 0): P lists it by its nickname
				}
				flushUnread(u);
				return;
			}
			case 79: // GetGlobalPermission (at logon): the reply's args/permissions@82 is read by readContactFlags
			case 81: { // SetGlobalPermission: args/permission@80 "contact=0;buddy=1;ivr=2;"; the reply (@80) holds every stored key
				Node p = f.body.find(0xC0, 0xC2);
				for (String kv : (f.n == 81 && p != null ? String.valueOf(p.a.get(0x80)) : "").split(";"))
					if (kv.indexOf('=') > 0) u.permissions.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				StringBuilder all = new StringBuilder();
				for (Map.Entry<String, String> e : u.permissions.entrySet()) all.append(e.getKey()).append('=').append(e.getValue()).append(';');
				reply(f, 200, new W().s(0xC0).s(0xC2).a(f.n == 79 ? 0x82 : 0x80, all).e(0xC2).e(0xC0).bytes());
				return;
			}
			case 49: // SubscribeService: args/services/service@80 id (FriendMatching, 7); BN 49 tells the result
			case 50: { // UnsubscribeService: the same layout; BN 50
				Node svc = f.body.find(0xC0, 0xC2, 0xC3);
				String id = svc == null ? null : svc.a.get(0x80);
				if (id != null && f.n == 49) u.services.add(id);
				else if (id != null) u.services.remove(id);
				reply(f, id == null ? 400 : 200, f.raw);
				if (id != null) push(3, f.n, null, new W().s(0xC2).a(0x82, id).a(0x83, 200).e(0xC2).bytes()); // @82 the service, @83 its status
				return;
			}
			case 48: // UnsubscribeIIC: the user leaves the service; a later sign-in finds no user
				byNumber.remove(u.number);
				byCredential.remove(u.credential);
				reply(f, 200, null);
				return;
			case 93: { // MatchFriends: args/criteria@81 nickname @82 min age @83 max age @84 gender @88 "0" online only; a page of records
				Map<Integer, String> q = f.body.find(0xC0, 0xC3) == null ? new HashMap<Integer, String>() : f.body.find(0xC0, 0xC3).a;
				List<User> found = new ArrayList<User>();
				for (User o : byNumber.values())
					if (o != u && (q.get(0x81) == null || o.nickname != null && o.nickname.contains(q.get(0x81))) && (q.get(0x84) == null || q.get(0x84).equals(o.gender))
							&& (q.get(0x82) == null || age(o) >= Integer.parseInt(q.get(0x82))) && (q.get(0x83) == null || age(o) >= 0 && age(o) <= Integer.parseInt(q.get(0x83)))
							&& (q.get(0x88) == null || o.presence > 0)) found.add(o);
				found.sort((a, b) -> a.sid.compareTo(b.sid));
				u.matchFrom = q.toString().equals(u.matchQuery) ? u.matchFrom + MATCH_PAGE : 0; // the same search again: its next page
				u.matchQuery = q.toString();
				W w = new W().s(0xC0); // C6 @8A uri @81 nickname @84 gender @8B age (0 unset) @8C impresa @88 "0" online (readSubscriptions)
				for (User o : found.subList(Math.min(u.matchFrom, found.size()), Math.min(u.matchFrom + MATCH_PAGE, found.size())))
					w.s(0xC6).a(0x8A, o.uri).a(0x81, o.nickname).a(0x84, o.gender).a(0x8B, Math.max(age(o), 0)).a(0x8C, o.impresa).a(0x88, o.presence > 0 ? 0 : 1).e(0xC6);
				reply(f, 200, w.e(0xC0).bytes());
				return;
			}
			case 55: { // SetPersonalInfo: args/personal@nickname@gender@impresa@name@birth-date
				Node p = f.body.find(0xC0, 0xC2);
				if (p != null) {
					if (p.a.containsKey(0x80)) u.nickname = p.a.get(0x80);
					if (p.a.containsKey(0x81)) u.name = p.a.get(0x81);
					if (p.a.containsKey(0x82)) u.gender = p.a.get(0x82);
					if (p.a.containsKey(0x83)) u.impresa = p.a.get(0x83);
					if (p.a.containsKey(0x84)) u.birth = p.a.get(0x84);
				}
				reply(f, 200, f.raw);
				notifyPresence(u);
				return;
			}
			case 63: { // AddBuddy: args/contacts/buddies/buddy@uri@local-name@buddy-lists; the reply is read by readInfo
				Node b = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				User o = b == null ? null : find(b.a.get(0x80));
				if (o == null && b != null && b.a.get(0x80).startsWith("tel:")) { // a number that is no user: kept as a mobile buddy (mobile-buddy C6, readInfo kind 26)
					Buddy mb = u.buddies.get(b.a.get(0x80));
					if (mb != null) {
						reply(f, 521, null);
						return;
					}
					mb = new Buddy();
					mb.kind = 1;
					mb.uri = b.a.get(0x80);
					mb.localName = b.a.get(0x81);
					mb.lists = b.a.get(0x82) == null ? "" : b.a.get(0x82);
					u.buddies.put(mb.uri, mb);
					reply(f, 200, new W().s(0xC0).s(0xC2).s(0xC5).s(0xC6).a(0x80, mb.uri).a(0x81, mb.localName).a(0x82, mb.lists)
							.a(0x8A, mb.relation).e(0xC6).e(0xC5).e(0xC2).e(0xC0).bytes());
					return;
				}
				if (o == null || o == u) {
					reply(f, o == null ? 404 : 400, null);
					return;
				}
				Buddy nb = u.buddies.get(o.uri);
				if (nb != null && nb.relation != 0 && nb.kind != 2) {
					reply(f, 521, null); // ALERT_TEXT.UI_BUDDY_EXIST
					return;
				}
				if (nb == null) nb = new Buddy(); // one not answered yet is asked again (re-invite), a chat friend becomes a buddy
				nb.kind = 0;
				nb.uri = o.uri;
				nb.localName = b.a.get(0x81);
				nb.lists = b.a.get(0x82) == null ? "" : b.a.get(0x82);
				nb.relation = 0; // until o answers (74)
				u.buddies.put(o.uri, nb);
				reply(f, 200, new W().s(0xC0).s(0xC2).s(0xC3).s(0xC4).a(0x80, o.uri).a(0x81, nb.localName).a(0x82, nb.lists)
						.a(0x8A, nb.relation).e(0xC4).e(0xC3).e(0xC2).e(0xC0).bytes());
				if (o.conn != null) push(3, 78, null, presence(o));
				nb.ask = new W().s(0xC2).s(0xC3).a(0x80, "AddBuddyApplication").s(0xCD).a(0x82, u.uri)
						.a(0x89, b.a.get(0x84) == null ? u.nickname : b.a.get(0x84)).a(0x80, b.a.get(0x85) == null ? 0 : 1).e(0xCD).e(0xC3).e(0xC2).bytes();
				if (o.conn != null) o.conn.push(3, 75, null, nb.ask); // else at o's next logon
				return;
			}
			case 74: { // HandleContactRequest: args/contacts/buddies/buddy@uri@result@local-name@buddy-lists; BN 75 UpdateBuddy tells the asker
				Node b = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				User o = b == null ? null : find(b.a.get(0x80));
				Buddy ob = o == null ? null : o.buddies.get(u.uri);
				if (ob == null) {
					reply(f, 404, null);
					return;
				}
				ob.relation = "1".equals(b.a.get(0x81)) ? 1 : 2;
				if (ob.relation == 1 && !u.buddies.containsKey(o.uri)) { // agreed: o joins u's buddies too
					Buddy nb = new Buddy();
					nb.uri = o.uri;
					nb.localName = b.a.get(0x82) == null ? "" : b.a.get(0x82);
					nb.lists = b.a.get(0x83) == null ? "" : b.a.get(0x83);
					u.buddies.put(o.uri, nb);
					push(3, 75, null, new W().s(0xC2).s(0xC3).a(0x80, "AddBuddy").a(0x81, o.nickname).a(0x82, o.uri).a(0x84, nb.lists).a(0x85, 1).e(0xC3).e(0xC2).bytes()); // P adds it to its list from this event (dispatchServerEvents)
				}
				reply(f, 200, f.raw); // P adds the buddy again from this reply (handleBuddyAdd): its presence comes after it
				if (ob.relation == 1) push(3, 78, null, presence(o)); // its nickname and status (0 when offline), as the asker gets them (63)
				if (o.conn != null) o.conn.push(3, 75, null, new W().s(0xC2).s(0xC3).a(0x80, "UpdateBuddy").a(0x82, u.uri).a(0x85, ob.relation).e(0xC3).e(0xC2).bytes());
				return;
			}
			case 61: { // GetContactsInfo: args/contacts@attributes/contact@uri; the reply is read by ChatSession.readResponses
				Node c = f.body.find(0xC0, 0xC2, 0xC3);
				User o = c == null ? null : find(c.a.get(0x82));
				W w = new W().s(0xC0).s(0xC2).s(0xC3).a(0x82, c == null ? null : c.a.get(0x82)).a(0x85, o == null ? 404 : 200);
				if (o != null) w.a(0x87, o.number).a(0x88, o.nickname).a(0x86, o.name).a(0x89, o.gender).a(0x8A, o.birth)
						.a(0x8B, o.birth == null ? null : 1).a(0x8F, o.impresa);
				reply(f, 200, w.e(0xC3).e(0xC2).e(0xC0).bytes());
				return;
			}
			case 64: { // DeleteBuddy: args/contacts/buddies/buddy@uri
				Node b = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				User o = b == null ? null : find(b.a.get(0x80));
				if (o != null) u.buddies.remove(o.uri);
				reply(f, 200, f.raw);
				return;
			}
			case 67: // SetBuddyInfo: args/contacts/buddies/buddy@uri@local-name; the reply (the request echoed) is read by readNote
			case 68: { // SetMobileBuddyInfo: the same layout for a tel: buddy, read by readMessage
				Node b = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				Buddy ob = b == null ? null : u.buddies.get(b.a.get(0x80));
				if (ob == null) {
					reply(f, 404, null);
					return;
				}
				ob.localName = b.a.get(0x81) == null ? "" : b.a.get(0x81);
				reply(f, 200, f.raw);
				return;
			}
			case 69: { // SetBuddyLists: args/contacts/buddies/buddy@uri@buddy-lists (C5/C6 for tel:); the reply (the request echoed) is read by readLink
				for (Node b : f.body.all(0xC4, f.body.all(0xC6, new ArrayList<Node>()))) {
					Buddy ob = u.buddies.get(b.a.get(0x80));
					if (ob != null) ob.lists = b.a.get(0x81) == null ? "" : b.a.get(0x81);
				}
				reply(f, 200, f.raw);
				return;
			}
			case 65: // DeleteChatFriend: args/contacts/chat-friends/chat-friend@uri; the reply (the request echoed) is read by applyBuddyResponse
			case 66: { // DeleteMobileBuddy: the same layout for a tel: buddy, read by applyBlockResponse
				Node b = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				Buddy ob = b == null ? null : u.buddies.get(b.a.get(0x80));
				if (ob == null || ob.kind != (f.n == 65 ? 2 : 1)) {
					reply(f, 404, null);
					return;
				}
				u.buddies.remove(ob.uri);
				reply(f, 200, f.raw);
				return;
			}
			case 80: { // GetContactPermission: args/permissions@all@fields/permission@uri; the reply's permission@uri@value is read by readLevels
				Node c = f.body.find(0xC0, 0xC2, 0xC3);
				Buddy ob = c == null ? null : u.buddies.get(c.a.get(0x82));
				reply(f, ob == null ? 404 : 200, ob == null ? null
						: new W().s(0xC0).s(0xC2).s(0xC3).a(0x82, ob.uri).a(0x83, ob.permission).e(0xC3).e(0xC2).e(0xC0).bytes());
				return;
			}
			case 82: { // SetContactPermission: args/permissions/permission@uri@value; the reply is the request echoed
				Node c = f.body.find(0xC0, 0xC2, 0xC3);
				Buddy ob = c == null ? null : u.buddies.get(c.a.get(0x80));
				if (ob != null) ob.permission = c.a.get(0x81);
				reply(f, ob == null ? 404 : 200, ob == null ? null : f.raw);
				return;
			}
			case 76: // AddToBlacklist: args/contacts/blacklist/blocked@uri; the reply (the request echoed) is read by applyUnblockResponse
			case 77: { // RemoveFromBlacklist: the same layout
				for (Node b : f.body.all(0xC4, new ArrayList<Node>())) {
					if (f.n == 76) u.blacklist.add(b.a.get(0x80));
					else u.blacklist.remove(b.a.get(0x80));
				}
				reply(f, 200, f.raw);
				return;
			}
			case 88: // CreateTemporaryGroup: args/participants/participant@uri; the asker's session keeps the request's I
			case 89: { // AddParticipant to the group T: args/participant@uri
				Temp t = temps.get(f.h.get(29));
				if (t == null) {
					t = new Temp();
					t.uri = "sip:TG" + nextCall++ + "@" + DOMAIN;
					temps.put(t.uri, t);
				}
				reply(f, 200, null);
				join(t, u, f.h.get(20));
				for (Node p : f.body.all(0xC3, new ArrayList<Node>())) {
					User o = find(p.a.get(0x80));
					if (o != null && o.conn != null && !t.calls.containsKey(o)) join(t, o, String.valueOf(nextCall++));
				}
				return;
			}
			case 70: { // CreateBuddyList: args/contacts/buddy-lists/buddy-list@name (0x80); the reply adds the new @id (0x82)
				Node l = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				int id = u.lists.isEmpty() ? 1 : u.lists.lastKey() + 1;
				u.lists.put(id, l == null ? "" : l.a.get(0x80));
				reply(f, 200, new W().s(0xC0).s(0xC2).s(0xC3).s(0xC4).a(0x80, u.lists.get(id)).a(0x82, id).e(0xC4).e(0xC3).e(0xC2).e(0xC0).bytes());
				return;
			}
			case 71: // DeleteBuddyList: args/contacts/buddy-lists/buddy-list@id; 461 while a buddy is in it
			case 72: { // SetBuddyListInfo: buddy-list@id@name; the reply (the request echoed) is read by readSummary
				Node l = f.body.find(0xC0, 0xC2, 0xC3, 0xC4);
				Integer id = l == null ? null : Integer.valueOf(l.a.get(0x80));
				boolean used = false;
				for (Buddy b : u.buddies.values()) used |= id != null && java.util.Arrays.asList(b.lists.split(";")).contains(String.valueOf(id));
				if (id == null || !u.lists.containsKey(id) || f.n == 71 && used) {
					reply(f, id == null || !u.lists.containsKey(id) ? 404 : 461, null);
					return;
				}
				if (f.n == 71) u.lists.remove(id);
				else u.lists.put(id, l.a.get(0x81));
				reply(f, 200, f.raw);
				return;
			}
			case 96: { // group search: args/C2@80 group number, C3@81 category @83 page @84 keyword; rows C2 read by readTable
				Node by = f.body.find(0xC0, 0xC2), c = f.body.find(0xC0, 0xC3);
				String number = by == null ? null : by.a.get(0x80), cat = c == null ? null : c.a.get(0x81), key = c == null ? null : c.a.get(0x84);
				int page = c == null || c.a.get(0x83) == null ? 0 : Integer.parseInt(c.a.get(0x83)), n = 0;
				W w = new W().s(0xC0);
				for (Group g : groups.values()) {
					if (number != null ? !g.uri.startsWith("sip:TG" + number + "@") : (key != null && !g.name.contains(key))
							|| (cat != null && g.category != Integer.parseInt(cat) && g.category / 100 != Integer.parseInt(cat))) continue;
					if (n++ / 5 == page) w.s(0xC2).a(0x88, g.uri).a(0x89, g.name).a(0x81, g.category).a(0x8A, g.intro).a(0x8D, g.verify)
							.a(0x8B, g.members.size()).a(0x8C, 100).e(0xC2);
				}
				final byte[] rows = w.e(0xC0).bytes();
				new java.util.Timer(true).schedule(new java.util.TimerTask() { // a search takes a while (the client says so and shows the main page meanwhile)
					public void run() { reply(f, 200, rows); }
				}, 1000);
				return;
			}
			case 99: { // apply to join: args/C2@80 group @81 nickname @82 reason; the reply's @83 role (1 member, 3 waiting) is read by readStatus
				Node a = f.body.find(0xC0, 0xC2);
				Group g = a == null ? null : groups.get(a.a.get(0x80));
				if (g == null || g.verify == 2 || Integer.valueOf(1).equals(g.members.get(u.uri))) {
					reply(f, g == null ? 404 : g.verify == 2 ? 403 : 409, null);
					return;
				}
				g.members.put(u.uri, g.verify == 1 ? 1 : 3);
				reply(f, 200, new W().s(0xC0).s(0xC2).a(0x80, g.uri).a(0x83, g.members.get(u.uri)).e(0xC2).e(0xC0).bytes());
				if (g.members.get(u.uri) == 1) counts(g); // its details, to the joiner and the other members
				return;
			}
			case 102: { // quit a group: args/C2@80 group, echoed (onQuitGroupResponse)
				Node q = f.body.find(0xC0, 0xC2);
				Group g = q == null ? null : groups.get(q.a.get(0x80));
				if (g == null || g.members.remove(u.uri) == null) reply(f, 404, null);
				else {
					reply(f, 200, f.raw);
					counts(g);
				}
				return;
			}
			default:
				reply(f, 200, args == null ? null : f.raw);
			}
		}
	}

	/** BN N=53: C4 @84 nickname @85 gender @86 impresa @83 name @88 birth-date @94 friend matching @B6 address list; C6 @9F per
	 * subscribed service (ChatSession.parseUserInfo). */
	static byte[] ownInfo(User u) {
		W w = new W().s(0xC4).a(0x84, u.nickname == null ? "" : u.nickname).a(0x85, u.gender).a(0x86, u.impresa).a(0x83, u.name).a(0x88, u.birth)
				.a(0x94, u.services.contains("FriendMatching") ? 1 : 0).a(0xB6, u.services.contains("7") ? 1 : 0).e(0xC4); // nickname: P takes its own as text, empty when none is set
		for (String s : u.services) w.s(0xC6).a(0x9F, s).e(0xC6);
		return w.bytes();
	}

	/** Years since the birth date (yyyy-...), -1 without one. */
	static int age(User o) {
		return o.birth == null || o.birth.length() < 4 ? -1 : java.time.Year.now().getValue() - Integer.parseInt(o.birth.substring(0, 4));
	}

	/** BN N=59: C4 @81 sid; C6 @82 id @83 name per list; C8 @84 uri @85 local-name @86 lists @87 relation per buddy (CA for a tel: one, a mobile buddy); CE @84 uri per blocked uri (ChatSession.parseBuddies). */
	static byte[] contactList(User u) {
		W w = new W().s(0xC4).a(0x81, u.sid);
		for (Map.Entry<Integer, String> l : u.lists.entrySet()) w.s(0xC6).a(0x82, l.getKey()).a(0x83, l.getValue()).e(0xC6);
		for (Buddy b : u.buddies.values()) {
			int t = 0xC8 + 2 * (b.uri.startsWith("tel:") ? 1 : b.kind);
			w.s(t).a(0x84, b.uri).a(0x85, b.localName).a(0x86, b.lists).a(0x87, b.relation).e(t);
		}
		for (String b : u.blacklist) w.s(0xCE).a(0x84, b).e(0xCE);
		return w.e(0xC4).bytes();
	}

	/** BN N=78: C4 @81 uri @82 200; C5 basic @84 value @87 caps; C6 personal @88 nickname @89 impresa (ChatSession.readContacts). */
	static byte[] presence(User o) {
		return new W().s(0xC4).a(0x81, o.uri).a(0x82, "200").s(0xC5).a(0x84, o.presence).a(0x87, o.caps).e(0xC5).s(0xC6).a(0x88, o.nickname)
				.a(0x89, o.impresa).e(0xC6).e(0xC4).bytes();
	}

	/**
	 * A change to u's contacts made elsewhere (another client, the web): stored, and pushed to u when connected as BN 75
	 * C3 @80 event @81 name @82 uri @84 buddy-lists @85 relation (ChatSession.dispatchServerEvents). event: AddBuddy,
	 * AddMobileBuddy, AddChatFriend (b stored) or DeleteBuddy (b's uri removed).
	 */
	public synchronized void changed(User u, String event, Buddy b) {
		if (event.equals("DeleteBuddy")) u.buddies.remove(b.uri);
		else u.buddies.put(b.uri, b);
		User o = find(b.uri);
		if (u.conn != null) u.conn.push(3, 75, null, new W().s(0xC2).s(0xC3).a(0x80, event).a(0x81, o == null ? null : o.nickname).a(0x82, b.uri)
				.a(0x84, b.lists).a(0x85, b.relation).e(0xC3).e(0xC2).bytes());
	}

	/** Puts u into the temporary group t on the session call: I (m=message, SO the group's first member) and its A, as an
	 * invited session opens (handleNotification, handleMessageAck); then BN 91 UserEntered tells u of the others and them of u. */
	void join(Temp t, User u, String call) {
		if (t.calls.containsKey(u)) return;
		t.calls.put(u, call);
		u.conn.push(call, 5, -1, t.uri, new W().t("v=0\r\nm=message 0 sip " + t.uri).bytes(), 36, t.calls.keySet().iterator().next().uri);
		u.conn.push(call, 1, -1, t.uri, null);
		for (Map.Entry<User, String> m : t.calls.entrySet()) {
			if (m.getKey() == u || m.getKey().conn == null) continue;
			m.getKey().conn.push(m.getValue(), 3, 91, t.uri, new W().s(0xC3).a(0x80, "UserEntered").a(0x82, u.uri).e(0xC3).bytes());
			u.conn.push(call, 3, 91, t.uri, new W().s(0xC3).a(0x80, "UserEntered").a(0x82, m.getKey().uri).e(0xC3).bytes());
		}
	}

	/** A group's details as BN 113 PresenceChanged reads them: C4 @81 uri @96 name @97 category @98 introduction
	 * @99 bulletin @9C verify @9F members @A0 online (ChatSession.handleServerEvent). */
	W groupInfo(W w, Group g) {
		int online = 0;
		for (String m : g.members.keySet()) {
			User o = find(m);
			if (o != null && o.conn != null) online++;
		}
		return w.s(0xC4).a(0x81, g.uri).a(0x96, g.name).a(0x97, g.category).a(0x98, g.intro).a(0x99, g.bulletin).a(0x9C, g.verify)
				.a(0x9F, g.members.size()).a(0xA0, online).e(0xC4);
	}

	/** Pushes a group's details (BN 113 PresenceChanged), with its member and online counts, to its connected members. */
	void counts(Group g) {
		byte[] details = groupInfo(new W().s(0xC3).a(0x80, "PresenceChanged"), g).e(0xC3).bytes();
		for (Map.Entry<String, Integer> m : g.members.entrySet()) {
			User o = find(m.getKey());
			if (m.getValue() == 1 && o != null && o.conn != null) o.conn.push(3, 113, null, details);
		}
	}

	/** Tells every connected user who has u as a buddy u's presence and profile. */
	void notifyPresence(User u) {
		for (User o : byNumber.values())
			if (o != u && o.conn != null && o.buddies.containsKey(u.uri)) o.conn.push(3, 78, null, presence(u));
	}

	/** Messages kept while u was away, pushed once u is online again. */
	void flushUnread(User u) {
		if (u.conn == null || u.presence <= 0) return;
		for (String[] m : u.unread) u.conn.push(6, -1, m[0], new W().t(m[1]).bytes(), 17, "text/plain");
		u.unread.clear();
	}
}
