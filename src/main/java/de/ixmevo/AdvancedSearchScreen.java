package de.ixmevo;

import de.dranorex.event.TextInputListener;
import de.dranorex.gui.CheckBox;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.TextInputField;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.LocaleData;
import javax.microedition.lcdui.Canvas;

/**
 * This is the impl for the AdvancedSearch screen. It allows to enter 
 * a keyword, select sort order and set min/max price.
 */
public final class AdvancedSearchScreen extends ItemScreen {
    /**
    * text input field for ends in hours
    */
	private TextInputField endsInInput ;

	/**
	 * text input field for maximum price
	 */
	private TextInputField maxPriceInput ;

	/**
	 * text input field for minimum price
	 */
	private TextInputField minPriceInput ;

	/**
	 * text input field for search keyword
	 */
	private TextInputField keywordInput ;

	/**
	 * price label
	 */
	private TextLabel minPriceLabel;

	/**
     * price label
	 */
	private TextLabel maxPriceLabel;

	/**
	 * ends in label
	 */
	private TextLabel endsInLabel;

	/**
	 * price row
	 */
	private FocusPanel minPriceRow;

	/**
	 * price row
	 */
	private FocusPanel maxPriceRow;

	/**
	 * row for search keyword
	 */
	private FocusPanel keywordRow;

	/**
	 * ends in row
	 */
	private FocusPanel endsInRow;

	/**
     * focus panels for filter options
     */
	private FocusPanel showOnlyRows[];

	private FocusPanel sortRows[];

    /**
     * number toggle button
     */
	private CheckBox digitsToggle;

	/**
     * image for focus panels
     */
	private ImageWidget[] showOnlyIcons;

	private ImageWidget[] sortIcons;

	/**
	 * strings for filter options
	 */
	private String[] filterOptionNames;

	/**
	 * strings for sort options
	 */
	private String[] sortOptionNames = null;

	/**
	 * ids for filter options
	 */
	private int showOnlyBaseId = 100;

	/**
     * ids for sort options
	 */
	private int sortBaseId = 200;

	/**
     * member to keep track of last event
	 */
	private int lastEventId;

	/**
     * flag to decide what back button should do
	 */
	private boolean resetOnBack = true ;

	/**
     * backup search values to get into form when returning here
	 */
	private Object[] savedParams = null;

	private boolean clearShown = false;

	private int returnCode = 1 ;

	/**
	 * Constructor initializing the controls on the search form
	 * @param params - OPTIONAL backup of search params {returnScreen, keyword, backType, returnCode}
	 */
	public AdvancedSearchScreen(Object[] params) {
		super(Messages.get("TITLE_ADV_SEARCH_OPT"), -1, false);

		// Without saved params a backup in their shape is made that restores the same defaults
		// (returnScreen kept, back resets defaults), so a search can store the keyword and push it.
		savedParams = (params != null) ? params : new Object[] {null, "", new Integer(0)} ;

		// Labels take 40% of the screen width and inputs get the rest; for example, a 240 pixel
		// wide screen gives 96 pixel labels.
		int titlesWidth = (40 * screenWidth) / 100;

		//init text name arrays
		filterOptionNames = new String[] {
		        Messages.get("FILTER_OPTIONS_1"),
		        Messages.get("FILTER_OPTIONS_2"),
		        Messages.get("FILTER_OPTIONS_3")
		    } ;

		sortOptionNames = new String [] {
		        Messages.get("SEARCH_OPTIONS_SORT_TIME_1"),
		        Messages.get("SEARCH_OPTIONS_SORT_TIME_2"),
		        Messages.get("SEARCH_OPTIONS_SORT_PRICE_1"),
		        Messages.get("SEARCH_OPTIONS_SORT_PRICE_2"),
		        Messages.get("SEARCH_OPTIONS_SORT_BEST_MATCH")
		    } ;

		//prepare keyword row
		digitsToggle = new CheckBox(Messages.get("TEXT_ADVS_DIGITS"), 0, -1, colorBorder, fontNormal, contentWidth);
		// Tab order 222 is the id onComponentAction checks for this toggle. It has to stay clear
		// of 100..102 (show-only rows), 200..204 (sort rows) and 300/400/500/600 (input rows).
		digitsToggle.setTabOrder(222) ;
		digitsToggle.setListener(this);

		//add title row and setup back action
		showChoiceMenu((String)null, (String[])null);
		// The right soft key starts labelled as back until text is entered.
		setPendingAction(backLabel, AppState.ACTION_BACK);
		buildInfoRow(Messages.get("TEXT_ADVS_SFOR"));

		//search keyword component
		keywordRow = new FocusPanel(contentWidth, -1, -1, 1);
		keywordRow.setListener(this);
		keywordRow.setFocusable(true);
		keywordRow.setBorderColor(0x00A9A9A9);
		keywordRow.setSelectedBorderColor(this.colorBorder );
		keywordRow.setTabOrder(500);


		//init keyword input
		keywordInput = new TextInputField(AppState.defaultInputMode, 0, contentWidth, -1);

		if(params != null) {
			try {
				// Indexes 0 and 3 are read in a try, so a missing or non-Integer entry leaves
				// returnScreen unchanged and returnCode at its default of 1.
				returnScreen = ((Integer)params[0]).intValue() ;
				
				returnCode = ((Integer)params[3]).intValue() ;
			} catch(Throwable t) { }

			// Index 2 is not guarded and must hold an Integer. A value of 0 means back resets
			// defaults before leaving.
			this.resetOnBack = (((Integer)params[2]).intValue() == 0) ;

		}

		//input mode depends on the digits toggle
		if( digitsToggle.isChecked() ) {
			keywordInput.setMode(2);
		} else {
			keywordInput.setMode(0);
		}

		keywordInput.setFocusable(true);
		keywordInput.setBorderColor(0x00808080);
		keywordInput.setHeightFixed(true);
		keywordInput.setSelectedBorderColor(this.colorBorder);
		keywordInput.setFont(fontNormal);
		keywordInput.setCompactSymbols(true);

		// Index 1 is the keyword to restore when coming back to this form.
		if(params != null && params.length > 1)
			keywordInput.setText((String)params[1]) ;

		keywordInput.setListener((TextInputListener) this);

		if(keywordInput.getText().length() > 0) {
			//title bar
			leftSoftKey.setText(searchLabel);

			//sskey bar
			rightSoftKey.setText(backLabel);
			clearShown = false;
		} //if


		//input mode indicator label
		TextLabel modeLabel = new TextLabel("abc", 0, -1, fontBold, contentWidth);
		modeLabel.setFocusable(false);
		modeLabel.setAlignment(3);
		// One mode label is shared by all four inputs, so it shows the mode of whichever input is
		// active.
		keywordInput.setModeLabel(modeLabel);

		keywordRow.add(keywordInput, 1);

		//add checkbox towards top of screen
		addItemAt(digitsToggle, margin, 5);
		addItemAt(modeLabel, margin, 0);
		addItemAt(keywordRow, margin, 1);

		//prepare rows
		minPriceRow = new FocusPanel(contentWidth, -1, -1, 2);
		maxPriceRow = new FocusPanel(contentWidth, -1, -1, 2);
		endsInRow = new FocusPanel(contentWidth, -1, -1, 2);

		//add title component
		buildInfoRow(Messages.get("TEXT_ADVS_PRICED"));
		minPriceRow.setListener(this);
		minPriceRow.setFocusable(true);
		minPriceRow.setTabOrder(300);

		maxPriceRow.setListener(this);
		maxPriceRow.setFocusable(true);
		maxPriceRow.setTabOrder(400);

		endsInRow.setListener(this);
		endsInRow.setFocusable(true);
		endsInRow.setTabOrder(600);

		// The currency symbol is picked by the current number format, so the label matches how
		// prices are entered.
		minPriceLabel = new TextLabel(Messages.get("TEXT_ADVS_MIN") + "(" + LocaleData.currencies[AppState.getSiteIndex()] + "):", 0, -1, -1, 0, fontNormal, titlesWidth);
		minPriceLabel.setFocusable(false);

		minPriceInput = new TextInputField(AppState.defaultInputMode, 5, contentWidth - titlesWidth, -1);
		minPriceInput.setBorderColor(0x00A9A9A9);
		minPriceInput.setHeightFixed(true);
		minPriceInput.setSelectedBorderColor(this.colorBorder);
		minPriceInput.setMode(5);
		minPriceInput.setFont(this.fontNormal);
		minPriceInput.setListener((TextInputListener) this);
		minPriceInput.setFocusable(true);
		minPriceInput.setDecimalEnabled(true);
		minPriceInput.setDecimalChar(AppState.getDecimalSeparator());
		minPriceInput.setModeLabel(modeLabel);

		// "0" is the stored marker for no minimum price; the left soft key handler writes it back
		// when the field is empty. The same holds for max price and ends in below.
		if (!AppState.minPrice.equals("0"))
			minPriceInput.setText(localizeDecimal(AppState.minPrice));

		maxPriceLabel = new TextLabel(Messages.get("TEXT_ADVS_MAX") + "(" + LocaleData.currencies[AppState.getSiteIndex()] + "):", 0, -1, -1, 0, fontNormal, titlesWidth);
		maxPriceLabel.setFocusable(false);

		maxPriceInput = new TextInputField(AppState.defaultInputMode, 5, contentWidth - titlesWidth, -1);
		maxPriceInput.setBorderColor(0x00A9A9A9);
		maxPriceInput.setHeightFixed(true);
		maxPriceInput.setSelectedBorderColor(this.colorBorder);
		maxPriceInput.setMode(5);
		maxPriceInput.setFont(this.fontNormal);
		maxPriceInput.setListener((TextInputListener) this);
		maxPriceInput.setFocusable(true);
		maxPriceInput.setDecimalEnabled(true);
		maxPriceInput.setDecimalChar(AppState.getDecimalSeparator());
		maxPriceInput.setModeLabel(modeLabel);

		if (!AppState.maxPrice.equals("0"))
			maxPriceInput.setText(localizeDecimal(AppState.maxPrice));

		endsInLabel = new TextLabel(Messages.get("TEXT_ADVS_ENDSIN"), 0, -1, -1, 0, fontNormal, titlesWidth);
		endsInLabel.setFocusable(false);

		endsInInput = new TextInputField(AppState.defaultInputMode, 5, contentWidth - titlesWidth, -1);
		endsInInput.setBorderColor(0x00A9A9A9);
		endsInInput.setHeightFixed(true);
		endsInInput.setSelectedBorderColor(this.colorBorder);
		endsInInput.setMode(5);
		endsInInput.setFont(this.fontNormal);
		endsInInput.setListener((TextInputListener) this);
		endsInInput.setModeLabel(modeLabel);

		if (!AppState.endsIn.equals("0"))
			endsInInput.setText(localizeDecimal(AppState.endsIn));

		minPriceRow.add(minPriceLabel, 1);
		minPriceRow.add(minPriceInput, 1);

		maxPriceRow.add(maxPriceLabel, 1);
		maxPriceRow.add(maxPriceInput, 1);

		endsInRow.add(endsInLabel, 1);
		endsInRow.add(endsInInput, 1);

		// Each row focuses index 1, the input added after its label, so keys reach the text field.
		minPriceRow.setFocusIndex(1);
		maxPriceRow.setFocusIndex(1);
		endsInRow.setFocusIndex(1);

		addItemAt(minPriceRow, margin, 5);
		addItemAt(maxPriceRow, margin, 5);

		//add label rows
		buildInfoRow(Messages.get("TEXT_ADVS_LOPTIONS"));
		addItemAt(endsInRow, margin, 5);

		buildInfoRow(Messages.get("TEXT_ADVS_SORTBY"));

		//sort options
		sortRows = new FocusPanel [sortOptionNames.length];
		sortIcons = new ImageWidget[sortOptionNames.length];

		// Option labels get the content width minus the radio image size, so icon and label fit in
		// one row.
		int maxRadioSize = Math.max(EbayMain.radioCheckedImage.getWidth(), EbayMain.radioUncheckedImage.getWidth());

		// The radio that starts checked comes from AppState.sortBy, which updateOptionRadios writes
		// back. Row tab orders are sortBaseId + i, so updateOptionRadios can recover the index by
		// subtracting sortBaseId.
		for(int i = 0; i < sortRows.length; ++i) {
			//sort option row
			sortRows[i] = new FocusPanel(contentWidth, -1, -1, 2);

			//sort option name
			TextLabel sortOptionName = new TextLabel(sortOptionNames[i], 0, -1, fontNormal, contentWidth - maxRadioSize);

			//sort option icon
			if(i == AppState.sortBy)
				sortIcons[i] = new ImageWidget(EbayMain.radioCheckedImage);
			else
				sortIcons[i] = new ImageWidget(EbayMain.radioUncheckedImage);

			//add label and icon to group row
			sortRows[i].add(sortIcons[i], 1);
			sortRows[i].add(sortOptionName, 1);

			sortRows[i].setListener(this);
			sortRows[i].setFocusable(true);
			sortRows[i].setSelectedRoundedArc(10);
			sortRows[i].setSelectedBorderColor(this.colorBorder);
			sortRows[i].setSelectedImageOffset(this.colorFocus, 0xFFFFFF, 200);

			//offset id
			sortRows[i].setTabOrder(i + sortBaseId);
			addItemAt(sortRows[i], margin, 5);
		} //for i

		//focus panels for show_only_options
		buildInfoRow(Messages.get("TEXT_ADVS_SHOWONLY"));
		// These arrays must have as many entries as filterOptionNames, because updateOptionRadios walks
		// that array and indexes these.
		showOnlyRows = new FocusPanel[3];
		showOnlyIcons = new ImageWidget[3];

		for(int i = 0; i < showOnlyRows.length; ++i) {
			//show only options row
			showOnlyRows[i] = new FocusPanel(contentWidth, -1, -1, 2);

			//show only options name
			TextLabel showOnlyName = new TextLabel(filterOptionNames[i], 0, -1, fontNormal, contentWidth - maxRadioSize);

			//show only options icon
			if(i == AppState.showOnly) {
				// The radio that starts checked comes from AppState.showOnly, which updateOptionRadios
				// writes back.
				showOnlyIcons[i] = new ImageWidget(EbayMain.radioCheckedImage);
			} else {
				showOnlyIcons[i] = new ImageWidget(EbayMain.radioUncheckedImage);
			}

			//add label and icon to group row
			showOnlyRows[i].add(showOnlyIcons[i], 1);
			showOnlyRows[i].add(showOnlyName, 1);

			//add row listener
			showOnlyRows[i].setListener(this);
			showOnlyRows[i].setFocusable(true);
			showOnlyRows[i].setSelectedRoundedArc(10);
			showOnlyRows[i].setSelectedBorderColor(this.colorBorder);
			showOnlyRows[i].setSelectedImageOffset(this.colorFocus, 0xFFFFFF, 200);

			//offset id
			showOnlyRows[i].setTabOrder(i + this.showOnlyBaseId);
			addItemAt(showOnlyRows[i], margin, 5);
		}
	}

	//============================================
	/**
	 * handles the end of screen activity
	 * @overrides de.ixmevo.ItemScreen#clearFieldRefs
	 */
	public final void clearFieldRefs() {
		// Each input is deactivated before its reference is dropped, then the base class clears
		// its own references.
		if(this.endsInInput != null) {
			endsInInput.setActive(false);
			endsInInput = null;
		} //if

		if(this.minPriceInput != null) {
			minPriceInput.setActive(false);
			minPriceInput = null;
		} //if

		if(this.maxPriceInput != null) {
			maxPriceInput.setActive(false);
			maxPriceInput = null;
		} //if

		if(this.keywordInput != null) {
			keywordInput.setActive(false);
			keywordInput = null;
		} //if

		super.clearFieldRefs();
	} //method

	/**
	 * user actions on input forms and lists
	 */
	public final void onComponentAction(Widget component) {
		if(component == null)
			return;

		// The tab order serves as the event id. Values of 100 and above route through updateOptionRadios,
		// which sorts them by range.
		lastEventId = component.getTabOrder();

		//event from filter or sort options
		if(lastEventId >= this.showOnlyBaseId || lastEventId >= this.sortBaseId)
			updateOptionRadios();

		//digit toggle pressed
		if( lastEventId == 222 ) {
			// The toggle's state is read through isChecked(). When it returns false, the toggle
			// becomes checked and the keyword switches to mode 5; otherwise it goes back to mode
			// 0.
			if( !digitsToggle.isChecked() ) {
				digitsToggle.setChecked( true );
				keywordInput.setMode(5);
			} else {
				digitsToggle.setChecked( false );
				keywordInput.setMode(0);
			} //if
			refresh();
		} //if
	} //method

	/**
	 * render changes in filter and sort options
	 */
	private void updateOptionRadios() {
		//filter options
		if(lastEventId >= this.showOnlyBaseId && lastEventId < this.sortBaseId) {
			//only one option can be active
			for(int i = 0; i < filterOptionNames.length; ++i) {
				// Tab orders 100..199 select a show-only option, and exactly one radio stays
				// checked; the choice is persisted in AppState.showOnly.
				if(i == (lastEventId - this.showOnlyBaseId) ) {
					showOnlyIcons[i].setImage(EbayMain.radioCheckedImage);
					AppState.showOnly = (short)i;
				} else {
					showOnlyIcons[i].setImage(EbayMain.radioUncheckedImage);
				}
			}
		}
		//sort options
		else if (lastEventId >= this.sortBaseId && lastEventId < this.sortBaseId + sortOptionNames.length) {
			//only one option can be active
			for(int i = 0; i < sortOptionNames.length; ++i) {
				// Tab orders 200..204 select a sort option at index lastEventId - 200; the choice
				// is persisted in AppState.sortBy. Other ids (the digits toggle 222, the input
				// rows) leave the radios alone.
				if(i == (lastEventId - this.sortBaseId) ) {
					sortIcons[i].setImage(EbayMain.radioCheckedImage);
					AppState.sortBy = (short)i;
				} else {
					sortIcons[i].setImage(EbayMain.radioUncheckedImage);
				}
			} //for i
		} //if
	} //method

	/**
	 * field enter, reset titlebar, sskey bar (TextInputField reports entering a field as
	 * onInputActivated)
	 * @param tb - the input field
	 */
	public final void onInputActivated(TextInputField tb) {

		//title bar
		if(this.keywordInput.getText().length() == 0) {
			// The title shows the search label only while a keyword is present, whichever field
			// was entered.
			leftSoftKey.setText("");
		} else {
			leftSoftKey.setText(searchLabel);
		} //if

		//sskey bar
		if ( tb.getText().length() > 0 && tb.getCaretPosition() > 0 ) {
			// The right soft key becomes clear only when the field has text and the caret is past
			// the start; clearShown tracks that label.
			this.clearShown = true;
			rightSoftKey.setText(clearLabel);
		} else {
			this.clearShown = false;
			rightSoftKey.setText(backLabel);
		} //if
	} //method

	/**
	 * key events - this overwrite is needed because of the filters changed via fire key
	 */
	public final void keyPressed(int keyCode) {
		//grab key before control handles it
		int gameAction = 0;

		// getGameAction throws for key codes the device does not map, so gameAction then stays 0.
		try {
			gameAction = getGameAction(keyCode);
		} catch(Throwable t) {}

		//grab focused keyword input field for coming checks
		Widget c = this.focusedItem;
		Widget focusedChild;
		FocusPanel panel;
		TextInputField tb;

		//first let focused field handle key
		if( c != null && c instanceof FocusPanel ) {
			panel = ((FocusPanel)c);
			if( (focusedChild = panel.getFocused()) != null ) {

				//handle key
				if(focusedChild instanceof TextInputField) {
					tb = (TextInputField)focusedChild;
					// If the focused input consumes the key, the soft key, fire and navigation
					// handling below is skipped.
					if(tb.handleKeyPress(keyCode, gameAction))
						return;
				} //if
			} //if
		} //if

		//right softkey pressed?
		if(keyCode == AppState.rightSoftKey) {
			// While the soft key reads clear, the fire key code (the inputs' delete key) goes to the
			// focused input with no game action, as the other screens send it; resent through
			// keyPressed it read as FIRE and started the search.
			if(this.clearShown)
				((TextInputField)((FocusPanel)this.focusedItem).getFocused()).handleKeyPress(AppState.fireKey, 0);
			else {
				//restore parent screen?
				if(this.resetOnBack)
					resetDefaults();

				// If nothing is stacked, screen 1 is shown instead of popping.
				if (EbayMain.screenStack.empty()) {
					midlet.navigateToSlide(1, null);
				} else {
					this.popScreen();
				} //if
			} //if

			return;
		} //if

		//left softkey pressed?
		if(keyCode == AppState.leftSoftKey) {
			//check that keyword is given
            String search = keywordInput.getText();
			// An empty keyword leaves the left soft key without effect.
			if(search.length() <= 0)
				return;

			//search term is item number
            if (AppState.isLongNumericId(search)) {
                // For a long numeric id, the form state (with the keyword in slot 1) is pushed so
                // that back returns here, and screen 23 opens directly.
                savedParams[1] = search;
				this.saveKeyword(search);

                //push current onto the stack
                EbayMain.screenStack.push(savedParams);

                Object[] slideArgs = new Object[4] ;
                slideArgs[0] = search ;
                slideArgs[1] = search ;
                slideArgs[2] = new Integer(0x52) ;
                slideArgs[3] = null ;

                midlet.navigateToSlide(23, slideArgs);

                //return
                return;
			} //if

            // An empty field is stored as "0", the marker the constructor skips when refilling the
            // form.
            String minPrice = minPriceInput.getText();

            if(minPrice.length() > 0)
                AppState.minPrice = minPrice;
            else
                AppState.minPrice = "0";

            String maxPrice = maxPriceInput.getText();

            if(maxPrice.length() > 0)
                AppState.maxPrice = maxPrice;
            else
                AppState.maxPrice = "0";

            String endsIn = endsInInput.getText();

            if(endsIn.length() > 0)
                AppState.endsIn = endsIn;
            else
                AppState.endsIn = "0";

            // The keyword is kept in savedParams so it is restored into the form when this screen
            // is rebuilt.
            savedParams[1] = new String(keywordInput.getText()) ;

            // The session is reset before the results screen is shown.
            resetSession();

            // If returnScreen is 1, this form is pushed before results are shown. Otherwise the
            // top stack entry is popped and returnCode is passed on instead of 0x52.
            if (returnScreen == 1) {
            	EbayMain.screenStack.push(savedParams);

            	Object[] slideArgs = new Object[3] ;
            	slideArgs[0] = keywordInput.getText() ;
            	slideArgs[1] = keywordInput.getText() ;
            	slideArgs[2] = new Integer(0x52);

                midlet.navigateToSlide(17, slideArgs);
            } else {
            	EbayMain.screenStack.pop() ;

            	Object[] slideArgs = new Object[3] ;
            	slideArgs[0] = keywordInput.getText() ;
            	slideArgs[1] = keywordInput.getText() ;
            	slideArgs[2] = new Integer(this.returnCode);

                midlet.navigateToSlide(17, slideArgs);
            } //if

            return;
		} //if

		//fire on the keyword or one of the option input rows acts as left soft key
		if(gameAction == Canvas.FIRE) {
			// Fire on any input row (tab order 300, 400, 500 or 600) runs the left soft key
			// search.
			c = this.focusedItem;
			int tab;
			if( c != null &&
				((tab = c.getTabOrder()) == 300 || tab == 400 || tab == 500 || tab == 600) ) {

				keyPressed(AppState.leftSoftKey);
				return;
			} //if
		} //if

		//leaving the ends in row downwards resets the soft key
		if(gameAction == Canvas.DOWN) {
			// Moving down from the ends-in row (600) resets the right soft key to back.
			c = this.focusedItem;
			if( c != null && c.getTabOrder() == 600 ) {
				this.clearShown = false;
				rightSoftKey.setText(backLabel);
			} //if

		//leaving the keyword row upwards resets the soft key
		} else if(gameAction == Canvas.UP) {
			// Moving up from the keyword row (500) resets the right soft key to back.
			c = this.focusedItem;
			if( c != null && c.getTabOrder() == 500 ) {
				this.clearShown = false;
				rightSoftKey.setText(backLabel);
			} //if
		} //if

		//all unconsumed events go down
		super.keyPressed(keyCode);
	} //method

	/**
	 * passes repeat key events to input field
	 */
	public final void keyRepeated(int keyCode) {
		//grab focused keyword input field for coming checks
		Widget c = this.focusedItem;
		// While an input is focused, repeats are dropped here and never reach super.
		Widget focusedChild;
		FocusPanel panel;

		//first let focused field handle key
		if( c != null && c instanceof FocusPanel ) {
			panel = ((FocusPanel)c);
			if( (focusedChild = panel.getFocused()) != null ) {

				//let text inputfield handle key
				if(focusedChild instanceof TextInputField)
					return;
			} //if
		} //if

		//all unconsumed events go down
		super.keyRepeated(keyCode);
	} //method

	/**
	 * passes released key events to input field
	 */
	public final void keyReleased(int keyCode) {
		//grab focused keyword input field for coming checks
		Widget c = this.focusedItem;
		Widget focusedChild;
		FocusPanel panel;
		TextInputField tb;

		//first let focused field handle key
		if( c != null && c instanceof FocusPanel ) {
			panel = ((FocusPanel)c);
			if( (focusedChild = panel.getFocused()) != null ) {

				//handle key
				if(focusedChild instanceof TextInputField) {
					// The release only clears the input's pending key and is not passed to super.
					tb = (TextInputField)focusedChild;

					//reset pending virtual key
					tb.clearPendingKey();
					return;
				} //if
			} //if
		} //if

		//all unconsumed events go down
		super.keyReleased(keyCode);
	} //method


	/**
	 * handle taps on input fields and switch soft keys accordingly
	 */
	public final void pointerReleased(int x, int y) {
       //a popup interrupts response
       if(this.dialog != null) {
           // While a dialog or an active overlay is shown, taps go straight to the base class
           // without touching the soft key.
           super.pointerReleased(x,y);
           return;
       } //if

       //overlay interrupts response
       if(this.overlay != null && this.overlay.isActive()) {
           super.pointerReleased(x,y);
           return;
       } //if

       //whats tapped?
       if(this.isDragging())
           return;

       //grab focused keyword input field for coming checks
       Widget c = this.focusedItem;
       // A drag ends without calling super. Otherwise, focus on anything but an input row
       // (300/400/500/600) turns the soft key back to back.
       int tab;

       //anything but an input row selected: set softkey to back
       if( c != null && ((tab = c.getTabOrder()) != 300 && tab != 400 && tab != 500 && tab != 600) ) {
           clearShown = false;
           rightSoftKey.setText(backLabel);
       } //if

       super.pointerReleased(x,y);
    } //method

	/**
	 * text of an input field changed, switch soft key accordingly (TextInputField reports text
	 * changes as onTextChanged)
	 * @param tb - the input field
	 */
	public final void onTextChanged(TextInputField tb) {
		// Text set on a field that is not being edited (the form refill in the constructor) leaves
		// the soft keys alone.
		if(tb == null || !tb.isActive())
			return;

		// The title bar follows the keyword while it is typed.
		onInputActivated(tb);

		// Any text makes the right soft key clear, and an empty field makes it back.
		if ( tb.getText().length() > 0 ) {
			this.clearShown = true;
			rightSoftKey.setText(clearLabel);
			return;
		} //if

		this.clearShown = false;
		rightSoftKey.setText(backLabel);
	} //method

	/**
	 * caret of an input field moved, switch soft key accordingly (TextInputField reports caret
	 * moves as onCaretMoved)
	 * @param tb - the input field
	 */
	public final void onCaretMoved(TextInputField tb) {
		if(tb == null)
			return;

		// With the caret at position 0 the soft key shows back, otherwise clear.
		if ( tb.getCaretPosition() <= 0 ) {
			this.clearShown = false;
			rightSoftKey.setText(backLabel);
			return;
		} //if

		this.clearShown = true;
		rightSoftKey.setText(clearLabel);
	} //method

} //class
