import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Write and send a chat message (stock phrase, confirm before leaving), the reply in the chat window
 * and its notification, the chat-session list opening and closing the session (type 11), a chat that grows to a group. */
public class MChatTest {
	@Test
	public void sendsAndReceivesAndClosesTheSession() throws Exception {
		MPeer bob = MChatTest.friendOf("13800000001", "13900000002", "Bob");
		MainScreen m = MHost.waitMain();
		MHost.key(-5);
		MHost.key(-5); // Bob's menu
		MHost.select("发送消息");
		TextBox box = (TextBox) MHost.waitFor("写消息");
		box.setString("Hello Bob ");
		MHost.command("常用短语");
		MHost.waitFor("常用短语");
		MHost.select("你好。");
		MHost.waitFor("写消息");
		assertTrue(box.getString(), box.getString().contains("Hello Bob") && box.getString().contains("你好。"));
		String text = box.getString();
		MHost.command("返回");
		MHost.waitText("是否退出消息编辑界面?");
		MHost.command("返回"); // stay
		assertEquals(text, ((TextBox) MHost.waitFor("写消息")).getString());
		MHost.command("发送"); // type 8
		MHost.waitText("Bob - 对话|Alice说:" + text);
		String sid = bob.await(8, text).split(MPeer.S2)[0];
		MHost.command("返回");
		MHost.waitMain();
		bob.send(8, "Hi Alice" + MPeer.S2 + sid + MPeer.S2 + MMIDlet.userProfile.id);
		MHost.until(() -> ChatSession.unreadTotal > 0);
		assertEquals(1, ChatSession.unreadTotal); // the status bar's count
		MHost.key(-4); // the chat-session list
		assertSame(MMIDlet.buddyList, m.currentList);
		MHost.key(-5);
		MHost.select("打开");
		MHost.waitText("Bob说:Hi Alice");
		assertEquals(0, ChatSession.unreadTotal);
		MHost.command("返回");
		MHost.waitMain();
		MHost.key(-5);
		MHost.select("关闭"); // type 11
		MHost.waitMain();
		assertEquals(0, MMIDlet.buddyList.size());
		assertTrue(MMIDlet.instance.chatSessions.isEmpty());

		MPeer carol = new MPeer("13900000003", "Carol"); // Bob writes again, then adds Carol: a record with two members
		String sid2 = bob.send(8, "Hi again" + MPeer.S2 + MPeer.S2 + MMIDlet.userProfile.id).get(0)[1].split(MPeer.S2)[0];
		bob.send(8, "Carol too" + MPeer.S2 + sid2 + MPeer.S2 + carol.id);
		MHost.until(() -> ChatSession.unreadTotal == 2 && MMIDlet.instance.chatSessions.containsKey(sid2));
	}

	/** Registers the user with number me (Alice) and peer (policy: anyone may add) as her friend, then starts M. */
	static MPeer friendOf(String me, String number, String nick) throws Exception {
		MHost.serve();
		MPeer a = new MPeer(me, "Alice"), p = new MPeer(number, nick);
		p.send(16, "1");
		a.request("AC" + MPeer.S2 + "M" + MPeer.S2 + number);
		a.send(7, "");
		MHost.start(me);
		return p;
	}
}
