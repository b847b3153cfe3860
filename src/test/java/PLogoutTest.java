import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.prinofen.ui.PrinofenMIDlet;

import pserver.PServer;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: log out (menu, log out, confirm): P unregisters, the second user sees it go offline, and P shows its logged-out
 * main page (state 7); there the right soft key (quit), confirmed, ends the MIDlet. */
public class PLogoutTest {
	@Test
	public void logsOutThenQuits() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			PHost.Peer peer = PHost.Peer.watching(me, "13900000002");

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("注销");
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> ScreenController.state == 7 && me.presence == 0);
			assertFalse(unnamed.ChatSession.reconnecting); // the line closing at logout is not taken for a drop
			PHost.until(() -> new String(peer.got.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u00840\u0000"));
			PrinofenMIDlet p = PrinofenMIDlet.instance;
			assertSame(p, MIDletBridge.getCurrentMIDlet());

			PHost.key(Config.keySoftRight); // quit
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> MIDletBridge.getCurrentMIDlet() != p);
		} finally {
			PHost.server.stop();
		}
	}
}
