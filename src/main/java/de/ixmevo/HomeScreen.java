package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.LocaleData;

/**
 * The home screen (slide 0, tab 0). It lists the LocaleData.menuItems rows of the current locale:
 * row id -1 opens Getting Started, -2 and -3 open the merchandise lists 1 and 2.
 */
public final class HomeScreen extends ItemScreen implements ComponentFocusListener {

    private String[] menuLabels = {Messages.get("MENU_OPEN"), Messages.get("MENU_SETTINGS"), Messages.get("MENU_HELP"), Messages.get("MENU_ABOUT"), Messages.get("MENU_EXIT")};
    /** Rows get tab order itemIdBase plus their index, above every menu and action id. */
    private int itemIdBase = 50000;
    /** The menuItems rows shown: {id, title, colour, dark colour, ...}. */
    private String[][] rows;

    public HomeScreen() {
        super(Messages.get("MENU_GOTO_HOTITEMS"), 0, true);

        setBackgroundColor(AppState.WHITE);

        // The home screen is a tab screen, so back navigation starts fresh from here.
        EbayMain.screenStack.removeAllElements();
        showChoiceMenu(optionsLabel, menuLabels);
        setPendingAction("", AppState.ACTION_BACK);

        int locale = AppState.localeIndex;
        if (locale < 0 || locale >= LocaleData.menuItems.length) {
            locale = 0;
        }
        rows = LocaleData.menuItems[locale];
        for (int i = 0; i < rows.length; i++) {
            addRow(i);
        }

        // Nothing to load from the server.
        loaded = true;
    }

    private void addRow(int i) {
        // A FocusPanel lays out once all its slots are filled, so the slot count must match.
        boolean hasIcon = EbayMain.hotItemImages != null && i < EbayMain.hotItemImages.length;
        FocusPanel row = new FocusPanel(contentWidth, -1, -1, hasIcon ? 2 : 1);
        int labelWidth = contentWidth;
        if (hasIcon) {
            ImageWidget icon = new ImageWidget(EbayMain.hotItemImages[i]);
            icon.setWidth(icon.getWidth() + 10);
            labelWidth -= icon.getWidth();
            row.add(icon, AppState.ALIGN_LEFT);
        }
        row.add(new TextLabel(rows[i][1], 0, -1, fontNormal, labelWidth), AppState.ALIGN_LEFT);

        // The row is tinted with its colour and framed in its dark colour.
        try {
            row.setImageOffset(Integer.parseInt(rows[i][2], 16), AppState.WHITE, 200);
            row.setBorderColor(Integer.parseInt(rows[i][3], 16));
        } catch (Throwable e) {
            row.setFillColor(AppState.WHITE);
        }
        row.setSelectedRoundedArc(20);
        row.setSelectedBorderColor(colorBorder);
        row.setSelectedImageOffset(colorButton, AppState.WHITE, 200);
        row.setFocusable(true);
        row.setListener(this);
        row.setTabOrder(itemIdBase + i);
        addItemAt(row, margin, 10);
    }

    private void openRow(int i) {
        int id = Integer.parseInt(rows[i][0]);
        EbayMain.screenStack.push(new Object[] {null});
        if (id == -1) {
            midlet.navigateToSlide(85, new Object[] {new Integer(0)});
        } else {
            // -2 is list 1, -3 is list 2. The fourth slot keeps the loaded list for the way back.
            midlet.navigateToSlide(15, new Object[] {rows[i][1], String.valueOf(-id - 1), new Integer(0), null});
        }
    }

    public final void onComponentAction(Widget c) {
        if (c != null && c.getTabOrder() >= itemIdBase) {
            openRow(c.getTabOrder() - itemIdBase);
            return;
        }
        super.onComponentAction(c);
    }

    /**
     * Handles the main menu commands; the tab order is the index in menuLabels.
     */
    public final void onComponentFocus(Widget c) {
        switch (c.getTabOrder()) {
            case 0: // open
                Widget focused = focusedItem;
                if (focused != null && focused.getTabOrder() >= itemIdBase) {
                    openRow(focused.getTabOrder() - itemIdBase);
                }
                break;
            case 1: // settings
                EbayMain.screenStack.push(new Object[] {null});
                midlet.navigateToSlide(10, new Object[] {new Integer(0), new Short((short) 0)});
                AppState.returnSlide = 0;
                break;
            case 2: // help
                EbayMain.screenStack.push(new Object[] {null});
                midlet.navigateToSlide(99, new Object[] {new Integer(0), new Short((short) 0)});
                break;
            case 3: // about
                EbayMain.screenStack.push(new Object[] {null});
                midlet.navigateToSlide(99, new Object[] {new Integer(0), new Short((short) 7)});
                break;
            case 4: // exit
                showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
                break;
        }
    }
}
