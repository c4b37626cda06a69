/*
 * Shows one auction listing fetched from a backend and runs the actions a user can take on it:
 * bidding, buy-it-now, alert subscriptions, watch-list changes and paging through pictures. Each
 * user action records a numbered task with setTask and calls resetState, and loadData dispatches
 * on that task. The results feed rebuildView, which composes the detail, description, shipping and
 * picture panels. The `mode` field decides how keyPressed reads keys: detail view, bid entry,
 * yes/no confirmation or alert form, the last three shown as dialogs. Prices are handled as
 * integer cents through parsePrice and formatPrice, and booked alerts are persisted in record 12
 * of the record store.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextInputListener;
import de.dranorex.gui.CheckBox;
import de.dranorex.gui.Divider;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.TextInputField;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.BoundedLayout;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;
import de.ixmevo.misc.ServiceException;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.Setting;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Menu choices reach this screen through onComponentFocus and are keyed by the chosen item's tab
 * order. Main entries use 0 to 7, the bid row 100 to 105, the detail row 200 to 204 and the goto
 * row 300 to 303.
 */
public final class ItemDetailScreen extends ItemScreen implements
		ComponentFocusListener {

	// Context menu items
	private String[] mainMenuItems = new String[] {
	// Update Item
			Messages.get("MENU_UPDATE_ITEM"),
			// Bid or Buy
			Messages.get("MENU_PRODUCT_ACTIONS"),
			// View Detail
			Messages.get("MENU_VIEW_DETAIL"),
			// Goto
			Messages.get("MENU_GOTO"),
			// Settings
			Messages.get("MENU_SETTINGS"),
			// Help
			Messages.get("MENU_HELP"),
			// About
			Messages.get("MENU_ABOUT"),
			// Exit
			Messages.get("MENU_EXIT") };
	// Details menu items
	private String[] detailMenuItems = new String[] {
	// Pictures
			Messages.get("MENU_PICTURES"),
			// Description
			Messages.get("MENU_DESCRIPTION"),
			// Shipping
			Messages.get("MENU_SHIPPING"),
			// Item summary
			Messages.get("MENU_SUMMARY"),
			// Seller feedback
			Messages.get("MENU_SELLER_FEEDBACK") };
	// Goto menu items
	private String[] gotoMenuItems = new String[] {
	// Hot Items
			Messages.get("MENU_GOTO_HOTITEMS"),
			// Search Result
			Messages.get("MENU_GOTO_SEARCH"),
			// My eBay
			Messages.get("MENU_GOTO_MYEBAY"),
			// eBay Alerts
			Messages.get("MENU_GOTO_ALERTS") };
	// Bidding menu items
	private String[] bidMenuItems = new String[] {
	// Place a bid
			Messages.get("MENU_PLACE_BID"),
			// Buy item now
			Messages.get("MENU_BUY_NOW"),
			// Add eBay Alert
			Messages.get("MENU_ADD_ALERT"),
			// Change eBay Alert
			Messages.get("MENU_CHANGE_ALERT"),
			// Add to watch list
			Messages.get("MENU_ADD_TO_WATCHLIST"),
			// Remove from watch list
			Messages.get("MENU_REMOVE_F_WATCHLIST") };
	// GUI view mode
	private int mode = 0;
	// Input field for bidding and alert minutes
	private TextInputField bidInput;
	// Flag for error handling
	private boolean needsReload = false;
	// eBay item id
	private String itemId = "150054299490";
	// Number of bids
	private String bidCount = "0";
	// Minimum bid increment
	private String bidIncrement = "0";
	// Time left string
	private String timeLeft = "0";
	// Screen title given on entry
	private String title = "Details";
	// eBay detail page to load
	private int pageNumber = 1;
	// Total number of pages
	private int totalPages = 1;
	// Label reference for the description text
	private TextLabel descriptionLabel = null;
	// Reserve price reached information (1/0)
	private int reservePrice = -1;
	// eBay listing type
	private int listingType = 1;
	// Load state of details
	private boolean detailsLoaded = false;
	// Number of pictures to display
	private int pictureCount = 0;
	// Data string array as returned from server
	private String[] details = null;
	// Array of pictures
	private ImageWidget[] pictures = null;
	// Panel to show after loading the details
	private int panelToShow = 1;
	/**
	 * These fields are filled from the pipe-separated details record in loadDetails, in field
	 * order from index 0 (title) to index 16 (description), with indices 10 to 12 going to the
	 * increment, picture count and time-left fields declared above.
	 */
	private String itemTitle = "";
	/**
	 * The value "-" means no high bidder, and both layouts then leave out the high bidder row.
	 */
	private String highBidder = "";
	/**
	 * Prices are kept as the server's decimal strings with '.' as separator, which is the form
	 * parsePrice expects. A current bid of exactly "0" counts as "no bidding" in loadDetails.
	 */
	private String currentBid = "0";
	private String buyNowPrice = "0";
	private String currency = "";
	/**
	 * The value "-" hides the shipping cost row in both detail layouts.
	 */
	private String shippingCost = "";
	private String shipsTo = "";
	private String seller = "";
	private String feedback = "";
	/**
	 * Cleared to null in loadData's finally block, so the description panel has to be built during
	 * the load that delivered the text.
	 */
	private String description = "";
	private String shippingAndHandling = "";
	private String insurance = "";
	private String paymentMethods = "";
	// Set when a buy-it-now price is offered
	private boolean hasBuyNow = false;
	// Set when bids can be placed
	private boolean canBid = false;
	// Minutes left until auction ends
	private int minutesLeft = 0;
	// Set after a successful bid
	private boolean watchPending = false;
	// Set when no time is left
	private boolean ended = false;
	// Alert action (0 = subscribe, 1 = change, 2 = unsubscribe)
	private int alertAction = 0;
	// Flag for alert status
	private boolean alertPending = false;
	// Bid amount text
	private String bidAmount = "0";
	// Buy item mode
	private int buyMode = 0;
	// Current task
	private int task = 0;
	// Previous task
	private int previousTask = 0;
	// Outbid checkbox
	private CheckBox outbidCheck = null;
	// End of Auction checkbox
	private CheckBox eoaCheck = null;
	// Before end of Auction checkbox
	private CheckBox beoaCheck = null;
	// Input panel of the bid and alert forms
	private FocusPanel inputPanel = null;
	// Input arguments
	private Object[] args = null;
	// Before the end minutes limit
	private int BEOALimit = 0;
	// eBay alert flags
	private int[] alertFlags = new int[3];
	// eBay alert flag
	private boolean hasAlert = false;
	// Alert flag of the stored entry
	private boolean alertEmail = false;
	// Ebay alert item
	private Entry alert = null;
	// Top-level detail panel
	private BoundedLayout detailPanel = null;
	// Panel for item description
	private BoundedLayout descriptionPanel = null;
	// Panel for shipping information
	private BoundedLayout shippingPanel = null;
	// Panel for item pictures
	private BoundedLayout picturePanel = null;
	// Picture offset
	private int pictureOffset = 0;
	// Picture index
	private int pictureIndex = 0;
	// Picture direction (loading order)
	private byte pictureDirection = 1;
	// Panel for picture navigation
	private FocusPanel pictureNav = null;

	// ----------------------------------------------------------------------
	// instance initialization and destruction
	// ----------------------------------------------------------------------

	/**
	 * Initialize screen with arguments {screen title, eBay item id to open,
	 * return screen}
	 */
	public ItemDetailScreen(Object[] args) {
		// The header text is set further down from the title argument, once the arguments have
		// been read.
		super("", -1, false);
		// Load arguments
		this.args = args;
		// Check arguments
		if (this.args != null) {
			// A cast failure stops the loading at that argument. For example, a non-String title
			// leaves itemId at its default and returnScreen untouched.
			try {
				// Load screen title
				if (this.args.length >= 1)
					title = (String) this.args[0];
				// Load eBay item id
				if (this.args.length >= 2)
					itemId = (String) this.args[1];
				// Load previous screen number
				if (this.args.length >= 3)
					returnScreen = ((Integer) this.args[2]).intValue();
			} catch (Exception e) {
			}
			// Find eBay alert for selected item if any
			alert = AppState.findFavorite(itemId);
			// Check alert
			hasAlert = alert != null;
			// The stored entry's selected flag is remembered, so a changed or re-booked alert
			// carries the same flag into the Entry built by subscribeAlert.
			if (hasAlert)
				alertEmail = alert.selected;
			// A null title argument shows the "has ended" text instead of a title.
			if (title == null)
				setHeaderText(Messages.get("TEXT_HAS_ENDED"));
			else
				setHeaderText(title);
			// Set softkey label to back
			setPendingAction(backLabel, AppState.ACTION_BACK);
			// Show screen
			midlet.requestSlideUpdate(this);
			// With a null args array none of this block runs: itemId keeps its default, no alert
			// lookup happens and no slide update is requested.
			return;
		}
	}

	/**
	 * The bid field is deactivated before the reference is dropped, and only then is the base
	 * class asked to release its own field references.
	 */
	public final void clearFieldRefs() {
		// Release all references to the bid input field
		if (bidInput != null) {
			// Deactivate input field
			bidInput.setActive(false);
			bidInput = null;
		}
		super.clearFieldRefs();
	}

	/**
	 * previousTask lets loadData restore the earlier task after a failure and after a bid or alert
	 * task finishes, so those requests are not sent again on the next run.
	 */
	private void setTask(int newTask) {
		previousTask = task;
		task = newTask;
	}

	// ----------------------------------------------------------------------
	// execution in separate thread
	// ----------------------------------------------------------------------

	public final void loadData() {
		// loadData does its work at most once per reset. The finally block sets loaded, and
		// keyPressed ignores all keys until it is set.
		if (loaded)
			return;
		loadCancelled = false;
		// Cleared at the start of every run, so only a bid that succeeds in this run leaves the
		// flag set for onBack.
		watchPending = false;
		// Release retained bytes of any old data
		readBytes = null;
		try {
			// Task numbers: 0 details, 1 pictures, 2 bid or buy, 3 alert, 4 add to the watch list,
			// 5 remove from the watch list.
			switch (task) {
			// Load all details
			case 0:
				loadDetails();
				// panelToShow is set by onComponentFocus. It is 0 for the description entry and 2
				// for the shipping entry, and any other value returns the selection to the top.
				switch (panelToShow) {
				// Show description
				case 0:
					scrollToItem(descriptionPanel);
					break;
				// Show shipping information
				case 2:
					scrollToItem(shippingPanel);
					break;
				default:
					resetSelection();
					break;
				}
				break;
			// Show pictures
			case 1:
				// Reset so that a later details run does not scroll back to a panel chosen
				// earlier.
				panelToShow = -1;
				loadPictures();
				break;
			// Place a bid
			case 2:
				placeBid();
				break;
			// Edit eBay alert
			case 3:
				subscribeAlert(alertFlags);
				break;
			// Add item to watch list
			case 4:
				addToWatchlist();
				break;
			// Remove item from watch list
			case 5:
				removeFromWatchlist(itemId);
				// The menu is rebuilt so the remove entry gives way to the add entry.
				updateMenu();
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			// Restore the picture offset
			if (task == 1) {
				// A backward load decremented pictureOffset in keyPressed before the request was
				// sent. Incrementing it here undoes that step, so offset 4, stepped to 3 for the
				// request, goes back to 4.
				if (pictureDirection == 0) {
					pictureOffset++;
				}
				// Draw screen as-is if no pictures are loaded
				if (pictures == null)
					rebuildView();
				readBytes = null;
			}
			// A connection status of -113 makes the next back press reload the details instead of
			// leaving the screen.
			if (connection != null)
				needsReload = connection.getStatus() == -113;
			// Restore last task
			task = previousTask;
			// Cancelling throws a plain Exception, so cancelled loads also end up in handleError.
			handleError(e);
		} finally {
			// Release all data which is not needed anymore
			AppState.showLoading = false;
			loaded = true;
			details = null;
			description = null;
			pageNumber = 1;
			cancelRequest();
			// After a bid or alert run the task goes back to the earlier one, so a later loadData
			// run does not send the same request again.
			if (task == 2 || task == 3)
				task = previousTask;
		}
	}

	// Loads the pictures if needed and shows them
	private void loadPictures() throws Throwable {
		// An existing buffer means the picture index only moved within it, so the view is rebuilt
		// from memory without any request.
		if (pictures == null) {
			// The garbage collector runs first so that freeMemory reports a current figure. That
			// figure, minus 102400 bytes, is sent along with the content width and the picture
			// limit for the current bandwidth setting.
			System.gc();
			// Available free memory to pass to the server
			long freemem = Runtime.getRuntime().freeMemory() - 102400L;
			// The counter is 1-based across all pictures. For example, offset 3 and index 0 out of
			// 10 pictures shows "4/10".
			showAlert(Messages.get("LOADING_ITEM_PICS_TITLE"),
					Messages.get("LOADING_ITEM_PICS_SUBTITLE"),
					Messages.get("LOADING_ITEM_PICS_MESSAGE"),
					Messages.get("LOADING_ITEM_PICS_INFO") + " "
							+ (pictureIndex + pictureOffset + 1) + "/"
							+ pictureCount,
					AppState.ICON_TYPE_LOADING, true);
			// Each cancel check throws, so a cancel between steps goes through loadData's catch
			// block and its picture clean-up.
			if (loadCancelled)
				throw new Exception();
			startRequest(AppState.backendUrl + "getitempictures.do?appid="
					+ AppState.appId + "&itemid=" + itemId + "&width="
					+ contentWidth + "&freemem=" + String.valueOf(freemem)
					+ "&picoffset=" + String.valueOf(pictureOffset)
					+ "&ascending=" + String.valueOf(pictureDirection)
					+ "&maxpics="
					+ LocaleData.maxPictures[AppState.bandwidth]);
			if (loadCancelled)
				throw new Exception();
			// readByteArrays returns one byte array per picture, in the order the server sent
			// them.
			byte[][] pictureBytes = readByteArrays(connection.getDataInput());
			if (loadCancelled)
				throw new Exception();
			// pictureIndex starts at the first picture of the new buffer. A backward load moves it
			// to the last picture further down.
			pictures = new ImageWidget[pictureBytes.length];
			pictureIndex = 0;
			// Convert the bytes to picture images
			for (int i = 0; i < pictureBytes.length; i++) {
				// An entry of one byte or less is treated as a missing picture and gets the shared
				// placeholder image.
				if (pictureBytes[i].length > 1) {
					Image image;
					try {
						image = Image.createImage(pictureBytes[i], 0,
								pictureBytes[i].length);
					} catch (IllegalArgumentException error) {
						pictures = null;
						throw error;
					}
					pictures[i] = new ImageWidget(image);
				} else {
					// Placeholder for a missing picture
					pictures[i] = new ImageWidget(EbayMain.dummyPicture
							.getImage());
				}
			}
			// The raw bytes are released once all images exist.
			readBytes = null;
			// Loaded backwards: show the last picture of the buffer
			if (pictureDirection == 0) {
				// A backward load (ascending=0) returns pictures ending at the requested offset,
				// so the offset is moved back to the buffer's start and the last picture is shown.
				// For example, offset 5 with 3 pictures becomes offset 3 and index 2, displayed as
				// picture 6. The offset is clamped at 0.
				pictureOffset = pictureOffset - pictures.length + 1;
				if (pictureOffset < 0)
					pictureOffset = 0;
				pictureIndex = pictures.length - 1;
			}
		}
		pageNumber = totalPages;
		rebuildView();
		// Showing the screen and recording it as current makes key events reach this screen again
		// after the loading alert.
		midlet.showScreen(this);
		EbayMain.currentScreen = this;
	}

	// Places a new bid on an item or buys it
	private void placeBid() throws Throwable {
		// This runs only after the confirmation dialog and a pin or login step, with buyMode
		// chosen in onComponentFocus.
		if (loadCancelled)
			throw new Exception();
		// Cleared before the request, so only a failure of this bid can make the next back press
		// reload.
		needsReload = false;
		// Buy-it-now sends buyNowPrice with buyitnow=1, while a bid sends the confirmed bidAmount
		// with buyitnow=0. A missing pin, username or password is sent as "0" in both.
		if (buyMode == 1) {
			showAlert(Messages.get("LOADING_BUY_IT_NOW_TITLE"),
					Messages.get("LOADING_BUY_IT_NOW_SUBTITLE"),
					Messages.get("LOADING_BUY_IT_NOW_MESSAGE") + currency + " "
							+ localizeDecimal(buyNowPrice),
					Messages.get("LOADING_BUY_IT_NOW_INFO"), AppState.ICON_TYPE_LOADING, false);
			if (loadCancelled)
				throw new Exception();
			startRequest(AppState.backendUrl + "placebid.do?appid="
					+ AppState.appId + "&itemid=" + itemId + "&bid="
					+ HttpRequest.encode(buyNowPrice) + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password))
					+ "&buyitnow=1");
		} else {
			showAlert(Messages.get("LOADING_PLACING_BID_TITLE"),
					Messages.get("LOADING_PLACING_BID_SUBTITLE"),
					Messages.get("LOADING_PLACING_BID_MESSAGE") + currency + " "
							+ localizeDecimal(bidAmount),
					Messages.get("LOADING_PLACING_BID_INFO"), AppState.ICON_TYPE_LOADING, false);
			if (loadCancelled)
				throw new Exception();
			startRequest(AppState.backendUrl + "placebid.do?appid="
					+ AppState.appId + "&itemid=" + itemId + "&bid="
					+ HttpRequest.encode(bidAmount) + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password))
					+ "&buyitnow=0");
		}
		connection.readResponse();
		// Connection status (0 = OK)
		if (connection.getStatus() == 0) {
			if (buyMode == 0) {
				// watchPending tells onBack, after the success alert, to add the item to the bid
				// list and offer an alert subscription.
				watchPending = true;
				if (loadCancelled)
					throw new Exception();
				showAlert(Messages.get("LOADING_HIGH_BIDDER_TITLE"),
						Messages.get("LOADING_HIGH_BIDDER_SUBTITLE"),
						Messages.get("LOADING_HIGH_BIDDER_MESSAGE") + currency
								+ " " + localizeDecimal(bidAmount),
						Messages.get("LOADING_HIGH_BIDDER_INFO"), AppState.ICON_TYPE_SUCCESS, true);
				return;
			}
			if (loadCancelled)
				throw new Exception();
			// The bought message has its <productTitle> placeholder replaced with the item title.
			showAlert(Messages.get("LOADING_ITEM_BOUGHT_TITLE"),
					Messages.get("LOADING_ITEM_BOUGHT_SUBTITLE"),
					AppState.replaceAll(
							Messages.get("LOADING_ITEM_BOUGHT_MESSAGE"),
							"<productTitle>", itemTitle),
					Messages.get("LOADING_ITEM_BOUGHT_INFO"), AppState.ICON_TYPE_SUCCESS, true);
			return;
		}
		throw new ServiceException(connection.getStatus());
	}

	private void loadDetails() throws Throwable {
		// Details already loaded
		if (detailPanel != null) {
			rebuildView();
			return;
		}
		// Page 0, set by reloadDetails, picks the "updating" texts instead of the "loading" texts.
		showAlert(Messages.get(pageNumber == 0 ? "UPDATING_ITEMDETAIL_TITLE"
				: "LOADING_ITEMDETAIL_TITLE"),
				Messages.get("LOADING_ITEMDETAIL_SUBTITLE"),
				Messages.get(pageNumber == 0 ? "UPDATING_ITEMDETAIL_MESSAGE"
						: "LOADING_ITEMDETAIL_MESSAGE"),
				Messages.get("LOADING_ITEMDETAIL_INFO"), AppState.ICON_TYPE_LOADING, true);
		if (loadCancelled)
			throw new Exception();
		// Page number 0 = reload only
		startRequest(AppState.backendUrl + "itemdetails.do?appid="
				+ AppState.appId + "&itemid=" + itemId + "&page="
				+ pageNumber);
		// Cancelling aborts only while details have never been loaded. After the first successful
		// load, a cancelled refresh carries on to completion.
		if (loadCancelled && !detailsLoaded)
			throw new Exception();
		String[] data = connection.readResponse();
		if (loadCancelled && !detailsLoaded)
			throw new Exception();
		// Validate status code (0 = OK)
		if (connection.getStatus() == 0) {
			if (loadCancelled && !detailsLoaded)
				throw new Exception();
			// The response has three parts: data[0] is the pipe-separated details record, data[1]
			// the total page count and data[2] the alert count.
			details = HttpRequest.split(data[0], '|');
			try {
				// An unparsable page count keeps the previous totalPages.
				totalPages = Integer.parseInt(data[1]);
			} catch (Throwable e) {
			}
			// The alert count is not guarded, so a malformed value throws to loadData's error
			// handling.
			updateAlertCount(Short.parseShort(data[2]));
			itemTitle = details[0];
			highBidder = details[1];
			currentBid = details[2];
			buyNowPrice = details[3];
			currency = details[4];
			bidCount = details[5];
			shippingCost = details[6];
			shipsTo = details[7];
			seller = details[8];
			feedback = details[9];
			bidIncrement = details[10];
			// An unparsable picture count keeps the previous value, which starts at 0 and hides
			// the pictures entry.
			try {
				pictureCount = Integer.parseInt(details[11]);
			} catch (Throwable e) {
			}
			timeLeft = details[12];
			shippingAndHandling = details[13];
			insurance = details[14];
			paymentMethods = details[15];
			description = details[16];
			// These three parse in a row, so a failure skips the rest and leaves them at their
			// previous values (reservePrice starts at -1, listingType at 1).
			try {
				reservePrice = Integer.parseInt(details[17]);
				listingType = Integer.parseInt(details[18]);
				int isBestOffer = Integer.parseInt(details[19]);
			} catch (Throwable e) {
			}
			// An unparsable time also gives 0, so such an item is treated as ended, which hides
			// the bid row in updateMenu.
			minutesLeft = parseTimeLeft(timeLeft);
			if (minutesLeft == 0)
				ended = true;
			// Only the current bid text "0" counts as no bids, while the buy-now price counts as
			// absent when it is "0" or "0.00". If both are absent, neither flag changes.
			if (!currentBid.equals("0") && (buyNowPrice.equals("0") || buyNowPrice.equals("0.00"))){
				canBid = true;
				hasBuyNow = false;
			}
			if (currentBid.equals("0") && (!buyNowPrice.equals("0") && !buyNowPrice.equals("0.00"))){
				canBid = false;
				hasBuyNow = true;
			}
			if (!currentBid.equals("0") && (!buyNowPrice.equals("0") && !buyNowPrice.equals("0.00"))){
				canBid = true;
				hasBuyNow = true;
			}
			// Format and set timer title
			String[] times = HttpRequest.split(details[12], '-');
			String timerText = null;
			if (loadCancelled && !detailsLoaded)
				return;
			timerText = AppState.formatTimeLeft(times);
			if (loadCancelled && !detailsLoaded)
				return;
			if (timerText == null)
				setHeaderText(Messages.get("TEXT_HAS_ENDED"));
			else
				setHeaderText(timerText);
			if (loadCancelled && !detailsLoaded)
				return;
			rebuildView();
			if (loadCancelled && !detailsLoaded)
				return;
			// Enable or disable items depending on item state
			updateMenu();
			// Set only after the view and the menu exist, which changes how later cancels and back
			// presses behave.
			detailsLoaded = true;
			if (loadCancelled && !detailsLoaded)
				throw new Exception();
			midlet.showScreen(this);
			if (loadCancelled && !detailsLoaded)
				throw new Exception();
			EbayMain.currentScreen = this;
			// The pin offer appears only while its hint has not been shown, the user is logged in
			// and no pin is set. The return slide and this screen's arguments are recorded first.
			if (!AppState.pinHintShown && AppState.loggedIn && !AppState.pinSet) {
				AppState.returnSlide = 23;
				lastArgs = args;
				showPinOffer(Messages.get("TEXT_REGISTER_PIN"));
				return;
			}
			return;
		}
		// A failed request steps pageNumber back one, for example from 3 to 2, and loadData's
		// finally block then resets it to 1.
		if (pageNumber > 1)
			pageNumber--;
		throw new ServiceException(connection.getStatus());
	}

	// Activate or deactivate menu entries depending on item state
	private void updateMenu() {
		// Without an overlay there is no menu to adjust. Otherwise the menu is rebuilt in full and
		// entries are then hidden by item state, so entries hidden earlier come back when the
		// state changes.
		if (overlay != null) {
			showChoiceMenu(optionsLabel, mainMenuItems);
			showOptionRow(bidMenuItems, 1);
			showOptionRow(detailMenuItems, 2);
			showOptionRow(gotoMenuItems, 3);
			// Listing types 0 and 12 lose the buy-now, add-alert and change-alert entries.
			if (listingType == 0 || listingType == 12) {
				overlay.hideSubItem(1, 101);
				overlay.hideSubItem(1, 102);
				overlay.hideSubItem(1, 103);
			}
			// Bidding entry
			if (listingType != 1 && listingType != 2 && listingType != 4
					&& listingType != 7 || !canBid || ended) {
				overlay.hideSubItem(1, 100);
			}
			// Buy-it-now entry
			if (listingType != 1 && listingType != 2 && listingType != 4
					&& listingType != 6 && listingType != 7 && listingType != 8
					&& listingType != 11 || !hasBuyNow || ended) {
				overlay.hideSubItem(1, 101);
			}
			if (listingType == 3 || listingType == 5 || listingType == 9 || listingType == 10) {
				overlay.hideSubItem(1, 102);
			}
			// Picture entry only if pictures are available
			if (pictureCount <= 0)
				overlay.hideSubItem(2, 200);
			// Add or change alert depending on an existing eBay alert
			if (AppState.findFavorite(itemId) != null) {
				overlay.hideSubItem(1, 102);
			} else {
				overlay.hideSubItem(1, 103);
			}
			// An ended item loses the whole bid row, not just single entries.
			if (ended)
				overlay.hideItem(1);
			// Add or remove watch list entry
			if (AppState.isWatched(itemId)) {
				overlay.hideSubItem(1, 104);
			} else {
				overlay.hideSubItem(1, 105);
			}
			// Five minutes or less left also hides add-alert, and so does an unparsable time,
			// because it gives 0.
			if (minutesLeft <= 5) {
				overlay.hideSubItem(1, 102);
			}
		}
	}

	/**
	 * For example, "1-2-30" gives 1·24·60 + 2·60 + 30 = 1590 minutes. Fewer than three parts, or a
	 * non-number, gives 0.
	 */
	private static int parseTimeLeft(String timeLeft) {
		// Days-hours-minutes
		String[] times = HttpRequest.split(timeLeft, '-');
		try {
			return Integer.parseInt(times[0]) * 24 * 60
					+ Integer.parseInt(times[1]) * 60
					+ Integer.parseInt(times[2]);
		} catch (Throwable e) {
			// Return zero if unparseable
			return 0;
		}
	}

	// ----------------------------------------------------------------------
	// interaction
	// ----------------------------------------------------------------------

	public final void onBack(int commandID) {
		// Command 4000 cancels the running load, and then falls through to the back navigation at
		// the end. Before the first load, that pops the screen.
		if (commandID == 4000) {
			// Cancel loading
			loadCancelled = true;
			midlet.cancelSlideUpdate();
			cancelRequest();
		} else {
			// A bid was placed
			if (watchPending) {
				watchPending = false;
				try {
					// Add the item to the bids list if not there yet
					if (!AppState.containsBidItem(itemId)) {
						openStore();
						Promotion item = new Promotion(itemId, itemTitle, currentBid,
								buyNowPrice, currency, timeLeft, shippingCost,
								(short) 1);
						item.setImageData(encodeTrue());
						AppState.bidItems.addElement(item);
						saveBids();
					}
				} catch (Throwable e) {
					handleError(e);
				} finally {
					closeStore();
				}
				// An alert created from this offer is marked with the email flag.
				alertEmail = true;
				// With no stored alert, the offer shows only the outbid and end-of-auction boxes
				// with yes/no soft keys. alertPending makes the end of that dialog reload the
				// details.
				if (!hasAlert) {
					alertPending = true;
					showAlertForm(Messages.get("TEXT_ITEM_GETALERT"), true,
							true, false, 2);
					return;
				}
				// An existing alert that has neither outbid nor end-of-auction booked gets the
				// same offer.
				if (hasAlert && alert.getFlaggedValue() != 1
						&& alert.getPromotedValue() != 1) {
					alertPending = true;
					showAlertForm(Messages.get("TEXT_ITEM_GETALERT"), true,
							true, false, 2);
					return;
				}
				restoreSoftKeyTexts();
				reloadDetails();
				return;
			}
			// A failure that asked for a reload, or the end of an alert offer, reloads the details
			// instead of leaving the screen.
			if (needsReload || alertPending) {
				restoreSoftKeyTexts();
				alertPending = false;
				reloadDetails();
				return;
			}
		}
		// Until details have loaded, back pops this screen. After that, the base class handles it.
		if (!detailsLoaded)
			popScreen();
		else
			super.onBack(commandID);
		if (!AppState.pinHintShown && AppState.loggedIn && !AppState.pinSet) {
			AppState.returnSlide = 23;
			lastArgs = args;
			showPinOffer(Messages.get("TEXT_REGISTER_PIN"));
			return;
		}
	}

	// Reloads the item details
	private void reloadDetails() {
		// Dropping the detail panel makes loadDetails fetch again instead of only re-laying out.
		detailPanel = null;
		System.gc();
		// Page 0 = reload only
		pageNumber = 0;
		setTask(0);
		// resetState is the call every action here uses to start the task it just set.
		resetState();
	}

	// Shows a confirmation dialog with the given text
	private void showBidConfirm(String text) {
		// The dialog holds a single centred label. Its panel height adds the bottom bar's height
		// to the content height.
		dialog = new ForwardingScreen(this, colorDialog);
		TextLabel label = new TextLabel(text, 0, -1, fontNormal, dialog.viewWidth);
		label.setAlignment(2);
		dialog.addItem(label);
		int height = dialog.getContentHeight();
		dialog.panelHeight = height + bottomItem.getHeight();
		leftSoftKey.setText(yesLabel);
		rightSoftKey.setText(noLabel);
		// Mode 2 makes keyPressed treat the left soft key or FIRE as yes and the right soft key as
		// no.
		mode = 2;
		midlet.showScreen(dialog);
	}

	// Closes the dialog and returns to the detail screen
	private void closeDialog() {
		mode = 0;
		// Puts back the soft-key texts saved with saveSoftKeyTexts before the dialog opened.
		restoreSoftKeyTexts();
		midlet.showScreen(this);
		EbayMain.currentScreen = this;
	}

	/**
	 * While a menu overlay is active it gets every key. In login or pin mode, keys go straight to
	 * the base class.
	 */
	public final void keyPressed(int code) {
		// Ignore key press if not loaded
		if (!loaded)
			return;
		// Process key event in the menu
		if (overlay.isActive()) {
			overlay.keyPressed(code);
			return;
		}
		if (!loginMode && !pinMode) {
			int action = 0;
			// getGameAction can throw for codes with no game action. action then stays 0, which
			// matches no Canvas constant.
			try {
				action = getGameAction(code);
			} catch (Throwable e) {
			}
			// Bid input mode
			if (mode == 1) {
				// FIRE coming from the digit '5' is ignored so the digit can be typed. The same
				// applies to '2' for UP and '8' for DOWN below.
				if (code == AppState.leftSoftKey
						|| action == Canvas.FIRE && code != '5') {
					if (bidInput != null) {
						// Empty or unparsable input keeps the form open without a message.
						// Otherwise the amount is normalised to two decimals, for example "12.5"
						// becomes 1250 cents and then "12.50", before confirming.
						bidAmount = normalizeDecimal(bidInput.getText());
					}
					if (bidAmount.length() == 0)
						return;
					try {
						bidAmount = formatPrice(parsePrice(bidAmount));
					} catch (Throwable e) {
						return;
					}
					showBidConfirm(Messages.get("TEXT_PLACE_BID") + currency
							+ " " + localizeDecimal(bidAmount) + "?");
					mode = 2;
					return;
				}
				// The right soft key closes the form when the caret is at the start, clears the
				// field when its text is selected, and otherwise forwards the fire key to the
				// field.
				if (code == AppState.rightSoftKey) {
					if (bidInput != null) {
						if (bidInput.getCaretPosition() <= 0) {
							closeDialog();
							return;
						}
						if (bidInput.getText().length() > 0) {
							if (bidInput.isTextSelected()) {
								bidInput.setSelected(false);
								bidInput.setText("");
								return;
							}
							bidInput.setSelected(false);
							bidInput.handleKeyPress(AppState.fireKey, 0);
							return;
						}
					}
					closeDialog();
					return;
				}
				// UP on an empty field presets the minimum bid: the current bid alone when no bids
				// exist yet, otherwise the current bid plus the increment. Otherwise it adds one
				// increment. For example, a current bid of 10.00 with increment 0.50 and three
				// bids gives 10.50, and UP then gives 11.00.
				if (action == Canvas.UP && code != '2') {
					// Reset empty text field back to minimum bid
					if (bidInput.getText().length() == 0) {
						bidInput.setText(localizeDecimal(addPrices(currentBid,
								bidCount.equals("0") ? "0" : bidIncrement)));
						return;
					}
					bidInput.setText(localizeDecimal(addPrices(
							normalizeDecimal(bidInput.getText()), bidIncrement)));
					return;
				}
				if (action == Canvas.DOWN && code != '8') {
					if (bidInput.getText().length() == 0)
						return;
					// DOWN subtracts one increment but never goes below the minimum bid. With a
					// minimum of 10.50, 11.00 steps to 10.50, but 10.50 stays, because 10.00 is
					// below it.
					int amount = parsePrice(subtractPrices(
							normalizeDecimal(bidInput.getText()), bidIncrement));
					// Never go below the minimum bid
					if (amount >= parsePrice(addPrices(currentBid,
							bidCount.equals("0") ? "0" : bidIncrement)))
						bidInput.setText(localizeDecimal(formatPrice(amount)));
					return;
				}
			}
			// Bid confirm mode
			else if (mode == 2) {
				// On yes, a set pin leads to the pin dialog, and task 2 is already set from
				// onComponentFocus. Without a pin, the login dialog opens with login action 5 for
				// buy-it-now or 4 for a bid.
				if (code == AppState.leftSoftKey || action == Canvas.FIRE) {
					closeDialog();
					if (AppState.pinSet) {
						if (buyMode == 0) {
							showPinDialog(Messages.get("TEXT_PLACE_BID") + " "
									+ currency + " " + localizeDecimal(bidAmount),
									EbayMain.lockIcon);
							return;
						}
						super.showPinDialog(Messages.get("TEXT_BUY_ITEM_NOW")
								+ " " + currency + " " + localizeDecimal(buyNowPrice),
								EbayMain.lockIcon);
						return;
					}
					setTask(2);
					mode = 0;
					if (buyMode == 1) {
						AppState.loginAction = 5;
					} else {
						AppState.loginAction = 4;
					}
					showLoginDialog(0, EbayMain.lockIcon);
					return;
				}
				if (code == AppState.rightSoftKey) {
					closeDialog();
					return;
				}
			}
			// Alert mode
			else if (mode == 3) {
				// At least one box must be checked unless an alert already exists. Unchecking
				// every box of an existing alert is how subscribeAlert is told to unsubscribe.
				if (code == AppState.leftSoftKey) {
					// One of the alert flags must be set to continue
					if (!outbidCheck.isChecked() && !eoaCheck.isChecked()
							&& !beoaCheck.isChecked() && !hasAlert) {
						errorLabel.setText(Messages
								.get("TEXT_DETAIL_ALERTS_TO_BOOK"));
						return;
					}
					// The minutes field is required when that box is checked. Empty input does
					// nothing, and text that does not parse counts as 0, which fails the minimum
					// of 5 minutes.
					if (beoaCheck.isChecked()) {
						if (bidInput.getText().length() == 0)
							return;
						BEOALimit = 0;
						try {
							BEOALimit = Integer.parseInt(bidInput.getText());
						} catch (Throwable e) {
						}
						// Check minimum minutes limit
						if (BEOALimit < 5) {
							errorLabel.setText(Messages.get("TEXT_DETAIL_AT_MOST")
									+ 5 + Messages.get("TEXT_MINS") + "!");
							return;
						}
					} else {
						errorLabel.setText("");
					}
					// The flags become 0/1 values in outbid, end-of-auction, before-end order,
					// which is the order subscribeAlert sends them.
					for (int i = 0; i < 3; i++)
						alertFlags[i] = 0;
					alertFlags[0] = outbidCheck.isChecked() ? 1 : 0;
					alertFlags[1] = eoaCheck.isChecked() ? 1 : 0;
					alertFlags[2] = beoaCheck.isChecked() ? 1 : 0;
					setTask(3);
					mode = 0;
					restoreSoftKeyTexts();
					// Credentials decide how task 3 starts: a cached pin or a stored username and
					// password start it at once, a set but uncached pin opens the pin dialog, and
					// otherwise login action 1 opens the login dialog.
					if (AppState.pinSet) {
						if (AppState.pin != null) {
							resetState();
							return;
						}
						showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
								EbayMain.lockIcon);
						return;
					}
					if (AppState.username != null
							&& AppState.password != null) {
						resetState();
						return;
					}
					AppState.loginAction = 1;
					showLoginDialog(0, EbayMain.lockIcon);
					return;
				}
				// While the minutes field is active and holds input, the right soft key is
				// forwarded to the field. Otherwise it closes the form, reloading the details if
				// the form was offered after a bid.
				if (code == AppState.rightSoftKey) {
					if (bidInput != null && bidInput.isActive() && hasInput) {
						bidInput.handleKeyPress(AppState.fireKey, 0);
						return;
					}
					closeDialog();
					if (alertPending) {
						alertPending = false;
						reloadDetails();
					}
					return;
				}
			}
			// Detail mode
			else if (mode == 0) {
				// FIRE does nothing in the detail view and is not passed to the base class.
				if (action == Canvas.FIRE) {
					return;
				}
				if (action == Canvas.DOWN) {
					Widget item;
					// Reload pictures if the navigation panel is selected
					if ((item = focusedItem) != null
							&& item instanceof FocusPanel
							&& item.getTabOrder() == downButtonId
							&& item.isWithin(0, header.getHeight(), screenWidth,
									getHeight() - bottomItem.getHeight())) {
						pictures = null;
						pictureDirection = 1;
						pictureOffset = 0;
						pictureIndex = 0;
						setTask(1);
						resetState();
						return;
					}
				} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
					// Picture paging needs more than one picture, a loaded buffer, and the
					// navigation row inside the visible area.
					if (pictureCount <= 1)
						return;
					if (pictures != null
							&& pictureNav.isWithin(0, header.getHeight(),
									screenWidth, getHeight()
											- bottomItem.getHeight())) {
						if (action == Canvas.LEFT) {
							// Step back in the current buffer
							if (pictureIndex > 0
									&& pictureIndex < pictures.length) {
								pictureIndex--;
								task = 1;
								resetState();
								return;
							}
							// Load the previous buffer
							if (pictureOffset > 0) {
								pictureOffset--;
								if (pictureOffset < 0)
									pictureOffset = 0;
								pictureDirection = 0;
								task = 1;
								pictures = null;
								resetState();
								return;
							}
						}
						if (action == Canvas.RIGHT) {
							// Step forward in the current buffer
							if (pictureIndex < pictures.length - 1) {
								pictureIndex++;
								task = 1;
								resetState();
								return;
							}
							// Load the next buffer
							if (pictureOffset + pictures.length < pictureCount) {
								pictureDirection = 1;
								task = 1;
								pictureOffset += pictures.length;
								pictureIndex = 0;
								pictures = null;
								resetState();
								return;
							}
						}
					}
				}
			}
			// Keys not consumed above go to the base class.
			super.keyPressed(code);
			return;
		}
		super.keyPressed(code);
	}

	public final void exitLoginMode() {
		super.exitLoginMode();
		// After login, resetState starts the task that was chosen before the login dialog opened.
		resetState();
	}

	public final void onComponentAction(Widget item) {
		// Check boxes toggle only inside a dialog. Those outside a dialog go on to the common
		// handling below.
		if (item instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) item;
			if (dialog != null) {
				// The BEOA checkbox has a tab order of 222
				if (item.getTabOrder() == 222) {
					if (!checkBox.isChecked()) {
						checkBox.setChecked(true);
						// Show minutes input and error message
						dialog.addItemAt(inputPanel, 5, 0);
						dialog.addItemAt(errorLabel, 5, 0);
						dialog.panelHeight = dialog.getContentHeight() + 2;
						dialog.refresh();
						checkBox.repaintArea();
						return;
					}
					checkBox.setChecked(false);
					bidInput.setText("");
					errorLabel.setText("");
					dialog.removeItem(inputPanel);
					dialog.removeItem(errorLabel);
					dialog.panelHeight = dialog.getContentHeight();
					dialog.refresh();
					checkBox.repaintArea();
					return;
				}
				checkBox.setChecked(!checkBox.isChecked());
				return;
			}
		}
		// Selecting the item whose tab order equals selectedAction pops this screen.
		if (item.getTabOrder() == selectedAction) {
			popScreen();
			return;
		}
		super.onComponentAction(item);
	}

	public final void onComponentFocus(Widget item) {
		int id = item.getTabOrder();
		// Reset so that only the description and shipping entries set a scroll target for the next
		// details run.
		panelToShow = -1;
		switch (id) {
		// Update item
		case 0:
			reloadDetails();
			return;
		// Entries 1 to 3 are handled elsewhere and do nothing here.
		case 1:
			return;
		case 2:
			return;
		case 3:
			return;
		// Settings
		case 4: {
			// The arguments are pushed on the screen stack before navigating, so this screen can
			// be rebuilt with the same item on return.
			EbayMain.screenStack.push(args);
			midlet.navigateToSlide(10, new Object[] { new Integer(23),
					new Short((short) 0) });
			return;
		}
		// Help
		case 5: {
			EbayMain.screenStack.push(args);
			midlet.navigateToSlide(99, new Object[] { new Integer(23),
					new Short(AppState.HELP_ITEM_DETAIL) });
			return;
		}
		// About
		case 6: {
			EbayMain.screenStack.push(args);
			midlet.navigateToSlide(99, new Object[] { new Integer(23),
					new Short(AppState.HELP_ABOUT) });
			return;
		}
		// Exit
		case 7:
			showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
			return;
		// Place a bid
		case 100:
			// The task is set before canBid is checked. If bidding is not possible, the switch
			// ends without opening the form.
			setTask(2);
			if (canBid) {
				buyMode = 0;
				saveSoftKeyTexts();
				showBidForm();
				return;
			}
			break;
		// Buy item now
		case 101:
			setTask(2);
			if (!hasBuyNow)
				return;
			// buyMode 1 makes the confirmation and placeBid use the buy-now price.
			buyMode = 1;
			saveSoftKeyTexts();
			showBidConfirm(Messages.get("TEXT_BUY_ITEM_NOW") + "  " + currency
					+ " " + localizeDecimal(buyNowPrice));
			mode = 2;
			return;
		// Add eBay alert
		case 102:
			// Adding an alert shows only the before-end box, and only when at least 5 minutes are
			// left.
			showAlertForm(Messages.get("TEXT_ITEM_GETALERT"), false, false,
					true, 0);
			return;
		// Change eBay alert
		case 103:
			// Changing an alert shows the outbid and end-of-auction boxes only when the stored
			// alert's selected flag is set. The soft keys read change and cancel.
			showAlertForm(Messages.get("TEXT_ITEM_GETALERT"), alert.selected,
					alert.selected, true, 1);
			return;
		// Add this item to the watch list
		case 104:
			// Adding to the watch list takes the same credential path as the alert form. With a
			// stored username and password, exitLoginMode ends in resetState and starts task 4 at
			// once.
			setTask(4);
			if (AppState.pinSet) {
				if (AppState.pin != null) {
					resetState();
					return;
				}
				showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
						EbayMain.lockIcon);
				return;
			}
			if (AppState.username != null && AppState.password != null) {
				exitLoginMode();
				return;
			}
			AppState.loginAction = 6;
			saveSoftKeyTexts();
			showLoginDialog(0, EbayMain.lockIcon);
			return;
		// Remove this item from the watch list
		case 105:
			setTask(5);
			if (AppState.pinSet) {
				if (AppState.pin != null) {
					resetState();
					return;
				}
				showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
						EbayMain.lockIcon);
				return;
			}
			if (AppState.username != null && AppState.password != null) {
				exitLoginMode();
				return;
			}
			AppState.loginAction = 7;
			saveSoftKeyTexts();
			showLoginDialog(0, EbayMain.lockIcon);
			return;
		// Pictures
		case 200:
			// With no pictures on the server the entry does nothing. The entry is also hidden by
			// updateMenu.
			if (pictureCount == 0)
				return;
			setTask(1);
			resetState();
			return;
		// Description
		case 201:
			// Page 1 together with panelToShow 0 makes the next details run scroll to the
			// description panel.
			pageNumber = 1;
			panelToShow = 0;
			setTask(0);
			resetState();
			return;
		// Shipping
		case 202:
			// The last page together with panelToShow 2 scrolls to the shipping panel.
			pageNumber = totalPages;
			panelToShow = 2;
			setTask(0);
			resetState();
			return;
		// Item summary
		case 203:
			pageNumber = 1;
			setTask(0);
			resetState();
			return;
		// Seller feedback
		case 204: {
			EbayMain.screenStack.push(args);
			// The seller's name goes to the feedback slide along with the same return value that
			// the other slides receive.
			midlet.navigateToSlide(83, new Object[] { new String(seller),
					new Integer(23) });
			return;
		}
		// Hot items
		case 300:
			// Each goto entry navigates with a single null argument.
			midlet.navigateToSlide(0, new Object[] { null });
			return;
		// Search
		case 301:
			midlet.navigateToSlide(1, new Object[] { null });
			return;
		// My eBay
		case 302:
			midlet.navigateToSlide(2, new Object[] { null });
			return;
		// eBay alerts
		case 303:
			midlet.navigateToSlide(3, new Object[] { null });
			break;
		default:
			break;
		}
	}

	// Shows the form for entering a new bid
	private void showBidForm() {
		// The previous field reference is dropped before the dialog is rebuilt. The dialog
		// forwards all events back to this screen.
		bidInput = null;
		dialog = new ForwardingScreen(this, colorDialog);
		dialog.forwardAll = true;
		// Title panel
		FocusPanel titleRow = new FocusPanel(2);
		titleRow.add(EbayMain.moneyIcon, 1);
		titleRow.add(new TextLabel(Messages.get("TEXT_PLACE_NEW_BID"), 0, -1,
				fontNormal, dialog.viewWidth), 1);
		titleRow.setFocusable(false);
		dialog.addItem(titleRow);
		dialog.addItemAt(new Divider(1, dialog.viewWidth, 1, 0, colorDivider, -1), 5,
				2);
		// Current bid
		TextLabel current = new TextLabel(Messages.get("TEXT_CURRENT_BID") + " "
				+ localizeDecimal(currentBid), 0, -1, fontNormal,
				dialog.viewWidth);
		current.setAlignment(2);
		dialog.addItem(current);
		inputPanel = new FocusPanel(3);
		TextLabel currencyLabel = new TextLabel(currency, 0, -1, fontNormal,
				dialog.viewWidth / 4);
		currencyLabel.setAlignment(3);
		// Remaining width for the input field
		int maxField = dialog.viewWidth - EbayMain.steppingIcon.getWidth()
				- currencyLabel.getWidth() - 5;
		bidInput = new TextInputField(AppState.defaultInputMode, 5, maxField, -1);
		bidInput.setFocusable(true);
		bidInput.setBorderColor(0x808080);
		bidInput.setHeightFixed(true);
		bidInput.setSelectedBorderColor(colorBorder);
		bidInput.setFont(fontNormal);
		bidInput.setListener((TextInputListener) this);
		// Up to 10 characters, with the decimal separator taken from the locale setting.
		bidInput.setMaxLength(10);
		bidInput.setDecimalEnabled(true);
		bidInput.setDecimalChar(AppState.getDecimalSeparator());
		inputPanel.add(currencyLabel, 1);
		inputPanel.add(bidInput, 1);
		inputPanel.add(EbayMain.steppingIcon, 1);
		// Index 1 is the input field, between the currency label and the icon. It is set again
		// after resetSelection, which may move the focus.
		inputPanel.setFocusIndex(1);
		dialog.addItem(inputPanel);
		dialog.resetSelection();
		inputPanel.setFocusIndex(1);
		if (AppState.pinHintShown)
			saveSoftKeyTexts();
		leftSoftKey.setText(placeBidLabel);
		rightSoftKey.setText(clearLabel);
		// Mode 1 routes keys to the bid-entry handling in keyPressed.
		mode = 1;
		int height = dialog.getContentHeight();
		dialog.panelHeight = height + bottomItem.getHeight();
		midlet.showScreen(dialog);
		// Preset the minimum bid
		bidInput.setText(localizeDecimal(addPrices(currentBid,
				bidCount.equals("0") ? "0" : bidIncrement)));
	}

	// Returns the sum of two prices
	private static String addPrices(String base, String addition) {
		// Both prices go through cents, for example "10.00" plus "0.50" gives 1000 + 50 = 1050,
		// which becomes "10.50".
		int iResult = parsePrice(base) + parsePrice(addition);
		return formatPrice(iResult);
	}

	// Returns the difference of two prices
	private static String subtractPrices(String base, String subtraction) {
		// A difference of zero or less comes back as "0.00" from formatPrice.
		int iResult = parsePrice(base) - parsePrice(subtraction);
		return formatPrice(iResult);
	}

	// Converts an amount in cents to a price string
	private static String formatPrice(int money) {
		// Zero or negative cents give "0.00". Otherwise the last two digits become the cents, for
		// example 5 → "0.05", 42 → "0.42", 1234 → "12.34".
		if (money <= 0)
			return "0.00";
		String sMoney = String.valueOf(money);
		StringBuffer sbResult = new StringBuffer();
		if (money < 10) {
			sbResult.append("0.0" + money);
		} else if (money < 100) {
			sbResult.append("0." + money);
		} else {
			sbResult.append(sMoney.substring(0, sMoney.length() - 2));
			sbResult.append(".");
			sbResult.append(sMoney.substring(sMoney.length() - 2,
					sMoney.length()));
		}
		return sbResult.toString();
	}

	// Converts a price string to an amount in cents
	private static int parsePrice(String formatedPrice) {
		// Remove any leading zeros
		while (formatedPrice.startsWith("0")) {
			// Stripping leading zeros turns "0.50" into ".50", which the leading-separator branch
			// pads back to "0.50". A string made only of zeros returns 0.
			formatedPrice = formatedPrice.substring(1, formatedPrice.length());
			if (formatedPrice.length() < 1)
				return 0;
		}
		// Only '.' is recognised as a separator, so text must be normalised first. Anything else
		// non-numeric throws NumberFormatException.
		int iFirstDecimalSeparator = formatedPrice.indexOf(".");
		// No cents given
		if (iFirstDecimalSeparator < 0) {
			// Whole amounts are scaled to cents, for example "12" → 1200, and "12." → 1200 in the
			// next branch.
			return Integer.parseInt(formatedPrice) * 100;
		}
		// Trailing separator only
		if (iFirstDecimalSeparator == formatedPrice.length() - 1) {
			return Integer.parseInt(formatedPrice.substring(0,
					formatedPrice.length() - 1)) * 100;
		}
		// Leading separator: prepend a zero
		if (iFirstDecimalSeparator == 0) {
			formatedPrice = "0" + formatedPrice;
			iFirstDecimalSeparator = formatedPrice.indexOf(".");
		}
		int result = Integer.parseInt(formatedPrice.substring(0,
				iFirstDecimalSeparator)) * 100;
		int iCents = formatedPrice.substring(iFirstDecimalSeparator + 1,
				formatedPrice.length()).length();
		// One decimal counts as tenths ("1.5" → 150) and two as cents ("1.25" → 125).
		if (iCents == 1) {
			result += Integer.parseInt(formatedPrice.substring(
					iFirstDecimalSeparator + 1, iFirstDecimalSeparator + 2)) * 10;
		} else if (iCents == 2) {
			result += Integer.parseInt(formatedPrice.substring(
					iFirstDecimalSeparator + 1, iFirstDecimalSeparator + 3));
		} else {
			// With three or more decimals, only the third digit matters: 5 or more rounds up, so
			// "1.235" → 124 and "1.234" → 123.
			result += Integer.parseInt(formatedPrice.substring(
					iFirstDecimalSeparator + 1, iFirstDecimalSeparator + 3));
			// Round up on the third decimal place
			if (Integer.parseInt(""
					+ formatedPrice.charAt(iFirstDecimalSeparator + 3)) > 4) {
				result++;
			}
		}
		return result;
	}

	// Chooses the detail layout depending on the needed width
	private void layoutDetail() {
		// The widest label plus its value, across the nine detail rows, plus 10 pixels decides the
		// layout. For example, 60 + 70 + 10 = 140 fits a content width of 176, so the side-by-side
		// layout is used.
		int maxWidth = 0;
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_HIGHBIDDER")) + fontNormal.stringWidth(highBidder));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_CURRENTBID")) + fontBold.stringWidth(currentBid)
				+ fontBold.stringWidth(currency));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_BUYITNOW")) + fontBold.stringWidth(buyNowPrice)
				+ fontBold.stringWidth(currency));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_SHIPPING")) + fontNormal.stringWidth(shippingCost));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_SHIPSTO")) + fontNormal.stringWidth(shipsTo));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_SELLER")) + fontNormal.stringWidth(seller));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_FEEDBACK")) + fontNormal.stringWidth(feedback));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_BIDCOUNT")) + fontNormal.stringWidth(bidCount));
		maxWidth = Math.max(maxWidth, fontBold.stringWidth(Messages
				.get("TEXT_ITEM_ITEMID")) + fontNormal.stringWidth(itemId));
		// Always add 10 pixels offset
		maxWidth += 10;
		// Labels and values side by side if they fit
		if (maxWidth <= contentWidth) {
			layoutDetailShort();
			return;
		}
		layoutDetailFull();
	}

	// Detail layout with labels and values in one row
	private void layoutDetailShort() {
		// The panel is built once per fetch and re-added on later rebuilds. reloadDetails clears
		// it so that fresh values get a new panel.
		if (detailPanel != null) {
			addItemAt(detailPanel, margin, 5);
			return;
		}
		detailPanel = new BoundedLayout(contentWidth, -1, 0xFFFFFF);
		detailPanel.setFocusable(false);
		Divider divider = new Divider(1, getWidth(), 1, 0, colorDivider, -1);
		FocusPanel titleRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel dividerRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel itemIdRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel buyNowRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel currentBidRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel bidCountRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel highBidderRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel shippingRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel shipsToRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel sellerRow = new FocusPanel(contentWidth, -1, -1, 2);
		FocusPanel feedbackRow = new FocusPanel(contentWidth, -1, -1, 2);
		// Maximum label width
		int wHB, wCB, wBIN, wS, wSTO, wLS, wF, wBIC, wIName;
		wHB = fontBold.stringWidth(Messages.get("TEXT_ITEM_HIGHBIDDER"));
		wCB = fontBold.stringWidth(Messages.get("TEXT_ITEM_CURRENTBID"));
		wBIN = fontBold.stringWidth(Messages.get("TEXT_ITEM_BUYITNOW"));
		wS = fontBold.stringWidth(Messages.get("TEXT_ITEM_SHIPPING"));
		wSTO = fontBold.stringWidth(Messages.get("TEXT_ITEM_SHIPSTO"));
		wLS = fontBold.stringWidth(Messages.get("TEXT_ITEM_SELLER"));
		wF = fontBold.stringWidth(Messages.get("TEXT_ITEM_FEEDBACK"));
		wBIC = fontBold.stringWidth(Messages.get("TEXT_ITEM_BIDCOUNT"));
		wIName = fontBold.stringWidth(Messages.get("TEXT_ITEM_ITEMID"));
		int maxWidth = Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(
				Math.max(Math.max(wHB, wCB), wBIN), wS), wSTO), wLS), wF),
				wBIC), wIName);
		// The label column is the widest label plus 5 pixels, and every value gets the remaining
		// content width.
		final int panelWidth = maxWidth + 5;
		TextLabel biName = new TextLabel(Messages.get("TEXT_ITEM_HIGHBIDDER"),
				0, -1, fontBold, panelWidth);
		TextLabel cbName = new TextLabel(Messages.get("TEXT_ITEM_CURRENTBID"),
				0, -1, fontBold, panelWidth);
		final TextLabel binName = new TextLabel(Messages
				.get("TEXT_ITEM_BUYITNOW"), 0, -1, fontBold, panelWidth);
		final TextLabel sName = new TextLabel(Messages
				.get("TEXT_ITEM_SHIPPING"), 0, -1, fontBold, panelWidth);
		final TextLabel stoName = new TextLabel(Messages
				.get("TEXT_ITEM_SHIPSTO"), 0, -1, fontBold, panelWidth);
		final TextLabel ssName = new TextLabel(Messages.get("TEXT_ITEM_SELLER"),
				0, -1, fontBold, panelWidth);
		final TextLabel sfName = new TextLabel(Messages
				.get("TEXT_ITEM_FEEDBACK"), 0, -1, fontBold, panelWidth);
		final TextLabel bicName = new TextLabel(Messages
				.get("TEXT_ITEM_BIDCOUNT"), 0, -1, fontBold, panelWidth);
		final TextLabel idName = new TextLabel(Messages.get("TEXT_ITEM_ITEMID"),
				0, -1, fontBold, panelWidth);
		biName.setAutoWrap(true);
		cbName.setAutoWrap(true);
		binName.setAutoWrap(true);
		sName.setAutoWrap(true);
		stoName.setAutoWrap(true);
		ssName.setAutoWrap(true);
		sfName.setAutoWrap(true);
		bicName.setAutoWrap(true);
		idName.setAutoWrap(true);
		// Panel for the feedback icon and value
		FocusPanel feedbackPanel = new FocusPanel(contentWidth - panelWidth, -1, -1,
				2);
		final TextLabel idValue = new TextLabel(itemId, 0x808080, -1,
				fontNormal, contentWidth - panelWidth);
		final TextLabel biValue = new TextLabel(highBidder, 0x808080, -1,
				fontNormal, contentWidth - panelWidth);
		final TextLabel cbValue = new TextLabel(currency + " "
				+ localizeDecimal(currentBid), 0, 0xFFFFFF, fontNormal,
				contentWidth - panelWidth);
		final TextLabel binValue = new TextLabel(currency + " "
				+ localizeDecimal(buyNowPrice), 0, 0xFFFFFF, fontBold,
				contentWidth - panelWidth);
		final TextLabel sValue = new TextLabel(currency + " "
				+ localizeDecimal(shippingCost), 192784672, 0xFFFFFF,
				fontNormal, contentWidth - panelWidth);
		final TextLabel stoValue = new TextLabel(shipsTo, 0x808080, 0xFFFFFF,
				fontNormal, contentWidth - panelWidth);
		final TextLabel ssValue = new TextLabel(seller, 0x808080, 0xFFFFFF,
				fontNormal, contentWidth - panelWidth);
		// The feedback value is narrower by the star icon's width, so icon and text share one
		// cell.
		final TextLabel sfValue = new TextLabel(feedback, 0x808080, -1,
				fontNormal, feedbackPanel.getWidth() - EbayMain.starIcon.getWidth());
		final TextLabel bicValue = new TextLabel(bidCount, 0x808080, 0xFFFFFF,
				fontNormal, contentWidth - panelWidth);
		final TextLabel itemTitleLabel = new TextLabel(itemTitle, 0, 0xFFFFFF,
				fontBold, contentWidth);
		titleRow.add(itemTitleLabel, 1, 1);
		feedbackPanel.add(EbayMain.starIcon, 1);
		feedbackPanel.add(sfValue, 1);
		highBidderRow.add(biName, 1, 1);
		highBidderRow.add(biValue, 1);
		currentBidRow.add(cbName, 1, 1);
		currentBidRow.add(cbValue, 1);
		buyNowRow.add(binName, 1, 1);
		buyNowRow.add(binValue, 1);
		shippingRow.add(sName, 1, 1);
		shippingRow.add(sValue, 1);
		shipsToRow.add(stoName, 1, 1);
		shipsToRow.add(stoValue, 1);
		sellerRow.add(ssName, 1, 1);
		sellerRow.add(ssValue, 1);
		feedbackRow.add(sfName, 1, 1);
		feedbackRow.add(feedbackPanel, 1);
		bidCountRow.add(bicName, 1, 1);
		bidCountRow.add(bicValue, 1);
		itemIdRow.add(idName, 1, 1);
		itemIdRow.add(idValue, 1);
		dividerRow.add(divider, 1);
		detailPanel.addItem(titleRow);
		detailPanel.addItem(dividerRow);
		detailPanel.addItem(itemIdRow);
		// Row order: title, divider and item id, then buy-now if offered. Bidding rows follow only
		// when bids are possible: current bid, a reserve-not-met line when reservePrice is 0, bid
		// count, and high bidder unless it is "-". Then shipping unless it is "-", seller,
		// feedback and ships-to.
		if (hasBuyNow)
			detailPanel.addItem(buyNowRow);
		if (canBid) {
			detailPanel.addItem(currentBidRow);
			if (reservePrice == 0) {
				FocusPanel reserveRow = new FocusPanel(contentWidth, -1, -1, 1);
				reserveRow.add(new TextLabel(Messages
						.get("TEXT_RESERVE_PRICE_NOT_MET"), 0, 0xFFFFFF,
						fontNormal, contentWidth - panelWidth), 3);
				detailPanel.addItem(reserveRow);
			}
			detailPanel.addItem(bidCountRow);
			// Only add high bidder if available
			if (!highBidder.equals("-"))
				detailPanel.addItem(highBidderRow);
		}
		// Only add shipping cost if available
		if (!shippingCost.equals("-"))
			detailPanel.addItem(shippingRow);
		detailPanel.addItem(sellerRow);
		detailPanel.addItem(feedbackRow);
		detailPanel.addItem(shipsToRow);
		addItemAt(detailPanel, margin, 5);
	}

	// Detail layout with labels and values in separate rows
	private void layoutDetailFull() {
		// Same reuse rule as the side-by-side layout. Here each field becomes a shaded name row
		// above its own value row, each the full content width.
		if (detailPanel != null) {
			addItemAt(detailPanel, margin, 5);
			return;
		}
		detailPanel = new BoundedLayout(contentWidth, -1, 0xFFFFFF);
		detailPanel.setFocusable(false);
		Divider divider = new Divider(1, getWidth(), 1, 0, colorDivider, -1);
		FocusPanel titleRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel dividerRow = new FocusPanel(contentWidth, -1, -1, 1);
		// Label rows
		FocusPanel itemIdNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel buyNowNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel currentBidNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel bidCountNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel highBidderNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel shippingNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel shipsToNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel sellerNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		FocusPanel feedbackNameRow = new FocusPanel(contentWidth, -1, 0xEEEEEE, 1);
		// Value rows
		FocusPanel itemIdValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel buyNowValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel currentBidValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel bidCountValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel highBidderValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel shippingValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel shipsToValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel sellerValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		FocusPanel feedbackValueRow = new FocusPanel(contentWidth, -1, -1, 1);
		TextLabel biName = new TextLabel(Messages.get("TEXT_ITEM_HIGHBIDDER"),
				0, -1, fontBold, contentWidth);
		TextLabel cbName = new TextLabel(Messages.get("TEXT_ITEM_CURRENTBID"),
				0, -1, fontBold, contentWidth);
		TextLabel binName = new TextLabel(Messages.get("TEXT_ITEM_BUYITNOW"),
				0, -1, fontBold, contentWidth);
		TextLabel sName = new TextLabel(Messages.get("TEXT_ITEM_SHIPPING"), 0,
				-1, fontBold, contentWidth);
		TextLabel stoName = new TextLabel(Messages.get("TEXT_ITEM_SHIPSTO"), 0,
				-1, fontBold, contentWidth);
		TextLabel ssName = new TextLabel(Messages.get("TEXT_ITEM_SELLER"), 0,
				-1, fontBold, contentWidth);
		TextLabel sfName = new TextLabel(Messages.get("TEXT_ITEM_FEEDBACK"), 0,
				-1, fontBold, contentWidth);
		TextLabel bicName = new TextLabel(Messages.get("TEXT_ITEM_BIDCOUNT"),
				0, -1, fontBold, contentWidth);
		TextLabel idName = new TextLabel(Messages.get("TEXT_ITEM_ITEMID"), 0,
				-1, fontBold, contentWidth);
		// Panel for the feedback icon and value
		FocusPanel feedbackPanel = new FocusPanel(contentWidth, -1, -1, 2);
		TextLabel idValue = new TextLabel(itemId, 0x808080, -1, fontNormal,
				contentWidth);
		TextLabel biValue = new TextLabel(highBidder, 0x808080, -1, fontNormal,
				contentWidth);
		TextLabel cbValue = new TextLabel(currency + " "
				+ localizeDecimal(currentBid), 0, -1, fontNormal, contentWidth);
		TextLabel binValue = new TextLabel(currency + " "
				+ localizeDecimal(buyNowPrice), 0x0099FF, -1, fontBold,
				contentWidth);
		TextLabel sValue = new TextLabel(currency + " "
				+ localizeDecimal(shippingCost), 192784672, -1, fontNormal,
				contentWidth);
		TextLabel stoValue = new TextLabel(shipsTo, 0x808080, -1, fontNormal,
				contentWidth);
		TextLabel ssValue = new TextLabel(seller, 0x808080, -1, fontNormal,
				contentWidth);
		TextLabel sfValue = new TextLabel(feedback, 0x808080, -1, fontNormal,
				feedbackPanel.getWidth() - EbayMain.starIcon.getWidth());
		TextLabel bicValue = new TextLabel(bidCount, 0x808080, -1, fontNormal,
				contentWidth);
		TextLabel itemTitleLabel = new TextLabel(itemTitle, 0, -1, fontBold,
				contentWidth);
		feedbackPanel.add(EbayMain.starIcon, 1);
		feedbackPanel.add(sfValue, 3);
		highBidderNameRow.add(biName, 1, 1);
		highBidderValueRow.add(biValue, 3);
		currentBidNameRow.add(cbName, 1, 1);
		currentBidValueRow.add(cbValue, 3);
		buyNowNameRow.add(binName, 1, 1);
		buyNowValueRow.add(binValue, 1);
		shippingNameRow.add(sName, 1, 1);
		shippingValueRow.add(sValue, 3);
		shipsToNameRow.add(stoName, 1, 1);
		shipsToValueRow.add(stoValue, 3);
		sellerNameRow.add(ssName, 1, 1);
		sellerValueRow.add(ssValue, 3);
		feedbackNameRow.add(sfName, 1, 1);
		feedbackValueRow.add(feedbackPanel, 3);
		titleRow.add(itemTitleLabel, 1, 1);
		bidCountNameRow.add(bicName, 1, 1);
		bidCountValueRow.add(bicValue, 3);
		itemIdNameRow.add(idName, 1, 1);
		itemIdValueRow.add(idValue, 3);
		dividerRow.add(divider, 1);
		detailPanel.addItem(titleRow);
		detailPanel.addItem(dividerRow);
		detailPanel.addItem(itemIdNameRow);
		detailPanel.addItem(itemIdValueRow);
		// The conditional rows follow the same rules as in the side-by-side layout.
		if (hasBuyNow) {
			detailPanel.addItem(buyNowNameRow);
			detailPanel.addItem(buyNowValueRow);
		}
		if (canBid) {
			detailPanel.addItem(currentBidNameRow);
			detailPanel.addItem(currentBidValueRow);
			if (reservePrice == 0) {
				FocusPanel reserveRow = new FocusPanel(contentWidth, -1, -1, 1);
				// The reserve line takes the fill colour of the current bid's value row so the two
				// read as one block.
				reserveRow.setFillColor(currentBidValueRow.getFillColor());
				reserveRow.add(new TextLabel(Messages
						.get("TEXT_RESERVE_PRICE_NOT_MET"), 0xC60000, 0xFFFFFF,
						fontNormal, contentWidth), 1);
				detailPanel.addItem(reserveRow);
			}
			detailPanel.addItem(bidCountNameRow);
			detailPanel.addItem(bidCountValueRow);
			// Only add high bidder if available
			if (!highBidder.equals("-")) {
				detailPanel.addItem(highBidderNameRow);
				detailPanel.addItem(highBidderValueRow);
			}
		}
		// Only add shipping cost if available
		if (!shippingCost.equals("-")) {
			detailPanel.addItem(shippingNameRow);
			detailPanel.addItem(shippingValueRow);
		}
		detailPanel.addItem(sellerNameRow);
		detailPanel.addItem(sellerValueRow);
		detailPanel.addItem(feedbackNameRow);
		detailPanel.addItem(feedbackValueRow);
		detailPanel.addItem(shipsToNameRow);
		detailPanel.addItem(shipsToValueRow);
		addItemAt(detailPanel, margin, 5);
	}

	private void layoutDescription() {
		// Built once and then reused. It must be built during the load that brought the text,
		// because loadData's finally block sets description to null.
		if (descriptionPanel != null) {
			addItemAt(descriptionPanel, margin, 5);
			return;
		}
		descriptionPanel = new BoundedLayout(contentWidth, -1, 0xFFFFFF);
		descriptionPanel.setFocusable(false);
		FocusPanel headerRow = new FocusPanel(getWidth(), -1, -1, 1);
		FocusPanel textRow = new FocusPanel(getWidth(), -1, -1, 1);
		TextLabel titleLabel = new TextLabel(Messages.get("TEXT_ITEM_DESCRIPTION"),
				0xFFFFFF, 0x808080, fontNormal, contentWidth);
		descriptionLabel = new TextLabel(description, 0, 0xFFFFFF, fontNormal,
				contentWidth);
		headerRow.add(titleLabel, 1);
		textRow.add(descriptionLabel, 1);
		descriptionLabel = null;
		descriptionPanel.addItem(headerRow);
		descriptionPanel.addItem(textRow);
		addItemAt(descriptionPanel, margin, 5);
	}

	private void layoutShipping() {
		// Built once and reused. The shipping text joins the handling text, the insurance label
		// and the insurance value.
		if (shippingPanel != null) {
			addItemAt(shippingPanel, margin, 5);
			return;
		}
		shippingPanel = new BoundedLayout(contentWidth, -1, 0xFFFFFF);
		shippingPanel.setFocusable(false);
		FocusPanel shippingHeaderRow = new FocusPanel(getWidth(), -1, -1, 1);
		FocusPanel shippingTextRow = new FocusPanel(getWidth(), -1, -1, 1);
		FocusPanel paymentHeaderRow = new FocusPanel(getWidth(), -1, -1, 1);
		FocusPanel paymentTextRow = new FocusPanel(getWidth(), -1, -1, 1);
		TextLabel shippingHeader = new TextLabel(Messages
				.get("TEXT_ITEM_SHIPANDHANDLING"), 0xFFFFFF, 0x808080,
				fontNormal, contentWidth);
		TextLabel paymentHeader = new TextLabel(Messages
				.get("TEXT_ITEM_PAYMENT"), 0xFFFFFF, 0x808080, fontNormal,
				contentWidth);
		TextLabel shippingText = new TextLabel(shippingAndHandling + " "
				+ Messages.get("TEXT_INSURANCE") + insurance, 0, 0xFFFFFF,
				fontNormal, contentWidth);
		TextLabel paymentText = new TextLabel(paymentMethods, 0, 0xFFFFFF,
				fontNormal, contentWidth);
		shippingHeaderRow.add(shippingHeader, 1);
		shippingTextRow.add(shippingText, 1);
		paymentHeaderRow.add(paymentHeader, 1);
		paymentTextRow.add(paymentText, 1);
		shippingPanel.addItem(shippingHeaderRow);
		shippingPanel.addItem(shippingTextRow);
		shippingPanel.addItem(paymentHeaderRow);
		shippingPanel.addItem(paymentTextRow);
		addItemAt(shippingPanel, margin, 5);
	}

	private void layoutPictures() {
		// Unlike the other panels this one is rebuilt on every call, because the picture index and
		// counter change with each step.
		if (pictures == null)
			return;
		picturePanel = null;
		picturePanel = new BoundedLayout(contentWidth, -1, 0xFFFFFF);
		picturePanel.setFocusable(false);
		FocusPanel titleRow = new FocusPanel(getWidth(), -1, -1, 1);
		TextLabel titleLabel = new TextLabel(Messages.get("TEXT_ITEM_PICTURES"), 0xFFFFFF,
				0x808080, fontNormal, contentWidth);
		// Tab order 400 is set on the panel's title label.
		titleLabel.setTabOrder(400);
		titleRow.add(titleLabel, 1);
		picturePanel.addItem(titleRow);
		EbayMain.symbolNext.setHeightFixed(true);
		EbayMain.symbolPrev.setWidthFixed(true);
		// Counter width, leaving space for the arrows
		int counterWidth;
		// With more than one picture, the counter leaves room for two arrow icons.
		if (pictureCount == 1) {
			counterWidth = contentWidth;
		} else {
			counterWidth = contentWidth - EbayMain.symbolNext.getWidth() * 2;
		}
		// offset is the absolute position across all pictures, and it decides which arrows appear.
		int offset = pictureIndex + pictureOffset;
		TextLabel picCounter = new TextLabel(Messages.get("TEXT_PICTURE") + " "
				+ (pictureIndex + 1 + pictureOffset) + "/" + pictureCount, 0,
				0xFFFFFF, fontNormal, counterWidth);
		picCounter.setAlignment(2);
		pictureNav = null;
		if (pictureCount > 1) {
			// The first picture shows only the next arrow and the last only the previous arrow.
			// Pictures in between show both, and a single picture shows only the counter. For
			// example, offset 4 of 5 pictures shows the previous arrow and "5/5".
			if (offset == 0) {
				// First picture: next arrow only
				picCounter.setWidth(contentWidth - EbayMain.symbolNext.getWidth());
				picCounter.setAlignment(2);
				pictureNav = new FocusPanel(contentWidth, -1, -1, 2);
				pictureNav.add(picCounter, 1);
				pictureNav.add(EbayMain.symbolNext, 1);
			} else if (offset == pictureCount - 1) {
				// Last picture: previous arrow only
				pictureNav = new FocusPanel(contentWidth, -1, -1, 2);
				pictureNav.add(EbayMain.symbolPrev, 1);
				pictureNav.add(picCounter, 1);
			} else {
				pictureNav = new FocusPanel(contentWidth, -1, -1, 3);
				pictureNav.add(EbayMain.symbolPrev, 1);
				pictureNav.add(picCounter, 1);
				pictureNav.add(EbayMain.symbolNext, 1);
			}
		} else {
			pictureNav = new FocusPanel(contentWidth, -1, -1, 1);
			pictureNav.add(picCounter, 1);
		}
		picturePanel.addItem(pictureNav);
		FocusPanel pictureRow = new FocusPanel(contentWidth, -1, -1, 1);
		// The shown picture takes the full content width, and the panel gets 5 extra pixels of
		// height before it is added and scrolled into view.
		pictures[pictureIndex].setWidth(contentWidth);
		pictures[pictureIndex].setAlignment(2);
		pictureRow.add(pictures[pictureIndex], 2);
		picturePanel.addItem(pictureRow);
		picturePanel.setHeight(picturePanel.getHeight() + 5);
		addItemAt(picturePanel, margin, 5);
		scrollToItem(picturePanel);
	}

	// ----------------------------------------------------------------------
	// layouting
	// ----------------------------------------------------------------------

	// Prepare layout before displaying
	private void rebuildView() {
		// The old scroll buttons and every BoundedLayout child are removed first. The new
		// BoundedLayout passed in only identifies the type to remove.
		if (downButton != null) {
			removeItem(downButton);
			downButton = null;
		}
		if (upButton != null) {
			removeItem(upButton);
			upButton = null;
		}
		removeSameType(new BoundedLayout(0, 0, 0));
		setSelectedItem(null);
		resetSelection();
		// Panels are added in a fixed order: detail, description, shipping, then pictures.
		layoutDetail();
		layoutDescription();
		layoutShipping();
		// Layout pictures only if pictures are available
		if (pictureCount > 0) {
			if (pictures == null)
				showDownButton();
			else
				layoutPictures();
		}
		// A cancelled load skips the repaint.
		if (!loadCancelled)
			refresh();
	}

	// Displays an input form for booking a new or changing an existing eBay
	// alert
	private void showAlertForm(String text, boolean outbid, boolean eoa,
			boolean beoa, int softKeyMode) {
		// bidInput is reused here as the minutes field, and keyPressed in mode 3 reads BEOALimit
		// from it.
		bidInput = null;
		dialog = new ForwardingScreen(this, colorDialog);
		// Title panel
		FocusPanel titleRow = new FocusPanel(2);
		titleRow.add(EbayMain.mobileIcon, 1);
		titleRow.add(new TextLabel(text, 0, -1, fontNormal, dialog.viewWidth
				- EbayMain.mobileIcon.getWidth() - 5), 1);
		titleRow.setFocusable(false);
		dialog.addItem(titleRow);
		dialog.addItemAt(new Divider(1, dialog.viewWidth, 1, 0, colorDivider, -1), 5,
				2);
		outbidCheck = new CheckBox(Messages.get("TEXT_ALERT_OUTBID"), 0, -1,
				colorBorder, fontNormal, contentWidth);
		eoaCheck = new CheckBox(Messages.get("TEXT_ALERT_EOA"), 0, -1,
				colorBorder, fontNormal, contentWidth);
		beoaCheck = new CheckBox(Messages.get("TEXT_ALERT_BEOA"), 0, -1,
				colorBorder, fontNormal, contentWidth);
		// Tab order 222 marks the BEOA checkbox
		beoaCheck.setTabOrder(222);
		outbidCheck.setListener(this);
		eoaCheck.setListener(this);
		beoaCheck.setListener(this);
		// Unit label for the minutes input
		String sLabel = Messages.get("TEXT_ALERTS_MINUTES");
		TextLabel unitLabel = new TextLabel(sLabel, 0, -1, fontNormal,
				fontNormal.stringWidth(sLabel) + 10);
		bidInput = new TextInputField(AppState.defaultInputMode, 5, dialog.viewWidth
				- unitLabel.getWidth() - 20, -1);
		bidInput.setFocusable(true);
		bidInput.setBorderColor(0x808080);
		bidInput.setHeightFixed(true);
		bidInput.setSelectedBorderColor(colorBorder);
		bidInput.setFont(fontNormal);
		bidInput.setListener((TextInputListener) this);
		bidInput.setMaxLength(5);
		// Preset the values of an existing alert
		if (hasAlert && alert != null) {
			outbidCheck.setChecked(alert.getFlaggedValue() == 1);
			eoaCheck.setChecked(alert.getPromotedValue() == 1);
			beoaCheck.setChecked(alert.getExpiredValue() == 1);
			if (alert.getExpiredValue() == 1) {
				bidInput.setText(String.valueOf(alert.order));
			}
		}
		if (outbid)
			dialog.addItemAt(outbidCheck, 5, 0);
		if (eoa)
			dialog.addItemAt(eoaCheck, 5, 0);
		// The before-end box is offered only when at least 5 minutes are left, which matches the
		// 5-minute minimum checked in keyPressed.
		if (minutesLeft >= 5 && beoa)
			dialog.addItemAt(beoaCheck, 5, 0);
		inputPanel = new FocusPanel(dialog.viewWidth, -1, -1, 3);
		// An empty one-pixel label takes the first cell of the input row, ahead of the field and
		// its unit.
		TextLabel dummyLabel = new TextLabel("", 0, -1, fontNormal, 1);
		inputPanel.add(dummyLabel, 1);
		inputPanel.add(bidInput, 1);
		inputPanel.add(unitLabel, 1);
		// Error message label
		errorLabel = new TextLabel("", 0xC60000, -1, fontNormal, contentWidth);
		errorLabel.setAlignment(2);
		errorLabel.setFocusable(false);
		// The minutes input and error label appear at once only for an existing alert that already
		// has the before-end flag. Otherwise they are added when that box is checked.
		if (hasAlert && alert != null && beoa && beoaCheck.isChecked()) {
			dialog.addItemAt(inputPanel, 5, 0);
			dialog.addItemAt(errorLabel, 5, 0);
		}
		int height = dialog.getContentHeight();
		dialog.panelHeight = height + 2;
		// Softkey labels depending on mode
		switch (softKeyMode) {
		case 0:
			leftSoftKey.setText(addAlertLabel);
			rightSoftKey.setText(cancelLabel);
			break;
		case 1:
			leftSoftKey.setText(changeLabel);
			rightSoftKey.setText(cancelLabel);
			break;
		case 2:
			leftSoftKey.setText(yesLabel);
			rightSoftKey.setText(noLabel);
			break;
		case 3:
			leftSoftKey.setText("");
			rightSoftKey.setText(backLabel);
			break;
		default:
			break;
		}
		this.mode = 3;
		midlet.showScreen(dialog);
	}

	// Updates the softkey labels while typing
	public final void onTextChanged(TextInputField item) {
		if (!loginMode && !pinMode) {
			if (item == null)
				return;
			// The right key reads "clear" while there is text before the caret, and "cancel"
			// otherwise. hasInput lets the alert form's right key decide between editing and
			// closing.
			if (item.getText().length() > 0 && item.getCaretPosition() > 0) {
				rightSoftKey.setText(clearLabel);
				hasInput = true;
			} else {
				rightSoftKey.setText(cancelLabel);
				hasInput = false;
			}
			// Keep the labels of the alert form
			if (mode == 3)
				return;
			leftSoftKey.setText("");
			// In bid entry, the left key offers placing the bid only while the field holds text.
			// In every other case it stays blank.
			if (item.getText().length() > 0) {
				switch (mode) {
				case 1:
					leftSoftKey.setText(placeBidLabel);
					break;
				default:
					break;
				}
			}
			if (bottomItem != null)
				bottomItem.repaintArea();
			return;
		}
		super.onTextChanged(item);
	}

	private void subscribeAlert(int[] flags) throws Throwable {
		showAlert(Messages.get("LOADING_ADD_ALERT_TITLE"),
				Messages.get("LOADING_ADD_ALERT_SUBTITLE"),
				Messages.get("LOADING_ADD_ALERT_MESSAGE") + " \"" + itemTitle
						+ "\"",
				Messages.get("LOADING_ADD_ALERT_INFO"), AppState.ICON_TYPE_LOADING, true);
		if (loadCancelled)
			throw new Exception();
		// Existing alert without flags: unsubscribe
		if (hasAlert && flags[0] == 0 && flags[1] == 0 && flags[2] == 0) {
			alertAction = 2;
			startRequest(AppState.backendUrl + "alertunsubscribe.do?appid="
					+ AppState.appId + "&itemid=" + itemId + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password)));
		} else if (hasAlert) {
			alertAction = 1;
			startRequest(AppState.backendUrl + "alertchange.do?appid="
					+ AppState.appId + "&itemid=" + itemId
					+ "&OutbidBooked=" + flags[0] + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password))
					+ "&EOABooked=" + flags[1] + "&BEOABooked=" + flags[2]
					+ "&BEOALimit=" + BEOALimit);
		} else {
			alertAction = 0;
			startRequest(AppState.backendUrl + "alertsubscribe.do?appid="
					+ AppState.appId + "&itemid=" + itemId
					+ "&OutbidBooked=" + flags[0] + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password))
					+ "&EOABooked=" + flags[1] + "&BEOABooked=" + flags[2]
					+ "&BEOALimit=" + BEOALimit);
		}
		connection.readResponse();
		// Check response status (0 = OK)
		if (connection.getStatus() == 0) {
			// After success, a new Entry with the sent flags, minutes and email flag is saved,
			// replaces the stored one, or is removed, according to alertAction.
			alert = new Entry(itemId, flags[0], flags[1], flags[2], BEOALimit,
					alertEmail);
			switch (alertAction) {
			case 0:
				saveAlert(alert);
				break;
			case 1:
				updateAlert(alert);
				break;
			case 2:
				removeAlert();
				break;
			default:
				break;
			}
			// Refreshing the menu switches between the add-alert and change-alert entries to match
			// the new state.
			updateMenu();
			if (loadCancelled)
				throw new Exception();
			showAlert(Messages.get("LOADING_ALERTS_ADDED_TITLE"),
					Messages.get("LOADING_ALERTS_ADDED_SUBTITLE"),
					Messages.get("LOADING_ALERTS_ADDED_MESSAGE"),
					Messages.get("LOADING_ALERTS_ADDED_INFO"), AppState.ICON_TYPE_SUCCESS, true);
			return;
		}
		throw new ServiceException(connection.getStatus());
	}

	// Adds the item to the user's watch list
	private void addToWatchlist() throws Throwable {
		if (loadCancelled)
			throw new Exception();
		// An item that is already watched only gets an error-styled message, and no request is
		// made.
		if (!AppState.isWatched(itemId)) {
			showAlert(Messages.get("LOADING_WATCHL_ADD_TITLE"),
					Messages.get("LOADING_WATCHL_ADD_SUBTITLE"),
					AppState.replaceAll(
							Messages.get("LOADING_WATCHL_ADD_MESSAGE"),
							"<productTitle>", itemTitle),
					Messages.get("LOADING_WATCHL_ADD_INFO"), AppState.ICON_TYPE_LOADING, false);
			if (loadCancelled)
				throw new Exception();
			startRequest(AppState.backendUrl + "addtowatchlist.do?appid="
					+ AppState.appId + "&itemid=" + itemId + "&pin="
					+ (AppState.pin == null ? "0"
							: AppState.pin)
					+ "&username="
					+ (AppState.username == null ? "0"
							: HttpRequest.encode(AppState.username))
					+ "&password="
					+ (AppState.password == null ? "0" : HttpRequest
							.encode(AppState.password)));
			connection.readResponse();
			if (connection.getStatus() != 0) {
				throw new ServiceException(connection.getStatus());
			}
			// After a successful request, the item joins the in-memory watch list, an enabled
			// Setting for it joins the pending items, and the watch count grows by one before both
			// lists are saved.
			Promotion item = new Promotion(itemId, itemTitle, currentBid, buyNowPrice,
					currency, timeLeft, shippingCost, (short) 1);
			item.setImageData(encodeTrue());
			if (AppState.watchlist == null)
				AppState.watchlist = new Vector<Promotion>(0, 1);
			AppState.watchlist.addElement(item);
			// Enable notifications for this item
			Setting pItem = new Setting(itemId);
			pItem.enable();
			if (AppState.pendingItems == null)
				AppState.pendingItems = new Vector<Setting>(0, 1);
			AppState.pendingItems.addElement(pItem);
			AppState.watchingCount++;
			saveSearchPrefs();
			saveWatchlist();
			// The menu is rebuilt so the add entry gives way to the remove entry.
			updateMenu();
			if (loadCancelled)
				throw new Exception();
			showAlert(Messages.get("LOADING_WATCHL_ADD_SUC_TITLE"),
					Messages.get("LOADING_WATCHL_ADD_SUC_SUBTITLE"),
					AppState.replaceAll(
							Messages.get("LOADING_WATCHL_ADD_SUC_MESSAGE"),
							"<productTitle>", itemTitle),
					Messages.get("LOADING_WATCHL_ADD_SUC_INFO"), AppState.ICON_TYPE_SUCCESS, true);
		} else {
			if (loadCancelled)
				throw new Exception();
			// Item is already watched
			showAlert(Messages.get("144_TITLE"), Messages.get("144_SUBTITLE"),
					AppState.replaceAll(Messages.get("144_MESSAGE"),
							"<productTitle>", itemTitle), null, AppState.ICON_TYPE_ERROR, true);
		}
	}

	public final void pointerReleased(int x, int y) {
		System.out.println("--------> Pointer relesed");
		// Dialogs handle their own pointer events
		if (dialog != null) {
			super.pointerReleased(x, y);
			return;
		}
		// Menus handle their own pointer events
		if (overlay != null && overlay.isActive()) {
			super.pointerReleased(x, y);
			return;
		}
		// Ignore the release after dragging
		if (isDragging()) {
			return;
		}
		if (pictureNav != null) {
			// Next arrow
			if (pictureNav.getX() + pictureNav.getWidth()
					- EbayMain.symbolNext.getWidth() <= x
					&& pictureNav.getY() <= y
					&& pictureNav.getX() + pictureNav.getWidth() >= x
					&& pictureNav.getY() + pictureNav.getHeight() >= y) {
				keyPressed(getKeyCode(Canvas.RIGHT));
				return;
			}
			// Previous arrow
			if (pictureNav.getX() <= x && pictureNav.getY() <= y
					&& pictureNav.getX() + EbayMain.symbolPrev.getWidth() >= x
					&& pictureNav.getY() + pictureNav.getHeight() >= y) {
				keyPressed(getKeyCode(Canvas.LEFT));
				return;
			}
		}
		super.pointerReleased(x, y);
	}

	// Stores a new alert in the record store
	private void saveAlert(Entry alert) throws Throwable {
		ByteArrayOutputStream writer = null;
		DataOutputStream dataOS = null;
		// Nothing is written when an alert for this item is already stored.
		if (AppState.findFavorite(itemId) == null) {
			try {
				openStore();
				// Alerts are stored at index 12
				inputStream = recordStore.readRecord((byte) 12);
				AppState.bookedAlerts.addElement(alert);
				if (inputStream != null) {
					// Increase number of stored entries
					int totalItems = inputStream.readByte();
					totalItems++;
					writer = recordStore.createPrefixedStream(totalItems, (byte) 12);
					dataOS = new DataOutputStream(writer);
					// Copy the existing entries
					int n;
					while ((n = inputStream.read()) != -1) {
						dataOS.write(n);
					}
					dataOS.write(alert.toBytes());
				} else {
					// Without an existing record, the new one starts with a count of 1.
					writer = recordStore.createPrefixedStream(1, (byte) 12);
					dataOS = new DataOutputStream(writer);
					dataOS.write(alert.toBytes());
				}
				dataOS.flush();
				writer.flush();
				recordStore.saveRecord(writer.toByteArray(), (byte) 12);
				hasAlert = true;
				// Also add the item to the watch list
				if (!AppState.isWatched(itemId)) {
					Promotion item = new Promotion(itemId, itemTitle, currentBid,
							buyNowPrice, currency, timeLeft, shippingCost,
							(short) 1);
					item.setImageData(encodeTrue());
					if (AppState.watchlist == null)
						AppState.watchlist = new Vector<Promotion>(0, 1);
					AppState.watchlist.addElement(item);
					saveWatchlist();
					Setting pItem = new Setting(itemId);
					pItem.enable();
					if (AppState.pendingItems == null)
						AppState.pendingItems = new Vector<Setting>(0, 1);
					AppState.pendingItems.addElement(pItem);
					AppState.watchingCount++;
					saveSearchPrefs();
				}
			} catch (Throwable e) {
			} finally {
				closeStore();
				try {
					if (inputStream != null)
						inputStream.close();
					if (dataOS != null)
						dataOS.close();
					writer.reset();
					inputStream = null;
				} catch (Throwable error) {
				}
			}
		}
	}

	// Rewrites all alerts after changing one
	private void updateAlert(Entry alert) throws Throwable {
		// The stored entry for this item is replaced in memory, and then every entry is written
		// again under the new count.
		if (AppState.bookedAlerts.isEmpty())
			return;
		AppState.replaceFavorite(alert, itemId);
		ByteArrayOutputStream writer = null;
		try {
			openStore();
			writer = recordStore.createPrefixedStream(AppState.bookedAlerts.size(),
					(byte) 12);
			for (int i = 0; i < AppState.bookedAlerts.size(); i++) {
				writer.write(((Entry) AppState.bookedAlerts.elementAt(i))
						.toBytes());
			}
			writer.flush();
			recordStore.saveRecord(writer.toByteArray(), (byte) 12);
			hasAlert = true;
		} catch (Throwable e) {
		} finally {
			closeStore();
			try {
				writer.reset();
				inputStream = null;
			} catch (Throwable error) {
			}
		}
	}

	// Removes the alert of this item and rewrites the remaining ones
	private void removeAlert() throws Throwable {
		// The entry leaves memory before the store is touched, so hasAlert and alert are already
		// cleared even if writing fails.
		if (AppState.bookedAlerts.isEmpty())
			return;
		ByteArrayOutputStream writer = null;
		try {
			hasAlert = false;
			alert = null;
			AppState.removeFavorite(itemId);
			openStore();
			// When no alerts remain the record is reset. The thrown exception skips the rewrite
			// and is caught just below.
			if (AppState.bookedAlerts.isEmpty()) {
				resetRecord((byte) 12);
				throw new Exception("No more booked alerts");
			}
			writer = recordStore.createPrefixedStream(AppState.bookedAlerts.size(),
					(byte) 12);
			for (int i = 0; i < AppState.bookedAlerts.size(); i++) {
				writer.write(((Entry) AppState.bookedAlerts.elementAt(i))
						.toBytes());
			}
			writer.flush();
			recordStore.saveRecord(writer.toByteArray(), (byte) 12);
		} catch (Throwable e) {
		} finally {
			closeStore();
			try {
				writer.reset();
				inputStream = null;
			} catch (Throwable error) {
			}
		}
	}
}
