package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextInputListener;
import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.BoundedLayout;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.objects.Promotion;
import javax.microedition.lcdui.Canvas;

public final class SearchResultsScreen extends ItemScreen implements
		ComponentFocusListener, TextInputListener {
	private String[] menuItems = { Messages.get("MENU_SEARCH_AGAIN"),
			Messages.get("MENU_NEW_SEARCH"),
			Messages.get("MENU_ADVS_OPTIONS"), Messages.get("MENU_GOTO"),
			Messages.get("MENU_SETTINGS"), Messages.get("MENU_HELP"),
			Messages.get("MENU_ABOUT"), Messages.get("MENU_EXIT") };

	private String[] gotoMenuItems = { Messages.get("MENU_GOTO_HOTITEMS"),
			Messages.get("MENU_GOTO_SEARCH"),
			Messages.get("MENU_GOTO_MYEBAY"), Messages.get("MENU_GOTO_ALERTS") };

	private String keywords = "";

	private int pageNumber = 1;

	private String title = "";

	private int itemCount = 0;

	private Object[] params = null;

	private String categoryId = "-";

	/**
	 * params holds title, keywords, return screen (Integer) and category id, in that order;
	 * missing trailing entries keep the field defaults. A failed cast stops parsing at that entry
	 * and also skips the empty-title fallback.
	 */
	public SearchResultsScreen(Object[] params) {
		super("", -1, false);

		this.params = params;

		try {
			if (params.length > 0)
				title = (String) params[0];
			if (params.length > 1)
				keywords = (String) params[1];
			if (params.length > 2)
				returnScreen = ((Integer) params[2]).intValue();
			if (params.length > 3)
				categoryId = (String) params[3];
			if (title.length() <= 0)
				title = keywords;
		} catch (Exception ex) {
		}

		// Results already cached in AppState are reused: the count comes from the cached array and
		// the page number from resultsPage, where loadData stores it.
		if (AppState.searchResults != null) {
			itemCount = AppState.searchResults.length;
			pageNumber = AppState.resultsPage;
		}

		setHeaderText(title);

		showChoiceMenu(optionsLabel, menuItems);
		showOptionRow(gotoMenuItems, 3);
		setPendingAction(backLabel, AppState.ACTION_BACK);

		midlet.requestSlideUpdate(this);
	}

	public final void loadData() {
		if (loaded)
			return;

		loadCancelled = false;
		cachedBytes = null;

		int result = 0;
		String[] titles;

		try {
			if (AppState.searchResults == null) {
				showAlert(Messages.get("LOADING_SEARCH_TITLE"), Messages
						.get("LOADING_SEARCH_SUBTITLE"), " \"" + title + "\"",
						Messages.get("LOADING_SEARCH_INFO"), AppState.ICON_TYPE_LOADING, true);

				/* --- get search data --- */
				String url = AppState.backendUrl + "searchItem.do"
						+ "?appID=" + AppState.appId + "&query="
						+ HttpRequest.encode(keywords) + "&limit="
						+ AppState.resultLimit + "&page="
						+ String.valueOf(pageNumber) + "&width="
						+ AppState.iconWidth;

				/* --- add category id, if specified --- */
				url += (categoryId.equals("-")) ? "" : "&categoryID="
						+ categoryId;

				/*
				 * --- add minimum price filter parameter, if user settings say
				 * so ---
				 */
				url += (AppState.minPrice.length() > 0) ? "&minprice="
						+ HttpRequest.encode(normalizeDecimal(AppState.minPrice))
						: "&minprice=0";

				/*
				 * --- add maximum price filter parameter, if user settings say
				 * so ---
				 */
				url += (AppState.maxPrice.length() > 0) ? "&maxprice="
						+ HttpRequest
								.encode(normalizeDecimal(AppState.maxPrice))
						: "&maxprice=0";

				/*
				 * --- add ending filter parameter, if user settings say so ---
				 */
				url += (AppState.endsIn.length() > 0) ? "&endsin="
						+ HttpRequest.encode(AppState.endsIn)
						: "&endsin=0";

				/*
				 * --- add sorting and display filter parameters ---
				 */
				url += "&sortby=" + AppState.sortBy;
				url += "&showonly=" + AppState.showOnly;

				/* --- execute request and read result --- */
				startRequest(url);
				// On a nonzero status the error code and the status record are read off the
				// response; readResponse throws the server's error for handleError. The finally
				// block marks the screen loaded, so the request is not retried.
				if ((result = connection.getDataInput().readInt()) != 0) {
					/* --- something went wrong, get error and leave --- */
					connection.getDataInput().readInt();
					connection.readResponse();
					return;
				}

				/* --- save last keyword submitted --- */
				saveKeyword(keywords);

				/* --- get item images --- */
				cachedBytes = readByteArrays(connection.getDataInput());
				itemCount = cachedBytes.length;

				/* --- read item titles --- */
				titles = connection.readResponse();
				// The last title string is parsed as the max id; a non-numeric value ends up in
				// handleError.
				updateAlertCount(Short.parseShort(titles[titles.length - 1]));

				/* --- add each item to list --- */
				AppState.searchResults = new Promotion[itemCount];
				// Stored so a screen rebuilt from the cache resumes on this page.
				AppState.resultsPage = pageNumber;
				for (int i = 0; i < AppState.searchResults.length; i++)
					AppState.searchResults[i] = new Promotion(titles[i], (short) 1);
				for (int i = 0; i < itemCount; i++)
					AppState.searchResults[i].setImageData(cachedBytes[i]);
				readBytes = null;
			}

			// loadCancelled is set when the user backs out during loading, so the abandoned screen
			// must not take over the display.
			if (!loadCancelled)
				showResults();
			if (!loadCancelled)
				midlet.showScreen(this);
			if (!loadCancelled)
				EbayMain.currentScreen = this;

			resetSelection();

			// Restore the row remembered before leaving; an index beyond the list is ignored.
			if (items != null)
				if (AppState.selectedResultRow > 0) {
					if (!items.isEmpty())
						try {
							setSelectedItem((Widget) items
									.elementAt(AppState.selectedResultRow));
						} catch (Throwable t) {
						}
				}

			if (!loadCancelled)
				repaintCanvas();
		} catch (Throwable th) {
			if (loadCancelled)
				return;
			handleError(th);
		} finally {
			AppState.showLoading = false;
			loaded = true;
			cancelRequest();
			cachedBytes = null;
		}
	}

	private void showResults() throws Throwable {
		if (AppState.searchResults == null)
			return;

		removeSameType(new BoundedLayout(0, 0, 0));

		if (downButton != null)
			removeItem(downButton);
		if (upButton != null)
			removeItem(upButton);

		if (pageNumber > 1)
			showUpButton();
		for (int i = 0; i < AppState.searchResults.length; i++) {
			if (loadCancelled)
				return;
			addItemCard(AppState.searchResults[i], false);
		}

		// A full page suggests more results, matching the next-page condition in keyPressed.
		if (AppState.searchResults.length == AppState.resultLimit)
			showDownButton();
	}

	public final void onBack(int tab) {
		// Tab 4000 aborts a load in progress; loadCancelled makes loadData drop its results.
		if (tab == 4000) {
			loadCancelled = true;
			midlet.cancelSlideUpdate();
			cancelRequest();
		}

		popScreen();
	}

	private void rememberSelection() {
		AppState.selectedResultRow = focusIndex;
	}

	public final void onComponentAction(Widget comp) {
		/* --- discard when nothing focused --- */
		if (comp == null)
			return;

		/* --- display item details --- */
		if (comp instanceof BoundedLayout && comp.getTabOrder() == 2000) {
			rememberSelection();
			String itemId = comp.getLabel();
			// Parameters are pushed so this screen can be rebuilt on return.
			EbayMain.screenStack.push(this.params);
			midlet.navigateToSlide(23, new Object[] { "details", itemId,
					new Integer(17), null });
			return;
		}

		/* --- go back --- */
		if (comp.getTabOrder() == selectedAction) {
			resetSession();

			popScreen();
			return;
		}

		super.onComponentAction(comp);
	}

	public final void onComponentFocus(Widget comp) {
		// Cases 0 to 7 follow the menuItems order and 300 to 303 follow gotoMenuItems; goto itself
		// does nothing here.
		switch (comp.getTabOrder()) {
		case 0: // search again
			resetSession();

			resetState();
			break;
		case 1: // new search
			resetSession();
			midlet.navigateToSlide(1, new Object[] { null });
			break;
		case 2: // options
			rememberSelection();
			EbayMain.screenStack.push(this.params);
			midlet.navigateToSlide(82, new Object[] { new Integer(17), title,
					new Integer(1), new Integer(returnScreen) });
			break;
		case 3: // goto
			break;
		case 4: // settings
			rememberSelection();
			EbayMain.screenStack.push(this.params);
			midlet.navigateToSlide(10, new Object[] { new Integer(17),
					new Short((short) 0) });
			break;
		case 5: // help
			rememberSelection();
			EbayMain.screenStack.push(this.params);
			midlet.navigateToSlide(99, new Object[] { new Integer(17),
					new Short(AppState.HELP_SR) });
			break;
		case 6: // about
			rememberSelection();
			EbayMain.screenStack.push(this.params);
			midlet.navigateToSlide(99, new Object[] { new Integer(17),
					new Short(AppState.HELP_ABOUT) });
			break;
		case 7: // exit
			showConfirmDialog(Messages.get("TEXT_EXIT_CLIENT"));
			break;
		case 300:
			resetSession();
			midlet.navigateToSlide(0, new Object[] { null });
			break;
		case 301:
			resetSession();
			midlet.navigateToSlide(1, new Object[] { null });
			break;
		case 302:
			resetSession();
			midlet.navigateToSlide(2, new Object[] { null });
			break;
		case 303:
			resetSession();
			midlet.navigateToSlide(3, new Object[] { null });
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		if (!loaded)
			return;

		int action = 0;
		try {
			// Unmapped keys may throw; action then stays 0 and matches neither paging branch.
			action = getGameAction(keyCode);
		} catch (Throwable th) {
		}

		if (overlay.isActive()) {
			overlay.keyPressed(keyCode);
			return;
		}

		Widget focusedComp = focusedItem;
		if (focusedComp != null && focusedComp instanceof FocusPanel) {
			int tabOrder = focusedComp.getTabOrder();
			// Next page only when this page came back full; previous never goes below page 1.
			if (action == Canvas.DOWN && tabOrder == downButtonId
					&& itemCount == AppState.resultLimit) { // next
				pageNumber++;
				resetState();
				return;
			} else if (action == Canvas.UP && tabOrder == upButtonId
					&& pageNumber > 1) { // previous
				pageNumber--;
				resetState();
				return;
			}
		}

		super.keyPressed(keyCode);
	}

	public final void resetState() {
		resetSession();
		super.resetState();
	}
}
