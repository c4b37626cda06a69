package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bar shows the time, kept by the MIDlet's clock thread; Exit in the menu asks first, No
 * stays, Yes ends the MIDlet with its clock and alert poll.
 */
public class ExitJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void clockKeepsTheTimeAndExitAsksThenEndsTheMidlet() throws Exception {
		HomeScreen home = Emulator.completeSetup();
		EbayMain midlet = BaseScreen.midlet;
		Thread clock = midlet.clockThread;
		EbayMain.timeLabel.setText("--:--");
		String before = clockText();
		clock.interrupt(); // wakes the clock from its sleep
		Thread.sleep(500);
		String shown = EbayMain.timeLabel.getText();
		if (!shown.equals(before)) // the minute may turn while the clock runs
			assertEquals(clockText(), shown);

		exitFromMenu(4);
		Emulator.key(Emulator.RIGHT_SOFT); // No
		assertSame(home, Emulator.waitFor(HomeScreen.class, 10000));
		assertTrue(EbayMain.running);

		exitFromMenu(0); // the menu still stands on Exit
		Emulator.key(Emulator.LEFT_SOFT); // Yes
		assertFalse(EbayMain.running);
		java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue("notifyDestroyed", destroyed.getBoolean(midlet));
		java.lang.reflect.Field poll = EbayMain.class.getDeclaredField("pollTask");
		poll.setAccessible(true);
		assertNull("poll stopped", poll.get(midlet));
		clock.interrupt();
		clock.join(2000);
		assertFalse("clock stopped", clock.isAlive());
	}

	private static String clockText() {
		Calendar now = Calendar.getInstance();
		String minutes = now.get(Calendar.MINUTE) < 10 ? ":0" + now.get(Calendar.MINUTE) : ":" + now.get(Calendar.MINUTE);
		return now.get(Calendar.HOUR_OF_DAY) + minutes;
	}

	private static void exitFromMenu(int downs) throws Exception {
		Emulator.key(Emulator.LEFT_SOFT);
		for (int i = 0; i < downs; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		ForwardingScreen confirm = Emulator.waitFor(ForwardingScreen.class, 10000);
		assertTrue(Emulator.texts(confirm), Emulator.texts(confirm).indexOf(Messages.get("TEXT_EXIT_CLIENT")) >= 0);
	}
}
