import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.CheckBox;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;

/** Job: a buddy's permissions from its menu: read from the stand-in (S N 80), one changed and saved (N 82); the saved
 * values come back when the screen opens again. */
public class PPermissionTest {
	static void open(BuddyList l, String uri) throws Exception {
		PBuddyManageTest.menu(l, uri, 1, "设置好友权限");
		PHost.until(() -> ScreenController.state == 101);
	}

	static boolean box(int i) {
		return ((CheckBox) MainCanvas.getTopScreen().parent2.items[i]).checked;
	}

	@Test
	public void setsPermissions() throws Exception {
		PServer.User me = PBuddyManageTest.start();
		try {
			PServer.Buddy p2 = me.buddies.get(PHost.server.user("13900000002").uri);
			p2.permission = "ivr=4;identity=0;phone=0;email=0;birthday=1;presence=1";
			BuddyList l = BuddyList.getInstance();
			open(l, p2.uri);
			assertFalse(box(0));
			assertTrue(box(1));
			PHost.key(Config.keyFire); // checks the first box: my number and name
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> "identity=1;birthday=1;presence=1;ivr=4".equals(p2.permission) && ScreenController.state == 11);
			p2.permission = p2.permission.replace("birthday=1", "birthday=0");
			open(l, p2.uri);
			assertTrue(box(0));
			assertFalse(box(1));
			assertTrue(box(2));
		} finally {
			PHost.server.stop();
		}
	}
}
