package de.dranorex.gui;

import java.util.TimerTask;

/**
 * Toggles the cursor blink state of a text field and repaints it.
 */
final class BlinkTask extends TimerTask
{

	TextInputField owner         = null;

	BlinkTask(TextInputField owner)
	{
		this.owner     = owner;
	}
	
	public final synchronized void run()
	{
		// With no owner the task cancels itself; otherwise each run flips the blink state.
		if(owner != null)
		{
			owner.cursorBlinkOn = !owner.cursorBlinkOn;
			owner.requestRepaint();
		}
		else
			cancel();
	}
	
}
