import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Jobs on one buddy from its menu: local name of a buddy (S N 67) and of a mobile buddy (N 68). Its helpers start P
 * with contacts of each kind and select a buddy in a list. */
public class PBuddyManageTest {
	/** The buddy's menu, change local name, type it, OK: the stand-in stores it and the list shows it. */
	static void rename(BuddyList l, PServer.Buddy b, String name) throws Exception {
		menu(l, b.uri, 1, "修改本地昵称");
		PHost.until(() -> ScreenController.state == 30);
		PHost.key('4'); // the name field is selected: a key opens its editor
		PHost.type(name);
		PHost.key(Config.keySoftLeft); // OK
		PHost.until(() -> name.equals(b.localName) && name.equals(l.getBuddy(b.uri).getDisplayName()));
		assertEquals(11, ScreenController.state);
		PHost.until(() -> PHost.alerts.contains("修改好友名称成功。") && PHost.display().getCurrent() == unnamed.MainCanvas.instance);
	}

	/** As PHost.start, with lists 1 Friends and 2 Family, a buddy 13900000002 (Peer2) and these extra contacts (uri, kind, relation) in
	 * list 1. */
	static PServer.User start(Object... extra) throws Exception {
		PServer.User me = PHost.serve().register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		me.lists.put(2, "Family");
		PServer.User p2 = PHost.server.register("13900000002");
		p2.nickname = "Peer2";
		for (int i = -3; i < extra.length; i += 3) {
			PServer.Buddy b = new PServer.Buddy();
			b.uri = i < 0 ? p2.uri : (String) extra[i];
			b.kind = i < 0 ? 0 : (Integer) extra[i + 1];
			b.relation = i < 0 ? 1 : (Integer) extra[i + 2];
			b.lists = "1";
			me.buddies.put(b.uri, b);
		}
		PHost.launch();
		PHost.until(() -> ScreenController.state == 11 && unnamed.MainCanvas.getMainScreen() instanceof unnamed.MainMenuPage);
		PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(p2.uri) != null);
		PHost.watchAlerts();
		return me;
	}

	/** Moves through the list to this buddy under the list of this id (opening that list) and opens the buddy's menu at this entry. */
	static void menu(BuddyList l, String uri, int list, String entry) throws Exception {
		for (int i = 0, dir = Config.keyCodeDown; i < 40 && !(l.getSelectedBuddy() != null && uri.equals(l.getSelectedBuddy().uri) && l.getGroupHeaderBuddy().groupType == list); i++) {
			int[] head = (int[]) ((java.util.Vector) l.rows.elementAt(l.selectedRow)).elementAt(0);
			int at = l.selectedRow * 100 + l.selectedCol;
			if (l.selectedCol == 0 && head[5] == 0 && l.getGroupHeaderBuddy().groupType == list) {
				PHost.key(Config.keyFire); // opens the list
				dir = Config.keyCodeDown;
			} else {
				PHost.key(dir);
				if (at == l.selectedRow * 100 + l.selectedCol) dir = Config.keyCodeUp; // at the end: back up
			}
		}
		assertEquals(uri, l.getSelectedBuddy().uri);
		PHost.key(Config.keyFire); // the buddy's menu
		PHost.pick(entry);
	}

	@Test
	public void setsLocalNames() throws Exception {
		PServer.User me = start("tel:13700000005", 1, 1);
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
