/*
 * Tests a ScrollableCanvas made of a hidden, unfocusable header, sixteen ImageButtons and one
 * label. The screen is painted into an off-screen image after every key, because item positions
 * (getY) are read only after a paint. Assertions check which item has the focus, the scroll
 * offset, and where items lie relative to the header and the bottom edge. Other tests build their
 * own canvases for a tall item, a change of orientation with a footer, and taps and painting in
 * ForwardingScreen dialogs over an ItemScreen.
 */
package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.event.ComponentActionListener;
import de.ixmevo.BaseScreen;
import de.ixmevo.Emulator;
import de.ixmevo.ForwardingScreen;
import de.ixmevo.ItemScreen;
import de.ixmevo.SettingsScreen;

/** Focus movement between a screen's items with Up/Down, scrolling that keeps the focus in view, jumps to an item. */
public class ScrollableCanvasTest {

	private ScrollableCanvas screen;
	private ImageButton[] buttons;
	private Image frame;
	/**
	 * Collects every button whose listener fired, in order; each test instance starts with it
	 * empty.
	 */
	private final Vector fired = new Vector();

	@BeforeClass
	public static void startEmulator() throws Exception {
		// Canvas and fonts need MicroEmulator's device
		Emulator.start();
	}

	/** A fixed header, then 16 buttons with a label before button 5; button 12 is disabled. */
	@Before
	public void buildScreen() {
		screen = new ScrollableCanvas();
		int w = screen.getWidth();
		// The header is invisible and unfocusable but is still added as the first item, so it
		// takes up the top of the layout that assertInView measures from.
		screen.header = new ItemPanel(w, 30, -1);
		screen.header.setVisible(false);
		screen.header.setFocusable(false);
		screen.addItemAt(screen.header, 0, 0);
		buttons = new ImageButton[16];
		for (int i = 0; i < buttons.length; i++) {
			if (i == 5)
				screen.addItemAt(new TextLabel("Section", 0, -1, BaseScreen.fontNormal, w), 0, 5);
			// The final argument is i. The scrolling test reads getTabOrder and expects 0 to 15,
			// so it must serve as each button's tab order.
			buttons[i] = new ImageButton("Item " + i, 0, 0xffffff, 0xa1d743, 0, -1, BaseScreen.fontNormal, w - 20, i);
			buttons[i].setListener(new ComponentActionListener() {
				public void onComponentAction(Widget item) {
					fired.addElement(item);
				}
			});
			screen.addItemAt(buttons[i], 10, 5);
		}
		// Disabling button 12 lets the scrolling test check that Down skips it.
		buttons[12].setEnabled(false);
		// The frame matches the screen's size and is reused by every paint in the test.
		frame = Image.createImage(screen.getWidth(), screen.getHeight());
		paint();
	}

	private void paint() {
		screen.paint(frame.getGraphics());
	}

	private void key(int action) {
		screen.handleKey(0, action);
		paint();
	}

	/**
	 * An item is in view only if all of it lies between the bottom of the header and the bottom of
	 * the screen.
	 */
	private void assertInView(Widget w) {
		assertTrue("below the header: " + w.getY(), w.getY() >= screen.header.getHeight());
		assertTrue("above the bottom: " + w.getY(), w.getY() + w.getHeight() <= screen.getHeight());
	}

	@Test
	public void upDownSkipLabelsAndFireActsOnTheFocus() {
		assertSame(buttons[0], screen.focusedItem);
		key(Canvas.UP);
		assertSame("nothing above the first", buttons[0], screen.focusedItem);
		// Five Downs from button 0 reach buttons 1, 2, 3, 4 and then 5, passing over the label.
		for (int i = 0; i < 5; i++)
			key(Canvas.DOWN);
		assertSame("label skipped", buttons[5], screen.focusedItem);
		// focusIndex counts the header and the label as well, so button 5's index is not 5 and is
		// checked through getItem.
		assertSame(buttons[5], screen.getItem(screen.focusIndex));
		key(Canvas.UP);
		key(Canvas.UP);
		assertSame(buttons[3], screen.focusedItem);
		key(Canvas.FIRE);
		assertEquals(1, fired.size());
		assertSame(buttons[3], fired.elementAt(0));
	}

	@Test
	public void scrollingDownAndUpKeepsTheFocusInView() {
		StringBuffer visited = new StringBuffer().append(screen.focusedItem.getTabOrder());
		// Forty Downs are far more than the fourteen moves needed. Once the last button is reached
		// the extra presses must leave the focus there, and visited only grows when the focus
		// changes.
		for (int i = 0; i < 40; i++) {
			Widget before = screen.focusedItem;
			key(Canvas.DOWN);
			assertInView(screen.focusedItem);
			if (screen.focusedItem != before)
				visited.append(' ').append(screen.focusedItem.getTabOrder());
		}
		assertEquals("every enabled button in order, the disabled one skipped",
				"0 1 2 3 4 5 6 7 8 9 10 11 13 14 15", visited.toString());
		// Reaching the last buttons must have scrolled the list. The forty Ups afterwards must
		// bring the focus back to button 0 and the offset to 0.
		assertTrue(screen.scrollOffset > 0);
		for (int i = 0; i < 40; i++) {
			key(Canvas.UP);
			assertInView(screen.focusedItem);
		}
		assertSame(buttons[0], screen.focusedItem);
		assertEquals(0, screen.scrollOffset);
	}

	@Test
	public void jumpsBringTheItemUnderTheHeader() {
		screen.setSelectedItem(buttons[6]);
		paint();
		assertSame(buttons[6], screen.focusedItem);
		// A jump places the item 5 px below the header rather than just anywhere in view.
		assertEquals(screen.header.getHeight() + 5, buttons[6].getY());
		key(Canvas.DOWN);
		assertSame(buttons[7], screen.focusedItem);

		// scrollToItem must also move the focus, because the next Down goes to button 4.
		screen.scrollToItem(buttons[3]);
		paint();
		assertEquals(screen.header.getHeight() + 5, buttons[3].getY());
		key(Canvas.DOWN);
		assertSame("Down goes on from the item jumped to", buttons[4], screen.focusedItem);
	}

	@Test
	public void downShowingPartOfATallItemFocusesIt() {
		ScrollableCanvas tall = new ScrollableCanvas();
		int w = tall.getWidth(), h = tall.getHeight();
		tall.header = new ItemPanel(w, 30, -1);
		tall.header.setVisible(false);
		tall.header.setFocusable(false);
		tall.addItem(tall.header);
		// The only focusable items after the header are the 20 px panel and below. The gap fills
		// most of the screen, so below starts near the bottom edge and one Down must focus it
		// although only part of it is visible.
		ItemPanel gap = new ItemPanel(w, h - 60, -1);
		gap.setFocusable(false);
		ItemPanel below = new ItemPanel(w, h / 2, -1);
		tall.addItem(new ItemPanel(w, 20, -1));
		tall.addItem(gap);
		tall.addItem(below);
		tall.paint(frame.getGraphics());
		tall.handleKey(0, Canvas.DOWN);
		assertSame("the view scrolled a quarter, the top of the next item is in it", below, tall.focusedItem);
	}

	@Test
	public void jumpToAnItemNotOnTheScreenKeepsTheFocus() {
		buttons[12].setEnabled(true);
		// The button was never added to this screen, so the jump is ignored and the focus stays on
		// button 0.
		screen.setSelectedItem(new ImageButton("Elsewhere", 0, 0xffffff, 0xa1d743, 0, -1, BaseScreen.fontNormal, 100, 99));
		assertSame(buttons[0], screen.focusedItem);
	}

	@Test
	public void turningTheScreenAndBackKeepsTheFooterHeight() {
		// The overridden getWidth and getHeight read this array, so turn can swap the sizes
		// between paints the way a rotation would.
		final int[] size = {240, 320};
		ScrollableCanvas turned = new ScrollableCanvas() {
			public int getWidth() {
				return size[0];
			}

			public int getHeight() {
				return size[1];
			}
		};
		turned.bottomItem = new ItemPanel(240, 20, -1);
		// 24 px of rows and room for the bottom item plus 5
		turned.footer = new ItemPanel(200, 24 + 20 + 5, -1);
		// A 320 by 320 image is large enough for both orientations.
		Graphics g = Image.createImage(320, 320).getGraphics();
		turned.paint(g);
		turn(size);
		turned.paint(g);
		turn(size);
		turned.paint(g);
		// The footer's height must be the same after turning and turning back.
		assertEquals(24 + 20 + 5, turned.footer.getHeight());
		// The last paint is done without a bottom item and only has to finish without throwing.
		turned.bottomItem = null;
		turn(size);
		turned.paint(g);
	}

	private static void turn(int[] size) {
		int width = size[0];
		size[0] = size[1];
		size[1] = width;
	}

	/** A dialog over a new screen, with the screen's bottom bar or without one. */
	private ForwardingScreen dialog(boolean bottomBar) throws Exception {
		// The dialog's owner is an ItemScreen, so the MIDlet must have started first.
		Emulator.waitFor(SettingsScreen.class, 20000);
		ItemScreen owner = new ItemScreen("Owner", -1, false);
		if (!bottomBar)
			owner.bottomItem = null;
		return new ForwardingScreen(owner, 0xffffff);
	}

	@Test
	public void tapsInADialogOverAScreenWithoutBottomBar() throws Exception {
		ForwardingScreen dialog = dialog(false);
		dialog.addItem(buttons[2]);
		dialog.paint(frame.getGraphics());
		// Press, drag on the same spot, and release: a drag that covers no distance must still
		// count as a tap on button 2.
		int x = buttons[2].getX() + 5, y = buttons[2].getY() + 5;
		dialog.pointerPressed(x, y);
		dialog.pointerDragged(x, y);
		dialog.pointerReleased(x, y);
		assertEquals(1, fired.size());
		assertSame(buttons[2], fired.elementAt(0));
	}

	@Test
	public void dialogWhoseContentJustFitsPaints() throws Exception {
		ForwardingScreen dialog = dialog(true);
		ItemPanel title = new ItemPanel(dialog.viewWidth, 20, -1);
		title.setVisible(false);
		dialog.addItem(title);
		dialog.addItem(new ItemPanel(dialog.viewWidth, 100, -1));
		// The panel height is exactly the 20 px title plus the 100 px panel; the test passes if
		// painting throws nothing.
		dialog.panelHeight = 120;
		dialog.paint(frame.getGraphics());
	}
}
