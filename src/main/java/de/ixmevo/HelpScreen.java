/*
 * Shows either a help page loaded from the backend or a locally built About page, chosen by the
 * helpIndex passed at construction. For the seven topic indices the constructor sets a title from
 * helpTitles and asks the midlet for a slide update. loadData then requests the text for
 * helpIndex, keeps the second '|' field of each line and appends the non-empty ones. The About
 * index builds its content at once in showAbout and makes no request. Any other index gets only
 * the back action.
 */
package de.ixmevo;

import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;

public final class HelpScreen extends ItemScreen
{
	/**
	 * The table is indexed directly by helpIndex, so every topic constant checked in the
	 * constructor must be a position 0 to 6 in this array.
	 */
	String[][] helpTitles = {{Messages.get("TITLE_HELP_HOT_ITEM")}, {Messages.get("TITLE_HELP_HOT_LIST")}, {Messages.get("TITLE_HELP_FIND_IT")}, {Messages.get("TITLE_HELP_SR")}, {Messages.get("TITLE_HELP_ITEM_DETAIL")}, {Messages.get("TITLE_HELP_MY_EBAY")}, {Messages.get("TITLE_HELP_ALERTS")}};
	private short helpIndex;
	public HelpScreen (Object [] args)
	{
		super(Messages.get("TITLE_HELP"),-1,false);
		// args[0] must be an Integer and args[1] a Short. A missing slot or wrong type resets both
		// fields to 0, including a returnScreen that was already read.
		try
		{
			returnScreen = ((Integer)args[0]).intValue();
			this.helpIndex=((Short)args[1]).shortValue();
		}
		catch(Throwable ex)
		{
			returnScreen=0;
			helpIndex=0;
		}
		setPendingAction(Messages.get("CMD_BACK"),AppState.ACTION_BACK);
		if(helpIndex==AppState.HELP_HOT_ITEM ||
				helpIndex==AppState.HELP_HOT_LIST ||
				helpIndex==AppState.HELP_FIND_IT ||
				helpIndex==AppState.HELP_SR ||
				helpIndex==AppState.HELP_MY_EBAY ||
				helpIndex==AppState.HELP_ALERTS ||
				helpIndex==AppState.HELP_ITEM_DETAIL)
		{
			// An index outside the table throws here, and nothing catches it inside the
			// constructor.
			setHeaderText(helpTitles[helpIndex][0]);
			midlet.requestSlideUpdate(this);
		}
		else if(helpIndex==AppState.HELP_ABOUT)
		{
			setHeaderText(Messages.get("TITLE_ABOUT"));
			showAbout();
		}
	}

	public final void loadData()
	{
		if(loaded)return;
		loadCancelled=false;
		try
		{
			showAlert(Messages.get( "LOADING_HELP_TITLE"), Messages.get( "LOADING_HELP_SUBTITLE"), Messages.get( "LOADING_HELP_MESSAGE"), Messages.get( "LOADING_HELP_INFO"), AppState.ICON_TYPE_LOADING,true);
			// Example: helpIndex 3 adds "&text=3". The language code is taken from localeCodes at
			// AppState.localeIndex.
			startRequest( AppState.backendUrl+"gettext.do?language="+ LocaleData.localeCodes[AppState.localeIndex]+"&text="+String.valueOf(helpIndex)+"&helptype="+ AppState.helpType);
			if(loadCancelled)throw new Exception();
			String[] lines=null;
			if((lines=connection.readResponse())!=null && lines.length>0)
			{
				String[] data = new String[lines.length];
				for(int i=0;i<lines.length;i++)
				{
					if(loadCancelled)return;
					data[i]=HttpRequest.split(lines[i],'|')[1];
				}
				appendLines(data);
			}

			// Even after an early return, the finally block still marks the screen as loaded, so
			// loadData will not request the text again.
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
			loaded=true;
		}
	}

	public final void onBack(int action)
	{
		if(action==HttpRequest.CANCEL)
		{
			// Sets the flag that loadData checks between response lines, then pops the screen for
			// every action.
			loadCancelled=true;
			midlet.cancelSlideUpdate();
		}
		popScreen();
	}

	private void showAbout()
	{

		// Changes the width and alignment of the shared logo image before adding it.
		EbayMain.logoImage.setWidth(contentWidth);
		EbayMain.logoImage.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(EbayMain.logoImage,margin,vSpace);

		TextLabel text = new TextLabel(Messages.get("APP_NAME"),0,AppState.WHITE,fontBold,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

    text = new TextLabel(Messages.get("TEXT_VERSION")+ AppState.appVersion,0,AppState.WHITE,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		text = new TextLabel(Messages.get("COPYRIGHT"),0,AppState.WHITE,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		text = new TextLabel(Messages.get("ABOUT_TEXT"),0xa9a9a9,AppState.WHITE,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		text = new TextLabel(Messages.get("SYS_INFO"),AppState.WHITE,AppState.GRAY,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		text = new TextLabel(Messages.get("HEAP_SIZE"),0,AppState.WHITE,fontBold,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

    // Fills the <bytes> placeholder of each message with a value from the Java runtime memory
    // counters.
    text = new TextLabel(AppState.replaceAll( Messages.get("HEAP_TOTAL"), "<bytes>", ""+Runtime.getRuntime().totalMemory()),0,AppState.WHITE,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		text = new TextLabel(AppState.replaceAll( Messages.get("HEAP_USED"), "<bytes>", ""+Runtime.getRuntime().freeMemory()),0,AppState.WHITE,fontNormal,contentWidth);
		text.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(text,margin,vSpace);

		// If opening or reading the store fails, the remaining store labels are skipped without
		// notice. Labels already added stay, and closeStore still runs.
		try
		{
			openStore();
			text = new TextLabel(Messages.get("RMS_SIZE"),0,AppState.WHITE,fontBold,contentWidth);
			text.setAlignment(AppState.ALIGN_CENTER);
			addItemAt(text,margin,vSpace);
			text = new TextLabel( AppState.replaceAll(Messages.get("RMS_USED"), "<bytes>", ""+recordStore.getSize()),0,AppState.WHITE,fontNormal,contentWidth);
			text.setAlignment(AppState.ALIGN_CENTER);
			addItemAt(text,margin,vSpace);
			text = new TextLabel(AppState.replaceAll( Messages.get("RMS_AVAILABLE"), "<bytes>", ""+recordStore.getSizeAvailable()),0,AppState.WHITE,fontNormal,contentWidth);
			text.setAlignment(AppState.ALIGN_CENTER);
			addItemAt(text,margin,vSpace);
		}
		catch(Throwable ex)
		{}
		finally
		{
			closeStore();
		}

	}

	private void appendLines(String[] lines)
	{
		if(lines==null)return;
		for (int i = 0; i < lines.length; i++)
		{
			final TextLabel label = new TextLabel(lines[i],0,AppState.WHITE,fontNormal,contentWidth);
			label.setAlignment(AppState.ALIGN_LEFT);
			// Empty lines produce no item, so blank response lines add no vertical gaps.
			if( label.getText().length()>0)
				addItemAt(label,margin,vSpace);
		}
	}

	public final void onComponentAction(Widget child)
	{

		int tabOrder =child.getTabOrder();
		// Only the widget whose tab order equals ACTION_BACK reacts. Every other widget is
		// ignored.
		if(tabOrder==AppState.ACTION_BACK)
		{
			popScreen();
		}
	}

	public final void keyPressed(int keyCode){
		super.keyPressed(keyCode);
	}


}
