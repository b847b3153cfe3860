import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Config;

/** Job: forced SMS from the chat's menu: the next message goes to the buddy as SMS (N 84). */
public class PForcedSmsTest {
	@Test
	public void forcedSmsInAChat() throws Exception {
		PHost.Peer peer = PChatMoreTest.chat();
		try {
			PHost.key(Config.keySoftLeft);
			PHost.pick("强制短信");
			PHost.key('4');
			PHost.type("by sms");
			PHost.key(Config.keyFire); // sends
			PHost.until(() -> peer.got("by sms"));
			assertEquals(peer.u.uri, PHost.server.user("13800000001").sms.get(0)[1]); // it went as SMS (N 84)
		} finally {
			PHost.server.stop();
		}
	}
}
