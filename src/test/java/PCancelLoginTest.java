import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.prinofen.ui.PrinofenMIDlet;

import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.PagedChoiceForm;
import unnamed.SplashScreen;

/** Cancel while logging on: the navigation server takes the request and does not answer yet; the splash's right soft
 * key asks whether to cancel, and OK ends P. */
public class PCancelLoginTest {
	@Test
	public void cancelWhileLoggingOn() throws Exception {
		try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			PHost.hp = slow.getLocalPort();
			PHost.launch();
			PHost.until(() -> MainCanvas.getMainScreen() instanceof SplashScreen && "正在登录...".equals(((SplashScreen) MainCanvas.getMainScreen()).message));
			Thread.sleep(300);
			PrinofenMIDlet p = PrinofenMIDlet.instance;
			PHost.key(Config.keySoftRight); // cancel
			PHost.until(() -> MainCanvas.getOverlay() instanceof PagedChoiceForm);
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> MIDletBridge.getCurrentMIDlet() != p);
		}
	}
}
