import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import pserver.PServer;
import unnamed.MainCanvas;
import unnamed.MainMenuPage;
import unnamed.ScreenController;
import unnamed.TextIconItem;

/** Test helper for program P: the stand-in PServer and PrinofenMIDlet in MicroEmulator (headless, this JVM), user input
 * to its canvas, and a second user who speaks raw client frames to the stand-in's socket. */
public final class PHost {
	static PServer server;
	static int hp, sp;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in on free ports. */
	static PServer serve() throws Exception {
		hp = freePort();
		sp = freePort();
		server = new PServer(hp, sp, "13800000001");
		server.start();
		return server;
	}

	/** Starts P with the suite JAD's properties, pointed at the stand-in. */
	static void launch() throws Exception {
		String jad = new String(Files.readAllBytes(new File("prinofen.jad").toPath()), "UTF-8")
				.replace("127.0.0.1:18081", "127.0.0.1:" + hp).replace("127.0.0.1:18082", "127.0.0.1:" + sp);
		File f = File.createTempFile("suite", ".jad");
		f.deleteOnExit();
		Files.write(f.toPath(), jad.getBytes("UTF-8"));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"com.prinofen.ui.PrinofenMIDlet", "--propertiesjad", f.getAbsolutePath() });
	}

	/** Launches P for a handset user signed up before (nickname Me, one buddy list Friends), with these numbers (signed up too, nicknamed Peer and their last digit) as its buddies in that list; waits for its main screen. */
	static PServer.User start(String... buddies) throws Exception {
		PServer.User me = serve().register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		for (String b : buddies) {
			PServer.Buddy x = new PServer.Buddy();
			x.lists = "1";
			PServer.User o = server.register(b);
			o.nickname = "Peer" + b.substring(b.length() - 1);
			x.uri = o.uri;
			me.buddies.put(x.uri, x);
		}
		launch();
		until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage);
		watchAlerts();
		return me;
	}

	/** start() for a user whose stored state (and the stand-in's settings, PHost.server) this sets before P logs on. */
	static PServer.User startWith(java.util.function.Consumer<PServer.User> stored) throws Exception {
		PServer.User me = serve().register("13800000001");
		me.nickname = "Me";
		me.lists.put(1, "Friends");
		stored.accept(me);
		launch();
		until(() -> ScreenController.state == 11 && MainCanvas.getMainScreen() instanceof MainMenuPage);
		watchAlerts();
		return me;
	}

	/** Launches P for a user signed up before (nickname Me) who has no buddy list yet; waits for its main screen. */
	static PServer.User startNew() throws Exception {
		return startWith(me -> me.lists.clear());
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on P's canvas. */
	static void key(int code) throws Exception {
		DisplayAccess d = display(); // a key that ends the MIDlet leaves no display for the release
		d.keyPressed(code);
		d.keyReleased(code);
		Thread.sleep(150);
	}

	/** Moves down the open menu (or the screen's list) to the entry with this text and picks it with FIRE. */
	static void pick(String label) throws Exception {
		unnamed.Panel p = MainCanvas.getTopScreen();
		for (int i = 0; i < 20 && !(p.parent2.getSelectedItem() instanceof TextIconItem && label.equals(((TextIconItem) p.parent2.getSelectedItem()).text)); i++)
			key(unnamed.Config.keyCodeDown);
		if (!label.equals(((TextIconItem) p.parent2.getSelectedItem()).text)) throw new AssertionError("no entry " + label + "; " + show());
		key(unnamed.Config.keyFire);
	}

	/** The texts of the alerts P has shown (a watcher looks every 5 ms: a quick answer's alert may stay up only briefly,
	 * as the screen change that came with the request can follow it). */
	static final java.util.List<String> alerts = new java.util.concurrent.CopyOnWriteArrayList<String>();

	static void watchAlerts() {
		Thread t = new Thread(() -> {
			for (Object last = null, d;; last = d) {
				if ((d = display().getCurrent()) != last && d instanceof Alert) alerts.add(((Alert) d).getString());
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Types text into P's native editor (a key on a text field opens it) and confirms it with its OK command. */
	static void type(String text) throws Exception {
		until(() -> display().getCurrent() instanceof TextBox);
		TextBox t = (TextBox) display().getCurrent();
		t.setString(text);
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object o : (Vector) m.invoke(t)) {
			Command c = o instanceof Command ? (Command) o : (Command) o.getClass().getMethod("getCommand").invoke(o);
			if (c.getCommandType() == Command.OK) display().commandAction(c, t);
		}
		until(() -> display().getCurrent() == MainCanvas.instance);
	}

	/** What P shows: state, screen (and its soft-key labels), overlay. */
	static String show() {
		unnamed.Panel m = MainCanvas.getMainScreen(), o = MainCanvas.getOverlay();
		return "state " + ScreenController.state + ", screen " + m + (m instanceof unnamed.SoftKeyBar ? java.util.Arrays.toString(((unnamed.SoftKeyBar) m).labels) : "")
				+ ", overlay " + o + (o instanceof unnamed.SoftKeyBar ? java.util.Arrays.toString(((unnamed.SoftKeyBar) o).labels) : "");
	}

	static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(100);
		if (!c.getAsBoolean()) throw new AssertionError("waited in vain; " + show());
	}

	/** A second user: signs in over HTTP (ssic) for its credential, then registers on the socket and sends frames. */
	static final class Peer {
		final PServer.User u;
		final Socket s;
		final OutputStream out;
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		int call = 1;

		Peer(String number) throws Exception {
			u = server.register(number);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + hp + "/ssic").openConnection();
			c.setRequestProperty("X-UP-CALLING-LINE-ID", number);
			c.setDoOutput(true);
			c.getOutputStream().write("sign-in".getBytes());
			c.getResponseCode();
			s = new Socket("127.0.0.1", sp);
			out = s.getOutputStream();
			Thread t = new Thread(() -> {
				try (InputStream in = s.getInputStream()) {
					for (int b; (b = in.read()) >= 0;) synchronized (got) { got.write(b); }
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			send(9, -1, null, 16, "Digest algorithm=\"SHA1-sess\",ssic=\"" + u.credential + "\"");
		}

		/** A peer that lists me as a buddy, once P shows the peer and me online. */
		static Peer watching(PServer.User me, String number) throws Exception {
			Peer peer = new Peer(number);
			PServer.Buddy b = new PServer.Buddy();
			b.uri = me.uri;
			peer.u.buddies.put(me.uri, b);
			until(() -> unnamed.BuddyList.getInstance() != null && unnamed.BuddyList.getInstance().getBuddy(peer.u.uri) != null);
			until(() -> me.presence == 400);
			return peer;
		}

		void send(int method, int n, byte[] body, Object... h) throws Exception {
			Object[] all = new Object[6 + h.length];
			all[0] = 20; all[1] = "p" + call++;
			all[2] = 19; all[3] = "1";
			all[4] = 24; all[5] = n < 0 ? null : n;
			System.arraycopy(h, 0, all, 6, h.length);
			out.write(PServer.frame(false, method, method, all, body));
			out.flush();
		}

		/** SetPresence (S, N 58) with this basic value: 400 online, 0 offline. */
		void presence(int value) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(new byte[] { (byte) 0xC0, (byte) 0xC2, (byte) 0xC3, (byte) 0x80 });
			b.write(String.valueOf(value).getBytes());
			b.write(new byte[] { 0, (byte) 0xE3, (byte) 0xE2, (byte) 0xE0 });
			send(11, 58, b.toByteArray());
		}

		/** A text message (M) to a uri. */
		void say(String to, String text) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(0);
			b.write(text.getBytes(StandardCharsets.UTF_8));
			b.write(0);
			send(6, -1, b.toByteArray(), 29, to, 17, "text/plain");
		}

		/** Whether the frames received so far hold this text. */
		boolean got(String text) {
			synchronized (got) {
				return new String(got.toByteArray(), StandardCharsets.ISO_8859_1).contains(new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			}
		}
	}
}
