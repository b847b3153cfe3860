import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Config;
import unnamed.MainMenuPage;
import unnamed.TextIconItem;

/** Articles tab (tab 3): its pages come from the address the navigation reply names (applications); the channels
 * list opens a channel, whose twelve articles page by ten (next, previous), an article opens, and back returns. */
public class PArticleTest {
	static String tab() {
		unnamed.ItemPanel tab = MainMenuPage.getInstance().tabs[3];
		StringBuilder s = new StringBuilder();
		for (int i = 0; tab != null && i < tab.count; i++) s.append(((TextIconItem) tab.items[i]).text).append('\n');
		return s.toString();
	}

	@Test
	public void browsesArticles() throws Exception {
		PHost.start();
		try {
			while (MainMenuPage.currentTab < 3) PHost.key(Config.keyCodeRight);
			PHost.until(() -> tab().equals("新闻(12)\n体育(1)\n") && PHost.show().contains("[打开, ]"));
			PHost.key(Config.keySoftLeft); // open 新闻
			PHost.until(() -> tab().startsWith("新闻1(12-17 08:11)\n") && tab().split("\n").length == 10 && PHost.show().contains("[打开, 下一页, 返回]"));
			PHost.key(Config.keySoftLeft);
			PHost.pick("下一页");
			PHost.until(() -> tab().equals("新闻11(12-17 08:21)\n新闻12(12-17 08:22)\n"));
			PHost.key(Config.keySoftLeft);
			PHost.pick("上一页");
			PHost.until(() -> tab().startsWith("新闻1(12-17 08:11)\n"));
			PHost.key(Config.keyCodeDown); // 新闻2
			PHost.key(Config.keySoftLeft);
			PHost.pick("打开");
			PHost.until(() -> tab().startsWith("新闻2\n新闻2的内容\n"));
			PHost.key(Config.keySoftRight); // back
			PHost.until(() -> tab().startsWith("新闻1(12-17 08:11)\n"));
		} finally {
			PHost.server.stop();
		}
	}
}
