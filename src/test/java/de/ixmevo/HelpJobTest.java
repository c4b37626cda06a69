package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.Widget;

/**
 * The Help menu of home and of a merchandise list opens each one's own page; About shows the
 * version, heap and record-store figures; Back returns to the screen that opened them.
 */
public class HelpJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** Opens entry index of the options menu. */
	private static void menu(int index) throws Exception {
		Emulator.key(Emulator.LEFT_SOFT);
		for (int i = 0; i < index; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
	}

	@Test
	public void helpPagesAndAboutOpenAndBackReturns() throws Exception {
		Emulator.completeSetup();
		menu(2);
		assertTrue(Emulator.texts(Emulator.waitFor(HelpScreen.class, 60000)).indexOf("The home screen\n") >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MerchListScreen.class, 60000);
		menu(3);
		assertTrue(Emulator.texts(Emulator.waitFor(HelpScreen.class, 60000)).indexOf("Merchandise lists\n") >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(MerchListScreen.class, 60000);

		menu(4);
		String about = Emulator.texts(Emulator.waitFor(HelpScreen.class, 60000));
		assertTrue(about, about.indexOf("Version 1.0.0\n") >= 0);
		assertTrue(about, about.indexOf("\nTotal: ") >= 0 && about.indexOf("\nFree: ") >= 0);
		assertTrue(about, about.indexOf("\nUsed: ") >= 0 && about.indexOf("\nAvailable: ") >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		Vector items = ((ScrollableCanvas) Emulator.waitFor(MerchListScreen.class, 60000)).items;
		int rows = 0;
		for (int i = 0; i < items.size(); i++)
			if (((Widget) items.elementAt(i)).getTabOrder() >= 50000)
				rows++;
		assertEquals("the list comes back with its rows", 5, rows);
	}
}
