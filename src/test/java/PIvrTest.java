import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.Conversation;
import unnamed.ScreenController;

/** Job: voice chat by phone from the buddy menu: the stand-in passes the offer to the buddy, whose yes comes back and
 * starts it; a second offer, cancelled from the chat's left soft key, ends at the stand-in. */
public class PIvrTest {
	/** Picks the buddy's voice chat entry; the offer's chat opens. */
	static Conversation offer(PHost.Peer p) throws Exception {
		for (int i = 0; i < 5 && !p.u.uri.equals(BuddyList.getInstance().getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
		PHost.key(Config.keyFire);
		PHost.pick("手机语聊");
		PHost.until(() -> ScreenController.state == 73 && ChatBottomBar.instance.getCurrentConversation().type == 4 && PHost.server.ivrs.size() == 1);
		return ChatBottomBar.instance.getCurrentConversation();
	}

	@Test
	public void offersAndCancels() throws Exception {
		PServer.User me = PHost.start("13900000002", "13900000003");
		try {
			PHost.Peer p2 = new PHost.Peer("13900000002"), p3 = new PHost.Peer("13900000003");
			p2.presence(400);
			p3.presence(400);
			PHost.until(() -> BuddyList.getInstance().getBuddy(p2.u.uri).getStatusGroup() > 0 && BuddyList.getInstance().getBuddy(p3.u.uri).getStatusGroup() > 0);
			PHost.key(Config.keyFire); // opens the group
			Conversation c = offer(p2);
			PServer.Ivr v = PHost.server.ivrs.values().iterator().next();
			assertSame(p2.u, v.to);
			p2.out.write(PServer.frame(true, 200, 5, new Object[] { 20, v.call, 19, "1" }, null)); // p2 takes it
			PHost.until(() -> c.ivrLevel == 2 && Arrays.toString(c.lines).contains("Peer2接受了语聊邀请"));
			PHost.server.ivrs.clear();

			PHost.key(Config.keySoftRight); // back
			PHost.until(() -> ScreenController.state == 11);
			PHost.key(Config.keyCodeRight); // from the chats tab to the buddies
			Conversation d = offer(p3);
			PHost.key(Config.keySoftLeft); // cancel the offer
			PHost.until(() -> PHost.server.ivrs.isEmpty() && Arrays.toString(d.lines).contains("语聊邀请已取消"));
		} finally {
			PHost.server.stop();
		}
	}
}
