import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ContactInfo;
import unnamed.ScreenController;

/** Job: buddy lists from the menu's list management on a selected list: new (S N 70), rename (N 72), delete (N 71). */
public class PBuddyListTest {
	/** Moves to the header of the list of this id, opens the menu, list management, and picks this entry. */
	static void manage(BuddyList l, int list, String entry) throws Exception {
		for (int i = 0; i < 40 && !(l.selectedCol == 0 && l.getGroupHeaderBuddy().groupType == list); i++)
			PHost.key(i < 20 ? Config.keyCodeDown : Config.keyCodeUp);
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("分组管理");
		PHost.until(() -> ScreenController.state == 12);
		PHost.pick(entry); // FIRE checks it and goes on
	}

	/** The name P shows for the list of this id, null when there is none. */
	static String shown(BuddyList l, int list) {
		for (ContactInfo g : l.visibleBuddies) if (g.groupType == list) return g.getDisplayName();
		return null;
	}

	static void name(String text) throws Exception {
		PHost.key('4'); // the name field is selected: a key opens its editor
		PHost.type(text);
		PHost.key(Config.keySoftLeft); // OK
	}

	@Test
	public void managesBuddyLists() throws Exception {
		PServer.User me = PBuddyManageTest.start();
		try {
			BuddyList l = BuddyList.getInstance();
			manage(l, 1, "新建分组");
			PHost.until(() -> ScreenController.state == 13);
			name("Work");
			PHost.until(() -> "Work".equals(me.lists.get(3)) && "Work".equals(shown(l, 3)) && PHost.alerts.contains("创建分组成功。"));
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			manage(l, 2, "修改分组: Family");
			PHost.until(() -> ScreenController.state == 14);
			name("Kin");
			PHost.until(() -> "Kin".equals(me.lists.get(2)) && "Kin".equals(shown(l, 2)));
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);
			manage(l, 3, "删除分组: Work");
			PHost.until(() -> !me.lists.containsKey(3) && shown(l, 3) == null && PHost.alerts.contains("删除分组成功。"));
		} finally {
			PHost.server.stop();
		}
	}
}
