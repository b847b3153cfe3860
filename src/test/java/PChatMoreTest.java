import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BuddyList;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: an emoticon from the chat's menu goes into the text and is sent. (chat() opens a chat for the other chat-menu tests.) */
public class PChatMoreTest {
	/** Opens the chat with the one online buddy from the buddy list (its menu's first entry, send message). */
	static PHost.Peer chat() throws Exception {
		PHost.start("13900000002");
		PHost.Peer peer = new PHost.Peer("13900000002");
		peer.presence(400);
		PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(peer.u.uri) != null);
		PHost.key(Config.keyFire); // opens the group
		PHost.key(Config.keyCodeDown);
		PHost.key(Config.keyFire); // the buddy's menu
		PHost.key(Config.keyFire); // send message
		PHost.until(() -> ScreenController.state == 73);
		return peer;
	}

	@Test
	public void sendsAnEmoticon() throws Exception {
		PHost.Peer peer = chat();
		try {
			PHost.key(Config.keySoftLeft); // the chat's menu
			PHost.pick("插入表情");
			PHost.key(Config.keyCodeRight);
			PHost.key(Config.keyFire); // the second emoticon
			assertEquals(Config.emoticonCodes[1][0], ChatBottomBar.instance.getStatusPanel().getText());
			PHost.key(Config.keyFire); // sends
			PHost.until(() -> peer.got(Config.emoticonCodes[1][0]));
		} finally {
			PHost.server.stop();
		}
	}
}
