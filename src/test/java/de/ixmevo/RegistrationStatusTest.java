package de.ixmevo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

/**
 * A registration that the service answers with an error status is not a registration: its error
 * box shows the service's texts, no app id is kept or stored, and OK leads back into the setup,
 * not home.
 */
public class RegistrationStatusTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void errorStatusKeepsTheSetupOpen() throws Throwable {
		Object sound = Emulator.waitFor(SettingsScreen.class, 20000);
		int[] keys = {Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT_SOFT, Emulator.FIRE}; // language, site, licence, pictures
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			sound = SetupJobTest.next(sound, SettingsScreen.class);
		}
		AppState.partner = "none"; // as from a JAD without a partner id: the stand-in refuses it
		Emulator.key(Emulator.FIRE);
		ScrollableCanvas box = SetupJobTest.next(sound, ProgressScreen.class);
		assertTrue(SetupJobTest.texts(box).contains("Unknown partner"));
		assertNull(AppState.appId);
		assertNull(SetupJobTest.record((byte) 8));
		Emulator.key(Emulator.FIRE);
		SetupJobTest.next(box, SettingsScreen.class);
		assertTrue("still the setup", AppState.isFirstRun);
	}
}
