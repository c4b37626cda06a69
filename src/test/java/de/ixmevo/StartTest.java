package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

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

	@Test
	public void startWithoutIconsetFinishesSetupAndItsClockSleeps() throws Exception {
		Emulator.waitFor(SettingsScreen.class, 20000);
		Field f = Common.class.getDeclaredField("jad");
		f.setAccessible(true);
		Attributes jad = ((JadProperties) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
		Object iconset = jad.remove(new Attributes.Name("iconset"));
		try {
			EbayMain.timeLabel = null; // as on a first start
			SetupJobTest.restart();
			EbayMain midlet = (EbayMain) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && midlet.clockThread == null; i++)
				Thread.sleep(50);
			for (int i = 0; i < 20; i++, Thread.sleep(25))
				assertEquals("clock thread sleeps", Thread.State.TIMED_WAITING, midlet.clockThread.getState());
			Emulator.waitFor(SettingsScreen.class, 20000);
			assertNotNull("clock label made", EbayMain.timeLabel);
		} finally {
			jad.put(new Attributes.Name("iconset"), iconset);
		}
	}
}
