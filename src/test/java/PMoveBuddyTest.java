import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: a buddy to another list from its menu (move to, copy to, remove from this list: S N 69), and removed from its
 * last list (asked first; then deleted, N 64). */
public class PMoveBuddyTest {
	/** The buddy's menu, move to list: the operation (move, copy, remove from this list) is chosen, then OK. */
	static void regroup(BuddyList l, String uri, int list, String op) throws Exception {
		PBuddyManageTest.menu(l, uri, list, "联系人转组");
		PHost.until(() -> ScreenController.state == 20);
		if (op != null) {
			PHost.key(Config.keyFire); // the operation list
			PHost.pick(op);
		}
		PHost.key(Config.keySoftLeft); // OK
	}

	/** Whether P shows the buddy in the list of this id. */
	static boolean shown(BuddyList l, String uri, int list) {
		for (int g = 0; g < l.visibleBuddies.length; g++)
			for (int k = 0; k < l.buddyUris.length; k++)
				if (l.visibleBuddies[g].groupType == list && uri.equals(l.buddyUris[k]) && l.groupMembership[g][k]) return true;
		return false;
	}

	@Test
	public void movesBuddies() throws Exception {
		String p3 = "sip:100003@prinofen.com.cn;p=3";
		PServer.User me = PBuddyManageTest.start(p3, 0, 1);
		try {
			BuddyList l = BuddyList.getInstance();
			String p2 = PHost.server.user("13900000002").uri;
			regroup(l, p2, 1, null); // move to the first other list
			PHost.until(() -> "2".equals(me.buddies.get(p2).lists) && shown(l, p2, 2) && !shown(l, p2, 1));
			PHost.until(() -> PHost.alerts.contains("设置好友分组成功。") && PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			regroup(l, p2, 2, "从该组删除"); // its last list: asked, OK deletes the buddy
			PHost.key(Config.keySoftLeft);
			PHost.until(() -> !me.buddies.containsKey(p2) && l.getBuddy(p2) == null);
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			regroup(l, p3, 1, "复制到组"); // copy to Family
			PHost.until(() -> "1;2".equals(me.buddies.get(p3).lists) && shown(l, p3, 2) && shown(l, p3, 1));
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			regroup(l, p3, 1, null); // in every list now, so the screen offers only removing it from this one
			PHost.until(() -> "2".equals(me.buddies.get(p3).lists) && shown(l, p3, 2) && !shown(l, p3, 1));
		} finally {
			PHost.server.stop();
		}
	}
}
