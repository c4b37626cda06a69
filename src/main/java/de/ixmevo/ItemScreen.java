/*
 * Base screen that lays out a header (logo plus title), an optional four-tab navigation bar, a
 * bottom banner and a menu overlay, then routes key, pointer and text-input events through a small
 * set of mode flags (login, PIN, confirm, PIN offer) to modal ForwardingScreen dialogs. Soft-key
 * captions are swapped per mode: callers store the current texts with saveSoftKeyTexts, or
 * directly in showConfirmDialog, so that restoreSoftKeyTexts can put them back. Persistence
 * follows an openStore, write numbered record, closeStore pattern on a RecordStoreManager held in
 * recordStore. Backend calls go through startRequest under AppState.lock and report failures as
 * ServiceException codes that handleError turns into alert slides. Most cross-screen state lives
 * in AppState and EbayMain statics.
 */
package de.ixmevo;

import de.dranorex.event.ComponentActionListener;
import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextInputListener;
import de.dranorex.gui.ItemPanel;
import de.ixmevo.misc.AppState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Base screen with tab bar, soft key menus, dialogs and record store helpers
 */
public class ItemScreen extends BaseScreen implements ComponentActionListener, ComponentFocusListener, TextInputListener
{
    /**
     * Arguments pushed onto EbayMain.screenStack when the user accepts the PIN offer, so the PIN
     * screen can later return to them.
     */
    public Object[] lastArgs = null;
    /**
     * Built lazily by showUpButton and reused afterwards; its tab order upButtonId makes
     * onComponentAction turn a tap on it into an UP key press.
     */
    public de.dranorex.gui.FocusPanel upButton = null;
    public de.dranorex.gui.FocusPanel downButton = null;
    /**
     * Non-null only between openStore and closeStore; closeStore sets it back to null.
     */
    public de.ixmevo.misc.RecordStoreManager recordStore = null;
    /**
     * Replaced by every startRequest call and closed by cancelRequest.
     */
    public de.ixmevo.misc.HttpRequest connection = null;
    /**
     * Filled by saveKeyword when it reads record 10; cancelRequest closes it and sets it to null.
     */
    public DataInputStream inputStream = null;
    /**
     * Built by showPinDialog and cleared by clearFieldRefs; keyPressed copies its text into
     * AppState.pin on submit.
     */
    public de.dranorex.gui.TextInputField pinField = null;
    /**
     * Red message line in the PIN dialog; keyPressed blanks it on every key while pinMode is set.
     */
    public de.dranorex.gui.TextLabel errorLabel = null;
    /**
     * Tab shown as selected; -1 means the screen has no tab bar, which also turns off left/right
     * tab switching in keyPressed.
     */
    private int tabIndex;
    public boolean loginMode = false;
    public boolean pinMode = false;
    /**
     * True when the focused input has text and the caret is past position 0; in PIN mode it gates
     * submit versus cancel.
     */
    public boolean hasInput = false;
    /**
     * Set in onTextChanged only while login mode is on and both username and password are
     * non-empty.
     */
    public boolean canSubmit = false;
    /**
     * 0 when the right soft key means Cancel and 2 when it means Clear; keyPressed treats 1 and 2
     * alike and forwards the fire key to the focused field.
     */
    public short buttonState;
    public de.dranorex.gui.TextInputField usernameField;
    public de.dranorex.gui.TextInputField passwordField = null;
    /**
     * Shared captions, overwritten from Messages by every ItemScreen constructor.
     */
    public static String okLabel = null;
    public static String backLabel = null;
    public static String exitLabel = null;
    public static String optionsLabel = null;
    public static String clearLabel = null;
    public static String yesLabel = null;
    public static String noLabel = null;
    public static String placeBidLabel = null;
    public static String cancelLabel = null;
    public static String addAlertLabel = null;
    public static String acceptLabel = null;
    public static String declineLabel = null;
    public static String saveLabel = null;
    public static String searchLabel = null;
    public static String changeLabel = null;
    private String[] choices;
    /**
     * Decides which soft key carries the menu caption; setPendingAction puts its caption on the
     * other key.
     */
    public static boolean optionsOnLeftKey = true;
    private de.dranorex.gui.TextLabel[] choiceLabels = null;
    private de.dranorex.gui.FocusPanel[] choiceRows = null;
    private de.dranorex.gui.TextLabel[] optionLabels = null;
    private de.dranorex.gui.FocusPanel[] optionRows = null;
    public boolean confirmMode = false;
    public boolean pinOfferMode = false;
    /**
     * Right soft-key caption stored before a dialog or overlay replaces it; it is null until
     * something saves it.
     */
    private String savedRightKeyText = null;
    /**
     * Stays null when the constructor gets selectedTab -1; pointerReleased then skips tab
     * hit-testing.
     */
    private de.dranorex.gui.FocusPanel tabBar = null;
    private String savedLeftKeyText = null;
    /**
     * Slide index that popScreen navigates to with the arguments popped from the screen stack.
     */
    public static int returnScreen;
    /**
     * Tab order that performSelectedAction feeds to onComponentAction when the right soft key is
     * pressed.
     */
    public int selectedAction = AppState.ACTION_NONE;
    public byte[][] cachedBytes = null;
    /**
     * Palette shared by all screens; panels pass these values to setImageOffset and
     * setSelectedImageOffset as start and end colors.
     */
    public static int colorTitle = 0xD46A00;
    public static int colorBorder = 0x0475E8;
    public static int colorPrimary = 0xEFF5FB;
    public static int colorText = 0xD8EBFF;
    public static int colorButton = 0xC4E0FE;
    public static int colorHighlight = 0xA1D743;
    public static int colorShadow = 0x78A32E;
    public static int colorFill = 0xFFF7D5;
    public static int colorFocus = 0xFFDB4A;
    public static int colorAccent = 0xC7DFAA;
    /**
     * Set by resetState together with loaded = false.
     */
    public boolean pendingReload = false;
    /**
     * Argument array handed to the alert slide by showAlert.
     */
    private Object[] savedArgs = null;
    /**
     * These negative tab orders lie outside the 1–4 and 100–199 ranges tested in
     * onComponentAction, so the up/down checks there cannot match a tab or menu item.
     */
    public static int upButtonId = -10000;
    public static int downButtonId = -20000;
    /**
     * Refers to EbayMain.timeLabel, so the size set on it in one constructor affects every screen
     * that shows it.
     */
    public static de.dranorex.gui.TextLabel sharedBanner = null;
    private de.dranorex.gui.FocusPanel headerRow = null;
    private de.dranorex.gui.TextLabel headerLabel = null;
    /**
     * Non-null while a modal dialog is open; pointerReleased hands taps straight to the superclass
     * then, and showNotify drops it when this screen is shown again.
     */
    public ForwardingScreen dialog = null;
    /**
     * Result of the last successful readByteArrays call; reset to null at the start of each call.
     */
    public byte[][] readBytes = null;
    /**
     * Started by showNotify while the screen is not loaded and stopped by hideNotify.
     */
    public de.dranorex.gui.ScrollingImage loadingAnimation = null;

    /** Show choice menu overlay */
    public final void showChoiceMenu(String text, String[] choices) {
        // A null caption becomes empty so setText always receives a string.
        if (text == null)
            text = "";

        // The caption goes on the key that keyPressed uses to open the overlay only when
        // optionsOnLeftKey is true; keyPressed itself always listens to the left soft key.
        if (optionsOnLeftKey) {
            leftSoftKey.setText(text);
        } else {
            rightSoftKey.setText(text);
        }
        // Stored even when null; keyPressed opens the overlay only while this array is non-null,
        // so passing null disables the menu but leaves the previous overlay rows in place.
        this.choices = choices;
        if (choices != null) {
            choiceLabels = new de.dranorex.gui.TextLabel[choices.length];
            choiceRows = new de.dranorex.gui.FocusPanel[choices.length];
            for (int i = 0; i < choices.length; i++) {
                choiceLabels[i] = new de.dranorex.gui.TextLabel(choices[i], 0, -1, fontNormal);
                choiceLabels[i].setFocusable(false);
                choiceRows[i] = new de.dranorex.gui.FocusPanel(-1, -1, -1, 1);
                choiceRows[i].setFocusable(false);
                // The row index becomes the tab order, which lets showOptionRow find a row again
                // by its menuIndex through overlay.findItem.
                choiceRows[i].setTabOrder(i);
                choiceRows[i].setHeightFixed(true);
                choiceRows[i].setSelectedImageOffset(colorHighlight, colorShadow, 200);
                choiceRows[i].add(choiceLabels[i], 1);
            }
            overlay.setItems(choiceRows);
        }
        rightSoftKey.setAlignment(3);
    }

    /** Show submenu options for a menu entry */
    public final void showOptionRow(String[] options, int menuIndex) {
        // options must be non-null; its length sizes both arrays.
        optionLabels = new de.dranorex.gui.TextLabel[options.length];
        optionRows = new de.dranorex.gui.FocusPanel[options.length];
        for (int i = 0, len = options.length; i < len; i++) {
            optionLabels[i] = new de.dranorex.gui.TextLabel(options[i], 0, -1, fontNormal);
            optionLabels[i].setFocusable(false);
            optionRows[i] = new de.dranorex.gui.FocusPanel(optionLabels[i].getWidth(), -1, -1, 1);
            optionRows[i].setFocusable(false);
            optionRows[i].setHeightFixed(true);
            optionRows[i].setSelectedImageOffset(colorHighlight, colorShadow, 200);
            // Submenu entries get tab order menuIndex*100+i, so option 3 under menu row 2 gets
            // 203, and rows under menu 1 fall in the 100–199 range that onComponentAction handles.
            optionRows[i].setTabOrder(menuIndex * 100 + i);
            optionRows[i].add(optionLabels[i], 1);
        }
        // The parent row is rebuilt: its first child label is taken over into a new two-column
        // panel wide enough for label, submenu icon and 10 px, which replaces the old row at the
        // same index before the options are attached as its submenu.
        de.dranorex.gui.FocusPanel menu = (de.dranorex.gui.FocusPanel) overlay.findItem(menuIndex);
        de.dranorex.gui.TextLabel label = (de.dranorex.gui.TextLabel) menu.getChild(0);
        de.dranorex.gui.FocusPanel item = new de.dranorex.gui.FocusPanel(label.getWidth() + EbayMain.submenuIcon.getWidth() + 10, -1, -1, 2);
        item.setSelectedImageOffset(colorHighlight, colorShadow, 200);
        item.setFocusable(false);
        item.add(label, 1);
        item.add(EbayMain.submenuIcon, 3);
        overlay.replaceItem(item, menuIndex);
        overlay.putSubMenu(optionRows, menuIndex);
    }

    /** Show the up button */
    public final void showUpButton() {
        // The button is created once; every later call only adds the same instance again at margin
        // and vertical gap 10.
        if (upButton == null) {
            upButton = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 1);
            upButton.setFocusable(true);
            // This tab order is what routes a tap on the button to a synthetic UP key press.
            upButton.setTabOrder(upButtonId);
            upButton.setSelectedRoundedArc(20);
            upButton.setSelectedImageOffset(colorButton, 0xffffff, 200);
            upButton.setSelectedBorderColor(colorBorder);
            upButton.setListener(this);
            upButton.add(EbayMain.symbolUp, 2);
        }
        addItemAt(upButton, margin, 10);
    }

    /** Show the down button */
    public final void showDownButton() {
        // Same lazy construction as the up button, but its tab order downButtonId maps a tap to a
        // DOWN key press.
        if (downButton == null) {
            downButton = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 1);
            downButton.setFocusable(true);
            downButton.setListener(this);
            downButton.setSelectedRoundedArc(20);
            downButton.setSelectedImageOffset(colorButton, 0xffffff, 200);
            downButton.setSelectedBorderColor(colorBorder);
            downButton.add(EbayMain.symbolDown, 2);
            downButton.setTabOrder(downButtonId);
        }
        addItemAt(downButton, margin, 10);
    }

    /** Set pending action */
    public final void setPendingAction(String text, int id) {
        if (text == null)
            text = "";

        // This uses the key opposite to showChoiceMenu, so with optionsOnLeftKey the menu sits on
        // the left key and the action on the right key.
        if (optionsOnLeftKey) {
            rightSoftKey.setText(text);
        } else {
            leftSoftKey.setText(text);
        }
        // keyPressed fires this id through performSelectedAction when the right soft key is
        // pressed, unless it is AppState.ACTION_NONE.
        selectedAction = id;
        rightSoftKey.setAlignment(3);
    }

    // Constructor for ItemScreen with title
    public ItemScreen(String title, int selectedTab, boolean noGradientBar) {
        // The superclass gets a white background color.
        super(0xffffff);

        setFullScreenMode(true);
        // footer and overlay are cleared first so that the overlay is always rebuilt further down.
        footer = null;
        overlay = null;
        // Any Exception in the build is swallowed, leaving the screen with whatever parts were
        // built before the failure.
        try {
            cornerIcon = EbayMain.miniAlertIcon.getImage();
            cachedBytes = null;
            // Static captions are refreshed on each construction, so they follow the current
            // Messages language.
            okLabel = Messages.get("CMD_OK");
            backLabel = Messages.get("CMD_BACK");
            exitLabel = Messages.get("CMD_EXIT");
            optionsLabel = Messages.get("CMD_OPTIONS");
            Messages.get("CMD_SKIP");
            Messages.get("CMD_CREATE");
            clearLabel = Messages.get("CMD_CLEAR");
            yesLabel = Messages.get("CMD_YES");
            noLabel = Messages.get("CMD_NO");
            placeBidLabel = Messages.get("CMD_PLACE_BID");
            cancelLabel = Messages.get("CMD_CANCEL");
            addAlertLabel = Messages.get("CMD_ADD_ALERT");
            Messages.get("CMD_BUY_IT");
            acceptLabel = Messages.get("CMD_ACCEPT");
            declineLabel = Messages.get("CMD_DECLINE");
            saveLabel = Messages.get("CMD_SAVE");
            searchLabel = Messages.get("CMD_SEARCH");
            Messages.get("CMD_SET_PIN");
            Messages.get("CMD_SELECT");
            changeLabel = Messages.get("CMD_CHANGE");
            setScrollable(true);
            // The title gets the screen width minus the logo width, the same space setHeaderText
            // trims text to fit.
            headerLabel = new de.dranorex.gui.TextLabel(title, 0, -1, fontBold, getWidth() - EbayMain.appLogo.getWidth());
            headerLabel.setAlignment(2);
            // headerLabel must exist before this call, since setHeaderText writes into it.
            setHeaderText(title);
            headerRow = new de.dranorex.gui.FocusPanel(getWidth(), -1, -1, 2);
            headerRow.setFocusable(false);
            headerRow.add(EbayMain.appLogo, 1);
            headerRow.add(headerLabel, 1);
            headerRow.setFillColor(-1);
            sharedBanner = EbayMain.timeLabel;
            sharedBanner.setWidth(getWidth());
            bottomItem = sharedBanner;
            // The banner is 1.5 font heights tall, e.g. a 16 px font gives 24 px, and footerOffset
            // reserves that height below the content.
            int bannerHeight = EbayMain.timeLabel.getFont().getHeight() * 3 / 2;
            EbayMain.timeLabel.setHeight(bannerHeight);
            sharedBanner.setHeight(bannerHeight);
            bottomItem.setHeight(bannerHeight);
            footerOffset = bottomItem.getHeight();
            // The header panel is built only if the superclass has none yet.
            if (header == null) {
                header = new ItemPanel(getWidth(), -1, -1);
                header.setMarginX(0);
                header.setVisible(false);
                header.setFocusable(false);
                header.setImageOffset(colorFill, colorFocus, 200);
                header.setSelectedImageOffset(colorFill, colorFocus, 200);
            }
            int headerHeight = headerRow.getHeight();
            tabBar = null;
            // With a tab bar the header is clipped to header row plus navigation height plus 5 px,
            // e.g. 30 + 20 + 5 = 55 px.
            if (selectedTab != -1) {
                tabBar = buildTabBar(selectedTab);
                int barBottom = headerHeight + EbayMain.navigationHeight;
                header.setClip(true, getWidth(), barBottom + 5);
            }
            header.addItem(headerRow);
            if (tabBar != null)
                header.addItem(tabBar);
            addItemAt(header, 0, -1);
            // -1 here later disables tab switching by left/right keys.
            this.tabIndex = selectedTab;
            if (!noGradientBar)
                addGradientBar();
            if (overlay == null) {
                overlay = new de.dranorex.gui.MenuPanel(new Vector(), this);
                overlay.setRoundedArc(20);
                overlay.setBorderColor(0x808080);
                overlay.setImageOffset(colorFocus, colorFill, 200);
                overlay.setAlignment(2);
                // The overlay keeps clear of the bottom banner, and it is indented by 2% of the
                // screen width, e.g. 4 px on a 240 px screen.
                overlay.reserveHeightFor(bottomItem);
                overlay.setListener((ComponentFocusListener) this);
                overlay.setFullWidth(true);
                overlay.setOffsetX(getWidth() * 2 / 100);
            }
        } catch (Exception e) {
        }
    }

    /** Set header text, shortened with an ellipsis to fit beside the back icon */
    public final void setHeaderText(String title) {
        // A null title is shown as three question marks.
        String text = "???";
        if (title != null) {
            text = title;
            int maxWidth = getWidth() - EbayMain.appLogo.getWidth() - 10;
            // Long titles lose one trailing character per pass until title plus ellipsis fits in
            // screen width minus logo width minus 10 px; on a 240 px screen with a 40 px logo the
            // limit is 190 px.
            if (fontBold.stringWidth(text) > maxWidth) {
                while (fontBold.stringWidth(text + '\u2026') > getWidth() - EbayMain.appLogo.getWidth() - 10) {
                    text = text.substring(0, text.length() - 1);
                }
                text += '\u2026';
            }
        }
        headerLabel.setText(text);
    }

    /**
     * Removes every item in the screen list whose runtime class name equals that of item, which
     * includes item itself if present.
     */
    public final void removeSameType(de.dranorex.gui.Widget item) {
        for (int i = 0; i < items.size(); i++) {
            de.dranorex.gui.Widget existing = (de.dranorex.gui.Widget) items.elementAt(i);
            if (existing.getClass().getName().equals(item.getClass().getName())) {
                removeItem(existing);
                // The index steps back after each removal so that slot i is examined again on the
                // next pass.
                i--;
            }
        }
    }

    /**
     * One-byte value {1}; readByteArrays stores it for payloads of length 1.
     */
    public static byte[] encodeTrue() {
        byte[] buffer = new byte[1];
        buffer[0] = 1;
        return buffer;
    }

    /**
     * One-byte value {0}; readByteArrays stores it for payloads of length 0 or less.
     */
    public static byte[] encodeFalse() {
        byte[] buffer = new byte[1];
        buffer[0] = 0;
        return buffer;
    }

    /**
     * An empty id is ignored; the search session is cleared and params are pushed so popScreen can
     * hand them back, then slide 17 gets id twice plus the index.
     */
    public final void pushScreen(String id, int index, Object[] params) {
        if (id.length() <= 0)
            return;
        resetSession();
        EbayMain.screenStack.push(params);
        midlet.navigateToSlide(17, new Object[] { id, id, new Integer(index) });
    }

    /**
     * Appends newKeyword to the '|'-separated list stored as one UTF string in record 10, e.g.
     * "shoes|bag" plus "hat" becomes "shoes|bag|hat".
     */
    public final void saveKeyword(String newKeyword) {
        ByteArrayOutputStream buffer = null;
        DataOutputStream output = null;
        try {
            openStore();
            inputStream = recordStore.readRecord((byte) 10);
            // When record 10 cannot be read the stream is null and nothing is written.
            if (inputStream != null) {
                String saved = inputStream.readUTF();
                String[] keywords = de.ixmevo.misc.HttpRequest.split(saved, '|');
                // A null split result or a keyword already in the list throws here; the catch
                // below swallows it, so the record stays unchanged.
                if (keywords == null)
                    throw new Exception();
                for (int i = 0; i < keywords.length; i++) {
                    if (keywords[i].equals(newKeyword))
                        throw new Exception();
                }
                buffer = recordStore.createStream((byte) 10);
                output = new DataOutputStream(buffer);
                String updated = saved + "|" + newKeyword;
                System.out.println("-------------------------> saving keywords " + updated);
                output.writeUTF(updated);
                output.flush();
                buffer.flush();
                byte[] bytes = buffer.toByteArray();
                recordStore.saveRecord(bytes, (byte) 10);
                System.out.println("------------------------------------->new list saved ==" + new String(bytes));
                buffer.reset();
            }
        } catch (Throwable ignore) {
        } finally {
            // On the early-exit paths output and buffer are still null; the resulting exception is
            // caught by the inner catch.
            closeStore();
            try {
                output.close();
                buffer.close();
            } catch (Throwable ignore) {
            }
        }
    }

    public static void resetDefaults() {
        AppState.minPrice = "0";
        AppState.maxPrice = "0";
        AppState.endsIn = "0";
        AppState.sortBy = 4;
        AppState.showOnly = 2;
    }

    /**
     * The stream format is an int count, then count int lengths, then the payloads in order; e.g.
     * count 2 with lengths 3 and 1 yields a 3-byte array followed by {1}.
     */
    public final byte[][] readByteArrays(DataInputStream stream) throws Throwable {
        readBytes = null;
        if (stream == null)
            throw new NullPointerException();
        int count = stream.readInt();
        // -120 as the count is the server error marker and becomes ServiceException(-120).
        if (count == -120)
            throw new de.ixmevo.misc.ServiceException(-120);
        // Only 1 to 100 entries are accepted; zero, negative or larger counts also raise
        // ServiceException(-120).
        if (count > 0 && count <= 100) {
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                lengths[i] = stream.readInt();
            }
            readBytes = new byte[count][];
            for (int i = 0; i < lengths.length; i++) {
                if (lengths[i] > 1) {
                    byte[] data = new byte[lengths[i]];
                    stream.readFully(data);
                    readBytes[i] = data;
                } else if (lengths[i] == 1) {
                    stream.readByte();
                    readBytes[i] = encodeTrue();
                } else {
                    readBytes[i] = encodeFalse();
                }
            }
            return readBytes;
        } else {
            throw new de.ixmevo.misc.ServiceException(-120);
        }
    }

    /**
     * Opens a store only if none is held; on failure the field is reset through closeStore so the
     * next call retries, and the error is rethrown.
     */
    public final void openStore() throws Throwable {
        if (recordStore == null) {
            recordStore = new de.ixmevo.misc.RecordStoreManager();
            try {
                recordStore.openStore(true);
            } catch (Throwable error) {
                closeStore();
                throw error;
            }
        }
    }

    public final void closeStore() {
        try {
            // recordStore is set to null only when closing succeeds; if closing throws, the field
            // keeps the old instance.
            if (recordStore != null) {
                recordStore.closeStore();
                recordStore = null;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Closes any open store first so the delete runs on a freshly opened one; errors are ignored
     * and the store is always closed afterwards.
     */
    public final void resetRecord(byte recordId) {
        closeStore();
        try {
            openStore();
            recordStore.deleteRecords(recordId);
        } catch (Throwable ignore) {
        } finally {
            closeStore();
        }
    }

    /**
     * Runs under AppState.lock; loadCancelled is checked both before and after the request is
     * built, so a cancel in between skips connect().
     */
    public final void startRequest(String url) throws Throwable {
        synchronized (AppState.lock) {
            if (loadCancelled)
                return;
            // The flag is set before the request object is created, and cancelRequest clears it.
            AppState.requestRunning = true;
            connection = new de.ixmevo.misc.HttpRequest(url, true);
            if (loadCancelled)
                return;
            connection.connect();
        }
    }

    /**
     * Synchronizes on this screen, not on AppState.lock; a null inputStream is absorbed by the
     * catch.
     */
    public final synchronized void cancelRequest() {
        if (connection != null)
            connection.close();
        AppState.requestRunning = false;
        try {
            inputStream.close();
        } catch (Throwable ignore) {
        }
        inputStream = null;
        closeStore();
    }

    /** Handle soft key and tab actions */
    public void onComponentAction(de.dranorex.gui.Widget item) {
        // Events are ignored until the screen has loaded.
        if (!loaded || item == null)
            return;
        // Dispatch is by tab order: the scroll buttons become DOWN/UP keys, tab orders 1–4
        // (assigned by buildTabBar) open slides 0–3, and submenu entries 100–199 show this screen
        // again.
        if (item.getTabOrder() == downButtonId) {
            keyPressed(getKeyCode(Canvas.DOWN));
            return;
        }
        if (item.getTabOrder() == upButtonId) {
            keyPressed(getKeyCode(Canvas.UP));
            return;
        }
        if (item.getTabOrder() == 1) {
            midlet.navigateToSlide(0, null);
            return;
        }
        if (item.getTabOrder() == 2) {
            midlet.navigateToSlide(1, null);
            return;
        }
        if (item.getTabOrder() == 3) {
            midlet.navigateToSlide(2, null);
            return;
        }
        if (item.getTabOrder() == 4) {
            midlet.navigateToSlide(3, null);
            return;
        }
        // Other tab orders are ignored here; the method is not final, so subclasses can add their
        // own ids.
        if (item.getTabOrder() >= 100 && item.getTabOrder() < 200) {
            midlet.showScreen(this);
            return;
        }
    }

    public void onComponentFocus(de.dranorex.gui.Widget item) {
    }

    /** Restore softkey text */
    public final void restoreSoftKeyTexts() {
        // The texts come from saveSoftKeyTexts or showConfirmDialog and are null if neither has
        // run.
        rightSoftKey.setText(savedRightKeyText);
        leftSoftKey.setText(savedLeftKeyText);
    }

    /**
     * Restyles the shared EbayMain.navigationImages in place, so each call changes the same
     * widgets that other screens show.
     */
    public final de.dranorex.gui.FocusPanel buildTabBar(int selected) {
        de.dranorex.gui.FocusPanel menu = new de.dranorex.gui.FocusPanel(getWidth(), -1, -1, 4);
        menu.setMarginY(0);
        menu.setMarginX(0);
        menu.setFocusable(false);
        menu.setVisible(false);
        for (int i = 0; i < EbayMain.navigationImages.length; i++) {
            EbayMain.navigationImages[i].setRoundedArc(20);
            // Images are sized to a quarter of the screen width, e.g. 60 px on 240 px, and twice
            // the navigation height, while the bar itself is set to one navigation height at the
            // end.
            EbayMain.navigationImages[i].setHeight(EbayMain.navigationHeight * 2);
            EbayMain.navigationImages[i].setWidth(getWidth() / 4);
            EbayMain.navigationImages[i].setFocusable(false);
            EbayMain.navigationImages[i].setWidthFixed(false);
            EbayMain.navigationImages[i].setAlignment(6);
            // Only the selected tab gets a white fill and border color 0; the others get -1 for
            // both.
            if (i == selected) {
                EbayMain.navigationImages[i].setFillColor(0xffffff);
                EbayMain.navigationImages[i].setBorderColor(0);
            } else {
                EbayMain.navigationImages[i].setFillColor(-1);
                EbayMain.navigationImages[i].setBorderColor(-1);
            }
            // Tab order i + 1 matches the 1–4 range that onComponentAction maps to slides 0–3.
            EbayMain.navigationImages[i].setTabOrder(i + 1);
            menu.add(EbayMain.navigationImages[i], 1);
        }
        menu.setHeight(EbayMain.navigationHeight);
        return menu;
    }

    /** Handle tab bar taps */
    public void pointerReleased(int x, int y) {
        // The checks run in order: an open dialog, an active overlay, a drag (which is dropped)
        // and a missing tab bar all skip tab hit-testing.
        if (dialog != null) {
            super.pointerReleased(x, y);
            return;
        }
        if (overlay != null && overlay.isActive()) {
            super.pointerReleased(x, y);
            return;
        }
        if (isDragging())
            return;
        if (tabBar == null) {
            super.pointerReleased(x, y);
            return;
        }
        int selected = -1;
        for (int i = 0; i < EbayMain.navigationImages.length; i++) {
            de.dranorex.gui.ImageWidget tab = EbayMain.navigationImages[i];
            // The hit box uses navigationHeight rather than the image height; with 60 px tabs, x =
            // 130 within that height selects index 2.
            if (tab.getX() <= x && tab.getY() <= y && tab.getX() + tab.getWidth() >= x && tab.getY() + EbayMain.navigationHeight >= y) {
                selected = i;
                break;
            }
        }
        // The current tab and indexes outside 0–3 fall through to the superclass handler.
        if (selected > -1 && selected < 4 && selected != tabIndex) {
            midlet.navigateToSlide(selected, null);
            return;
        }
        super.pointerReleased(x, y);
    }

    /** Add an item card */
    public final void addItemCard(de.ixmevo.objects.Promotion promo, boolean attachPromo) throws Throwable {
        // Null promotions add nothing.
        if (promo == null)
            return;
        Image image = promo.getImage();
        de.dranorex.gui.ImageWidget imageWidget;
        // Image choice in order: the alt flag gives the dummy picture, the blank flag gives
        // no-picture, then the promotion's own image, then no-picture.
        if (promo.isAltImage()) {
            imageWidget = new de.dranorex.gui.ImageWidget(EbayMain.dummyPicture.getImage());
        } else if (promo.isBlankImage()) {
            imageWidget = new de.dranorex.gui.ImageWidget(EbayMain.noPicture.getImage());
        } else if (image != null) {
            imageWidget = new de.dranorex.gui.ImageWidget(image);
        } else {
            imageWidget = new de.dranorex.gui.ImageWidget(EbayMain.noPicture.getImage());
        }
        int width = imageWidget.getWidth();
        // The left column is the widest of image and the three icons plus 4 px, e.g. a 50 px image
        // and 16 px icons give 54; text rows get the rest of contentWidth.
        width = Math.max(width, Math.max(Math.max(EbayMain.moneyIcon.getWidth(), EbayMain.clockIcon.getWidth()), EbayMain.bellIcon.getWidth()));
        width += 4;
        imageWidget.setWidth(width);
        int available = contentWidth - width;
        de.dranorex.gui.FocusPanel bidRow = null;
        de.dranorex.gui.FocusPanel buyNowRow = null;
        de.dranorex.gui.FocusPanel timeLeftRow = null;
        de.dranorex.gui.FocusPanel reserveRow = null;
        de.dranorex.gui.TextLabel title = new de.dranorex.gui.TextLabel(promo.getItemTitle(), 0, -1, fontNormal, available - 5);
        de.dranorex.gui.FocusPanel row = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 2);
        row.add(imageWidget, 1);
        row.add(title, 1);
        short code = promo.getPosition();
        // Only position 0 adds a reserve row; its text color is set to 0xFF0000, since the
        // condition is always true inside this case.
        switch (code) {
            case 0: {
                String message = Messages.get("TEXT_RESERVE_PRICE_NOT_MET");
                reserveRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 1);
                de.dranorex.gui.TextLabel text = new de.dranorex.gui.TextLabel(message, 0xB7DA920, -1, fontBold, available);
                text.setColor(code == 0 ? 0xFF0000 : 0x00FF00);
                reserveRow.add(text, 1);
                break;
            }
        }
        de.dranorex.gui.ImageWidget icon;
        if (promo.hasCurrentBid()) {
            // The money icon appears only for items in the bid list; without it the row has one
            // child and is indented to the text column further down.
            if (AppState.containsBidItem(promo.getItemId())) {
                bidRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 2);
                icon = new de.dranorex.gui.ImageWidget(EbayMain.moneyIcon.getImage());
                icon.setWidth(width);
                icon.setAlignment(1);
                bidRow.add(icon, 1);
            } else {
                bidRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 1);
            }
            // The font style comes from the promotion's code prefix and the size from
            // AppState.fontSize; the decimal point is localized.
            de.dranorex.gui.TextLabel bidLabel = new de.dranorex.gui.TextLabel(localizeDecimal(promo.getCurrentBidText()), 0, -1, Font.getFont(0, promo.getCodePrefix(), AppState.fontSize), available);
            bidLabel.setColor(promo.getCodeHex());
            bidRow.add(bidLabel, 1);
        }
        de.dranorex.gui.Widget buyNowLabel;
        if (promo.hasBuyNowPrice()) {
            icon = new de.dranorex.gui.ImageWidget(EbayMain.clockIcon.getImage());
            icon.setWidth(width);
            icon.setAlignment(1);
            // Priority 1 replaces the clock with the fire symbol, a new widget that does not get
            // the column width and alignment set on the clock.
            switch (promo.getPriority()) {
                case 1:
                    icon = new de.dranorex.gui.ImageWidget(EbayMain.symbolFireAlt.getImage());
                    break;
            }
            buyNowRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 2);
            buyNowLabel = new de.dranorex.gui.TextLabel(localizeDecimal(promo.getBuyNowPriceText()), 0x99FF, -1, fontBold, available);
            buyNowRow.add(icon, 1);
            buyNowRow.add(buyNowLabel, 1);
        }
        // The time-left string is split on '-' before formatting; a result of one character or
        // less is shown as empty text.
        String timeLeft = AppState.formatTimeLeft(de.ixmevo.misc.HttpRequest.split(promo.getTimeLeft(), '-'));
        if (timeLeft != null) {
            if (timeLeft.length() <= 1)
                timeLeft = "";
            de.dranorex.gui.TextLabel timeLeftLabel = new de.dranorex.gui.TextLabel(timeLeft, 0, -1, fontNormal, available);
            icon = new de.dranorex.gui.ImageWidget(EbayMain.bellIcon.getImage());
            icon.setWidth(width);
            icon.setAlignment(1);
            // The bell icon appears only when the item is a favorite.
            if (AppState.findFavorite(promo.getItemId()) != null) {
                timeLeftRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 2);
                timeLeftRow.add(icon, 1);
            } else {
                timeLeftRow = new de.dranorex.gui.FocusPanel(contentWidth, -1, -1, 1);
            }
            timeLeftRow.add(timeLeftLabel, 1);
        }
        de.ixmevo.misc.BoundedLayout card = new de.ixmevo.misc.BoundedLayout(contentWidth, -1, 0xffffff);
        card.addItem(row);
        if (reserveRow != null) {
            // Rows holding only a label get a left margin of the column width so their text lines
            // up under the title.
            if (reserveRow.getChildCount() == 1)
                reserveRow.setMarginX(width);
            card.addItem(reserveRow);
        }
        if (bidRow != null) {
            if (bidRow.getChildCount() == 1)
                bidRow.setMarginX(width);
            card.addItem(bidRow);
        }
        if (buyNowRow != null) {
            if (buyNowRow.getChildCount() == 1)
                buyNowRow.setMarginX(width);
            card.addItem(buyNowRow);
        }
        if (timeLeftRow != null) {
            if (timeLeftRow.getChildCount() == 1)
                timeLeftRow.setMarginX(width);
            card.addItem(timeLeftRow);
        }
        card.setFillColor(0xffffff);
        card.setSelectedRoundedArc(20);
        card.setSelectedBorderColor(colorBorder);
        card.setSelectedImageOffset(colorButton, 0xffffff, 200);
        card.setBorderColor(0xffffff);
        card.borderColor = 0xB7DA920;
        card.setFocusable(true);
        // The item id as label identifies the card in listeners, and with attachPromo the
        // promotion itself rides along as user data.
        card.setLabel(promo.getItemId());
        card.setListener(this);
        if (attachPromo)
            card.setUserData(promo);
        addItemAt(card, margin, 10);
    }

    /**
     * Handle hardware key presses
     *
     * @param keyCode key code
     */
    public void keyPressed(int keyCode) {
        // getGameAction may throw for some key codes; action then stays 0.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ignore) {
        }
        // While the overlay is active it receives every key and nothing else runs.
        if (overlay.isActive()) {
            overlay.keyPressed(keyCode);
            return;
        }
        if (loginMode) {
            // Submit in login mode needs canSubmit and non-empty fields; settings are saved only
            // when the username differs from the stored one, and save errors are only printed.
            if (keyCode == AppState.leftSoftKey || action == Canvas.FIRE) {
                if (!canSubmit)
                    return;
                boolean userChanged = true;
                if (AppState.username != null)
                    userChanged = !AppState.username.equals(usernameField.getText());
                AppState.username = usernameField.getText();
                AppState.password = passwordField.getText();
                if (AppState.username.length() == 0 || AppState.password.length() == 0)
                    return;
                AppState.loggedIn = true;
                if (userChanged) {
                    try {
                        saveSettings();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
                leftSoftKey.setText(savedLeftKeyText);
                rightSoftKey.setText(savedRightKeyText);
                AppState.loginAction = 0;
                exitLoginMode();
                return;
            }
            if (keyCode == AppState.rightSoftKey) {
                // State 0 closes the login dialog; states 1 and 2 send the fire key to the text
                // field focused in the dialog.
                if (buttonState == 0) {
                    leftSoftKey.setText(savedLeftKeyText);
                    rightSoftKey.setText(savedRightKeyText);
                    loginMode = false;
                    AppState.loginAction = 0;
                    midlet.showScreen(this);
                    repaintCanvas();
                    return;
                } else if (buttonState == 1 || buttonState == 2) {
                    de.dranorex.gui.TextInputField input = (de.dranorex.gui.TextInputField) ((de.dranorex.gui.FocusPanel) dialog.focusedItem).getFocused();
                    input.handleKeyPress(AppState.fireKey, action);
                }
                return;
            }
            // All other keys stop here while login mode is on.
            return;
        }
        if (pinMode) {
            // Any key clears the previous PIN error.
            errorLabel.setText("");
            if (keyCode == AppState.leftSoftKey || action == Canvas.FIRE) {
                if (!hasInput)
                    return;
                AppState.pin = pinField.getText();
                exitLoginMode();
                pinMode = false;
                restoreSoftKeyTexts();
                return;
            } else if (keyCode == AppState.rightSoftKey) {
                if (hasInput) {
                    pinField.handleKeyPress(AppState.fireKey, 0);
                    return;
                } else {
                    pinMode = false;
                    restoreSoftKeyTexts();
                    midlet.showScreen(this);
                    EbayMain.currentScreen = this;
                    return;
                }
            }
        }
        if (confirmMode) {
            if (keyCode == AppState.rightSoftKey) {
                midlet.showScreen(this);
                confirmMode = false;
                leftSoftKey.setText(savedLeftKeyText);
                rightSoftKey.setText(savedRightKeyText);
                return;
            } else if (keyCode == AppState.leftSoftKey) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            }
        }
        if (pinOfferMode) {
            if (keyCode == AppState.rightSoftKey) {
                pinOfferMode = false;
                restoreSoftKeyTexts();
                AppState.pinPromptActive = false;
                midlet.showScreen(this);
                return;
            } else if (keyCode == AppState.leftSoftKey) {
                pinOfferMode = false;
                EbayMain.screenStack.push(lastArgs);
                midlet.navigateToSlide(10, new Object[] { new Integer(AppState.returnSlide), new Short((short) 6) });
                return;
            }
        }
        if (keyCode == AppState.rightSoftKey) {
            if (selectedAction != AppState.ACTION_NONE)
                performSelectedAction();
        } else if (keyCode == AppState.leftSoftKey) {
            // The left key toggles the choice overlay only when choices were set; opening saves
            // the current captions before switching them to Cancel and Select.
            if (choices != null) {
                if (!overlay.isActive()) {
                    overlay.setActive(true);
                    setMaskEnabled(true);
                    saveSoftKeyTexts();
                    rightSoftKey.setText(Messages.get("CMD_CANCEL"));
                    leftSoftKey.setText(Messages.get("CMD_SELECT"));
                } else {
                    overlay.setActive(false);
                    setMaskEnabled(false);
                    leftSoftKey.setText(savedLeftKeyText);
                    rightSoftKey.setText(savedRightKeyText);
                }
            }
        }
        // Number keys 2 and 3 both trigger refresh().
        if (keyCode == Canvas.KEY_NUM2) {
            refresh();
        } else if (keyCode == Canvas.KEY_NUM3) {
            refresh();
        }
        // Left and right wrap around the four tabs: tab 0 left goes to slide 3 and tab 3 right
        // goes to slide 0; busy is set before navigating.
        if (tabIndex != -1) {
            if (action == Canvas.LEFT) {
                busy = true;
                if (tabIndex > 0)
                    midlet.navigateToSlide(tabIndex - 1, null);
                else
                    midlet.navigateToSlide(3, null);
                return;
            } else if (action == Canvas.RIGHT) {
                busy = true;
                if (tabIndex < 3)
                    midlet.navigateToSlide(tabIndex + 1, null);
                else
                    midlet.navigateToSlide(0, null);
                return;
            }
        }
        super.keyPressed(keyCode);
    }

    /**
     * Returning from another screen shows this one again and records it as the current screen.
     */
    public void onBack(int screenId) {
        midlet.showScreen(this);
        EbayMain.currentScreen = this;
    }

    /**
     * A throwaway label carries selectedAction as its tab order so the dispatch in
     * onComponentAction is reused, e.g. 2 opens slide 1.
     */
    public final void performSelectedAction() {
        de.dranorex.gui.TextLabel dummy = new de.dranorex.gui.TextLabel("");
        dummy.setTabOrder(selectedAction);
        onComponentAction(dummy);
    }

    /**
     * Builds an info dialog with title, divider and a bulb icon beside the message; the dialog
     * height is its content plus the banner height.
     */
    public final void showPinOffer(String message) {
        dialog = new ForwardingScreen(this, colorDialog);
        de.dranorex.gui.FocusPanel titleRow = new de.dranorex.gui.FocusPanel(1);
        de.dranorex.gui.TextLabel title = new de.dranorex.gui.TextLabel("Info", 0, -1, fontBold, dialog.viewWidth);
        title.setAlignment(2);
        titleRow.add(title, 1);
        titleRow.setFocusable(false);
        dialog.addItem(titleRow);
        dialog.addItemAt(new de.dranorex.gui.Divider(1, dialog.viewWidth, 1, 0, colorDivider, -1), 5, 2);
        de.dranorex.gui.FocusPanel textRow = new de.dranorex.gui.FocusPanel(2);
        textRow.add(EbayMain.bulbIcon, 1);
        de.dranorex.gui.TextLabel label = new de.dranorex.gui.TextLabel(message, 0, -1, fontNormal, dialog.viewWidth - EbayMain.bulbIcon.getWidth());
        textRow.add(label, 1);
        textRow.setFocusable(false);
        dialog.addItem(textRow);
        int height = dialog.getContentHeight();
        dialog.panelHeight = height + bottomItem.getHeight();
        // Captions are saved before being replaced, so declining can restore them through
        // restoreSoftKeyTexts.
        saveSoftKeyTexts();
        leftSoftKey.setText(Messages.get("CMD_SET_PIN"));
        rightSoftKey.setText(Messages.get("CMD_NO_SET_PIN"));
        midlet.showScreen(dialog);
        pinOfferMode = true;
        // The hint-shown flag is persisted right away; a save failure is only printed.
        AppState.pinHintShown = true;
        try {
            saveSettings();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Record 7 holds short localeIndex, UTF locale, short siteId and four booleans; records 1, 0
     * and 8 are written only when username, PIN or app id are set, and record 9 always holds
     * pollSeconds as an int.
     */
    public final void saveSettings() throws Throwable {
        ByteArrayOutputStream settingsStream = null;
        DataOutputStream dataOut = null;
        try {
            openStore();
            byte[] data;
            settingsStream = recordStore.createStream((byte) 7);
            dataOut = new DataOutputStream(settingsStream);
            dataOut.writeShort(AppState.localeIndex);
            dataOut.writeUTF(AppState.locale);
            dataOut.writeShort(AppState.siteId);
            dataOut.writeBoolean(AppState.pictureDownload);
            dataOut.writeBoolean(AppState.soundOn);
            dataOut.writeBoolean(AppState.pinSet);
            dataOut.writeBoolean(AppState.pinHintShown);
            settingsStream.flush();
            dataOut.flush();
            data = settingsStream.toByteArray();
            recordStore.saveRecord(data, (byte) 7);
            if (AppState.username != null) {
                // Each later record starts from a reset buffer and a fresh DataOutputStream, after
                // the previous one is closed.
                settingsStream.reset();
                dataOut.close();
                settingsStream = recordStore.createStream((byte) 1);
                dataOut = new DataOutputStream(settingsStream);
                dataOut.writeUTF(AppState.username);
                settingsStream.flush();
                dataOut.flush();
                data = settingsStream.toByteArray();
                recordStore.saveRecord(data, (byte) 1);
            }
            if (AppState.pin != null) {
                settingsStream.reset();
                dataOut.close();
                settingsStream = recordStore.createStream((byte) 0);
                dataOut = new DataOutputStream(settingsStream);
                // record 0 keeps the PIN with every char multiplied by 20; the MIDlet divides it back
                char[] pin = AppState.pin.toCharArray();
                for (int i = 0; i < pin.length; i++)
                    pin[i] = (char) (pin[i] * 20);
                dataOut.writeUTF(new String(pin));
                settingsStream.flush();
                dataOut.flush();
                data = settingsStream.toByteArray();
                recordStore.saveRecord(data, (byte) 0);
            }
            if (AppState.appId != null) {
                settingsStream.reset();
                dataOut.close();
                settingsStream = recordStore.createStream((byte) 8);
                dataOut = new DataOutputStream(settingsStream);
                dataOut.writeUTF(AppState.appId);
                settingsStream.flush();
                dataOut.flush();
                data = settingsStream.toByteArray();
                recordStore.saveRecord(data, (byte) 8);
            }
            settingsStream.reset();
            dataOut.close();
            settingsStream = recordStore.createStream((byte) 9);
            dataOut = new DataOutputStream(settingsStream);
            dataOut.writeInt(AppState.pollSeconds);
            settingsStream.flush();
            dataOut.flush();
            data = settingsStream.toByteArray();
            recordStore.saveRecord(data, (byte) 9);
        } finally {
            // The store is closed even when a write fails, and the exception then reaches the
            // caller.
            closeStore();
            if (settingsStream != null)
                settingsStream.reset();
            try {
                dataOut.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Shows a one-line Yes/No dialog, storing the current captions first; keyPressed handles the
     * answer while confirmMode is set.
     */
    public final void showConfirmDialog(String message) {
        dialog = new ForwardingScreen(this, colorDialog);
        de.dranorex.gui.TextLabel prompt = new de.dranorex.gui.TextLabel(message, 0, -1, fontNormal, dialog.viewWidth);
        prompt.setAlignment(2);
        dialog.addItem(prompt);
        int height = dialog.getContentHeight();
        dialog.panelHeight = height + bottomItem.getHeight();
        savedLeftKeyText = leftSoftKey.getText();
        savedRightKeyText = rightSoftKey.getText();
        leftSoftKey.setText(Messages.get("CMD_YES"));
        rightSoftKey.setText(Messages.get("CMD_NO"));
        midlet.showScreen(dialog);
        confirmMode = true;
    }

    /**
     * Marks the screen for reload and clears busy and cancel before asking the MIDlet to update
     * the slide.
     */
    public void resetState() {
        loaded = false;
        pendingReload = true;
        busy = false;
        loadCancelled = false;
        midlet.requestSlideUpdate(this);
    }

    /**
     * Builds the PIN dialog with forwardAll set; pinMode must be set before the dialog shows,
     * because onTextChanged and keyPressed branch on it.
     */
    public final void showPinDialog(String labelText, de.dranorex.gui.Widget icon) {
        pinField = null;
        dialog = new ForwardingScreen(this, colorDialog);
        dialog.forwardAll = true;
        de.dranorex.gui.FocusPanel prompt = new de.dranorex.gui.FocusPanel(2);
        prompt.add(icon, 1);
        de.dranorex.gui.TextLabel description = new de.dranorex.gui.TextLabel(labelText, 0, -1, fontNormal, dialog.viewWidth - EbayMain.moneyIcon.getWidth());
        description.setAlignment(2);
        prompt.add(description, 1);
        prompt.setFocusable(false);
        dialog.addItem(prompt);
        dialog.addItemAt(new de.dranorex.gui.Divider(1, dialog.viewWidth, 1, 0, colorDivider, -1), 5, 2);
        errorLabel = new de.dranorex.gui.TextLabel("", 0xC60000, -1, fontNormal, dialog.viewWidth);
        errorLabel.setAlignment(2);
        dialog.addItem(errorLabel);
        // The label is as wide as its text plus three spaces, capped at 70% of the dialog, e.g.
        // 140 px of 200.
        de.dranorex.gui.TextLabel fieldLabel = new de.dranorex.gui.TextLabel(Messages.get("TEXT_ENTER_PIN"), 0, -1, fontNormal, Math.min(fontNormal.stringWidth(Messages.get("TEXT_ENTER_PIN") + "   "), (dialog.viewWidth * 70) / 100));
        // The field takes the remaining width minus 10 px, holds at most 8 characters and is
        // masked.
        pinField = new de.dranorex.gui.TextInputField(AppState.defaultInputMode, 5, dialog.viewWidth - fieldLabel.getWidth() - 10, -1);
        pinField.setFocusable(true);
        pinField.setBorderColor(0x808080);
        pinField.setHeightFixed(true);
        pinField.setSelectedBorderColor(colorBorder);
        pinField.setFont(fontNormal);
        pinField.setListener((TextInputListener) this);
        pinField.setMaxLength(8);
        pinField.setMasked(true);
        de.dranorex.gui.FocusPanel fieldRow = new de.dranorex.gui.FocusPanel(dialog.viewWidth, -1, -1, 2);
        fieldRow.add(fieldLabel, 1);
        fieldRow.add(pinField, 1);
        fieldRow.setFocusIndex(1);
        dialog.addItem(fieldRow);
        // Focus index 1 is set both before and after resetSelection so the field, not its label,
        // stays focused.
        dialog.resetSelection();
        fieldRow.setFocusIndex(1);
        // The left key stays blank until onTextChanged sees input and shows OK.
        leftSoftKey.setText("");
        rightSoftKey.setText(cancelLabel);
        int height = dialog.getContentHeight();
        dialog.panelHeight = height + bottomItem.getHeight();
        pinMode = true;
        midlet.showScreen(dialog);
    }

    /** Drop a closed dialog and restart the scrolling image */
    public void showNotify() {
        // Coming back from a dialog discards it together with its input-field references.
        super.showNotify();
        if (dialog != null) {
            dialog = null;
            clearFieldRefs();
        }
        // The loading animation restarts only while the screen is still loading.
        if (loaded)
            return;
        if (loadingAnimation != null)
            loadingAnimation.start();
    }

    /**
     * Deactivates each input field before dropping its reference.
     */
    public void clearFieldRefs() {
        if (usernameField != null) {
            usernameField.setActive(false);
            usernameField = null;
        }
        if (passwordField != null) {
            passwordField.setActive(false);
            passwordField = null;
        }
        if (pinField != null) {
            pinField.setActive(false);
            pinField = null;
        }
    }

    public void hideNotify() {
        if (loadingAnimation != null)
            loadingAnimation.stop();
        super.hideNotify();
    }

    public final void showAlert(String title, String message, String details, String label, int severity, boolean closeOnDismiss) {
        // The array order puts severity before label, unlike the parameter order, and passes this
        // screen and the dismiss flag last for slide 13.
        savedArgs = new Object[] { title, message, details, new Integer(severity), label, this, new Boolean(closeOnDismiss) };
        midlet.navigateToSlide(13, savedArgs);
    }

    /**
     * An empty stack or any failure while popping or navigating falls back to slide 0.
     */
    public static void popScreen() {
        if (EbayMain.screenStack.empty()) {
            midlet.navigateToSlide(0, null);
            return;
        }
        try {
            midlet.navigateToSlide(returnScreen, (Object[]) EbayMain.screenStack.pop());
        } catch (Throwable error) {
            midlet.navigateToSlide(0, null);
        }
    }

    public final void handleError(Throwable error) {
        // Errors arriving after a cancel are ignored.
        if (loadCancelled)
            return;
        if (error instanceof de.ixmevo.misc.ServiceException) {
            int errorCode = ((de.ixmevo.misc.ServiceException) error).getCode();
            // Code -108 drops the stored PIN when a PIN is set; otherwise it drops the password
            // and logs the user out.
            if (errorCode == -108) {
                if (AppState.pinSet) {
                    AppState.pin = null;
                } else {
                    AppState.password = null;
                    AppState.loggedIn = false;
                }
            }
            de.ixmevo.misc.ServiceException serviceError = (de.ixmevo.misc.ServiceException) error;
            String title = serviceError.getTitle();
            String message = serviceError.getSubtitle();
            String details = serviceError.getMessage();
            int severity = serviceError.getSeverity();
            showAlert(title, message, details, null, severity, true);
            return;
        }
        // Non-service errors are printed and shown as a generic error alert.
        error.printStackTrace();
        String title = Messages.get("LOADING_INIT_FAILURE_TITLE");
        String message = Messages.get("APPLICATION_ERROR_SUBTITLE");
        String details = Messages.get("APPLICATION_ERROR_MSG");
        showAlert(title, message, details, null, AppState.ICON_TYPE_ERROR, true);
    }

    /**
     * An empty watchlist deletes record 4; otherwise the record gets the element count prefix
     * followed by each Promotion's bytes.
     */
    public final synchronized void saveWatchlist() throws Throwable {
        if (AppState.watchlist.isEmpty()) {
            resetRecord((byte) 4);
            return;
        }
        // A store already open is reused; it is closed at the end of a successful write.
        if (recordStore == null)
            openStore();
        ByteArrayOutputStream buffer = recordStore.createPrefixedStream(AppState.watchlist.size(), (byte) 4);
        for (int i = 0; i < AppState.watchlist.size(); i++) {
            buffer.write(((de.ixmevo.objects.Promotion) AppState.watchlist.elementAt(i)).toBytes());
        }
        buffer.flush();
        recordStore.saveRecord(buffer.toByteArray(), (byte) 4);
        buffer.close();
        closeStore();
    }

    /**
     * Same scheme as saveWatchlist, with the bid list in record 5.
     */
    public final synchronized void saveBids() throws Throwable {
        if (AppState.bidItems.isEmpty()) {
            resetRecord((byte) 5);
            return;
        }
        if (recordStore == null)
            openStore();
        ByteArrayOutputStream buffer = recordStore.createPrefixedStream(AppState.bidItems.size(), (byte) 5);
        for (int i = 0; i < AppState.bidItems.size(); i++) {
            buffer.write(((de.ixmevo.objects.Promotion) AppState.bidItems.elementAt(i)).toBytes());
        }
        buffer.flush();
        recordStore.saveRecord(buffer.toByteArray(), (byte) 5);
        buffer.close();
        closeStore();
    }

    /**
     * Same scheme as saveWatchlist, with won items in record 13.
     */
    public final synchronized void saveWonItems() throws Throwable {
        if (AppState.wonItems.isEmpty()) {
            resetRecord((byte) 13);
            return;
        }
        if (recordStore == null)
            openStore();
        ByteArrayOutputStream buffer = recordStore.createPrefixedStream(AppState.wonItems.size(), (byte) 13);
        for (int i = 0; i < AppState.wonItems.size(); i++) {
            buffer.write(((de.ixmevo.objects.Promotion) AppState.wonItems.elementAt(i)).toBytes());
        }
        buffer.flush();
        recordStore.saveRecord(buffer.toByteArray(), (byte) 13);
        buffer.close();
        closeStore();
    }

    /**
     * Record 16 holds four shorts with the bidding, watching, won and lost counts, then the
     * pending list size and the bytes of each pending Setting.
     */
    public final synchronized void saveSearchPrefs() throws Throwable {
        ByteArrayOutputStream packet = null;
        DataOutputStream output = null;
        try {
            openStore();
            packet = recordStore.createStream((byte) 16);
            output = new DataOutputStream(packet);
            output.writeShort(AppState.biddingCount);
            output.writeShort(AppState.watchingCount);
            output.writeShort(AppState.wonCount);
            output.writeShort(AppState.lostCount);
            // the count is always written, so an empty list reads back as n = 0
            output.writeShort((short) AppState.pendingItems.size());
            if (!AppState.pendingItems.isEmpty()) {
                for (int i = 0; i < AppState.pendingItems.size(); i++) {
                    de.ixmevo.objects.Setting category = null;
                    try {
                        // Elements that are not Setting instances fail the cast here and are
                        // skipped.
                        category = (de.ixmevo.objects.Setting) AppState.pendingItems.elementAt(i);
                    } catch (Exception ignore) {
                    }
                    if (category != null) {
                        output.write(category.toBytes());
                    }
                }
            }
            packet.flush();
            output.flush();
            recordStore.saveRecord(packet.toByteArray(), (byte) 16);
        } finally {
            // The store is always closed, even when a write fails.
            closeStore();
            packet.reset();
            try {
                output.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Same scheme as saveWatchlist, with lost items in record 14.
     */
    public final synchronized void saveLostItems() throws Throwable {
        if (AppState.lostItems.isEmpty()) {
            resetRecord((byte) 14);
            return;
        }
        if (recordStore == null)
            openStore();
        ByteArrayOutputStream buffer = recordStore.createPrefixedStream(AppState.lostItems.size(), (byte) 14);
        for (int i = 0; i < AppState.lostItems.size(); i++) {
            buffer.write(((de.ixmevo.objects.Promotion) AppState.lostItems.elementAt(i)).toBytes());
        }
        buffer.flush();
        recordStore.saveRecord(buffer.toByteArray(), (byte) 14);
        buffer.close();
        closeStore();
    }

    /**
     * Same prefix-and-elements scheme for booked alerts in record 12, but every error is
     * swallowed.
     */
    public final synchronized void saveBookedAlerts() {
        ByteArrayOutputStream buffer = null;
        try {
            if (AppState.bookedAlerts.isEmpty()) {
                resetRecord((byte) 12);
                return;
            }
            openStore();
            buffer = recordStore.createPrefixedStream(AppState.bookedAlerts.size(), (byte) 12);
            for (int i = 0; i < AppState.bookedAlerts.size(); i++) {
                buffer.write(((de.ixmevo.objects.Entry) AppState.bookedAlerts.elementAt(i)).toBytes());
            }
            buffer.flush();
            recordStore.saveRecord(buffer.toByteArray(), (byte) 12);
        } catch (Throwable ignore) {
        } finally {
            // The finally block also runs on the empty-list return, where buffer is still null;
            // that exception is caught.
            closeStore();
            try {
                buffer.reset();
                inputStream = null;
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Only raises the stored count, e.g. 3 to 5 plays the start tones when sound is on, while 2
     * leaves everything unchanged.
     */
    public static void updateAlertCount(short alertCount) {
        if (alertCount > 0 && alertCount > AppState.alertCount) {
            AppState.alertCount = alertCount;
            if (AppState.soundOn)
                midlet.playStartTones();
        }
    }

    /**
     * Adds a non-focusable card with one centered label and returns it so the caller can keep a
     * reference.
     */
    public final de.dranorex.gui.Widget buildInfoRow(String message) {
        de.ixmevo.misc.BoundedLayout card = new de.ixmevo.misc.BoundedLayout(contentWidth, -1, 0xffffff);
        de.dranorex.gui.FocusPanel row = new de.dranorex.gui.FocusPanel(1);
        de.dranorex.gui.TextLabel label = new de.dranorex.gui.TextLabel(message, 0xffffff, 0x808080, fontNormal, contentWidth);
        label.setFocusable(false);
        row.setFocusable(false);
        card.setFocusable(false);
        label.setAlignment(1);
        row.add(label, 1);
        card.addItem(row);
        addItemAt(card, margin, 5);
        return card;
    }

    public final void unsubscribeAlert(de.ixmevo.objects.Promotion promo, boolean userAction) throws Throwable {
        // Null promotions are ignored.
        if (promo == null)
            return;
        if (userAction) {
            String title = Messages.get("LOADING_STOP_ALERT_TITLE");
            String message = Messages.get("LOADING_STOP_ALERT_SUBTITLE");
            String line1 = Messages.get("LOADING_STOP_ALERT_MESSAGE") + " \"" + promo.getItemTitle() + "\"";
            String line2 = Messages.get("LOADING_STOP_ALERT_INFO");
            showAlert(title, message, line1, line2, AppState.ICON_TYPE_LOADING, false);
        }
        // A cancel after the loading alert aborts with a plain Exception.
        if (loadCancelled)
            throw new Exception();
        // Missing PIN, username or password are sent as "0"; only username and password pass
        // through HttpRequest.encode.
        String url = AppState.backendUrl + "alertunsubscribe.do?appid=" + AppState.appId + "&itemid=" + promo.getItemId() + "&pin=" + (AppState.pin == null ? "0" : AppState.pin) + "&username=" + (AppState.username == null ? "0" : de.ixmevo.misc.HttpRequest.encode(AppState.username)) + "&password=" + (AppState.password == null ? "0" : de.ixmevo.misc.HttpRequest.encode(AppState.password));
        startRequest(url);
        connection.readResponse();
        // Status 0 means success: the favorite is removed and the alert list saved; a success
        // alert is shown only for user actions that were not cancelled.
        if (connection.getStatus() == 0) {
            if (userAction && !loadCancelled) {
                String title = Messages.get("LOADING_ALERTS_STOPPED_TITLE");
                String message = Messages.get("LOADING_ALERTS_STOPPED_SUBTITLE");
                String details = Messages.get("LOADING_ALERTS_STOPPED_MESSAGE");
                String label = Messages.get("LOADING_ALERTS_STOPPED_INFO");
                showAlert(title, message, details, label, AppState.ICON_TYPE_SUCCESS, true);
            }
            AppState.removeFavorite(promo.getItemId());
            saveBookedAlerts();
            return;
        }
        // Any other status becomes a ServiceException carrying that code.
        throw new de.ixmevo.misc.ServiceException(connection.getStatus());
    }

    /**
     * Unknown ids do nothing; a loading alert is shown before the request.
     */
    public final void removeFromWatchlist(String id) throws Throwable {
        de.ixmevo.objects.Promotion promo = AppState.findWatchedItem(id);
        if (promo != null) {
            String productTitle = promo.getItemTitle();
            String title = Messages.get("LOADING_WATCHL_REMOVE_TITLE");
            String message = Messages.get("LOADING_WATCHL_REMOVE_SUBTITLE");
            String details = AppState.replaceAll(Messages.get("LOADING_WATCHL_REMOVE_MESSAGE"), "<productTitle>", productTitle);
            String label = Messages.get("LOADING_WATCHL_REMOVE_INFO");
            showAlert(title, message, details, label, AppState.ICON_TYPE_LOADING, false);
            if (loadCancelled)
                return;
            String url = AppState.backendUrl + "removefromwatchlist.do?appid=" + AppState.appId + "&itemid=" + id + "&pin=" + (AppState.pin == null ? "0" : AppState.pin) + "&username=" + (AppState.username == null ? "0" : de.ixmevo.misc.HttpRequest.encode(AppState.username)) + "&password=" + (AppState.password == null ? "0" : de.ixmevo.misc.HttpRequest.encode(AppState.password));
            startRequest(url);
            connection.readResponse();
            // After success the alert subscription is silently removed if one exists, the item
            // leaves the watch and pending lists, watchingCount drops by one, and prefs and
            // watchlist are saved in that order.
            if (connection.getStatus() == 0) {
                if (AppState.findFavorite(promo.getItemId()) != null)
                    unsubscribeAlert(promo, false);
                AppState.removeFromWatchlist(id);
                AppState.removePendingItem(id);
                AppState.watchingCount--;
                saveSearchPrefs();
                saveWatchlist();
                if (loadCancelled)
                    return;
                // The message variables are reused to hold the success texts, passed as title,
                // subtitle, message and info.
                message = Messages.get("LOADING_WATCHL_REMOVE_SUCC_TITLE");
                details = Messages.get("LOADING_WATCHL_REMOVE_SUCC_SUBTITLE");
                label = AppState.replaceAll(Messages.get("LOADING_WATCHL_REMOVE_SUCC_MESSAGE"), "<productTitle>", productTitle);
                String shortcut = Messages.get("LOADING_WATCHL_REMOVE_SUCC_INFO");
                showAlert(message, details, label, shortcut, AppState.ICON_TYPE_SUCCESS, true);
            } else {
                throw new de.ixmevo.misc.ServiceException(connection.getStatus());
            }
        }
    }

    public static void resetSession() {
        AppState.searchResults = null;
        AppState.selectedResultRow = 0;
    }

    /**
     * String.replace swaps every '.' in the value, not only the last one, e.g. "12.50" becomes
     * "12,50" when the separator is a comma.
     */
    public static String localizeDecimal(String value) {
        if (value == null)
            return "";
        int marker = value.lastIndexOf('.');
        if (marker < 0)
            return value;
        return value.replace(value.charAt(marker), AppState.getDecimalSeparator());
    }

    /**
     * Inverse of localizeDecimal: every ',' becomes '.', e.g. "12,50" gives "12.50".
     */
    public static String normalizeDecimal(String value) {
        if (value == null)
            return "";
        int marker = value.lastIndexOf(',');
        if (marker < 0)
            return value;
        return value.replace(value.charAt(marker), '.');
    }

    public final void showLoginDialog(int mode, de.dranorex.gui.Widget icon) {
        // Sets EbayMain.navigationCancelled before the login dialog opens.
        EbayMain.navigationCancelled = true;
        dialog = new ForwardingScreen(this, colorDialog);
        de.dranorex.gui.FocusPanel prompt = new de.dranorex.gui.FocusPanel(2);
        de.dranorex.gui.TextLabel message = new de.dranorex.gui.TextLabel("", 0, -1, fontNormal, dialog.viewWidth - EbayMain.bulbIcon.getWidth());
        // Mode -1 shows the settings password message; every other mode shows the login message.
        switch (mode) {
            case -1:
                message.setText(Messages.get("TEXT_SETT_PW_MSG"));
                break;
            default:
                message.setText(Messages.get("TEXT_LOGIN_MSG"));
                break;
        }
        message.setAlignment(1);
        prompt.add(icon, 1);
        prompt.add(message, 1);
        prompt.setFocusable(false);
        dialog.addItem(prompt);
        de.dranorex.gui.Divider divider = new de.dranorex.gui.Divider(1, dialog.viewWidth, 1, 0, colorDivider, -1);
        dialog.addItemAt(divider, 5, 2);
        // This bold label is the user data of both input fields.
        de.dranorex.gui.TextLabel note = new de.dranorex.gui.TextLabel("abc", 0, -1, fontBold, dialog.viewWidth - 7);
        note.setFocusable(false);
        note.setAlignment(3);
        dialog.addItem(note);
        de.dranorex.gui.TextLabel userLabel = new de.dranorex.gui.TextLabel(Messages.get("TEXT_SETT_USER_LABEL"), 0, -1, fontNormal, dialog.viewWidth / 2);
        usernameField = new de.dranorex.gui.TextInputField(AppState.defaultInputMode, 0, dialog.viewWidth - userLabel.getWidth() - 5, -1);
        usernameField.setFocusable(true);
        usernameField.setBorderColor(0xA9A9A9);
        usernameField.setHeightFixed(true);
        usernameField.setSelectedBorderColor(colorBorder);
        usernameField.setListener((TextInputListener) this);
        usernameField.setLabel("user");
        usernameField.setFont(fontNormal);
        // A known username is filled in, so only the password has to be typed.
        if (AppState.username != null)
            usernameField.setText(AppState.username);
        de.dranorex.gui.FocusPanel userRow = new de.dranorex.gui.FocusPanel(2);
        userRow.setFocusable(true);
        userRow.add(userLabel, 1);
        userRow.add(usernameField, 1);
        userRow.setFocusIndex(1);
        dialog.addItemAt(userRow, 0, 0);
        de.dranorex.gui.TextLabel passwordLabel = new de.dranorex.gui.TextLabel(Messages.get("TEXT_SETT_PW_LABEL"), 0, -1, fontNormal, dialog.viewWidth / 2);
        // The password field is sized from the username label's width, so both fields line up.
        passwordField = new de.dranorex.gui.TextInputField(AppState.defaultInputMode, 0, dialog.viewWidth - userLabel.getWidth() - 5, -1);
        passwordField.setMasked(true);
        passwordField.setFocusable(true);
        passwordField.setHeightFixed(true);
        passwordField.setBorderColor(0xA9A9A9);
        passwordField.setSelectedBorderColor(colorBorder);
        passwordField.setListener((TextInputListener) this);
        passwordField.setLabel("pw");
        passwordField.setFont(fontNormal);
        usernameField.setUserData(note);
        passwordField.setUserData(note);
        de.dranorex.gui.FocusPanel passwordRow = new de.dranorex.gui.FocusPanel(2);
        passwordRow.setFocusable(true);
        passwordRow.setFocusable(true);
        passwordRow.add(passwordLabel, 1);
        passwordRow.add(passwordField, 1);
        passwordRow.setFocusIndex(1);
        dialog.addItemAt(passwordRow, 0, 5);
        // After resetSelection the username row is pointed back at its input field.
        dialog.resetSelection();
        userRow.setFocusIndex(1);
        int height = dialog.getContentHeight();
        dialog.panelHeight = height + bottomItem.getHeight();
        leftSoftKey.setText("");
        rightSoftKey.setText(cancelLabel);
        // The dialog opens with Cancel on the right, state 0 and login mode on; the left key stays
        // blank until both fields have text.
        buttonState = 0;
        loginMode = true;
        midlet.showScreen(dialog);
    }

    /**
     * Activation reuses the caret logic to set the soft-key captions.
     */
    public void onInputActivated(de.dranorex.gui.TextInputField input) {
        onCaretMoved(input);
    }

    public void onInputDeactivated() {
    }

    /**
     * In login or PIN mode, a caret at position 0 makes the right key Cancel (state 0); any later
     * position makes it Clear (state 2); the banner is repainted in every case.
     */
    public void onCaretMoved(de.dranorex.gui.TextInputField control) {
        if (control == null)
            return;
        if (loginMode || pinMode) {
            if (control.getCaretPosition() <= 0) {
                rightSoftKey.setText(cancelLabel);
                buttonState = 0;
                hasInput = false;
            } else {
                rightSoftKey.setText(clearLabel);
                buttonState = 2;
                hasInput = true;
            }
        }
        bottomItem.repaintArea();
    }

    public void onTextChanged(de.dranorex.gui.TextInputField control) {
        if (control == null)
            return;
        // Inactive fields are ignored.
        if (!control.isActive())
            return;
        hasInput = false;
        canSubmit = false;
        // hasInput needs both some text and a caret past position 0.
        if (control.getText().length() > 0 && control.getCaretPosition() > 0)
            hasInput = true;
        if (hasInput) {
            rightSoftKey.setText(clearLabel);
            buttonState = 2;
        } else {
            rightSoftKey.setText(cancelLabel);
            buttonState = 0;
        }
        if (loginMode) {
            // In login mode both passwordField and usernameField must exist, since their text is
            // read here.
            if (passwordField.getText().length() > 0 && usernameField.getText().length() > 0)
                canSubmit = true;
            if (canSubmit) {
                // The submit caption follows AppState.loginAction: 0 Create, 1 or 2 Add alert, 4
                // Place bid, 5 Buy it, anything else OK.
                switch (AppState.loginAction) {
                    case 0:
                        leftSoftKey.setText(Messages.get("CMD_CREATE"));
                        break;
                    case 1:
                    case 2:
                        leftSoftKey.setText(Messages.get("CMD_ADD_ALERT"));
                        break;
                    case 4:
                        leftSoftKey.setText(Messages.get("CMD_PLACE_BID"));
                        break;
                    case 5:
                        leftSoftKey.setText(Messages.get("CMD_BUY_IT"));
                        break;
                    default:
                        leftSoftKey.setText(Messages.get("CMD_OK"));
                }
            } else {
                leftSoftKey.setText("");
            }
        }
        if (pinMode) {
            if (hasInput) {
                leftSoftKey.setText(okLabel);
            } else {
                leftSoftKey.setText("");
            }
        }
        bottomItem.repaintArea();
    }

    /**
     * Only clears the flag; the method is not final, so subclasses can add their own handling.
     */
    public void exitLoginMode() {
        loginMode = false;
    }

    /**
     * Must run before captions are overwritten so restoreSoftKeyTexts can bring them back.
     */
    public final void saveSoftKeyTexts() {
        savedLeftKeyText = leftSoftKey.getText();
        savedRightKeyText = rightSoftKey.getText();
    }

    /** Add the gradient bar below the header */
    private void addGradientBar() {
        // The gradient is hidden, non-focusable and added at the top-left with no gap.
        GradientBarScreen gradient = new GradientBarScreen(getWidth());
        gradient.setFocusable(false);
        gradient.setVisible(false);
        gradient.setAlignment(4);
        addItemAt(gradient, 0, 0);
    }
}
