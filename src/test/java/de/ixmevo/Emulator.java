package de.ixmevo;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import backend.BackendServer;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextInputField;
import de.dranorex.gui.TextLabel;

/**
 * Test helper: starts the backend stand-in and then the MIDlet in headless MicroEmulator, the way
 * run.sh starts them, and drives it with key codes. MicroEmulator keeps its state in statics, so
 * each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public final class Emulator {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static BackendServer backend;

	private Emulator() {
	}

	/** Starts the stand-in and the MIDlet on an empty record store. */
	public static void start() throws Exception {
		if (backend == null) {
			backend = new BackendServer(0, new File("stubs/data"));
			backend.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		System.setProperty("microedition.locale", "en-GB");
		Headless.main(new String[] {"--propertiesjad", "auction.jad", "--appclassloader", "system", "de.ixmevo.EbayMain"});
	}

	/**
	 * Goes through the first-run setup with the keys: language and site as offered, accept the
	 * licence, picture download and sound as offered; then registration, and OK opens home.
	 */
	public static HomeScreen completeSetup() throws Exception {
		waitFor(SettingsScreen.class, 20000);
		key(FIRE);
		key(FIRE);
		key(RIGHT_SOFT);
		key(FIRE);
		key(FIRE);
		long end = System.currentTimeMillis() + 20000;
		while (de.ixmevo.misc.AppState.appId == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		waitFor(ProgressScreen.class, 20000);
		key(FIRE);
		return waitFor(HomeScreen.class, 20000);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The screen shown now: the slide inside the MIDlet's host canvas, else the displayable. */
	public static Object current() {
		Displayable d = display().getCurrent();
		if (d instanceof MainCanvas)
			return ((MainCanvas) d).getScreen();
		return d;
	}

	/** Waits until a screen of the given class is shown and no background load runs. */
	public static <T> T waitFor(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Object c = current();
			Thread load = BaseScreen.midlet == null ? null : BaseScreen.midlet.slideUpdateThread;
			if (type.isInstance(c) && (load == null || !load.isAlive()))
				return type.cast(c);
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getSimpleName() + " but " + current() + " is shown");
	}

	/** Presses and releases a key on the shown canvas, as a user does. */
	public static void key(int code) throws InterruptedException {
		DisplayAccess display = display(); // the key that ends the MIDlet is released on the same display
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(100);
	}

	/** Types digits on the keypad (key codes 48..57). */
	public static void type(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++)
			key(digits.charAt(i));
	}

	public static ScrollableCanvas screen() {
		return (ScrollableCanvas) current();
	}

	/** The texts of a screen or dialog, one a line: labels, input fields and item cards. */
	public static String texts(ScrollableCanvas screen) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < screen.items.size(); i++)
			collect(screen.items.elementAt(i), sb);
		return sb.toString();
	}

	private static void collect(Object w, StringBuffer sb) throws Exception {
		if (w instanceof TextLabel)
			sb.append(((TextLabel) w).getText()).append('\n');
		if (w instanceof TextInputField)
			sb.append(((TextInputField) w).getText()).append('\n');
		if (w instanceof FocusPanel)
			for (int i = 0; i < ((FocusPanel) w).getChildCount(); i++)
				collect(((FocusPanel) w).getChild(i), sb);
		if (w instanceof ItemPanel) {
			java.util.Vector v = (java.util.Vector) field(ItemPanel.class, "items").get(w);
			for (int i = 0; i < v.size(); i++)
				collect(v.elementAt(i), sb);
		}
	}

	private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** After the first load with a login the screen offers to create a PIN: "not now". */
	public static void notNow(ItemScreen screen) throws Exception {
		for (int i = 0; i < 400 && !screen.pinOfferMode; i++)
			Thread.sleep(50);
		org.junit.Assert.assertTrue("PIN offer shown", screen.pinOfferMode);
		key(RIGHT_SOFT);
		waitFor(screen.getClass(), 20000);
	}
}
