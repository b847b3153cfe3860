import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Adding a buddy by mobile number (menu, buddy management, add buddy) and deleting a buddy (its menu, delete
 * buddy, confirm), each as the stand-in answers it; a number that is no user becomes a mobile buddy. Finding a
 * buddy (buddy management, find buddy) with a filter that matches nobody says no contact is chosen. */
public class PBuddyEditTest {
	/** Menu, buddy management, add buddy: this mobile number, OK. */
	static void add(String number) throws Exception {
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("好友管理");
		PHost.until(() -> ScreenController.state == 46);
		PHost.pick("添加好友");
		PHost.until(() -> ScreenController.state == 15);
		PHost.key(Config.keyCodeDown); // from "by mobile number" to the number field
		for (char c : number.toCharArray()) PHost.key(c);
		PHost.key(Config.keySoftLeft); // OK
	}

	@Test
	public void addsAndDeletesBuddies() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			PServer.User p2 = PHost.server.user("13900000002"), p3 = PHost.server.register("13900000003");
			p3.nickname = "Peer3";
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(p2.uri) != null);

			add("13900000003");
			PHost.until(() -> PHost.alerts.contains("添加好友成功。"));
			assertTrue(me.buddies.containsKey(p3.uri));
			assertEquals(11, ScreenController.state);
			assertNotNull(BuddyList.getInstance().getBuddy(p3.uri));

			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance); // a number that is no user: a mobile buddy
			add("13911930009");
			PHost.until(() -> PHost.alerts.contains("添加手机好友成功。") && BuddyList.getInstance().getBuddy("tel:13911930009") != null);
			assertEquals(1, me.buddies.get("tel:13911930009").kind);

			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance); // the timed alert goes
			BuddyList l = BuddyList.getInstance();
			PHost.key(Config.keyFire); // opens the group
			for (int i = 0; i < 5 && !p2.uri.equals(l.getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
			assertEquals(p2.uri, l.getSelectedBuddy().uri);
			PHost.key(Config.keyFire); // the buddy's menu
			PHost.pick("删除好友");
			PHost.until(() -> ScreenController.state == 44);
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> l.getBuddy(p2.uri) == null && PHost.alerts.contains("删除好友成功。"));
			assertFalse(me.buddies.containsKey(p2.uri));
			assertNotNull(l.getBuddy(p3.uri));

			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("好友管理");
			PHost.until(() -> ScreenController.state == 46);
			PHost.pick("查找好友");
			PHost.until(() -> ScreenController.state == 22);
			PHost.key(Config.keyFire); // the name field's editor
			PHost.type("nobody");
			PHost.key(Config.keyCodeDown); // to the list
			PHost.key(Config.keySoftLeft);
			PHost.pick("筛选"); // no buddy matches
			PHost.key(Config.keySoftLeft);
			PHost.pick("在列表中定位");
			PHost.until(() -> PHost.alerts.contains("没有选择联系人"));
			assertEquals(22, ScreenController.state);
		} finally {
			PHost.server.stop();
		}
	}
}
