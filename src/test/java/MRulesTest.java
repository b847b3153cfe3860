import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules M's jobs rest on: packet frame and batch replies, StringSplitter, the login-data and contact
 * field parsers, the age check. */
public class MRulesTest {
	static final String S2 = MPeer.S2;

	@BeforeClass
	public static void start() throws Exception {
		MHost.start("13800000001");
		MHost.waitFor("Prinofen"); // M idles at the service introduction; its sender is free
	}

	@Test
	public void framesRequestsAndParsesBatchReplies() throws Exception {
		byte[][] got = new byte[1][];
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(new byte[] { 0, 0, 0, -1, 3 }); // batch of 3, the last one cut short
		reply.write(mserver.MServer.pkt(14, "1" + S2 + "2"));
		reply.write(mserver.MServer.pkt(14, "3" + S2 + "4"));
		reply.write(new byte[] { 0, 0, 40, 14, 'x' });
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", ex -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = ex.getRequestBody().read()) != -1;) b.write(n);
			got[0] = b.toByteArray();
			ex.sendResponseHeaders(200, reply.size());
			ex.getResponseBody().write(reply.toByteArray());
			ex.close();
		});
		h.start();
		MMIDlet.serverUrl = "http://127.0.0.1:" + h.getAddress().getPort() + "/im";
		ProtocolHandler.instance.sendQuery("GMI" + S2 + "中");
		MHost.until(() -> "4".equals(MMIDlet.userProfile.accountType));
		Thread.sleep(500);
		h.stop(0);
		assertEquals("Prinofen", MHost.current().getTitle()); // the cut packet is dropped, no fatal error
		assertEquals("3", MMIDlet.userProfile.memberLevel);
		assertArrayEquals(mserver.MServer.pkt(20, "GMI" + S2 + "中"), got[0]);
		assertEquals(11, got[0][2]); // the length counts the 4 header bytes and UTF-8 bytes
	}

	@Test
	public void splitsKeepingEmptyFields() {
		assertEquals(Arrays.asList("a", "", "b", ""), StringSplitter.split("a" + S2 + S2 + "b" + S2, '\u0002'));
		assertEquals(Arrays.asList("x"), StringSplitter.split("x", '\u0002'));
		assertNull(StringSplitter.split(S2 + "\u0001", '\u0002')); // only separators: nothing
		assertNull(StringSplitter.split("", '\u0002'));
	}

	@Test
	public void parsesContactsAndOwnProfile() throws Exception {
		String[] c = new String[27];
		Arrays.fill(c, "");
		c[0] = "200000001@mserver";
		c[1] = "Dan";
		c[7] = "M";
		c[14] = c[22] = "0";
		c[17] = "272"; // 0x100 alias shown, 0x10 offline
		c[20] = "BD";
		c[23] = "1";
		c[24] = "600";
		c[25] = "300";
		c[26] = "0";
		Method m = MMIDlet.class.getDeclaredMethod("parseContact", Vector.class);
		m.setAccessible(true);
		Contact u = (Contact) m.invoke(MMIDlet.instance, StringSplitter.split(String.join(S2, c), '\u0002'));
		assertEquals("200000001", u.username);
		assertEquals("Dan", u.getDisplayName());
		assertTrue(u.isOffline() && u.isMarked() && !u.isOnline() && u.isPremium());
		assertEquals("(离线)", u.getStatusText());
		assertEquals("男", u.getGenderCode(false));

		String[] me = new String[20];
		Arrays.fill(me, "0");
		me[0] = "Ann";
		me[6] = "F";
		me[19] = "3";
		Method p = MMIDlet.class.getDeclaredMethod("parseUserProfile", Vector.class);
		p.setAccessible(true);
		p.invoke(null, StringSplitter.split(String.join(S2, me), '\u0002'));
		assertEquals(3, UserProfile.friendPolicy); // the friend-add policy
		assertEquals("F", MMIDlet.userProfile.getGenderCode(true));
		me[15] = "x"; // a bad number stops the parse before the policy
		me[19] = "1";
		p.invoke(null, StringSplitter.split(String.join(S2, me), '\u0002'));
		assertEquals(3, UserProfile.friendPolicy);
	}

	@Test
	public void checksAgeByBirthday() {
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR), mo = now.get(Calendar.MONTH), d = now.get(Calendar.DATE);
		assertEquals(2, MMIDlet.instance.ageOf(MMIDlet.makeDate(y - 2, mo, d)));
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 1);
		assertEquals(1, MMIDlet.instance.ageOf(MMIDlet.makeDate(next.get(Calendar.YEAR) - 2, next.get(Calendar.MONTH), next.get(Calendar.DATE))));
		assertEquals(99, MMIDlet.instance.ageOf(MMIDlet.makeDate(y - 99, mo, d)));
	}
}
