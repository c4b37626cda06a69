/*
 * Draws a square box one font height wide, filled white, with a gray border, or a two-pixel border
 * in the check color when focused, and an X in the check color when checked, then paints the
 * inherited label text to the right of the box. setChecked stores the state and repaints.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text label with a check box in front of it.
 */
public final class CheckBox extends TextLabel
{

	private boolean checked;

	private final int boxSize;

	private int checkColor;

	public CheckBox(String text, int textColor, int fillColor, int checkColor, Font font, int height)
	{
		// The label gets the given height minus one font height; with a 14 px font and height 40
		// it gets 26.
		super(text, textColor, fillColor, font, height - font.getHeight());
		this.checkColor = checkColor;
		this.boxSize = font.getHeight();
		setFocusable(true);
	} // constructor

	public final void setChecked(boolean value)
	{
		this.checked = value;
		repaintArea();
	} // setChecked

	/**
	 * Returns the checked state.
	 */
	public final boolean isChecked()
	{
		return checked;
	} // isChecked

	public final void paint(ScrollableCanvas container, Graphics g, int x, int y, boolean focused)
	{
		g.setColor(-1);
		g.fillRect(x, y, boxSize - 1, boxSize - 1);

		if(focused)
		{
			g.setColor(checkColor);
			g.drawRect(x, y, boxSize - 1, boxSize - 1);
			// The inner rectangle makes the focused border two pixels thick.
			g.drawRect(x + 1, y + 1, boxSize - 3, boxSize - 3);
		} // if focused
		else
		{
			g.setColor(0x00a9a9a9);
			g.drawRect(x, y, boxSize - 1, boxSize - 1);
		} // if not focused

		if(checked)
		{
			g.setColor(checkColor);

			g.drawLine(x, y, x + boxSize - 1, y + boxSize - 1);
			g.drawLine(x + boxSize - 1, y, x, y + boxSize - 1);

		} // if checked

		// The text starts one box width to the right, and false is passed as focus because the box
		// border shows focus.
		super.paint(container, g, x + boxSize, y, false);

	} // paint

}
