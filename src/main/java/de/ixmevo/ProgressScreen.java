/*
 * Builds a status screen from a positional binding array, showing a centred title, subtitle,
 * loading animation or status icon, and a message line. The icon type and the cancelable flag
 * decide the soft key: cancel, none, or OK. Selecting that action or pressing FIRE either ends the
 * app when premium, or reports to the parent screen. While loading that report is onBack(CANCEL)
 * on a new thread; otherwise it is onBack(ON_ERROR).
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;

import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.ScrollingImage;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;

public final class ProgressScreen extends ItemScreen
{

	private String titleText=null;
	private String subtitleText=null;
	private String infoText=null;
	private int iconType= AppState.ICON_TYPE_NONE;
	private ItemScreen parentScreen=null;
	private TextLabel messageLabel=null;
	private ImageWidget icon;
	private boolean cancelPressed=false;
	private boolean cancelable=true;

	public ProgressScreen(Object[] binding)
	{
		super(" ",-1,false);
		// Slots are 0 header, 1 title, 2 subtitle, 3 Integer icon type, 4 info text, 5 parent
		// ItemScreen, 6 Boolean cancelable. The first bad cast stops the reading, and the later
		// fields keep their defaults.
		try
		{

			if(binding!=null && binding.length>0)setHeaderText((String)binding[0]);
			if(binding!=null && binding.length>1)titleText=(String)binding[1];
			if(binding!=null && binding.length>2)subtitleText=(String)binding[2];
			if(binding!=null && binding.length>3)iconType=((Integer)binding[3]).intValue();
			if(binding!=null && binding.length>4)infoText=(String)binding[4];
			if(binding!=null && binding.length>5)parentScreen=(ItemScreen)binding[5];
			if(binding!=null && binding.length>6)cancelable=((Boolean)binding[6]).booleanValue();

		}
		catch(Throwable e)
		{}

		if(titleText!=null)
		{
			TextLabel text=new TextLabel(titleText,0x5f5f5f,-1,fontNormal,contentWidth);
			text.setAlignment(AppState.ALIGN_CENTER);
			addItemAt(text,margin,vSpace);
		}
		if(subtitleText!=null)
		{
			TextLabel text=new TextLabel(subtitleText,0,-1,fontBold,contentWidth);
			text.setAlignment(AppState.ALIGN_CENTER);
			addItemAt(text,margin,vSpace);
		}
		if(iconType==AppState.ICON_TYPE_LOADING )
		{
			// Both size arguments are one sixteenth of the sprite width, so for a 320-pixel sprite
			// they are 20, with 16 as the last argument.
			loadingAnimation=new ScrollingImage(EbayMain.loadingSprite,EbayMain.loadingSprite.getWidth()/16,EbayMain.loadingSprite.getWidth()/16,16);
			FocusPanel panel= new FocusPanel(1);
			panel.setWidth(contentWidth);
			panel.add(loadingAnimation,AppState.ALIGN_CENTER);
			addItemAt(panel,margin,vSpace);
		}
		else if(iconType!= AppState.ICON_TYPE_NONE)
		{
			icon = getImageForType(iconType);
			FocusPanel panel= new FocusPanel(1);
			panel.add(icon,AppState.ALIGN_CENTER);
			panel.setWidth(contentWidth);
			addItemAt(panel,margin,vSpace);
		}

      // When wait messages are enabled, a random message replaces the supplied info text. If that
      // lookup fails, the supplied text stays.
      if (EbayMain.showWaitMessages) {
        try {
          infoText = LocaleData.randomMessage();
        }
        catch (Throwable t) {
        }
      }

		messageLabel = new TextLabel(( infoText!=null? infoText:" "),0x5f5f5f,-1,fontNormal,contentWidth);
		messageLabel.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(messageLabel,margin,vSpace*2);

		showChoiceMenu(null, null);
		// A cancelable loading screen gets a cancel action, a non-cancelable one gets an empty
		// label with ACTION_NONE, and every other screen gets OK.
		if(iconType==AppState.ICON_TYPE_LOADING )
		{
			if(cancelable)
				setPendingAction( cancelLabel,AppState.ACTION_BACK);
			else
				setPendingAction( "",AppState.ACTION_NONE);
		}
		else setPendingAction( okLabel,AppState.ACTION_BACK);
	}

	private static ImageWidget getImageForType(int type)
	{
		ImageWidget icon=null;
		switch(type)
		{
			case AppState.ICON_TYPE_ERROR: icon=EbayMain.symbolError; break;
			case AppState.ICON_TYPE_SMILIE: icon=EbayMain.symbolSmilie; break;
			case AppState.ICON_TYPE_SUCCESS: icon=EbayMain.symbolSuccess; break;
			// Unknown types fall back to the error symbol, so the method never returns null.
			default: icon=EbayMain.symbolError; break;
		}
		return icon;
	}

	public final void onComponentAction(Widget child)
	{
		int tabOrder =child.getTabOrder();
		if(tabOrder==selectedAction)
		{
			if(AppState.isPremium)
			{
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			}
			else if(parentScreen!=null)
			{
				if(iconType==AppState.ICON_TYPE_LOADING)
				{
					// The cancelPressed flag lets only the first press act. The parent's onBack
					// runs on a separate thread, so this handler returns without waiting for it.
					if(!cancelPressed && cancelable)
					{
						cancelPressed=true;
						messageLabel.setText(Messages.get("LOADING_CANCEL"));
						new java.lang.Thread()
						{
							private final ProgressScreen owner;
              {
                owner = ProgressScreen.this;
              }
              public final void run()
							{
								getParentScreen(owner).onBack(HttpRequest.CANCEL);
							}
						}.start();
					}
				}
				// Was Error message (other than cancel etc.) --> go back
				else parentScreen.onBack(AppState.ON_ERROR);
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		int gameAction=0;
		try
		{
			gameAction=this.getGameAction(keyCode);
		}
		catch(Throwable th)
		{}
		// A failed getGameAction counts as 0, so such keys go straight to the superclass. FIRE on
		// a loading screen also falls through, since cancelling there goes through
		// onComponentAction.
		if(gameAction==Canvas.FIRE)
		{
			if(AppState.isPremium)
			{
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				return;
			}
			if(parentScreen!=null && iconType!=AppState.ICON_TYPE_LOADING)
			{
				// Was Error message (other than cancel etc.) --> go back
				parentScreen.onBack(AppState.ON_ERROR);
				return;
			}
		}
		super.keyPressed(keyCode);
	}

	/**
	 * Static accessor that the anonymous cancel thread uses to reach the parent of its owning
	 * screen.
	 */
	static ItemScreen getParentScreen(ProgressScreen screen)
	{
		return screen.parentScreen;
	}
}
