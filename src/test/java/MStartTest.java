import static org.junit.Assert.*;

import org.junit.Test;

/** Program M starts in its host: splash canvas, navigation, then the login reply's first form. */
public class MStartTest {
	@Test
	public void startsWithSplashThenReachesServer() throws Exception {
		MHost.start("13800000001");
		MHost.waitFor(null, MainScreen.class);
		// a new number: the login reply leads to the service introduction form
		MHost.waitFor("Prinofen", javax.microedition.lcdui.Form.class);
		assertTrue(MMIDlet.instance.loadStage >= 2);
	}
}
