package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.objects.Promotion;

/**
 * Results list (slide 17): rows with title, price, time left and picture; next and previous
 * page; a row opens its details and back comes to the list, back again to the search; a search
 * without hits shows the no-results message.
 */
public class ResultsJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** Presses a key until the focused item has the tab order (the page controls' ids). */
	private static void moveTo(ScrollableCanvas s, int key, int tabOrder) throws InterruptedException {
		for (int i = 0; i < 60 && (s.focusedItem == null || s.focusedItem.getTabOrder() != tabOrder); i++)
			Emulator.key(key);
		assertEquals(tabOrder, s.focusedItem.getTabOrder());
	}

	/** Waits until the list shows the page (the same screen reloads itself). */
	private static SearchResultsScreen waitForPage(int page) throws InterruptedException {
		for (int i = 0; i < 200 && (AppState.searchResults == null || AppState.resultsPage != page); i++)
			Thread.sleep(100);
		return Emulator.waitFor(SearchResultsScreen.class, 20000);
	}

	private static List<String> texts(ScrollableCanvas s) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.items.size(); i++) {
			Widget w = (Widget) s.items.elementAt(i);
			if (w instanceof TextLabel)
				out.add(((TextLabel) w).getText());
		}
		return out;
	}

	@Test
	public void pagesOpenDetailsGoBackAndShowNoHits() throws Exception {
		Emulator.completeSetup();
		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor(SearchScreen.class, 20000);
		Emulator.type("33"); // e
		Emulator.key(Emulator.FIRE);
		SearchResultsScreen r = Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertEquals(15, AppState.searchResults.length);
		for (int i = 0; i < 15; i++) {
			Promotion row = AppState.searchResults[i]; // title, price or buy-it-now price, time left, picture
			assertTrue(row.getItemTitle().length() > 0 && (row.hasCurrentBid() || row.hasBuyNowPrice())
					&& AppState.formatTimeLeft(HttpRequest.split(row.getTimeLeft(), '-')).length() > 1
					&& row.getImage() != null);
		}
		Promotion first = AppState.searchResults[0];

		moveTo(r, Emulator.DOWN, ItemScreen.downButtonId);
		Emulator.key(Emulator.DOWN); // next page
		r = waitForPage(2);
		assertEquals(2, AppState.resultsPage);
		assertFalse(first.getItemId().equals(AppState.searchResults[0].getItemId()));

		moveTo(r, Emulator.UP, ItemScreen.upButtonId);
		Emulator.key(Emulator.UP); // previous page
		r = waitForPage(1);
		assertEquals(1, AppState.resultsPage);
		assertEquals(first.getItemId(), AppState.searchResults[0].getItemId());

		Emulator.key(Emulator.FIRE); // the focused first row
		Emulator.waitFor(ItemDetailScreen.class, 20000);
		Emulator.key(Emulator.RIGHT_SOFT);
		r = Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertEquals(first.getItemId(), AppState.searchResults[0].getItemId());
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(SearchScreen.class, 20000);

		Emulator.type("9999"); // z
		Thread.sleep(2500);
		Emulator.type("9999");
		Emulator.key(Emulator.FIRE);
		ProgressScreen p = Emulator.waitFor(ProgressScreen.class, 20000);
		assertTrue(texts(p).contains(Messages.get("121_SUBTITLE")));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(SearchScreen.class, 20000);
	}
}
