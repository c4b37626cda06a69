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

    /** The sort order of items/list. */
    public static short sortMode = 0;

    /** The reference to the UI main controller. */
    private BaseScreen appController;

    /** The current thread state flag. */
    private int threadState;

    /** The currently selected index in the result by. */
    public static int counter = 0;

    /** Demo mode flag. */
    public static boolean isDemo = false;

    /** The number of items that is queried by one request. */
    public static int pageSize = 20;

    /** The path to query for bigger icons. */
    public static String bigIconPath = "/iconsbig/";

    /** The path to query for smaller icons. */
    public static String smallIconPath = "/iconssmall/";

    /** The path to query for bigger symbols. */
    public static String bigSymbolPath = "/symbbig/";

    /** The path to query for smaller symbols. */
    public static String smallSymbolPath = "/symbsmall/";

    /** Offline mode. */
    public static boolean isOffline = false;

    /** Flag that tells if the boot procedure completed. */
    public static boolean isReady = false;

    /** Connection retry count. */
    public static int retryCount = 0;

    /** The maximum number of cached items while offline. */
    public static int maxItems = 50;

    /** Reminder interval: Limit the number of min. of items that are collected. */
    public static int itemLimit = maxItems;

    /** The current session token. */
    public static String sessionToken = null;

    /** The JAD property "symbset"; "1" selects the big symbols. */
    public static String username = null;

    /** The dispay mode (normal by default). */
    public static String displayMode = "normal";

    /** Sound enabled flag. */
    public static boolean isSoundEnabled = true;
    
    /** full screen mode enabled **/
    public static boolean isFullScreen = false;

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

    /** The sub level revision. */
    public static String apiSubLevel = "0";

    /** The font size. */
    public static int fontSize = 8;

    /** Trial mode flag. */
    public static boolean isTrial = false;
    
    /** The base URL for all requests. */
    public static String baseUrl = "http://server.example";

    /** Connection is reachable. */
    public static boolean isConnected = false;

    /** Status code of last connection. */
    public static int statusCode = 0;

    /** The Version of latest API request. */
    public static String versionString = "00.00.00";

    /** The latest build date. */
    public static String buildString = "00.00.00";

    /** Premium mode. */
    public static boolean isPremium = false;

    /** The application id. */
    public static String resultCode = null;

    /** The PIN. */
    public static String selectedItem = null;

    /** The login username. */
    public static String lastError = null;

    /** The login password. */
    public static String sessionKey = null;

    /** Flag for refresh purposes. */
    public static boolean isLoaded = false;

    /** The index of the current language. */
    public static int currentCategory = -1;

    /** The currently selected locale. */
    public static String locale = "en_US";

    /** The locales of the JAD property "locales". */
    public static String[] priceParts = null;

    /** Dirty flag. */
    public static boolean isDirty = false;

    /** Refresh flag in case a thread is running. */
    public static boolean isRefreshing = false;

    /** Clear screen flag. */
    public static boolean isCleared = false;

    /** The sorting order sent along with requests (if needed). */
    public static short sortOrder = 0;

    /** The number format of prices. */
    public static short numberFormat = -23016;

    /** The currency format (if needed). */
    public static String currency = "USD";

    /** The distribution name. */
    public static String distribution = null;

    /** The partner code. */
    public static String partner = "212";

    /** The current list state. */
    public static short listType = 0;

    /** Recently visited items. */
    public static Vector recentItems = new Vector(0, 1);

    /** The favorites local collection. */
    public static Vector favorites = new Vector(0, 1);

    /** The watchlist items. */
    public static Vector watchlist = new Vector(0, 1);

    /** Loaded bid items. */
    public static Vector bidItems = new Vector(0, 1);

    /** Buy It Now items. */
    public static Vector offerItems = new Vector(0, 1);

    /** Arbitrary seller items. */
    public static Vector sellerItems = new Vector(0, 1);

    /** The cached pending items. */
    public static Vector pendingItems = new Vector(0, 1);

    /** The system categories. */
    public static Promotion[] categories = null;

    /** The current application mode. */
    public static short tabIndex = 0;

    /** Tab 2 Submode. */
    public static short filterA = 0;

    /** Tab 3 Submode. */
    public static short filterB = 0;

    /** Tab 4 Submode. */
    public static short filterC = 0;

    /** The default text input color mode. */
    public static int defaultColor = TextInputField.MODE_LOWER;

    /** Flag marking if a thread is paused. */
    public static boolean isPaused = false;

    /** Marks the app as busy. */
    public static boolean isBusy = false;

    /** Flag that tells if the search should run. */
    public static boolean isRunning = false;

    /** The network connection type. */
    public static int connectionType = 0;

    /** If the device has network connectivity. */
    public static boolean hasNetwork = false;

    /** The user level. */
    public static String userLevel = "0";

    /** The account level. */
    public static String accountLevel = "0";

    /** Authentication flag. */
    public static boolean isAuthed = false;

    /** The current http session cookie. */
    public static String cookie = null;

    /** The amount of visible tabs. */
    public static short tabCount = 4;

    /** The spacing. */
    public static short spacing = 2;

    /** Saved pending items. */
    public static String pendingCount = "0";

    /** The selected item in the list view. */
    public static short selectedIndex = -1;

    /** The currently scrolled item in the result by. */
    public static int scrollOffset = 0;

    /** The last focused position in the list rendering. */
    public static int lastPosition = -1;

    /** Flag indicating what kind of view mode is set. */
    public static short viewMode = -1;

    /** The base URL of the backend. */
    public static String searchQuery = null;

    /** The thumb width used for rendering images. */
    public static short thumbWidth = 40;

    /** Number of columns in the touch-view mode. */
    public static short columns = 4;

    /** The maximum length of a category name. */
    public static short maxLength = 15;

    /** The default limit while collecting items/paging. */
    public static short pageLimit = 20;

    /** The maximum number of cached items. */
    public static short maxCached = 100;

    /** Timeout for 1st stage session timeout. */
    public static int timeoutSeconds = 10 * 60;

    /** The system time of the last reminder check. */
    public static long lastSync = 0;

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
    public static final int SOFTKEY1 = -3;
    /** Action id for "no action" (ItemScreen ignores -2). */
    public static final int SOFTKEY2 = -2;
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
    public static final int INHERIT_ALIGNMENT = 2;

    /** The JAD property "usecmd" (trimmed, lower case). */
    public static String useCmd = null;

    /** Key code of the middle soft key (selects like FIRE). */
    public static int middleSoftKey = -5;

    /** True once a PIN is registered with the service. */
    public static boolean pinSet = false;

    /** Cleared when the user declines to set a PIN. */
    public static boolean pinPromptActive = false;

    /** The popular keywords (record 10 / getPopularKeywords.do), null until loaded. */
    public static String[] menuItems = null;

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
        resultCode = "1";

        selectedItem = null;
        pinSet = false;
        cookie = null;
        lastError = null;
        sessionKey = null;
        currentCategory = -1;
        locale = "en_US";
        isDirty = false;
        isRefreshing = false;
        isLoaded = false;
        isPaused = false;
        isCleared = false;
        isReady = false;
        tabIndex = 0;
        filterC = 0;
        filterA = 0;
        filterB = 0;
        numberFormat = -23016;
        listType = 0;
        lastSync = -1;

        pendingItems.removeAllElements();
        recentItems.removeAllElements();
        favorites.removeAllElements();
        watchlist.removeAllElements();
        bidItems.removeAllElements();
        sellerItems.removeAllElements();
        offerItems.removeAllElements();
        categories = null;
        menuItems = null;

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
            if (((Promotion) watchlist.elementAt(i)).getTitle().equals(itemId)) {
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

                insertPos = indexOfItem(ref.getTitle(), (short) 0);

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

                insertPos = indexOfItem(ref.getTitle(), (short) 1);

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
                if (offerItems != null) {
                    size = offerItems.size();
                }

                insertPos = indexOfItem(ref.getTitle(), (short) 2);

                if (insertPos != -1) {
                    offerItems.removeElementAt(insertPos);
                    offerItems.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    offerItems.addElement(ref);
                }
                return;
            }

            case 3: {
                if (sellerItems != null) {
                    size = sellerItems.size();
                }

                insertPos = indexOfItem(ref.getTitle(), (short) 3);

                if (insertPos != -1) {
                    sellerItems.removeElementAt(insertPos);
                    sellerItems.insertElementAt(ref, insertPos);
                }

                if ((insertPos == -1) && (size < maxCached)) {
                    sellerItems.addElement(ref);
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
                    if (((Promotion) bidItems.elementAt(i)).getTitle().equals(itemId)) {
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
                    if (((Promotion) watchlist.elementAt(i)).getTitle().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            case 2: {
                if (offerItems == null) {
                    return -1;
                } else {
                    if (offerItems.isEmpty()) {
                        return -1;
                    }
                }

                for (int i = 0; i < offerItems.size(); i++) {
                    if (((Promotion) offerItems.elementAt(i)).getTitle().equals(itemId)) {
                        return i;
                    }
                }
                break;
            }
            case 3: {
                if (sellerItems == null) {
                    return -1;
                } else {
                    if (sellerItems.isEmpty()) {
                        return -1;
                    }
                }

                for (int i = 0; i < sellerItems.size(); i++) {
                    if (((Promotion) sellerItems.elementAt(i)).getTitle().equals(itemId)) {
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
            if (((Promotion) watchlist.elementAt(i)).getTitle().equals(itemId)) {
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
            if (((Promotion) bidItems.elementAt(i)).getTitle().equals(itemId)) {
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
        if (favorites.isEmpty()) {
            return null;
        }

        final int len = favorites.size();
        for (int i = 0; i < len; i++) {
            if (((Entry) favorites.elementAt(i)).matches(val)) {
                return (Entry) favorites.elementAt(i);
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
        if (favorites.isEmpty()) {
            return;
        }

        for (int i = 0; i < favorites.size(); i++) {
            if (((Entry) favorites.elementAt(i)).matches(val)) {
                favorites.removeElementAt(i--);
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
        if (favorites.isEmpty()) {
            return;
        }

        for (int i = 0; i < favorites.size(); i++) {
            if (((Entry) favorites.elementAt(i)).matches(val)) {
                favorites.setElementAt(e, i);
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
    public static short getNumberFormat() {
        switch (numberFormat) {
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
        final short i = getNumberFormat();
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
