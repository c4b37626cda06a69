/*
 * Checks two layouts on their own, with no emulator. A FocusPanel must place two fixed-size
 * children left to right inside its width, whatever alignment each child is added with. A
 * GridContainer must keep its cells in the order they were added, across a rescale, so that Fire
 * and Right reach them row by row.
 */
package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import de.dranorex.event.ComponentActionListener;

/** Children placed side by side in a row, and cells in a grid. */
public class LayoutTest {

	/**
	 * Only the width varies between bars, so each row test decides how much of the 200 px row its
	 * children fill.
	 */
	private static Divider bar(int width) {
		return new Divider(1, width, 10, 0, -1, -1);
	}

	/**
	 * Allows any gap between the two children, so it passes whether the row centres or packs them.
	 * It needs only the first at x 0, no overlap, and the second ending within rowWidth. For
	 * example, two 40 px bars in a 200 px row pass with the second starting anywhere from 40 to
	 * 160.
	 */
	private static void assertSideBySide(Divider left, Divider right, int rowWidth) {
		assertEquals("first at the left edge", 0, left.getMarginX());
		assertTrue("next right of it: " + right.getMarginX(), right.getMarginX() >= left.getWidth());
		assertTrue("inside the row: " + right.getMarginX(), right.getMarginX() + right.getWidth() <= rowWidth);
	}

	/**
	 * If placement never settles, the timeout fails the test after ten seconds instead of hanging
	 * the run.
	 */
	@Test(timeout = 10000)
	public void childrenThatWaitOnEachOtherAreStillPlaced() {
		Divider a = bar(40), b = bar(40);
		FocusPanel centred = new FocusPanel(200, 20, -1, 2);
		centred.add(a, 2);
		centred.add(b, 2);
		assertSideBySide(a, b, 200);

		Divider c = bar(40), d = bar(30);
		FocusPanel centredThenLeft = new FocusPanel(200, 20, -1, 2);
		centredThenLeft.add(c, 2);
		centredThenLeft.add(d, 1);
		assertSideBySide(c, d, 200);

		Divider e = bar(40), f = bar(30);
		FocusPanel unknownAlignment = new FocusPanel(200, 20, -1, 2);
		unknownAlignment.add(e, 0);
		unknownAlignment.add(f, 1);
		assertSideBySide(e, f, 200);
	}

	@Test
	public void rescalingKeepsEachCellInItsPlace() {
		final Vector fired = new Vector();
		GridContainer grid = new GridContainer(3, 2);
		grid.setListener(new ComponentActionListener() {
			public void onComponentAction(Widget item) {
				fired.addElement(item);
			}
		});
		Divider[] cells = new Divider[6];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = bar(10);
			grid.addCell(cells[i]);
		}
		// The grid is rescaled only after all six cells are in, so the cell order must survive the
		// new layout.
		grid.rescale(240, 320, 240, 320);
		// Fire and Right walk the cells row by row from the top left.
		for (int i = 0; i < cells.length; i++) {
			grid.handleKey(0, Canvas.FIRE);
			grid.handleKey(0, Canvas.RIGHT);
		}
		// A Vector is a List, and List equality compares elements in order, so this checks both
		// which cells fired and the sequence.
		assertEquals(Arrays.asList(cells), fired);
	}
}
