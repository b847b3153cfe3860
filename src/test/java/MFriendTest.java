import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Add a friend by mobile number or by ID (AC) under the other side's policy, add a stranger, and the
 * incoming friend-request dialog (later / agree and add back / refuse) under M's own policy. */
public class MFriendTest {
	static final String S2 = MPeer.S2;

	@Test
	public void addsFriendsAndAnswersRequests() throws Exception {
		MChatTest.friendOf("13800000001", "13900000099", "Zed");
		MHost.waitMain();
		MPeer bob = new MPeer("13900000002", "Bob"), carol = new MPeer("13900000003", "Carol"), dave = new MPeer("13900000004", "Dave");
		bob.send(16, "1");
		dave.send(16, "3");
		add("13900000002", ""); // by mobile, Bob adds anyone
		MHost.waitText("成功添加好友：Bob");
		MHost.command("确定");
		add("", carol.id.substring(0, carol.id.indexOf('@'))); // by ID, Carol verifies
		MHost.waitText("请等待对方验证");
		MHost.command("确定");
		String req = carol.await(12, "Alice");
		assertEquals("200", carol.request("BC" + S2 + "U" + S2 + req.substring(1, req.indexOf(MPeer.S3)) + S2 + "0").split(S2)[1]);
		MHost.waitText("成功添加好友：Carol");
		MHost.command("确定");
		add("13900000004", ""); // Dave refuses all
		MHost.waitText("Dave拒绝被添加为好友");
		MHost.command("确定");
		assertEquals(3, MMIDlet.onlineList.size()); // Zed, Bob, Carol

		MPeer z = new MPeer("13900000088", "Zoe");
		z.send(16, "1");
		z.say("hello", MMIDlet.userProfile.id);
		MHost.until(() -> MMIDlet.strangerList.size() > 0);
		MHost.home();
		MHost.key(-2); // the stranger tab
		MHost.key(-5);
		MHost.key(-2);
		MHost.key(-5);
		MHost.select("加为好友"); // AC U
		MHost.waitText("成功添加好友：Zoe");
		MHost.command("确定");
		assertEquals(0, MMIDlet.strangerList.size());
		assertTrue(MMIDlet.contactTable.containsKey(z.id));

		MPeer erin = ask("13900000005", "Erin", 1, true); // agree and add back
		MHost.waitText("成功添加好友：Erin");
		MHost.command("确定");
		assertTrue(erin.await(12, MMIDlet.userProfile.id).length() > 0); // Erin has Alice too
		MPeer frank = ask("13900000006", "Frank", 2, false); // refuse
		MHost.until(() -> MMIDlet.hasContact(frank.id));
		assertTrue(MMIDlet.hasContact(frank.id));
		MPeer ivan = ask("13900000009", "Ivan", 2, true); // refuse with the add-back tick the dialog keeps (AC type 21, then BC 1)
		MHost.until(() -> MMIDlet.hasContact(ivan.id));
		ivan.send(0, "0");
		assertFalse(MMIDlet.contactTable.containsKey(ivan.id) || ivan.inbox.stream().anyMatch(p -> p[1].contains(MMIDlet.userProfile.id)));
		MPeer gina = ask("13900000007", "Gina", 0, false); // later
		MHost.waitMain();
		assertFalse(MMIDlet.contactTable.containsKey(gina.id) || MMIDlet.hasContact(gina.id));

		MHost.tap(110, MainScreen.canvasHeight - 10); // settings: refuse all (type 16, answered by 20)
		MHost.waitFor("系统设定");
		((ChoiceGroup) MHost.item(1)).setSelectedIndex(2, true);
		MHost.command("保存");
		MHost.until(() -> UserProfile.friendPolicy == 3);
		MPeer hal = new MPeer("13900000008", "Hal");
		hal.send(20, "AC" + S2 + "U" + S2 + MMIDlet.userProfile.id);
		assertTrue(hal.await(-2, "904").contains("Alice拒绝被添加为好友"));
	}

	/** Main menu -> 直接添加好友 with a mobile number or an ID. */
	static void add(String mobile, String id) throws Exception {
		if (!"主菜单".equals(MHost.current().getTitle())) MHost.key(-6);
		MHost.select("直接添加好友");
		MHost.waitFor("直接添加好友");
		((TextField) MHost.item(0)).setString(mobile);
		((TextField) MHost.item(1)).setString(id);
		MHost.command("确定");
	}

	/** A new user asks to add Alice; she answers the dialog with choice 0 later, 1 agree, 2 refuse. */
	static MPeer ask(String number, String nick, int choice, boolean addBack) throws Exception {
		MPeer p = new MPeer(number, nick);
		p.send(20, "AC" + S2 + "U" + S2 + MMIDlet.userProfile.id);
		MHost.waitText(nick + "添加您为其好友");
		ChoiceGroup c = (ChoiceGroup) MHost.item(1), also = (ChoiceGroup) MHost.item(2);
		c.setSelectedIndex(choice, true);
		MMIDlet.instance.itemStateChanged(c); // as the form tells its listener
		if (also.size() > 0) also.setSelectedIndex(0, addBack);
		MHost.command("确定");
		return p;
	}
}
