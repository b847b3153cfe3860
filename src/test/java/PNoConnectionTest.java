import org.junit.Test;

import pserver.PServer;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** The socket connection is refused after navigation and sign-in over HTTP: P shows the connection error screen
 * (state 4) saying the network is unavailable, with relogin, connection test and quit. */
public class PNoConnectionTest {
	@Test
	public void refusedSocketShowsNetworkUnavailable() throws Exception {
		PServer server = PHost.serve();
		try {
			server.register("13800000001").nickname = "Me";
			PHost.sp = PHost.freePort(); // nothing listens there
			PHost.launch();
			PHost.until(() -> ScreenController.state == 4 && PHost.show().contains("[重新登录, 连接测试, 退出]") && MainCanvas.getMainScreen().parent2.items[0] instanceof TextIconItem
					&& ((TextIconItem) MainCanvas.getMainScreen().parent2.items[0]).text.startsWith("当前网络不可用。"));
		} finally {
			server.stop();
		}
	}
}
