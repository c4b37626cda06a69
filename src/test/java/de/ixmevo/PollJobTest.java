package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import de.ixmevo.misc.AppState;

/**
 * After registration the MIDlet polls getalertcount.do at the stored interval; a new alert raises
 * the count in the tab bar, a server message opens the message box, OK returns to the screen.
 */
public class PollJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void pollShowsNewAlertCountAndServerMessage() throws Exception {
		HomeScreen home = Emulator.completeSetup();
		java.lang.reflect.Field task = EbayMain.class.getDeclaredField("pollTask");
		task.setAccessible(true);
		assertNotNull("registration schedules the poll", task.get(BaseScreen.midlet));
		assertEquals(600, AppState.pollSeconds);

		// the stand-in raises an "ending soon" alert for a booking; the poll brings its number
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		p.put("itemid", "110000000001");
		p.put("beoabooked", "1");
		p.put("beoalimit", "3000");
		Emulator.backend.backend().handle("alertsubscribe", p, "de");
		Emulator.backend.backend().serverMessage = "Maintenance tonight";
		new AlertPollTask(BaseScreen.midlet).run();
		assertEquals(1, AppState.alertCount);

		ProgressScreen box = Emulator.waitFor(ProgressScreen.class, 10000);
		assertTrue(Emulator.texts(box), Emulator.texts(box).indexOf("Maintenance tonight") >= 0);
		Emulator.key(Emulator.FIRE);
		assertSame(home, Emulator.waitFor(HomeScreen.class, 10000));

		// the next poll brings no new alert and the message only once
		new AlertPollTask(BaseScreen.midlet).run();
		assertEquals(1, AppState.alertCount);
		assertSame(home, Emulator.current());

		// the next start of the registered app schedules the poll again, at the stored interval
		EbayMain old = BaseScreen.midlet;
		old.destroyApp(true);
		AppState.pollSeconds = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000;
		while ((Emulator.current() == home || !(Emulator.current() instanceof HomeScreen)) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(BaseScreen.midlet != old && Emulator.current() instanceof HomeScreen);
		assertNotNull(task.get(BaseScreen.midlet));
		assertEquals(600, AppState.pollSeconds);
	}
}
