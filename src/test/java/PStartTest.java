import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.prinofen.ui.PrinofenMIDlet;

import unnamed.LocaleBundle;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.SplashScreen;

/** Program P starts in MicroEmulator (headless, in this JVM) with the suite JAD's properties, shows its
 * splash (state 9) and its login progress, and every text key the code asks for resolves. A local socket stands in
 * for the WAP gateway (Proxy-Address) and takes the navigation request without answering, so the progress stays. */
public class PStartTest {
	static volatile String request;

	@Test
	public void showsSplashAndLoginProgress() throws Exception {
		final ServerSocket gateway = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		final List<Socket> held = new ArrayList<Socket>();
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = gateway.accept();
					held.add(s);
					if (request == null) request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		String jad = new String(Files.readAllBytes(new File("prinofen.jad").toPath()), "UTF-8")
				.replace("127.0.0.1:18081", "127.0.0.1:" + gateway.getLocalPort());
		File f = File.createTempFile("suite", ".jad");
		f.deleteOnExit();
		Files.write(f.toPath(), jad.getBytes("UTF-8"));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"com.prinofen.ui.PrinofenMIDlet", "--propertiesjad", f.getAbsolutePath() });

		for (int i = 0; i < 200 && !(ScreenController.state == 9 && MainCanvas.getMainScreen() instanceof SplashScreen
				&& "正在登录...".equals(((SplashScreen) MainCanvas.getMainScreen()).message) && request != null); i++) Thread.sleep(100);
		assertEquals(9, ScreenController.state);
		assertTrue(MainCanvas.getMainScreen() instanceof SplashScreen);
		assertEquals("正在登录...", ((SplashScreen) MainCanvas.getMainScreen()).message);
		assertTrue(SplashScreen.running); // the progress bar animates (commit, gauge1, gauge2 loaded)
		assertNotNull(MainCanvas.commitImage);
		assertEquals("POST /nav/getsystemconfig.aspx HTTP/1.1", request);

		LocaleBundle bundle = PrinofenMIDlet.instance.bundle;
		assertNotNull(bundle);
		LocaleBundle help = new LocaleBundle(PrinofenMIDlet.instance, "/help_cn.s");
		Pattern key = Pattern.compile("bundle\\s*\\.\\s*getString\\(([^;]*?)\\)[,;)\\s]", Pattern.DOTALL);
		Pattern literal = Pattern.compile("\"([A-Z_]+\\.[A-Za-z0-9_]+)\"");
		int n = 0;
		for (File src : new File("src/main/java/unnamed").listFiles()) {
			Matcher m = key.matcher(new String(Files.readAllBytes(src.toPath()), "UTF-8"));
			while (m.find()) {
				Matcher k = literal.matcher(m.group(1));
				while (k.find()) {
					String v = (k.group(1).endsWith("UI_HELP_USE_INFO") ? help : bundle).getString(k.group(1));
					assertFalse(src.getName() + ": " + v, v.startsWith("null: ") || v.startsWith("error: ") || v.length() == 0);
					n++;
				}
			}
		}
		assertTrue(n > 300);
		gateway.close();
	}
}
