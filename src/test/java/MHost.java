import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import mserver.MServer;

/** Test helper: the stand-in server and program M (MMIDlet) in MicroEmulator, headless, in this JVM. */
public final class MHost {
	public static MServer server;

	/** Starts the stand-in server and MMIDlet with the suite JAD's properties, cellphone set to number. */
	public static void start(String number) throws Exception {
		server = MServer.start(0);
		String jad = new String(java.nio.file.Files.readAllBytes(new File("prinofen.jad").toPath()), "UTF-8")
				.replace("127.0.0.1:18080", "127.0.0.1:" + server.port())
				.replaceAll("cellphone: .*", "cellphone: " + number);
		File f = File.createTempFile("suite", ".jad");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MMIDlet",
				"--propertiesjad", f.getAbsolutePath() });
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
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
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Picks the element of a List with this text and runs its select command. */
	public static void select(String text) throws Exception {
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < l.size(); i++) {
			if (text.equals(l.getString(i))) {
				l.setSelectedIndex(i, true);
				display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
				return;
			}
		}
		throw new AssertionError("no element " + text + " in " + l.getTitle());
	}

	public static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}
}
