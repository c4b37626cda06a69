/*
 * Fetches one text from the backend as '|'-separated lines and shows the second field of each line
 * as a text row. The constructor only records which document to show and asks for a slide update.
 * loadData does the work once and can be cut short through onBack.
 */
package de.ixmevo;

import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;

/**
 * The EULA documents (slide 84) linked from the terms-of-use page: {Integer 0|1} loads gettext.do
 * text 9 or 10. Back reopens the terms-of-use page.
 */
public final class EulaScreen extends ItemScreen {

    private int document = 0;

    public EulaScreen(Object[] args) {
        super(Messages.get("TITLE_TERMS_OF_USE"), -1, false);
        // A missing, null or non-Integer first argument throws here and falls back to document 0,
        // which requests text 9.
        try {
            document = ((Integer) args[0]).intValue();
        } catch (Throwable e) {
            document = 0;
        }
        setPendingAction(backLabel, AppState.ACTION_BACK);
        midlet.requestSlideUpdate(this);
    }

    public final void loadData() {
        // loaded is set in finally, so after a failed or cancelled load a second call does
        // nothing.
        if (loaded) return;
        loadCancelled = false;
        try {
            showAlert(Messages.get("LOADING_HELP_TITLE"), Messages.get("LOADING_HELP_SUBTITLE"), Messages.get("LOADING_HELP_MESSAGE"), Messages.get("LOADING_HELP_INFO"), AppState.ICON_TYPE_LOADING, true);
            startRequest(AppState.backendUrl + "gettext.do?language=" + LocaleData.localeCodes[AppState.localeIndex] + "&text=" + String.valueOf(9 + document) + "&helptype=" + AppState.helpType);
            // A cancel during the request throws into the catch, so handleError runs; finally
            // still ends the request and sets loaded.
            if (loadCancelled) throw new Exception();
            String[] lines = connection.readResponse();
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    if (loadCancelled) return;
                    // The second '|'-separated field is the text.
                    TextLabel text = new TextLabel(HttpRequest.split(lines[i], '|')[1], 0, AppState.WHITE, fontNormal, contentWidth);
                    // Lines whose text is empty add no row.
                    if (text.getText().length() > 0) addItemAt(text, margin, 5);
                }
            }
            if (loadCancelled) return;
            midlet.showScreen(this);
            EbayMain.currentScreen = this;
            repaintCanvas();
        } catch (Throwable ex) {
            handleError(ex);
        } finally {
            cancelRequest();
            loaded = true;
        }
    }

    public final void onBack(int action) {
        if (action == HttpRequest.CANCEL) {
            loadCancelled = true;
            midlet.cancelSlideUpdate();
        }
        // The terms-of-use page pushed nothing, so it is reopened directly.
        midlet.navigateToSlide(10, new Object[] {new Integer(10), new Short((short) 9)});
    }

    public final void onComponentAction(Widget child) {
        // Only the back action's widget reacts. onBack(0) skips the cancel branch and only reopens
        // the terms-of-use page.
        if (child != null && child.getTabOrder() == AppState.ACTION_BACK) {
            onBack(0);
        }
    }
}
