/*
 * Shows the getting-started help page by fetching its text lines from the backend and laying them
 * out as labels, navigation images and two sample forms. The constructor prepares the shared
 * navigation images, reads the return screen and hands this screen to the midlet for a slide
 * update. loadData performs the request, keeps the second '|' field of each response line and
 * passes the result to appendLines. Cancellation comes in through onBack, which sets
 * loadCancelled; loadData checks that flag between steps.
 */
package de.ixmevo;

import de.dranorex.gui.Divider;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;

public final class GettingStartedScreen extends ItemScreen
{

	public GettingStartedScreen(Object[] binding)
	{
		// Clears the fill and border colours of every navigation image. These images belong to the
		// midlet and are shared, so the change affects every other user of them.
		super(Messages.get("TITLE_GETTING_STARTED"),-1,false);
		for(int i=0;i<midlet.navigationImages.length;i++)
		{
			midlet.navigationImages[i].setFillColor(-1);
			midlet.navigationImages[i].setBorderColor(-1);
		}

		// A null binding or a non-Integer first slot throws inside this try and is ignored, so
		// returnScreen keeps the value the superclass gave it.
		try
		{
			if(binding.length>=1)returnScreen = ((Integer)binding[0]).intValue();
		}
		catch(Exception e)
		{}

		setPendingAction(backLabel ,AppState.ACTION_BACK);
		midlet.requestSlideUpdate(this);
	}
	public final void loadData()
	{
		// The finally block below sets loaded on every path, including early returns, errors and
		// cancels, so a screen loads at most once.
		if(loaded)return;
		loadCancelled=false;
		try
		{
			showAlert(Messages.get("LOADING_GS_TITLE"), Messages.get("LOADING_GS_SUBTITLE"), Messages.get("LOADING_GS_MESSAGE"), Messages.get("LOADING_GS_INFO"), AppState.ICON_TYPE_LOADING,true);
			startRequest( AppState.backendUrl+"gettext.do?language="+ LocaleData.localeCodes[AppState.localeIndex]+"&text="+String.valueOf(AppState.HELP_GETTING_STARTED)+"&helptype="+ AppState.helpType );
			// A cancel that arrives during the request goes to handleError through this exception.
			// A cancel inside the loop below returns silently, yet the finally block still runs in
			// both cases.
			if(loadCancelled)throw new Exception();
			String[] lines=null;
			if((lines=connection.readResponse())!=null)
			{
				if(lines.length>0)
				{
					String[] data = new String[lines.length];
					for(int i=0;i<lines.length;i++)
					{
						if(loadCancelled)return;
						// Keeps only the second '|'-separated field of each line. For example
						// "3|Press the key" becomes "Press the key".
						data[i]=HttpRequest.split(lines[i],'|')[1];
					}
					appendLines(data);
				}
			}

			if(loadCancelled)return;
			midlet.showScreen(this);
			repaintCanvas();
		}
		catch(Throwable ex)
		{
			handleError(ex);
		}
		finally
		{
			cancelRequest();
			repaintCanvas();
			loaded=true;
		}
	}

	public final void onBack(int action)
	{
		// A CANCEL action sets the flag that loadData polls, which stops its parsing at the next
		// check. Every action pops the screen.
		if(action==HttpRequest.CANCEL)
		{
			loadCancelled=true;
			midlet.cancelSlideUpdate();
		}
		popScreen();
	}

	private void appendLines(String[] lines)
	{
		for (int i = 0; i < lines.length; i++)
		{
			TextLabel label=null;
			if(i==0 || i==2 || i==8)
			{
				label=new TextLabel(lines[i],AppState.WHITE,AppState.GRAY,fontBold,contentWidth);
			}
			else
			{
				label=new TextLabel(lines[i],0,AppState.WHITE,fontNormal,contentWidth);
			}
			label.setFocusable(false);
			addItemAt(label,margin,vSpace);


			if( i==3)
			{
				// Centres the image horizontally. For a width of 240 and an image 40 wide, x is
				// (240-40)/2 = 100.
				addItemAt(midlet.navigationImages[0],(getWidth()-midlet.navigationImages[0].getWidth())/2,5);
			}

			if( i==4 )
			{
				addItemAt(midlet.navigationImages[1],(getWidth()-midlet.navigationImages[1].getWidth())/2,5);
			}
			if( i==5 )
			{
				addItemAt(midlet.navigationImages[2],(getWidth()-midlet.navigationImages[2].getWidth())/2,5);
			}

			if( i==6 )
			{
				addItemAt(midlet.navigationImages[3],(getWidth()-midlet.navigationImages[3].getWidth())/2,5);
			}

			// sample bid form
			if(i==8)
			{

				ItemPanel panel= new ItemPanel(contentWidth,-1,-1);
				panel.setFocusable(false);
				panel.setImageOffset(colorButton,AppState.WHITE,200);
				panel.setBorderColor(0);
				FocusPanel line= new FocusPanel(2);
				line.add( EbayMain.moneyIcon,AppState.ALIGN_LEFT);
				line.add( new TextLabel(Messages.get("TEXT_PLACE_NEW_BID"),0,-1,fontNormal,contentWidth-EbayMain.moneyIcon.getWidth()),AppState.ALIGN_LEFT);
				line.setFocusable(false);
				panel.addItem(line);

				line= new FocusPanel(1);
				line.setFocusable(false);
				line.add( new Divider(1,contentWidth,1,AppState.TRANSLUCENT,colorDivider,-1),AppState.ALIGN_LEFT);
				panel.addItem(line);

				TextLabel text=new TextLabel(Messages.get("TEXT_CURRENT_BID")+" 9.99",0,-1,fontNormal,contentWidth);
				text.setAlignment(AppState.ALIGN_CENTER);
				line= new FocusPanel(1);
				line.add(text,AppState.ALIGN_LEFT);
				panel.addItem(line);

				line= new FocusPanel(3);
				text=new TextLabel(LocaleData.currencies[AppState.getSiteIndex()],0,-1,fontNormal,contentWidth/4);
				text.setAlignment(AppState.ALIGN_RIGHT);
				// Gives the input field whatever width is left after the currency label, the
				// stepping icon and 5 pixels. For example 200-16-50-5 leaves 129.
				int space=contentWidth-EbayMain.steppingIcon.getWidth()-text.getWidth()-5;
				TextLabel input=new TextLabel("10.49",0,AppState.WHITE,AppState.WHITE,AppState.TRANSLUCENT,fontNormal,space);
				line.add(text,AppState.ALIGN_LEFT);
				line.add(input,AppState.ALIGN_LEFT);
				line.add( EbayMain.steppingIcon,AppState.ALIGN_LEFT);
				input.setBorderColor(0);
				panel.addItem(line);

				addItemAt(panel,margin,vSpace);

			}

			// sample buy-it-now form
			if(i==9)
			{

				ItemPanel panel= new ItemPanel(contentWidth,-1,-1);
				panel.setFocusable(false);
				panel.setImageOffset(colorButton,AppState.WHITE,200);
				panel.setBorderColor(0);
				FocusPanel line= new FocusPanel(2);
				line.add( EbayMain.moneyIcon,AppState.ALIGN_LEFT);
				line.add( new TextLabel(Messages.get("TEXT_BUY_ITEM_NOW")+" "+ AppState.currency+" 4.21",0,-1,fontNormal,contentWidth-EbayMain.moneyIcon.getWidth()),AppState.ALIGN_LEFT);
				line.setFocusable(false);
				panel.addItem(line);

				line= new FocusPanel(1);
				line.setFocusable(false);
				line.add( new Divider(1,contentWidth,1,AppState.TRANSLUCENT,colorDivider,-1),AppState.ALIGN_LEFT);
				panel.addItem(line);

				line= new FocusPanel(2);
				TextLabel text=new TextLabel(Messages.get("TEXT_ENTER_PIN"),0,-1,fontNormal,contentWidth/3);
				text.setAlignment(AppState.ALIGN_RIGHT);
				int space=contentWidth-text.getWidth()-5;
				TextLabel input=new TextLabel("****",0,AppState.WHITE,AppState.WHITE,AppState.TRANSLUCENT,fontNormal,space);
				line.add(text,AppState.ALIGN_LEFT);
				line.add(input,AppState.ALIGN_LEFT);
				input.setBorderColor(0);
				panel.addItem(line);

				addItemAt(panel,margin,vSpace);

			}


			// When the flag equals "1", extra branded text appears directly below the first line.
			if( AppState.vodafone.equals("1" ) && i==0)
			{
				addItemAt(new TextLabel(Messages.get("GETTING_STARTED_BRANDED"),0,AppState.WHITE,fontNormal,contentWidth),margin,vSpace);

			}
		}
	}

	public final void keyPressed(int keyCode){
		// The right soft key jumps to slide 0 and skips the default handling. Every other key goes
		// to the superclass.
		if(keyCode == AppState.rightSoftKey)
		{
			midlet.navigateToSlide(0, null);
		}
		else
	 		super.keyPressed(keyCode);
	}

}
