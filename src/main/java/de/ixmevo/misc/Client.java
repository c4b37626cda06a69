/*
 * Holds the client's global state in static fields and provides helpers that work on it.
 * resetState restores session defaults and rereads application properties through
 * BaseScreen.midlet. acquireConnection and releaseConnection cap concurrent connections with a
 * counter guarded by connectionLock, so each true result from acquireConnection must be matched by
 * one releaseConnection. Four Promotion lists are chosen by a numeric list type (0 watch, 1
 * active, 2 closed, 3 ended) for lookup and capped insertion, and the auction list holds Entry
 * objects. As a Runnable, an instance loads its slide's data on another thread, stores any
 * Throwable and then notifies threads waiting on that instance.
 */
package de.ixmevo.misc;

import de.ixmevo.BaseScreen;
import de.ixmevo.Messages;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.Setting;

import java.util.Vector;

public class Client implements Runnable {
    public static short statusCode = 0;
    public static int listMode = 1;
    public static int progressStart = 0;
    public static boolean showImages = true;
    public static boolean verbose = false;
    public static int itemsPerPage = 20;
    public static String bigIconPath = "/iconsbig/";
    public static String smallIconPath = "/iconssmall/";
    public static String bigSymbolPath = "/symbbig/";
    public static String smallSymbolPath = "/symbsmall/";
    public static int refreshInterval = 30;
    public static boolean loggedIn = false;
    public static int maxImageWidth = 220;
    public static short maxImageHeight = 240;
    public static int selectedIndex = 0;
    public static int jpegQuality = 85;
    public static int defaultSpacing = 50;
    public static int spacing = defaultSpacing;
    public static String sessionId = null;
    public static String password = null;
    public static boolean networkEnabled = true;
    public static boolean cacheEnabled = false;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int fireKey = -8;
    public static String defaultValue = "0";
    public static String trueValue = "1";
    public static boolean isRunning;
    public static String handset = "nokia";
    public static String enabledValue = "1";
    public static String showAppName = "0";
    public static boolean busy = false;
    /**
     * Monitor for openConnections: acquireConnection waits on it and releaseConnection notifies
     * it, so the check and the increment happen under one lock.
     */
    private static Object connectionLock = new Object();
    public static Vector pendingRequests = new Vector(10, 1);
    public static String baseUrl = "http://host.example";
    public static boolean initialized = false;
    public static int retryCount = 0;
    public static String appVersion = "00.00.00";
    public static String minVersion = "00.00.00";
    public static String latestVersion = "00.00.00";
    public static String currentStep = null;
    public static String currentUser = null;
    public static String primaryId = null;
    public static String secondaryId = null;
    public static boolean dirty = false;
    public static int localeIndex = -1;
    public static String locale = "en_US";
    public static String[] languageSettings = null;
    public static boolean wifiAvailable = false;
    public static boolean tutorialShown = false;
    public static short categoryId = 0;
    /**
     * Default layout code, set again by resetState. getLayoutIndex maps it to index 0.
     */
    public static short keyboardLayout = -23016;
    public static String currency = "USD";
    public static String distribution = null;
    public static String partnerName = null;
    public static String partnerId = "212";
    public static short sortOrder = 0;
    public static boolean debugLog = false;
    public static Vector favorites = new Vector(0, 1);
    public static Vector auctionList = new Vector(0, 1);
    public static Vector activeItems = new Vector(0, 1);
    public static Vector watchItems = new Vector(0, 1);
    public static Vector closedItems = new Vector(0, 1);
    public static Vector endedItems = new Vector(0, 1);
    public static Vector sessionItems = new Vector(0, 1);
    public static Vector history = new Vector(0, 1);
    public static short pageNumber = 0;
    public static short menuIndex = 0;
    public static short scrollPosition = 0;
    public static short totalPages = 0;
    public static short itemCount = 0;
    public static boolean hasMore = false;
    public static boolean refreshing = false;
    public static boolean loading = false;
    public static boolean finished = false;
    public static boolean errorOccurred = false;
    public static String[] menuItems = null;
    public static String searchQuery = null;
    public static short lastEvent = -1;
    public static int activeTab = -1;
    public static boolean showAds = false;
    public static short selectedOption = -1;
    public static String returnUrl = null;
    public static String title = null;
    public static short maxTextLength = 40;
    public static short gridColumns = 4;
    public static short shortDelay = 15;
    public static short rowHeight = 20;
    /**
     * Cap that addItem applies to new entries in each Promotion list. Replacing an entry that is
     * already in a list ignores the cap.
     */
    public static short maxItems = 100;
    public static int timeout = 600;
    /**
     * Starts at 0 here, but resetState sets it to -1.
     */
    public static long lastUpdate = 0L;
    public static String imageExtension = "jpg";
    public static String pngExtension = "png";
    /**
     * Set by run when loading the slide throws, so the caller can tell a failed load from a
     * finished one.
     */
    private Throwable error;
    /**
     * Set to true by run whether the load succeeded or failed.
     */
    private boolean finish;
    private BaseScreen slide;
    /**
     * run calls loadData only when this is 0 and the slide is not yet loaded. Any other value
     * skips loading but still sets finish and notifies.
     */
    private int slideType;
    public static long lastTime = -1L;
    public static Object syncLock = new Object();
    public static boolean locked = false;
    public static Promotion[] itemArray = null;
    public static int pollCount = 0;
    public static String zeroId = "0";
    public static String resultCode = "0";
    public static short pageSizeLimit = 4;
    public static short retryLimit = 2;
    public static String lastUpdateStamp = "0";
    public static int sequence = 0;
    /**
     * Number of connections currently handed out. Changed only while holding connectionLock.
     */
    private static int openConnections = 0;
    public static int maxConnections = 3;

    /**
     * Resets the session fields to their defaults and empties the item and auction lists. history
     * and pendingRequests are not cleared here.
     */
    public static void resetState() {
        currentStep = "1";
        currentUser = null;
        searchQuery = null;
        primaryId = null;
        secondaryId = null;
        localeIndex = -1;
        locale = "en_US";
        wifiAvailable = false;
        tutorialShown = false;
        dirty = false;
        hasMore = false;
        pageNumber = 0;
        totalPages = 0;
        menuIndex = 0;
        scrollPosition = 0;
        keyboardLayout = -23016;
        partnerName = null;
        sortOrder = 0;
        // -1 rather than the field's initial 0.
        lastUpdate = -1L;
        sessionItems.removeAllElements();
        favorites.removeAllElements();
        auctionList.removeAllElements();
        activeItems.removeAllElements();
        watchItems.removeAllElements();
        endedItems.removeAllElements();
        closedItems.removeAllElements();
        menuItems = null;
        // Values out of the JAD or manifest
        try {
            // A missing or non-numeric soft key leaves both keys as they were; the other
            // properties are read in the block below in any case.
            leftSoftKey = Integer.parseInt(BaseScreen.midlet.getAppProperty("lsk"));
            rightSoftKey = Integer.parseInt(BaseScreen.midlet.getAppProperty("rsk"));
        } catch (Exception e) {
            System.out.println("[CLIENT] Error in startApp() Can't read values out of JAD or MANIFEST");
        }
        try {
            // Properties are read in order. If the handset property is absent, getAppProperty
            // returns null and trim throws, so distribution is already updated while handset and
            // partnerId keep their old values.
            distribution = BaseScreen.midlet.getAppProperty("distribution");
            // The handset name is stored trimmed and lower-cased, so comparisons elsewhere should
            // use lower case.
            handset = BaseScreen.midlet.getAppProperty("handset").trim().toLowerCase();
            partnerId = BaseScreen.midlet.getAppProperty("partner");
            System.out.println("[CLIENT] All Values out of Manifest or JAD file read successfully!");
        } catch (Exception e) {
            System.out.println("[CLIENT] Error in startApp() Can't read values out of JAD or MANIFEST");
        }
    }

    /**
     * Runs on a helper thread. finish is set and notify is called even when loadData throws, so a
     * thread waiting on this instance is always woken. It can then check error.
     */
    public void run() {
        try {
            System.out.println("[CLIENT][HELPER] Running actual Slide with internal ID: " + this.slide);
            if (this.slideType == 0 && !this.slide.loaded) {
                this.slide.loadData();
            }
            this.finish = true;
        } catch (Throwable t) {
            this.error = t;
        }
        // Repeats the assignment so finish is also true on the error path, before notify.
        this.finish = true;
        // notify needs the instance's own monitor, so a waiter must call wait while synchronized
        // on this same object.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Removes only the first Setting whose value equals itemId. A null or empty list returns at
     * once.
     */
    public static void removeSessionItem(String itemId) {
        if (sessionItems == null) {
            return;
        }
        if (sessionItems.isEmpty()) {
            return;
        }
        for (int i = 0; i < sessionItems.size(); ++i) {
            if (((Setting) sessionItems.elementAt(i)).getValue().equals(itemId)) {
                sessionItems.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Removes only the first active Promotion with this item id. The match uses equals on
     * getItemId, so a null argument never matches.
     */
    public static void removeActiveItem(String itemId) {
        for (int i = 0; i < activeItems.size(); ++i) {
            if (((Promotion) activeItems.elementAt(i)).getItemId().equals(itemId)) {
                activeItems.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Takes a free slot or waits up to 10 s on connectionLock, for at most 20 waits. Example with
     * all slots busy and no release: checks 1 to 20 each wait, and check 21 breaks and returns
     * false, after about 200 s. A release wakes a waiter early, and the loop rechecks the count.
     * Exceptions from wait are swallowed.
     */
    public static boolean acquireConnection() {
        int count = 0;
        while (true) {
            ++count;
            synchronized (Client.connectionLock) {
                if (Client.openConnections < Client.maxConnections) {
                    ++Client.openConnections;
                    System.out.println("[CLIENT] Connection successfuly retrieved ...");
                    return true;
                }
                System.out.println("[CLIENT] Try to getting a connection - Attempt: " + count);
                if (count <= 20) {
                    try {
                        Client.connectionLock.wait(10000L);
                    } catch (Exception e) {
                    }
                }
                else {
                    break;
                }
            }
        }
        System.out.println("[CLIENT] No connection retrieved...");
        return false;
    }

    /**
     * Returns one slot and wakes one waiter in acquireConnection. The count is clamped so it never
     * exceeds maxConnections.
     */
    public static void releaseConnection() {
        synchronized (Client.connectionLock) {
            System.out.println("[CLIENT] Gave connection back ...");
            --Client.openConnections;
            if (Client.openConnections > Client.maxConnections) {
                Client.openConnections = Client.maxConnections;
            }
            Client.connectionLock.notify();
        }
    }

    // ################################### Item Lists ###################################

    public static boolean hasActiveItem(String itemid) {
        // List type 1 selects activeItems in indexOfItem.
        if (indexOfItem(itemid, (short) 1) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Stores theItem in the list picked by getKind, using the same numbering as indexOfItem. An
     * existing item with the same id is replaced at its old position, so order is kept. A new item
     * is appended only while the list has fewer than maxItems entries. Example: with 100 entries,
     * a new id is dropped silently, but an existing id is still replaced. Kinds other than 0 to 3
     * are ignored.
     */
    public static void addItem(Promotion theItem) {
        // The size is taken before the lookup, so the cap check uses the size before any
        // replacement.
        int count = 0;
        int index = -1;
        switch (theItem.getKind()) {
            case 0:
                if (watchItems != null) {
                    count = watchItems.size();
                }
                if ((index = indexOfItem(theItem.getItemId(), (short) 0)) != -1) {
                    watchItems.removeElementAt(index);
                    // Removing and then inserting at the same index leaves the list size
                    // unchanged.
                    watchItems.insertElementAt(theItem, index);
                }
                if (index == -1 && count < Client.maxItems) {
                    Client.watchItems.addElement(theItem);
                }
                break;
            case 1:
                if (activeItems != null) {
                    count = activeItems.size();
                }
                if ((index = indexOfItem(theItem.getItemId(), (short) 1)) != -1) {
                    activeItems.removeElementAt(index);
                    activeItems.insertElementAt(theItem, index);
                }
                if (index == -1 && count < Client.maxItems) {
                    Client.activeItems.addElement(theItem);
                }
                break;
            case 2:
                if (closedItems != null) {
                    count = closedItems.size();
                }
                if ((index = indexOfItem(theItem.getItemId(), (short) 2)) != -1) {
                    closedItems.removeElementAt(index);
                    closedItems.insertElementAt(theItem, index);
                }
                if (index == -1 && count < Client.maxItems) {
                    Client.closedItems.addElement(theItem);
                }
                break;
            case 3:
                if (endedItems != null) {
                    count = endedItems.size();
                }
                if ((index = indexOfItem(theItem.getItemId(), (short) 3)) != -1) {
                    endedItems.removeElementAt(index);
                    endedItems.insertElementAt(theItem, index);
                }
                if (index == -1 && count < Client.maxItems) {
                    Client.endedItems.addElement(theItem);
                }
                break;
        }
    }

    /**
     * Returns the index of the first Promotion whose item id equals itemId in the list chosen by
     * listType (0 watch, 1 active, 2 closed, 3 ended). Returns -1 for no match, an empty or null
     * list, or an unknown listType.
     */
    public static int indexOfItem(String itemId, short listType) {
        int result = -1;

        switch (listType) {
            case 0:
                if (watchItems == null) {
                    return result;
                }
                if (watchItems.isEmpty()) {
                    return result;
                }
                for (int i = 0; i < watchItems.size(); ++i) {
                    if (((Promotion) watchItems.elementAt(i)).getItemId().equals(itemId)) {
                        result = i;
                        return i;
                    }
                }
                break;
            case 1:
                if (activeItems == null) {
                    return result;
                }
                if (activeItems.isEmpty()) {
                    return result;
                }
                for (int i = 0; i < activeItems.size(); ++i) {
                    if (((Promotion) activeItems.elementAt(i)).getItemId().equals(itemId)) {
                        result = i;
                        return i;
                    }
                }
                break;
            case 2:
                if (closedItems == null) {
                    return result;
                }
                if (closedItems.isEmpty()) {
                    return result;
                }
                for (int i = 0; i < closedItems.size(); ++i) {
                    if (((Promotion) closedItems.elementAt(i)).getItemId().equals(itemId)) {
                        result = i;
                        return i;
                    }
                }
                break;
            case 3:
                if (endedItems == null) {
                    return result;
                }
                if (endedItems.isEmpty()) {
                    return result;
                }
                for (int i = 0; i < endedItems.size(); ++i) {
                    if (((Promotion) endedItems.elementAt(i)).getItemId().equals(itemId)) {
                        result = i;
                        return i;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Linear search that returns the first active Promotion with this id, or null.
     */
    public static Promotion getActiveItem(String itemid) {
        if (activeItems.isEmpty()) {
            return null;
        }
        for (int i = 0; i < activeItems.size(); ++i) {
            if (((Promotion) activeItems.elementAt(i)).getItemId().equals(itemid)) {
                return (Promotion) activeItems.elementAt(i);
            }
        }
        return null;
    }

    public static boolean containsWatchItem(String itemid) {
        if (watchItems.isEmpty()) {
            return false;
        }
        for (int i = 0; i < watchItems.size(); ++i) {
            if (((Promotion) watchItems.elementAt(i)).getItemId().equals(itemid)) {
                return true;
            }
        }
        return false;
    }

    // ################################### Auctions ###################################

    public static Entry getAuction(String id) {
        // Returns the first Entry for which matches(id) is true, or null when none match.
        if (Client.auctionList.isEmpty()) {
            return null;
        }
        int count = Client.auctionList.size();
        for (int i = 0; i < count; ++i) {
            if (((Entry) Client.auctionList.elementAt(i)).matches(id)) {
                return (Entry) Client.auctionList.elementAt(i);
            }
        }
        return null;
    }

    public static void removeAuction(String id) {
        if (Client.auctionList.isEmpty()) {
            return;
        }
        for (int i = 0; i < Client.auctionList.size(); ++i) {
            if (((Entry) Client.auctionList.elementAt(i)).matches(id)) {
                // Decrementing i makes the loop recheck the same index, which now holds the next
                // element, so every matching Entry is removed, including adjacent ones.
                Client.auctionList.removeElementAt(i--);
            }
        }
    }

    public static void replaceAuction(Entry auction, String id) {
        if (Client.auctionList.isEmpty()) {
            return;
        }
        for (int i = 0; i < Client.auctionList.size(); ++i) {
            if (((Entry) Client.auctionList.elementAt(i)).matches(id)) {
                // Every matching position receives the same auction object, not only the first.
                // With no match the list is unchanged.
                Client.auctionList.setElementAt(auction, i);
            }
        }
    }

    /**
     * Expects at least four fields and builds "ends" text from days, hours and minutes in time[0]
     * to time[2]. A field is skipped only when it is exactly "00". Example: {"01","00","05","30"}
     * gives TEXT_ENDS + ": 1" + TEXT_DAYS + " 5" + TEXT_MINS + " ". Any exception, such as a null
     * array, fewer than four fields or a non-numeric field, leads to "".
     */
    public static String formatTimeLeft(String[] time) {
        try {
            StringBuffer left = new StringBuffer();
            if (time != null) {
                if (time.length > 3) {
                    if (!time[0].equals("00")) {
                        // parseInt drops leading zeros, so "05" appears as 5.
                        left.append("" + Integer.parseInt(time[0]) + Messages.get("TEXT_DAYS") + " ");
                    }
                    if (!time[1].equals("00")) {
                        left.append("" + Integer.parseInt(time[1]) + Messages.get("TEXT_HOURS") + " ");
                    }
                    if (!time[2].equals("00")) {
                        left.append("" + Integer.parseInt(time[2]) + Messages.get("TEXT_MINS") + " ");
                    }
                }
            }
            // With the first three fields all "00", the fourth decides between "less than one
            // minute" and the ended text.
            if (left.length() == 0) {
                if (!time[3].equals("00")) {
                    return Messages.get("TEXT_ENDS") + ": <1" + Messages.get("TEXT_MINS") + " ";
                } else {
                    return Messages.get("TEXT_HAS_ENDED");
                }
            }
            return Messages.get("TEXT_ENDS") + ": " + left.toString();
        } catch (Throwable t) {
        }
        return "";
    }

    // ################################### Misc ###################################

    public static short getLayoutIndex() {
        // Maps the stored layout code to an index from 0 to 6. Codes not listed fall back to 0,
        // the same as the default layout.
        switch (keyboardLayout) {
            case -23016:
                return 0;
            case -23014:
                return 1;
            case -23019:
                return 3;
            case -23018:
                return 4;
            case -23015:
                return 2;
            case -23017:
                return 5;
            case -23020:
                return 6;
        }
        return 0;
    }

    /**
     * Accepts both underscore and hyphen forms and is case-sensitive, so "EN_US" gives -1. A null
     * name throws NullPointerException.
     */
    public static int getLocaleIndex(String name) {

        if (name.equals("en_US") || name.equals("en-US")) {
            return 0;
        }
        if (name.equals("en_GB") || name.equals("en-GB")) {
            return 1;
        }
        if (name.equals("de_DE") || name.equals("de-DE")) {
            return 2;
        }
        if (name.equals("fr_FR") || name.equals("fr-FR")) {
            return 3;
        }
        if (name.equals("es_ES") || name.equals("es-ES")) {
            return 4;
        }
        if (name.equals("it_IT") || name.equals("it-IT")) {
            return 5;
        }
        if (name.equals("en_IE") || name.equals("en-IE")) {
            return 6;
        }
        return -1;
    }

    /**
     * Layout indices 0, 1 and 6 use '.', all others ','.
     */
    public static char getDecimalSeparator() {
        short layout = getLayoutIndex();
        // Unknown layouts map to index 0 and so get '.'.
        return layout != 0 && layout != 1 && layout != 6 ? ',' : '.';
    }

    /**
     * True only for strings of at least nine characters that are all digits by Character.isDigit.
     * Example: "12345678" gives false because it has eight characters, and "123456789" gives true.
     * A null text throws.
     */
    public static boolean isNumeric(String text) {
        if (text.length() < 9) {
            return false;
        }

        boolean result = true;

        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Replaces every occurrence of find, scanning left to right. A null original or find returns
     * original unchanged, and a null substitute is treated as a single space.
     */
    public static String replaceAll(String original, String find, String substitute) {
        String result;
        int index;
        if (original == null) {
            return original;
        } else if (find == null) {
            return original;
        } else if (substitute == null) {
            substitute = " ";
        }
        result = original;
        index = result.indexOf(find);
        while (index != -1) {
            result = result.substring(0, index) + substitute + result.substring(index + find.length());
            // The next search starts after the inserted substitute, so a substitute that contains
            // find is not matched again. Example: replaceAll("a-b-c", "-", "--") finds index 1,
            // gives "a--b-c", searches from 3, finds 4, gives "a--b--c", then searches from 6 and
            // stops.
            index = result.indexOf(find, index + substitute.length());
        }
        return result;
    }
}
