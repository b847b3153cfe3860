import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.WelcomeScreen;

/** Logon answered 500: the error screen (state 4) offers a connection test, which shows the welcome screen (state 80)
 * with each server's result: navigation, SSIC and the main server are reached. */
public class PWelcomeTest {
	@Test
	public void connectionTestFromErrorScreen() throws Exception {
		PServer server = PHost.serve();
		try {
			server.register("13800000001").nickname = "Me";
			server.logonStatus = 500;
			PHost.launch();
			PHost.until(() -> ScreenController.state == 4 && PHost.show().contains("[重新登录, 连接测试, 退出]"));
			PHost.until(() -> PHost.display().getCurrent() instanceof Alert); // the logon failure
			PHost.display().commandAction(Alert.DISMISS_COMMAND, PHost.display().getCurrent()); // its soft key
			PHost.until(() -> PHost.display().getCurrent() == MainCanvas.instance);
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("连接测试");
			PHost.until(() -> ScreenController.state == 80 && MainCanvas.getMainScreen() instanceof WelcomeScreen
					&& Arrays.asList(((WelcomeScreen) MainCanvas.getMainScreen()).lines).contains("连接主服务器:成功！"));
			assertEquals("连接导航服务器：成功!", ((WelcomeScreen) MainCanvas.getMainScreen()).lines[1]);
		} finally {
			server.stop();
		}
	}
}
