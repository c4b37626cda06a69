/*
 * Both tests show an UpdateDialog on top of the home screen kept from setup. They answer it with
 * soft and navigation keys, then check AppState, record 11 and which screen follows. A before-test
 * step shows home again, so a dialog left by one test does not change the other's starting point.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;
import de.ixmevo.misc.ServiceException;

/** The update offer's choices: "later" is kept in record 11; a forced update leaves no way out. */
public class UpdateDialogTest {

	private static HomeScreen home;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		home = Emulator.completeSetup();
	}

	@Before
	public void backHome() {
		// Sets currentScreen as well as showing home, so both the display and the MIDlet's own
		// record of the current screen agree.
		BaseScreen.midlet.showScreen(home);
		EbayMain.currentScreen = home;
	}

	@Test
	public void laterIsStoredWithTheOfferedVersion() throws Throwable {
		AppState.offeredVersion = "3.0.0";
		BaseScreen.midlet.showScreen(new UpdateDialog("New version", false));
		Emulator.waitFor(UpdateDialog.class, 10000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertSame(home, Emulator.waitFor(HomeScreen.class, 10000));
		// "Later" is stored as choice 1, and record 11 holds that byte followed by the offered
		// version as UTF.
		assertEquals(1, AppState.updateChoice);
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		DataInputStream record = store.readRecord((byte) 11);
		assertEquals(1, record.readByte());
		assertEquals("3.0.0", record.readUTF());
		store.closeStore();
	}

	@Test
	public void forcedUpdateOffersOnlyTheUpdateAndComesBackAfterAFailure() throws Throwable {
		UpdateDialog forced = new UpdateDialog("Required", true);
		BaseScreen.midlet.showScreen(forced);
		Emulator.waitFor(UpdateDialog.class, 10000);
		String texts = Emulator.texts(forced);
		assertTrue(texts, texts.indexOf(Messages.get("TEXT_UPDATE_FORCE")) >= 0 && texts.indexOf(Messages.get("TEXT_UPDATE_LATER")) < 0);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		// These keys leave the same forced dialog shown.
		assertSame(forced, Emulator.current());

		// the reset goes out without a confirmation; it fails (no network)
		String backend = AppState.backendUrl;
		// An unknown URL scheme makes the reset request fail without any network.
		AppState.backendUrl = "nosuchscheme://127.0.0.1/";
		Emulator.key(Emulator.RIGHT_SOFT);
		ProgressScreen box = Emulator.waitFor(ProgressScreen.class, 10000);
		long end = System.currentTimeMillis() + 10000;
		while (!ItemScreen.okLabel.equals(box.rightSoftKey.getText()) && System.currentTimeMillis() < end)
			box = Emulator.waitFor(ProgressScreen.class, 10000);
		// The URL is restored before the asserts, so a failing assert does not leave the unknown
		// scheme for later tests.
		AppState.backendUrl = backend;
		assertTrue(Emulator.texts(box).indexOf(Messages.get((1 - ServiceException.NETWORK) + "_TITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		// After OK the same forced dialog instance returns, and the MIDlet keeps running.
		assertSame(forced, Emulator.waitFor(UpdateDialog.class, 10000));
		assertTrue(EbayMain.running);
	}
}
