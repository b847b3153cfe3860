import org.junit.Test;

import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Rule: logged out, a buddy who has not yet agreed gets the phone-only menu (dial) on FIRE. */
public class PLoggedOutMenuTest {
	@Test
	public void pendingBuddyMenuWhenLoggedOut() throws Exception {
		String p3 = "sip:100003@prinofen.com.cn;p=3";
		PBuddyManageTest.start(p3, 0, 0); // asked, not answered
		try {
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("注销");
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> ScreenController.state == 7);
			PBuddyManageTest.menu(BuddyList.getInstance(), p3, 1, "拨打电话");
		} finally {
			PHost.server.stop();
		}
	}
}
