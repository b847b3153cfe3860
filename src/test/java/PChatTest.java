import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import unnamed.BuddyList;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.Conversation;
import unnamed.ScreenController;

/** A chat with a buddy opened from the buddy list (its menu's first entry, send message); a typed message goes
 * through the stand-in to the second user (two typed before the chat's invite is answered, in order), whose answer
 * shows in the chat view; a buddy request that comes meanwhile waits for the main page, and the chat goes on. */
public class PChatTest {
	@Test
	public void chatsWithABuddy() throws Exception {
		PHost.start("13900000002");
		try {
			PHost.Peer peer = new PHost.Peer("13900000002");
			peer.presence(400);
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(peer.u.uri) != null);
			PHost.key(Config.keyFire); // opens the group
			PHost.key(Config.keyCodeDown);
			assertEquals(peer.u.uri, BuddyList.getInstance().getSelectedBuddy().uri);
			PHost.key(Config.keyFire); // the buddy's menu
			PHost.key(Config.keyFire); // send message
			PHost.until(() -> ScreenController.state == 73);
			Conversation c = ChatBottomBar.instance.getCurrentConversation();
			assertEquals(peer.u.uri, c.contactId);

			synchronized (PHost.server) { // a slow server: both texts wait for the chat's invite to be answered
				PHost.key('4'); // a key on the input field opens the editor
				PHost.type("hello 你好");
				PHost.key(Config.keyFire); // sends
				PHost.key('4');
				PHost.type("and more");
				PHost.key(Config.keyFire);
			}
			PHost.until(() -> peer.got("and more"));
			String got = new String(peer.got.toByteArray(), "UTF-8");
			assertTrue(got.indexOf("hello 你好") >= 0 && got.indexOf("hello 你好") < got.indexOf("and more"));
			assertTrue(Arrays.toString(c.lines).matches("(?s).*Me\u0002\\[[0-9:]+\\]：\nhello 你好.*"));

			peer.say(PHost.server.user("13800000001").uri, "hi back 回复");
			PHost.until(() -> Arrays.toString(c.lines).matches("(?s).*Peer2\u0002\\[[0-9:]+\\]：\nhi back 回复.*"));
			assertSame(c, ChatBottomBar.instance.getCurrentConversation());
			assertEquals(73, ScreenController.state);

			String me = PHost.server.user("13800000001").uri;
			PHost.Peer p3 = new PHost.Peer("13900000003");
			PBuddyRequestTest.ask(p3, me, "Peer3"); // a buddy request while chatting
			PHost.until(() -> p3.u.buddies.containsKey(me)); // passed on to P, ahead of the next text
			peer.say(me, "still here");
			PHost.until(() -> Arrays.toString(c.lines).contains("still here")); // the chat goes on while the request waits
			PHost.key(Config.keySoftLeft); // the chat's menu
			PHost.pick("返回");
			PBuddyRequestTest.shown("Peer3"); // shown on the main page
		} finally {
			PHost.server.stop();
		}
	}
}
