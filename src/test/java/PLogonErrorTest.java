import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.SplashScreen;

/** Logon errors: 404 at logon makes P wait and start over from navigation (state 9); 403 then ends on the error
 * screen (state 4) that offers only quit, after the not-allowed alert. */
public class PLogonErrorTest {
	@Test
	public void retriesAfter404ThenStopsAt403() throws Exception {
		PServer server = PHost.serve();
		try {
			server.register("13800000001").nickname = "Me";
			server.logonStatus = 404;
			PHost.launch();
			PHost.until(() -> MainCanvas.getMainScreen() instanceof SplashScreen);
			Object first = MainCanvas.getMainScreen();
			PHost.watchAlerts();
			for (int i = 0; i < 300 && MainCanvas.getMainScreen() == first; i++) Thread.sleep(100); // 20 s, then state 9 again
			assertTrue(PHost.show(), ScreenController.state == 9 && MainCanvas.getMainScreen() instanceof SplashScreen && MainCanvas.getMainScreen() != first);
			server.logonStatus = 403;
			PHost.until(() -> ScreenController.state == 4 && PHost.show().contains("[退出]"));
			assertTrue(PHost.alerts.toString(), PHost.alerts.toString().contains("接入点不在允许范围内"));
		} finally {
			server.stop();
		}
	}
}
