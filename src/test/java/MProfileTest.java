import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Own profile (UUP), my status (type 14), settings: notice flags in the record store and the
 * friend-add policy (type 16, answered by type 20). */
public class MProfileTest {
	static final String S2 = MPeer.S2;

	@Test
	public void editsProfileStatusAndSettings() throws Exception {
		MHost.serve();
		MPeer me = new MPeer("13800000001", "Alice"), bob = new MPeer("13900000002", "Bob");
		me.send(16, "1");
		bob.send(16, "1");
		me.request("AC" + S2 + "M" + S2 + bob.number);
		bob.request("AC" + S2 + "M" + S2 + me.number); // Bob hears of Alice's changes
		me.send(7, "");
		MHost.start(me.number);
		MHost.waitMain();
		MHost.key(-6);
		MHost.select("本人资料");
		MHost.waitText("本人资料|昵称：Alice");
		((TextField) MHost.item(0)).setString("Alicia");
		((TextField) MHost.item(1)).setString("sunny");
		((TextField) MHost.item(4)).setString("a@example.com");
		MHost.command("保存"); // UUP
		assertTrue(bob.await(12, "Alicia").contains("sunny"));
		MHost.key(-6);
		MHost.select("本人资料");
		MHost.waitText("昵称：Alicia|心情短语：sunny");
		MHost.home();

		MHost.tap(80, MainScreen.canvasHeight - 10); // my status
		MHost.waitFor("我的状态");
		MHost.select("忙碌"); // type 14
		bob.await(12, MPeer.S3 + "600" + MPeer.S3);
		MHost.until(() -> "600".equals(MMIDlet.userProfile.accountType));
		MHost.tap(80, MainScreen.canvasHeight - 10);
		MHost.select("隐身");
		bob.await(12, MPeer.S3 + "0" + MPeer.S3 + "0" + MPeer.S3);
		MHost.until(() -> "0".equals(MMIDlet.userProfile.accountType));

		MHost.tap(110, MainScreen.canvasHeight - 10); // settings
		MHost.waitFor("系统设定");
		((ChoiceGroup) MHost.item(0)).setSelectedFlags(new boolean[] { false, true });
		((ChoiceGroup) MHost.item(1)).setSelectedIndex(0, true); // anyone may add me
		MHost.command("保存");
		RecordStore rs = RecordStore.openRecordStore("rms", false);
		assertArrayEquals(new byte[] { 0, 1, 0 }, rs.getRecord(1));
		rs.closeRecordStore();
		MHost.until(() -> UserProfile.friendPolicy == 1);
		MPeer carol = new MPeer("13900000003", "Carol");
		assertEquals("200", carol.request("AC" + S2 + "M" + S2 + me.number).split(S2)[1]);
	}
}
