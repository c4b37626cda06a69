package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.Emulator;
import de.ixmevo.ItemScreen;
import de.ixmevo.SettingsScreen;
import de.ixmevo.misc.AppState;

/** The options menu of a screen: the left soft key opens it, Up/Down move round it, Fire reports the entry. */
public class MenuPanelTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		// a screen needs MicroEmulator's device and the MIDlet's images
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
	}

	@Test
	public void softKeyOpensMenuUpDownMoveRoundAndFireReportsTheEntry() {
		final Vector chosen = new Vector();
		ItemScreen screen = new ItemScreen("Menu", -1, false) {
			public void onComponentFocus(Widget item) {
				chosen.addElement(new Integer(item.getTabOrder()));
			}
		};
		screen.showChoiceMenu("Options", new String[] {"Open", "Settings", "Help"});
		int up = screen.getKeyCode(Canvas.UP);
		int down = screen.getKeyCode(Canvas.DOWN);
		int fire = screen.getKeyCode(Canvas.FIRE);

		screen.keyPressed(AppState.leftSoftKey);
		assertTrue("left soft key opens the menu", screen.overlay.isActive());
		screen.keyPressed(AppState.rightSoftKey);
		assertFalse("right soft key closes it", screen.overlay.isActive());
		assertEquals("without choosing", 0, chosen.size());

		screen.keyPressed(AppState.leftSoftKey);
		screen.keyPressed(up);
		screen.keyPressed(down);
		screen.keyPressed(down);
		screen.keyPressed(fire);
		assertFalse("choosing closes the menu", screen.overlay.isActive());
		assertEquals("Up from the first wraps to the last, Down from the last to the first", 1, chosen.size());
		assertEquals(new Integer(1), chosen.elementAt(0));
	}
}
