import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: SMS from the buddy menu to a mobile (tel:) buddy who is no user: the stand-in accepts it as an SMS gateway would,
 * up to the day's limit, which P then tells. */
public class PSmsTest {
	/** Opens the group, selects the buddy with this uri, picks the menu's send SMS, types and sends. */
	static void sms(String uri, String text) throws Exception {
		BuddyList l = BuddyList.getInstance();
		for (int i = 0; i < 8 && !uri.equals(l.getSelectedBuddy() == null ? null : l.getSelectedBuddy().uri); i++) PHost.key(Config.keyCodeDown);
		PHost.key(Config.keyFire); // the buddy's menu
		PHost.pick("发送短信");
		PHost.until(() -> ScreenController.state == 73);
		PHost.key('4');
		PHost.type(text);
		PHost.key(Config.keyFire);
	}

	@Test
	public void smsToABuddyAndANumber() throws Exception {
		PHost.serve();
		PServer.User me = PHost.server.register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		PServer.Buddy t = new PServer.Buddy();
		t.uri = "tel:13700000009"; // a mobile buddy who is no user
		t.lists = "1";
		me.buddies.put(t.uri, t);
		PHost.launch();
		PHost.until(() -> ScreenController.state == 11 && BuddyList.getInstance() != null && BuddyList.getInstance().getBuddy(t.uri) != null);
		PHost.watchAlerts();
		try {
			PHost.key(Config.keyFire); // opens the group
			sms(t.uri, "to a phone");
			PHost.until(() -> me.sms.size() == 1);
			assertEquals("to a phone", me.sms.get(0)[2]);
			PHost.server.smsPerDay = 1;
			PHost.key('4');
			PHost.type("one more");
			PHost.key(Config.keyFire);
			PHost.until(() -> PHost.alerts.contains("您今天发送的短信已达上限。[错误码:486]"));
			assertEquals(1, me.sms.size());
		} finally {
			PHost.server.stop();
		}
	}
}
