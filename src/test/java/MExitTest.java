import static org.junit.Assert.*;

import org.junit.Test;

/** Help and exit: fees, tips and about; exit logs out (type 11 for the open session, type 7), then quits. */
public class MExitTest {
	@Test
	public void showsHelpThenLogsOutAndQuits() throws Exception {
		MPeer bob = MChatTest.friendOf("13800000001", "13900000002", "Bob");
		MHost.waitMain();
		MHost.key(-7); // right soft key: help
		MHost.select("资费说明");
		MHost.waitText("资费说明|Prinofen即时消息");
		MHost.command("返回");
		MHost.select("操作技巧");
		MHost.waitText("数字键5，呼出未查看的新消息");
		MHost.command("返回");
		MHost.select("关于");
		assertTrue(MHost.waitText("关于|").contains("1.0.17") && MHost.text().contains("Prinofen_J2ME_C11M20_N_7260/1"));
		MHost.home();

		MNoticeTest.say("bye");
		String sid = bob.await(8, "bye").split(MPeer.S2)[0];
		MHost.home();
		MHost.key(-6);
		MHost.select("退出");
		MHost.waitFor("关闭程序");
		MHost.command("确定");
		MHost.waitQuit();
		bob.send(8, "still there?" + MPeer.S2 + sid + MPeer.S2 + MMIDlet.userProfile.id);
		assertTrue(bob.await(-2, "902").endsWith(sid)); // Alice left the session (type 11)
		assertTrue(bob.request("GMI" + MPeer.S2 + MMIDlet.userProfile.id).endsWith("09")); // and is off (type 7)
	}
}
