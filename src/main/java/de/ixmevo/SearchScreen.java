/*
 * Shows popular search keywords under a header and a search field in the footer, and narrows the
 * list as the user types. loadData takes the keywords from record 10 of the store, or fetches and
 * caches them, adds one button per keyword, then buildLayout creates the footer with the field.
 * Each text change restarts a 500 ms timer, and its RefreshTask calls filterKeywords, which
 * enables only the rows whose keyword starts with the typed text. keyPressed and pointerReleased
 * decide whether input goes to the field, the list or the menu. The shared state includes
 * placeholderShown, matchCount, selectFirstMatch and resultItems, which is kept parallel to
 * keywords.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextInputListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageButton;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.TextInputField;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The application's start screen. Shows the popular search keywords,
 * filters them while the user types into the search field and offers
 * the main menu on the soft keys.
 */
public final class SearchScreen extends ItemScreen implements ComponentFocusListener {

	/**
	 * Each label's position lines up with the case of the same number in onComponentFocus: search,
	 * advanced search, update, settings, help, about, exit.
	 */
	private String[] menuLabels = { 
			Messages.get("MENU_SEARCH"),
			Messages.get("MENU_ADVS_OPTIONS"),
			Messages.get("MENU_UPDATE_MOST_POP"),
			Messages.get("MENU_SETTINGS"),
			Messages.get("MENU_HELP"), 
			Messages.get("MENU_ABOUT"),
			Messages.get("MENU_EXIT")
		}; 
	
	/**
	 * Holds the result buttons in the same order as keywords, so element i belongs to keywords[i];
	 * filterKeywords, onComponentAction and keyPressed all depend on this.
	 */
	private Vector resultItems = new Vector(0,1); //(initialCapacity, capacityIncrement);
	
	private TextInputField searchBox;
    
    private ImageWidget clearButton;
    
    private String[] keywords = null;
    
    private TextLabel modeLabel;
    
    
    /**
     * True while the field still shows the TEXT_TXT_TYPEFOR text set in buildLayout. It is cleared
     * by the first tap on the field, by a component action and by any text change.
     */
    public boolean placeholderShown = true;
    
    private boolean selectFirstMatch = false;
    
    /**
     * Each text change creates a new Timer and task, and cancels any pending one first, so only
     * the last change within 500 ms triggers a refilter.
     */
    private RefreshTask pendingTask = null;
    private Timer debounceTimer = null;
    
    /**
     * Counts the rows that are currently enabled. keyPressed and pointerReleased refilter only
     * when it is positive.
     */
    private int matchCount = 0;
    
	/**
	 * Creates the search screen and applies the initial recorded state.
	 */
	public SearchScreen(Object[] args){
		super(Messages.get("TITLE_FIND_IT"), 1, true);
		
		setBackgroundColor(0xffffff);
 
		// Emptied on creation, so no earlier entries stay below this screen.
		EbayMain.screenStack.removeAllElements();
		showChoiceMenu(optionsLabel, menuLabels);
        
		setPendingAction("", AppState.ACTION_BACK);
	
        ItemPanel headerPanel = new ItemPanel(contentWidth, -1, 0xffffff);
        
        FocusPanel row = new FocusPanel(1);
        
        TextLabel label = new TextLabel(Messages.get("TEXT_HEADER_TSEARCHES"), 0xffffff, 0x808080, fontNormal, contentWidth);
        
        label.setFocusable(false);
        row.setFocusable(false);
        headerPanel.setFocusable(false);
        
        label.setAlignment(1);
        row.add(label, 1);
        headerPanel.addItem(row);
        
        addItemAt(headerPanel, margin, 5);      
              
        resetDefaults();
        resetSession();
        
        // args[0] is read as a Boolean. A null entry or an entry of another type throws, and the
        // catch falls back to false. onBack passes Boolean true here.
        if(args != null && args.length > 0) {
        	
        	try {
        		loadCancelled = ((Boolean)args[0]).booleanValue();
        	} catch (Throwable e) {
        		loadCancelled = false;
        	}
        }
        
		midlet.requestSlideUpdate(this);
	}
    
	/**
	 * Runs the initial request that loads popular keywords.
	 */
	public final void loadData() {
    	// loaded is set in the finally block even after a failed or cancelled load, so a second
    	// call does nothing until the flag is cleared elsewhere.
    	if(loaded) 
    		return;
    	
    	placeholderShown = true;
        		 
        try {      
        	    
        	openStore();
        	// Record 10 holds the keyword string written with writeUTF further down, or is null
        	// when nothing was saved.
        	inputStream = recordStore.readRecord((byte) 10);
        	
    		// pendingReload forces a fetch even when a cached record exists. With no record but
    		// keywords already loaded, the existing array is reused.
    		if (inputStream == null || pendingReload) { 
    			
    			if (pendingReload || keywords == null) { 
    				
    				// In offline mode a fetch is impossible, so -100 is thrown. handleError drops it while
    				// loadCancelled is set, and the screen opens without keywords.
    				if(loadCancelled) {
    					throw new ServiceException(-100);
    				}
    				
    				loadCancelled = false;
    				
    				showAlert(Messages.get("LOADING_KEYWORDS_TITLE"), Messages.get("LOADING_KEYWORDS_SUBTITLE"),
    						Messages.get("LOADING_KEYWORDS_MESSAGE"), Messages.get("LOADING_KEYWORDS_INFO"), 
    						AppState.ICON_TYPE_LOADING, true);
    				
    				// onBack(4000) can set loadCancelled while the alert or the request is
    				// running. Each check returns early, but the finally block still builds the
    				// layout and shows the screen.
    				if(loadCancelled) {

    					return;
    				}
    				
    				startRequest(AppState.backendUrl + "getPopularKeywords.do?appid=" + AppState.appId
    						+ "&limit=" + AppState.resultLimit);
  
    				if(loadCancelled) {

    					return;
    				}
    				
    				String[] response = this.connection.readResponse();
    				
    				if(loadCancelled) {

    					return;
    				}
    				
    				// A non-zero status turns into a ServiceException and reaches handleError
    				// through the catch below.
    				if (this.connection.getStatus() != 0) {
    			   
						throw new ServiceException(this.connection.getStatus());
					}
					
    		        keywords = HttpRequest.split(response[0], '|'); 

    				// The raw response is stored so the next start can rebuild keywords from it at
    				// the readUTF branch. writeUTF throws for strings whose encoded form is longer
    				// than 65535 bytes, and the catch below handles that.
    				ByteArrayOutputStream baos = recordStore.createStream((byte) 10);
    				DataOutputStream ds = new DataOutputStream(baos);
    				ds.writeUTF(response[0]);
    				
				    if(loadCancelled) {
						return;
					}
    				
 
    				recordStore.saveRecord(baos.toByteArray(), (byte) 10);          	   
        			baos.reset();
        			
        			try { 
        				ds.close(); 
        			} catch(Throwable e) {}
    			
    			}
    	        
    		} else {
    			
    	        keywords = HttpRequest.split(inputStream.readUTF(), '|');
    		}

    		// The rows and resultItems are cleared together so index i again matches keywords[i].
    		resultItems.removeAllElements();
    		removeItemsFrom(2000);
    		
    		for(int i = 0; i < keywords.length; i++) {
    			// The index is passed so that each button's label records its position in
    			// keywords.
    			addResultItem(keywords[i], i);
    		}
            
        } catch (Throwable e) {
        	System.out.println(e.toString() + e.getMessage());
            handleError(e);
        } finally {
        	// Runs on success, on error and on every early return, so the footer with the search
        	// field is always built and the screen always shown.
        	cancelRequest();
            buildLayout();
            // Taken after buildLayout, which already added bottomItem's height and 5 pixels to the
            // footer.
            footerOffset = footer.getHeight();

            AppState.showLoading = false;
            midlet.showScreen(this);
            EbayMain.currentScreen = this;
            
            repaintCanvas();
            
        	loaded = true;
        	loadCancelled = false;
        }
    }
    
    /**
     * Deactivates the field and cancels the debounce timer so no RefreshTask fires on a disposed
     * screen.
     */
    public final void dispose() {
		
		if(searchBox != null) {
			
			searchBox.setActive(false);
			searchBox = null;
		}

		if(debounceTimer != null) {

			debounceTimer.cancel();
			debounceTimer = null;
			pendingTask = null;
		}
	}
    
    /**
     * Handles back navigation on the search screen.
     */
    public final void onBack(int code) {
    	
    	// Cancels the running load and opens slide 1 with Boolean true. The constructor reads that
    	// as loadCancelled, so loadData then skips the fetch.
    	if(code == 4000) {
    		
    		loadCancelled = true;
    		midlet.cancelSlideUpdate();
    		cancelRequest();
    		
    		midlet.navigateToSlide(1, new Object[] {new Boolean(true)});
    	} else 
    	{
    		super.onBack(code);
    	}
    }
        
    /**
     * Rebuilds the search input after the result list is refreshed.
     */
	private final void buildLayout() {
		
		// The footer is rebuilt from scratch on each call, and the search field along with it.
		footer = null;
		
		int sbWidth = 0;
		// Example: width 240 gives footerWidth 236, sbWidth 230 and sbOffsetX 3.
		int footerWidth = getWidth() - 4;
		sbWidth = footerWidth - 6;
		int sbOffsetX = (footerWidth - sbWidth) / 2;
		
		footer = new ItemPanel(footerWidth, -1, -1);
		footer.setRowSpacing(0);
		footer.setMarginX(2);
		footer.setRoundedArc(20);
		// Grey marks the inactive field. onInputActivated switches this to colorButton and
		// onInputDeactivated switches it back.
		footer.setImageOffset(0x808080, 0xffffff, 200);
		
		// This label is given both to the field via setModeLabel and to statusRow, so the field's
		// input mode appears in the status row.
		modeLabel = new TextLabel("abc", 0, -1, fontBold, sbWidth);
		modeLabel.setHeight(fontBold.getHeight());
		modeLabel.setAlignment(3);
		       	
		searchBox = new TextInputField(AppState.defaultInputMode, 0, sbWidth, -1); 
		searchBox.setMode(0);
		searchBox.setFocusable(true);
		searchBox.setBorderColor(0x808080);
		searchBox.setHeightFixed(true);
		searchBox.setFont(fontNormal);
		searchBox.setText(Messages.get("TEXT_TXT_TYPEFOR"));
		searchBox.setListener((TextInputListener) this);
		   
    	searchBox.setModeLabel(modeLabel);

    	searchBox.setAutoActivate(false);
    	searchBox.setSelectOnActivate(false);
    	searchBox.setSelected(true);
    	
    	TextLabel searchingLabel = new TextLabel(Messages.get("TEXT_SEARCHING"), 0, -1, fontNormal, sbWidth);
		
		FocusPanel statusRow = new FocusPanel(sbWidth, -1, -1, 3);
		statusRow.setMarginX(sbOffsetX);
		statusRow.add(EbayMain.searchIcon, 1);
		statusRow.add(searchingLabel, 1);
		statusRow.add(modeLabel, 3);
		
		FocusPanel inputRow = new FocusPanel(sbWidth, -1, -1, 1);
		inputRow.add(searchBox, 1);
		inputRow.setMarginX(sbOffsetX);
		
		footer.addItem(statusRow);
		footer.addItem(inputRow);        
	       		
		footer.setHeight(footer.getHeight() + bottomItem.getHeight() + 5);
		
	}
	   
   /**
    * Highlights the clear button while the pointer is pressed on it.
    */
    public final void pointerPressed(int x, int y) {
	    super.pointerPressed(x, y);
	    
	    if(clearButton == null)
	    	return;
	    
	    int bX = clearButton.getX();
	    int bY = clearButton.getY();
	    if(bX <= x && bY <= y && 
	    		(bX + clearButton.getWidth()) >= x &&
	    		(bY + clearButton.getHeight()) >= y) {
	    	
	    	clearButton.setFillColor(colorButton);
	    	repaintCanvas();
	    }
    }
    
    /**
     * Pointer dispatch; activates whichever widget is under the pointer.
     */
    public final void pointerReleased(int x, int y) {
    	
    	// An open dialog, or an active overlay, takes the pointer before any hit test on the field
    	// or the list.
    	if(dialog != null) {
    		
    		super.pointerReleased(x, y);
    		return;
    	}
    	
    	if(overlay != null) {
    		if(overlay.isActive()) {
    			super.pointerReleased(x, y);
    			return;
    		} 
    	}
    	
    	if(clearButton != null) {
    		
    		clearButton.setFillColor(0xffffff);
    		clearButton.repaintArea();
    	}

    	// A release that ends a drag is not treated as a tap.
    	if(isDragging()) {
    		return;
    	}
    	
	    if(clearButton != null) {
		    
		    int bX = clearButton.getX();
		    int bY = clearButton.getY();
		    if(bX <= x && bY <= y && 
		    		(bX + clearButton.getWidth()) >= x &&
		    		(bY + clearButton.getHeight()) >= y) {
	
		    	keyPressed(getDisplayHost().getKeyCode(Canvas.FIRE));
		    }
	    }
	    
	    if(searchBox != null) {
		    
		    int bX = searchBox.getX();
		    int bY = searchBox.getY();
		    // The bounds are inclusive, so a tap exactly on the right or bottom edge still hits
		    // the field.
		    if(bX <= x && bY <= y && 
		    		(bX + searchBox.getWidth()) >= x &&
		    		(bY + searchBox.getHeight()) >= y) {

		    	// placeholderShown means the placeholder text is still there. The first tap removes
		    	// it.
		    	if(placeholderShown) {
		    		searchBox.setText("");
		    		
	 		    	placeholderShown = false;
	 		    }
	    		
		    	// Returning here keeps the tap from also reaching the list through super.
		    	searchBox.setActive(true);
 
		    	return;
		    }
	    }
	    
	    if(footer != null) {
	    	
	    	// A tap above the footer, on the list, leaves the field and refilters.
	    	if(y < footer.getY()) { 
	    		
	    		if(searchBox.isActive()) {

	    			searchBox.setActive(false);
	    			
		    		if(matchCount > 0 && !placeholderShown) {
		    			filterKeywords();
		    		}
	    		}
	    	}
	    }
	    
	    super.pointerReleased(x, y);
    }
    
    /**
     * Adds a result row under the keyword box.
     */
    private void addResultItem(String label, int keyIndex) {
        
    	ImageButton button = new ImageButton(" " + label, 0, -1, -1, 0, -1, fontNormal, contentWidth);
        button.setAlignment(1);
        
        button.setListener(this);
        button.setSelectedRoundedArc(20);
        button.setSelectedImageOffset(colorButton, 0xffffff, 200);
        button.setSelectedBorderColor(colorBorder);
        
        button.setFocusable(true);
        button.setLabel("" + keyIndex);
 
        // Tab order 2000 marks result rows. onComponentAction tests for it, while menu entries use
        // 0 to 6.
        button.setTabOrder(2000);
  
        addItemAt(button, margin, 5);
        resultItems.addElement(button);
        matchCount++;
        
    }
    
    /**
     * Fires when the user changes focus or clicks a result row.
     */
    public final void onComponentAction(Widget c) {

    	if(placeholderShown) {
    		searchBox.setText("");
    		
	    	placeholderShown = false;
    	}
    	
        // For a result row, indexOf maps the button back to its keyword, which is copied into the
        // field.
        if(c.getTabOrder() == 2000) {
	
        	searchBox.setActive(true);
        	searchBox.setText(keywords[resultItems.indexOf(c)]);
        }
        
        super.onComponentAction(c);
    }
    
    /**
     * Routes key presses between the search field, the keyword list and
     * the soft keys.
     */
    public final void keyPressed(int key) {
    	
    	// Keys are ignored until loadData has finished.
    	if (!loaded) { 
    		return;
    	}
    	
    	if(overlay.isActive()) {
    		
        	overlay.keyPressed(key);
    		return;
    	}
    	
    	if(dialog != null) {
 
    		super.keyPressed(key);
    		return;
    	    		
    	} else if(key == AppState.leftSoftKey) {
    		
    		super.keyPressed(key);
    		return;
    	}
        
        
        int gameAction = 0;

        try {
			// gameAction stays 0 when the key code has no game action.
			gameAction = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        
        if(searchBox != null) {
	        if(searchBox.isActive()) {
	        	// An active field gets the key first, and a consumed key stops here.
	        	if(searchBox.handleKeyPress(key, gameAction)) { 
	        		// key was consumed by the input field
	        		
	        		return;
	        	}
	        }
        }
    
    	// Only UP and DOWN from keys other than 2 and 8 move through the list, since 2 and 8 type
    	// digits. Leaving the field refilters. With no matches the field is reactivated, so focus
    	// stays in it.
    	if(key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM8 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
    		
        		super.keyPressed(key);

	        if(searchBox != null) {
		    	if(searchBox.isActive()) {
	
		    		searchBox.setActive(false);
			    	if(matchCount > 0)
			    		filterKeywords();
			    } else if(matchCount == 0) { 
			    	searchBox.setActive(true);
			    	
			    	return;
			    }
	    		
	    		Widget focused = this.focusedItem;
	    		if(focused != null) {
    	    		if(focused.isEnabled()) {
    	    			searchBox.setSelected(true);
    	    			// The keyword of the newly focused row is copied into the field.
    	    			searchBox.setText(keywords[resultItems.indexOf(this.focusedItem)]);
    	    		} 
	    		}
	        }
   
	        return;
	        
    	}
    	
    	// LEFT and RIGHT, except from 4 and 6, go to the default handling only when the field is
    	// inactive.
    	if(((gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4) || (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6))
    			&& searchBox != null && !searchBox.isActive()) {
    		
    		super.keyPressed(key);
    		return;
    	}
    	
    	// FIRE from a key other than 5 submits the field text when the field is active, and
    	// otherwise activates the focused item.
    	if(gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5 && searchBox != null) {

    		if(searchBox.isActive()) {
    			// The placeholder is never sent as a query.
    			if(!placeholderShown)
    				pushScreen(searchBox.getText(), 1, null);
    			return;
    		}
    		
    		super.keyPressed(key);
    		return;
    	}
    	
    	// The right soft key, which onTextChanged labels with clearLabel while text exists, is
    	// handed to the field as AppState.fireKey.
    	if(key == AppState.rightSoftKey && searchBox != null) {
    		
    		searchBox.handleKeyPress(AppState.fireKey, gameAction);
			return;
    	}

	    // Any other key, such as a digit, activates the field and is typed into it.
	    if(searchBox != null) {
	    	
	    	if(!searchBox.isActive()) {
	    		searchBox.setActive(true);			    		
	    	}
	    	
	    	if(searchBox.handleKeyPress(key, gameAction)) {
    		
	    		return;
    			
	    	}
	    }

    	super.keyPressed(key);
    	
    }
    
    
    /**
     * Filters the popular-keywords list against the text the user typed
     * into the search field.
     */
    public final void filterKeywords() {
        if (searchBox == null) {
        	
            return;
            
        } else {
            String userInput = searchBox.getText();
            
            if(resultItems.isEmpty())
            	return;
           
            if(keywords == null)
            	return;
            

            // Example: keywords {"Apple","apricot","Banana"} with input "ap" enable rows 0 and 1
            // with margin 5, disable row 2 with margin 0, and give matchCount 2. Empty input
            // matches every row, because startsWith("") is true.
            matchCount = 0;

            for(int i = 0; i < resultItems.size(); i++) {
            	
            	// case-insensitive prefix match
        		if(!keywords[i].toLowerCase().startsWith(userInput.toLowerCase())) {
            		
        			((Widget)resultItems.elementAt(i)).setMarginY(0);
        			((Widget)resultItems.elementAt(i)).setEnabled(false);	
        			
            	} else {
            		
            		((Widget)resultItems.elementAt(i)).setMarginY(5);
            		((Widget)resultItems.elementAt(i)).setEnabled(true);
            		
            		matchCount += 1;
	            	
            	}
            	
            	((Widget)resultItems.elementAt(i)).setFocusable(false);
            }

			

            // Set by onInputDeactivated (field left); cleared by onInputActivated and the clear menu entry.
            if(selectFirstMatch) {

            	// set the first match as next focused element
            	boolean found = false;
            	// Only when selectFirstMatch is set do enabled rows become focusable again. The
            	// first of them is selected.
            	int matchingKeywordPosition = 0;
            	Widget c;
            	
            	for(int i = 0; i < resultItems.size(); i++) {

            		c = (Widget)resultItems.elementAt(i);
            		if(c.isEnabled()) {
            			
            			c.setFocusable(true);
            			if(!found) {
            				matchingKeywordPosition = i;
            				found = true;
            			}
            		}
            	}
            	
            	// With no match there is no enabled row to focus.
            	if(found)
            		this.setSelectedItem((Widget)resultItems.elementAt(matchingKeywordPosition));
            	
            }
            
            this.refresh();
            resetSelection();
        }
    }

    
    /**
     * Handles the main menu commands.
     */
	public final void onComponentFocus(Widget c) {

        // c's tab order is the index of the chosen menu entry.
        switch(c.getTabOrder()) {
        
            case 0: // search
            	
            	// Empty text and placeholder text both skip the search.
            	if(searchBox.getText().length() > 0) {

            		if(placeholderShown) {
            			return;
            		}

                	pushScreen(searchBox.getText(), 1, null);
                	return;
            	}
                
                break;
                
            case 1: // advanced search
                
            	resetDefaults();
            	// An entry is pushed before each navigation to another slide. Exit only shows a
            	// dialog and pushes nothing.
            	EbayMain.screenStack.push(new Object[] {null, null}); 
            	
            	if(placeholderShown) {

            		// The placeholder is never forwarded; an empty string is passed instead.
            		midlet.navigateToSlide(82, new Object[] {new Integer(1), "", new Integer(1)});

            	} else {            
	            	midlet.navigateToSlide(82, new Object[] {new Integer(1), searchBox.getText(), new Integer(1)});
	            	
            	}
            	
                break;
                
            case 2: // update most popular
            	
            	// Clearing the text and filtering with selectFirstMatch false enables every row
            	// but leaves none focusable.
            	searchBox.setText("");
            	resetState();
            	
            	selectFirstMatch = false;
            	filterKeywords();
            	break; 
            	
            case 3: // Preferences
            	
            	EbayMain.screenStack.push(new Object[] {null, null}); 
            	midlet.navigateToSlide(10, new Object[] {new Integer(1), new Short((short) 0)});
            	// Set after navigating, so the settings slide can return to slide 1.
            	AppState.returnSlide = 1;
                break;
            case 4: // Help
            	EbayMain.screenStack.push(new Object[] {null, null});
            	midlet.navigateToSlide(99, new Object[] {new Integer(1), 
            			new Short(AppState.HELP_FIND_IT)});
                break;
                
            case 5: // About
            	EbayMain.screenStack.push(new Object[] {null, null}); 
            	midlet.navigateToSlide(99, new Object[] {new Integer(1), 
            			new Short(AppState.HELP_ABOUT)});
                break;
            case 6: // Exit
            	showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
            	break;
        
        }

    }

    /**
     * While the field is active, held keys do not scroll the list.
     */
    public final void keyRepeated(int keyCode) {
	
		if(searchBox != null && searchBox.isActive())
			return;
		
		super.keyRepeated(keyCode);
    }
    
    public final void keyReleased(int keyCode) {
	
    	if(searchBox != null && searchBox.isActive()) {
    		searchBox.clearPendingKey();
    	}
    	
    }
    
	/**
     * Updates the clear label and restarts the delayed list refresh.
     */
    public final void onTextChanged(TextInputField c) {
    	
        if (c == null)
        	return;
        
        if(!c.isActive()) 
        	return;
        
        // The right soft key shows clearLabel only when the caret is past 0 and the text is not
        // empty.
        if(c.getCaretPosition() > 0) {
        	if(c.getText().length() == 0)
        		rightSoftKey.setText("");
        	else
        		rightSoftKey.setText(clearLabel);

        } else {
        	rightSoftKey.setText("");
 
        }
     
        // Example: typing "a" and then "b" within 500 ms cancels the first timer, so a single
        // refresh runs 500 ms after "b".
        if(debounceTimer != null) {

    	   debounceTimer.cancel();
    	   debounceTimer = null;
    	   pendingTask = null;
        }
        
    	placeholderShown = false;
        pendingTask = new RefreshTask(this);
 	   	debounceTimer = new Timer();
 	   	// A Timer runs its task on its own thread, so filterKeywords runs apart from the key and
 	   	// pointer callbacks.
 	   	debounceTimer.schedule(pendingTask, 500L);
        
    }
    
    public final void onInputActivated(TextInputField c) {
    	
    	// Cleared while typing so that filtering does not move focus away from the field.
    	selectFirstMatch = false;
    	
    	if(footer != null) {
    		
    		footer.setImageOffset(colorButton, 0xffffff, 200);
    		
    		if(c.getText().length() > 0) {
 	        	rightSoftKey.setText(clearLabel);
 	        } 
    		
    		repaintCanvas();
    	}
    }

	public final void onInputDeactivated() {

		// Once the field is left, the next filterKeywords focuses the first matching row.
		selectFirstMatch = true;
		
		if(footer != null) {
			
			footer.setImageOffset(0x808080, 0xffffff, 200);
			rightSoftKey.setText("");
			repaintCanvas();
		}
	}

	public final void onCaretMoved(TextInputField c) {

		if (c == null)
        	return;
        
        if(!c.isActive()) 
        	return;
			
		// With the caret at 0 the pending action gets an empty label, otherwise clearLabel. Both
		// use ACTION_BACK.
		if(c.getCaretPosition() <= 0) {
			
			setPendingAction("", AppState.ACTION_BACK);
        } else {
        
        	setPendingAction(clearLabel, AppState.ACTION_BACK);
        }
	}

	/**
	 * Timer task of the typing debounce: refilters the keyword list once it fires.
	 */
	private static final class RefreshTask extends TimerTask {

		private SearchScreen screen = null;

		RefreshTask(SearchScreen screen) {
			this.screen = screen;
		}

		/**
		 * The null check skips the refilter when the task holds no screen.
		 */
		public final void run() {
			if(screen != null)
				screen.filterKeywords();
		}
	}

}
