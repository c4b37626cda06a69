/*
 * Ends a pending multi-tap for its field: it marks the cursor steady, commits any pending key and
 * repaints.
 */
package de.dranorex.gui;

import java.util.TimerTask;

final class MultiTapTimeoutTask extends TimerTask
{
	private TextInputField owner = null;
	
	MultiTapTimeoutTask(TextInputField owner)
	{
		super();
		this.owner = owner;
	}
	
	public final synchronized void run()
	{				
		if (owner == null)
			return;
		
		owner.cursorSteady = true;
		
		if (owner.pendingKey)
			owner.commitPendingKey();		
		
		owner.repaintArea();
	}
}
