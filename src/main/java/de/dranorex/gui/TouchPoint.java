package de.dranorex.gui;

/**
 * A pointer position, reused for every pointer event.
 */
final class TouchPoint
{
	private int x;
	private int y;

	TouchPoint(int x, int y)
	{
		set(x, y);
	}

	final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	final int getY()
	{
		return y;
	}
}
