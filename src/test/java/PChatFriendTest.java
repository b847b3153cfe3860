import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.ChatSession;
import unnamed.Config;
import unnamed.ScreenController;

/** Jobs: a chat friend added as a buddy (its menu, add as buddy, confirm, choose the list, OK: S N 63), and the blacklist
 * screen (menu, buddy management, blacklist: a buddy blocked from its menu is listed, checked and removed, N 77). */
public class PChatFriendTest {
	@Test
	public void addsChatFriendAndUnblocks() throws Exception {
		String chat = "sip:100003@prinofen.com.cn;p=3", p2 = "sip:100002@prinofen.com.cn;p=2";
		PServer.User me = PBuddyManageTest.start(chat, 2, 1);
		try {
			PHost.Peer peer = new PHost.Peer("13900000003");
			BuddyList l = BuddyList.getInstance();
			PBuddyManageTest.menu(l, chat, -1, "加为好友");
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> ScreenController.state == 32);
			PHost.key(Config.keySoftLeft); // OK: to the list shown
			PHost.until(() -> me.buddies.get(chat).kind == 0 && peer.got("AddBuddyApplication") && PMoveBuddyTest.shown(l, chat, 1) && !PMoveBuddyTest.shown(l, chat, -1));
			PHost.until(() -> PHost.display().getCurrent() == unnamed.MainCanvas.instance);

			PBuddyManageTest.menu(l, p2, 1, "加入/移出黑名单");
			PHost.until(() -> me.blacklist.contains(p2) && ChatSession.cache.containsKey(p2));
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("好友管理");
			PHost.until(() -> ScreenController.state == 46);
			PHost.pick("黑名单管理");
			PHost.until(() -> ScreenController.state == 31);
			PHost.key(Config.keyFire); // checks the first blocked user
			PHost.key(Config.keySoftLeft); // remove from blacklist
			PHost.until(() -> me.blacklist.isEmpty() && !ChatSession.cache.containsKey(p2) && !l.getBuddy(p2).isVisible);
		} finally {
			PHost.server.stop();
		}
	}
}
