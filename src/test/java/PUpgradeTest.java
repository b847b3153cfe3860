import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;

/** Login outcome: the navigation reply names a newer client that this one may skip (state 8); continue logs on. */
public class PUpgradeTest {
	@Test
	public void upgradeOfferedThenContinue() throws Exception {
		PServer server = PHost.serve();
		try {
			PServer.User me = server.register("13800000001");
			me.nickname = "Me";
			server.version = "2.3.0";
			server.compatible = "2.2.0.1"; // longer than the built-in "2.2.0": compared field by field, no crash
			PHost.launch();
			PHost.until(() -> ScreenController.state == 8 && PHost.show().contains("[免费下载, 继续使用]"));
			PHost.key(Config.keySoftRight); // continue with this version
			PHost.until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage && me.presence == 400);
		} finally {
			server.stop();
		}
	}
}
