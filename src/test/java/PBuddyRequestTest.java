import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: an incoming buddy request - another user adds P's user (AddBuddy), P shows its request dialog; agree (P's user
 * adds the asker back, shown by name and status), the stand-in records it and tells the asker; a second request is refused. */
public class PBuddyRequestTest {
	/** The peer's AddBuddy (S, N 63): args/contacts/buddies/buddy @uri @desc. */
	static void ask(PHost.Peer p, String uri, String desc) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { (byte) 0xC0, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0x80 });
		b.write(uri.getBytes());
		b.write(new byte[] { 0, (byte) 0x84 });
		b.write(desc.getBytes());
		b.write(new byte[] { 0, (byte) 0xE4, (byte) 0xE3, (byte) 0xE2, (byte) 0xE0 });
		p.send(11, 63, b.toByteArray());
	}

	/** Waits for P's request dialog for this asker. */
	static void shown(String desc) throws Exception {
		PHost.until(() -> ScreenController.state == 16 && MainCanvas.getMainScreen().parent2.items != null
				&& MainCanvas.getMainScreen().parent2.items[0] instanceof TextIconItem
				&& (desc + "希望添加您为好友。").equals(((TextIconItem) MainCanvas.getMainScreen().parent2.items[0]).text)
				&& PHost.display().getCurrent() == MainCanvas.instance); // an alert before it (buddy or list added) has gone
	}

	@Test
	public void answersBuddyRequests() throws Exception {
		PServer.User me = PHost.start();
		try {
			PHost.Peer p2 = new PHost.Peer("13900000002"), p3 = new PHost.Peer("13900000003");
			p2.u.nickname = "Peer2";
			p2.presence(400);
			ask(p2, me.uri, "Peer2");
			shown("Peer2");
			PHost.key(Config.keySoftLeft); // OK: agree
			PHost.until(() -> p2.got("UpdateBuddy") && ScreenController.state == 11);
			assertEquals(1, p2.u.buddies.get(me.uri).relation);
			assertEquals("1", me.buddies.get(p2.u.uri).lists); // added back, to the list the dialog offers
			PHost.until(() -> unnamed.BuddyList.getInstance().getBuddy(p2.u.uri) != null); // P shows the answer's buddy: it is no longer pending
			PHost.until(() -> "Peer2".equals(unnamed.BuddyList.getInstance().getBuddy(p2.u.uri).getDisplayName())
					&& unnamed.BuddyList.getInstance().getBuddy(p2.u.uri).presenceStatus == 400); // its name and status, not its id offline

			ask(p3, me.uri, "Peer3");
			shown("Peer3");
			PHost.key(Config.keyFire); // the answer list
			PHost.pick("拒绝");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> p3.got("UpdateBuddy") && ScreenController.state == 11);
			assertEquals(2, p3.u.buddies.get(me.uri).relation);
			assertFalse(me.buddies.containsKey(p3.u.uri));
		} finally {
			PHost.server.stop();
		}
	}
}
