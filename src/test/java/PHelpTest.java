import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: help - menu, help: use, IM fees and matching fees (the stand-in's fee text for the service, HTTP ?T=FeeText
 * through NaviConnectionHandler), about; each screen shows its text and its back key returns to the help menu. */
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
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("帮助");
			PHost.until(() -> ScreenController.state == 40);
			System.err.println("DBG use " + open("使用帮助", 41));
			System.err.println("DBG imps " + open("Prinofen服务说明", 42));
			System.err.println("DBG fm " + open("速配交友说明", 55));
			System.err.println("DBG about " + open("关于", 43));
		} finally {
			PHost.server.stop();
		}
	}
}
