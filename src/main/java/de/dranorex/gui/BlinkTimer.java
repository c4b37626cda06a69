package de.dranorex.gui;

import java.util.Timer;

/**
 * Holds the caret x (pixels) and caret position (characters) for the owner. While running, a
 * BlinkTask fires immediately and then every 700 ms.
 */
final class BlinkTimer
{		
	private TextInputField owner = null;
	private int x = 0;
	private int position = 0;
	private Timer timer = null;
	private BlinkTask task = null;
	
	BlinkTimer(TextInputField owner)
	{
		this.owner = owner;
	}
	
	public final synchronized void start() throws Throwable
	{
		// Each call creates a new Timer thread. stop() cancels only the most recently created one.
		timer = new Timer();
		task = new BlinkTask(owner);
		timer.schedule(task, 0L, 700L);	
	}	
	
	/**
	 * References are nulled, so repeated calls do nothing.
	 */
	public final synchronized void stop()
	{
		// stop timer
		if (task != null)	{
			task.cancel();
			task = null;
		}
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}				
	
	public final void setX(int x) {this.x = x;}
	
	public final void setPosition(int position) {this.position = position;}
	
	public final int getX() {return x;}
	
	public final int getPosition() {return position;}
}
