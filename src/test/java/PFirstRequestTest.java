import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.MainMenuPage;

/** Job: a new user (no buddy list yet) gets a first buddy request: agrees, P makes its list, and the asker shows in it
 * and its message reaches the chat. */
public class PFirstRequestTest {
	@Test
	public void agreesToTheFirstBuddyRequest() throws Exception {
		PServer.User me = PHost.startNew();
		try {
			PHost.Peer p2 = new PHost.Peer("13900000002");
			p2.u.nickname = "Peer2";
			PBuddyRequestTest.ask(p2, me.uri, "Peer2");
			PBuddyRequestTest.shown("Peer2");
			PHost.key(Config.keySoftLeft); // OK: agree
			PHost.until(() -> p2.got("UpdateBuddy") && me.buddies.containsKey(p2.u.uri) && BuddyList.getInstance().getBuddy(p2.u.uri) != null);
			assertEquals(1, me.lists.size());
			assertTrue(MainMenuPage.getInstance().tabs[1].items[0] instanceof BuddyList); // in place of the no-buddy hint
			p2.say(me.uri, "hi 你好");
			PHost.until(() -> ChatBottomBar.instance != null && Arrays.toString(ChatBottomBar.instance.getCurrentConversation().lines).contains("hi 你好"));
		} finally {
			PHost.server.stop();
		}
	}
}
