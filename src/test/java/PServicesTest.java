import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.prinofen.ui.PrinofenMIDlet;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: my services - menu, settings, personal settings, my services (friend matching offered to every user): matching
 * opened through its fee confirmation (S N 49), then closed (S N 50), each shown by the stand-in's push; then the
 * service itself unsubscribed (S N 48): the stand-in drops the user and P ends. */
public class PServicesTest {
	static void open() throws Exception {
		PHost.until(() -> ScreenController.state == 11);
		if (PHost.display().getCurrent() instanceof Alert) // the user closes the alert
			PHost.display().commandAction(Alert.DISMISS_COMMAND, PHost.display().getCurrent());
		PHost.until(() -> ScreenController.state == 11 && PHost.display().getCurrent() == MainCanvas.instance);
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("设置");
		PHost.until(() -> ScreenController.state == 48);
		PHost.pick("个人设置");
		PHost.until(() -> ScreenController.state == 49);
		PHost.pick("我的服务");
		PHost.until(() -> ScreenController.state == 25);
	}

	static String text(int i) {
		return ((TextIconItem) MainCanvas.getMainScreen().parent2.items[i]).text;
	}

	/** Picks the service screen's option (FIRE on it confirms) and OK in the dialog that asks. */
	static void choose(String option) throws Exception {
		PHost.pick(option);
		PHost.until(() -> MainCanvas.getOverlay() != null);
		PHost.key(Config.keySoftLeft); // OK
	}

	@Test
	public void switchesServices() throws Exception {
		PServer.User me = PHost.startWith(u -> {
			PHost.server.searchService = "1";
			PHost.server.fees.put("FriendMatching", "5元/月");
		});
		try {
			open();
			assertTrue(text(0), text(0).contains("速配交友服务  未开通"));
			choose("开通速配交友");
			PHost.until(() -> ScreenController.state == 26); // the fee, from the stand-in
			assertTrue(text(0), text(0).contains("5元/月"));
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> me.services.contains("FriendMatching") && PHost.alerts.contains("您的请求已提交，请等待处理结果。"));
			open();
			PHost.until(() -> text(0).contains("速配交友服务  已开通"));

			choose("退订速配交友");
			PHost.until(() -> me.services.isEmpty());
			open();
			PHost.until(() -> text(0).contains("速配交友服务  未开通"));

			PrinofenMIDlet p = PrinofenMIDlet.instance;
			choose("退订Prinofen");
			PHost.until(() -> PHost.server.user("13800000001") == null && PHost.alerts.contains("您已成功退订Prinofen。"));
			PHost.until(() -> MIDletBridge.getCurrentMIDlet() != p);
		} finally {
			PHost.server.stop();
		}
	}
}
