package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

/**
 * PIN and login from the settings: a short PIN and an empty login are refused, a login the
 * stand-in refuses shows its error box and the login dialog again; a good one goes to
 * register.do, a password with '&' as typed. The PIN and login are what later requests send, the
 * PIN is stored in record 0 and the next start reads it back. From then on a bid asks for the PIN,
 * and so does the watch list once a PIN was refused.
 */
public class PinJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void pinAndLoginAreRegisteredSentAndStored() throws Throwable {
		Emulator.completeSetup();
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Object overview = Emulator.waitFor(SettingsScreen.class, 20000);
		for (int i = 0; i < 5; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // Create PIN
		SettingsScreen pin = dialog(overview);
		Emulator.key(Emulator.LEFT_SOFT); // nothing entered: stays
		ItemDetailJobTest.slowType("12");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(Messages.get("TEXT_PIN_TO_SHORT"), pin.errorLabel.getText());
		ItemDetailJobTest.slowType("34");
		Emulator.key(Emulator.LEFT_SOFT);

		SettingsScreen login = dialog(pin);
		Emulator.key(Emulator.LEFT_SOFT); // empty login: stays
		assertTrue(login.loginMode);
		ItemDetailJobTest.slowType("2"); // "a": a user name too short for the stand-in
		Emulator.key(Emulator.DOWN);
		ItemDetailJobTest.slowType("45"); // "gj"
		Emulator.key(Emulator.LEFT_SOFT);
		ScrollableCanvas box = SetupJobTest.next(login, ProgressScreen.class);
		assertTrue(SetupJobTest.texts(box).contains("PIN, user name or password refused"));
		Emulator.key(Emulator.FIRE);

		login = dialog(box);
		ItemDetailJobTest.slowType("23"); // "ad" in place of the kept "a"
		Emulator.key(Emulator.DOWN);
		ItemDetailJobTest.slowType("4");
		Emulator.type("11111111111111"); // "&", the 14th symbol on key 1
		Thread.sleep(1200);
		ItemDetailJobTest.slowType("5"); // "g&j"
		Emulator.key(Emulator.LEFT_SOFT);
		box = SetupJobTest.next(login, ProgressScreen.class);
		assertTrue(SetupJobTest.texts(box).contains(Messages.get("LOADING_PIN_CREATE_SUCC_SUBTITLE")));
		Emulator.key(Emulator.FIRE);
		overview = SetupJobTest.next(box, SettingsScreen.class);
		assertTrue(SetupJobTest.texts((ScrollableCanvas) overview).contains(Messages.get("BUTTON_SETT_CHANGE_PIN")));

		// later requests send the PIN and login; the stand-in now asks for them
		assertEquals("1234", AppState.pin);
		assertEquals("ad", AppState.username);
		assertEquals("g&j", AppState.password);
		assertTrue(new String(alerts("0")).startsWith("-108|"));
		assertTrue(new String(alerts("0", "ad", "g&j")).startsWith("0")); // the login as typed
		assertTrue(new String(alerts(AppState.pin)).startsWith("0"));

		// a bid asks for the PIN, not the login
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 20000);
		bid(ItemDetailJobTest.open(0), "50", "1234");
		assertTrue(ItemDetailJobTest.box().indexOf("Bid too low") >= 0);
		Emulator.key(Emulator.FIRE);

		// so does it after the next start, which does not resume the PIN creation; a refused PIN is
		// forgotten and asked again
		DataInputStream record = SetupJobTest.record((byte) 0);
		assertEquals(new String(new char[] {'1' * 20, '2' * 20, '3' * 20, '4' * 20}), record.readUTF());
		SetupJobTest.restart();
		Emulator.waitFor(HomeScreen.class, 20000);
		assertEquals("1234", AppState.pin);
		assertTrue(AppState.pinSet && !AppState.creatingPin);
		ItemDetailScreen item = ItemDetailJobTest.open(0);
		bid(item, "95", "9999");
		assertTrue(ItemDetailJobTest.box().indexOf("PIN or login refused") >= 0);
		Emulator.key(Emulator.FIRE);
		ItemDetailJobTest.choose(item, 1, 104); // add to watch list
		pinAsked(item);
		ItemDetailJobTest.slowType("1234");
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(ItemDetailJobTest.box().indexOf(Messages.get("LOADING_WATCHL_ADD_SUC_SUBTITLE")) >= 0);
	}

	/** Item actions > Place bid, the amount, Yes, and the PIN when it is asked for. */
	private static void bid(ItemDetailScreen item, String amount, String pin) throws Exception {
		ItemDetailJobTest.choose(item, 1, 100);
		ForwardingScreen form = ItemDetailJobTest.dialog(null);
		Emulator.type(amount);
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.dialog(form);
		Emulator.key(Emulator.LEFT_SOFT);
		pinAsked(item);
		ItemDetailJobTest.slowType(pin);
		Emulator.key(Emulator.LEFT_SOFT);
	}

	private static void pinAsked(ItemScreen screen) throws Exception {
		assertTrue("PIN asked", MyAccountJobTest.until(screen, "pinMode") && !screen.loginMode);
	}

	/** The PIN or login dialog that the settings open after the screen shown before. */
	private static SettingsScreen dialog(Object before) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object shown = Emulator.current();
			if (shown instanceof ForwardingScreen && ((ForwardingScreen) shown).delegate != before)
				return (SettingsScreen) ((ForwardingScreen) shown).delegate;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog but " + Emulator.current());
	}

	/** The stand-in's alerts for this app with the given PIN, and the login when one is given. */
	private static byte[] alerts(String pin, String... login) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		p.put("pin", pin);
		if (login.length == 2) {
			p.put("username", login[0]);
			p.put("password", login[1]);
		}
		return Emulator.backend.backend().handle("getalerts", p, "de");
	}
}
