import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: a user who never set a nickname signs in: P shows the personal info form first (with the score), keeps it up
 * while the nickname is empty, and saves the nickname typed there, then shows its main screen. */
public class PNoNicknameTest {
	@Test
	public void asksForANicknameFirst() throws Exception {
		PServer.User me = PHost.serve().register("13800000001");
		try {
			PHost.launch();
			PHost.until(() -> ScreenController.state == 21 && MainCanvas.getMainScreen() instanceof unnamed.MainScreen && ((unnamed.MainScreen) MainCanvas.getMainScreen()).key == 21); // the state is set before its screen is built
			PHost.watchAlerts();
			assertEquals("", PProfileTest.field(9));
			assertTrue(Arrays.stream(MainCanvas.getTopScreen().parent2.items).anyMatch(i -> i instanceof TextIconItem && "经验值： 0".equals(((TextIconItem) i).text)));
			PHost.key(Config.keySoftRight); // cancel, with no nickname
			PHost.until(() -> PHost.alerts.contains("请先设置您的昵称。"));
			PHost.display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, PHost.display().getCurrent());
			PHost.until(() -> PHost.display().getCurrent() == MainCanvas.instance && ScreenController.state == 21);
			PProfileTest.edit(9, "新我");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> "新我".equals(me.nickname) && ScreenController.state == 11);
		} finally {
			PHost.server.stop();
		}
	}
}
