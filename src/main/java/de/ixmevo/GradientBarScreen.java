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
	public final void paint(ScrollableCanvas c, Graphics g,
			int scrollX, int scrollY, boolean isActive) {

		// Anchor 0 places the image's top-left corner at the given point.
		g.drawImage(getImage(), scrollX, scrollY, 0);
		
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
			
		// Three rows stored row by row, so pixel (t, row) sits at width * row + t.
		int[] imageRGBData = new int[width * 3];
			
		for (int t = 0; t < width; t++) {
			for (int row = 0; row < 3; row++) {

				
				// Integer percent bounds. For width 200: red 0-40, dark red 41-50, blue 51-90,
				// orange 91-100, yellow 101-140, olive 141-150, green to 199.
				if (t <= width * 20 / 100) {
					
					imageRGBData[width * row + t] = red;
				} else 	if (t > width * 20 / 100 && t <= width * 25 / 100) {
					
					imageRGBData[width * row + t] = darkRed;
				} else if (t > width * 25 / 100 && t <= width * 45 / 100) {
					
					imageRGBData[width * row + t] = 0x000099;

  
				} else if (t > width * 45 / 100 && t <= width * 50 / 100) {
					
					imageRGBData[width * row + t] = orange;
				} else if (t > width * 50 / 100 && t <= width * 70 / 100) {
					
					imageRGBData[width * row + t] = yellow;
					
				} else if (t > width * 70 / 100 && t <= width * 75 / 100) {
					
					imageRGBData[width * row + t] = olive;
					
				} else if (t >= width * 70 / 100) {
					
					imageRGBData[width * row + t] = green;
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
