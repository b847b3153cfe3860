import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main screen: friend and stranger tabs, chat-session list and blacklist, keys and touch
 * that move, open and page, the status bar's unread count. */
public class MMainTest {
	@Test
	public void movesOpensAndPagesByKeysAndTouch() throws Exception {
		MHost.serve();
		MPeer me = new MPeer("13800000001", "Alice"), zed = new MPeer("13900000099", "Zed"), f[] = new MPeer[8];
		for (int i = 0; i < f.length; i++) {
			f[i] = new MPeer("1390000001" + i, "F" + i);
			f[i].send(16, "1");
			me.request("AC" + MPeer.S2 + "M" + MPeer.S2 + f[i].number);
		}
		me.request("BC" + MPeer.S2 + "U" + MPeer.S2 + f[7].id + MPeer.S2 + "1"); // F7 blocked
		me.send(7, "");
		MHost.start(me.number);
		MainScreen m = MHost.waitMain();
		assertEquals(8, MMIDlet.onlineList.size());
		assertEquals(1, MMIDlet.offlineList.size());
		assertTrue(m.onlineTab.highlighted && !MMIDlet.onlineList.visible);

		MHost.key(-5); // FIRE opens the friend tab
		assertTrue(MMIDlet.onlineList.visible && MMIDlet.onlineList.highlighted);
		MHost.key(-2);
		assertEquals(1, MMIDlet.onlineList.selectedIndex);
		MHost.key(Canvas.KEY_NUM8); // page down
		assertEquals(7, MMIDlet.onlineList.selectedIndex);
		MHost.key(Canvas.KEY_NUM2); // page up
		assertEquals(0, MMIDlet.onlineList.selectedIndex);
		MHost.key(Canvas.KEY_POUND);
		assertEquals(7, MMIDlet.onlineList.selectedIndex);
		MHost.key(Canvas.KEY_STAR);
		MHost.key(-5); // open F0's menu
		assertEquals("F0|发送消息|加入黑名单|查看资料|手机状态|删除", MHost.text());
		MHost.command("返回");
		int h = 20 + MainScreen.menuBar.getHeight() / 3, r = UiConstants.textOffset + 2, bottom = MainScreen.canvasHeight - 10;
		MHost.waitMain();
		MHost.tap(50, h + UiConstants.ITEM_HEIGHT + 3 * r + r / 2); // touch F3
		assertEquals("F3", MHost.waitFor("F3").getTitle());
		MHost.command("返回");
		MHost.waitMain();

		zed.say("hi Alice", me.id); // a stranger's message: unread count, stranger list, session list
		MHost.until(() -> ChatSession.unreadTotal > 0);
		assertEquals(1, ChatSession.unreadTotal);
		assertEquals(1, MMIDlet.strangerList.size());
		assertEquals(1, MMIDlet.buddyList.size());
		MHost.tap(190, 25); // tab bar: chat-session list
		assertSame(MMIDlet.buddyList, m.currentList);
		MHost.key(-5);
		MHost.waitText("打开|关闭");
		MHost.command("返回");
		MHost.waitMain();
		MHost.key(-4); // blacklist
		assertSame(MMIDlet.offlineList, m.currentList);
		MHost.key(-5);
		assertEquals("F7|解除黑名单|查看资料|手机状态|删除", MHost.text());
		MHost.command("返回");
		MHost.waitMain();
		MHost.tap(15, 25); // back to the tabs
		assertSame(MMIDlet.onlineList, m.currentList);
		MHost.key(Canvas.KEY_POUND);
		MHost.key(-2); // past the last friend: the stranger tab
		assertTrue(m.strangerTab.highlighted);
		MHost.key(-5);
		MHost.key(-2);
		MHost.key(-5);
		MHost.waitText("加为好友");
		MHost.command("返回");
		MHost.waitMain();
		MHost.tap(150, bottom); // the envelope opens the unread chat
		MHost.waitText("hi Alice");
		assertEquals(0, ChatSession.unreadTotal);
	}
}
