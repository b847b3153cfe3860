import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ConversationList;
import unnamed.MainMenuPage;
import unnamed.ScreenController;

/** Job: the chats tab lists the open conversations (one opened by P, one by a message that came in); the menu's close
 * entry, confirmed, closes the selected one. */
public class PConversationsTest {
	@Test
	public void listsAndClosesConversations() throws Exception {
		PServer.User me = PHost.start("13900000002", "13900000003");
		try {
			PHost.Peer p2 = new PHost.Peer("13900000002"), p3 = new PHost.Peer("13900000003");
			p2.presence(400);
			p3.presence(400);
			BuddyList l = BuddyList.getInstance();
			PHost.until(() -> l.getBuddy(p2.u.uri) != null && l.getBuddy(p3.u.uri) != null);
			PHost.key(Config.keyFire); // opens the group
			for (int i = 0; i < 5 && !p2.u.uri.equals(l.getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // the buddy's menu
			PHost.key(Config.keyFire); // send message
			PHost.until(() -> ScreenController.state == 73);
			PHost.key(Config.keySoftLeft); // the chat's menu
			PHost.pick("返回");
			PHost.until(() -> ScreenController.state == 11);
			p3.say(me.uri, "hello");
			ConversationList c = ConversationList.getInstance();
			PHost.until(() -> c.items2 != null && c.items2.size() == 2 && ScreenController.state == 73); // a message that comes in opens its chat
			PHost.key(Config.keySoftLeft);
			PHost.pick("返回");
			PHost.until(() -> ScreenController.state == 11);

			for (int i = 0; i < 4 && MainMenuPage.currentTab != 0; i++) PHost.key(Config.keyCodeLeft);
			assertEquals(0, MainMenuPage.currentTab);
			unnamed.Conversation first = c.getCurrent(true), other = (unnamed.Conversation) c.items2.elementAt(c.items2.indexOf(first) == 0 ? 1 : 0);
			PHost.key(Config.keySoftRight); // close (the menu row's last entry is on the right soft key)
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> c.items2.size() == 1);
			assertSame(other, c.items2.elementAt(0));
		} finally {
			PHost.server.stop();
		}
	}
}
