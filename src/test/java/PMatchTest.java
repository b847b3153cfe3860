import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Job: friend matching - menu, buddy management, friend matching (a subscriber): women searched; the stand-in matches
 * its users' profiles and answers a page of three; the first result added as a buddy; the next page ("match again");
 * then no more, and P says so and shows the criteria again. */
public class PMatchTest {
	/** The results shown, once no alert covers them. */
	static String results() throws Exception {
		PHost.until(() -> MainCanvas.getMainScreen().title.equals("速配结果") && PHost.display().getCurrent() == MainCanvas.instance);
		StringBuilder b = new StringBuilder();
		for (Object o : MainCanvas.getMainScreen().parent2.items) if (o != null) b.append(((TextIconItem) o).text).append('|');
		return b.toString();
	}

	@Test
	public void matchesFriends() throws Exception {
		PServer.User me = PHost.startWith(u -> {
			PHost.server.searchService = "1";
			u.services.add("FriendMatching");
		});
		try {
			String[][] people = { { "Ann", "2", "1990-01-01" }, { "Bob", "1", "1985-05-05" }, { "Cat", "2", "2000-02-02" }, { "Dot", "2", null }, { "Eve", "2", "1970-01-01" } };
			for (int i = 0; i < people.length; i++) {
				PServer.User o = PHost.server.register("1390000000" + i);
				o.nickname = people[i][0];
				o.gender = people[i][1];
				o.birth = people[i][2];
			}
			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("好友管理");
			PHost.until(() -> ScreenController.state == 46);
			PHost.pick("速配交友");
			PHost.until(() -> ScreenController.state == 24);
			for (int k = 0; k < 20 && !MainCanvas.getTopScreen().parent2.items[3].selected; k++) PHost.key(Config.keyCodeDown);
			PHost.key(Config.keyFire); // the gender choices: the last ("any") is chosen
			PHost.key(Config.keyCodeUp);
			PHost.key(Config.keyCodeUp);
			PHost.key(Config.keyFire); // women
			PHost.key(Config.keySoftLeft); // OK
			String page = results();
			assertTrue(page, page.contains("Ann") && page.contains("Cat") && page.contains("年龄：未设置 性别：女士") && page.split("\\|").length == 3);

			PHost.key(Config.keySoftRight); // add as buddy (Ann, focused)
			PHost.until(() -> ScreenController.state == 15);
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> me.buddies.containsKey(PHost.server.user("13900000000").uri) && PHost.alerts.contains("添加好友成功。"));
			results();

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("再次速配");
			PHost.until(() -> PHost.alerts.size() > 2);
			for (int i = 0; i < 100 && !(page = results()).contains("Eve"); i++) Thread.sleep(100); // the last page shows until the next one comes
			assertTrue(page, page.contains("Eve") && page.split("\\|").length == 1);

			PHost.key(Config.keySoftLeft); // the menu
			PHost.pick("再次速配");
			PHost.until(() -> PHost.alerts.contains("没有速配到合适的好友。") && ScreenController.state == 24);
		} finally {
			PHost.server.stop();
		}
	}
}
