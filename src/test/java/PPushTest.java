import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: changes made elsewhere to the user's contacts arrive as pushes (BN 75 AddBuddy, AddMobileBuddy, AddChatFriend,
 * DeleteBuddy) and P's list follows; a buddy request sent while the user was logged out is shown at the next logon. */
public class PPushTest {
	static PServer.Buddy buddy(String uri, int kind, String lists) {
		PServer.Buddy b = new PServer.Buddy();
		b.uri = uri;
		b.kind = kind;
		b.lists = lists;
		return b;
	}

	@Test
	public void followsChangesAndOfflineRequests() throws Exception {
		PServer.User me = PBuddyManageTest.start();
		try {
			BuddyList l = BuddyList.getInstance();
			PServer.User p3 = PHost.server.register("13900000003"), p4 = PHost.server.register("13900000004");
			String p2 = PHost.server.user("13900000002").uri, mob = "tel:13700000005";
			PHost.server.changed(me, "AddBuddy", buddy(p3.uri, 0, "2"));
			PHost.until(() -> PMoveBuddyTest.shown(l, p3.uri, 2));
			PHost.server.changed(me, "AddMobileBuddy", buddy(mob, 1, "1"));
			PHost.until(() -> PMoveBuddyTest.shown(l, mob, 1) && l.getBuddy(mob).relationType == 1);
			PHost.server.changed(me, "AddChatFriend", buddy(p4.uri, 2, ""));
			PHost.until(() -> PMoveBuddyTest.shown(l, p4.uri, -1));
			PHost.server.changed(me, "DeleteBuddy", buddy(p2, 0, ""));
			PHost.until(() -> l.getBuddy(p2) == null);
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance); // the timed alerts go

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("注销");
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> ScreenController.state == 7 && me.presence == 0);
			PBuddyRequestTest.ask(new PHost.Peer("13900000006"), me.uri, "Peer6");
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("登录");
			PBuddyRequestTest.shown("Peer6");
		} finally {
			PHost.server.stop();
		}
	}
}
