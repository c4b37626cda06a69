package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;

/** The MIDlet starts in MicroEmulator and, on an empty record store, opens the first-run setup. */
public class StartTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void firstRunOpensSetup() throws Exception {
		SettingsScreen setup = Emulator.waitFor(SettingsScreen.class, 20000);
		assertTrue("first-run flag", AppState.isSoundEnabled);
		assertEquals("http://de.backend.example/jb/01/", AppState.searchQuery);
		assertTrue(setup.focusedItem != null);
	}
}
