/*
 * Draws a horizontal separator widget that never takes focus. If it is taller than one pixel it
 * paints a filled rectangle of its own size; otherwise it draws a line with the given stroke
 * style. The line starts at offset, or at the linked widget's x when one is set.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;

public final class Divider extends Widget
{
	private int strokeStyle;
	private int offset;
	private int color;
	private Widget linked;
	
	public Divider(int strokeStyle, int width, int height, int offset, int color, int fillColor)
	{
		super(fillColor);
		
		setWidth(width);
		setHeight(height);
		setFocusable(false);
		
		this.strokeStyle = strokeStyle;
		this.offset = offset;
		this.color = color;
		
		this.linked = null;
	}
	  	
  public final void paint(ScrollableCanvas container, Graphics g, int x, int y, boolean focused)
  {    	
  	// Stroke style and colour are saved here and restored after drawing, so the shared Graphics is
  	// left as it was found.
  	int strokeOld = g.getStrokeStyle();
  	int colorOld = g.getColor();
  	
  	g.setColor(color);
  	  	
  	int offsetX = offset;
  	
  	if (linked != null)
  		offsetX = linked.getX();
  	
  	// dividers taller than 1 px are filled, thinner ones drawn as a line
  	if (getHeight() > 1)
  	{
  		// A color of -1 draws nothing; only the fill painted by the superclass remains.
  		if (color != -1)
  			g.fillRect(x + offsetX, y, getWidth(), getHeight());
  	}
  	else
  	{
  		g.setStrokeStyle(strokeStyle);   	
  		if (color != -1)
  			g.drawLine(x + offsetX, y, x + offsetX + getWidth(), y);
  		g.setStrokeStyle(strokeOld);
  	}
  	
  	g.setColor(colorOld);
  }	

}
