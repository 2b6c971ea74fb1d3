import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import gateway.Gateway;

/**
 * Runs Oskarek in MicroEmulator without a window, in this JVM, and works its screens the way a
 * user does: by command labels, list rows and field labels. Record stores are files under a
 * temporary user.home, so a restart in a new world (see restart) finds them again.
 */
final class Phone {

	static MIDlet midlet;
	private static ByteArrayOutputStream output = new ByteArrayOutputStream();

	/** Starts the MIDlet and waits until its first screen after the splash is shown. */
	static Displayable start() throws Exception {
		if (System.getProperty("phone.home") == null) {
			File home = File.createTempFile("phone-home", "");
			home.delete();
			home.mkdirs();
			System.setProperty("phone.home", home.getPath());
		}
		System.setProperty("user.home", System.getProperty("phone.home"));
		System.setProperty("java.awt.headless", "true");
		// what MicroEmulator's window sets from its configuration, and its Headless does not
		System.setProperty("microedition.profiles", "MIDP-2.0");
		System.setProperty("microedition.configuration", "CLDC-1.0");
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.write(b);
			}
		}, true, "UTF-8"));
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Oskarek"});
		for (int i = 0; i < 200; i++) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Oskarek && current() != null && !(current() instanceof SplashCanvas))
				return current();
			Thread.sleep(50);
		}
		throw new AssertionError("no screen after the splash");
	}

	/** Starts the web gateway stand-in on a free port and makes it this JVM's HTTP proxy. */
	static void gateway(File mail) throws Exception {
		Gateway gateway = new Gateway(0, mail);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
	}

	/** Writes the text in the editor and chooses the send command; returns the form it opens. */
	static Displayable write(String text, String command) throws Exception {
		home();
		select("Nová zpráva");
		TextBox editor = (TextBox) waitFor("Zpráva");
		editor.setString(text);
		command(command);
		return leave(editor);
	}

	/** Opens this row of Nastavení; returns its page. */
	static Displayable settings(String row) throws Exception {
		home();
		select("Nastavení");
		Displayable list = waitFor("Nastavení");
		select(row);
		return leave(list);
	}

	/** Checks or clears the entry of the choice with this label. */
	static void choose(String label, String entry, boolean on) {
		ChoiceGroup choice = (ChoiceGroup) item(label);
		for (int i = 0; i < choice.size(); i++)
			if (choice.getString(i).equals(entry)) {
				choice.setSelectedIndex(i, on);
				return;
			}
		throw new AssertionError("no entry \"" + entry + "\" in " + label);
	}

	/** The phone closes the application, as MicroEmulator does when it exits. */
	static void close() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	/**
	 * Runs the given class in a new world: the program, MicroEmulator and the class are loaded
	 * again, so nothing static is kept, as when the phone starts the application anew.
	 */
	static void restart(Class<? extends Callable> session) throws Exception {
		Vector urls = new Vector();
		StringTokenizer path = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (path.hasMoreTokens())
			urls.addElement(new File(path.nextToken()).toURI().toURL());
		URL[] array = new URL[urls.size()];
		urls.copyInto(array);
		ClassLoader world = new URLClassLoader(array, ClassLoader.getSystemClassLoader().getParent());
		((Callable) world.loadClass(session.getName()).newInstance()).call();
	}

	/** The lines that the stand-ins delivered (SMS, WEB, MAIL) since the last call. */
	static String delivered() throws Exception {
		StringBuffer sms = new StringBuffer();
		StringTokenizer lines = new StringTokenizer(output.toString("UTF-8"), "\n");
		output.reset();
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("SMS ") || line.startsWith("WEB ") || line.startsWith("MAIL "))
				sms.append(line).append('\n');
		}
		return sms.toString();
	}

	/** Shows the main menu again, as a test's starting point. */
	static void home() throws Exception {
		Display.getDisplay(midlet).setCurrent(MainMenu.getInstance());
		waitFor(MainMenu.getInstance());
		delivered();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until a screen with this title is current. */
	static Displayable waitFor(String title) throws Exception {
		return waitFor(title, null);
	}

	/** Waits until a screen with this title, other than the given one, is current. */
	static Displayable waitFor(String title, Displayable not) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && d != not && title.equals(d.getTitle()))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen \"" + title + "\", current: " + describe(current()));
	}

	/** Waits until the condition holds: the program's threads finish their work after showing it. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		if (!condition.call())
			throw new AssertionError("the condition never held");
	}

	/** Waits until the given screen is current. */
	static void waitFor(Displayable screen) throws Exception {
		for (int i = 0; i < 200 && current() != screen; i++)
			Thread.sleep(50);
		if (current() != screen)
			throw new AssertionError("current: " + describe(current()));
	}

	/** Waits while the current screen is this one, then returns the next. */
	static Displayable leave(Displayable screen) throws Exception {
		for (int i = 0; i < 400 && current() == screen; i++)
			Thread.sleep(50);
		return current();
	}

	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	static Command findCommand(Displayable d, String label) throws Exception {
		Vector all = commands(d);
		for (int i = 0; i < all.size(); i++)
			if (((Command) all.elementAt(i)).getLabel().equals(label))
				return (Command) all.elementAt(i);
		return null;
	}

	/** Chooses the command with this label on the current screen. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Command c = findCommand(d, label);
		if (c == null)
			throw new AssertionError("no command \"" + label + "\" on " + describe(d));
		fire(d, c);
	}

	/** Hands the command to the screen's listener on MicroEmulator's event thread, and waits. */
	static void fire(final Displayable d, final Command c) throws Exception {
		final Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					((CommandListener) m.invoke(d)).commandAction(c, d);
				} catch (Throwable t) {
					failure[0] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("\"" + c.getLabel() + "\" did not finish");
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	/** Selects the row with this text in the current list, as the select key does. */
	static void select(String row) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(row)) {
				list.setSelectedIndex(i, true);
				fire(list, List.SELECT_COMMAND);
				return;
			}
		throw new AssertionError("no row \"" + row + "\" in " + describe(list));
	}

	/** The item with this label on the current form. */
	static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no item \"" + label + "\" in " + describe(form));
	}

	static void type(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	/** Every label, text and row of a screen, one a line. */
	static String describe(Displayable d) {
		if (d == null)
			return "no screen";
		StringBuffer sb = new StringBuffer(d.getClass().getName() + " \"" + d.getTitle() + "\"\n");
		if (d instanceof TextBox)
			sb.append(((TextBox) d).getString()).append('\n');
		if (d instanceof Choice)
			for (int i = 0; i < ((Choice) d).size(); i++)
				sb.append(((Choice) d).getString(i)).append('\n');
		if (d instanceof Form)
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				sb.append(item.getLabel() == null ? "" : item.getLabel());
				if (item instanceof StringItem)
					sb.append(((StringItem) item).getText());
				if (item instanceof TextField)
					sb.append(((TextField) item).getString());
				sb.append('\n');
			}
		return sb.toString();
	}
}
