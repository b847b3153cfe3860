import org.junit.Test;

import unnamed.BuddyList;

/** Job: re-inviting a buddy who has not answered yet (its menu, re-invite): the stand-in asks the other user again. */
public class PReinviteTest {
	@Test
	public void reinvitesPendingBuddy() throws Exception {
		String p3 = "sip:100003@prinofen.com.cn;p=3";
		PBuddyManageTest.start(p3, 0, 0); // asked, not answered
		try {
			PHost.Peer peer = new PHost.Peer("13900000003");
			PBuddyManageTest.menu(BuddyList.getInstance(), p3, 1, "重新邀请");
			PHost.until(() -> peer.got("AddBuddyApplication") && PHost.alerts.contains("添加好友成功。"));
		} finally {
			PHost.server.stop();
		}
	}
}
