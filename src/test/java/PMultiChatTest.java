import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.Conversation;
import unnamed.ScreenController;

/** Job: a multi-party chat made from the menu (conversation management, multi-party chat, two buddies picked): the
 * stand-in's temporary group opens a chat with both, a message reaches both, one's answer shows, and one leaving shows. */
public class PMultiChatTest {
	/** A peer that can join temporary groups (its client would say so in its register) and is online. */
	static PHost.Peer online(PServer.User me, String number) throws Exception {
		PHost.Peer p = new PHost.Peer(number);
		p.u.caps = "simple-im;im-session;temp-group";
		p.presence(400);
		PHost.until(() -> unnamed.BuddyList.getInstance().getBuddy(p.u.uri) != null && unnamed.BuddyList.getInstance().getBuddy(p.u.uri).blocked);
		return p;
	}

	@Test
	public void chatsWithTwo() throws Exception {
		PServer.User me = PHost.start("13900000002", "13900000003");
		try {
			PHost.Peer p2 = online(me, "13900000002"), p3 = online(me, "13900000003");
			PHost.key(Config.keySoftLeft);
			PHost.pick("会话管理");
			PHost.until(() -> ScreenController.state == 47);
			PHost.key(Config.keySoftLeft); // OK on its first entry, multi-party chat
			PHost.until(() -> ScreenController.state == 22);
			for (int i = 0; i < 2; i++) {
				PHost.key(Config.keyCodeDown);
				PHost.key(Config.keyFire); // ticks the buddy
			}
			PHost.key(Config.keySoftLeft);
			PHost.pick("确定");
			PHost.until(() -> ScreenController.state == 73 && ChatBottomBar.instance != null && ChatBottomBar.instance.getCurrentConversation().members.size() == 3);
			Conversation c = ChatBottomBar.instance.getCurrentConversation();
			assertTrue(c.contactId.startsWith("sip:TG"));

			PHost.key('4');
			PHost.type("hello all");
			PHost.key(Config.keyFire);
			PHost.until(() -> p2.got("hello all") && p3.got("hello all"));
			p2.say(c.contactId, "hi from two");
			PHost.until(() -> Arrays.toString(c.lines).contains("hi from two"));
			p3.send(2, -1, null, 29, c.contactId); // p3 leaves
			PHost.until(() -> Arrays.toString(c.lines).contains("Peer3离开了会话"));
		} finally {
			PHost.server.stop();
		}
	}
}
