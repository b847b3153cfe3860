import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.ChatSession;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.T9TextField;

/** Job: own profile - menu, settings, personal settings, my info: the form shows the stored nickname and mood phrase;
 * both edited and saved, the stand-in stores them and P shows them (the form opened again). */
public class PProfileTest {
	/** Moves down the form to item i, opens its editor and types text. */
	static void edit(int i, String text) throws Exception {
		for (int k = 0; k < 20 && !MainCanvas.getTopScreen().parent2.items[i].selected; k++) PHost.key(Config.keyCodeDown);
		PHost.key('4');
		PHost.type(text);
	}

	static String field(int i) {
		return ((T9TextField) MainCanvas.getTopScreen().parent2.items[i]).getText();
	}

	static void open() throws Exception {
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("设置");
		PHost.until(() -> ScreenController.state == 48);
		PHost.pick("个人设置");
		PHost.until(() -> ScreenController.state == 49);
		PHost.pick("个人资料");
		PHost.until(() -> ScreenController.state == 21);
	}

	@Test
	public void editsOwnProfile() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(PHost.server.user("13900000002").uri) != null);
			open();
			assertEquals("Me", field(9));
			assertEquals("", field(16)); // no birthday yet: a check box comes before it
			edit(9, "新我");
			edit(16, "很开心");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> PHost.alerts.contains("修改个人资料成功"));
			assertEquals("新我", me.nickname);
			assertEquals("很开心", me.impresa);
			assertEquals("新我", ChatSession.selfProfile.name);
			PHost.display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, PHost.display().getCurrent()); // the user closes the alert
			PHost.until(() -> ScreenController.state == 11 && PHost.display().getCurrent() == MainCanvas.instance);
			open();
			assertEquals("新我", field(9));
			assertEquals("很开心", field(16));
		} finally {
			PHost.server.stop();
		}
	}
}
