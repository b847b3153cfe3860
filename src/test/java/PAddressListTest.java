import static org.junit.Assert.*;

import org.junit.Test;

import pserver.PServer;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;
import unnamed.SplashScreen;

/** Job: my services, the address-list service (offered to every user): opened through its fee confirmation (state 78,
 * screen key 82; S N 49 "7"), shown open by the stand-in's push, then closed (S N 50);
 * opened again, P waits for the fee on its splash (state 79), and the fee's Cancel subscribes nothing. */
public class PAddressListTest {
	@Test
	public void opensAndClosesAddressList() throws Exception {
		PServer.User me = PHost.startWith(u -> {
			PHost.server.addressBook = "1";
			PHost.server.fees.put("AddressBook", "3元/月");
		});
		try {
			PServicesTest.open();
			assertTrue(PServicesTest.text(0).contains("同步通讯录服务  未开通"));
			PServicesTest.choose("开通通讯录服务");
			PHost.until(() -> ScreenController.state == 78); // the fee, from the stand-in
			assertTrue(PServicesTest.text(0).contains("3元/月"));
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> me.services.contains("7") && ScreenController.state == 11);
			PServicesTest.open();
			PHost.until(() -> PServicesTest.text(0).contains("同步通讯录服务  已开通"));
			PServicesTest.choose("关闭通讯录服务");
			PHost.until(() -> me.services.isEmpty());
			PServicesTest.open();
			PHost.until(() -> PServicesTest.text(0).contains("同步通讯录服务  未开通"));
			String waiting;
			synchronized (PHost.server) { // the stand-in answers the fee only after this block
				PServicesTest.choose("开通通讯录服务");
				Thread.sleep(1000);
				waiting = ScreenController.state == 79 && MainCanvas.getMainScreen() instanceof SplashScreen ? null : PHost.show();
			}
			PHost.until(() -> ScreenController.state == 78); // the fee, once the stand-in answers
			assertNull("P should wait for the fee on its splash (state 79)", waiting); // asserted only now: stop() under a held fee request hangs
			PHost.key(Config.keySoftRight); // Cancel
			PHost.until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage);
			assertTrue(me.services.isEmpty());
		} finally {
			PHost.server.stop();
		}
	}
}
