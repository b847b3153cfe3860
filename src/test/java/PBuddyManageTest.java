import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Jobs on one buddy from its menu: local name of a buddy (S N 67) and of a mobile buddy (N 68). */
public class PBuddyManageTest {
	/** The buddy's menu, change local name, type it, OK: the stand-in stores it and the list shows it. */
	static void rename(BuddyList l, PServer.Buddy b, String name) throws Exception {
		PBlockTest.menu(l, b.uri, "修改本地昵称");
		PHost.until(() -> ScreenController.state == 30);
		PHost.key('4'); // the name field is selected: a key opens its editor
		PHost.type(name);
		PHost.key(Config.keySoftLeft); // OK
		PHost.until(() -> name.equals(b.localName) && name.equals(l.getBuddy(b.uri).getDisplayName()));
		assertEquals(11, ScreenController.state);
		PHost.until(() -> PHost.alerts.contains("修改好友名称成功。") && PHost.display().getCurrent() == unnamed.MainCanvas.instance);
	}

	/** As PHost.start, with a buddy 13900000002 (Peer2) and these extra contacts (uri, kind) in list 1; opens the group. */
	static PServer.User start(Object... extra) throws Exception {
		PServer.User me = PHost.serve().register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		PServer.User p2 = PHost.server.register("13900000002");
		p2.nickname = "Peer2";
		for (int i = -2; i < extra.length; i += 2) {
			PServer.Buddy b = new PServer.Buddy();
			b.uri = i < 0 ? p2.uri : (String) extra[i];
			b.kind = i < 0 ? 0 : (Integer) extra[i + 1];
			b.lists = "1";
			me.buddies.put(b.uri, b);
		}
		PHost.launch();
		PHost.until(() -> ScreenController.state == 11 && unnamed.MainCanvas.getMainScreen() instanceof unnamed.MainMenuPage);
		PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(p2.uri) != null);
		PHost.watchAlerts();
		PHost.key(Config.keyFire); // opens the group
		return me;
	}

	@Test
	public void setsLocalNames() throws Exception {
		PServer.User me = start("tel:13700000005", 1);
		try {
			BuddyList l = BuddyList.getInstance();
			PServer.Buddy p2 = me.buddies.get(PHost.server.user("13900000002").uri), mob = me.buddies.get("tel:13700000005");
			rename(l, p2, "老王");
			rename(l, mob, "小李");
		} finally {
			PHost.server.stop();
		}
	}
}
