package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.Widget;
import de.dranorex.gui.IconLabel;
import de.dranorex.gui.ImageButton;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.ServiceException;
import de.ixmevo.misc.HttpRequest;

/**
 * Search screen that lists the popular keywords and hides those not starting with the typed text.
 * Keyword rows carry id 2000 and their list index as tag.
 */
public class KeywordSearchScreen extends ItemScreen implements ComponentFocusListener {

	private String menuItems[] = new String[] {
		Messages.get("MENU_SEARCH"),
		Messages.get("MENU_ADVS_OPTIONS"),
		Messages.get("MENU_UPDATE_MOST_POP"),
		Messages.get("MENU_SETTINGS"),
		Messages.get("MENU_HELP"),
		Messages.get("MENU_ABOUT"),Messages.get("MENU_EXIT")
	};

	/**
	 * Parallel to AppState.popularKeywords: element i shows AppState.popularKeywords[i]. filterKeywords and
	 * onComponentAction index one by the other, so both must keep the same order and length.
	 */
	private Vector resultItems = new Vector(0, 1);

	private String[] sampleQueries = new String[]{ "alert poster", "ipod blue", "","ps3", "lois vuitton", "bag", "xbox 360", "ps2 controller", "ps3 blueray" };

	private int selectedIndex = -1;

	private TextLabel spacerLabel;

	/** Store which items are displayed in the result list
	 * True - the focus moves through the keyword list,
	 * False - the user is typing into the searchbox */

	private boolean listMode = false;
	/**
	 * Stays true until the first input. While true, the prompt is shown, and FIRE and the menu
	 * search do nothing.
	 */
	public boolean firstKey = true;
	private boolean pendingCancel = false;

	private TextLabel searchField = null;

	private MultiTapInput keypad = null;

	private IconLabel searchBar = null;
	
	/**
	 * Construct the Search Slide
	 * @param params optional; params[0] is a Boolean for the toast flag
	 */
	public KeywordSearchScreen(Object[] params) {
		super(Messages.get("TITLE_FIND_IT"), 1, true);
		super.setBackgroundColor(AppState.WHITE);
		// Clearing the stack makes this screen the bottom of the history. Menu actions push an
		// entry before they navigate away.
		EbayMain.screenStack.removeAllElements();

		super.showChoiceMenu(optionsLabel, menuItems);
		super.setPendingAction("", AppState.ACTION_BACK);

		// header
		ItemPanel headerContainer = new ItemPanel(contentWidth, -1, AppState.WHITE);
		FocusPanel headerStack = new FocusPanel(1);
		TextLabel headerLabel = new TextLabel(Messages.get("TEXT_HEADER_TSEARCHES"),
									   AppState.WHITE,
									   AppState.GRAY, fontNormal,
									   contentWidth);

		headerLabel.setFocusable(false);
		headerStack.setFocusable(false);
		headerContainer.setFocusable(false);

		headerLabel.setAlignment(AppState.ALIGN_LEFT);
		headerStack.add(headerLabel,	   AppState.ALIGN_LEFT);
		headerContainer.addItem(headerStack);
		super.addItemAt(headerContainer, margin,	   5);

		super.resetDefaults();
		super.resetSession();

		// A non-Boolean params[0] ends up as false. Null or empty params leave loadCancelled unchanged.
		if (params != null && params.length > 0) {
			try {
				loadCancelled = ((Boolean) params[0]).booleanValue();
			} catch (Throwable t) {
				loadCancelled = false;
			}
		}
		
		midlet.requestSlideUpdate(this);

	}

	/**
	 * Loads the popular keywords from the record store or the server and builds the keyword list
	 */

	public void loadData() {
		// Loads only once. loaded is set even after a failed load, so a retry needs loaded cleared
		// first.
		if (loaded) return;

		firstKey = true;

		try {

			super.openStore();

			// use the keywords stored in the record store unless a refresh is forced
			super.inputStream = super.recordStore.readRecord((byte) 10);

			// If AppState.popularKeywords is already set and no refresh is forced, neither branch runs and
			// the existing keywords are rebuilt as rows.
			if (super.inputStream != null && !super.pendingReload && AppState.popularKeywords == null) {
				// The record holds just the UTF keyword string (the layout ItemScreen.saveKeyword
				// and SearchScreen use).
				String stored = super.inputStream.readUTF();
				System.out.println("[SearchSlide][RECORDSTORE] Most Popular KeyWords from RecordStore: " + stored);
				AppState.popularKeywords = HttpRequest.split(stored, '|');
			} else if (super.pendingReload || AppState.popularKeywords == null) {
				// loadCancelled acts as a cancel flag, which onBack(4000) sets during a load. The
				// checks below stop the load at each step. The finally block still runs and resets
				// loadCancelled.
				if (loadCancelled)
					throw new ServiceException(-100);
				loadCancelled = false;
				super.showAlert(Messages.get("LOADING_KEYWORDS_TITLE"), Messages.get(
					"LOADING_KEYWORDS_SUBTITLE"), Messages.get("LOADING_KEYWORDS_MESSAGE"), Messages.get("LOADING_KEYWORDS_INFO"), 5, true);

				if (loadCancelled) return;

				// request the popular keywords from the server
				super.startRequest(AppState.backendUrl + "getPopularKeywords.do?appid=" + AppState.appId+ "&limit=" + AppState.resultLimit);

				if (loadCancelled) return;

				String[] result = super.connection.readResponse();

				if (loadCancelled) return;

				// On a server error AppState.popularKeywords keeps its old value, and the error goes to
				// handleError.
				if (super.connection.getStatus() != 0) throw new ServiceException(super.connection.getStatus());

				// result[0] is a '|'-separated keyword string. The same string is cached, so both
				// paths parse it alike, e.g. "ps3|bag" gives two rows.
				AppState.popularKeywords = HttpRequest.split(result[0], '|');

				// store the keywords in the record store
				ByteArrayOutputStream outputStream = super.recordStore.createStream((byte) 10);
				DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

				dataOutputStream.writeUTF(result[0]);

				// A cancel at this point leaves the new keywords in memory but not written to the
				// record store.
				if (loadCancelled) return;

				super.recordStore.saveRecord(outputStream.toByteArray(), (byte) 10);
				outputStream.reset();

				try {
					dataOutputStream.close();
				} catch (Throwable t) {
				}
				
				outputStream = null;
			}

			// Old keyword rows are dropped from both the screen and resultItems first, so a reload
			// neither duplicates rows nor breaks the index pairing.
			resultItems.removeAllElements();

			this.removeItemsFrom(2000);
			for (int i = 0; i < AppState.popularKeywords.length; i++) {

				addKeywordItem(AppState.popularKeywords[i],i);
			}

		} catch (Throwable t) {
			// show the error on the system
			System.out.println(t.toString() + t.getMessage());
			// A null AppState.popularKeywords makes the loop above throw, and that error also ends up
			// here.
			super.handleError(t);
		} finally {
			/* remove lock */
			super.cancelRequest();

			//  Create searching indicator
			createSearchingIndicator();
			// Must follow createSearchingIndicator, which replaces searchBar.
			footerOffset = searchBar.getHeight();
			AppState.showLoading = false;

			midlet.showScreen(this);

			EbayMain.currentScreen = this;

			super.resetSelection();

			// Set in finally, so keys are accepted after a failed load too. searchField exists
			// from here on.
			loaded = true;
			loadCancelled = false;

		}
	}

	public void onBack(int value){
		if( value == HttpRequest.CANCEL ){

			// cancel the current load and reopen slide 1
			loadCancelled = true;
			super.cancelRequest();

			midlet.navigateToSlide(1, new Object[]{new Boolean(true)});
		} else {
			super.onBack(value);
		}
	}

	private void createSearchingIndicator( ){
		searchBar = null;
		spacerLabel = new TextLabel("",AppState.GRAY,
				-1, fontNormal, contentWidth);

		spacerLabel.setHeight(fontNormal.getHeight());

		// the search field
		searchField= new TextLabel(Messages.get(
			"TEXT_TXT_TYPEFOR"), 0, AppState.WHITE, fontNormal);
		// 90% of the screen width, e.g. 240 px gives 216 px.
		searchField.setWidth(getWidth() * 90 / 100);
		searchField.setAlignment(0);
		searchField.setFocusable(true);
		searchField.setBorderColor(AppState.GRAY);
		searchField.setEditable(true);
		searchField.setCursorVisible(true);

		String msg = Messages.get("TEXT_SEARCHING");

		TextLabel searchingText = new TextLabel(msg, 0, -1, fontNormal);

		// Create the searching indicator
		searchBar = new IconLabel(searchingText, EbayMain.searchIcon, 1);
		searchBar.setFillColor(AppState.GRAY);

		searchBar.setPadding(5);
		searchBar.setInputField(searchField);
		searchBar.setViewport(getWidth());
		searchBar.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
		// The bar takes the footer slot, as SearchScreen's search bar does.
		footer = searchBar;
	}

	/**
	 * Rows start unselectable. filterKeywords makes the visible ones selectable only in list mode.
	 * The leading space is display only, and selection reads the keyword from AppState.popularKeywords.
	 */
	private void addKeywordItem(String keyword, int index) {
		// setup an item signature
		ImageButton keywordItem = new ImageButton(
			" " + keyword , 0,
							  -1, -1, 0,
							  -1, fontNormal, contentWidth);

		keywordItem.setAlignment(AppState.ALIGN_LEFT);
		keywordItem.setListener(this);
		keywordItem.setSelectedRoundedArc(20);
		keywordItem.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
		keywordItem.setSelectedBorderColor(colorBorder);
		keywordItem.setFocusable(false);
		keywordItem.setLabel("" + index);
		keywordItem.setTabOrder(2000);
		/* Adds item to the vertical stack. */
		addItemAt(keywordItem, margin,	   5);
		resultItems.addElement(keywordItem);
	}

	public void onComponentAction(Widget item) {

		if (firstKey) {
			searchField.setText("");
			firstKey = false;
		}

		if (item.getTabOrder() == 2000) { //  if result Item Selected
			// Maps the row back to its keyword through the parallel vectors.
			searchField.setText(AppState.popularKeywords[resultItems.indexOf(item)]);
			listMode = false;
			filterKeywords();
		} else if (item.getTabOrder() == super.selectedAction) {
			// ** remove last char from field
			String text = searchField.getText();
			// Back on an empty field falls through to the default back handling.
			if (text.length() > 0) {
				searchField.setText(text.substring(0, text.length() - 1));
				listMode = false;
				filterKeywords();
				return;
			}
		}

		super.onComponentAction(item);
	}

	// ** Standard Key Handlers
	public void keyPressed(int key) {
		int action = 0;
		
		if( !loaded )return;
		
		if( overlay.isActive() ){  
			overlay.keyPressed(key );
			return;
		}

		// These handsets deliver typed characters as key codes. Printable ASCII 32..127 is
		// appended directly, and 8 or -11 goes back.
		if (AppState.handsetModel.equals("mda")) {
			if (key == 8 || key == -11) {
				performSelectedAction();
				return;
			} else if (key >= 32 && key <= 127) {

				listMode = false;

				if (firstKey) {
					searchField.setText("");
					firstKey = false;
				}

				searchField.setText(searchField.getText() + (char) key);
				filterKeywords();
				return;
			}
		}

		// ** numeric keys are entered through the multi-tap input
		if (key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3 ||
				key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM7 ||
				key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
			
			listMode = false;

			if (firstKey) {
				searchField.setText("");
				firstKey = false;
			}
			
			// Created once. Its constructor keeps only the key map for the current handset.
			if( keypad == null )keypad = new MultiTapInput(this);
			keypad.setTarget( searchField );
			
			// Row index into the key map: digits 0-9, star 10, pound 11.
			int keyIndex = -1;
				
			switch( key ){
				case Canvas.KEY_NUM0:
					keyIndex = 0;
					break;
				
				case Canvas.KEY_NUM1:
					keyIndex = 1;
					break;
				
				case Canvas.KEY_NUM2:
					keyIndex = 2;
					break;
				
				case Canvas.KEY_NUM3:
					keyIndex = 3;
					break;
				
				case Canvas.KEY_NUM4:
					keyIndex = 4;
					break;
				
				case Canvas.KEY_NUM5:
					keyIndex = 5;
					break;
				
				case Canvas.KEY_NUM6:
					keyIndex = 6;
					break;
				
				case Canvas.KEY_NUM7:
					keyIndex = 7;
					break;
				
				case Canvas.KEY_NUM8:
					keyIndex = 8;
					break;
				
				case Canvas.KEY_NUM9:
					keyIndex = 9;
					break;
				
				case Canvas.KEY_STAR:
					keyIndex = 10;
					break;
					
				case Canvas.KEY_POUND:
					keyIndex = 11;
					break;
			}
			
			char ch = keypad.nextChar( keyIndex);
			
			// '^' only toggles case. Any key yielding '-' inserts nothing, and neither return
			// restarts the timer.
			if( ch == '^' ){
					keypad.uppercase =  !keypad.uppercase;
					return;
			} else if( ch == '-') return;
			
			System.out.println("[SearchSlide] char: " + ch);
			
		    // startNewChar means a new key, so the char is appended. Otherwise the same key was
		    // pressed again in time, so the last char is replaced. For example, key 2 twice
		    // quickly gives "a", then "b".
		    if( keypad.startNewChar ){
				searchField.setText(searchField.getText()+ String.valueOf(ch));
				filterKeywords();
			} else{
				String text = searchField.getText();
				if( text.length() != 0 )
					searchField.setText(text.substring( 0, text.length() - 1 ) + String.valueOf( ch ));
				else searchField.setText(String.valueOf(ch));
				filterKeywords();
			}		
			
			keypad.restartTimer( );
			
			return;
		}

		if (key == AppState.fireKey) {
			performSelectedAction();
			return;
		}

	   
		try {
			// Unknown key codes may throw here. action then stays 0 and the default handler gets
			// the key.
			action = getGameAction(key);
		} catch (IllegalArgumentException iae) { }

		// ** handle command buttons
		if (action == 0) {
			super.keyPressed(key);
			return;
		} else if ((action == Canvas.LEFT) || (action == Canvas.RIGHT)) {
			searchField.setText("");
			filterKeywords();
		}else if (( action == Canvas.FIRE) && !listMode){

			// Nothing typed yet, so the prompt text is never sent as a query.
			if (firstKey) return;

			String searchQuery = searchField.getText();

			super.pushScreen(searchQuery, 1,
				null);

			System.out.println("[SearchSlide] You're are looking for searchQuery: " +
				searchField.getText() );
			return;
		}else if(( action == Canvas.UP) || ( action == Canvas.DOWN)){
			
			if (firstKey) {
				searchField.setText("");
				firstKey = false;
			}

			// ** move the focus into the keyword list
			if (!listMode) {

				listMode = true;
				filterKeywords();
				return;

			} else if (action == Canvas.DOWN) {
				// ** wrap to first item
				Widget item = focusedItem;
				// The tag equals size()-2 only for the last keyword row when getItems holds the
				// header plus every keyword row.
				if( item != null && item.getTabOrder() == 2000 &&
					item.getLabel().equals("" + (items.size() - 2))) {
					// Wraps to the first visible row, not to index 0. With none visible, focus
					// stays put.
					for (int i = 0; i < resultItems.size(); i++) {
						if	(((Widget) resultItems.elementAt(i)).isEnabled()) {
							setSelectedItem(((Widget) resultItems.
								elementAt(i)));
							return;
						}
					}

					return;

				}
			}

		}

		super.keyPressed(key);
	}

	/**
	 * Filters the result items based on the search text.
	 */
	public void filterKeywords() {

		if( searchField == null ) return;

		String searchText = searchField.getText();
		// The left key shows the clear label only while there is text.
		if (searchText.length() == 0) {
			super.setPendingAction("", AppState.ACTION_BACK);
		} else {
			super.setPendingAction(clearLabel, AppState.ACTION_BACK);
		}

		if(resultItems.isEmpty()) return;
		if (AppState.popularKeywords == null)return;

		// Case-insensitive prefix match, so empty text shows every keyword. Hidden rows get margin
		// 0 and take no space.
		for (int i = 0; i < resultItems.size(); i++) {

			if (!AppState.popularKeywords[i].toLowerCase().
				startsWith(searchText.toLowerCase())) {

				((Widget) resultItems.
					elementAt(i)).setMarginY(0);
				((Widget) resultItems.elementAt(i)).setEnabled(false);

			} else {

				((Widget) resultItems.elementAt(i)).setMarginY(5);
				((Widget) resultItems.elementAt(i)).setEnabled(true);
			}

			((Widget) resultItems.elementAt(i)).setFocusable( false);
		}

		// ** make the visible items selectable and focus the first one
		if (listMode) {
			// With no visible row, firstVisible stays 0 and focus goes to hidden row 0.
			int firstVisible = 0;
			boolean first = false;

			for (int i = 0; i < resultItems.size(); i++) {
				Widget item = (Widget) resultItems.elementAt(i);

				if (item.isEnabled()) {

					item.setFocusable(true);

					if (!first) {
						first = true;
						firstVisible = i;
					}
				}
			}

			setSelectedItem(((Widget) resultItems.
				elementAt(firstVisible)));

		}

		refresh();
		resetSelection();
		System.out.println("[SearchSlide] Resseting Most wanted List Number of Items: " +
			selectedIndex);
	}

	public void onComponentFocus(Widget item) {
		System.out.println("[SearchSlide][popUpMenuSelected] Item ID: " + item.getTabOrder());

		switch (item.getTabOrder()) {
			case 0:

				// Requires both typed input and non-empty text.
				if( searchField.getText().length() > 0 && !firstKey ){

					String searchQuery = searchField.getText();

					super.pushScreen(searchQuery,
						1, null);

				}
				break;
				
			case 1:
				resetDefaults();
				EbayMain.screenStack.push( new Object[]{ null, null } );
				// Passes an empty query while only the prompt has been shown.
				if (firstKey)
					midlet.navigateToSlide(82,
						 new Object[]{ new Integer(1),
						 				"", new Integer(1)});
				else midlet.navigateToSlide( 
						82, new Object[]{ new Integer(1),
						searchField.getText(), new Integer(1)});

				break;

			case 2:

				searchField.setText("");
				super.resetState( );

				listMode = false;
				filterKeywords();
				break;

			case 3:
				EbayMain.screenStack.push( new Object[]{ null, null } );
				midlet.navigateToSlide( 10,	 
					new Object[]{ new Integer(1), new Short( (short) 0) } );
				
				AppState.returnSlide = 1;
				break;

			case 4:
				EbayMain.screenStack.push( new Object[]{ null, null } );
				midlet.navigateToSlide( 99,
					new Object[]{ new Integer(1), new Short( AppState.HELP_FIND_IT )});
				
				break;

			case 5:
				
				EbayMain.screenStack.push( new Object[]{ null, null } );
				midlet.navigateToSlide(99,
					 new Object[]{ new Integer(1), new Short( AppState.HELP_ABOUT )});
			
				break;

			case 6:
				 super.showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
				 break;

			default:
				break;
		}
	}

	public void showNotify() {

		// Refilters on return only after loading, since searchField is null before.
		if (loaded) filterKeywords();
		
		super.showNotify();
	}

	public void keyRepeated(int keyCode) {
		// Holding the right soft key clears the field once loaded (searchField is null before), and
		// the key still reaches the default handler.
		if (loaded && keyCode == AppState.rightSoftKey) {
			searchField.setText("");
			filterKeywords();
		}

		super.keyRepeated(keyCode);
	}
}
