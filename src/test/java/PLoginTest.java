import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatSession;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;

/** Program P, started in MicroEmulator with the suite JAD's properties, goes through navigation, SSIC sign-in, the
 * service opening (106) its handset's number needs on a fresh stand-in (stubs/java/pserver), and the socket logon,
 * and reaches its main screen with the contact list loaded (under the personal info form a new user fills in first). */
public class PLoginTest {
	@Test
	public void registersLogsOnAndShowsMainScreen() throws Exception {
		PServer server = PHost.serve();
		try {
			PHost.launch();

			// the number is not signed up yet: error screen 404 with "open the service" (key 1), then the fee confirmation (key 1)
			for (int i = 0; i < 100 && ScreenController.state != 4; i++) Thread.sleep(100);
			assertEquals(4, ScreenController.state);
			assertNull(server.user("13800000001"));
			Thread.sleep(300);
			((unnamed.MainScreen) MainCanvas.getMainScreen()).onPointer(0, 1);
			for (int i = 0; i < 100 && !(ScreenController.state == 1 && MainCanvas.getMainScreen() instanceof unnamed.MainScreen); i++) Thread.sleep(100);
			assertEquals(1, ScreenController.state);
			Thread.sleep(300);
			((unnamed.MainScreen) MainCanvas.getMainScreen()).onPointer(0, 1);

			for (int i = 0; i < 200 && ScreenController.state != 21; i++) Thread.sleep(100);
			assertEquals(21, ScreenController.state); // no nickname yet: the personal info form comes first (PNoNicknameTest)
			assertTrue(MainMenuPage.getInstance() != null);
			assertTrue(ChatSession.getInstance().connected);
			PServer.User me = server.user("13800000001");
			assertNotNull(me);
			assertEquals(me.uri, ChatSession.currentUri);
			for (int i = 0; i < 50 && server.user("13800000001").presence != 400; i++) Thread.sleep(100);
			assertEquals(400, me.presence); // the client's SetPresence after its contact list
		} finally {
			server.stop();
		}
	}
}
