package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.event.ComponentActionListener;
import de.ixmevo.BaseScreen;
import de.ixmevo.Emulator;

/** Focus movement between a screen's items with Up/Down, scrolling that keeps the focus in view, jumps to an item. */
public class ScrollableCanvasTest {

	private ScrollableCanvas screen;
	private ImageButton[] buttons;
	private Image frame;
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
		screen.header = new ItemPanel(w, 30, -1);
		screen.header.setVisible(false);
		screen.header.setFocusable(false);
		screen.addItemAt(screen.header, 0, 0);
		buttons = new ImageButton[16];
		for (int i = 0; i < buttons.length; i++) {
			if (i == 5)
				screen.addItemAt(new TextLabel("Section", 0, -1, BaseScreen.fontNormal, w), 0, 5);
			buttons[i] = new ImageButton("Item " + i, 0, 0xffffff, 0xa1d743, 0, -1, BaseScreen.fontNormal, w - 20, i);
			buttons[i].setListener(new ComponentActionListener() {
				public void onComponentAction(Widget item) {
					fired.addElement(item);
				}
			});
			screen.addItemAt(buttons[i], 10, 5);
		}
		buttons[12].setEnabled(false);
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

	private void assertInView(Widget w) {
		assertTrue("below the header: " + w.getY(), w.getY() >= screen.header.getHeight());
		assertTrue("above the bottom: " + w.getY(), w.getY() + w.getHeight() <= screen.getHeight());
	}

	@Test
	public void upDownSkipLabelsAndFireActsOnTheFocus() {
		assertSame(buttons[0], screen.focusedItem);
		key(Canvas.UP);
		assertSame("nothing above the first", buttons[0], screen.focusedItem);
		for (int i = 0; i < 5; i++)
			key(Canvas.DOWN);
		assertSame("label skipped", buttons[5], screen.focusedItem);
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
		for (int i = 0; i < 40; i++) {
			Widget before = screen.focusedItem;
			key(Canvas.DOWN);
			assertInView(screen.focusedItem);
			if (screen.focusedItem != before)
				visited.append(' ').append(screen.focusedItem.getTabOrder());
		}
		assertEquals("every enabled button in order, the disabled one skipped",
				"0 1 2 3 4 5 6 7 8 9 10 11 13 14 15", visited.toString());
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
		assertEquals(screen.header.getHeight() + 5, buttons[6].getY());
		key(Canvas.DOWN);
		assertSame(buttons[7], screen.focusedItem);

		screen.scrollToItem(buttons[3]);
		paint();
		assertEquals(screen.header.getHeight() + 5, buttons[3].getY());
		key(Canvas.DOWN);
		assertSame("Down goes on from the item jumped to", buttons[4], screen.focusedItem);
	}
}
