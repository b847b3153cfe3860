import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BuddyList;
import unnamed.ContactInfo;
import unnamed.MainMenuPage;

/** The buddy list tab shows the user's contacts from the stand-in with their presence (the buddy's status and
 * its group header's "online/all" count, refreshed by the list's 7 s timer) as a second user goes on- and offline. */
public class PBuddyTest {
	static String header() {
		ContactInfo g = BuddyList.getInstance().visibleBuddies[0];
		return g.lastSeen + "/" + g.flags;
	}

	@Test
	public void showsBuddiesAndTheirPresence() throws Exception {
		PHost.start("13900000002");
		try {
			String uri = PHost.server.user("13900000002").uri;
			PHost.until(() -> BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(uri) != null);
			assertEquals(1, MainMenuPage.currentTab);
			assertSame(BuddyList.getInstance(), MainMenuPage.getInstance().getCurrentTab().items[0]);
			ContactInfo b = BuddyList.getInstance().getBuddy(uri);
			assertEquals(0, b.getStatusGroup());
			assertEquals("0/1", header());
			PHost.until(() -> "Peer2".equals(b.getDisplayName())); // offline, by its nickname

			PHost.Peer peer = new PHost.Peer("13900000002");
			peer.presence(400);
			PHost.until(() -> b.getStatusGroup() == 400 && header().equals("1/1"));
			assertEquals("Peer2", b.getDisplayName());
			peer.s.close();
			PHost.until(() -> b.getStatusGroup() == 0 && header().equals("0/1"));
		} finally {
			PHost.server.stop();
		}
	}
}
