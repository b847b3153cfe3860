import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: help - menu, help: use, IM fees and matching fees (the stand-in's fee text for each service, HTTP ?T=FeeText
 * through NaviConnectionHandler), about; each shows its text and its back key returns to the help menu. */
public class PHelpTest {
	static String open(String entry, int state) throws Exception {
		PHost.pick(entry);
		PHost.until(() -> ScreenController.state == state);
		String t = ((TextIconItem) MainCanvas.getMainScreen().parent2.items[0]).text;
		PHost.key(Config.keySoftRight); // back
		PHost.until(() -> ScreenController.state == 40);
		return t;
	}

	@Test
	public void showsHelp() throws Exception {
		PHost.start();
		try {
			PHost.server.fees.put("Imps", "IM 0元");
			PHost.server.fees.put("FriendMatching", "速配 5元/月");
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("帮助");
			PHost.until(() -> ScreenController.state == 40);
			assertTrue(open("使用帮助", 41).startsWith("1. 登录后"));
			assertEquals("IM 0元", open("Prinofen服务说明", 42));
			assertEquals("速配 5元/月", open("速配交友说明", 55));
			assertTrue(open("关于", 43).contains("2.2.0"));
		} finally {
			PHost.server.stop();
		}
	}
}
