package de.ixmevo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.ScrollableCanvas;

/**
 * Thin horizontal colour bar. Builds a three-pixel-high image of
 * coloured segments spanning the given width.
 */
public final class GradientBarScreen extends ImageWidget {

	public GradientBarScreen(int width) {
		super(createBarImage(width));
		
		setWidthFixed(false);
		setHeightFixed(true);
	}
	
	/**
	 * Draws the bar image at the given position.
	 */
	public final void paint(ScrollableCanvas screen, Graphics g,
			int x, int y, boolean selected) {

		// Anchor 0 places the image's top-left corner at the given point.
		g.drawImage(getImage(), x, y, 0);
		
	}
	
	/**
	 * Builds the bar image for the supplied width.
	 */
	private static Image createBarImage(int width) {
		
		int red = 0xFF0000, 
		darkRed = 0x9B0032,  
		orange = 0xD06800,
		yellow = 0xFFCC00, 
		olive = 0x999800, 
		green = 0x99CC00;       
			
		// Three rows stored row by row, so pixel (x, row) sits at width * row + x.
		int[] imageRGBData = new int[width * 3];
			
		for (int x = 0; x < width; x++) {
			for (int row = 0; row < 3; row++) {

				
				// Integer percent bounds. For width 200: red 0-40, dark red 41-50, blue 51-90,
				// orange 91-100, yellow 101-140, olive 141-150, green to 199.
				if (x <= width * 20 / 100) {
					
					imageRGBData[width * row + x] = red;
				} else 	if (x > width * 20 / 100 && x <= width * 25 / 100) {
					
					imageRGBData[width * row + x] = darkRed;
				} else if (x > width * 25 / 100 && x <= width * 45 / 100) {
					
					imageRGBData[width * row + x] = 0x000099;

  
				} else if (x > width * 45 / 100 && x <= width * 50 / 100) {
					
					imageRGBData[width * row + x] = orange;
				} else if (x > width * 50 / 100 && x <= width * 70 / 100) {
					
					imageRGBData[width * row + x] = yellow;
					
				} else if (x > width * 70 / 100 && x <= width * 75 / 100) {
					
					imageRGBData[width * row + x] = olive;
					
				} else if (x >= width * 70 / 100) {
					
					imageRGBData[width * row + x] = green;
				}
			}
		}
		

		// Opaque image. createRGBImage rejects a width of zero or less.
		return Image.createRGBImage(imageRGBData, width, 3, false);
		
	}
	
	/**
	 * Re-renders the bar image when the widget's width changes.
	 */
	public final void rescale(int x, int y, int width, int height) {
		super.rescale(x, y, width, height);
		
		// Rebuilt so the segments always span the current width.
		setImage(createBarImage(width));
	}
	
}
