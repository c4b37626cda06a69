package de.ixmevo.misc;

import de.dranorex.gui.TextInputField;
import de.ixmevo.BaseScreen;
import de.ixmevo.Messages;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.Setting;

import java.util.Vector;

/**
 * The global application state.
 */
public final class AppState implements Runnable {

    /** What the login dialog is for (0 create, 1/2 alert, 4 bid, 5 buy ...); picks its soft key label. */
    public static short loginAction = 0;

    /** The reference to the UI main controller. */
    private BaseScreen appController;

    /** The current thread state flag. */
    private int threadState;

    /** The focused row of the search results, restored when the results show again. */
    public static int selectedResultRow = 0;

    /** Set when the JAD property "iconset" is "1": the big icons are loaded. */
    public static boolean bigIcons = false;

    /** The best list image width of the display (at least 15% of the screen), sent as width=. */
    public static int iconWidth = 20;

    /** The path to query for bigger icons. */
    public static String bigIconPath = "/iconsbig/";

    /** The path to query for smaller icons. */
    public static String smallIconPath = "/iconssmall/";

    /** The path to query for bigger symbols. */
    public static String bigSymbolPath = "/symbbig/";

    /** The path to query for smaller symbols. */
    public static String smallSymbolPath = "/symbsmall/";

    /** Set when the JAD property "symbset" is "1": the big symbols are loaded. */
    public static boolean bigSymbols = false;

    /** Set once a user name and password are entered; cleared when the service refuses them. */
    public static boolean loggedIn = false;

    /** 90% of the screen width, sent as width= for the merchandise list images. */
    public static int imageWidth = 0;

    /** The maximum number of cached items while offline. */
    public static int maxItems = 50;

    /** Reminder interval: Limit the number of min. of items that are collected. */
    public static int itemLimit = maxItems;

    /** The JAD property "iconset"; "1" selects the big icons. */
    public static String iconSet = null;

    /** The JAD property "symbset"; "1" selects the big symbols. */
    public static String symbolSet = null;

    /** Sent as helptype= with the help text requests. */
    public static String helpType = "normal";

    /** True while no app id is stored: the settings screen then runs the registration. */
    public static boolean isFirstRun = true;
    
    /** Set while a PIN is being created (PIN dialog to register.do). */
    public static boolean creatingPin = false;

    /** The vendor specific left soft key code (platform specific). */
    public static int leftSoftKey = -6;

    /** The vendor specific right soft key code (platform specific). */
    public static int rightSoftKey = -7;

    /** The vendor specific fire key code (platform specific). */
    public static int fireKey = -8;

    /** The vendor specific clear key code (platform specific). */
    public static int clearKey = -46;

    /** The vendor specific client platform (platform specific). */
    public static String handsetModel = "nokia";

    /** The default API level. */
    public static String apiLevel = "1";

    /** The JAD property "vodafone"; "1" shows the operator's splash text and Getting Started note. */
    public static String vodafone = "0";

    /** The font size. */
    public static int fontSize = 8;

    /** When set, the canvas paints the loading indicator. */
    public static boolean showLoading = false;
    
    /** The download URL of an offered update, opened after the update reset. */
    public static String updateUrl = "http://server.example";

    /** When set, an update that is not forced also clears the local records. */
    public static boolean clearOnUpdate = false;

    /** The answer to the update offer (1 later, 2 never), stored in record 11. */
    public static int updateChoice = 0;

    /** The server version last offered as an update, stored in record 11. */
    public static String offeredVersion = "00.00.00";

    /** The MIDlet-Version, sent as version= and shown in About. */
    public static String appVersion = "00.00.00";

    /** Premium mode. */
    public static boolean isPremium = false;

    /** The application id from startup.do, stored in record 8 and sent as appid=. */
    public static String appId = null;

    /** The PIN. */
    public static String pin = null;

    /** The login user name, sent as username=. */
    public static String username = null;

    /** The login password, sent as password=. */
    public static String password = null;

    /** Set once the hint to register a PIN was shown; stored in record 7. */
    public static boolean pinHintShown = false;

    /** The index of the current language in LocaleData, sent as language=. */
    public static int localeIndex = -1;

    /** The currently selected locale. */
    public static String locale = "en_US";

    /** The locales of the JAD property "locales". */
    public static String[] locales = null;

    /** The sound setting: the alert tones play only when it is set. */
    public static boolean soundOn = false;

    /** The picture download setting, sent as bandwidth= to startup.do. */
    public static boolean pictureDownload = false;

    /** Clear screen flag. */
    public static boolean isCleared = false;

    /** The connection speed setting (0 GPRS, 1 UMTS, 2 HSDPA); picks the number of pictures. */
    public static short bandwidth = 0;

    /** The chosen country site (ids -23014..-23020), sent as platform=. */
    public static short siteId = -23016;

    /** The currency format (if needed). */
    public static String currency = "USD";

    /** The distribution name. */
    public static String distribution = null;

    /** The partner code. */
    public static String partner = "212";

    /** The highest new-alert count from the poll, shown in the title bar. */
    public static short alertCount = 0;

    /** The alerts received from getalerts.do. */
    public static Vector receivedAlerts = new Vector(0, 1);

    /** The booked alerts (Entry), stored in record 12. */
    public static Vector bookedAlerts = new Vector(0, 1);

    /** The watchlist items. */
    public static Vector watchlist = new Vector(0, 1);

    /** Loaded bid items. */
    public static Vector bidItems = new Vector(0, 1);

    /** The won items of my account, stored in record 13. */
    public static Vector wonItems = new Vector(0, 1);

    /** The items of my account that were not won, stored in record 14. */
    public static Vector lostItems = new Vector(0, 1);

    /** The cached pending items. */
    public static Vector pendingItems = new Vector(0, 1);

    /** The rows of the current search results page. */
    public static Promotion[] searchResults = null;

    /** The number of items in the bidding section of my account. */
    public static short biddingCount = 0;

    /** The number of items in the watching section of my account. */
    public static short watchingCount = 0;

    /** The number of items in the won section of my account. */
    public static short wonCount = 0;

    /** The number of items in the not-won section of my account. */
    public static short lostCount = 0;

    /** The input mode every text input field starts in. */
    public static int defaultInputMode = TextInputField.MODE_LOWER;

    /** Set once the my account lists were read back from the record store. */
    public static boolean myAccountRestored = false;

    /** True when the unsaved language choice differs from the current language. */
    public static boolean localeChanged = false;

    /** Set while a screen runs a request; the alert poll skips while it is set. */
    public static boolean requestRunning = false;

    /** The page number of the stored search results. */
    public static int resultsPage = 0;

    /** True when the unsaved site choice differs from the saved site. */
    public static boolean siteChanged = false;

    /** The minimum price of the advanced search, sent as minprice=. */
    public static String minPrice = "0";

    /** The maximum price of the advanced search, sent as maxprice=. */
    public static String maxPrice = "0";

    /** True when the unsaved picture download choice differs from the saved one. */
    public static boolean pictureDownloadChanged = false;

    /** The PIN typed in the PIN dialog, sent to register.do and then taken as the PIN. */
    public static String newPin = null;

    /** The checked sort option of the advanced search, sent as sortby=. */
    public static short sortBy = 4;

    /** The checked show-only option of the advanced search, sent as showonly=. */
    public static short showOnly = 2;

    /** The ends-in value of the advanced search, sent as endsin=. */
    public static String endsIn = "0";

    /** The unsaved site choice, -1 for none. */
    public static short pendingSiteId = -1;

    /** The slide the settings return to. */
    public static int returnSlide = 0;

    /** The unsaved language choice, -1 for none. */
    public static int pendingLocaleIndex = -1;

    /** The unsaved picture download choice (1 yes, 0 no), -1 for none. */
    public static short pendingPictureDownload = -1;

    /** The base URL of the backend. */
    public static String backendUrl = null;

    /** Sent as alertlimit= and caps the alert rows shown. */
    public static short alertLimit = 40;

    /** Number of columns in the touch-view mode. */
    public static short columns = 4;

    /** Sent as limit= with searches and keyword requests; a full page has a next page. */
    public static short resultLimit = 15;

    /** The default limit while collecting items/paging. */
    public static short pageLimit = 20;

    /** The maximum number of cached items. */
    public static short maxCached = 100;

    /** The alert poll interval in seconds, stored in record 9. */
    public static int pollSeconds = 10 * 60;

    /** When the my account lists were last loaded; shown as their age. */
    public static long myAccountLoadTime = 0;

    /** The general puropose synchronization locker. */
    public static Object lock = new Object();

    /** Help pages (gettext.do text ids), in the order of HelpScreen's helpTitles. */
    public static final short HELP_HOT_ITEM = 0;
    public static final short HELP_HOT_LIST = 1;
    public static final short HELP_FIND_IT = 2;
    public static final short HELP_SR = 3;
    public static final short HELP_ITEM_DETAIL = 4;
    public static final short HELP_MY_EBAY = 5;
    public static final short HELP_ALERTS = 6;
    /** The About page, built locally by HelpScreen. */
    public static final short HELP_ABOUT = 7;
    /** The Getting Started text. */
    public static final short HELP_GETTING_STARTED = 8;

    /** Icons of the progress/message screen; the values are the alert severities. */
    public static final int ICON_TYPE_NONE = 0;
    public static final int ICON_TYPE_ERROR = 1;
    public static final int ICON_TYPE_SUCCESS = 2;
    public static final int ICON_TYPE_SMILIE = 3;
    public static final int ICON_TYPE_LOADING = 5;

    /** Action id of the soft key action (the back/OK action, -3 as in the other screens). */
    public static final int ACTION_BACK = -3;
    /** Action id for "no action" (ItemScreen ignores -2). */
    public static final int ACTION_NONE = -2;
    /** Value passed to onBack() when a message screen is closed (anything but the cancel 4000). */
    public static final int ON_ERROR = 0;

    /** Colours. */
    public static final int WHITE = 0xFFFFFF;
    public static final int GRAY = 0x808080;
    /** Fully transparent (alpha 0); used where the widgets take 0 for "none". */
    public static final int TRANSLUCENT = 0;

    /** Alignments of TextLabel / FocusPanel.add: 1 left, 2 centre, 3 right. */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 3;
    /** Centred, as the message and About pages lay out their content. */
    public static final int ALIGN_CENTER = 2;

    /** The JAD property "usecmd" (trimmed, lower case). */
    public static String useCmd = null;

    /** Key code of the middle soft key (selects like FIRE). */
    public static int middleSoftKey = -5;

    /** True once a PIN is registered with the service. */
    public static boolean pinSet = false;

    /** Cleared when the user declines to set a PIN. */
    public static boolean pinPromptActive = false;

    /** The popular keywords (record 10 / getPopularKeywords.do), null until loaded. */
    public static String[] popularKeywords = null;

    /**
     * Creates the loader of the given screen, see run.
     *
     * @param controller The screen whose data is loaded.
     */
    public AppState(final BaseScreen controller) {
        appController = controller;
    }

    /**
     * Sets up initial env.
     */
    public static void reset() {
        appId = "1";

        pin = null;
        pinSet = false;
        newPin = null;
        username = null;
        password = null;
        localeIndex = -1;
        locale = "en_US";
        soundOn = false;
        pictureDownload = false;
        pinHintShown = false;
        myAccountRestored = false;
        isCleared = false;
        loggedIn = false;
        biddingCount = 0;
        lostCount = 0;
        watchingCount = 0;
        wonCount = 0;
        siteId = -23016;
        alertCount = 0;
        myAccountLoadTime = -1;

        pendingItems.removeAllElements();
        receivedAlerts.removeAllElements();
        bookedAlerts.removeAllElements();
        watchlist.removeAllElements();
        bidItems.removeAllElements();
        lostItems.removeAllElements();
        wonItems.removeAllElements();
        searchResults = null;
        popularKeywords = null;

        de.ixmevo.EbayMain midlet = BaseScreen.midlet;
        try {
            leftSoftKey = Integer.parseInt(midlet.getAppProperty("lsk"));
            rightSoftKey = Integer.parseInt(midlet.getAppProperty("rsk"));
        } catch (Exception ignore) {
        }

        try {
            distribution = midlet.getAppProperty("distribution");
            handsetModel = midlet.getAppProperty("handset").trim().toLowerCase();
            partner = midlet.getAppProperty("partner");

        } catch (Exception ignore) {
        }
    }

    /**
     * The Thread function.
     *
     */
    public void run() {
        try {
            // Do NOT run at the same time while the screen itself
            // modifies the state object.
            if ((threadState == 0) && (!appController.busy)) {
                appController.loadData();
            }
        } catch (Throwable ignore) {
        }

        // Wake up waiting threads.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Removes a pending item from the collection.
     *
     * @param itemId The item id to search for.
     */
    public static void removePendingItem(final String itemId) {
        if (pendingItems == null) {
            return;
        } else {
            if (pendingItems.isEmpty()) {
                return;
            }
        }

        for (int i = 0; i < pendingItems.size(); i++) {
            if (((Setting) pendingItems.elementAt(i)).getValue().equals(itemId)) {
                pendingItems.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Remove an item from the watchlist.
     *
     * @param itemId The item id to remove.
     */
    public static void removeFromWatchlist(final String itemId) {
        for (int i = 0; i < watchlist.size(); i++) {
            if (((Promotion) watchlist.elementAt(i)).getItemId().equals(itemId)) {
                watchlist.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Checks if the given item is in the watchlist.
     *
     * @param itemId The item to search for.
     * @return The result.
     */
    public static boolean isWatched(final String itemId) {
        return (indexOfItem(itemId, (short) 1) != -1);
    }

    /**
     * Modifies the cached items.
     *
     * @param ref The reference to the cached instance.
     */
    public static void addOrUpdateItem(final Promotion ref) {
        int insertPos = 0;
        int size = 0;

        switch (ref.getKind()) {
            case 0: {
                if (bidItems != null) {
                    size = bidItems.size();
                }

                insertPos = indexOfItem(ref.getItemId(), (short) 0);

                if (insertPos != -1) {
                    bidItems.removeElementAt(insertPos);
                    bidItems.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    bidItems.addElement(ref);
                }
                return;
            }

            case 1: {
                if (watchlist != null) {
                    size = watchlist.size();
                }

                insertPos = indexOfItem(ref.getItemId(), (short) 1);

                if (insertPos != -1) {
                    watchlist.removeElementAt(insertPos);
                    watchlist.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    watchlist.addElement(ref);
                }
                return;
            }

            case 2: {
                if (wonItems != null) {
                    size = wonItems.size();
                }

                insertPos = indexOfItem(ref.getItemId(), (short) 2);

                if (insertPos != -1) {
                    wonItems.removeElementAt(insertPos);
                    wonItems.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    wonItems.addElement(ref);
                }
                return;
            }

            case 3: {
                if (lostItems != null) {
                    size = lostItems.size();
                }

                insertPos = indexOfItem(ref.getItemId(), (short) 3);

                if (insertPos != -1) {
                    lostItems.removeElementAt(insertPos);
                    lostItems.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    lostItems.addElement(ref);
                }
                return;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Returns the index of the given item.
     *
     * @param itemId The item id to search for.
     * @param list The list: 0 bids, 1 watchlist, 2 won, 3 didn't win.
     * @return The index.
     */
    private static int indexOfItem(final String itemId, final short list) {

        switch (list) {
            case 0: {
                if (bidItems == null) {
                    return -1;
                } else {
                    if (bidItems.isEmpty()) {
                        return -1;
                    }
                }
                for (int i = 0; i < bidItems.size(); i++) {
                    if (((Promotion) bidItems.elementAt(i)).getItemId().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            case 1: {
                if (watchlist == null) {
                    return -1;
                } else {
                    if (watchlist.isEmpty()) {
                        return -1;
                    }
                }

                for (int i = 0; i < watchlist.size(); i++) {
                    if (((Promotion) watchlist.elementAt(i)).getItemId().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            case 2: {
                if (wonItems == null) {
                    return -1;
                } else {
                    if (wonItems.isEmpty()) {
                        return -1;
                    }
                }

                for (int i = 0; i < wonItems.size(); i++) {
                    if (((Promotion) wonItems.elementAt(i)).getItemId().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            case 3: {
                if (lostItems == null) {
                    return -1;
                } else {
                    if (lostItems.isEmpty()) {
                        return -1;
                    }
                }

                for (int i = 0; i < lostItems.size(); i++) {
                    if (((Promotion) lostItems.elementAt(i)).getItemId().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        return -1;
    }

    /**
     * Returns the watched item or null if not found.
     *
     * @param itemId The item to search for.
     * @return The promotion reference.
     */
    public static Promotion findWatchedItem(final String itemId) {
        if (watchlist.isEmpty()) {
            return null;
        }
        for (int i = 0; i < watchlist.size(); i++) {
            if (((Promotion) watchlist.elementAt(i)).getItemId().equals(itemId)) {
                return (Promotion) watchlist.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Searches for a bid item in the collection.
     *
     * @param itemId The item to search for.
     * @return The result.
     */
    public static boolean containsBidItem(final String itemId) {
        if (bidItems.isEmpty()) {
            return false;
        }

        for (int i = 0; i < bidItems.size(); i++) {
            if (((Promotion) bidItems.elementAt(i)).getItemId().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given favorite item is in the favorite collection.
     *
     * @param val The entry to search for.
     * @return The currently stored favorite entry.
     */
    public static Entry findFavorite(final String val) {
        if (bookedAlerts.isEmpty()) {
            return null;
        }

        final int len = bookedAlerts.size();
        for (int i = 0; i < len; i++) {
            if (((Entry) bookedAlerts.elementAt(i)).matches(val)) {
                return (Entry) bookedAlerts.elementAt(i);
            }
        }

        // Fail
        return null;
    }

    /**
     * Removes the given item from the favorite collection.
     *
     * @param val The entry to search for.
     */
    public static void removeFavorite(final String val) {
        if (bookedAlerts.isEmpty()) {
            return;
        }

        for (int i = 0; i < bookedAlerts.size(); i++) {
            if (((Entry) bookedAlerts.elementAt(i)).matches(val)) {
                bookedAlerts.removeElementAt(i--);
            }
        }
    }

    /**
     * Replaces a favorite with an update.
     *
     * @param e The favorite.
     * @param val The identifier of an item.
     */
    public static void replaceFavorite(final Entry e, final String val) {
        if (bookedAlerts.isEmpty()) {
            return;
        }

        for (int i = 0; i < bookedAlerts.size(); i++) {
            if (((Entry) bookedAlerts.elementAt(i)).matches(val)) {
                bookedAlerts.setElementAt(e, i);
            }
        }
    }

    /**
     * Formats the timeleft information.
     *
     * @param value The time information as a String array.
     * @return The formatted string.
     */
    public static String formatTimeLeft(final String[] value) {
        try {
            StringBuffer sb = new StringBuffer();

            if (value != null && value.length > 3) {
                // days
                if (!value[0].equals("00")) {
                    sb.append(Integer.parseInt(value[0])).append(Messages.get("TEXT_DAYS")).append(" ");
                }

                // hours
                if (!value[1].equals("00")) {
                    sb.append(Integer.parseInt(value[1])).append(Messages.get("TEXT_HOURS")).append(" ");
                }

                // minutes
                if (!value[2].equals("00")) {
                    sb.append(Integer.parseInt(value[2])).append(Messages.get("TEXT_MINS")).append(" ");
                }
            }

            if (sb.length() == 0) {
                // seconds
                if (!value[3].equals("00")) {
                    return new StringBuffer().append(Messages.get("TEXT_ENDS")).append(": <1").append(Messages.get("TEXT_MINS")).append(" ").toString();
                }

                // no time left
                return null;
            }

            // append final prefix and the collected parts
            return new StringBuffer().append(Messages.get("TEXT_ENDS")).append(": ").append(sb.toString()).toString();

        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns the locale index associated with the number format.
     *
     * @return The locale index.
     */
    public static short getSiteIndex() {
        switch (siteId) {
            case -23020:
                return 6;

            case -23019:
                return 3;

            case -23018:
                return 4;

            case -23017:
                return 5;

            case -23016:
                return 0;

            case -23015:
                return 2;

            case -23014:
                return 1;

            default:
                break;
        }
        return 0;
    }

    /**
     * Converts a locale into a locale index.
     *
     * @param locale The locale String.
     * @return The locale index.
     */
    public static int localeToId(final String locale) {
        if (locale.equals("en_US") || locale.equals("en-US")) {
            return 0;
        }
        if (locale.equals("en_GB") || locale.equals("en-GB")) {
            return 1;
        }
        if (locale.equals("de_DE") || locale.equals("de-DE")) {
            return 2;
        }
        if (locale.equals("fr_FR") || locale.equals("fr-FR")) {
            return 3;
        }
        if (locale.equals("es_ES") || locale.equals("es-ES")) {
            return 4;
        }
        if (locale.equals("it_IT") || locale.equals("it-IT")) {
            return 5;
        }
        if (locale.equals("en_IE") || locale.equals("en-IE")) {
            return 6;
        }

        // Not found
        return -1;
    }

    /**
     * Returns the decimal separator.
     *
     * @return The result.
     */
    public static char getDecimalSeparator() {
        final short i = getSiteIndex();
        if ((i == 0) || (i == 1) || (i == 6)) {
            return '.';
        }
        return ',';
    }

    /**
     * Checks if the lenth of an string value is at least 9 and the value consists
     * from numbers only.
     *
     * @param val The string to check.
     * @return The result of the validation.
     */
    public static boolean isLongNumericId(final String val) {
        if (val.length() < 9) {
            return false;
        }

        boolean valid = true;

        for (int i = 0; i < val.length(); i++) {
            if (!Character.isDigit(val.charAt(i))) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Replaces all occurrences of a pattern.
     *
     * @param source  The source string.
     * @param pattern The literal pattern (no regular expression).
     * @param replacement The replacement string.
     * @return The result.
     */
    public static String replaceAll(final String source, final String pattern, String replacement) {
        if (source == null) {
            return source;
        } else if (pattern == null) {
            return source;
        } else if (replacement == null) {
            replacement = " ";
        }

        String result = source;
        int index = result.indexOf(pattern);

        while (index != -1) {
            result = new StringBuffer().append(result.substring(0, index)).append(replacement).append(result.substring(index + pattern.length())).toString();
            // Move on so we don't try the same pattern occurrence.
            index = result.indexOf(pattern, index + replacement.length());
        }
        return result;
    }
}
