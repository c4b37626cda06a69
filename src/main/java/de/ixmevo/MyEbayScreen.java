/*
 * Shows four item sections (bidding, watching, won, lost) one page at a time and keeps them in
 * AppState and the record store. On its first run loadData restores the lists, counts and pending
 * entries from records. When a reload is pending, a full sync fetches each section's id list and
 * creates placeholders, and every load then fetches the items and images of the current page.
 * AppState.pendingItems holds every id in section order, so an item's global index is its position
 * there; pageOffset, the section offsets and isPageLoaded all rest on that. refreshList rebuilds
 * the rows by walking the sections with a running itemIndex. Menu commands, paging buttons and
 * keys set pageOffset and loadState, then either rebuild from memory or pass a PIN or login check
 * before reloading.
 */
package de.ixmevo;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;
import de.ixmevo.objects.Setting;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This class is concerned with listing all the items from the users
 * myEbay page.
 */
public final class MyEbayScreen extends ItemScreen implements de.dranorex.event.ComponentFocusListener {

    //
    // Instance attributes
    // ------------------------------------------------------------------

    private String[] mainMenuItems;
    /**
     * Submenu of the four sections, attached to main menu entry 2 in refreshList; onComponentFocus
     * handles its choices as 200 to 203.
     */
    private String[] statusMenuItems;
    /**
     * Item actions, attached to main menu entry 1; onComponentFocus handles go to item, hide and
     * watch-list removal as 100, 101 and 102.
     */
    private String[] itemMenuItems;
    /**
     * Running global index while refreshList walks the four sections. It counts every item,
     * dismissed placeholders included, so it matches positions in AppState.pendingItems and the
     * section offsets.
     */
    private short itemIndex = 0;
    /**
     * Changed only by the paging buttons in onComponentAction, where pageOffset becomes
     * (pageNumber - 1) * pageLimit; key paging moves pageOffset without touching it.
     */
    private short pageNumber = 1;
    /**
     * Number of pages of pageLimit items, derived from totalItems in loadData with the remainder
     * rounded up.
     */
    private short pageCount = 0;
    /**
     * Global index of the first item on the page. It is sent as the offset of the page request and
     * compared with itemIndex in isOnCurrentPage.
     */
    private short pageOffset = 0;
    /**
     * The offset in force before a page move or a section jump.
     */
    private short savedOffset = 0;
    /**
     * Last index of the page relative to pageOffset: with pageLimit 10 a page spans pageOffset to
     * pageOffset + 9.
     */
    private short pageWindow = (short) (AppState.pageLimit - 1);
    /**
     * Only the update command sets 0; page moves and section jumps set 1; action 102 sets 2.
     */
    private short loadState = 0; // 0 = full sync, 1 = page to page sync, 2 = single item (watch list removal)
    /**
     * Set by action 102 and read by loadData while loadState is 2.
     */
    private de.ixmevo.objects.Promotion itemToRemove = null;
    /**
     * Focus index and scroll offset, pushed when the down key pages forward. Both stacks are
     * replaced on a full sync and on each load without a reload, and they are pushed only while
     * both exist.
     */
    private java.util.Stack focusHistory = null;
    private java.util.Stack scrollHistory = null;
    /**
     * Header row of each section from the last refreshList, or null when that section showed no
     * row on the page. A section jump scrolls to an existing header and otherwise moves the page
     * to the section's offset.
     */
    private de.dranorex.gui.Widget biddingHeader = null;
    private de.dranorex.gui.Widget watchingHeader = null;
    private de.dranorex.gui.Widget wonHeader = null;
    private de.dranorex.gui.Widget dwinHeader = null;
    private int totalItems = 0;
    /**
     * Set by a jump to a section whose header was not on the page. In the next build they keep
     * that section's header, and its empty message, even off the page. refreshList clears all four
     * afterwards.
     */
    private boolean biddingEmpty = false;
    private boolean watchingEmpty = false;
    private boolean wonEmpty = false;
    private boolean dwinEmpty = false;
    /**
     * Global index of the first watching, won and lost item, i.e. running sums of the section
     * counts; bidding starts at 0.
     */
    private short watchingOffset = 0;
    private short wonOffset = 0;
    private short dwinOffset = 0;
    /**
     * Set when the up key pages back. refreshList then focuses near the end of the new page and
     * clears it; section jumps clear it too.
     */
    private boolean pendingPrevPage = false;

    //
    // Class constructor
    // ------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public MyEbayScreen() {
        super(Messages.get("TITLE_MYEBAY"),
                2, true);
        mainMenuItems =
                new String[]{
                    Messages.get("MENU_UPDATE_MY"),
                    Messages.get("MENU_PRODUCT_ACTIONS"),
                    Messages.get("MENU_SHOW"),
                    Messages.get("MENU_SETTINGS"),
                    Messages.get("MENU_HELP"),
                    Messages.get("MENU_ABOUT"),
                    Messages.get("MENU_EXIT")};
        statusMenuItems =
                new String[]{Messages.get("MENU_ITEMS_BIDDING_ON"),
                    Messages.get("MENU_ITEMS_WATCHING_ON"),
                    Messages.get("MENU_ITEMS_WON"),
                    Messages.get("MENU_ITEMS_DWIN")};
        itemMenuItems =
                new String[]{Messages.get("MENU_GOTO_ITEM"),
                    Messages.get("MENU_HIDE"),
                    Messages.get("MENU_REMOVE_F_WATCHLIST")};
        this.setBackgroundColor(AppState.WHITE);
        // The main menu entries come back to onComponentFocus as tab orders 0 to 6, in this order.
        this.showChoiceMenu(optionsLabel, mainMenuItems);
        this.setPendingAction("", AppState.ACTION_NONE);
        // The back stack is emptied, so back navigation starts over from this screen.
        EbayMain.screenStack.removeAllElements();
        midlet.requestSlideUpdate(this);
    }

    //
    // Public operations
    // ------------------------------------------------------------------

    /**
     * Loads the items out of the record store and, if requested, from the server.
     * loadState 0 fetches the status first, 1 loads one page, 2 only removes the selected
     * item from the watch list.
     */
    public final void loadData() {
        // nothing to do if already loaded
        if (loaded) {
            // loaded is set in finally even after an error or cancel, so nothing runs again until
            // it is cleared.
            return;
        }
        this.loadCancelled = false;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // for restoring persisted state
            short count;
            Setting setting;
            de.ixmevo.objects.Promotion item;

            // process the item chosen for removal
            // from the watchlist
            if (loadState == 2) {
                // The removal runs before any restore or reload. With loadState 2 the request
                // block below is skipped, and refreshList then rebuilds the rows without showing
                // the screen.
                removeFromWatchlist(itemToRemove.getItemId());
            }

            // if no reload is pending and the state is not yet restored,
            // load all persisted pieces of data
            if (!pendingReload && !AppState.myAccountRestored) {
                // Skipped when a reload is pending, because the server data replaces it.
                // myAccountRestored is set at the end, so later calls skip this block while it
                // stays true.
                openStore();

                // in case there's an auto-resume,
                // load data into application state
                if (AppState.bidItems.isEmpty()) {
                    // load the bidding items
                    AppState.bidItems.removeAllElements();
                    // Each list record starts with a one-byte count followed by that many
                    // serialised items; a missing record leaves the list empty. A list already
                    // filled in memory is not read again.
                    inputStream = recordStore.readRecord((byte) 5);
                    if (inputStream != null) {
                        count = inputStream.readByte();
                        for (int i = 0; i < count; i++) {
                            item = new de.ixmevo.objects.Promotion();
                            item.readFrom(inputStream);
                            AppState.bidItems.addElement(item);
                        }
                    }
                }
                // in case there's an auto-resume,
                // load data into application state
                if (AppState.watchlist.isEmpty()) {
                    // load the watchlist items
                    AppState.watchlist.removeAllElements();
                    // Record 4 holds the watch list in the same format.
                    inputStream = recordStore.readRecord((byte) 4);
                    if (inputStream != null) {
                        count = inputStream.readByte();
                        for (int i = 0; i < count; i++) {
                            item = new de.ixmevo.objects.Promotion();
                            item.readFrom(inputStream);
                            AppState.watchlist.addElement(item);
                        }
                    }
                }
                // in case there's an auto-resume,
                // load data into application state
                if (AppState.wonItems.isEmpty()) {
                    // load the won items
                    AppState.wonItems.removeAllElements();
                    // Record 13 holds the won items in the same format.
                    inputStream = recordStore.readRecord((byte) 13);
                    if (inputStream != null) {
                        count = inputStream.readByte();
                        for (int i = 0; i < count; i++) {
                            item = new de.ixmevo.objects.Promotion();
                            item.readFrom(inputStream);
                            AppState.wonItems.addElement(item);
                        }
                    }
                }
                // in case there's an auto-resume,
                // load data into application state
                if (AppState.lostItems.isEmpty()) {
                    // load the dwin items
                    AppState.lostItems.removeAllElements();
                    // Record 14 holds the lost items in the same format.
                    inputStream = recordStore.readRecord((byte) 14);
                    if (inputStream != null) {
                        count = inputStream.readByte();
                        for (int i = 0; i < count; i++) {
                            item = new de.ixmevo.objects.Promotion();
                            item.readFrom(inputStream);
                            AppState.lostItems.addElement(item);
                        }
                    }
                }

                // pending items
                inputStream = recordStore.readRecord((byte) 16);
                // Record 16 holds four shorts with the section counts, then a short count of
                // pending entries. The entries are appended to AppState.pendingItems, which
                // isPageLoaded indexes by global position.
                if (inputStream != null) {
                    // item counts
                    AppState.biddingCount = inputStream.readShort();
                    AppState.watchingCount = inputStream.readShort();
                    AppState.wonCount = inputStream.readShort();
                    AppState.lostCount = inputStream.readShort();
                    count = inputStream.readShort();
                    // read each pending entry
                    for (int i = 0; i < count; i++) {
                        setting = new Setting();
                        setting.readFrom(inputStream);
                        AppState.pendingItems.addElement(setting);
                    }
                }
                closeStore();

                // the user has already been
                // on this screen before
                AppState.myAccountRestored = true;
            }

            // load the lists
            if (pendingReload && loadState != 2) {

                // show the loading screen
                showAlert(Messages.get("LOADING_MYEBAY_TITLE"),
                        Messages.get("LOADING_MYEBAY_SUBTITLE"),
                        Messages.get("LOADING_MYEBAY_MESSAGE"),
                        Messages.get("LOADING_MYEBAY_INFO"),
                        AppState.ICON_TYPE_LOADING, true);

                // return if cancelled
                if (loadCancelled) {
                    // Returning still runs finally, which sets loaded and clears pendingReload, so
                    // a cancelled load is not retried by a second call.
                    return;
                }

                // get type of load state
                switch (loadState) {

                    // Initial load
                    case 0:

                        // clear stuff
                        pageNumber = 1;
                        // A full sync starts again on page 1 and drops the page history.
                        pageOffset = 0;
                        focusHistory = null;
                        scrollHistory = null;
                        focusHistory = new java.util.Stack();
                        scrollHistory = new java.util.Stack();

                        // get the status from the server
                        startRequest(AppState.backendUrl +
                                "getmyebaystatus.do" +
                                "?appID=" + AppState.appId +
                                "&pin=" + (AppState.pin == null ? "0" : AppState.pin) +
                                "&username=" + (AppState.username == null ? "0" :
                                HttpRequest.encode(AppState.username)) +
                                "&password=" + (AppState.password == null ? "0" :
                                HttpRequest.encode(AppState.password)));

                        // return if cancelled
                        if (loadCancelled) {
                            return;
                        }

                        // return lines
                        String[] lines = connection.readResponse();

                        // break out
                        if (loadCancelled) {
                            return;
                        }

                        // request was OK
                        if (connection.getStatus() == 0) {

                            // split the four sections
                            String[] biddingIds;
                            String[] watchingIds;
                            String[] wonIds;
                            String[] dwinIds;

                            // initialize data structures
                            AppState.pendingItems.removeAllElements();
                            AppState.bidItems.removeAllElements();
                            AppState.watchlist.removeAllElements();
                            AppState.wonItems.removeAllElements();
                            AppState.lostItems.removeAllElements();

                            // The response ends with five fixed lines: the bidding, watching, won
                            // and lost id lists, each '|'-separated, then the alert count. Any
                            // lines before them are entries. With 8 lines, lines[3] to lines[6]
                            // are the id lists and lines[7] is the alert count.
                            biddingIds = HttpRequest.split(lines[lines.length - 5], '|');
                            watchingIds = HttpRequest.split(lines[lines.length - 4], '|');
                            wonIds = HttpRequest.split(lines[lines.length - 3], '|');
                            dwinIds = HttpRequest.split(lines[lines.length - 2], '|');

                            // Each count is the number of ids in its line, or 0 when the line
                            // starts with "0".
                            AppState.biddingCount = loadItemsFromStrings(biddingIds, (short) 0);
                            AppState.watchingCount = loadItemsFromStrings(watchingIds, (short) 1);
                            AppState.wonCount = loadItemsFromStrings(wonIds, (short) 2);
                            AppState.lostCount = loadItemsFromStrings(dwinIds, (short) 3);

                            // Example: counts 3, 5, 2 and 4 give offsets 3, 8 and 10, and 14 items
                            // in all.
                            watchingOffset = AppState.biddingCount;
                            wonOffset = (short) (AppState.biddingCount +
                                    AppState.watchingCount);
                            dwinOffset = (short) (AppState.biddingCount +
                                    AppState.watchingCount +
                                    AppState.wonCount);

                            totalItems = AppState.biddingCount + AppState.watchingCount +
                                    AppState.wonCount + AppState.lostCount;

                            // update the alert count
                            updateAlertCount(Short.parseShort(lines[lines.length - 1]));

                            // calculate pagecount
                            pageCount = (short) (totalItems / AppState.pageLimit);
                            // Rounds up: 14 items at pageLimit 10 give 1 full page plus 1, so
                            // pageCount is 2.
                            if (totalItems % AppState.pageLimit > 0) {
                                pageCount++;
                            }

                            // get number of items
                            int itemCount;
                            // A first line of "0" means no entries. Otherwise every line before
                            // the last five is an entry, so 8 lines hold 3 entries.
                            if (lines[0].equals("0")) {
                                itemCount = 0;
                            } else {
                                itemCount = lines.length - 5;
                            }

                            // save search preferences
                            this.saveSearchPrefs();

                            // clear favorites
                            AppState.bookedAlerts.removeAllElements();

                            // reset record 12
                            resetRecord((byte) 12);

                            // Record 12 was reset just before, so a result with no entries leaves
                            // it empty. Otherwise the new record is built in memory and written
                            // with one saveRecord.
                            if (itemCount > 0) {
                                // write the content to flash storage
                                synchronized (this) {
                                    // set up streams
                                    openStore();
                                    // createPrefixedStream gets the entry count and the record id.
                                    // Each Entry is appended in its toBytes form and is also kept
                                    // in AppState.bookedAlerts.
                                    baos = recordStore.
                                            createPrefixedStream(itemCount, (byte) 12);
                                    dos = new DataOutputStream(baos);
                                    // render all the items
                                    for (int i = 0; i < itemCount; i++) {
                                        de.ixmevo.objects.Entry favorite = new de.ixmevo.objects.Entry(lines[i]);
                                        AppState.bookedAlerts.addElement(favorite);
                                        dos.write(favorite.toBytes());
                                    }
                                    // flush streams and save the record
                                    dos.flush();
                                    baos.flush();
                                    recordStore.
                                            saveRecord(
                                            baos.
                                            toByteArray(),
                                            (byte) 12);
                                    closeStore();
                                }
                            }
                        } else {
                            // A non-zero status reaches handleError through the catch, and the
                            // page request is not sent.
                            throw new ServiceException(connection.getStatus());
                        }

                    // Default request
                    default:
                        // Case 0 has no break of its own, so after a full sync control reaches
                        // this default. The page request below runs for loadState 0 and 1 alike.
                        break;
                }

                // Asks for pageLimit items from pageOffset, with icons sized to iconWidth. A
                // missing PIN, name or password is sent as "0"; name and password are encoded.
                startRequest(AppState.backendUrl + "getmyebay.do" +
                        "?appID=" + AppState.appId +
                        "&pin=" + (AppState.pin == null ? "0" : AppState.pin) +
                        "&username=" + (AppState.username == null ? "0" :
                        HttpRequest.encode(AppState.username)) +
                        "&password=" + (AppState.password == null ? "0" :
                        HttpRequest.encode(AppState.password)) +
                        "&offset=" + pageOffset +
                        "&length=" + AppState.pageLimit +
                        "&width=" + AppState.iconWidth);

                // check the status code
                int reference;
                // The binary response starts with an int status. On non-zero the next int and the
                // text lines are read and dropped, and the method returns through finally with the
                // page unchanged.
                if ((reference = connection.getDataInput().readInt()) != 0) {
                    connection.getDataInput().readInt();
                    connection.readResponse();
                    return;
                }

                // read the image data
                cachedBytes =
                        readByteArrays(connection.getDataInput());
                // reference now holds the number of images, and one item line is expected per
                // image. So the first reference text lines are the items, and the last line is the
                // alert count.
                reference = cachedBytes.length;
                // get returned meta data
                String[] lines = connection.readResponse();
                // update the alert count
                updateAlertCount(Short.parseShort(lines[lines.length - 1]));

                // create an array for all items
                de.ixmevo.objects.Promotion items[] =
                        new de.ixmevo.objects.Promotion[reference];

                // render item into eBay objects
                for (int k = 0; k < items.length; k++) {
                    items[k] = new de.ixmevo.objects.Promotion(lines[k], (short) 0);
                }

                // remove the rows of the previous build
                removeSameType(new de.ixmevo.misc.BoundedLayout(0, 0, 0));

                // put each item read from
                // data stream into application
                // state by state
                for (int k = 0; k < reference; k++) {
                    // Each image belongs to the item at the same index. After
                    // AppState.addOrUpdateItem stores the item, markPendingLoaded enables its
                    // pending entry, so isPageLoaded counts that page as present.
                    items[k].setImageData(cachedBytes[k]);

                    // special items are removed from the favorites
                    if (items[k].isSpecial()) {
                        AppState.removeFavorite(items[k].getItemId());
                    }

                    // store the item in the application state
                    AppState.addOrUpdateItem(items[k]);

                    // mark the pending entry as loaded
                    markPendingLoaded(items[k].getItemId());
                }

                // save all bids and watchlist
                // according to app state
                this.saveBookedAlerts();
                // Every list is saved after each page load, not only after a full sync.
                this.saveBids();
                this.saveWatchlist();
                this.saveWonItems();

                this.saveLostItems();
                this.saveSearchPrefs();

                // remember the time of this update
                AppState.myAccountLoadTime = System.currentTimeMillis();
            }

            // Without a reload, the counts come from record 16 or the last sync. Offsets, totals
            // and page count are derived again from them, and the page history starts empty.
            if (!pendingReload) {
                // recalculate section offsets
                watchingOffset = AppState.biddingCount;
                wonOffset = (short) (AppState.biddingCount + AppState.watchingCount);
                dwinOffset = (short) (AppState.biddingCount + AppState.watchingCount +
                        AppState.wonCount);
                totalItems = AppState.biddingCount + AppState.watchingCount +
                        AppState.wonCount + AppState.lostCount;
                pageCount = (short) (totalItems / AppState.pageLimit);
                if (totalItems % AppState.pageLimit > 0) {
                    pageCount++;
                }

                // clear the stack
                focusHistory = new java.util.Stack();
                scrollHistory = new java.util.Stack();
            }

            // show the newly loaded items
            this.refreshList();

            // if this is the first load,
            // show the pin popup
            if (!AppState.pinHintShown && AppState.loggedIn &&
                    !AppState.pinSet) {
                // ask the user to register a PIN
                AppState.returnSlide = 2;
                // The PIN offer appears only when logged in, with no PIN registered and the hint
                // not marked as shown. returnSlide and lastArgs are set before the dialog opens.
                lastArgs = new Object[]{null, null};
                showPinOffer(Messages.get("TEXT_REGISTER_PIN"));
            }
        } catch (Throwable t) {
            // Any failure, including the ServiceException for a bad status, ends in handleError;
            // finally still cleans up.
            this.handleError(t);
        } finally {
            // close streams
            cancelRequest();
            closeStore();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (dos != null) {
                    dos.close();
                }
                baos.reset();
                this.inputStream = null;
            } catch (Throwable t) {
                // do nothing
            }
            // This runs on every exit, including cancels and errors: the loading flag is cleared,
            // pendingReload is reset and loaded is set.
            AppState.showLoading = false;
            // finished loading
            pendingReload = false;
            loaded = true;
        }
    }

    //
    // Private operations
    // ------------------------------------------------------------------

    /*
     * Returns true if the current item index lies on the current page.
     */
    private boolean isOnCurrentPage() {
        // Example: pageOffset 10 with pageLimit 10 accepts itemIndex 10 to 19.
        if (itemIndex < pageOffset ||
                itemIndex > pageOffset + pageWindow) {
            return false;
        }
        return true;
    }

    /**
     * Adds the bidding header, then a card for each bidding item on the page, and advances
     * itemIndex once per item. The three methods that follow do the same for their own lists.
     */
    private void addBiddingItems() {
        boolean rowShown = false;
        // header
        biddingHeader =
                this.buildInfoRow(Messages.get("TEXT_MYEBAY_HEADER_BIDDING"));
        // An empty section shows its message and keeps its header only when itemIndex lies on the
        // page or the section was jumped to. Otherwise the loop is skipped and the header is
        // removed below.
        if (AppState.bidItems.isEmpty()) {
            if (isOnCurrentPage() || biddingEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
                return ;
            }
        } else if (AppState.bidItems.size() <= 0) {
            if (isOnCurrentPage() || biddingEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
                return ;
            }
        }

        if (AppState.bidItems.size() > 0) {
            for (int i = 0; i < AppState.bidItems.size(); i++) {
                de.ixmevo.objects.Promotion item =
                        (de.ixmevo.objects.Promotion) AppState.bidItems.elementAt(i);
                // Dismissed items get no card but still advance itemIndex, so later sections keep
                // their global positions. These include the placeholders from loadItemsFromStrings
                // and items hidden by action 101.
                if (!item.isDismissed()) {
                    if (isOnCurrentPage()) {
                        try {
                            // A card that fails to build is skipped but still counts as shown, so
                            // the header stays.
                            addItemCard(item, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        rowShown = true;
                    }
                }
                // increment
                itemIndex++;
            }
        }

        // remove header if
        // no row shown
        if (!rowShown && !biddingEmpty) {
            // With no card on this page the header is removed and set to null. A later jump to
            // this section then moves the page to its offset instead of scrolling.
            removeItem(biddingHeader);
            biddingHeader = null;
        }
    }

    /**
     * Same steps as addBiddingItems for AppState.watchlist, with itemIndex continuing from the
     * bidding section.
     */
    private void addWatchingItems() {
        boolean rowShown = false;
        // header
        watchingHeader =
                this.buildInfoRow(Messages.get("TEXT_MYEBAY_HEADER_WATCHING"));
        if (AppState.watchlist.isEmpty()) {
            if (isOnCurrentPage() || watchingEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
                return ;
            }
        } else if (AppState.watchlist.size() <= 0) {
            if (isOnCurrentPage() || watchingEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
                return ;
            }
        }

        if (AppState.watchlist.size() > 0) {
            for (int i = 0; i < AppState.watchlist.size(); i++) {
                de.ixmevo.objects.Promotion item =
                        (de.ixmevo.objects.Promotion) AppState.watchlist.elementAt(i);
                if (!item.isDismissed()) {
                    if (isOnCurrentPage()) {
                        try {
                            addItemCard(item, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        rowShown = true;
                    }
                }
                // increment
                itemIndex++;
            }
        }

        // remove header if
        // no row shown
        if (!rowShown && !watchingEmpty) {
            // A null header makes action 201 move the page to watchingOffset.
            removeItem(watchingHeader);
            watchingHeader = null;
        }
    }

    /**
     * Same steps for AppState.wonItems, with itemIndex continuing after the watch list.
     */
    private void addWonItems() {
        boolean rowShown = false;
        // header
        wonHeader =
                this.buildInfoRow(Messages.get("TEXT_MYEBAY_HEADER_WIN"));
        if (AppState.wonItems.isEmpty()) {
            if (isOnCurrentPage() || wonEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_WIN");
                return ;
            }
        } else if (AppState.wonItems.size() <= 0) {
            if (isOnCurrentPage() || wonEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_WIN");
                return ;
            }
        }

        // render each item
        if (AppState.wonItems.size() > 0) {
            for (int i = 0; i < AppState.wonItems.size(); i++) {
                de.ixmevo.objects.Promotion item =
                        (de.ixmevo.objects.Promotion) AppState.wonItems.elementAt(i);
                if (!item.isDismissed()) {
                    if (isOnCurrentPage()) {
                        try {
                            addItemCard(item, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        rowShown = true;
                    }
                }
                // increment
                itemIndex++;
            }
        }

        // remove header if
        // no row shown
        if (!rowShown && !wonEmpty) {
            // A null header makes action 202 move the page to wonOffset.
            removeItem(wonHeader);
            wonHeader = null;
        }
    }

    /**
     * Same steps for AppState.lostItems, the last section, so itemIndex ends at the total number
     * of list items.
     */
    private void addDwinItems() {
        boolean rowShown = false;
        // header
        dwinHeader = this.
                buildInfoRow(Messages.get("TEXT_MYEBAY_HEADER_DWIN"));
        if (AppState.lostItems.isEmpty()) {
            if (isOnCurrentPage() || dwinEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_DWIN");
                return ;
            }
        } else if (AppState.lostItems.size() <= 0) {
            if (isOnCurrentPage() || dwinEmpty) {
                showEmptyMessage("TEXT_MYEBAY_NOITEMS_DWIN");
                return ;
            }
        }

        if (AppState.lostItems.size() > 0) {
            for (int i = 0; i < AppState.lostItems.size(); i++) {
                de.ixmevo.objects.Promotion item =
                        (de.ixmevo.objects.Promotion) AppState.lostItems.elementAt(i);
                if (!item.isDismissed()) {
                    if (isOnCurrentPage()) {
                        try {
                            addItemCard(item, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        rowShown = true;
                    }
                }
                // increment
                itemIndex++;
            }
        }

        // remove header if
        // no row shown
        if (!rowShown && !dwinEmpty) {
            // A null header makes action 203 move the page to dwinOffset.
            removeItem(dwinHeader);
            dwinHeader = null;
        }
    }

    /**
     * Adds the top row. It shows the minutes since the last page load, or, when nothing has been
     * loaded yet, a prompt to update and a login row.
     */
    private void addLastUpdatedBar() {
        long time = 0;
        String msg = null;
        // decide what message to show
        if (AppState.myAccountLoadTime > 0) {
            time = System.currentTimeMillis();
            time = time - AppState.myAccountLoadTime;
            // Whole minutes, rounded down: 150000 ms since the load give 2.
            time = time / 60000;
            msg = Messages.get("TEXT_LAST_UPDATED_1") + " " +
                    time + " " +
                    Messages.get("TEXT_LAST_UPDATED_2");
        } else {
            msg = Messages.get("TEXT_PLEASE_UPDATE");
        }
        de.ixmevo.misc.BoundedLayout alert =
                new de.ixmevo.misc.BoundedLayout(contentWidth, -1, AppState.WHITE);
        // create labels and text
        de.dranorex.gui.FocusPanel alertLayout = new de.dranorex.gui.FocusPanel(2);
        de.dranorex.gui.TextLabel messageItem =
                new de.dranorex.gui.TextLabel(msg,
                        0, AppState.WHITE, fontNormal,
                        (contentWidth - EbayMain.clockIcon.getWidth() - 5));
        messageItem.setAlignment(2);
        alertLayout.add(EbayMain.clockIcon, 1);
        alertLayout.add(messageItem, 1);
        alert.addItem(alertLayout);
        alert.setFocusable(false);
        // add the row
        this.addItemAt(alert, margin, 5);
        // The login row has tab order 0 and this screen as its listener. onComponentAction passes
        // a BoundedLayout with tab order 0 to onComponentFocus, where 0 is the update command. The
        // row is selected so that it holds the first focus.
        if (AppState.myAccountLoadTime <= 0) {
            // item
            alert = new de.ixmevo.misc.BoundedLayout(contentWidth, -1, AppState.WHITE);
            // login button
            alertLayout = new de.dranorex.gui.FocusPanel(1);
            de.dranorex.gui.ImageButton loginButton = new de.dranorex.gui.ImageButton(
                    Messages.get("BUTTON_MY_LOGIN"),
                    0,
                    AppState.WHITE,
                    -1, 0, -1,
                    fontNormal,
                    contentWidth, -23006);
            // set the button colors
            loginButton.setImageOffset(11119017, AppState.WHITE, 200);
            loginButton.setBorderColor(AppState.GRAY);
            loginButton.setShape(1);
            // highlight color
            loginButton.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
            loginButton.setSelectedBorderColor(colorBorder);
            loginButton.setTabOrder(0);
            loginButton.setSelectedShape((short) 1);
            alertLayout.add(loginButton, 1);
            alert.addItem(alertLayout);
            alert.setListener(this);
            alert.setTabOrder(0);
            this.addItemAt(alert, margin, 5);
            this.setSelectedItem(alert);
            this.resetSelection();
        }
    }

    /*
     * Adds a row with the localized message for the given key.
     */
    private void showEmptyMessage(String key) {
        // prompt dialog
        de.ixmevo.misc.BoundedLayout alert =
                new de.ixmevo.misc.BoundedLayout(contentWidth, -1, AppState.WHITE);
        // create labels and text
        de.dranorex.gui.FocusPanel alertLayout = new de.dranorex.gui.FocusPanel(1);
        // The text is centred across the full content width; an unknown key shows the key itself,
        // as Messages.get returns it.
        de.dranorex.gui.TextLabel messageItem =
                new de.dranorex.gui.TextLabel(Messages.get(key),
                        0, AppState.WHITE, fontNormal, contentWidth);
        messageItem.setAlignment(2);
        alertLayout.add(messageItem, 1);
        alert.addItem(alertLayout);
        // add the row
        this.addItemAt(alert, margin, 5);
    }

    /*
     * Shows the no-items message and a login button.
     */
    private void showLoginPrompt() {
        // prompt dialog
        de.ixmevo.misc.BoundedLayout alert =
                new de.ixmevo.misc.BoundedLayout(contentWidth, -1, AppState.WHITE);
        // Two rows: a focusable one holding the login button, with this screen as its listener,
        // and a non-focusable message row.
        de.ixmevo.misc.BoundedLayout item =
                new de.ixmevo.misc.BoundedLayout(contentWidth, -1, AppState.WHITE);
        // create labels and text
        de.dranorex.gui.FocusPanel alertLayout = new de.dranorex.gui.FocusPanel(1);
        de.dranorex.gui.FocusPanel itemLayout = new de.dranorex.gui.FocusPanel(1);
        de.dranorex.gui.TextLabel messageItem =
                new de.dranorex.gui.TextLabel(Messages.get("TEXT_MYEBAY_NOITEMS"), 0, AppState.WHITE, fontNormal, contentWidth);
        messageItem.setAlignment(2);
        alertLayout.add(messageItem, 1);

        // login button
        de.dranorex.gui.ImageButton loginButton =
                new de.dranorex.gui.ImageButton(Messages.get("BUTTON_MY_LOGIN"),
                        0, AppState.WHITE, -1, 0, -1, fontNormal, contentWidth);

        itemLayout.setFocusable(true);
        itemLayout.add(loginButton, 1);

        // add the rows
        alert.addItem(alertLayout);
        item.addItem(itemLayout);
        alert.setFocusable(false);
        item.setFocusable(true);
        item.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
        item.setBorderColor(colorBorder);
        item.setSelectedShape((short) 1);
        item.setListener(this);
        // The button row is added first, so it sits above the message.
        this.addItemAt(item, margin, 5);
        this.addItemAt(alert, margin, 5);
    }

    /*
     * Rebuilds the list for the current page.
     */
    private void refreshList() {
        // indicate we have no headers
        biddingHeader = null;
        // Headers are created again by the section methods below, so none from the last build
        // reaches the section jumps.
        dwinHeader = null;
        watchingHeader = null;
        wonHeader = null;

        // The menus are rebuilt each time, because entries are removed below depending on the
        // data.
        this.showChoiceMenu(optionsLabel, mainMenuItems);
        // Sections and item actions become submenus of main menu entries 2 and 1.
        this.showOptionRow(statusMenuItems, 2);
        this.showOptionRow(itemMenuItems, 1);

        // reset item index
        itemIndex = 0;

        // handle the item context menu
        overlay.hideSubItem(1, 101);

        // no items at all
        if (AppState.biddingCount <= 0 && AppState.watchingCount <= 0 &&
                AppState.wonCount <= 0 && AppState.lostCount <= 0) {
            // With all four counts at 0 there is no section to jump to, so menu entry 2 is
            // removed.
            overlay.removeItem(2);
        }

        // remove the rows of the previous build
        removeSameType(new de.ixmevo.misc.BoundedLayout(0, 0, 0));

        // hide actions-menu if necessary
        if (downButton != null) {
            // Paging buttons from the last build are removed. The up button returns when
            // pageOffset is above 0, the down button when items follow the page.
            removeItem(downButton);
        }

        // hide actions-menu if necessary
        if (upButton != null) {
            removeItem(upButton);
        }

        // not on the first page
        if (pageOffset > 0) {
            showUpButton();
            // After paging, focus starts on the up button.
            this.setSelectedItem(upButton);
        }


        // only show if there's an user
        if (AppState.bidItems == null &&
                AppState.watchlist == null &&
                AppState.wonItems == null &&
                AppState.lostItems == null) {
            // Only when all four lists are null; empty lists still go through the sections, which
            // show their empty messages.
            this.showLoginPrompt();
            // Without lists there is nothing for the item actions of menu entry 1.
            overlay.removeItem(1);
        } else {
            // add bar on top with timestamp
            this.addLastUpdatedBar();
            // add all the items
            this.addBiddingItems();
            // Sections are walked in the same order as pendingItems and the offsets, so itemIndex
            // stays a global position.
            this.addWatchingItems();
            this.addWonItems();
            this.addDwinItems();
            // reset selection
            if (itemIndex == 0) {
                // itemIndex is still 0 only when all four lists are empty, and then the item
                // actions have nothing to act on.
                overlay.removeItem(1);
            }
            // more items follow this page
            if (pageOffset + AppState.pageLimit < totalItems) {
                // Example: pageOffset 0 with pageLimit 10 and 14 items gives 10 < 14, so the down
                // button shows; at pageOffset 10, 20 < 14 fails and it does not.
                showDownButton();
            }
        }

        // reset condition
        biddingEmpty = false;
        // Jump flags apply to one build only.
        watchingEmpty = false;
        wonEmpty = false;
        dwinEmpty = false;

        // hide body text and show the home screen
        if (loadState != 2) {
            // A watch-list removal rebuilds the rows without showing or repainting the screen.
            midlet.showScreen(this);
            EbayMain.currentScreen = this;
            this.repaintCanvas();
        }
        // in case of previous page
        if (pendingPrevPage) {
            // After paging back, focus goes to the second-to-last item of the rebuilt list, near
            // the bottom of the earlier page.
            setSelectedItem(
                    this.getItem(
                            this.items.size() - 2));
            pendingPrevPage = false;
        }
    }

    //
    // Inherited operations
    // ------------------------------------------------------------------

    /**
     * Handles an action on a widget: opens the item details
     * or switches pages.
     *
     * @param widget
     */
    public final void onComponentAction(de.dranorex.gui.Widget widget) {
        // widget carries an item
        if (widget.getUserData() != null) {
            // get item from object
            de.ixmevo.objects.Promotion item =
                    (de.ixmevo.objects.Promotion) widget.getUserData();
            // show the item details
            midlet.navigateToSlide(23, new Object[]{item.getItemTitle(),
                        item.getItemId(),
                        new Integer(2), null});
            // push item details screen
            EbayMain.screenStack.push(new Object[]{new Integer(10),
                        new Short((short) 6)});
            // Item cards carry their item as user data. Activating one opens slide 23 with its
            // title and id, then pushes the back entry {10, 6} on the screen stack.
            return;
        }
        // move on to the next page
        if (widget.getTabOrder() == downButtonId) {
            // increment
            pageNumber++;
            // Example: from pageNumber 1 with pageLimit 10 the button moves to pageNumber 2 and
            // pageOffset 10. The new offset and loadState 1 take effect when loadData runs next.
            loadState = 1;
            pageOffset =
                    (short) ((pageNumber - 1) *
                    AppState.pageLimit);
            // the load routine will
            // take care of this
            this.resetState();
        }
        // move back to previous page
        if (widget.getTabOrder() == upButtonId) {
            // decrement
            pageNumber--;
            // pageNumber stays at least 1, so pageOffset never drops below 0 here.
            if (pageNumber < 1) {
                pageNumber = 1;
            }
            loadState = 1;
            pageOffset =
                    (short) ((pageNumber - 1) *
                    AppState.pageLimit);
            // the load routine will
            // take care of this
            this.resetState();
            return;
        }
        // redirect to list
        if (widget.getTabOrder() == 0 &&
                widget instanceof de.ixmevo.misc.BoundedLayout) {
            // This is the login row from addLastUpdatedBar; its tab order 0 runs the update
            // command.
            this.onComponentFocus(widget);
            return;
        }
        // pass call down the line
        super.onComponentAction(widget);
    }

    //
    // Inherited operations
    // ------------------------------------------------------------------

    /**
     * Called once login data is available; reloads the list.
     */
    public final void exitLoginMode() {
        // call the parent
        super.exitLoginMode();
        // Every command that needs server data ends here after the PIN or login check. The offset
        // and loadState set beforehand decide what the next loadData does.
        this.resetState();
    }

    //
    // Inherited operations
    // ------------------------------------------------------------------

    /**
     * Handles the menu commands and the item actions.
     */
    public final void onComponentFocus(de.dranorex.gui.Widget widget) {
        // local stuff
        de.ixmevo.objects.Promotion item = null;

        // Main menu entries arrive as 0 to 6, item actions as 100 to 102 and section jumps as 200
        // to 203.
        switch (widget.getTabOrder()) {
            // update command
            case (0):
                // reset mode
                pageOffset = 0;
                // Update means a full sync from the first page. The same credential check comes
                // before every load. If a PIN is registered but not entered, the PIN dialog opens.
                // If a PIN or a stored name and password exist, exitLoginMode reloads at once.
                // Otherwise the login dialog opens with loginAction -10. Soft key texts are saved
                // before either dialog.
                loadState = 0;
                if (AppState.pinSet) {
                    if (AppState.pin == null) {
                        this.saveSoftKeyTexts();
                        this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                EbayMain.lockIcon);
                    } else {
                        this.exitLoginMode();
                    }
                } else if (AppState.username != null &&
                        AppState.password != null) {
                    this.exitLoginMode();
                } else {
                    AppState.loginAction = -10;
                    this.saveSoftKeyTexts();
                    this.showLoginDialog(0, EbayMain.lockIcon);
                }
                break;
            case (1):
                break;
            case (2):
                break;
            case (3):
                // Settings, help and about push a back entry before leaving; settings also sets
                // returnSlide to 2.
                EbayMain.screenStack.push(new Object[]{null, null});
                midlet.navigateToSlide(10, new Object[]{new Integer(2),
                            new Short((short) 0)});
                AppState.returnSlide = 2;
                break;
            case (4):
                EbayMain.screenStack.push(new Object[]{null, null});
                midlet.navigateToSlide(99, new Object[]{new Integer(2),
                            new Short(AppState.HELP_MY_EBAY)});
                break;
            case (5):
                EbayMain.screenStack.push(new Object[]{null, null});
                midlet.navigateToSlide(99, new Object[]{new Integer(2),
                            new Short(AppState.HELP_ABOUT)});
                break;
            case (6):
                // Exit asks for confirmation first.
                this.showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
                break;
            // item menu: go to item
            case (100):
                // get selected item
                item = (de.ixmevo.objects.Promotion)
                        this.focusedItem.getUserData();
                // Only item cards carry user data; for any other focused row nothing happens.
                if (item != null) {
                    // save screen in stack
                    EbayMain.screenStack.push(new Object[]{null, null});
                    // show the item details and trigger load routine
                    midlet.navigateToSlide(23, new Object[]{item.getItemTitle(),
                                item.getItemId(),
                                new Integer(2), null});
                }
                break;
            // item menu: hide item
            case (101):
                // get selected item
                item = (de.ixmevo.objects.Promotion)
                        this.focusedItem.getUserData();
                if (item != null) {
                    // hide item
                    item.dismiss();
                    // Hiding happens only on the device: the item is dismissed and the list
                    // rebuilt. Later items keep their indexes, since dismissed items still advance
                    // itemIndex.
                    this.focusedItem.setVisible(false);
                    this.refreshList();
                }
                break;
            // item menu: remove from watchlist
            case (102):
                // get selected item
                item = (de.ixmevo.objects.Promotion)
                        this.focusedItem.getUserData();
                if (item != null) {
                    // Removal needs the server. After the credential check, loadData removes
                    // itemToRemove first because loadState is 2.
                    itemToRemove = item;
                    loadState = 2;
                    if (AppState.pinSet) {
                        if (AppState.pin == null) {
                            this.saveSoftKeyTexts();
                            this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                    EbayMain.lockIcon);
                        } else {
                            this.exitLoginMode();
                        }
                    } else if (AppState.username != null &&
                            AppState.password != null) {
                        this.exitLoginMode();
                    } else {
                        AppState.loginAction = -10;
                        this.saveSoftKeyTexts();
                        this.showLoginDialog(0, EbayMain.lockIcon);
                    }
                }
                break;
            // jump to the bidding section
            case (200):
                pendingPrevPage = false;
                // With the header on the page, the list only scrolls. Otherwise page 0 is rebuilt
                // or reloaded with biddingEmpty set, so the header shows even when the section has
                // no card on that page.
                if (biddingHeader != null) {
                    this.scrollToItem(biddingHeader);
                    this.refresh();
                } else {
                    // if the header row doesnt exist
                    savedOffset = pageOffset;
                    pageOffset = 0;
                    biddingEmpty = true;
                    loadState = 1;
                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        // isPageLoaded decides between a rebuild from memory and a reload after
                        // the credential check.
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        this.refreshList();
                    }
                }
                break;
            // jump to the watching section
            case (201):
                pendingPrevPage = false;
                if (watchingHeader != null) {
                    this.scrollToItem(watchingHeader);
                    this.refresh();
                } else {
                    // if the header row doesnt exist
                    watchingEmpty = true;
                    savedOffset = pageOffset;
                    // Example: with 3 bidding items the watching section starts at 3, so the page
                    // starts there. clampPageOffset keeps the offset in range.
                    pageOffset = watchingOffset;
                    clampPageOffset();
                    loadState = 1;
                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        this.refreshList();
                    }
                }
                break;
            // jump to the won section
            case (202):
                pendingPrevPage = false;
                if (wonHeader != null) {
                    this.scrollToItem(wonHeader);
                    this.refresh();
                } else {
                    // if the header row doesnt exist
                    wonEmpty = true;
                    savedOffset = pageOffset;
                    // The page starts at the first won item, e.g. 8 after 3 bidding and 5 watching
                    // items.
                    pageOffset = wonOffset;
                    clampPageOffset();
                    loadState = 1;
                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        this.refreshList();
                    }
                }
                break;
            // jump to the dwin section
            case (203):
                pendingPrevPage = false;
                if (dwinHeader != null) {
                    this.scrollToItem(dwinHeader);
                    this.refresh();
                } else {
                    // if the header row doesnt exist
                    pageOffset = dwinOffset;
                    clampPageOffset();
                    loadState = 1;
                    dwinEmpty = true;
                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        this.refreshList();
                    }
                }
                break;
        }
    }

    //
    // Inherited operations
    // ------------------------------------------------------------------

    /**
     * Called whenever a given key has been pressed.
     *
     * @param key the given key code
     */
    public final void keyPressed(int key) {
        // check if list is loaded
        if (!loaded) {
            // Keys are ignored until the first load has finished.
            return ;
        }
        // if there is an keyhandler
        if (overlay.isActive()) {
            // An open menu takes every key.
            overlay.keyPressed(key);
        } else {
            // While the login or PIN dialog is open, keys go straight to the base class.
            if (!loginMode && !pinMode) {
                // the widget
                de.dranorex.gui.Widget widget = super.focusedItem;
                int gameAction = 0;
                try {
                    // getGameAction throws for a key code without a mapping, and gameAction then
                    // stays 0.
                    gameAction = getGameAction(key);
                } catch (Exception e) {
                    // do nothing
                }

                // user has pressed down on the next-page widget
                // while it is visible
                if (gameAction == 6 &&
                        widget instanceof de.dranorex.gui.FocusPanel &&
                        widget.getTabOrder() == downButtonId && widget.isWithin(0, header.getHeight(), screenWidth, this.getHeight() - bottomItem.getHeight())) {
                    // remember focus and scroll position
                    if (focusHistory != null && scrollHistory != null) {
                        // Down (Canvas.DOWN, 6) counts only on the next-page row while it lies
                        // between the header and the bottom bar. The focus index before it and the
                        // scroll offset are pushed first.
                        focusHistory.push(new Integer(focusIndex - 1));
                        scrollHistory.push(new Integer(scrollOffset));
                    }
                    // increment page
                    loadState = 1;
                    savedOffset = pageOffset;
                    // Example: pageOffset 10 with pageLimit 10 moves to 20; clampPageOffset then
                    // bounds it by totalItems.
                    pageOffset = (short) (savedOffset + AppState.pageLimit);
                    clampPageOffset();

                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        // The page is already in memory, so the list is rebuilt without a request.
                        this.refreshList();
                    }
                    return;
                }
                // user has pressed up on the previous-page widget
                // while it is visible
                if (gameAction == 1 &&
                        widget instanceof de.dranorex.gui.FocusPanel &&
                        widget.getTabOrder() == upButtonId && widget.isWithin(0, header.getHeight(), screenWidth, this.getHeight() - bottomItem.getHeight())) {
                    // Up (Canvas.UP, 1) on the previous-page row pages back. refreshList is asked
                    // to focus near the bottom of the earlier page.
                    pendingPrevPage = true;
                    // decrement page
                    loadState = 1;
                    savedOffset = pageOffset;
                    pageOffset = (short) (savedOffset - AppState.pageLimit);
                    // Example: from pageOffset 5 with pageLimit 10, the result -5 becomes 0.
                    if (pageOffset <= 0) {
                        pageOffset = 0;
                    }
                    clampPageOffset();

                    // check marker
                    if (!isPageLoaded(pageOffset)) {
                        if (AppState.pinSet) {
                            if (AppState.pin == null) {
                                this.saveSoftKeyTexts();
                                this.showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"),
                                        EbayMain.lockIcon);
                            } else {
                                this.exitLoginMode();
                            }
                        } else if (AppState.username != null &&
                                AppState.password != null) {
                            this.exitLoginMode();
                        } else {
                            AppState.loginAction = -10;
                            this.saveSoftKeyTexts();
                            this.showLoginDialog(0, EbayMain.lockIcon);
                        }
                    } else {
                        this.refreshList();
                    }
                    return;
                }

                // Any other key goes to the base class for focus and scrolling.
                super.keyPressed(key);
            } else {
                super.keyPressed(key);
            }
        }
    }

    //
    // Inherited operations
    // ------------------------------------------------------------------

    /**
     * Called whenever a given back option has been chosen.
     *
     * @param index the given option index
     */
    public final void onBack(int index) {
        // there should be no back-function for this menu
        if (index == HttpRequest.CANCEL) {
            // A cancelled load leaves the screen as it is; any other back action goes to the base
            // class with index 0.
            return ;
        }
        super.onBack(0);
    }

    //
    // Private operations
    // ------------------------------------------------------------------

    private void clampPageOffset() {
        // window
        this.pageWindow = (short) (AppState.pageLimit - 1);
        // pageWindow follows the current pageLimit. Example: with 14 items and pageLimit 10, an
        // offset of 24 or more becomes 4 while 20 is kept, and a negative offset becomes 0.
        if (pageOffset >= totalItems + AppState.pageLimit) {
            pageOffset = (short) (totalItems - AppState.pageLimit);
        }
        if (pageOffset <= 0) {
            pageOffset = 0;
        }
    }

    /*
     * Creates a hidden placeholder item and a pending entry for each
     * given string; returns the number of entries.
     */
    private short loadItemsFromStrings(String[] items, short type) {
        // A line whose first id is "0" means an empty section; null or an empty array also give 0.
        if (items != null && items.length > 0) {
            if (items[0].equals("0")) {
                return 0;
            }
            // create a placeholder for each entry
            for (int i = 0; i < items.length; i++) {
                // Each id gets a pending entry that is not yet enabled. It also gets a dismissed
                // placeholder with that id and the section kind (0 bidding, 1 watching, 2 won, 3
                // lost). So counts and positions are known before the item data arrives.
                Setting setting = new Setting(items[i]);
                de.ixmevo.objects.Promotion item = new de.ixmevo.objects.Promotion();
                item.setImageData(
                        encodeTrue());
                item.setItemId(items[i]);
                item.setKind(type);
                item.dismiss();
                AppState.addOrUpdateItem(item);
                AppState.pendingItems.addElement(setting);
            }
            // The count includes every placeholder, and the section offsets are built from it.
            return (short) items.length;
        } else {
            return 0;
        }
    }

    /*
     * Marks the pending entries with the given id as loaded.
     */
    private static void markPendingLoaded(String title) {
        // Every entry whose value equals the id is enabled, so a repeated id is marked in all its
        // places.
        if (AppState.pendingItems == null) {
            return;
        } else if (AppState.pendingItems.isEmpty()) {
            return;
        }
        for (int i = 0; i < AppState.pendingItems.size(); i++) {
            if (((Setting) AppState.pendingItems.
                    elementAt(i)).getValue().
                    equals(title)) {
                ((Setting) AppState.pendingItems.
                        elementAt(i)).enable();
            }
        }
    }

    /*
     * Returns true if the indicated page
     * is loaded into application state
     */
    private static boolean isPageLoaded(short offset) {
        // state
        boolean loaded = true;
        // sanity checks
        if (AppState.pendingItems == null) {
            // With no pending entries nothing is known yet, so the page counts as not loaded and a
            // request follows.
            return false;
        } else if (AppState.pendingItems.isEmpty()) {
            return false;
        } else if (offset > AppState.pendingItems.size() || offset < 0) {
            // An offset below 0 or above the entry count counts as loaded, so no request is made;
            // an offset equal to the count also ends up true, with nothing to check.
            return true;
        }

        // Example: with 14 entries, pageLimit 10 and offset 10, the check covers entries 10 to 13.
        // Any entry not yet enabled by markPendingLoaded makes the page not loaded.
        int end = offset + AppState.pageLimit;
        if (end > AppState.pendingItems.size()) {
            end = AppState.pendingItems.size();
        }
        // loop through page items
        // and check if items are loaded
        for (int i = offset; i < end; i++) {
            if (!((Setting) AppState.pendingItems.
                    elementAt(i)).isEnabled()) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }
}
