import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.Conversation;
import unnamed.ScreenController;

/** Group chat: entering the group from its tab opens its conversation; a message typed there reaches the other member
 * and theirs shows in it; blocking the group's messages (B) stops them, receiving again (I) lets them through; removed
 * by the group (BN 113), P drops it from the tab and says so. */
public class PGroupChatTest {
	@Test
	public void chatsInGroupAndBlocksIt() throws Exception {
		try {
			PServer.Group g = PGroupTest.startInGroup();
			String me = PHost.server.user("13800000001").uri;
			PHost.Peer peer = new PHost.Peer("13900000002");
			peer.u.nickname = "Peer2";
			peer.presence(400); // P learns the buddy's nickname
			PHost.key(Config.keyCodeRight); // the groups tab
			PHost.until(() -> PGroupTest.groupTab().startsWith("读书会("));
			PHost.key(Config.keyFire); // the menu
			PHost.pick("进入");
			PHost.until(() -> ScreenController.state == 73 && unnamed.MainCanvas.getMainScreen() instanceof ChatBottomBar);
			Conversation c = ChatBottomBar.instance.getCurrentConversation();
			assertEquals(g.uri, c.contactId);
			PHost.key('4');
			PHost.type("大家好");
			PHost.key(Config.keyFire); // sends
			PHost.until(() -> peer.got("大家好"));
			peer.say(g.uri, "欢迎欢迎");
			PHost.until(() -> Arrays.toString(c.lines).matches("(?s).*Peer2\u0002\\[[0-9:]+\\]：\n欢迎欢迎.*"));

			PHost.key(Config.keySoftLeft);
			PHost.pick("返回"); // to the conversations tab
			PHost.until(() -> ScreenController.state == 11 && unnamed.MainCanvas.getMainScreen() instanceof unnamed.MainMenuPage);
			while (unnamed.MainMenuPage.currentTab < 2) PHost.key(Config.keyCodeRight);
			PHost.key(Config.keySoftLeft);
			PHost.pick("屏蔽群消息");
			PHost.until(() -> g.blocked.contains(me));
			PHost.key(Config.keySoftLeft);
			PHost.pick("解除屏蔽");
			PHost.until(() -> !g.blocked.contains(me));
			PHost.server.remove(g, "13800000001"); // removed by the group's administrator (BN 113)
			PHost.until(() -> PGroupTest.groupTab().startsWith("您还没有加入任何群"));
			PHost.until(() -> (PHost.alerts + Arrays.toString(c.lines)).contains("您已被读书会(TG3000001)的管理员移除！")); // an alert, or a notice in the group's conversation where it is kept
		} finally {
			PHost.server.stop();
		}
	}
}
