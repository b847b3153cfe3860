import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;
import unnamed.T9TextField;

/** Groups: search by keyword (state 58, S N 96) lists the stand-in's matching groups (state 59); joining an open group
 * adds it to the tab at once, applying to one that asks for approval (state 60, S N 99) leaves it waiting, and asking
 * again offers to re-apply until the group approves it (BN 113); a deleted group (BN 113) and one quit (S N 102) leave the tab. */
public class PGroupSearchTest {
	static void search(String keyword) throws Exception {
		PHost.key(Config.keySoftRight); // the tab's right soft key: search
		PHost.until(() -> ScreenController.state == 58);
		while (!(MainCanvas.getMainScreen().parent2.getSelectedItem() instanceof T9TextField)) PHost.key(Config.keyCodeDown);
		PHost.key('4'); // a key on the keyword field opens the editor
		PHost.type(keyword);
		PHost.key(Config.keySoftLeft); // OK
		PHost.until(() -> ScreenController.state == 59 && PHost.display().getCurrent() == MainCanvas.instance); // after the "takes a while" notice
	}

	/** Closes the alert on show with its soft key. */
	static void dismiss() throws Exception {
		PHost.until(() -> PHost.display().getCurrent() instanceof Alert);
		PHost.display().commandAction(Alert.DISMISS_COMMAND, PHost.display().getCurrent());
		PHost.until(() -> PHost.display().getCurrent() == MainCanvas.instance);
	}

	@Test
	public void searchJoinApplyQuit() throws Exception {
		try {
			PServer.Group mine = PGroupTest.startInGroup();
			PServer.Group open = PHost.server.group("读书俱乐部", 201, "13900000003");
			PServer.Group closed = PHost.server.group("读书之家", 101, "13900000004");
			closed.verify = 3;
			PHost.server.group("音乐之声", 201, "13900000005");
			String me = PHost.server.user("13800000001").uri;
			PHost.key(Config.keyCodeRight); // the groups tab
			PHost.until(() -> PGroupTest.groupTab().equals("读书会(1/2)\n"));

			search("读书");
			assertEquals(3, MainCanvas.getMainScreen().parent2.count);
			PHost.key(Config.keyCodeDown); // 读书俱乐部
			PHost.key(Config.keySoftLeft);
			PHost.pick("加入群组");
			PHost.until(() -> PGroupTest.groupTab().contains("读书俱乐部") && open.members.get(me) == 1);
			PHost.until(() -> PHost.alerts.toString().contains("欢迎加入群:读书俱乐部"));
			dismiss();

			PHost.key(Config.keyCodeDown); // 读书之家
			PHost.key(Config.keySoftLeft);
			PHost.pick("加入群组");
			PHost.until(() -> ScreenController.state == 60);
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> PGroupTest.groupTab().contains("TG3000003") && closed.members.get(me) == 3); // listed by number while waiting
			PHost.key(Config.keySoftLeft);
			PHost.pick("加入群组");
			PHost.until(() -> MainCanvas.getOverlay() instanceof unnamed.PagedChoiceForm); // re-apply?
			PHost.key(Config.keySoftLeft);
			PHost.until(() -> ScreenController.state == 60);
			PHost.key(Config.keySoftRight); // cancel: back to the results
			PHost.until(() -> ScreenController.state == 59);
			PHost.key(Config.keySoftRight); // close
			PHost.until(() -> ScreenController.state == 11);
			PHost.server.approve(closed, "13800000001"); // the group's administrator lets me in (BN 113)
			PHost.until(() -> PGroupTest.groupTab().contains("读书之家(1/2)"));
			PHost.until(() -> PHost.alerts.toString().contains("欢迎加入群:读书之家(TG3000003)")); // its details come first
			dismiss();
			PHost.server.delete(open); // deleted by its owner (BN 113)
			PHost.until(() -> !PGroupTest.groupTab().contains("读书俱乐部") && PHost.alerts.toString().contains("读书俱乐部(TG3000002)已经被删除！"));
			dismiss();

			while (MainMenuPage.getInstance().tabs[2].getSelectedIndex() != 0) PHost.key(Config.keyCodeUp); // 读书会, the first row: quit it
			PHost.key(Config.keySoftLeft);
			PHost.pick("退出该群");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> !PGroupTest.groupTab().contains("读书会") && !mine.members.containsKey(me));
		} finally {
			PHost.server.stop();
		}
	}
}
