import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.ScreenController;

/** Logon errors: 404 at logon makes P wait and start over from navigation (state 9); 403 then ends on the error
 * screen (state 4) that offers only quit, after the not-allowed alert. */
public class PLogonErrorTest {
	@Test
	public void retriesAfter404ThenStopsAt403() throws Exception {
		PServer server = PHost.serve();
		try {
			PServer.User me = server.register("13800000001");
			me.nickname = "Me";
			String c0 = me.credential;
			server.logonStatus = 404;
			PHost.launch();
			PHost.until(() -> !java.util.Objects.equals(me.credential, c0)); // signed in; its logon gets the 404
			String c1 = me.credential;
			PHost.watchAlerts();
			Thread.sleep(5000); // P waits 20 s after the 404, then starts over from navigation (state 9)
			server.logonStatus = 403;
			for (int i = 0; i < 300 && me.credential.equals(c1); i++) Thread.sleep(100); // signed in again
			assertNotEquals(c1, me.credential);
			PHost.until(() -> ScreenController.state == 4 && PHost.show().contains("[退出]"));
			PHost.until(() -> PHost.alerts.toString().contains("接入点不在允许范围内")); // its alert is posted to the UI as state 4 is set: it may come after
		} finally {
			server.stop();
		}
	}
}
