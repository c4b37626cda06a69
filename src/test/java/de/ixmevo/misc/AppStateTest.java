/*
 * Tests static helpers and lists of AppState. The emulator is started once, because building a
 * screen needs its device. The lists are static, so they are emptied before each test. Items are
 * built from bar-separated records: the second field is the kind that addOrUpdateItem uses to
 * choose bid, watch, won or lost. Tests that change siteId or localeIndex put them back in finally
 * blocks.
 */
package de.ixmevo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.BaseScreen;
import de.ixmevo.Emulator;
import de.ixmevo.Messages;
import de.ixmevo.SettingsScreen;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.Setting;

/** Formatting helpers and the watch, bid, pending and alert-booking lists of the app state. */
public class AppStateTest {

	@BeforeClass
	public static void texts() throws Exception {
		// a screen (for run) needs MicroEmulator's device
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
		// Fixes English texts so the formatted strings compared below are the English ones.
		Messages.set("en_GB");
	}

	@Before
	public void emptyLists() {
		// The lists are shared static state, so sizes asserted in one test would otherwise include
		// items from another.
		AppState.bidItems.removeAllElements();
		AppState.watchlist.removeAllElements();
		AppState.wonItems.removeAllElements();
		AppState.lostItems.removeAllElements();
		AppState.pendingItems.removeAllElements();
		AppState.bookedAlerts.removeAllElements();
	}

	private static String[] t(String timeLeft) {
		// Turns "01-02-03-04" into four parts; formatTimeLeft shows the first three when non-zero.
		return HttpRequest.split(timeLeft, '-');
	}

	private static Promotion item(String id, int kind) {
		return new Promotion(id + "|" + kind + "|Item " + id + "|1.00|0|EUR|01-00-00-00|-|1|000|2", (short) 0);
	}

	@Test
	public void timeLeftShowsTheNonZeroPartsOrLessThanAMinute() {
		assertEquals("Ends: 1d 2h 3min ", AppState.formatTimeLeft(t("01-02-03-04")));
		// "00-12-00-59" shows only its non-zero hours, and the last part adds nothing once a
		// larger part is non-zero.
		assertEquals("Ends: 12h ", AppState.formatTimeLeft(t("00-12-00-59")));
		assertEquals("Ends: <1min ", AppState.formatTimeLeft(t("00-00-00-30")));
		// All-zero parts give null, while a null array gives an empty string.
		assertNull(AppState.formatTimeLeft(t("00-00-00-00")));
		assertEquals("", AppState.formatTimeLeft(null));
	}

	@Test
	public void siteCodeGivesLocaleIndexAndDecimalSeparator() {
		short[] codes = {-23016, -23014, -23015, -23019, -23018, -23017, -23020, 0};
		int[] index = {0, 1, 2, 3, 4, 5, 6, 0};
		// Holds one separator per code, in the same order as codes; code 0 gives index 0 and a
		// point.
		String separators = "..,,,,..";
		try {
			for (int i = 0; i < codes.length; i++) {
				AppState.siteId = codes[i];
				assertEquals(index[i], AppState.getSiteIndex());
				assertEquals(separators.charAt(i), AppState.getDecimalSeparator());
			}
		} finally {
			// Restores a code that the table above maps to index 0.
			AppState.siteId = -23016;
		}
		String[] names = LocaleData.localeNames;
		for (int i = 0; i < names.length; i++) {
			assertEquals(i, AppState.localeToId(names[i]));
			// Each locale name is found in both its underscore and hyphen form, and an unknown
			// name gives -1.
			assertEquals(i, AppState.localeToId(names[i].replace('_', '-')));
		}
		assertEquals(-1, AppState.localeToId("nl_NL"));
	}

	@Test
	public void loadingMessageAndFrenchMenuInTheLanguageOfTheLocaleIndex() {
		int language = AppState.localeIndex;
		try {
			AppState.localeIndex = 1;
			assertTrue(LocaleData.randomMessage().startsWith("Thanks for using"));
			AppState.localeIndex = 2;
			assertTrue(LocaleData.randomMessage().startsWith("Danke, dass Sie"));
		} finally {
			AppState.localeIndex = language;
		}
		assertEquals("Premiers pas", WaitMessages.menuItems[3][0][1]);
	}

	@Test
	public void runLoadsTheDataOfItsScreen() {
		final boolean[] ran = {false};
		// run calls loadData of the screen passed to the AppState constructor.
		new AppState(new BaseScreen(0) {
			public void loadData() {
				ran[0] = true;
			}
		}).run();
		assertTrue(ran[0]);
	}

	@Test
	public void numericIdsAndLiteralReplace() {
		assertTrue(AppState.isLongNumericId("110000000001"));
		// Eight digits are not enough, and a letter among the digits also fails.
		assertFalse(AppState.isLongNumericId("12345678"));
		assertFalse(AppState.isLongNumericId("12345678x9"));
		assertEquals("Bid on Nokia? Nokia!", AppState.replaceAll("Bid on <productTitle>? <productTitle>!", "<productTitle>", "Nokia"));
		// Text already inserted is not searched again, so "aa" becomes "aaaa" instead of growing
		// without end.
		assertEquals("aaaa", AppState.replaceAll("aa", "a", "aa"));
		assertEquals("a b", AppState.replaceAll("a.b", ".", null));
		// The pattern is matched literally, not as a regular expression.
		assertEquals("a+b", AppState.replaceAll("a+b", ".*", "x"));
	}

	@Test
	public void itemsGoToTheListOfTheirKindReplacedInPlace() {
		for (int kind = 0; kind < 4; kind++)
			AppState.addOrUpdateItem(item("11000000000" + kind, kind));
		AppState.addOrUpdateItem(item("110000000005", 1));
		Promotion update = item("110000000001", 1);
		// An item whose id is already listed replaces the old one at its index, so the watch list
		// stays at 2 with the update first.
		AppState.addOrUpdateItem(update);
		assertEquals(1, AppState.bidItems.size());
		assertEquals(2, AppState.watchlist.size());
		assertSame(update, AppState.watchlist.elementAt(0));
		assertEquals("110000000002", ((Promotion) AppState.wonItems.elementAt(0)).getItemId());
		assertEquals("110000000003", ((Promotion) AppState.lostItems.elementAt(0)).getItemId());

		assertTrue(AppState.isWatched("110000000005"));
		assertSame(update, AppState.findWatchedItem("110000000001"));
		assertTrue(AppState.containsBidItem("110000000000"));
		// A watched id does not count as a bid item.
		assertFalse(AppState.containsBidItem("110000000001"));
		AppState.removeFromWatchlist("110000000001");
		assertFalse(AppState.isWatched("110000000001"));
		assertNull(AppState.findWatchedItem("110000000001"));
		assertEquals(1, AppState.watchlist.size());
	}

	@Test
	public void listsStopGrowingAtMaxCached() {
		for (int i = 0; i < AppState.maxCached + 5; i++)
			AppState.addOrUpdateItem(item(String.valueOf(120000000000L + i), 0));
		assertEquals(AppState.maxCached, AppState.bidItems.size());
		Promotion update = item("120000000000", 0);
		// With the list full, an item whose id is already listed is still replaced in place at
		// index 0.
		AppState.addOrUpdateItem(update);
		assertSame(update, AppState.bidItems.elementAt(0));
	}

	@Test
	public void pendingItemsAndAlertBookingsById() {
		AppState.pendingItems.addElement(new Setting("110000000001"));
		AppState.pendingItems.addElement(new Setting("110000000002"));
		// Pending items are matched by the value of their Setting.
		AppState.removePendingItem("110000000001");
		assertEquals(1, AppState.pendingItems.size());
		assertEquals("110000000002", ((Setting) AppState.pendingItems.elementAt(0)).getValue());

		Entry a = new Entry("110000000001|1|0|0|0"), b = new Entry("110000000002|0|1|0|0");
		AppState.bookedAlerts.addElement(a);
		AppState.bookedAlerts.addElement(b);
		assertSame(b, AppState.findFavorite("0110000000002"));
		Entry changed = new Entry("110000000002|1|1|1|30");
		// The entry with the given id is swapped for the new one.
		AppState.replaceFavorite(changed, "110000000002");
		assertSame(changed, AppState.findFavorite("110000000002"));
		AppState.removeFavorite("110000000001");
		assertNull(AppState.findFavorite("110000000001"));
		assertEquals(1, AppState.bookedAlerts.size());
	}
}
