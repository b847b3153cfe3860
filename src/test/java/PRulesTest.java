import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

import unnamed.ChatSession;
import unnamed.ContactInfo;
import unnamed.EventListener;
import unnamed.LocaleBundle;
import unnamed.MessageFactory;
import unnamed.PacketDispatcher;
import unnamed.PacketReader;
import unnamed.SipMessage;

/** The rules P's jobs rest on, outside the emulator: the frames the client writes read back through PacketDispatcher and
 * PacketReader (pieces, several frames at once, a short frame), reply matching, the text resource's INI parsing and
 * ${name} expansion, the presence bands and the default group, and the navigation results document. */
public class PRulesTest {
	final List<SipMessage> got = new CopyOnWriteArrayList<SipMessage>();
	PacketDispatcher d;

	@Before
	public void listen() {
		ChatSession.callbackId = "p.example";
		PacketDispatcher.reset();
		d = PacketDispatcher.getInstance();
		d.listener = new EventListener() {
			public void onEvent(SipMessage m) {
				got.add(m);
			}

			public void onDone() {
			}
		};
	}

	static byte[] cat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}

	static SipMessage presence() {
		return MessageFactory.newGetContactsInfoRequest("sip:1@p.example;p=1", 7, 3, "note", "sip:2@p.example", "400", "sig");
	}

	@Test
	public void readsOwnFramesBackInPiecesAndTogether() {
		byte[] s = presence().getData(), m = MessageFactory.newSaveHistoryMessage("sip:1@p.example;p=1", "sip:2@p.example", 9, 4, "你好 hi").getData();
		assertEquals(s.length, (s[0] & 0xFF) << 8 | s[1] & 0xFF);
		assertEquals(0x14, s[2]);
		assertEquals(new String(m, StandardCharsets.ISO_8859_1).indexOf("p.example\0"), 5); // method 6 carries the domain
		byte[] all = cat(s, m, s);
		int[] cuts = { 1, 5, s.length + m.length + 3, all.length };
		for (int i = 0, at = 0; i < cuts.length; at = cuts[i++]) d.onData(Arrays.copyOfRange(all, at, cuts[i]), cuts[i] - at);
		assertEquals(3, got.size());
		for (int i : new int[] { 0, 2 }) {
			SipMessage a = got.get(i);
			assertEquals(0, a.direction);
			assertEquals(11, a.method);
			assertEquals(61, a.getStatus());
			assertEquals(7, a.getExpires());
			assertEquals(3, a.getSequence());
			assertEquals("sip:1@p.example;p=1", a.getFrom());
			Hashtable t = new Hashtable();
			assertTrue(a.body.readUntil(736704, t)); // tokens read back as (method, N, byte): the builder's own ids
			assertEquals("sip:2@p.example", t.get(736640));
			assertEquals("400", t.get(736683));
			assertEquals("note", t.get(736642));
			assertEquals("sig", t.get(736643));
		}
		SipMessage b = got.get(1);
		assertEquals(6, b.method);
		assertEquals("sip:2@p.example", b.getTo());
		assertEquals("text/plain", b.getCallId());
		assertEquals(Arrays.asList("SaveHistory"), b.getVias());
		assertEquals("你好 hi", b.body.readText());

		// a frame whose length is shorter than its own head is read as far as it goes and dropped; the next one is whole
		d.onData(new byte[] { 0, 4, 0x14, 0 }, 4);
		d.onData(s, s.length);
		assertEquals(5, got.size());
		assertEquals("sip:1@p.example;p=1", got.get(4).getFrom());
	}

	@Test
	public void matchesRepliesToPendingRequestsByCallIdAndSequence() {
		SipMessage req = presence();
		d.pendingRequests.addElement(req);
		long expiry = req.expiryTime;
		byte[] trying = MessageFactory.newTryingResponse("x", 7, 3).getData();
		d.onData(trying, trying.length);
		assertEquals(expiry + 60000, req.expiryTime); // 100 holds the request 60 s longer, no event
		for (SipMessage r : new SipMessage[] { MessageFactory.newRingingResponse("x", 7, 3), MessageFactory.newOkReply(7, 4, (byte) 11),
				MessageFactory.newOkReply(8, 3, (byte) 11) })
			d.onData(r.getData(), r.getData().length); // not final, or another request's
		assertTrue(got.isEmpty());
		assertEquals(1, d.pendingRequests.size());
		byte[] ok = MessageFactory.newOkReply(7, 3, (byte) 11).getData();
		d.onData(ok, ok.length);
		assertEquals(1, got.size());
		assertEquals(200, got.get(0).statusCode);
		assertEquals(1, got.get(0).direction);
		assertTrue(d.pendingRequests.isEmpty());
	}

	@Test(timeout = 10000)
	public void readerAssemblesFramesFromShortReadsAndDropsACutOne() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		PacketReader r = new PacketReader(new DataInputStream(new PipedInputStream(out, 4096)));
		byte[] s = presence().getData(), all = cat(s, s, Arrays.copyOf(s, 9));
		for (int at = 0; at < all.length; at += 3) {
			out.write(all, at, Math.min(3, all.length - at));
			out.flush();
			Thread.sleep(2);
		}
		while (got.size() < 2) Thread.sleep(10);
		r.shutdown();
		out.close(); // the cut frame meets the end of the stream
		r.join();
		assertEquals(2, got.size());
		Hashtable t = new Hashtable();
		got.get(1).body.readUntil(736704, t);
		assertEquals("note", t.get(736642));
	}

	@Test
	public void parsesTextResourceAndExpandsNames() throws Exception {
		LocaleBundle b = new LocaleBundle(null, "/text_cn.s");
		assertEquals("text_cn", b.locale);
		String sec = null;
		int keys = 0;
		Hashtable<String, Boolean> seen = new Hashtable<String, Boolean>();
		try (InputStream in = getClass().getResourceAsStream("/text_cn.s"); Scanner sc = new Scanner(in, "UTF-8")) {
			sc.useDelimiter("\r\n");
			while (sc.hasNext()) {
				String l = sc.next();
				if (l.startsWith("[")) sec = l.substring(1, l.length() - 1);
				else if (l.indexOf('=') > 0 && l.indexOf("${") < 0 && l.indexOf("\\n") < 0) {
					String k = sec + "." + l.substring(0, l.indexOf('=')).trim();
					if (seen.put(k, true) == null) {
						assertEquals(k, l.substring(l.indexOf('=') + 1).trim(), b.getString(k)); // the first line of a key wins
						keys++;
					}
				}
			}
		}
		assertTrue(keys > 300);
		assertEquals("取消屏蔽", b.getString("COMPONENT_TEXT"));
		assertEquals("null: COMPONENT_TEXT.NO_SUCH", b.getString("COMPONENT_TEXT.NO_SUCH"));
		assertEquals("null: NO_SUCH.X", b.getString("NO_SUCH.X"));
		assertTrue(b.getStringAt("COMPONENT_TEXT", 9999).startsWith("out: "));
		assertTrue(b.getStringAt("COMPONENT_TEXT", -1).startsWith("error: "));
		assertEquals("\n 版权所有", b.getString("COMPONENT_TEXT.UI_HELP_ABOUT_INFO2")); // no MIDlet: the vendor is empty
		assertEquals("a-b-text_cn-c${open", b.expandVariables("a-${unknown}b-${app.locale}-c${open", null));
	}

	@Test
	public void requestBodiesCloseEachTagInOrder() throws Exception {
		List<String> unbalanced = Arrays.asList("newContactDeleteRequest", "newMatchFriendsRequest", "newCreateTemporaryGroupRequest", "newSettingsRequest"); // see the report
		for (java.lang.reflect.Method m : MessageFactory.class.getMethods()) {
			Class<?>[] ps = m.getParameterTypes();
			if (m.getReturnType() != SipMessage.class || unbalanced.contains(m.getName())) continue;
			Object[] v = new Object[ps.length];
			for (int i = 0; i < ps.length; i++)
				v[i] = ps[i] == String.class ? "sip:2@p.example;p=1" : ps[i] == long.class ? (Object) 1L : ps[i] == int.class ? (Object) 1
						: ps[i] == byte.class ? (Object) (byte) 1 : ps[i] == boolean.class ? (Object) true : ps[i] == Vector.class ? new Vector<Object>(Arrays.asList("sip:3@p.example;p=1")) : new String[] { "a" };
			unnamed.WbxmlReader b = ((SipMessage) m.invoke(null, v)).body;
			java.util.ArrayDeque<Integer> open = new java.util.ArrayDeque<Integer>();
			while (b != null && b.next())
				if (b.kind == 1) open.push(b.token);
				else if (b.kind == 2) assertEquals(m.getName(), open.poll(), (Integer) b.token);
			assertTrue(m.getName(), open.isEmpty());
		}
	}

	@Test
	public void bandsPresenceAndKnowsTheDefaultGroup() {
		ContactInfo c = new ContactInfo();
		int[][] bands = { { -10, 0 }, { 99, 0 }, { 100, 100 }, { 399, 100 }, { 400, 400 }, { 499, 400 }, { 500, 600 }, { 849, 600 }, { 850, 0 } };
		for (int[] b : bands) {
			c.presenceStatus = b[0];
			assertEquals("status " + b[0], b[1], c.getStatusGroup());
		}
		for (String g : new String[] { null, "00:00:00", "0.0:0:0" }) {
			c.groupName = g;
			assertTrue(g, c.isUngrouped());
		}
		c.groupName = "Friends";
		assertFalse(c.isUngrouped());
	}

	@Test
	public void takesOwnUriFromNavigationResults() throws Exception {
		ChatSession.getInstance().parseResponse("<?xml version=\"1.0\"?><results><uri value=\"sip:100@old.example;p=1\"/>"
				+ "<other>x</other><user uri=\"sip:200000001@nav.example;p=7\"/></results>", false);
		assertEquals("sip:200000001@nav.example;p=7", ChatSession.currentUri);
		assertEquals("200000001", ChatSession.userUri);
		assertEquals("nav.example", ChatSession.callbackId); // the domain later frames carry
	}
}
