package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;


/** The setup's EULA step links two documents; each opens, and Back returns to the EULA step. */
public class EulaJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** Waits for the EULA step (its links are 500 and 600) and returns the focused link. */
	private static int eulaStep() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			SettingsScreen s = Emulator.waitFor(SettingsScreen.class, 60000);
			int link = s.focusedItem == null ? 0 : s.focusedItem.getTabOrder();
			if (link == 500 || link == 600)
				return link;
			Thread.sleep(50);
		}
		throw new AssertionError("no EULA step");
	}

	@Test
	public void eulaLinksOpenTheirDocumentsAndBackReturns() throws Exception {
		Emulator.waitFor(SettingsScreen.class, 60000);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals(500, eulaStep());
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.texts(Emulator.waitFor(EulaScreen.class, 60000)).indexOf("End user licence agreement\n") >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(500, eulaStep());

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.texts(Emulator.waitFor(EulaScreen.class, 60000)).indexOf("Privacy notice\n") >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(500, eulaStep());
	}
}
