import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;

/** Job: the blacklist - the buddy's menu, add to/remove from blacklist: the stand-in stores the blocked uri and P
 * marks the buddy blocked (its menu then offers unblocking); unblock, and the stand-in drops the uri. */
public class PBlockTest {
	static void menu(BuddyList l, String uri, String entry) throws Exception {
		for (int i = 0; i < 5 && !uri.equals(l.getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
		PHost.key(Config.keyFire); // the buddy's menu
		PHost.pick(entry);
	}

	@Test
	public void blocksAndUnblocks() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			String p2 = PHost.server.user("13900000002").uri;
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(p2) != null);
			BuddyList l = BuddyList.getInstance();
			PHost.key(Config.keyFire); // opens the group
			menu(l, p2, "加入/移出黑名单");
			PHost.until(() -> me.blacklist.contains(p2) && l.getBuddy(p2).isVisible);
			menu(l, p2, "解除屏蔽");
			PHost.until(() -> !me.blacklist.contains(p2) && !l.getBuddy(p2).isVisible);
		} finally {
			PHost.server.stop();
		}
	}
}
