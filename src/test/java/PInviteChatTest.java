import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.Conversation;
import unnamed.ScreenController;

/** Job: invite a buddy into a running chat (the chat's menu, invite to chat): the chat becomes the stand-in's temporary
 * group with the three of us, and a message reaches both others. */
public class PInviteChatTest {
	@Test
	public void invitesIntoAChat() throws Exception {
		PServer.User me = PHost.start("13900000002", "13900000003");
		try {
			PHost.Peer p2 = PMultiChatTest.online(me, "13900000002"), p3 = PMultiChatTest.online(me, "13900000003");
			PHost.key(Config.keyFire); // opens the group
			for (int i = 0; i < 5 && !p2.u.uri.equals(BuddyList.getInstance().getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // the buddy's menu
			PHost.key(Config.keyFire); // send message
			PHost.until(() -> ScreenController.state == 73);
			Conversation c = ChatBottomBar.instance.getCurrentConversation();
			PHost.key('4');
			PHost.type("two of us");
			PHost.key(Config.keyFire);
			PHost.until(() -> p2.got("two of us") && c.state == 1); // the chat's session runs
			PHost.key(Config.keySoftLeft);
			PHost.pick("邀请加入聊天");
			PHost.until(() -> ScreenController.state == 22);
			PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // ticks the one buddy not in the chat
			PHost.key(Config.keySoftLeft);
			PHost.pick("确定");
			PHost.until(() -> ScreenController.state == 73 && c.members.size() == 3 && c.contactId.startsWith("sip:TG"));
			assertSame(c, ChatBottomBar.instance.getCurrentConversation());
			PHost.key('4');
			PHost.type("three of us");
			PHost.key(Config.keyFire);
			PHost.until(() -> p2.got("three of us") && p3.got("three of us"));
		} finally {
			PHost.server.stop();
		}
	}
}
