import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: my status - the main page's menu, my status, busy, OK; the stand-in stores 600 and the second user (who has
 * P's user as a buddy) receives the presence push. */
public class PPresenceTest {
	@Test
	public void setsOwnPresence() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			PHost.Peer peer = PHost.Peer.watching(me, "13900000002");

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("我的状态");
			PHost.until(() -> ScreenController.state == 18);
			PHost.pick("忙碌");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> me.presence == 600 && ScreenController.state == 11);
			PHost.until(() -> new String(peer.got.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u0084600\u0000"));
		} finally {
			PHost.server.stop();
		}
	}
}
