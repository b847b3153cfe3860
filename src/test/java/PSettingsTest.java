import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.CheckBox;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;

/** Job: sound settings - menu, settings, system settings, alert sounds: the "buddy comes online" box is ticked and
 * confirmed; the record store keeps it (sound_set record 2) and the screen opened again shows it ticked. */
public class PSettingsTest {
	static CheckBox box(int i) {
		return (CheckBox) MainCanvas.getTopScreen().parent2.items[i];
	}

	static void open() throws Exception {
		PHost.key(Config.keySoftLeft); // the menu
		PHost.pick("设置");
		PHost.until(() -> ScreenController.state == 48);
		PHost.pick("系统设置");
		PHost.until(() -> ScreenController.state == 45);
		PHost.pick("提示音设置");
		PHost.until(() -> ScreenController.state == 37);
	}

	@Test
	public void keepsSoundSettings() throws Exception {
		PHost.start();
		try {
			open();
			assertFalse(box(1).checked);
			assertTrue(box(2).checked);
			PHost.key(Config.keyFire); // ticks the focused first box
			assertTrue(box(1).checked);
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> ScreenController.state == 11);
			RecordStore rs = RecordStore.openRecordStore("sound_set", false);
			assertEquals(1, rs.getRecord(2)[0]);
			assertEquals(1, rs.getRecord(1)[0]);
			rs.closeRecordStore();
			open();
			assertTrue(box(1).checked);
			assertTrue(box(2).checked);
		} finally {
			PHost.server.stop();
		}
	}
}
