package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import backend.BackendServer;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;

/**
 * First run: language, site, licence, pictures and sound are chosen with the keys; a registration
 * that fails (stand-in down) shows its error box and can be tried again; the app id and poll
 * interval are stored (records 8, 9, 7) and home opens. The next start reads them and opens home
 * directly, in the chosen language, and works against a stand-in started afresh: it kept the app
 * id and its site, so results come in pounds.
 */
public class SetupJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		File apps = File.createTempFile("apps", ".txt");
		apps.deleteOnExit();
		System.setProperty("backend.apps", apps.getPath());
		Emulator.start();
	}

	@Test
	public void firstRunRegistersAndNextStartOpensHomeInTheStoredLanguageAndSearches() throws Throwable {
		Object shown = Emulator.waitFor(SettingsScreen.class, 20000);
		Emulator.key(Emulator.DOWN); // Deutsch
		Emulator.key(Emulator.FIRE);
		shown = next(shown, SettingsScreen.class);
		assertEquals("Zurück", Messages.get("CMD_BACK"));
		Emulator.key(Emulator.UP); // United Kingdom above the preselected Germany
		Emulator.key(Emulator.FIRE);
		ScrollableCanvas eula = next(shown, SettingsScreen.class);
		assertEquals(Messages.get("CMD_DECLINE"), eula.leftSoftKey.getText());
		assertEquals(Messages.get("CMD_ACCEPT"), eula.rightSoftKey.getText());
		Emulator.key(Emulator.RIGHT_SOFT);
		shown = next(eula, SettingsScreen.class); // pictures
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		shown = next(shown, SettingsScreen.class); // sound
		Emulator.key(Emulator.UP);

		int port = Emulator.backend.port();
		Emulator.backend.stop();
		Emulator.key(Emulator.FIRE);
		ScrollableCanvas box = next(shown, ProgressScreen.class);
		assertTrue(texts(box).contains(Messages.get("102_SUBTITLE"))); // connection error
		assertNull(AppState.appId);
		assertNull(record((byte) 8));

		Emulator.backend = new BackendServer(port, new File("stubs/data"));
		Emulator.backend.start();
		Emulator.key(Emulator.FIRE); // OK: back to the sound question
		shown = next(box, SettingsScreen.class);
		Emulator.key(Emulator.FIRE); // Yes, still focused
		box = next(shown, ProgressScreen.class);
		assertTrue(texts(box).contains(Messages.get("LOADING_REG_SUCCESS_SUBTITLE")));
		String appId = AppState.appId;
		assertNotNull(appId);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(HomeScreen.class, 20000);

		assertEquals(appId, record((byte) 8).readUTF());
		assertEquals(600, record((byte) 9).readInt());
		DataInputStream settings = record((byte) 7);
		assertEquals(2, settings.readShort());
		assertEquals("de_DE", settings.readUTF());
		assertEquals(-23014, settings.readShort());
		assertTrue("pictures", settings.readBoolean());
		assertTrue("sound", settings.readBoolean());

		Emulator.backend.stop(); // the stand-in starts afresh too, on the file of backend.apps
		Emulator.backend = new BackendServer(port, new File("stubs/data"));
		Emulator.backend.start();
		restart();
		Emulator.waitFor(HomeScreen.class, 20000);
		assertFalse("no setup", AppState.isFirstRun);
		assertEquals(appId, AppState.appId);
		assertEquals(600, AppState.pollSeconds);
		assertEquals(-23014, AppState.siteId);
		assertTrue(AppState.pictureDownload && AppState.soundOn);
		assertEquals("Zurück", Messages.get("CMD_BACK"));

		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor(SearchScreen.class, 20000);
		Emulator.type("38883"); // d, v, d
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertEquals("12.00 GBP", AppState.searchResults[0].getCurrentBidText());
	}

	/** Waits until a screen of the type, other than the one shown before, is up and loaded. */
	static <T> T next(Object before, Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (Emulator.current() == before && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return Emulator.waitFor(type, 20000);
	}

	/** The texts of the labels on a screen. */
	static Vector<String> texts(ScrollableCanvas screen) {
		Vector<String> texts = new Vector<String>();
		for (Object item : screen.items)
			if (item instanceof TextLabel)
				texts.add(((TextLabel) item).getText());
		return texts;
	}

	/** A record as the app's store holds it, or null. */
	static DataInputStream record(byte type) throws Throwable {
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(true);
		try {
			return store.readRecord(type);
		} finally {
			store.closeStore();
		}
	}

	/**
	 * Starts the app again in the same MicroEmulator on the same record store, as a phone does
	 * after the app was closed: the running MIDlet is destroyed, the application state is back at
	 * the values of a fresh start (nothing kept that the records must bring back), the texts are
	 * those of another locale than the one expected, and MicroEmulator starts a new EbayMain.
	 */
	static void restart() throws Exception {
		restart("en_GB");
	}

	static void restart(String textsBefore) throws Exception {
		EbayMain old = BaseScreen.midlet;
		old.destroyApp(true);
		AppState.reset();
		AppState.appId = null;
		AppState.isFirstRun = true;
		AppState.creatingPin = false;
		AppState.pinSet = false;
		AppState.pollSeconds = 0;
		AppState.siteId = 0;
		Messages.set(textsBefore);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000;
		while (BaseScreen.midlet == old && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}
}
