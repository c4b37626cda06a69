/*
 * Checks two painting helpers without a screen. A ScrollingImage painted under a clip must leave
 * the clip's y, height and width as they were. GraphicsHelper.isDarkColor must classify the
 * colours in the asserted cases.
 */
package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.misc.GraphicsHelper;
import de.ixmevo.Emulator;

/** Painting helpers: the clip a widget leaves for the next one, the brightness test for colours. */
public class WidgetPaintTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		// images need MicroEmulator's device
		Emulator.start();
	}

	@Test
	public void scrollingImageLeavesTheClipAsItFoundIt() {
		Graphics g = Image.createImage(240, 320).getGraphics();
		// The image is painted at y 20, partly above this clip, so the widget has to narrow the
		// clip and then give back 30, 250 and 240.
		g.setClip(0, 30, 240, 250);
		new ScrollingImage(Image.createImage(64, 16), 16, 16, 4).paint(null, g, 100, 20, false);
		assertEquals(30, g.getClipY());
		assertEquals(250, g.getClipHeight());
		assertEquals(240, g.getClipWidth());
	}

	@Test
	public void brightColoursAreNotDark() {
		assertFalse("red below 16", GraphicsHelper.isDarkColor(0x0FFFFF));
		assertFalse("alpha set", GraphicsHelper.isDarkColor(0xFFFFFFFF));
		// The two greys differ by one in each channel, which puts the dark boundary between 0x7F
		// and 0x80 for grey.
		assertTrue(GraphicsHelper.isDarkColor(0x7F7F7F));
		assertFalse(GraphicsHelper.isDarkColor(0x808080));
	}
}
