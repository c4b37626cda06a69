/*
 * Timer task that asks the main object to update its clock on each run.
 */
package de.ixmevo;

import java.util.TimerTask;

final class MainTimerTask extends TimerTask
{
	private EbayMain main=null;

	public MainTimerTask(EbayMain main)
	{
		this.main=main;
	}

	public final void run()
	{
		if(main!=null)
		{
			main.updateClock();
		}
	}
}
