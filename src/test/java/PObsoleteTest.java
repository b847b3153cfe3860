import org.junit.Test;
import org.microemu.MIDletBridge;

import com.prinofen.ui.PrinofenMIDlet;

import pserver.PServer;
import unnamed.Config;
import unnamed.ScreenController;

/** Logon answered 409: P tells that its version may no longer be used (state 74), offering download or quit. */
public class PObsoleteTest {
	@Test
	public void obsoleteClientQuits() throws Exception {
		PServer server = PHost.serve();
		try {
			server.register("13800000001").nickname = "Me";
			server.logonStatus = 409;
			PHost.launch();
			PHost.until(() -> ScreenController.state == 74 && PHost.show().contains("[下载, 退出]"));
			PrinofenMIDlet p = PrinofenMIDlet.instance;
			PHost.key(Config.keySoftRight); // quit
			PHost.until(() -> MIDletBridge.getCurrentMIDlet() != p);
		} finally {
			server.stop();
		}
	}
}
