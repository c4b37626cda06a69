/*
 * Checks the MIDlet's start in the emulator. One test looks at the first-run state on an empty
 * store. The other points the emulator's private JAD property, by reflection, at a copy without
 * the iconset line and restarts. It then checks that the clock thread stays in a timed wait and
 * that setup still opens.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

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
		assertTrue("first-run flag", AppState.isFirstRun);
		assertEquals("http://de.backend.example/jb/01/", AppState.backendUrl);
		assertTrue(setup.focusedItem != null);
	}

	@Test
	public void startWithoutIconsetFinishesSetupAndItsClockSleeps() throws Exception {
		Emulator.waitFor(SettingsScreen.class, 20000);
		// the next start reads a JAD without the iconset property
		File jad = new File("target/no-iconset.jad");
		// In multiline mode the pattern removes each whole line starting with "iconset:", together
		// with its line break.
		Files.write(jad.toPath(), new String(Files.readAllBytes(new File("auction.jad").toPath()), "UTF-8")
				.replaceAll("(?m)^iconset:.*\\R", "").getBytes("UTF-8"));
		Field f = Common.class.getDeclaredField("propertiesJad");
		f.setAccessible(true);
		Object before = f.get(MIDletBridge.getMicroEmulator());
		f.set(MIDletBridge.getMicroEmulator(), jad.toURI().toString());
		try {
			EbayMain.timeLabel = null; // as on a first start
			SetupJobTest.restart();
			EbayMain midlet = (EbayMain) MIDletBridge.getCurrentMIDlet();
			// Waits up to about 5 s for the new MIDlet's clock thread to exist and reach
			// TIMED_WAITING.
			for (int i = 0; i < 100 && (midlet.clockThread == null || midlet.clockThread.getState() != Thread.State.TIMED_WAITING); i++)
				Thread.sleep(50);
			// Checks 20 times, 25 ms apart, so a thread that only passes through a timed wait
			// fails.
			for (int i = 0; i < 20; i++, Thread.sleep(25))
				assertEquals("clock thread sleeps", Thread.State.TIMED_WAITING, midlet.clockThread.getState());
			Emulator.waitFor(SettingsScreen.class, 20000);
			assertNotNull("clock label made", EbayMain.timeLabel);
		} finally {
			// Puts the emulator's JAD back so later starts read auction.jad.
			f.set(MIDletBridge.getMicroEmulator(), before);
		}
	}
}
