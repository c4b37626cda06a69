/*
 * Shows a list of merchandising items as focusable rows, built either from items passed in the
 * constructor arguments or, otherwise, by loadData from a backend request. Each row's tab order is
 * itemIdBase plus the item's index, so the focus and action handlers can map a row back into
 * items, and openItem navigates according to the item's type. Before leaving for another slide,
 * the items are written back into args[3] and args is pushed on the screen stack. A screen built
 * again from those args therefore takes the preloaded path instead of requesting the list again.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;
import de.ixmevo.objects.MerchItem;

public final class MerchListScreen extends ItemScreen implements ComponentFocusListener {

    private String[] mainMenuLabels = {Messages.get("MENU_SEARCH_ON_EBAY"), Messages.get("MENU_GOTO"), Messages.get("MENU_SETTINGS"), Messages.get("MENU_HELP"), Messages.get("MENU_ABOUT"), Messages.get("MENU_EXIT")};
    private String[] gotoMenuLabels = {Messages.get("MENU_GOTO_HOTITEMS"), Messages.get("MENU_GOTO_SEARCH"), Messages.get("MENU_GOTO_MYEBAY"), Messages.get("MENU_GOTO_ALERTS")};
    private String listId = "";
    private MerchItem[] items = null;
    private Object[] args = null;
    /**
     * The offset keeps item row ids well above the menu ids (0 to 5 and 100 to 103) that
     * onComponentFocus handles, so any tab order of 50000 or more means an item row.
     */
    private int itemIdBase = 50000;


    /**
     * Expected args layout: [0] title String, [1] list id String, [2] return screen Integer, [3]
     * MerchItem array; shorter arrays leave the remaining defaults in place. A wrong element type
     * throws ClassCastException, and null args throws NullPointerException; both are swallowed,
     * keeping whatever fields were set before the failure.
     */
    public MerchListScreen(Object[] args) {
        super(Messages.get("TITLE_MERCH_LIST"), -1, false);
        // Header text used when args has no title.
        String screenTitle = "no";
        this.args = args;

        try {
            if (args.length >= 1) {
                screenTitle = (String)args[0];
            }
            if (args.length >= 2) {
                listId = (String)args[1];
            }
            if (args.length >= 3) {
                returnScreen = ((Integer)args[2]).intValue();
            }
            if (args.length >= 4) {
                items = (MerchItem[])args[3];
            }
        } catch (Exception e) {
            // NOP
        }

        setHeaderText(screenTitle);

        showChoiceMenu(optionsLabel, mainMenuLabels);
        showOptionRow(gotoMenuLabels, 1);
        setPendingAction(backLabel, AppState.ACTION_BACK);
        
        if (items != null) {
            // Merchandising item list has been detected, built options screen
            // from pre-loaded data.
            for (int i = 0; i < items.length; i++) {
                // With three preloaded items, the rows get ids 50000, 50001 and 50002.
                addItemRow(items[i], itemIdBase + i);
            }
        } else {
            // No preloaded items; display the screen and load the list
            midlet.requestSlideUpdate(this);
        }
    }

    public final void loadData() {
        String[] lines;
        int itemCount;

        // loaded is set in the finally block even when the request fails, so after one attempt,
        // successful or not, further calls return here without retrying.
        if (loaded) {
            // Canvas content is already loaded, return
            // immediately
            return;
        }

        // Re-set unload flag
        loadCancelled = false;

        try {
            // Fetch merchandising list from server

            // Show info alert
            showAlert(Messages.get("LOADING_MERCHLIST_TITLE"), Messages.get("LOADING_MERCHLIST_SUBTITLE"), Messages.get("LOADING_MERCHLIST_MESSAGE"), Messages.get("LOADING_MERCHLIST_INFO"), AppState.ICON_TYPE_LOADING, true);

            // Send http request
            startRequest(AppState.backendUrl + "getmerchlist.do?appID=" + AppState.appId + "&listid=" + listId + "&width=" + AppState.imageWidth);

            // Read http response
            lines = connection.readResponse();
            // Any non-zero status counts as failure; the ServiceException goes to handleError via
            // the catch below.
            if (connection.getStatus() != 0) {
                throw new ServiceException(connection.getStatus());
            }

            // Fetch max id from the last line
            updateAlertCount(Short.parseShort(lines[lines.length - 1]));

            // Parse items
            itemCount = lines.length - 1;
            items = new MerchItem[itemCount];

            for (int i = 0; i < itemCount; i++) {
                items[i] = new MerchItem(lines[i]);
            }

            // Add a row per item
            for (int i = 0; i < itemCount; i++) {
                addItemRow(items[i], itemIdBase + i);
            }

            // loadCancelled is set by onBack(4000) while the request runs. In that case the screen is
            // neither shown nor made current.
            if (!loadCancelled) {
                // These checks read loadCancelled after the request, so an onBack(4000) during the
                // request keeps this screen from being shown or becoming current.
                midlet.showScreen(this);
            }

            if (!loadCancelled) {
                EbayMain.currentScreen = this;
            }

            // Repaint screen
            if (!loadCancelled) repaintCanvas();
        } catch (Throwable th) {
            handleError(th);
        } finally {
            cancelRequest();
            
            // The finally block runs on success, error and cancellation alike, so the loading
            // indicator is always cleared.
            AppState.showLoading = false;
            
            
            // Set loaded flag
            loaded = true;

            cancelRequest();
        }

        return;
    }

    // Stores the loaded items in the screen arguments
    private void saveItemsToArgs() {
		// Writing happens only when args already has a fourth slot, so a screen opened with fewer
		// than four arguments keeps no items across navigation.
		if (items == null) return;
        if (args == null) return;
        if (args.length >= 4) {
            args[3] = items;
        }
	}

    /**
     * The single shared EbayMain.searchIcon widget is resized on every call and added to every
     * row. For example, a 30-pixel-wide image gives an icon width of 40, and with contentWidth 200
     * the label gets 160.
     */
    private void addItemRow(MerchItem item, int id){
        // Item preview image
        EbayMain.searchIcon.setWidth(EbayMain.searchIcon.getImage().getWidth() + 10);
        EbayMain.searchIcon.setHeight(EbayMain.searchIcon.getImage().getHeight() + 4);
        EbayMain.searchIcon.setAlignment(4);
        // Item icon
        int iconWidth = EbayMain.searchIcon.getWidth();
        int labelWidth = contentWidth - iconWidth;
        // Item description
        TextLabel label = new TextLabel(item.getTitle(), 0, -1, fontSmall, labelWidth);
        // New row
        FocusPanel row;
        row = new FocusPanel(contentWidth, -1, -1, 2);
        row.setFillColor(AppState.WHITE);
        row.setSelectedRoundedArc(20);
        row.setBorderColor(colorBorder);
        row.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
        row.setHighlightTextColor(AppState.WHITE);
        row.setFocusable(true);
        row.setListener(this);
        // This id is what onComponentFocus and onComponentAction later turn back into an index
        // into items.
        row.setTabOrder(id);
        row.setListener(this);

        row.add(EbayMain.searchIcon, AppState.ALIGN_LEFT);
        row.add(label, AppState.ALIGN_LEFT);
        
        // Add row
        addItemAt(row, margin, 10);
    }

    public final void onComponentFocus(Widget component) {
        // Tab orders 100 to 103 jump to slides 0 to 3, 5 asks to confirm exit, 2 to 4 leave with
        // an Integer 15 and a short code, and 0 opens the focused item row.
        switch (component.getTabOrder()) {
            case 100 :
                midlet.navigateToSlide(0, new Object[]{null});
                return;
            case 101 :
                midlet.navigateToSlide(1, new Object[]{null});
                return;
            case 102 :
                midlet.navigateToSlide(2, new Object[]{null});
                return;
            case 103 :
                midlet.navigateToSlide(3, new Object[]{null});
                return;
            case 5 :
                showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
                return;
            case 2 :
                // saveItemsToArgs must run before items is cleared, or there is nothing to save into
                // args.
                saveItemsToArgs();
                items = null;
                Object[] params = new Object[] {new Integer(15), new Short((short)0)};
                // Push current arguments on the screen stack
                EbayMain.screenStack.push(args);
                midlet.navigateToSlide(10, params);
                // returnSlide is set only for the slide 10 route and only after navigation was
                // requested.
                AppState.returnSlide = 1;
                return;
            case 3 :
                saveItemsToArgs();
                items = null;
                params = new Object[] {new Integer(15), new Short((short)1)};
                // Push current arguments on the screen stack
                EbayMain.screenStack.push(args);
                midlet.navigateToSlide(99, params);
                return;
            case 4 :
                saveItemsToArgs();
                items = null;
                params = new Object[] {new Integer(15), new Short((short)7)};
                // Push current arguments on the screen stack
                EbayMain.screenStack.push(args);
                midlet.navigateToSlide(99, params);
                return;
            case 1 :
                return;
            case 0 :
                Widget focused;
                if ((focused = focusedItem) != null) {
                    if (focused instanceof FocusPanel) {
                        // The panel's id is the item index plus itemIdBase
                        int tabOrder = focused.getTabOrder();
                        // Row tab order 50002 opens items[2]; smaller ids belong to other widgets
                        // and are ignored here.
                        if (tabOrder >= itemIdBase) {
                            if (items != null) {
                                openItem(tabOrder);
                            }
                        }
                        return;
                    }
                }
                break;
        }

        return;
    }


    public final void onBack(int action) {
    	// Action 4000 aborts an update that is in progress: the flag makes loadData skip showing
    	// the screen, and both the pending slide update and the request are dropped.
    	if (action == 4000) {
    		// Leave screen immediately
    		loadCancelled = true;
    		midlet.cancelSlideUpdate();
    		cancelRequest();
    		popScreen();
    		return;
    	}
		// For other actions the screen is popped only when items is null, as it is after
		// navigating away; otherwise the call has no effect.
		if (items == null) popScreen();
    }

    public final void keyPressed(int keyCode) {
        // While the overlay is active it receives every key, so list navigation is blocked until
        // it closes.
        if (overlay.isActive()) {
            overlay.keyPressed(keyCode);
        } else {
            super.keyPressed(keyCode);
        }
    }

    public final void onComponentAction(Widget component) {
        if (component == null) return;
        if (component.getTabOrder() == AppState.ACTION_BACK) {
            popScreen();
            return;
        } else {
        	int tabOrder;
        	// Item ids open the item only while items is still set; everything else below
        	// itemIdBase goes to the base class.
        	if ((tabOrder = component.getTabOrder()) >= itemIdBase) {
        		if (items != null) {
        			openItem(tabOrder);
        		}
        	} else {
        		super.onComponentAction(component);
        	}        	
        }
    }
    
    /**
     * tabOrder must be itemIdBase plus a valid index. Items with a null target, or a type other than 1
     * or 2, are ignored.
     */
    private void openItem(int tabOrder) {
        // Setting items to null after navigation makes both handlers ignore further row activation
        // until the list is restored from args or reloaded.
        if (items[tabOrder - itemIdBase].getTarget() != null) {
            if (items[tabOrder - itemIdBase].getType() == 1) {
                saveItemsToArgs();
                Object[] params = new Object[] {
                    items[tabOrder - itemIdBase].getTitle(), 
                    items[tabOrder - itemIdBase].getTarget(), 
                    new Integer(15)};
                EbayMain.screenStack.push(args);
                midlet.navigateToSlide(23, params);
                items = null;
            } else if (items[tabOrder - itemIdBase].getType() == 2) {
                saveItemsToArgs();
                // A new search: results cached from an earlier one must not be shown for it.
                resetSession();
                EbayMain.screenStack.push(args);
                // Type 2 passes the title, the target, 15 and the item's four details, while type
                // 1 above passes only the title, the target and 15.
                midlet.navigateToSlide(17, new Object[] {
                    items[tabOrder - itemIdBase].getTitle(), 
                    items[tabOrder - itemIdBase].getTarget(),
                    new Integer(15),
                    items[tabOrder - itemIdBase].getFirstDetail(),
                    items[tabOrder - itemIdBase].getSecondDetail(),
                    items[tabOrder - itemIdBase].getThirdDetail(),
                    items[tabOrder - itemIdBase].getFourthDetail()});
                items = null;
            }
        }
    }
}
