import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The contact menu: profile (type 15) and alias (CUBG), phone status (GMI), block and unblock (BC),
 * delete and block too (DC). */
public class MContactTest {
	@Test
	public void viewsAliasesQueriesBlocksAndDeletes() throws Exception {
		MPeer bob = MChatTest.friendOf("13800000001", "13900000002", "Bob");
		menu("查看资料"); // type 15
		String t = MHost.waitText("查看资料|昵称：Bob|屏显名称：");
		assertTrue(t, t.contains("生日：1990-5-6") && t.contains("性别：女") && t.contains("手机号码：13900000002"));
		((TextField) MHost.item(1)).setString("Bobby");
		MHost.command("保存"); // CUBG
		MHost.waitMain();
		assertEquals("Bobby", ((Contact) MMIDlet.contactTable.get(bob.id)).getDisplayName());

		menu("手机状态"); // GMI
		MHost.waitText("手机状态|昵称：Bobby\n手机状态：开机");
		MHost.home();

		menu("加入黑名单"); // BC 1
		MHost.until(() -> MMIDlet.offlineList.size() > 0);
		assertTrue(MMIDlet.hasContact(bob.id));
		menu("解除黑名单"); // BC 0
		MHost.until(() -> MMIDlet.offlineList.size() == 0);
		assertFalse(MMIDlet.hasContact(bob.id));

		menu("删除");
		MHost.waitFor("删除");
		((ChoiceGroup) MHost.item(3)).setSelectedIndex(0, true); // block too
		MHost.command("是"); // DC, then BC 1
		MHost.until(() -> MMIDlet.hasContact(bob.id));
		assertFalse(MMIDlet.contactTable.containsKey(bob.id));
		assertEquals(0, MMIDlet.onlineList.size());
		assertTrue(MMIDlet.hasContact(bob.id));
	}

	/** Opens the first friend's menu on the main screen and picks an entry. */
	static void menu(String entry) throws Exception {
		MainScreen m = MHost.waitMain();
		if (!MMIDlet.onlineList.visible) MHost.key(-5);
		if (m.onlineTab.highlighted) MHost.key(-2);
		MHost.key(-5);
		MHost.select(entry);
	}
}
