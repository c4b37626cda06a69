package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import backend.BackendServer;
import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

/**
 * Settings from the menu: language, site, bandwidth, pictures and sound are chosen, saved with
 * changesettings.do and stored; the texts reload in the new language, and a new alert plays its
 * tone only while sound is on.
 */
public class SettingsJobTest {

	/** The app as MicroEmulator starts it, with the tones it plays counted. */
	public static class CountingMain extends EbayMain {
		static int tones;

		public void playStartTones() {
			tones++;
			super.playStartTones();
		}
	}

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.backend = new BackendServer(0, new File("stubs/data"));
		Emulator.backend.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Emulator.backend.port()));
		System.setProperty("microedition.locale", "en-GB");
		Headless.main(new String[] {"--propertiesjad", "auction.jad", "--appclassloader", "system", CountingMain.class.getName()});
	}

	@Test
	public void changedSettingsAreSentStoredAndTakeEffect() throws Throwable {
		Emulator.completeSetup(); // English, Germany, no pictures, no sound
		alert("110000000001");
		assertEquals("no tone while sound is off", 0, CountingMain.tones);

		Emulator.key(Emulator.LEFT_SOFT); // Options
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // Settings
		Object shown = Emulator.waitFor(SettingsScreen.class, 20000);
		shown = choose(shown, 0, Emulator.DOWN); // language: Deutsch below English (UK)
		shown = choose(shown, 1, Emulator.UP); // site: United Kingdom above Germany
		shown = choose(shown, 2, Emulator.DOWN); // bandwidth: UMTS below GPRS
		shown = choose(shown, 3, Emulator.UP); // pictures: Yes
		ScrollableCanvas overview = choose(shown, 4, Emulator.UP); // sound: Yes
		assertEquals(Messages.get("CMD_SAVE"), overview.leftSoftKey.getText());
		Emulator.key(Emulator.LEFT_SOFT);
		ScrollableCanvas box = SetupJobTest.next(overview, ProgressScreen.class);
		assertTrue(SetupJobTest.texts(box).contains("Ihre Einstellungen wurden gespeichert."));
		Emulator.key(Emulator.FIRE);
		overview = SetupJobTest.next(box, SettingsScreen.class);
		assertTrue(SetupJobTest.texts(overview).contains("Sprache"));

		Object app = app(AppState.appId);
		assertEquals("de-de", field(app, "language"));
		assertEquals("-23014", field(app, "platform"));
		assertEquals("1", field(app, "bandwidth"));
		DataInputStream settings = SetupJobTest.record((byte) 7);
		assertEquals(2, settings.readShort());
		assertEquals("de_DE", settings.readUTF());
		assertEquals(-23014, settings.readShort());
		assertTrue("pictures", settings.readBoolean());
		assertTrue("sound", settings.readBoolean());
		assertEquals("UMTS", 1, AppState.bandwidth);

		alert("110000000002");
		assertEquals("the tone of a new alert", 1, CountingMain.tones);
	}

	/** Opens the overview's button at index, moves once with the key and chooses. */
	private static ScrollableCanvas choose(Object overview, int index, int key) throws InterruptedException {
		for (int i = 0; i < index; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Object list = SetupJobTest.next(overview, SettingsScreen.class);
		Emulator.key(key);
		Emulator.key(Emulator.FIRE);
		return SetupJobTest.next(list, SettingsScreen.class);
	}

	/** The stand-in raises an "ending soon" alert on a booked item; the MIDlet's poll runs once. */
	private static void alert(String item) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		p.put("itemid", item);
		p.put("beoabooked", "1");
		p.put("beoalimit", "30000");
		Emulator.backend.backend().handle("alertsubscribe", p, "de");
		new AlertPollTask(BaseScreen.midlet).run();
	}

	/** What the stand-in keeps for an app id. */
	private static Object app(String appId) throws Exception {
		Field apps = backend.Backend.class.getDeclaredField("apps");
		apps.setAccessible(true);
		return ((Map<?, ?>) apps.get(Emulator.backend.backend())).get(appId);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
