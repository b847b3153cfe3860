import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: a buddy's info - the buddy's menu, view info: the stand-in answers GetContactsInfo from the buddy's stored
 * profile, and P shows it on the contact info screen. */
public class PInfoTest {
	@Test
	public void showsBuddyInfo() throws Exception {
		PHost.start("13900000002");
		try {
			PServer.User p2 = PHost.server.user("13900000002");
			p2.impresa = "你好";
			p2.gender = "2";
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(p2.uri) != null);
			BuddyList l = BuddyList.getInstance();
			PHost.key(Config.keyFire); // opens the group
			for (int i = 0; i < 5 && !p2.uri.equals(l.getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // the buddy's menu
			PHost.pick("查看资料");
			PHost.until(() -> ScreenController.state == 39);
			String t = ((TextIconItem) MainCanvas.getMainScreen().parent2.items[0]).text;
			assertTrue(t, t.contains("Peer2") && t.contains("你好") && t.contains("13900000002") && t.contains("女士"));
		} finally {
			PHost.server.stop();
		}
	}
}
