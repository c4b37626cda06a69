package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import de.dranorex.event.ItemListener;
import de.dranorex.event.PopupMenuListener;
import de.dranorex.gui.Box;
import de.dranorex.gui.Component;
import de.dranorex.gui.IconLabel;
import de.dranorex.gui.MenuItem;
import de.dranorex.gui.Panel;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.Client;
import de.ixmevo.misc.ConnectorException;
import de.ixmevo.misc.HttpConnector;

/**
 * Search screen that lists the popular keywords and hides those not starting with the typed text.
 * Keyword rows carry id 2000 and their list index as tag.
 */
public class KeywordSearchScreen extends BaseScreen implements PopupMenuListener {

	private String menuItems[] = new String[] {
		Messages.getText("MENU_SEARCH"),
		Messages.getText("MENU_ADVS_OPTIONS"),
		Messages.getText("MENU_UPDATE_MOST_POP"),
		Messages.getText("MENU_SETTINGS"),
		Messages.getText("MENU_HELP"),
		Messages.getText("MENU_ABOUT"),Messages.getText("MENU_EXIT")
	};

	/**
	 * Parallel to Client.menuItems: element i shows Client.menuItems[i]. filterKeywords and
	 * onItemSelected index one by the other, so both must keep the same order and length.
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
	
	/**
	 * Construct the Search Slide
	 * @param params optional; params[0] is a Boolean for the toast flag
	 */
	public KeywordSearchScreen(Object[] params) {
		super(Messages.getText("TITLE_FIND_IT"), 1, true);
		super.setBackgroundColor(16777215);
		// Clearing the stack makes this screen the bottom of the history. Menu actions push an
		// entry before they navigate away.
		EbayMain.screenStack.removeAllElements();

		super.setMenu(BaseScreen.menuLabel, menuItems);
		super.setLeftKeyLabel("", -3);

		// header
		Panel headerContainer = new Panel(display, -1, 16777215);
		Box headerStack = new Box(1);
		TextLabel headerLabel = new TextLabel(Messages.getText("TEXT_HEADER_TSEARCHES"),
									   16777215,
									   8421504, AppScreen.itemFont,
									   display);

		headerLabel.setSelectable(false);
		headerStack.setSelectable(false);
		headerContainer.setSelectable(false);

		headerLabel.setStyle(1);
		headerStack.add(headerLabel,	   1);
		headerContainer.setContent(headerStack);
		super.add(headerContainer, layoutMask,	   5);

		super.clearItems();
		super.refreshLayout();

		// A non-Boolean params[0] ends up as false. Null or empty params leave toast unchanged.
		if (params != null && params.length > 0) {
			try {
				toast = ((Boolean) params[0]).booleanValue();
			} catch (Throwable t) {
				toast = false;
			}
		}
		
		AppScreen.app.setActiveScreen(this);

	}

	/**
	 * Loads the popular keywords from the record store or the server and builds the keyword list
	 */

	public void loadPopularKeywords() {
		// Loads only once. ready is set even after a failed load, so a retry needs ready cleared
		// first.
		if (ready) return;

		firstKey = true;

		try {

			super.beginLoad();

			// use the keywords stored in the record store unless a refresh is forced
			super.cachedData = super.recordStore.readRecord((byte) 10);

			// If Client.menuItems is already set and no refresh is forced, neither branch runs and
			// the existing keywords are rebuilt as rows.
			if (super.cachedData != null && !super.forceRefresh && Client.menuItems == null) {
				new ByteArrayOutputStream();
				// The record starts with one byte before the UTF keyword string. It is skipped
				// here.
				super.cachedData.readByte();
				String stored = super.cachedData.readUTF();
				System.out.println("[SearchSlide][RECORDSTORE] Most Popular KeyWords from RecordStore: " + stored);
				Client.menuItems = HttpConnector.split(stored, '|');
			} else if (super.forceRefresh || Client.menuItems == null) {
				// toast acts as a cancel flag, which handleCommand(4000) sets during a load. The
				// checks below stop the load at each step. The finally block still runs and resets
				// toast.
				if (toast)
					throw new ConnectorException(-100);
				toast = false;
				super.showLoading(Messages.getText("LOADING_KEYWORDS_TITLE"), Messages.getText(
					"LOADING_KEYWORDS_SUBTITLE"), Messages.getText("LOADING_KEYWORDS_MESSAGE"), Messages.getText("LOADING_KEYWORDS_INFO"), 5);

				if (toast) return;

				// request the popular keywords from the server
				super.loadUrl(Client.title + "getPopularKeywords.do?appid=" + Client.currentStep+ "&limit=" + Client.shortDelay);

				if (toast) return;

				String[] result = super.connector.readResult();

				if (toast) return;

				// On a server error Client.menuItems keeps its old value, and the error goes to
				// showError.
				if (super.connector.getErrorCode() != 0) throw new ConnectorException(super.connector.getErrorCode());

				// result[0] is a '|'-separated keyword string. The same string is cached, so both
				// paths parse it alike, e.g. "ps3|bag" gives two rows.
				Client.menuItems = HttpConnector.split(result[0], '|');

				// store the keywords in the record store
				ByteArrayOutputStream outputStream = super.recordStore.createRecord(1, (byte) 10);
				DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

				dataOutputStream.writeUTF(result[0]);

				// A cancel at this point leaves the new keywords in memory but not written to the
				// record store.
				if (toast) return;

				super.recordStore.writeRecord(outputStream.toByteArray(), (byte) 10);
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

			this.removeItemsById(2000);
			for (int e = 0; e < Client.menuItems.length; e++) {

				addKeywordItem(Client.menuItems[e],e);
			}

		} catch (Throwable t) {
			// show the error on the system
			System.out.println(t.toString() + t.getMessage());
			// A null Client.menuItems makes the loop above throw, and that error also ends up
			// here.
			super.showError(t);
		} finally {
			/* remove lock */
			super.endLoad();

			//  Create searching indicator
			createSearchingIndicator();
			// Must follow createSearchingIndicator, which replaces statusLabel.
			statusHeight = statusLabel.getPreferredHeight();
			Client.busy = false;

			AppScreen.app.setActiveScreen(this);

			EbayMain.currentScreen = this;

			super.focusFirst();

			// Set in finally, so keys are accepted after a failed load too. searchField exists
			// from here on.
			ready = true;
			toast = false;

		}
	}

	public void handleCommand(int value){
		if( value == 4000 ){

			// cancel the current load and reopen slide 1
			toast = true;
			super.endLoad();

			AppScreen.app.navigateToSlide(1, new Object[]{new Boolean(true)});
		} else {
			super.handleCommand(value);
		}
	}

	private void createSearchingIndicator( ){
		statusLabel = null;
		spacerLabel = new TextLabel("",8421504,
				-1, AppScreen.itemFont, display);

		spacerLabel.setHeight(AppScreen.itemFont.getHeight());

		// the search field
		searchField= new TextLabel(Messages.getText(
			"TEXT_TXT_TYPEFOR"), 0, 16777215, AppScreen.itemFont);
		// 90% of the screen width, e.g. 240 px gives 216 px.
		searchField.setWidth(getWidth() * 90 / 100);
		searchField.setAlignment(0);
		searchField.setSelectable(true);
		searchField.setBorderColor(8421504);
		searchField.setPromptVisible(true);
		searchField.setEditable(true);
		searchField.setCursorVisible(true);

		String msg = Messages.getText("TEXT_SEARCHING");

		TextLabel spacerField = new TextLabel(msg, 0, -1, AppScreen.itemFont);

		// Create the searching indicator
		statusLabel = new IconLabel(spacerField, EbayMain.searchIcon, 1);
		statusLabel.setLayoutType(1);
		statusLabel.setBackgroundColor(BaseScreen.barColor);
		statusLabel.setFont(BaseScreen.barFont);

		statusLabel.setAlignment(113);
		statusLabel.setPadding(5);
		statusLabel.setGap(10);
		statusLabel.setSizeMode(4);
		statusLabel.setInputField(searchField);
		statusLabel.setViewport(viewport);
		statusLabel.setHighlight(BaseScreen.highlightColor, 16777215, 200);
	}

	/**
	 * Rows start unselectable. filterKeywords makes the visible ones selectable only in list mode.
	 * The leading space is display only, and selection reads the keyword from Client.menuItems.
	 */
	private void addKeywordItem(String keyword, int index) {
		// setup an item signature
		MenuItem keywordItem = new MenuItem(
			" " + keyword , 0,
							  -1, -1, 0,
							  -1, AppScreen.itemFont, display);

		keywordItem.setStyle(1);
		keywordItem.setItemListener((ItemListener) this);
		keywordItem.setMinHeight(20);
		keywordItem.setHighlight(BaseScreen.highlightColor, 16777215, 200);
		keywordItem.setSpacing(BaseScreen.itemSpacing);
		keywordItem.setSelectable(false);
		keywordItem.setTag("" + index);
		keywordItem.setId(2000);
		/* Adds item to the vertical stack. */
		add(keywordItem, layoutMask,	   5);
		resultItems.addElement(keywordItem);
	}

	public void onItemSelected(Component item) {

		if (firstKey) {
			searchField.setPrompt("");
			firstKey = false;
		}

		if (item.getId() == 2000) { //  if result Item Selected
			// Maps the row back to its keyword through the parallel vectors.
			searchField.setText(Client.menuItems[resultItems.indexOf(item)]);
			listMode = false;
			filterKeywords();
		} else if (item.getId() == super.backCommandId) {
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

		super.onItemSelected(item);
	}

	// ** Standard Key Handlers
	public void keyPressed(int key) {
		int action = 0;
		
		if( !ready )return;
		
		if( menuLayout.isOpen() ){  
			menuLayout.handleKey(key );
			return;
		}

		// These handsets deliver typed characters as key codes. Printable ASCII 32..127 is
		// appended directly, and 8 or -11 goes back.
		if (Client.handset.equals("mda")) {
			if (key == 8 || key == -11) {
				goBack();
				return;
			} else if (key >= 32 && key <= 127) {

				listMode = false;

				if (firstKey) {
					searchField.setPrompt("");
					searchField.setPromptVisible(false);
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
				searchField.setPrompt("");
				searchField.setPromptVisible(false);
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
			
		    // pendingChar means a new key, so the char is appended. Otherwise the same key was
		    // pressed again in time, so the last char is replaced. For example, key 2 twice
		    // quickly gives "a", then "b".
		    if( keypad.pendingChar ){
				searchField.setText(searchField.getText()+ String.valueOf(ch));
				filterKeywords();
			} else{
				String srchQuery = searchField.getText();
				if( srchQuery.length() != 0 )
					searchField.setText(srchQuery.substring( 0, srchQuery.length() - 1 ) + String.valueOf( ch ));
				else searchField.setText(String.valueOf(ch));
				filterKeywords();
			}		
			
			keypad.restartTimer( );
			
			return;
		}

		if (key == Client.fireKey) {
			goBack();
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

			super.openSearch(searchQuery, 1,
				null);

			System.out.println("[SearchSlide] You're are looking for searchQuery: " +
				searchField.getText() );
			return;
		}else if(( action == Canvas.UP) || ( action == Canvas.DOWN)){
			
			if (firstKey) {
				searchField.setPrompt("");
				firstKey = false;
				searchField.setPromptVisible(false);
			}

			// ** move the focus into the keyword list
			if (!listMode) {

				listMode = true;
				filterKeywords();
				return;

			} else if (action == Canvas.DOWN) {
				// ** wrap to first item
				Component item = getFocusedItem();
				// The tag equals size()-2 only for the last keyword row when getItems holds the
				// header plus every keyword row.
				if( item != null && item.getId() == 2000 &&
					item.getTag().equals("" + (getItems().size() - 2))) {
					// Wraps to the first visible row, not to index 0. With none visible, focus
					// stays put.
					for (int e = 0; e < resultItems.size(); e++) {
						if	(((Component) resultItems.elementAt(e)).isVisible()) {
							setFocus(((Component) resultItems.
								elementAt(e)));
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
			super.setLeftKeyLabel("", -3);
		} else {
			super.setLeftKeyLabel(BaseScreen.clearLabel, -3);
		}

		if(resultItems.isEmpty()) return;
		if (Client.menuItems == null)return;

		// Case-insensitive prefix match, so empty text shows every keyword. Hidden rows get margin
		// 0 and take no space.
		for (int i = 0; i < resultItems.size(); i++) {

			if (!Client.menuItems[i].toLowerCase().
				startsWith(searchText.toLowerCase())) {

				((Component) resultItems.
					elementAt(i)).setMargin(0);
				((Component) resultItems.elementAt(i)).setVisible(false);

			} else {

				((Component) resultItems.elementAt(i)).setMargin(5);
				((Component) resultItems.elementAt(i)).setVisible(true);
			}

			((Component) resultItems.elementAt(i)).setSelectable( false);
		}

		// ** make the visible items selectable and focus the first one
		if (listMode) {
			// With no visible row, firstVisible stays 0 and focus goes to hidden row 0.
			int firstVisible = 0;
			boolean first = false;

			for (int e = 0; e < resultItems.size(); e++) {
				Component item = (Component) resultItems.elementAt(e);

				if (item.isVisible()) {

					item.setSelectable(true);

					if (!first) {
						first = true;
						firstVisible = e;
					}
				}
			}

			setFocus(((Component) resultItems.
				elementAt(firstVisible)));

		}

		invalidate();
		repaintAll();
		System.out.println("[SearchSlide] Resseting Most wanted List Number of Items: " +
			selectedIndex);
	}

	public void onPopUpMenuSelected(Component item) {
		System.out.println("[SearchSlide][popUpMenuSelected] Item ID: " + item.getId());

		switch (item.getId()) {
			case 0:

				// Requires both typed input and non-empty text.
				if( searchField.getText().length() > 0 && !firstKey ){

					String searchQuery = searchField.getText();

					super.openSearch(searchQuery,
						1, null);

				}
				break;
				
			case 1:
				clearItems();
				EbayMain.screenStack.push( new Object[]{ null, null } );
				// Passes an empty query while only the prompt has been shown.
				if (firstKey)
					AppScreen.app.navigateToSlide(82,
						 new Object[]{ new Integer(1),
						 				"", new Integer(1)});
				else AppScreen.app.navigateToSlide( 
						82, new Object[]{ new Integer(1),
						searchField.getText(), new Integer(1)});

				break;

			case 2:

				searchField.setText("");
				super.clearSearch( );

				listMode = false;
				filterKeywords();
				break;

			case 3:
				EbayMain.screenStack.push( new Object[]{ null, null } );
				AppScreen.app.navigateToSlide( 10,	 
					new Object[]{ new Integer(1), new Short( (short) 0) } );
				
				Client.sequence = 1;
				break;

			case 4:
				EbayMain.screenStack.push( new Object[]{ null, null } );
				AppScreen.app.navigateToSlide( 99,
					new Object[]{ new Integer(1), new Short( (short) 2 )});
				
				break;

			case 5:
				
				EbayMain.screenStack.push( new Object[]{ null, null } );
				AppScreen.app.navigateToSlide(99,
					 new Object[]{ new Integer(1), new Short( (short) 7 )});
			
				break;

			case 6:
				 super.confirmExit(Messages.getText("TEXT_EXIT_CLIENT"));
				 break;

			default:
				break;
		}
	}

	public void showNotify() {

		// Refilters on return only after loading, since searchField is null before.
		if (ready) filterKeywords();
		
		super.showNotify();
	}

	public void keyRepeated(int keyCode) {
		// Holding the right soft key clears the field, and the key still reaches the default
		// handler.
		if (keyCode == Client.rightSoftKey) {
			searchField.setText("");
			filterKeywords();
		}

		super.keyRepeated(keyCode);
	}
}
