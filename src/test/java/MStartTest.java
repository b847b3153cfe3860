import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Splash, navigation, service introduction and activation (type 3), registration with its checks
 * (type 4), login (types 1, 5) to the main screen, re-login with a friend, optional and mandatory upgrade. */
public class MStartTest {
	@Test
	public void startsRegistersLogsInAndUpgrades() throws Exception {
		MHost.serve();
		MPeer bob = new MPeer("13900000002", "Bob");
		bob.send(16, "1"); // anyone may add Bob
		MHost.start("13800000001");
		MHost.waitFor("Prinofen"); // a new number: the login reply leads to the service introduction
		assertTrue(MMIDlet.instance.loadStage >= 7 && MMIDlet.mainCanvas.loadingImage); // after the splash
		MHost.command("确定");
		MHost.waitFor("服务介绍");
		MHost.command("确定"); // activation (type 3)
		MHost.waitFor("注册资料");
		((TextField) MHost.item(3)).setString(" ");
		MHost.command("保存");
		MHost.waitText("昵称不能为空");
		MHost.command("确定");
		MHost.waitFor("注册资料");
		((TextField) MHost.item(3)).setString("Alice");
		((DateField) MHost.item(5)).setDate(new Date()); // age 0
		MHost.command("保存");
		MHost.waitText("年龄区间应该在2-99之间");
		MHost.command("确定");
		MHost.waitFor("注册资料");
		((DateField) MHost.item(5)).setDate(MMIDlet.makeDate(1990, 4, 6));
		((ChoiceGroup) MHost.item(4)).setSelectedIndex(1, true);
		MHost.command("保存"); // type 4, then login (type 5)
		MainScreen main = MHost.waitMain();
		assertEquals("Alice", MMIDlet.userProfile.nickname);
		assertEquals(0, MMIDlet.onlineList.size());
		assertEquals("陌生人", main.strangerTab.name);
		MPeer carol = new MPeer("13900000003", "Carol"); // Carol verifies requests
		MFriendTest.add(carol.number, "");
		MHost.waitText("请等待对方验证");
		MHost.command("确定");

		MPeer me = elsewhere(); // the same user, logged in elsewhere, adds Bob by mobile
		assertEquals("200", me.request("AC" + MPeer.S2 + "M" + MPeer.S2 + bob.number).split(MPeer.S2)[1]);
		me.send(7, "");
		MHost.server.release("1.0.18", null, "http://127.0.0.1/new.jad");
		MHost.command("登录"); // type 1 again
		MHost.waitText("不更新也可以使用");
		MHost.command("取消");
		MHost.waitFor("提示");
		MHost.command("登录");
		MHost.waitMain();
		assertEquals("Bob", ((Contact) MMIDlet.contactTable.get(bob.id)).nickname);
		assertTrue(((Contact) MMIDlet.contactTable.get(bob.id)).isOnline());
		String req = carol.await(12, "Alice"); // Carol accepts the request from before the re-login
		carol.request("BC" + MPeer.S2 + "U" + MPeer.S2 + req.substring(1, req.indexOf(MPeer.S3)) + MPeer.S2 + "0");
		MHost.waitText("成功添加好友：Carol");

		elsewhere().send(7, "");
		MHost.server.release("1.0.18", "1.0.18", "http://127.0.0.1/new.jad");
		MHost.command("登录");
		MHost.waitText("您必须更新程序");
		MHost.command("取消");
		MHost.waitQuit();
	}

	/** The same number logs in elsewhere: M hears 901 on its next poll and, confirmed, shows the login prompt. */
	static MPeer elsewhere() throws Exception {
		MPeer me = new MPeer("13800000001", null);
		MHost.waitText("此帐户已在其他客户端登录");
		MHost.command("确定");
		MHost.waitFor("提示");
		return me;
	}
}
