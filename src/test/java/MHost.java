import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import mserver.MServer;

/** Test helper: the stand-in server and program M (MMIDlet) in MicroEmulator, headless, in this JVM. */
public final class MHost {
	public static MServer server;

	/** Starts the stand-in server, once. */
	public static MServer serve() throws Exception {
		return server != null ? server : (server = MServer.start(0));
	}

	/** Starts the stand-in server and MMIDlet with the suite JAD's properties, cellphone set to number. */
	public static void start(String number) throws Exception {
		serve();
		String jad = new String(java.nio.file.Files.readAllBytes(new File("prinofen.jad").toPath()), "UTF-8")
				.replace("127.0.0.1:18080", "127.0.0.1:" + server.port())
				.replaceAll("cellphone: .*", "cellphone: " + number);
		File f = File.createTempFile("suite", ".jad");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/default/m240.xml", "--rms", "memory", "--appclassloader", "system", "MMIDlet",
				"--propertiesjad", f.getAbsolutePath() });
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess a = display(); // none once the MIDlet has quit
		return a == null ? null : a.getCurrent();
	}

	/** Waits up to 20 s for a screen with this title (or this class, when the title is null). */
	public static Displayable waitFor(String title, Class type) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && (title == null || title.equals(d.getTitle())) && (type == null || type.isInstance(d))) {
				return d;
			}
			Thread.sleep(100);
		}
		Displayable d = current();
		throw new AssertionError("waited for " + title + " / " + type + ", showing " + d
				+ (d == null ? "" : " titled " + d.getTitle()));
	}

	public static Displayable waitFor(String title) throws Exception {
		return waitFor(title, null);
	}

	/** Runs the command with this label on the current screen, as the user would pick it. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = (Vector) m.invoke(d);
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			Command c = o instanceof Command ? (Command) o : null;
			if (c == null) {
				Method g = o.getClass().getMethod("getCommand");
				c = (Command) g.invoke(o);
			}
			if (label.equals(c.getLabel())) {
				display().commandAction(c, d);
				settle(d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Gives the display up to 1 s to leave screen d (setCurrent takes effect later). */
	static void settle(Displayable d) throws Exception {
		for (int i = 0; i < 20 && current() == d; i++) Thread.sleep(50);
	}

	/** Waits for a List holding this text, picks that element and runs its select command. */
	public static void select(String text) throws Exception {
		waitText("|" + text);
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < l.size(); i++) {
			if (text.equals(l.getString(i))) {
				l.setSelectedIndex(i, true);
				display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
				settle(l);
				return;
			}
		}
		throw new AssertionError("no element " + text + " in " + l.getTitle());
	}

	/** Waits for the main screen with its lists. */
	public static MainScreen waitMain() throws Exception {
		for (int i = 0; i < 200 && (current() != MMIDlet.mainCanvas || MMIDlet.mainCanvas.loadingImage); i++) Thread.sleep(100);
		Thread.sleep(300);
		return (MainScreen) waitFor(null, MainScreen.class);
	}

	/** Waits up to 30 s (M polls every 5 s) until c holds. */
	public static void until(java.util.function.BooleanSupplier c) throws Exception {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(100);
		if (!c.getAsBoolean()) throw new AssertionError("waited in vain, showing " + text());
	}

	/** Goes back (返回, or 确定 on a notice) to the main screen, as the user would. */
	public static MainScreen home() throws Exception {
		for (int i = 0; i < 5 && current() != MMIDlet.mainCanvas; i++) {
			command("  ".equals(current().getTitle()) ? "确定" : "返回");
		}
		return waitMain();
	}

	/** Waits until the MIDlet has quit (MicroEmulator then shows its launcher). */
	public static void waitQuit() throws Exception {
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == MMIDlet.instance; i++) Thread.sleep(100);
		if (MIDletBridge.getCurrentMIDlet() == MMIDlet.instance) throw new AssertionError("still running: " + current().getTitle());
	}

	/** What the current screen says: title, then each item's label and text (or each list element). */
	public static String text() {
		Displayable d = current();
		StringBuilder b = new StringBuilder(String.valueOf(d.getTitle()));
		if (d instanceof javax.microedition.lcdui.Form) {
			javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item t = f.get(i);
				b.append('|').append(t.getLabel() == null ? "" : t.getLabel()).append(t instanceof StringItem ? ((StringItem) t).getText()
						: t instanceof TextField ? ((TextField) t).getString() : "");
			}
		} else if (d instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
			for (int i = 0; i < l.size(); i++) b.append('|').append(l.getString(i));
		} else if (d instanceof javax.microedition.lcdui.TextBox) {
			b.append('|').append(((javax.microedition.lcdui.TextBox) d).getString());
		}
		return b.toString();
	}

	/** Waits until the current screen's text holds s; returns that text. */
	public static String waitText(String s) throws Exception {
		for (int i = 0; i < 200; i++) {
			String t = current() == null ? "" : text();
			if (t.contains(s)) return t;
			Thread.sleep(100);
		}
		throw new AssertionError("waited for " + s + ", showing " + text());
	}

	/** The i-th item of the current Form. */
	public static Item item(int i) {
		return ((javax.microedition.lcdui.Form) current()).get(i);
	}

	/** A tap on the canvas. */
	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Thread.sleep(300);
	}

	/** A key press on the current screen; the main canvas acts on it when it next paints. */
	public static void key(int code) throws Exception {
		DisplayAccess d = display(); // a key that ends the MIDlet leaves no display for the release
		d.keyPressed(code);
		d.keyReleased(code);
		Thread.sleep(300);
	}
}
