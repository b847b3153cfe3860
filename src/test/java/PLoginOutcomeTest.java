import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatSession;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;

/** Login outcomes after logon: the connection drops and P logs on again by itself (state 53), then the same number
 * logs on elsewhere and P, told so (BN 51), logs out (state 7). */
public class PLoginOutcomeTest {
	@Test
	public void reconnectsThenLoggedOnElsewhere() throws Exception {
		PServer.User me = PHost.start();
		try {
			PHost.until(() -> me.presence == 400);
			PHost.server.drop(me.number);
			PHost.until(() -> ChatSession.reconnecting && me.presence == 0);
			PHost.until(() -> !ChatSession.reconnecting && me.presence == 400);
			assertTrue(PHost.show(), MainCanvas.getMainScreen() instanceof MainMenuPage && ChatSession.getInstance().connected);

			new PHost.Peer(me.number);
			PHost.until(() -> ScreenController.state == 7);
			assertTrue(PHost.alerts.toString(), PHost.alerts.toString().contains("已在其他地方登录"));
		} finally {
			PHost.server.stop();
		}
	}
}
