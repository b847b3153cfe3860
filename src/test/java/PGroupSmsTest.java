import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: group SMS (conversation management, group SMS, two buddies picked, one online, one not): one SMS per recipient. */
public class PGroupSmsTest {
	@Test
	public void smsToEachPicked() throws Exception {
		PServer.User me = PHost.start("13900000002", "13900000003");
		try {
			PHost.Peer p2 = new PHost.Peer("13900000002");
			p2.presence(400);
			PHost.until(() -> unnamed.BuddyList.getInstance().getBuddy(p2.u.uri).getStatusGroup() > 0);
			PHost.key(Config.keySoftLeft);
			PHost.pick("会话管理");
			PHost.until(() -> ScreenController.state == 47);
			PHost.pick("群发短信");
			PHost.until(() -> ScreenController.state == 22);
			for (int i = 0; i < 2; i++) {
				PHost.key(Config.keyCodeDown);
				PHost.key(Config.keyFire); // ticks the buddy
			}
			PHost.key(Config.keySoftLeft);
			PHost.pick("确定");
			PHost.until(() -> ScreenController.state == 73);
			PHost.key('4');
			PHost.type("to everyone");
			PHost.key(Config.keyFire);
			PHost.until(() -> me.sms.size() == 2 && p2.got("to everyone"));
			assertEquals(PHost.server.user("13900000003").uri, me.sms.get(0)[1].equals(p2.u.uri) ? me.sms.get(1)[1] : me.sms.get(0)[1]);
		} finally {
			PHost.server.stop();
		}
	}
}
