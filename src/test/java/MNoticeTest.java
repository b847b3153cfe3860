import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import mserver.MServer;

import org.junit.Test;

/** Presence and contact updates (type 12) and server notices 902 (session ended), 903 (no such user)
 * and 900 (session unknown, here after a server restart) change what M shows. */
public class MNoticeTest {
	static final String S2 = MPeer.S2;

	@Test
	public void updatesAndNoticesChangeTheScreen() throws Exception {
		MPeer bob = MChatTest.friendOf("13800000001", "13900000002", "Bob");
		MHost.waitMain();
		Contact b = (Contact) MMIDlet.contactTable.get(bob.id);
		assertEquals("Bob(在线)", b.getFullName() + b.getStatusText());
		bob.request("UUP" + S2 + "Robert" + S2 + "happy" + S2 + "1990-5-6" + S2 + "M" + S2);
		bob.send(14, "300" + S2 + "600");
		MHost.until(() -> "Robert<happy>(忙碌)".equals(b.getFullName() + b.getStatusText()));

		say("one");
		String sid = bob.await(8, "one").split(S2)[0];
		MHost.until(() -> sid.equals(MMIDlet.instance.currentChatSession.getSessionName()));
		bob.send(11, sid); // Bob leaves: the session ends
		say("two"); // 902: M forgets the session ...
		MHost.until(() -> MMIDlet.instance.currentChatSession.getSessionName() == null);
		say("three"); // ... and the next message opens a new one
		assertNotEquals(sid, bob.await(8, "three").split(S2)[0]);

		MHost.home();
		bob.send(7, ""); // Bob logs out
		MHost.until(() -> "Robert<happy>(离线)".equals(b.getFullName() + b.getStatusText()));

		MFriendTest.add("13999999999", ""); // 903
		MHost.waitText("该用户尚未开通");
		MHost.home();

		int port = MHost.server.port();
		MHost.server.stop();
		MHost.server = MServer.start(port); // a restarted server knows no session: 900
		MHost.waitText("会话过期，请重新登录。");
		MHost.command("确定");
		MHost.waitFor("提示");
	}

	/** Writes one message to the friend from the open chat (or the friend's menu) and sends it. */
	static void say(String text) throws Exception {
		if (MHost.current() == MMIDlet.mainCanvas) MContactTest.menu("发送消息");
		else MHost.command("消息");
		((TextBox) MHost.waitFor("写消息")).setString(text);
		MHost.command("发送");
		MHost.waitText("说:" + text);
	}
}
