/*
 * Shows one user's feedback profile and a page of feedback entries fetched from the backend. The
 * constructor reads the user name and return screen from its parameters and sets up the menus, and
 * loadData then requests one page, parses it into the summary fields and two temporary entry
 * lists, and builds the content through showHeader. showHeader draws either the profile summary
 * (first page) or an up button (later pages), then the negative and positive sections, then a down
 * button while more entries remain. Key presses, focus changes and menu choices change page or
 * filter and call resetState, and loadData sends page and filter in its next request.
 */
package de.ixmevo;

import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ItemPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.BoundedLayout;

import java.util.Vector;

/**
 * Shows the feedback information of a user.
 */
public final class FeedbackScreen extends ItemScreen {
    /**
     * Kept so that the settings and about cases of onComponentFocus can push it onto the screen
     * stack before they navigate away.
     */
    private Object[] params = null;

    // Menu Items
    private String[] menuItems = {
        Messages.get("MENU_FEEDBACK_REFRESH"),
        Messages.get("MENU_SHOW"),
        Messages.get("MENU_GOTO"),
        Messages.get("MENU_SETTINGS"),
        Messages.get("MENU_HELP"),
        Messages.get("MENU_ABOUT"),
        Messages.get("MENU_EXIT")
    };

    /**
     * Entries of the go-to submenu; the constructor passes them to showOptionRow together with the
     * number 2.
     */
    private String[] gotoMenuItems = {
        Messages.get("MENU_GOTO_HOTITEMS"),
        Messages.get("MENU_GOTO_SEARCH"),
        Messages.get("MENU_GOTO_MYEBAY"),
        Messages.get("MENU_GOTO_ALERTS")
    };

    /**
     * Entries of the feedback submenu; the constructor passes them to showOptionRow together with
     * the number 1.
     */
    private String[] feedbackMenuItems = {
        Messages.get("MENU_FEEDBACK_POS"),
        Messages.get("MENU_FEEDBACK_NEG"),
        Messages.get("MENU_FEEDBACK_SUM")
    };

    // Request parameters
    private String username = null;

    /**
     * Page of the request, starting at 1; the up and down keys change it by one, and most menu
     * actions set it back to 1.
     */
    private short page = 1;
    /**
     * Entries requested per page; showHeader also multiplies it by page to decide whether a down
     * button is needed.
     */
    private int limit = 50;
    /**
     * 0 shows both sections, 1 only the negative section and 2 only the positive section; it is
     * sent with the request and checked by both section builders and by showHeader.
     */
    private short filter = 0;

    // Profile summary
    private String score = "";
    /**
     * The summary strings come from the first response line and are shown as received; only
     * chooseLayout and the layout builders read them.
     */
    private String posPercent = "";
    private String positiveCount = "";
    private String negativeCount = "";

    /**
     * Numeric totals from the first response line. They decide the "no items" labels and, with
     * page and limit, whether a down button appears.
     */
    private int posCount = 0;
    private int negCount = 0;

    // Feedback items
    private String[] response;
    /**
     * Exist only while loadData runs: created after parsing and emptied and nulled in its finally
     * block, so the section builders see entries only when called from loadData.
     */
    private Vector positiveItems = null;
    private Vector negativeItems = null;

    /**
     * Non-null only when the section was built; onComponentFocus uses them as scroll targets and
     * loadData scrolls to one of them when a filter is set.
     */
    private FocusPanel negativeHeader = null;
    private FocusPanel positiveHeader = null;
    /**
     * Held so that the next showHeader can remove the previous "no items" label before it builds
     * again.
     */
    private TextLabel negativeNoItems;
    private TextLabel positiveNoItems;

    /**
     * Creates the feedback screen for the user given in the parameters.
     */
    public FeedbackScreen(Object[] params) {
        // Passes the screen title to the parent, followed by -1 and false.
        super(Messages.get("TITLE_FEEDBACK"), -1, false);

        this.params = params;

        if (params != null) {
            // params[0] must be a String or null; any other type throws a ClassCastException here.
            this.username = (String)params[0];

            if (params.length >= 2) {
                // An optional second parameter must be an Integer, since the cast fails on any
                // other type.
                this.returnScreen = (Integer)params[1];
            }
        }

        // Without a user name the constructor stops here, so no menus are set up and no slide
        // update is requested.
        if (this.username == null) {
            return;
        }

        // The main options menu is set first, then the two submenus that hang under it.
        this.showChoiceMenu(this.optionsLabel, this.menuItems);
        this.showOptionRow(this.gotoMenuItems, 2);
        this.showOptionRow(this.feedbackMenuItems, 1);

        overlay.removeItem(4);
        this.setPendingAction(this.backLabel, AppState.ACTION_BACK);

        midlet.requestSlideUpdate(this);
    }

    /**
     * Loads the data.
     */
    public final void loadData() {
        // A screen that finished loading is not fetched again; loaded is set only at the end of a
        // full run, so a cancelled or failed load runs again on the next call.
        if (this.loaded) {
            return;
        }

        // Clears a cancel left over from an earlier run so that the checks below react only to a
        // back press during this load.
        this.loadCancelled = false;

        try {
            this.showAlert(
                Messages.get("LOADING_FEEDBACK_TITLE"),
                Messages.get("LOADING_FEEDBACK_SUBTITLE"),
                Messages.get("LOADING_FEEDBACK_MESSAGE"),
                Messages.get("LOADING_FEEDBACK_INFO"),
                AppState.ICON_TYPE_LOADING, true);

            // onBack can set the cancel flag loadCancelled while a blocking step runs. It is therefore
            // checked after every step, so a screen the user has already left is never filled,
            // shown or made current.
            if (this.loadCancelled) {
                return;
            }

            // Get response from service
            this.startRequest(de.ixmevo.misc.AppState.backendUrl
                              + "getuserfeedback.do?" +
                              "appid="
                              + de.ixmevo.misc.AppState.appId +
                              "&username="
                              + de.ixmevo.misc.HttpRequest.encode(this.username) +
                              "&page="
                              + this.page +
                              "&limit="
                              + this.limit +
                              "&filter="
                              + this.filter);

            if (this.loadCancelled) {
                return;
            }

            // Load response values
            this.response = this.connection.readResponse();

            if (this.loadCancelled) {
                return;
            }

            // Any nonzero connection status becomes a ServiceException, which the outer catch
            // passes to handleError; the finally block still releases the request and the data.
            if (this.connection.getStatus() != 0) {
                throw new de.ixmevo.misc.ServiceException(this.connection.getStatus());
            }

            // Load header info
            String[] headerInfo = de.ixmevo.misc.HttpRequest.split(this.response[0], '|');

            // The header line must hold at least six '|'-separated fields. Fewer fields throw an
            // ArrayIndexOutOfBoundsException, and non-numeric totals make parseInt throw; both end
            // in handleError.
            this.score = headerInfo[0];
            this.posPercent = headerInfo[1];
            this.positiveCount = headerInfo[2];
            this.negativeCount = headerInfo[3];
            // Only these two fields are parsed as numbers; the four fields above are kept as text
            // for display.
            this.posCount = Integer.parseInt(headerInfo[4]);
            this.negCount = Integer.parseInt(headerInfo[5]);

            // Create Item Vectors for the feedback Items
            this.negativeItems = new Vector(0, 1);
            this.positiveItems = new Vector(0, 1);

            try {
                // The last response line is read as the new alert count. If it is missing or not a short,
                // the error is swallowed so the feedback still shows.
                this.updateAlertCount(Short.parseShort(this.response[this.response.length - 1]));
            } catch (Throwable t) {
                // Intentionally left blank
            }

            // Load details
            for (int i = 1, l = this.response.length - 1; i < l; ++i) {
                // Detail lines are those between the header and the last line. With four lines
                // (header, two entries, alert count), i takes the values 1 and 2.
                String[] values = de.ixmevo.misc.HttpRequest.split(this.response[i], '|');

                // The first field selects the list; lines whose type is neither "0" nor "1" are
                // skipped. Fields 1 and 2 become the entry's two text rows, and a line with fewer
                // than three fields throws.
                if (values[0].equals("0")) {
                    // Negative feedback
                    this.negativeItems.addElement(new String[] {values[1], values[2]});
                } else if (values[0].equals("1")) {
                    // Positive feedback
                    this.positiveItems.addElement(new String[] {values[1], values[2]});
                }
            }

            if (this.loadCancelled) {
                return;
            }

            // Build the screen content
            this.showHeader();

            if (this.loadCancelled) {
                return;
            }

            // Selection is reset before any scroll, so the scroll for a filtered view is not
            // undone by the reset.
            this.resetSelection();

            // After a menu reload with filter 1 or 2 the view jumps to the one section that was
            // built.
            if (this.filter == 1) {
                this.scrollToItem(this.negativeHeader);
            } else if (this.filter == 2) {
                this.scrollToItem(this.positiveHeader);
            }

            if (this.loadCancelled) {
                return;
            }

            // The screen is shown and made current only after its content is complete, and each
            // step is still skipped if a back press set the cancel flag.
            midlet.showScreen(this);

            if (this.loadCancelled) {
                return;
            }

            // Mark this screen as the current one
            EbayMain.currentScreen = this;

            if (this.loadCancelled) {
                return;
            }

            this.repaint();

            // Reached only after every step has succeeded and none was cancelled.
            this.loaded = true;
        } catch (Throwable t) {
            this.handleError(t);
        } finally {
            // Runs on success, on cancel and on error alike, so the request is always ended and
            // the response and entry lists are dropped. showHeader has already copied the entries
            // into widgets at this point.
            this.cancelRequest();

            // Release always the server response
            this.response = null;

            // Emptied before nulling so the string pairs are released even if another reference to
            // the Vector remains.
            if (this.positiveItems != null) {
                this.positiveItems.removeAllElements();
                this.positiveItems = null;
            }

            if (this.negativeItems != null) {
                this.negativeItems.removeAllElements();
                this.negativeItems = null;
            }
        }
    }

    /**
     * Builds the screen content from the loaded data.
     */
    private void showHeader() {
        // Works only during loadData, while the response is still held; called at any other time
        // it changes nothing.
        if (this.response == null) {
            return;
        }

        // Initialize the layout
        this.removeSameType(new BoundedLayout(0, 0, 0));

        // Remove all previously used components if existing
        if (this.downButton != null) {
            // Every widget from an earlier build is removed and its field cleared before
            // rebuilding, so a page change does not stack old buttons, headers or labels on top of
            // new ones.
            removeItem(this.downButton);
            this.downButton = null;
        }

        if (this.upButton != null) {
            removeItem(this.upButton);
            this.upButton = null;
        }

        if (this.positiveHeader != null) {
            removeItem(this.positiveHeader);
            this.positiveHeader = null;
        }

        if (this.negativeHeader != null) {
            removeItem(this.negativeHeader);
            this.negativeHeader = null;
        }

        if (this.negativeNoItems != null) {
            removeItem(this.negativeNoItems);
            this.negativeNoItems = null;
        }

        if (this.positiveNoItems != null) {
            removeItem(this.positiveNoItems);
            this.positiveNoItems = null;
        }

        // Get most compact layout for the profile information
        if (this.page > 1) {
            // The profile summary appears only on page 1; later pages start with an up button in
            // its place.
            this.showUpButton();
        } else {
            this.chooseLayout();
        }
        // Now create the negative feedback section
        this.buildNegativeSection();

        // Now create the positive feedback section
        this.buildPositiveSection();

        // The bottom menu appears only while more entries exist beyond the current page. For
        // example, with limit 50 and 120 entries in total, page 1 gives 50 < 120 and shows it,
        // page 2 gives 100 < 120 and shows it, and page 3 gives 150 >= 120 and does not. Only
        // the entries the filter lets through count.
        if (this.page * this.limit
                < (this.filter == 2 ? 0 : this.negCount) + (this.filter == 1 ? 0 : this.posCount)) {
            // Greater one page of feedback items, display the down button
            this.showDownButton();
        }
    }

    /**
     * Builds the negative section.
     */
    private void buildNegativeSection() {
        // Filter 2 leaves out this section entirely, so negativeHeader stays null and a later menu
        // choice reloads instead of scrolling.
        if (this.filter == 2) {
            // Show only positive feedback
            return;
        }

        // On later pages the section is dropped when this page has no negative entries, so its
        // header does not appear with nothing under it.
        if (this.page > 1) {
            if (this.negativeItems == null) {
                return;
            }

            if (this.negativeItems.isEmpty()) {
                return;
            }
        }

        // Create headline panel
        TextLabel negativeTitle = new TextLabel(Messages.get("TEXT_FEEDBACK_HEAD_NEG"),
                                                        AppState.WHITE,
                                                        AppState.GRAY,
                                                        fontNormal,
                                                        this.contentWidth);

        this.negativeHeader = new FocusPanel(this.getWidth(), -1, -1, 1);
        this.negativeHeader.add(negativeTitle, 1);
        this.negativeHeader.setFocusable(false);

        this.addItemAt(this.negativeHeader, this.margin, 5);

        // Now create entries
        if (this.negCount == 0) {
            // On page 1 a user without negative feedback gets the header followed by a "no items"
            // label instead of entries.
            this.negativeNoItems = new TextLabel(Messages.get("TEXT_NO_ITEMS"), 0, AppState.WHITE, fontNormal, this.contentWidth);
            this.negativeNoItems.setFocusable(false);
            this.addItemAt(this.negativeNoItems, this.margin, 5);

            return;
        }

        // negCount can be above zero while this page holds no negative entries; the header then
        // stands alone.
        if (this.negativeItems == null) {
            return;
        }

        if (this.negativeItems.isEmpty()) {
            return;
        }

        BoundedLayout negativeEntry;

        FocusPanel negativeEntryHeader;

        FocusPanel negativeEntryFooter;

        ItemPanel negativeEntryDetails;

        // Width left for the texts beside the icon
        int detailsWidth = this.contentWidth - EbayMain.minusIcon.getWidth() - 10;

        // Each entry is a framed box holding a row with the icon on the left and, on the right, a
        // column with the entry's first string above its second in gray. For example, with
        // contentWidth 220 and a 16-pixel icon the texts get 194 pixels.
        for (int i = 0, l = this.negativeItems.size(); i < l; ++i) {
            // Create the entry frame
            negativeEntry = new BoundedLayout(this.contentWidth, -1, -1);
            // The frame itself is focusable while its inner panels are not, so focus moves from
            // entry to entry and not through the texts.
            negativeEntry.setRoundedArc(20);
            negativeEntry.setSelectedRoundedArc(20);
            negativeEntry.setFocusable(true);
            negativeEntry.setBorderColor(AppState.GRAY);
            negativeEntry.setSelectedBorderColor(AppState.GRAY);

            // Now create header
            negativeEntryHeader = new FocusPanel(detailsWidth, -1, -1, 1);

            negativeEntryHeader.add(new TextLabel(((String[])this.negativeItems.elementAt(i))[0],
                                                  0, -1,
                                                  fontNormal, detailsWidth),
                                    2);

            // Now add the footer
            negativeEntryFooter = new FocusPanel(detailsWidth, -1, -1, 1);

            negativeEntryFooter.add(new TextLabel(((String[])this.negativeItems.elementAt(i))[1],
                                                  AppState.GRAY, -1, fontNormal,
                                                  detailsWidth),
                                    2);

            // Now put this header and footer together
            negativeEntryDetails = new ItemPanel(detailsWidth, -1, -1);

            negativeEntryHeader.setFocusable(false);
            negativeEntryFooter.setFocusable(false);

            negativeEntryDetails.addItem(negativeEntryHeader);
            negativeEntryDetails.addItem(negativeEntryFooter);

            // Now put image and details together
            negativeEntryHeader = new FocusPanel(this.contentWidth, -1, -1, 2);
            // The variable now holds the outer row; the first panel it held is already inside
            // negativeEntryDetails, so nothing is lost.
            negativeEntryHeader.add(EbayMain.minusIcon, 1);
            negativeEntryHeader.add(negativeEntryDetails, 2);
            negativeEntryHeader.setFocusable(false);

            negativeEntry.addItem(negativeEntryHeader);

            this.addItemAt(negativeEntry, this.margin, 5);
        }
    }

    /**
     * Builds the positive section.
     */
    private void buildPositiveSection() {
        // Mirrors buildNegativeSection with the plus icon; filter 1 leaves this section out.
        if (this.filter == 1) {
            // Show only negative feedback
            return;
        }

        // On later pages the header is shown only if this page has positive entries.
        if (this.page > 1) {
            if (this.positiveItems == null) {
                return;
            }

            if (this.positiveItems.isEmpty()) {
                return;
            }
        }

        // Create headline panel
        TextLabel positiveTitle = new TextLabel(Messages.get("TEXT_FEEDBACK_HEAD_POS"),
                                                        AppState.WHITE,
                                                        AppState.GRAY,
                                                        fontNormal,
                                                        this.contentWidth);
        this.positiveHeader = new FocusPanel(this.getWidth(), -1, -1, 1);
        this.positiveHeader.add(positiveTitle, 1);
        this.positiveHeader.setFocusable(false);

        this.addItemAt(this.positiveHeader, this.margin, 5);

        // Now create entries
        if (this.posCount == 0) {
            this.positiveNoItems = new TextLabel(Messages.get("TEXT_NO_ITEMS"), 0, AppState.WHITE, fontNormal, this.contentWidth);
            this.positiveNoItems.setFocusable(false);
            this.addItemAt(this.positiveNoItems, this.margin, 5);

            return;
        }

        // posCount can be above zero while this page holds no positive entries; the header then
        // stands alone.
        if (this.positiveItems == null) {
            return;
        }

        if (this.positiveItems.isEmpty()) {
            return;
        }

        BoundedLayout positiveEntry;

        ItemPanel positiveEntryDetails;

        FocusPanel positiveEntryHeader;

        FocusPanel positiveEntryFooter;

        // Width left for the texts beside the icon
        int detailsWidth = this.contentWidth - EbayMain.plusIcon.getWidth() - 10;

        // Builds one framed entry per stored pair in the same nesting as the negative section, so
        // both kinds of entries look alike apart from their icon.
        for (int i = 0, l = this.positiveItems.size(); i < l; ++i) {
            // Create the entry frame
            positiveEntry = new BoundedLayout(this.contentWidth, -1, -1);
            positiveEntry.setFocusable(true);
            positiveEntry.setBorderColor(AppState.GRAY);
            positiveEntry.setSelectedBorderColor(AppState.GRAY);
            positiveEntry.setRoundedArc(20);
            positiveEntry.setSelectedRoundedArc(20);

            // Now create header
            positiveEntryHeader = new FocusPanel(detailsWidth, -1, -1, 1);

            positiveEntryHeader.add(new TextLabel(((String[])this.positiveItems.elementAt(i))[0],
                                                  0, -1,
                                                  fontNormal, detailsWidth),
                                    2);

            // Now add the footer
            positiveEntryFooter = new FocusPanel(detailsWidth, -1, -1, 1);

            positiveEntryFooter.add(new TextLabel(((String[])this.positiveItems.elementAt(i))[1],
                                                  AppState.GRAY, -1, fontNormal,
                                                  detailsWidth),
                                    2);

            positiveEntryHeader.setFocusable(false);
            positiveEntryFooter.setFocusable(false);

            // Now put this header and footer together
            positiveEntryDetails = new ItemPanel(detailsWidth, -1, -1);

            positiveEntryDetails.addItem(positiveEntryHeader);
            positiveEntryDetails.addItem(positiveEntryFooter);

            // Now put image and details together
            positiveEntryHeader = new FocusPanel(this.contentWidth, -1, -1, 2);
            // Reuses the variable for the outer row after the inner panel has been added to the
            // details column.
            positiveEntryHeader.add(EbayMain.plusIcon, 1);
            positiveEntryHeader.add(positiveEntryDetails, 2);
            positiveEntryHeader.setFocusable(false);

            positiveEntry.addItem(positiveEntryHeader);

            this.addItemAt(positiveEntry, this.margin, 5);
        }
    }

    /**
     * Chooses the correct layout.
     */
    private void chooseLayout() {
        // The length is the widest label plus value over the five summary rows, measured in the
        // fonts each part is drawn in: bold for the labels, normal for the values.
        int length = Math.max(
                             Math.max(
                                     Math.max(
                                             Math.max(
                                                     Math.max(0,
                                                             this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_MPROFILE"))
                                            + this.fontNormal.stringWidth(this.username)),
                                            this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_SCORE"))
                                    + this.fontNormal.stringWidth(this.score)),
                                   this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_POSPERCENT"))
                           + this.fontNormal.stringWidth(this.posPercent)),
                          this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_POSITIVE"))
                  + this.fontNormal.stringWidth(this.positiveCount)),
                         this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_NEGATIVE"))
                 + this.fontNormal.stringWidth(this.negativeCount));

        // The 10 pixels leave a gap between label and value. For example, with a widest row of 150
        // pixels, a content width of 170 picks the compact layout (160 <= 170) and a width of 155
        // picks the wide one.
        if (length + 10 <= this.contentWidth) {
            this.buildCompactLayout();
        } else {
            this.buildWideLayout();
        }
    }

    /**
     * Builds the compact layout.
     */
    private void buildCompactLayout() {
        // Create skeleton
        BoundedLayout feedbackInfo = new BoundedLayout(this.contentWidth, -1, -1);
        // The summary is a single focusable box, so focus stops on it once as a whole.
        feedbackInfo.setFocusable(true);

        FocusPanel feedbackInfoItem1 = new FocusPanel(this.contentWidth, -1, -1, 2);
        FocusPanel feedbackInfoItem2 = new FocusPanel(this.contentWidth, -1, -1, 2);
        FocusPanel feedbackInfoItem3 = new FocusPanel(this.contentWidth, -1, -1, 2);
        FocusPanel feedbackInfoItem4 = new FocusPanel(this.contentWidth, -1, -1, 2);
        FocusPanel feedbackInfoItem5 = new FocusPanel(this.contentWidth, -1, -1, 2);

        // Get the maximum size
        int length = Math.max(
                             Math.max(
                                     Math.max(
                                             Math.max(this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_MPROFILE")),
                                                     this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_SCORE"))),
                                             this.fontBold.stringWidth(Messages.get("TEXT_FEEDBACK_POSPERCENT"))),
                                     this.fontNormal.stringWidth(Messages.get("TEXT_FEEDBACK_POSITIVE"))),
                             this.fontNormal.stringWidth(Messages.get("TEXT_FEEDBACK_NEGATIVE")));

        // The widest label plus 5 pixels becomes the label column width; each value gets the rest.
        // With contentWidth 200 and a widest label of 80, labels get 85 pixels and values 115.
        length = length + 5;

        // Create the label
        TextLabel feedbackInfoItem1Label = new TextLabel(Messages.get("TEXT_FEEDBACK_MPROFILE"),
                0, -1, this.fontBold, length);
        TextLabel feedbackInfoItem2Label = new TextLabel(Messages.get("TEXT_FEEDBACK_SCORE"),
                0, -1, this.fontBold, length);
        TextLabel feedbackInfoItem3Label = new TextLabel(Messages.get("TEXT_FEEDBACK_POSPERCENT"),
                0, -1, this.fontBold, length);
        TextLabel feedbackInfoItem4Label = new TextLabel(Messages.get("TEXT_FEEDBACK_POSITIVE"),
                0, -1, this.fontNormal, length);
        TextLabel feedbackInfoItem5Label = new TextLabel(Messages.get("TEXT_FEEDBACK_NEGATIVE"),
                0, -1, this.fontNormal, length);

        // Align vertically: the labels are added top-aligned (vertical alignment 1) below

        // Now create the values
        FocusPanel feedbackInfoItem2Pre = new FocusPanel(this.contentWidth - length,
                -1, -1, 2);

        // Each value takes the width the label column leaves free; the score also gives up the
        // star icon's width plus 5. With 115 pixels left and a 16-pixel icon, the score gets 94.
        TextLabel feedbackInfoItem1Text = new TextLabel(this.username, 0, -1, this.fontNormal,
                this.contentWidth - length);

        // Display score, leave room for the rating icon next to the score
        TextLabel feedbackInfoItem2Text = new TextLabel(this.score, 0, -1, this.fontNormal,
                                          this.contentWidth - length - EbayMain.starIcon.getWidth() - 5);

        TextLabel feedbackInfoItem3Text = new TextLabel(this.posPercent, 0, -1, this.fontNormal,
                                          this.contentWidth - length);

        // The positive and negative counts get their own text colors, unlike the other values.
        TextLabel feedbackInfoItem4Text = new TextLabel(this.positiveCount, colorShadow, -1, this.fontNormal,
                                          this.contentWidth - length);

        TextLabel feedbackInfoItem5Text = new TextLabel(this.negativeCount, 12976128, -1, this.fontNormal,
                                          this.contentWidth - length);

        // Now insert all entries
        feedbackInfoItem2Pre.add(EbayMain.starIcon, 1);
        feedbackInfoItem2Pre.add(feedbackInfoItem2Text, 1);

        // Each of the five rows holds its label, then its value, side by side.
        feedbackInfoItem1.add(feedbackInfoItem1Label, 1, 1);
        feedbackInfoItem1.add(feedbackInfoItem1Text, 1);

        feedbackInfoItem2.add(feedbackInfoItem2Label, 1, 1);
        feedbackInfoItem2.add(feedbackInfoItem2Pre, 1);

        feedbackInfoItem3.add(feedbackInfoItem3Label, 1, 1);
        feedbackInfoItem3.add(feedbackInfoItem3Text, 1);

        feedbackInfoItem5.add(feedbackInfoItem5Label, 1, 1);
        feedbackInfoItem5.add(feedbackInfoItem5Text, 1);

        feedbackInfoItem4.add(feedbackInfoItem4Label, 1, 1);
        feedbackInfoItem4.add(feedbackInfoItem4Text, 1);

        // Add to panel
        feedbackInfo.addItem(feedbackInfoItem1);
        // The order of these calls sets the displayed order: the positive row is filled after the
        // negative one above but shown before it.
        feedbackInfo.addItem(feedbackInfoItem2);
        feedbackInfo.addItem(feedbackInfoItem3);
        feedbackInfo.addItem(feedbackInfoItem4);
        feedbackInfo.addItem(feedbackInfoItem5);

        // Add panel to screen
        this.addItem(feedbackInfo);
    }

    /**
     * Builds the wide layout.
     */
    private void buildWideLayout() {
        // Create skeleton
        BoundedLayout feedbackInfo = new BoundedLayout(this.contentWidth, -1, -1);
        // Used when a label plus value would not fit on one line: each label gets its own
        // full-width row, with its value in the row below.
        feedbackInfo.setFocusable(true);

        FocusPanel feedbackInfoItem1 = new FocusPanel(this.contentWidth, -1, 0xEEEEEE, 1);
        FocusPanel feedbackInfoItem2 = new FocusPanel(this.contentWidth, -1, 0xEEEEEE, 1);
        FocusPanel feedbackInfoItem3 = new FocusPanel(this.contentWidth, -1, 0xEEEEEE, 1);
        FocusPanel feedbackInfoItem4 = new FocusPanel(this.contentWidth, -1, 0xEEEEEE, 1);
        FocusPanel feedbackInfoItem5 = new FocusPanel(this.contentWidth, -1, 0xEEEEEE, 1);
        // Label rows get the background 0xEEEEEE and value rows -1, so the two kinds of rows look
        // different.
        FocusPanel feedbackInfoItem6 = new FocusPanel(this.contentWidth, -1, -1, 1);
        FocusPanel feedbackInfoItem7 = new FocusPanel(this.contentWidth, -1, -1, 1);
        FocusPanel feedbackInfoItem8 = new FocusPanel(this.contentWidth, -1, -1, 1);
        FocusPanel feedbackInfoItem9 = new FocusPanel(this.contentWidth, -1, -1, 1);
        FocusPanel feedbackInfoItem10 = new FocusPanel(this.contentWidth, -1, -1, 1);

        // First create labels
        TextLabel feedbackInfoItem1Label = new TextLabel(Messages.get("TEXT_FEEDBACK_MPROFILE"),
                0, -1, this.fontBold, this.contentWidth);
        TextLabel feedbackInfoItem2Label = new TextLabel(Messages.get("TEXT_FEEDBACK_SCORE"),
                0, -1, this.fontBold, this.contentWidth);
        TextLabel feedbackInfoItem3Label = new TextLabel(Messages.get("TEXT_FEEDBACK_POSPERCENT"),
                0, -1, this.fontBold, this.contentWidth);
        TextLabel feedbackInfoItem4Label = new TextLabel(Messages.get("TEXT_FEEDBACK_POSITIVE"),
                0, -1, this.fontNormal, this.contentWidth);
        TextLabel feedbackInfoItem5Label = new TextLabel(Messages.get("TEXT_FEEDBACK_NEGATIVE"),
                0, -1, this.fontNormal, this.contentWidth);

        // Now create the values
        FocusPanel feedbackInfoItem2Pre = new FocusPanel(this.contentWidth,
                -1, -1, 2);

        TextLabel feedbackInfoItem1Text = new TextLabel(this.username, 0, AppState.WHITE, this.fontNormal,
                this.contentWidth);

        // Display score, leave room for the rating icon next to the score
        TextLabel feedbackInfoItem2Text = new TextLabel(this.score, 0, AppState.WHITE, this.fontNormal,
                                          this.contentWidth - EbayMain.starIcon.getWidth() - 5);

        TextLabel feedbackInfoItem3Text = new TextLabel(this.posPercent, 0, AppState.WHITE, this.fontNormal,
                                          this.contentWidth);

        TextLabel feedbackInfoItem4Text = new TextLabel(this.positiveCount, colorShadow, AppState.WHITE, this.fontNormal,
                                          this.contentWidth);

        TextLabel feedbackInfoItem5Text = new TextLabel(this.negativeCount, 12976128, AppState.WHITE, this.fontNormal,
                                          this.contentWidth);

        // Now insert all entries
        feedbackInfoItem2Pre.add(EbayMain.starIcon, 1);
        feedbackInfoItem2Pre.add(feedbackInfoItem2Text, 1);

        // Labels go into the first five panels and values into panels 6 to 10; the value that
        // matches panel N sits in panel N + 5.
        feedbackInfoItem1.add(feedbackInfoItem1Label, 1);
        feedbackInfoItem6.add(feedbackInfoItem1Text, 3);

        feedbackInfoItem2.add(feedbackInfoItem2Label, 1);
        feedbackInfoItem7.add(feedbackInfoItem2Pre, 3);

        feedbackInfoItem3.add(feedbackInfoItem3Label, 1);
        feedbackInfoItem8.add(feedbackInfoItem3Text, 3);

        feedbackInfoItem5.add(feedbackInfoItem5Label, 1);
        feedbackInfoItem10.add(feedbackInfoItem5Text, 3);

        feedbackInfoItem4.add(feedbackInfoItem4Label, 1);
        feedbackInfoItem9.add(feedbackInfoItem4Text, 3);

        // Add to panel
        feedbackInfo.addItem(feedbackInfoItem1);
        // Each label row is directly followed by its value row, with the positive pair before the
        // negative pair.
        feedbackInfo.addItem(feedbackInfoItem6);
        feedbackInfo.addItem(feedbackInfoItem2);
        feedbackInfo.addItem(feedbackInfoItem7);
        feedbackInfo.addItem(feedbackInfoItem3);
        feedbackInfo.addItem(feedbackInfoItem8);
        feedbackInfo.addItem(feedbackInfoItem4);
        feedbackInfo.addItem(feedbackInfoItem9);
        feedbackInfo.addItem(feedbackInfoItem5);
        feedbackInfo.addItem(feedbackInfoItem10);

        // Add panel to screen
        this.addItem(feedbackInfo);
    }

    /**
     * An item whose tab order matches selectedAction closes the screen; every other item goes to
     * the parent's handling.
     */
    public final void onComponentAction(Widget item) {
        if (item.getTabOrder() == selectedAction) {
            // Close current screen
            this.popScreen();
        } else {
            super.onComponentAction(item);
        }
    }

    public final void onBack(int id) {
        // Set loadCancelled before stopping the load, so that loadData returns at its next check
        // instead of showing this screen again.
        this.loadCancelled = true;
        // Stops any slide update still pending from the constructor before the screen is closed.
        midlet.cancelSlideUpdate();

        // Close this screen
        this.popScreen();
    }

    public final void keyPressed(int code) {
        // Stays 0 if the key code has no game action, so neither page branch matches and the key
        // goes to the parent.
        int action = 0;

        try {
            // In MIDP, getGameAction throws IllegalArgumentException for a key code that is not
            // valid; the error is ignored.
            action = this.getGameAction(code);
        } catch (Throwable t) {
        }

        // An active overlay takes every key, and the screen does not act on it.
        if (overlay.isActive()) {
            overlay.keyPressed(code);
            return;
        } else if (action == 1 || action == 6) {
            Widget item = this.focusedItem;

            // Paging works only when the focused FocusPanel lies inside the visible area between
            // the header and the bottom item; game actions 1 and 6 are UP and DOWN in MIDP.
            if (item != null && item instanceof FocusPanel &&
                    item.isWithin(0, this.header.getHeight(), this.getWidth(),
                                  this.getHeight() - this.bottomItem.getHeight())) {

                // DOWN on the down button moves to the next page, UP on the up button to the
                // previous one; in all other cases the key falls through to the parent, for
                // example to move focus.
                if (action == 6) {
                    // Load the next page
                    if (item.getTabOrder() == this.downButtonId) {
                        // Page goes up by one before resetState; showHeader shows the down button
                        // only while more entries exist, so the page stays within the total the
                        // server reports.
                        ++this.page;
                        this.resetState();
                        return;
                    }
                } else if (action == 1) {
                    // Load the previous page
                    if (item.getTabOrder() == this.upButtonId) {
                        --this.page;
                        this.resetState();
                        return;
                    }
                }
            }
        } // end if

        super.keyPressed(code);
    }

    public final void onComponentFocus(Widget item) {
        // Actions run when an item gains focus, keyed by its tab order; tab orders not listed
        // below do nothing here.
        switch (item.getTabOrder()) {
        // Cases 200 to 203 open slides 0 to 3 and pass a single null parameter.
        case 200: {
            // Go to hot items
            this.midlet.navigateToSlide(0, new Object[] {null});
            break;
        }

        case 201: {
            // Show quick search dialog
            this.midlet.navigateToSlide(1, new Object[] {null});

            break;
        }

        case 202: {
            // Show quick myebay dialog
            this.midlet.navigateToSlide(2, new Object[] {null});

            break;
        }

        case 203: {
            // Goto alert view
            this.midlet.navigateToSlide(3, new Object[] {null});
            break;
        }

        // If the positive section is on screen the view only scrolls to it; otherwise the screen
        // goes back to page 1 with only positive feedback and calls resetState.
        case 100: {
            if (this.positiveHeader != null) {
                // Scroll to selected item
                this.scrollToItem(this.positiveHeader);
            } else {
                // Restart screen with reload
                this.page = 1;
                // Filter 2 keeps only the positive section.
                this.filter = 2;
                this.resetState();
            }

            break;
        }

        case 101: {
            if (this.negativeHeader != null) {
                // Scroll to selected item
                this.scrollToItem(this.negativeHeader);
            } else {
                // Restart screen with reload
                this.page = 1;
                this.filter = 1;
                this.resetState();
            }

            break;
        }

        case 102: {
            // On page 1 the summary is already at the top, so only the selection is reset; on
            // later pages the screen goes back to page 1 and keeps the current filter.
            if (this.page > 1) {
                // Restart screen with reload
                this.page = 1;
                this.resetState();
            } else {
                // Just restore selection
                this.resetSelection();
            }

            break;
        }

        case 0: {
            // Refresh view
            this.page = 1;
            // Unlike the section actions, refresh clears the filter so both sections come back.
            this.filter = 0;

            this.resetState();

            break;
        }

        case 3: {
            // Show the settings view
            EbayMain.screenStack.push(this.params);
            // The params are pushed onto the screen stack before navigating to the settings slide.
            this.midlet.navigateToSlide(10, new Object[] {new Integer(83), new Short((short)0)});

            break;
        }

        case 5: {
            // Show the about box
            EbayMain.screenStack.push(this.params);
            // Same push as the settings case, followed by navigation to slide 99 with
            // AppState.HELP_ABOUT.
            this.midlet.navigateToSlide(99, new Object[] {new Integer(83), new Short(AppState.HELP_ABOUT)});
            break;
        }

        case 6: {
            // Quit application
            this.showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));

            break;
        }

        } // end switch
    }
}
