package de.ixmevo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

/**
 * Reset from the settings: after the confirmation reset.do drops the app id at the stand-in (an id
 * it does not know resets as well), the store is wiped, the alert poll stops and the first-run
 * setup opens; the next start is a first run too.
 */
public class ResetJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void resetForgetsTheRegistrationAndStartsOver() throws Throwable {
		Emulator.completeSetup();
		String appId = AppState.appId;
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Object overview = Emulator.waitFor(SettingsScreen.class, 20000);
		for (int i = 0; i < 6; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // Reset application
		Emulator.waitFor(ForwardingScreen.class, 20000); // "Reset?" Yes / No
		Emulator.key(Emulator.LEFT_SOFT); // Yes
		ScrollableCanvas box = SetupJobTest.next(overview, ProgressScreen.class);
		assertTrue(SetupJobTest.texts(box).contains(Messages.get("LOADING_RESET_SUCCESS_SUBTITLE")));

		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", appId);
		assertTrue("unknown at the stand-in", new String(Emulator.backend.backend().handle("getalertcount", p, "de")).startsWith("-142|"));
		assertTrue("an unknown id resets", new String(Emulator.backend.backend().handle("reset", p, "de")).startsWith("0]"));
		assertNull(SetupJobTest.record((byte) 8));
		assertNull(SetupJobTest.record((byte) 7));
		java.lang.reflect.Field task = EbayMain.class.getDeclaredField("pollTask");
		task.setAccessible(true);
		assertNull("no poll", task.get(BaseScreen.midlet));

		Emulator.key(Emulator.FIRE);
		SetupJobTest.next(box, SettingsScreen.class);
		assertTrue("setup", AppState.isFirstRun);
		SetupJobTest.restart();
		Emulator.waitFor(SettingsScreen.class, 20000);
		assertTrue("first run", AppState.isFirstRun);
	}
}
