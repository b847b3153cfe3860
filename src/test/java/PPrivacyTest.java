import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.rms.RecordStore;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.CheckBox;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.RadioItem;
import unnamed.ScreenController;

/** Jobs: menu, settings, system settings - privacy and the SMS setting (read at logon from what the stand-in keeps,
 * changed and confirmed, stored there and shown again), clear local cache; menu, display mode - by online status. */
public class PPrivacyTest {
	static void open(String entry, int state) throws Exception {
		PHost.until(() -> ScreenController.state == 11 && PHost.display().getCurrent() == MainCanvas.instance); // any alert gone
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("设置");
		PHost.until(() -> ScreenController.state == 48);
		PHost.pick("系统设置");
		PHost.until(() -> ScreenController.state == 45);
		PHost.pick(entry);
		PHost.until(() -> ScreenController.state == state);
	}

	static boolean checked(int i) {
		Object o = MainCanvas.getTopScreen().parent2.items[i];
		return o instanceof CheckBox ? ((CheckBox) o).checked : ((RadioItem) o).checked;
	}

	/** Privacy: "refuse strangers" comes ticked from the logon (S N 79); cleared and confirmed (S N 81). SMS setting:
	 * "never by SMS" comes from the logon; "by SMS" confirmed (S N 58), the status stays online. */
	@Test
	public void keepsSettings() throws Exception {
		PServer.User me = PHost.startWith(u -> {
			u.permissions.put("contact", "0");
			u.smsSetting = "36500.00:00:00";
		});
		try {
			open("权限设置", 51);
			assertTrue(checked(0));
			PHost.key(Config.keyFire); // clears the focused box
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> "1".equals(me.permissions.get("contact")) && PHost.alerts.contains("设置已保存。"));
			open("权限设置", 51);
			assertFalse(checked(0));
			PHost.key(Config.keySoftRight); // cancel

			PHost.until(() -> me.presence == 400);
			open("离线消息设置", 36);
			assertTrue(checked(1));
			PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // picks the option and confirms
			PHost.until(() -> "00:00:00".equals(me.smsSetting) && PHost.alerts.contains("离线消息设置已保存。"));
			assertEquals(400, me.presence);
			open("离线消息设置", 36);
			assertTrue(checked(2) && !checked(1));
			PHost.key(Config.keySoftRight); // cancel

			assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("SystemConfig"));
			open("清除本地缓存", 45);
			PHost.until(() -> PHost.alerts.contains("本地缓存清除成功") && PHost.display().getCurrent() == MainCanvas.instance);
			assertNull(RecordStore.listRecordStores());
			PHost.key(Config.keySoftRight); // cancel
			PHost.until(() -> ScreenController.state == 48);
			PHost.key(Config.keySoftRight); // cancel
			PHost.until(() -> ScreenController.state == 11 && PHost.display().getCurrent() == MainCanvas.instance);

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("显示方式");
			PHost.until(() -> ScreenController.state == 33);
			assertTrue(checked(0));
			PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // picks the option and confirms
			PHost.until(() -> ScreenController.state == 11 && BuddyList.getInstance().viewMode == 1);
			assertEquals("在线", BuddyList.getInstance().visibleBuddies[0].nickname); // the first of the status groups
		} finally {
			PHost.server.stop();
		}
	}
}
