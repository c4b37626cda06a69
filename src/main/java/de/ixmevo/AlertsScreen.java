package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.BoundedLayout;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.SearchEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// ------------------------------------------------------------- ALERTS PAGE -----------------------------------------------------------//
/**
* The alerts screen, it lists the received alerts and the bookings.
*/
public final class AlertsScreen extends ItemScreen implements ComponentFocusListener {

    // --------------------------------------------- CONSTANTS SECTION ----------------------------------------------------------------//

    /** Defines the left menu. */
    private String optionMenu[] = { Messages.get("MENU_GET_ALERTS"),
                                    Messages.get("MENU_PRODUCT_ACTIONS"),
                                    Messages.get("MENU_CLEAR_ALERTS"),
                                    Messages.get("MENU_SETTINGS"),
                                    Messages.get("MENU_HELP"),
                                    Messages.get("MENU_ABOUT"),
                                    Messages.get("MENU_EXIT") };
    /** Defines the alert menu. */
    private String alertMenu[] = { Messages.get("MENU_OPEN"),
                                   Messages.get("MENU_HIDE"),
                                   Messages.get("MENU_STOP_ALERTS") };

    /** Start offset for product list window. */
    private int firstVisible = 0; // current view start
    /** Number of alert items showed. */
    private short alertCount = 0;
    /** Number of booking items showed. */
    private short bookingCount = 0;
    /** Number of total items showed. */
    private short totalCount = 0;
    /** End offset for alert item list window. */
    private short alertEndIndex = 0;
    /** End offset for booking item list window. */
    private short bookingEndIndex = 0;
    /** Start offset for alert item list window. */
    private short alertStartIndex = 0;
    /** Start offset for booking item list window. */
    private short bookingStartIndex = 0;

    /** Designate the origin screen mode. */
    private int screenMode = 2;

    /** Selected entry for alert stop. */
    private SearchEntry alertToStop = null;

    /** Selected entry for booking purchase. */
    private Promotion pendingBooking = null;

    // ---------------------------------------------- CONSTRUCTOR SECTION -------------------------------------------------------------//

    /**
    * Creates a new screen of type AlertsScreen.
    */
    public AlertsScreen() {

        // prologue
        super(Messages.get("TITLE_ALERTS"), 3, true);

        setBackgroundColor(AppState.WHITE);

        // reset to the state that this page be the only one screen
        EbayMain.screenStack.removeAllElements();
        setPendingAction("", AppState.ACTION_NONE);

        // stores the mode with which this page is called
        screenMode = 2;

        // load the alerts when a list is present and the user is known by PIN or by credentials
        if (AppState.alertCount > 0 && (AppState.pinSet && AppState.pin != null || AppState.username != null && AppState.password != null)) {
            screenMode = 0;
        }

        // register with the display
        midlet.requestSlideUpdate(this);
    }

    // --------------------------------------------------- OVERRIDE SECTION -----------------------------------------------------------//

    /**
    * Loads the screen data.
    */
    @Override
    public final void loadData() {

        // reset the service flag
        loadCancelled = false;

        try {

            // the screen is always the same
            showChoiceMenu(Messages.get("CMD_OPTIONS"), optionMenu);
            showOptionRow(alertMenu, 1);

            // action
            overlay.hideSubItem(1, 101);

            // create the alert and booking lists if not yet initialized
            if (AppState.receivedAlerts == null) {
                AppState.receivedAlerts = new Vector(0, 1);
            }
            if (AppState.bookedAlerts == null) {
                AppState.bookedAlerts = new Vector(0, 1);
            }

            // load according to the screen mode
            switch (screenMode) {

                case 0: {

                    // re-init to starting window after login
                    firstVisible = 0;

                    // load the alerts from the service
                    loadAlerts();

                    alertCount = (short) AppState.receivedAlerts.size();
                    bookingCount = (short) AppState.bookedAlerts.size();
                    totalCount = (short) (alertCount + bookingCount);

                    setWindow((short) firstVisible);

                    removeSameType(new BoundedLayout(0, 0, 0));
                }
                break;

                case 1: {

                    // stops the selected alert
                    if (alertToStop != null) {
                        stopAlert();
                    }

                    // unsubscribe the selected watched booking
                    if (pendingBooking != null) {
                        unsubscribeAlert(pendingBooking, true);
                        pendingBooking = null;
                    }

                    alertCount = (short) AppState.receivedAlerts.size();
                    bookingCount = (short) AppState.bookedAlerts.size();
                    totalCount = (short) (alertCount + bookingCount);

                    setWindow((short) firstVisible);

                    removeSameType(new BoundedLayout(0, 0, 0));
                }
                break;

                case 2: {

                    // show the current lists
                    alertCount = (short) AppState.receivedAlerts.size();
                    bookingCount = (short) AppState.bookedAlerts.size();
                    totalCount = (short) (alertCount + bookingCount);

                    setWindow((short) firstVisible);

                    removeSameType(new BoundedLayout(0, 0, 0));
                }
                break;

                case 3: {

                    // show message
                    AppState.returnSlide = 3;
                    lastArgs = new Object[] { null, null };
                    showPinOffer(Messages.get("TEXT_REGISTER_PIN"));

                    setWindow((short) firstVisible);

                    return;
                }
            }

            // active or not the alerts menu
            if (AppState.receivedAlerts == null || AppState.bookedAlerts == null || AppState.receivedAlerts.size() == 0 && AppState.bookedAlerts.size() == 0) {
                overlay.removeSubMenu(1);
                overlay.hideItem(1);
            }

            // show the received alerts
            showReceivedAlerts();

            // show the bookings
            showBookings();

            // show the view area
            if (screenMode != 1) {

                // update page with latest state object
                EbayMain.currentScreen = this;

                // show this screen
                midlet.showScreen(this);
            }
        }
        catch (Throwable ex) {

            // handle exception
            handleError(ex);
        }
        finally {

            // reset the service flags
            cancelRequest();

            // the page is now usable
            AppState.showLoading = false;
            loaded = true;
            pendingReload = false;
        }
    }

    /**
    * Show the received alerts section.
    */
    private void showReceivedAlerts() {

        // section title for the received alerts
        buildInfoRow(Messages.get("TEXT_MY_RECEIVED_ALERTS"));

        // if not empty list
        if (AppState.receivedAlerts != null) {

            // if empty list
            if (AppState.receivedAlerts.isEmpty()) {
                overlay.removeItem(2);
                showNoAlerts();
            }
            // if really not empty list
            else if (AppState.receivedAlerts.size() > 0) {

                // show the selected group of objects in activity area screen
                for (int ia = alertEndIndex; ia > alertStartIndex; ia--) {
                    addAlert((SearchEntry) AppState.receivedAlerts.elementAt(ia - 1));
                }
            }

            // else no alerts from the list
            else {
                overlay.removeItem(2);
                showNoAlerts();
            }
        }

        // else no alerts
        else {
            overlay.removeItem(2);
            showNoAlerts();
        }
    }

    /**
    * Show the no-alert notification.
    */
    private void showNoAlerts() {

        // create container layout
        BoundedLayout itemLay = new BoundedLayout(contentWidth, -1, AppState.WHITE);
        FocusPanel prodPanel = new FocusPanel(1);

        // create the text lab
        TextLabel itemLab = new TextLabel(Messages.get("TEXT_ALERTS_NO_ALERTS"), 0, AppState.WHITE, fontNormal, contentWidth);
        itemLab.setAlignment(2);
        prodPanel.add(itemLab, 1);

        // add this prod content
        itemLay.addItem(prodPanel);
        itemLay.setFocusable(false);

        // add to the screen
        addItemAt(itemLay, margin, 5);
    }

    /**
    * Show a notification message.
    * @param p_message the message key of the notification
    */
    private void showMessage(String p_message) {

        // create container layout
        BoundedLayout itemLay = new BoundedLayout(contentWidth, -1, AppState.WHITE);
        FocusPanel prodPanel = new FocusPanel(1);

        // create the message
        TextLabel itemLab = new TextLabel(Messages.get(p_message), 0, AppState.WHITE, fontNormal, contentWidth);

        // align and append in the current row
        itemLab.setAlignment(2);
        prodPanel.add(itemLab, 1);

        // add this prod content
        itemLay.addItem(prodPanel);

        // add to the screen
        addItemAt(itemLay, margin, 5);
    }

    /**
    * Show my bookings.
    */
    private void showBookings() throws Throwable {

        // section title for the bookings
        buildInfoRow(Messages.get("TEXT_MY_BOOKINGS"));

        // set when at least one booking was found
        boolean found = false;

        // no list at all
        if (AppState.bookedAlerts == null) {
            showMessage("TEXT_NO_ITEMS");
            return;
        }

        // if empty list
        else if (AppState.bookedAlerts.isEmpty()) {
            showMessage("TEXT_NO_ITEMS");
            return;
        }

        // else not empty list
        else if (AppState.bookedAlerts.size() > 0) {

            // show the selected group of objects in activity area screen.
            for (int ia = bookingEndIndex; ia > bookingStartIndex; ia--) {

                // grab the next item reference
                Entry alertEntry = (Entry) AppState.bookedAlerts.elementAt(ia - 1);

                // lookup details
                Promotion promo = AppState.findWatchedItem(alertEntry.getName());
                if (promo != null) {
                    if (!promo.isDismissed()) {
                        addItemCard(promo, true);
                    }
                    found = true;
                }
            }
        }

        if (!found) {
            showMessage("TEXT_NO_ITEMS");
        }
    }

    /**
    * Utility to show one alert, called internally.
    * @param p_entry a search entry of the alert
    */
    private void addAlert(SearchEntry p_entry) {

        // skip all seen alerts
        if (p_entry.getSeen()) {
            return;
        }
        // define the current text width
        int remWidth = 0;
        int imageWidth = EbayMain.alertIcon.getWidth();

        // remaining text width (- image width, - gap)
        remWidth = contentWidth - imageWidth - 10;

        // create the strings
        TextLabel categoryLabel = new TextLabel(p_entry.getCategoryName(), colorBorder, -1, BaseScreen.fontBold, remWidth);
        String[] labelLines = TextLabel.wrapText(p_entry.getLabel(), BaseScreen.fontNormal, remWidth - 5);

        // cap the label lines
        if (labelLines.length > 2) {
            String firstLines[] = new String[2];
            firstLines[0] = labelLines[0];
            firstLines[1] = labelLines[1];
            labelLines = firstLines;
        }
        TextLabel textLabel = new TextLabel(labelLines, 0, -1, BaseScreen.fontNormal, remWidth);

        // determine the current price
        String bidPrice = p_entry.getPriceText();
        TextLabel priceLabel = new TextLabel(bidPrice, 192784672, -1, BaseScreen.fontBold, remWidth);

        // strings
        TextLabel shippingLabel;
        if (!p_entry.getDetails().equals("") && !p_entry.getDetails().equals("-")) {
            shippingLabel = new TextLabel(" + " + p_entry.getDetails() + " S&H", 0, -1, BaseScreen.fontNormal, remWidth);
        } else {
            shippingLabel = new TextLabel("", 0, -1, BaseScreen.fontNormal, remWidth);
        }

        // time left, formatted from the split link value
        String timeLeft = AppState.formatTimeLeft(HttpRequest.split(p_entry.getLinkUrl(), '-'));
        TextLabel timeLeftLabel = null;

        // only shown when a time left is known
        if (timeLeft != null) {
            timeLeftLabel = new TextLabel(timeLeft, 0, -1, BaseScreen.fontNormal, remWidth - 5);
        }

        // total height of the text rows
        int totalHeight = categoryLabel.getHeight() + textLabel.getHeight() + priceLabel.getHeight() + (timeLeftLabel != null ? timeLeftLabel.getHeight() : 0);

        // layout dimension is fixed
        FocusPanel imagePanel = new FocusPanel(imageWidth, totalHeight, -1, 1);
        imagePanel.add(EbayMain.alertIcon, 3, 1);

        ItemPanel itemPanel = new ItemPanel(imageWidth, totalHeight, -1);
        itemPanel.addItem(imagePanel);

        // create a vertical focus layout for the headline text
        FocusPanel categoryBox = new FocusPanel(1);
        categoryBox.add(categoryLabel, 1);

        // create a vertical focus layout for the label text
        FocusPanel textBox = new FocusPanel(1);
        textBox.add(textLabel, 1);

        // create a focus layout for the price and the shipping costs
        FocusPanel priceBox = new FocusPanel(2);
        priceBox.add(priceLabel, 1);
        priceBox.add(shippingLabel, 1);

        // create a vertical focus layout for time left
        FocusPanel timeLeftBox = null;
        if (timeLeftLabel != null) {
            timeLeftBox = new FocusPanel(1);
            timeLeftBox.add(timeLeftLabel, 1);
        }
        ItemPanel textPanel = new ItemPanel(remWidth, -1, -1);
        textPanel.addItem(categoryBox);
        textPanel.addItem(textBox);
        textPanel.addItem(priceBox);
        if (timeLeftBox != null) {
            textPanel.addItem(timeLeftBox);
        }

        // main container
        FocusPanel mainPanel = new FocusPanel(3);
        mainPanel.add(itemPanel, 1);
        mainPanel.add(new ItemPanel(10, -1, -1), 1);
        mainPanel.add(textPanel, 1);
        BoundedLayout itemLay = new BoundedLayout(contentWidth, -1, AppState.WHITE);

        // all operations are to be performed just before the layout is added to a container
        itemLay.setFillColor(AppState.WHITE);
        itemLay.setSelectedRoundedArc(20);
        itemLay.setBorderColor(colorTitle);
        itemLay.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
        itemLay.addItem(mainPanel);
        itemLay.setFocusable(true);

        // set the item label
        itemLay.setLabel(p_entry.getName());
        itemLay.setListener(this);
        itemLay.setUserData(p_entry);

        // add to the screen
        addItemAt(itemLay, margin, 10);
    }

    // -------------------------------------------- PRIVATE METHODS SECTION -----------------------------------------------------------//

    /**
    * Loads the alerts from the service and stores the returned timeout.
    */
    private void loadAlerts() throws Throwable {

        // update the status line
        showAlert(Messages.get("LOADING_ALERTS_TITLE"), Messages.get("LOADING_ALERTS_SUBTITLE"), Messages.get("LOADING_ALERTS_MESSAGE"), Messages.get("LOADING_ALERTS_INFO"), AppState.ICON_TYPE_LOADING, true);
        if (loadCancelled) {
            throw new Exception();
        }

        // form the query by use of the current session parameters
        String queryURL = AppState.backendUrl
                        + "getalerts.do?" // command
                        + "appID=" + AppState.appId
                        + "&pin=" + (AppState.pin == null ? "0" : AppState.pin)
                        + "&username=" + (AppState.username == null ? "0" : HttpRequest.encode(AppState.username))
                        + "&password=" + (AppState.password == null ? "0" : HttpRequest.encode(AppState.password))
                        + "&page=1"
                        + "&alertlimit=" + AppState.alertLimit;

        // call the server, the connection could fail in case of bad connectivity
        startRequest(queryURL);
        if (loadCancelled) {
            throw new Exception();
        }

        // initial parameters
        String list[] = null;
        int entryCount = 0;

        // read the response lines
        list = connection.readResponse();
        if (loadCancelled) {
            throw new Exception();
        }

        // no errors
        if (connection.getStatus() == 0) {

            entryCount = list.length - 1;

            // the last line holds the timeout, store it
            AppState.pollSeconds = Integer.parseInt(list[list.length - 1]);
            openStore();
            ByteArrayOutputStream store_byteArray = recordStore.createStream((byte) 9);
            DataOutputStream store_dataOutput = new DataOutputStream(store_byteArray);
            store_dataOutput.writeInt(AppState.pollSeconds);
            store_dataOutput.flush();
            store_byteArray.flush();

            // store record
            recordStore.saveRecord(store_byteArray.toByteArray(), (byte) 9);

            // close the streams
            store_dataOutput.close();
            store_byteArray.close();
            closeStore();

            // reset the alert count
            AppState.alertCount = 0;

            // create one entry per line
            for (int i = 0;i < entryCount;i++) {

                // create the item entry object
                SearchEntry alert = new SearchEntry(list[i]);
                AppState.receivedAlerts.addElement(alert);
            }
        } else {
            // throw a service exception
            throw new ServiceException(connection.getStatus());
        }
    }

    /**
    * Utility to stop the selected alert.
    */
    private void stopAlert() throws Throwable {

        // evaluate selection
        if (alertToStop == null) {
            return;
        }

        // update the status line
        showAlert(Messages.get("LOADING_STOP_ALERT_TITLE"), Messages.get("LOADING_STOP_ALERT_SUBTITLE"), Messages.get("LOADING_STOP_ALERT_MESSAGE") + " \"" + alertToStop.getLabel() + "\"", Messages.get("LOADING_STOP_ALERT_INFO"), AppState.ICON_TYPE_LOADING, true);
        if (loadCancelled) {
            throw new Exception();
        }

        // form the query by use of the current session parameters
        String queryURL = AppState.backendUrl
                        + "alertunsubscribe.do?" // command
                        + "appID=" + AppState.appId
                        + "&pin=" + (AppState.pin == null ? "0" : AppState.pin)
                        + "&username=" + (AppState.username == null ? "0" : HttpRequest.encode(AppState.username))
                        + "&password=" + (AppState.password == null ? "0" : HttpRequest.encode(AppState.password))
                        + "&itemid=" + alertToStop.getName();

        // call the server, the connection could fail in case of bad connectivity
        startRequest(queryURL);

        // read the response
        connection.readResponse();

        // no errors
        if (connection.getStatus() == 0) {

            // update the status line
            showAlert(Messages.get("LOADING_ALERTS_STOPPED_TITLE"), Messages.get("LOADING_ALERTS_STOPPED_SUBTITLE"), Messages.get("LOADING_ALERTS_STOPPED_MESSAGE"), Messages.get("LOADING_ALERTS_STOPPED_INFO"), AppState.ICON_TYPE_SUCCESS, true);

            // remove from lists
            AppState.receivedAlerts.removeElement(alertToStop);
            AppState.removeFavorite(alertToStop.getName());
            saveBookedAlerts();

            // reset pending item
            alertToStop = null;
        } else {
            // throw a service exception
            throw new ServiceException(connection.getStatus());
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------//
    /**
    * Defines the action that are fired to any component when the user take an event.
    * @param p_source listener param, the subject which this method is applied
    */
    public final void onComponentAction(Widget p_source) {

        // is the source a list row layout
        if (p_source instanceof BoundedLayout) {
            try {

                // the generic object associate with this panel
                Object userObject = p_source.getUserData();

                // two object types are possible, an alert and a booking
                if (userObject instanceof SearchEntry) {

                    // show the item details page
                    SearchEntry alert = (SearchEntry) userObject;
                    EbayMain.screenStack.push(new Object[] { null, null });
                    midlet.navigateToSlide(23, new Object[] { alert.getLabel(),
                                                              alert.getName(),
                                                              new Integer(3) });
                }

                // bookings open their details too
                if (userObject instanceof Promotion) {

                    // retrieve the promo object
                    Promotion promotion = (Promotion) userObject;
                    EbayMain.screenStack.push(new Object[] { null, null });
                    midlet.navigateToSlide(23, new Object[] { promotion.getItemTitle(),
                                                              promotion.getItemId(),
                                                              new Integer(3) });
                }
            }
            catch (Exception ex) {
            }
        }

        // base class processing
        else {
            super.onComponentAction(p_source);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------//
    /**
    * Notifies that a key have been pressed.
    * @param key_code the code that identify the event fired
    */
    public final void keyPressed(int key_code) {

        // just return while still loading
        if (!loaded) {
            return;
        }

        // intercept with menu
        if (overlay.isActive()) {
            overlay.keyPressed(key_code);
            return;
        }
        super.keyPressed(key_code);
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------//
    /**
    * Defines a generic event action, it is an implementation of a onchange listener method.
    * @param p_source listener param, the subject which this method is applied
    */
    public final void onComponentFocus(Widget p_source) {

        // sanity control
        if (p_source == null) {
            return;
        }

        // the tab order selects the action
        int tabOrder = p_source.getTabOrder();

        // determine from the current tab order, the action to perform
        switch (tabOrder) {

            // login to service
            case 0: {

                // preliminar login
                screenMode = 0;

                // preliminar operation to call the service and retrieve a working session
                if (AppState.pinSet) {

                    // is there a selected PIN number?
                    if (AppState.pin == null) {
                        saveSoftKeyTexts();
                        showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"), EbayMain.lockIcon);
                        return;
                    } else {
                        exitLoginMode();
                    }

                    return;
                }

                // if logged or register just recalls the service
                else if (AppState.username != null && AppState.password != null) {

                    // set destination and call service
                    exitLoginMode();
                    return;
                }

                // else with a registration action
                AppState.loginAction = -10;
                saveSoftKeyTexts();
                showLoginDialog(0, EbayMain.lockIcon);
            }
            break;

            // the alerts specific menu
            case 1: {
            }
            break;

            // clear all
            case 2: {

                // clear action
                if (AppState.receivedAlerts != null) {
                    AppState.receivedAlerts.removeAllElements();
                }

                // show the current lists again
                screenMode = 2;

                // reset
                resetState();
            }
            break;

            // settings
            case 3: {
                Object mainParams[] = new Object[] { null, null };
                EbayMain.screenStack.push(mainParams);
                midlet.navigateToSlide(10, new Object[] { new Integer(3),
                                                          new Short((short) 0) });
                AppState.returnSlide = 3;
            }
            break;

            // help
            case 4: {
                Object mainParams[] = new Object[] { null, null };
                EbayMain.screenStack.push(mainParams);
                midlet.navigateToSlide(99, new Object[] { new Integer(3), new Short(AppState.HELP_ALERTS) });
            }
            break;

            // about
            case 5: {
                Object mainParams[] = new Object[] { null, null };
                EbayMain.screenStack.push(mainParams);
                midlet.navigateToSlide(99, new Object[] { new Integer(3), new Short(AppState.HELP_ABOUT) });
            }
            break;

            // exit
            case 6: {

                // show the dialog
                showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
            }
            break;

            // open the focused entry
            case 100: {

                // get the current item that have the focus
                Object userObject = focusedItem.getUserData();

                // object present for this entry
                if (userObject != null) {
                    try {

                        // how to process each of both
                        if (userObject instanceof SearchEntry) {

                            // the main item
                            SearchEntry alert = (SearchEntry) userObject;
                            EbayMain.screenStack.push(new Object[] { null, null });
                            midlet.navigateToSlide(23, new Object[] { alert.getLabel(),
                                                                      alert.getName(),
                                                                      new Integer(3) });
                        }

                        // bookings open their details too
                        if (userObject instanceof Promotion) {

                            // retrieve the promo object
                            Promotion promotion = (Promotion) userObject;
                            EbayMain.screenStack.push(new Object[] { null, null });
                            midlet.navigateToSlide(23, new Object[] { promotion.getItemTitle(),
                                                                      promotion.getItemId(),
                                                                      new Integer(3) });
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            }
            break;

            // hide the focused alert
            case 101: {

                // get the current item that have the focus
                Object userObject = focusedItem.getUserData();

                // object present for this entry
                if (userObject != null) {
                    try {

                        // the main item
                        if (userObject instanceof SearchEntry) {

                            // the main item
                            SearchEntry alert = (SearchEntry) userObject;
                            alert.markSeen();
                        }

                        // alert has been viewed, reset the display screen
                        screenMode = 0;
                        setSelectedItem(null);
                        resetState();
                    }
                    catch (Exception ex) {
                    }
                }
            }
            break;

            // handle links for stop subscribe to alert
            case 102: {

                // get the current item that have the focus
                Object userObject = focusedItem.getUserData();

                // object present for this entry
                if (userObject != null) {
                    try {

                        // the main item
                        if (userObject instanceof SearchEntry) {

                            // the main item
                            alertToStop = (SearchEntry) userObject;
                        }

                        // a booking to unsubscribe
                        if (userObject instanceof Promotion) {

                            // retrieve the promo object
                            pendingBooking = (Promotion) userObject;
                        }

                        // stop mode
                        screenMode = 1;

                        // login by PIN when enabled
                        if (AppState.pinSet) {

                            // is there a selected PIN number?
                            if (AppState.pin == null) {
                                saveSoftKeyTexts();
                                showPinDialog(Messages.get("TEXT_LOGIN_MSG_PIN"), EbayMain.lockIcon);
                                return;
                            } else {
                                exitLoginMode();
                            }

                            return;
                        }

                        // if logged no login but works with session data
                        else if (AppState.username != null && AppState.password != null) {

                            // no user login
                            exitLoginMode();
                            return;
                        }

                        // else with a registration action
                        AppState.loginAction = -10;
                        saveSoftKeyTexts();
                        showLoginDialog(0, EbayMain.lockIcon);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
    * Size the visible window to desired size.
    * @param desired the desired visible window start
    */
    private void setWindow(short desired) {

        // reset visible window size
        alertStartIndex = 0;
        bookingStartIndex = 0;
        alertEndIndex = 0;
        bookingEndIndex = 0;

        // if operating on all items
        if (AppState.alertLimit >= totalCount) {

            // flag showing visible window
            alertStartIndex = 0;
            bookingStartIndex = 0;
            alertEndIndex = alertCount;
            bookingEndIndex = bookingCount;

            return;
        } else {

            // remaining count
            short remaining = AppState.alertLimit;
            short start = desired;
            int alertRest = alertCount - start;

            // boundary control
            start = start <= 0 ? 0 : start;
            boolean alertsFillWindow = false;

            // alerts will fill the screen alone
            if (alertRest > 0 && remaining > 0) {
                if (alertRest > remaining) {
                    alertStartIndex = start;
                    alertEndIndex = (short) (start + remaining);
                    alertsFillWindow = true;
                } else {
                    alertStartIndex = start;
                    alertEndIndex = (short) (start + alertRest);
                    remaining -= alertRest;
                }
            }

            // start of the bookings
            int bookingStart = start - alertCount;
            if (bookingStart <= 0) {
                bookingStart = 0;
            }

            // bookings will fill the screen alone or with alerts
            int bookingRest = bookingCount - bookingStart;
            if (bookingRest > 0 && !alertsFillWindow && remaining > 0) {
                if (bookingRest > remaining) {
                    bookingEndIndex = (short) (bookingStart + remaining);
                    return;
                }
                bookingEndIndex = (short) (bookingStart + bookingRest);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------//
    /**
    * Signals the back command from UI; the value 4000 cancels the running request.
    * @param index the option index
    */
    public final void onBack(int index) {

        // see if this is a cancel command
        if (index == HttpRequest.CANCEL) {

            // service canceled back mode
            loadCancelled = true;

            // stop the display connection
            midlet.cancelSlideUpdate();

            // cancel the request if any
            cancelRequest();
        }

        // base class processing
        super.onBack(0);
    }
    
    public final void exitLoginMode() {
        super.exitLoginMode();
        
        // apply to current screen
        resetState();
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------//

}
