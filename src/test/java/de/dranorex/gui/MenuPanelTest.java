/*
 * Drives the options menu of an ItemScreen through its key and pointer handlers once the emulator
 * is running. Each test subclasses ItemScreen so that onComponentFocus records the tab order of
 * every entry reported, so an empty Vector means nothing was chosen. Key tests check that the soft
 * keys open and close the overlay and that Up and Down wrap. Tap tests paint first, then press and
 * release inside an entry, and check that a tap selects before a further tap chooses.
 */
package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
		// Waiting for the settings screen lets the MIDlet finish starting before a screen is
		// built; the wait is bounded at 20 seconds.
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
		// keyPressed takes device key codes, so the game actions are mapped through getKeyCode
		// rather than passed as Canvas constants.
		int up = screen.getKeyCode(Canvas.UP);
		int down = screen.getKeyCode(Canvas.DOWN);
		int fire = screen.getKeyCode(Canvas.FIRE);

		screen.keyPressed(AppState.leftSoftKey);
		assertTrue("left soft key opens the menu", screen.overlay.isActive());
		screen.keyPressed(AppState.rightSoftKey);
		assertFalse("right soft key closes it", screen.overlay.isActive());
		assertEquals("without choosing", 0, chosen.size());

		screen.keyPressed(AppState.leftSoftKey);
		// With entries 0 to 2 and the selection on 0: Up wraps to 2, Down wraps back to 0, and
		// Down moves to 1, so Fire reports 1.
		screen.keyPressed(up);
		screen.keyPressed(down);
		screen.keyPressed(down);
		screen.keyPressed(fire);
		assertFalse("choosing closes the menu", screen.overlay.isActive());
		assertEquals("Up from the first wraps to the last, Down from the last to the first", 1, chosen.size());
		assertEquals(new Integer(1), chosen.elementAt(0));
	}

	/**
	 * Same screen as the first test, but returned with the menu already open, so the tap tests
	 * start from an active overlay.
	 */
	private static ItemScreen openMenu(final Vector chosen) {
		ItemScreen screen = new ItemScreen("Menu", -1, false) {
			public void onComponentFocus(Widget item) {
				chosen.addElement(new Integer(item.getTabOrder()));
			}
		};
		screen.showChoiceMenu("Options", new String[] {"Open", "Settings", "Help"});
		screen.keyPressed(AppState.leftSoftKey);
		return screen;
	}

	/** Paints the screen, so the menu entries have their places, and taps the entry with this number. */
	private static void tap(ItemScreen screen, int entry) {
		screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
		Widget item = screen.overlay.findItem(entry);
		// The point is 5 px in from the entry's left edge and halfway down it, so it falls inside
		// the entry whatever its width.
		int x = item.getX() + 5, y = item.getY() + item.getHeight() / 2;
		screen.pointerPressed(x, y);
		screen.pointerReleased(x, y);
	}

	@Test
	public void tapOnAnEntryTheKeysMovedAwayFromOnlySelectsIt() {
		Vector chosen = new Vector();
		ItemScreen screen = openMenu(chosen);
		tap(screen, 0);
		// Down moves the selection off entry 0. The next tap on 0 must then only select it, and
		// the tap after that chooses it.
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		tap(screen, 0);
		assertEquals("the keys moved the selection to the second entry", 0, chosen.size());
		tap(screen, 0);
		assertEquals(1, chosen.size());
		assertEquals(new Integer(0), chosen.elementAt(0));
	}

	@Test
	public void tapsReachTheMenuOnAScreenWithoutBottomBar() {
		Vector chosen = new Vector();
		ItemScreen screen = openMenu(chosen);
		// Without a bottom bar, taps must still reach the menu: the first tap on entry 2 selects
		// it and the second chooses it.
		screen.bottomItem = null;
		tap(screen, 2);
		tap(screen, 2);
		assertEquals(1, chosen.size());
		assertEquals(new Integer(2), chosen.elementAt(0));
	}
}
