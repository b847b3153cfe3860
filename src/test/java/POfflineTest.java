import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.ConversationList;
import unnamed.Conversation;

/** Job: a message sent to P's user while P was not signed in arrives at the next logon, in a chat with its sender. */
public class POfflineTest {
	@Test
	public void getsMessagesSentWhileOffline() throws Exception {
		PHost.serve();
		PServer.User me = PHost.server.register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		PHost.Peer peer = new PHost.Peer("13900000002");
		peer.u.nickname = "Peer2";
		PServer.Buddy b = new PServer.Buddy();
		b.uri = peer.u.uri;
		b.lists = "1";
		me.buddies.put(b.uri, b);
		try {
			peer.say(me.uri, "while you were away");
			PHost.launch();
			PHost.until(() -> ConversationList.getInstance() != null && ConversationList.getInstance().items2 != null
					&& ConversationList.getInstance().items2.size() == 1);
			Conversation c = (Conversation) ConversationList.getInstance().items2.elementAt(0);
			assertEquals(peer.u.uri, c.contactId);
			PHost.until(() -> Arrays.toString(c.lines).contains("while you were away"));
		} finally {
			PHost.server.stop();
		}
	}
}
