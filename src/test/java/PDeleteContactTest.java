import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: deleting a chat friend (S N 65) and a mobile buddy (N 66) from their menus: delete buddy, OK. */
public class PDeleteContactTest {
	static void delete(PServer.User me, BuddyList l, String uri, int list, String done) throws Exception {
		PBuddyManageTest.menu(l, uri, list, "删除好友");
		PHost.until(() -> ScreenController.state == 44);
		PHost.key(Config.keySoftLeft); // OK
		PHost.until(() -> !me.buddies.containsKey(uri) && l.getBuddy(uri) == null && PHost.alerts.contains(done));
		PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
	}

	@Test
	public void deletesChatFriendAndMobileBuddy() throws Exception {
		String chat = "sip:100003@prinofen.com.cn;p=3", mob = "tel:13700000005";
		PServer.User me = PBuddyManageTest.start(chat, 2, 1, mob, 1, 1);
		try {
			BuddyList l = BuddyList.getInstance();
			delete(me, l, mob, 1, "删除手机好友成功。");
			delete(me, l, chat, -1, "删除聊天好友成功。");
		} finally {
			PHost.server.stop();
		}
	}
}
