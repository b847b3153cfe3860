import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;

/** A user with no buddies at all enters a group's chat, sends to it and reads the other member's message (P looks
 * every sender up among its buddies first). */
public class PGroupNoBuddyTest {
	@Test
	public void chatsInGroupWithNoBuddies() throws Exception {
		try {
			PServer server = PHost.serve();
			PServer.User me = server.register("13800000001");
			me.nickname = "Me";
			PServer.Group g = server.group("读书会", 201, "13800000001", "13900000002");
			PHost.launch();
			PHost.until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage && me.presence == 400);
			PHost.Peer peer = new PHost.Peer("13900000002");
			PHost.key(Config.keyCodeRight); // the groups tab
			PHost.until(() -> PGroupTest.groupTab().startsWith("读书会("));
			PHost.key(Config.keyFire); // the menu
			PHost.pick("进入");
			PHost.until(() -> ScreenController.state == 73 && MainCanvas.getMainScreen() instanceof ChatBottomBar);
			PHost.key('4');
			PHost.type("大家好");
			PHost.key(Config.keyFire); // sends
			PHost.until(() -> peer.got("大家好"));
			peer.say(g.uri, "欢迎欢迎");
			PHost.until(() -> Arrays.toString(ChatBottomBar.instance.getCurrentConversation().lines).contains("欢迎欢迎"));
		} finally {
			PHost.server.stop();
		}
	}
}
