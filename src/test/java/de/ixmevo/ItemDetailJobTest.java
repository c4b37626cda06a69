package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.MenuPanel;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;

/**
 * An item opened from home's "Top Mobile Searches": title, prices, bids, time left, postage,
 * seller with feedback score and description; its pictures three at a time (the picture
 * download setting's default), next and previous; an item id the stand-in does not know gives
 * its error box and goes back. The helpers are used by the other item job tests.
 */
public class ItemDetailJobTest {

	static final String N95 = "110000000002", CANON = "110000000011", IPOD = "110000000016";

	/** What the stand-in printed (one line per request). */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		System.setOut(new Tee(System.out));
	}

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void detailsShowTheItemAndPicturesStepThroughBuffers() throws Exception {
		Emulator.completeSetup();
		ItemDetailScreen item = open(0);
		String shown = Emulator.texts(item);
		for (String s : new String[] {"Nokia N95 8GB black unlocked", N95, "EUR 149,00", "EUR 89,00", "EUR 5,90",
				"handyhaus", "Europe", "Nokia N95 8GB, black. Camera 5 megapixel"})
			assertTrue(s + " in " + shown, shown.indexOf(s) >= 0);
		assertTrue(shown, shown.indexOf(Messages.get("TEXT_ITEM_BIDCOUNT") + "\n0\n") >= 0);
		assertTrue(shown, shown.indexOf(Messages.get("TEXT_ITEM_FEEDBACK") + "\n3\n") >= 0);
		assertTrue(shown, shown.startsWith(Messages.get("TEXT_ENDS") + ": 2" + Messages.get("TEXT_DAYS") + " 23"));

		int before = requests("getitempictures");
		chooseAndLoad(item, 2, 200); // View > Pictures
		assertTrue(Emulator.texts(item).indexOf(Messages.get("TEXT_PICTURE") + " 1/4") >= 0);
		keyAndLoad(Emulator.RIGHT);
		keyAndLoad(Emulator.RIGHT);
		assertTrue(Emulator.texts(item).indexOf(Messages.get("TEXT_PICTURE") + " 3/4") >= 0);
		assertEquals("three pictures per request", before + 1, requests("getitempictures"));
		keyAndLoad(Emulator.RIGHT);
		assertTrue(Emulator.texts(item).indexOf(Messages.get("TEXT_PICTURE") + " 4/4") >= 0);
		assertEquals("the fourth comes with the next request", before + 2, requests("getitempictures"));
		keyAndLoad(Emulator.LEFT);
		assertTrue(Emulator.texts(item).indexOf(Messages.get("TEXT_PICTURE") + " 3/4") >= 0);
		assertEquals(before + 3, requests("getitempictures"));

		BaseScreen.midlet.navigateToSlide(23, new Object[] {"Gone", "119999999999", new Integer(0)});
		ScrollableCanvas box = Emulator.waitFor(ProgressScreen.class, 20000);
		assertTrue(Emulator.texts(box).indexOf("Item not found") >= 0);
		Emulator.key(Emulator.FIRE);
		assertSame(HomeScreen.class, Emulator.waitFor(HomeScreen.class, 20000).getClass());
	}

	// ------------------------------------------------------------------ helpers for the item jobs

	/**
	 * Presses a key that makes the shown screen load again, and waits for that load: the key is
	 * handled on MicroEmulator's event thread, so the load may start after Emulator.key returns.
	 */
	static void keyAndLoad(int key) throws Exception {
		Thread before = BaseScreen.midlet.slideUpdateThread;
		Emulator.key(key);
		afterLoad(before);
	}

	/** Waits until a load other than the given one has run, and for the painting after it. */
	static void afterLoad(Thread before) throws Exception {
		for (int i = 0; i < 200 && BaseScreen.midlet.slideUpdateThread == before; i++)
			Thread.sleep(50);
		Thread load = BaseScreen.midlet.slideUpdateThread;
		assertTrue("a load started", load != before);
		if (load != null)
			load.join(20000);
		Thread.sleep(500);
	}

	/** Like choose, for an entry that loads the screen again; waits for that load. */
	static void chooseAndLoad(ItemScreen screen, int row, int entry) throws Exception {
		Thread before = BaseScreen.midlet.slideUpdateThread;
		choose(screen, row, entry);
		afterLoad(before);
	}

	/** Home > Top Mobile Searches > the given row (0 Nokia N95, 1 Canon, 4 iPod classic). */
	static ItemDetailScreen open(int row) throws Exception {
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MerchListScreen.class, 20000);
		for (int i = 0; i < row; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		return Emulator.waitFor(ItemDetailScreen.class, 20000);
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The entries of a menu as shown (hidden ones left out). */
	static Vector entries(MenuPanel menu) throws Exception {
		return (Vector) field(MenuPanel.class, "items").get(menu);
	}

	/** The sub menu of a row of the options menu. */
	static MenuPanel subMenu(ItemScreen screen, int row) throws Exception {
		Method m = MenuPanel.class.getDeclaredMethod("getSubMenu", int.class);
		m.setAccessible(true);
		return (MenuPanel) m.invoke(screen.overlay, new Integer(row));
	}

	/** The tab orders of the entries a row's sub menu shows. */
	static String shownEntries(ItemScreen screen, int row) throws Exception {
		Vector v = entries(subMenu(screen, row));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append(i > 0 ? "," : "").append(((Widget) v.elementAt(i)).getTabOrder());
		return sb.toString();
	}

	/**
	 * Options, then with Up/Down to the row and Fire; with an entry >= 0 the same in its sub
	 * menu. The menus keep their last position, so the way is counted from the entry shown
	 * selected (the only focusable one).
	 */
	static void choose(ItemScreen screen, int row, int entry) throws Exception {
		Emulator.waitFor(screen.getClass(), 20000);
		Emulator.key(Emulator.LEFT_SOFT);
		for (int i = 0; i < 40 && !screen.overlay.isActive(); i++)
			Thread.sleep(50);
		assertTrue("options menu open", screen.overlay.isActive());
		walk(entries(screen.overlay), row);
		Emulator.key(Emulator.FIRE);
		if (entry >= 0) {
			walk(entries(subMenu(screen, row)), entry);
			Emulator.key(Emulator.FIRE);
		}
	}

	private static void walk(Vector v, int tabOrder) throws Exception {
		int at = -1, to = -1;
		for (int i = 0; i < v.size(); i++) {
			Widget w = (Widget) v.elementAt(i);
			if (w.isFocusable())
				at = i;
			if (w.getTabOrder() == tabOrder)
				to = i;
		}
		assertTrue("menu entry " + tabOrder + " shown", to >= 0);
		for (; at < to; at++)
			Emulator.key(Emulator.DOWN);
		for (; at > to; at--)
			Emulator.key(Emulator.UP);
	}

	/** Waits until a dialog other than the one given is shown and returns it. */
	static ForwardingScreen dialog(Object before) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while ((!(Emulator.current() instanceof ForwardingScreen) || Emulator.current() == before)
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);
		return (ForwardingScreen) Emulator.current();
	}

	/** Types on the keypad slowly enough that each key is a character of its own. */
	static void slowType(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			Emulator.key(keys.charAt(i));
			Thread.sleep(1200);
		}
	}

	/** In the login dialog: the user name (unless it is filled in already) and the password. */
	static void signIn(ItemScreen screen) throws Exception {
		for (int i = 0; i < 400 && !screen.loginMode; i++)
			Thread.sleep(50);
		assertTrue("login asked", screen.loginMode);
		if (AppState.username == null)
			Emulator.type("23"); // "ad"
		Thread.sleep(1500); // the last key's character is taken
		Emulator.key(Emulator.DOWN);
		Emulator.type("45"); // "gj"
		Thread.sleep(1500);
		Emulator.key(Emulator.LEFT_SOFT);
		for (int i = 0; i < 100 && screen.loginMode; i++)
			Thread.sleep(50);
		assertTrue("login sent: " + Emulator.texts((ScrollableCanvas) Emulator.current()), !screen.loginMode);
	}

	/** The box shown after a request; its texts. */
	static String box() throws Exception {
		return Emulator.texts(Emulator.waitFor(ProgressScreen.class, 20000));
	}

	/** An operation of the stand-in for this app, to check what it holds. */
	static String op(String op, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		p.put("pin", AppState.pin);
		p.put("username", AppState.username);
		p.put("password", AppState.password);
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return new String(Emulator.backend.backend().handle(op, p, "de"), "UTF-8");
	}

	/** How many requests of this operation the stand-in has had. */
	static int requests(String op) {
		synchronized (out) {
			String log = new String(out.toByteArray());
			int n = 0;
			for (int i = log.indexOf("STAND-IN] " + op + " "); i >= 0; i = log.indexOf("STAND-IN] " + op + " ", i + 1))
				n++;
			return n;
		}
	}

	private static final class Tee extends PrintStream {
		Tee(final PrintStream to) {
			super(new OutputStream() {
				public void write(int b) {
					to.write(b);
					synchronized (ItemDetailJobTest.out) {
						ItemDetailJobTest.out.write(b);
					}
				}
			}, true);
		}
	}
}
