import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.GroupListLoader;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Groups tab: the user's groups come with logon (BN 114 list, BN 113 details), the tab (right of the buddy list)
 * shows each with its online and member counts, which follow members joining, quitting, logging on and off, and the categories come over
 * HTTP (113). */
public class PGroupTest {
	/** Starts P for the handset user, a member of the group 读书会 (category 201) with a second member, its buddy. */
	static PServer.Group startInGroup() throws Exception {
		PServer server = PHost.serve();
		PServer.User me = server.register("13800000001");
		me.nickname = "Me";
		PServer.Group g = server.group("读书会", 201, "13800000001", "13900000002");
		PServer.Buddy b = new PServer.Buddy(); // the other member is a buddy too: P's chat view looks its peers up among buddies
		b.uri = server.user("13900000002").uri;
		me.buddies.put(b.uri, b);
		PHost.launch();
		PHost.until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage && me.presence == 400);
		PHost.watchAlerts();
		return g;
	}

	static String groupTab() {
		unnamed.ItemPanel tab = MainMenuPage.getInstance().tabs[2];
		StringBuilder s = new StringBuilder();
		for (int i = 0; tab != null && i < tab.count; i++) s.append(((TextIconItem) tab.items[i]).text).append('\n');
		return s.toString();
	}

	@Test
	public void showsGroupsAndCategories() throws Exception {
		try {
			PServer.Group g = startInGroup();
			PHost.key(Config.keyCodeRight); // the groups tab
			PHost.until(() -> MainMenuPage.currentTab == 2 && groupTab().equals("读书会(1/2)\n"));
			PHost.until(() -> !GroupListLoader.getInstance().needsRefresh);
			assertEquals("兴趣 — 音乐", GroupListLoader.getInstance().getCategoryLabel(201));
			PHost.Peer p3 = new PHost.Peer("13900000003"); // another user joins (N 99), then quits (N 102): the counts follow
			byte[] args = ("\u00C0\u00C2\u0080" + g.uri + "\u0000\u00E2\u00E0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			p3.send(11, 99, args);
			PHost.until(() -> groupTab().equals("读书会(2/3)\n"));
			p3.send(11, 102, args);
			PHost.until(() -> groupTab().equals("读书会(1/2)\n"));
			PHost.Peer p2 = new PHost.Peer("13900000002"); // the other member logs on, then off
			PHost.until(() -> groupTab().equals("读书会(2/2)\n"));
			p2.s.close();
			PHost.until(() -> groupTab().equals("读书会(1/2)\n"));
		} finally {
			PHost.server.stop();
		}
	}
}
