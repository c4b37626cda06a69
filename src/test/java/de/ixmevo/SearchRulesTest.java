/*
 * Each test drives the running MIDlet in the emulator and reads private state by reflection.
 * Screens open through navigateToSlide: slide 1 is the search screen and slide 17 the results
 * screen, whose connection holds the requested URL. All tests share one MIDlet, its record store
 * and the static AppState fields. A search option set in one test stays for the next, so tests
 * that check option values first call ItemScreen.resetDefaults.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.TextInputField;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;

/**
 * The rules search rests on, checked on the running MIDlet: keyword filtering, the searchItem.do
 * URL built from the options, result paging, and record 10 (the keyword list).
 */
public class SearchRulesTest {

	/**
	 * Runs once for the class, so every test starts from the same registered app and its home
	 * screen.
	 */
	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		Emulator.completeSetup();
	}

	/**
	 * Walks up the superclass chain until a class declares the name. If none does, c becomes null
	 * after Object and the next lookup throws NullPointerException instead of looping forever.
	 */
	private static Object field(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** Opens a slide as the screens do and waits until its new screen is shown and loaded. */
	private static <T> T open(int slide, Object[] params, Class<T> type) throws Exception {
		// Keeps the screen shown before, so the loop waits for a different screen and not for the
		// one still up. It polls at most 200 times, 100 ms apart (about 20 s), and waitFor then
		// waits until the new screen has loaded.
		Object before = Emulator.current();
		BaseScreen.midlet.navigateToSlide(slide, params);
		for (int i = 0; i < 200 && Emulator.current() == before; i++)
			Thread.sleep(100);
		return Emulator.waitFor(type, 20000);
	}

	private static SearchScreen openSearch() throws Exception {
		return open(1, null, SearchScreen.class);
	}

	/**
	 * Sets the box text by reflection and calls filterKeywords directly, so the returned list
	 * reflects exactly the given string.
	 */
	private static List<String> filter(SearchScreen s, String typed) throws Exception {
		((TextInputField) field(s, "searchBox")).setText(typed);
		s.filterKeywords();
		return SearchJobTest.shownKeywords(s);
	}

	/** Runs a search the way the search screens start one and returns the URL it requested. */
	private static String searchUrl(Object[] params) throws Exception {
		// Without resetSession the results screen may rebuild from kept results and leave
		// connection null, as the last step of the paging test shows.
		ItemScreen.resetSession();
		return (String) field(open(17, params, SearchResultsScreen.class).connection, "url");
	}

	private static String record10() throws Throwable {
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		DataInputStream in = store.readRecord((byte) 10);
		String keywords = in.readUTF();
		// Nothing may follow the string, so record 10 holds exactly one UTF string.
		assertEquals(0, in.available());
		store.closeStore();
		return keywords;
	}

	@Test
	public void typedTextKeepsTheKeywordsStartingWithItIgnoringCase() throws Exception {
		SearchScreen s = openSearch();
		int all = SearchJobTest.shownKeywords(s).size();
		// Matching is by prefix without case: "IP" keeps "ipod", while "ds" keeps nothing although
		// "nintendo ds" contains it, and empty text brings every keyword back.
		assertEquals(Arrays.asList("ipod"), filter(s, "IP"));
		assertEquals(Arrays.asList("nintendo ds"), filter(s, "nintendo d"));
		assertEquals(Arrays.asList(), filter(s, "ds"));
		assertEquals(all, filter(s, "").size());
	}

	@Test
	public void searchUrlCarriesKeywordsPageAndOptions() throws Exception {
		ItemScreen.resetDefaults();
		String url = searchUrl(new Object[] {"nintendo ds", "nintendo ds", new Integer(1)});
		assertTrue(url, url.startsWith(AppState.backendUrl + "searchItem.do?appID=" + AppState.appId
				+ "&query=nintendo%20ds&limit=15&page=1&width=" + AppState.iconWidth + "&"));
		// After resetDefaults the options go out as 0, 0, 0, 4 and 2.
		assertTrue(url, url.endsWith("&minprice=0&maxprice=0&endsin=0&sortby=4&showonly=2"));

		AppState.minPrice = "12,5"; // as typed on the German site
		AppState.maxPrice = "50";
		AppState.endsIn = "100";
		AppState.sortBy = 2;
		AppState.showOnly = 0;
		url = searchUrl(new Object[] {"camera", "camera", new Integer(1)});
		// The typed decimal comma in "12,5" reaches the URL as "12.5".
		assertTrue(url, url.endsWith("&query=camera&limit=15&page=1&width=" + AppState.iconWidth
				+ "&minprice=12.5&maxprice=50&endsin=100&sortby=2&showonly=0"));

		ItemScreen.resetDefaults();
		// With an empty query and a fourth parameter, the URL carries an empty query and
		// categoryID=1001.
		url = searchUrl(new Object[] {"Mobile phones", "", new Integer(15), "1001"});
		assertTrue(url, url.indexOf("&query=&") > 0 && url.indexOf("&categoryID=1001&") > 0);
	}

	@Test
	public void pagesGoForwardOnlyAfterAFullPageAndNotBeforeTheFirst() throws Exception {
		ItemScreen.resetDefaults();
		Object[] params = new Object[] {"e", "e", new Integer(1)}; // 33 hits: 15, 15, 3
		searchUrl(params);
		SearchResultsScreen r = Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertTrue(r.items.contains(r.downButton));
		// The first page has a next button but no previous one.
		assertNull(r.upButton); // no page before the first

		for (int page = 2; page <= 3; page++) {
			r.setSelectedItem(r.downButton);
			Emulator.key(Emulator.DOWN);
			// Waits, for at most about 20 s, until results are present and resultsPage has reached
			// the page asked for, so the URL checked belongs to that request.
			for (int i = 0; i < 200 && (AppState.searchResults == null || AppState.resultsPage != page); i++)
				Thread.sleep(100);
			Emulator.waitFor(SearchResultsScreen.class, 20000);
			assertTrue(((String) field(r.connection, "url")).indexOf("&page=" + page + "&") > 0);
		}
		assertEquals(3, AppState.searchResults.length);
		// Page 3 holds 3 hits, fewer than the limit of 15, so it has no next button.
		assertFalse(r.items.contains(r.downButton)); // a short page is the last
		assertTrue(r.items.contains(r.upButton));

		// back from details the list is rebuilt from the kept results, on the same page, without a request
		r = open(17, params, SearchResultsScreen.class);
		// A null connection shows that no request was sent, and pageNumber stays at 3.
		assertNull(r.connection);
		assertEquals(3, ((Integer) field(r, "pageNumber")).intValue());
	}

	@Test
	public void record10HoldsTheKeywordsAsOneStringAndSearchedOnesAreAppendedOnce() throws Throwable {
		SearchScreen s = openSearch();
		String saved = record10();
		// The bar is escaped because split takes a regular expression.
		assertEquals(SearchJobTest.shownKeywords(s), Arrays.asList(saved.split("\\|")));

		s.saveKeyword("red bike");
		assertEquals(saved + "|red bike", record10());
		// Saving the same keyword a second time leaves the record unchanged.
		s.saveKeyword("red bike");
		assertEquals(saved + "|red bike", record10());

		List<String> again = SearchJobTest.shownKeywords(openSearch()); // a new search screen reads record 10
		assertEquals("red bike", again.get(again.size() - 1));
	}

	@Test
	public void aRefusedSearchShowsTheServersTextsAndKeepsNoResults() throws Exception {
		String appId = AppState.appId;
		try {
			AppState.appId = "0"; // an app id the server does not know
			ItemScreen.resetSession();
			BaseScreen.midlet.navigateToSlide(17, new Object[] {"camera", "camera", new Integer(1)});
			ProgressScreen box = Emulator.waitFor(ProgressScreen.class, 20000);
			// Re-fetches the progress box while waiting, because the shown box may be replaced
			// before the request finishes and the OK label appears.
			for (int i = 0; i < 200 && !ItemScreen.okLabel.equals(box.rightSoftKey.getText()); i++) {
				Thread.sleep(100);
				box = Emulator.waitFor(ProgressScreen.class, 20000);
			}
			String texts = Emulator.texts(box);
			assertTrue(texts, texts.indexOf("Unknown application") >= 0 && texts.indexOf("This app id is not registered") >= 0);
			// searchResults stays null after the refused search.
			assertNull(AppState.searchResults);
		} finally {
			// Restores the registered id so later tests in the class search with it.
			AppState.appId = appId;
		}
	}
}
