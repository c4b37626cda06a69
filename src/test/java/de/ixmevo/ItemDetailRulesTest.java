/*
 * Checks the rules ItemDetailScreen applies to its options menu and to bid amounts without going
 * through the item screens. A bare ItemDetailScreen gets its private fields set by reflection, its
 * private updateMenu is invoked, and the entries one menu row shows are read back as comma-joined
 * tab orders. The price helpers are private static methods, called through reflection as well.
 * AppState lists and the site id are shared static state, so each test that changes them puts them
 * back in a finally block.
 */
package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.shownEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;

/**
 * The rules under the item jobs: which item actions a listing type and the item's state allow
 * (100 bid, 101 buy it now, 102/103 add/change alert, 104/105 add to/remove from watch list), and
 * how a bid amount typed with the site's decimal separator becomes the amount sent and shown.
 */
public class ItemDetailRulesTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		// a screen needs MicroEmulator's device and the MIDlet's images
		Emulator.start();
		// Blocks until the settings screen is current, for at most 20 seconds, so the screens
		// built by the tests come after that point.
		Emulator.waitFor(SettingsScreen.class, 20000);
	}

	/** The item actions for an item of this listing type with bids and/or a buy-it-now price. */
	private static String actions(int listingType, boolean bids, boolean buyNow) throws Exception {
		// Row 1 is the item actions row; 100 minutes keeps the item running and above the
		// five-minute cutoff for new alerts, and id "1" gives it pictures.
		return shownEntries(menu(listingType, bids, buyNow, 100, "1"), 1);
	}

	/** Item details as loadDetails leaves them. */
	private static ItemDetailScreen menu(int listingType, boolean bids, boolean buyNow, int minutesLeft, String id) throws Exception {
		// The fields set below stand in for a load, so the menu depends only on this method's
		// parameters.
		ItemDetailScreen s = new ItemDetailScreen(null);
		set(s, "itemId", id);
		set(s, "listingType", new Integer(listingType));
		set(s, "canBid", Boolean.valueOf(bids));
		set(s, "hasBuyNow", Boolean.valueOf(buyNow));
		set(s, "minutesLeft", new Integer(minutesLeft));
		set(s, "ended", Boolean.valueOf(minutesLeft == 0));
		set(s, "pictureCount", new Integer(id.equals("1") ? 2 : 0));
		// updateMenu is private, so it is reached through reflection.
		Method m = ItemDetailScreen.class.getDeclaredMethod("updateMenu");
		m.setAccessible(true);
		m.invoke(s);
		return s;
	}

	private static void set(Object o, String name, Object value) throws Exception {
		// The lookup is always on ItemDetailScreen itself; getDeclaredField finds no inherited
		// field.
		Field f = ItemDetailScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void listingTypeDecidesBidBuyItNowAndAlert() throws Exception {
		// Listing type 1 with bids and no buy-it-now price shows 100 bid, 102 add alert and 104
		// add to watch list.
		assertEquals("auction", "100,102,104", actions(1, true, false));
		assertEquals("auction with buy it now", "100,101,102,104", actions(1, true, true));
		assertEquals("fixed price", "101,102,104", actions(7, false, true));
		// Type 6 is given bids, yet 100 is still left out.
		assertEquals("bids allowed for 1, 2, 4, 7 only", "101,102,104", actions(6, true, true));
		assertEquals("100,101,102,104", actions(2, true, true));
		assertEquals("buy it now for 1, 2, 4, 6, 7, 8, 11 only, no alerts for 3, 5, 9, 10", "104", actions(3, true, true));
		assertEquals("104", actions(5, true, true));
		assertEquals("104", actions(9, false, true));
		assertEquals("104", actions(10, true, true));
		assertEquals("101,102,104", actions(8, false, true));
		assertEquals("101,102,104", actions(11, false, true));
		assertEquals("no buy it now nor alerts for 0 and 12", "104", actions(0, true, true));
		assertEquals("104", actions(12, true, true));
	}

	@Test
	public void itemStateHidesEntries() throws Exception {
		// A null item means the whole item actions row is gone, not just some of its entries.
		assertNull("ended: no item actions", menu(1, true, true, 0, "1").overlay.findItem(1));
		assertEquals("five minutes or less: no new alert", "100,104", shownEntries(menu(1, true, false, 5, "1"), 1));
		assertEquals("pictures only when the item has some", "201,202,203,204", shownEntries(menu(1, true, false, 100, "2"), 2));
		assertEquals("200,201,202,203,204", shownEntries(menu(1, true, false, 100, "1"), 2));
		try {
			// Both entries carry item id 2, matching the screen built with id "2"; the finally
			// block empties the shared lists whether or not the assertion passes.
			AppState.bookedAlerts.addElement(new Entry("2|0|0|1|30"));
			AppState.watchlist.addElement(new Promotion("2|1|Item|1.00|0|EUR|00-01-00-00|-|1|00000000|0", (short) 0));
			assertEquals("booked and watched: change alert, remove", "100,103,105", shownEntries(menu(1, true, false, 100, "2"), 1));
		} finally {
			AppState.bookedAlerts.removeAllElements();
			AppState.watchlist.removeAllElements();
		}
	}

	@Test
	public void bidAmountWithTheSitesDecimalSeparator() throws Exception {
		// siteId is static and decides the separator, so it is saved and restored.
		short site = AppState.siteId;
		try {
			AppState.siteId = -23015; // Germany: ','
			assertEquals("95,50", ItemScreen.localizeDecimal("95.50"));
			assertEquals("95.50", ItemScreen.normalizeDecimal("95,50"));
			AppState.siteId = -23014; // United Kingdom: '.'
			assertEquals("95.50", ItemScreen.localizeDecimal("95.50"));
			assertEquals("95.50", ItemScreen.normalizeDecimal("95.50"));
			AppState.siteId = -23018; // Spain: ','
			assertEquals("95,50", ItemScreen.localizeDecimal("95.50"));
			AppState.siteId = -23020; // Ireland: '.'
			assertEquals("95.50", ItemScreen.localizeDecimal("95.50"));
		} finally {
			AppState.siteId = site;
		}
		// typed text (normalized) -> cents -> the amount sent
		String[] typed = {"95", "95.", "95.5", "95.05", ".5", "007.50", "95.054", "95.055", "0"};
		String[] sent = {"95.00", "95.00", "95.50", "95.05", "0.50", "7.50", "95.05", "95.06", "0.00"};
		for (int i = 0; i < typed.length; i++)
			assertEquals(typed[i], sent[i], call("formatPrice", new Integer(((Integer) call("parsePrice", typed[i])).intValue())));
		assertEquals("0.05", call("formatPrice", new Integer(5)));
		assertEquals("minimum after a bid: price plus increment", "96.00", call("addPrices", "95.00", "1.00"));
		assertEquals("94.50", call("subtractPrices", "95.00", "0.50"));
	}

	private static Object call(String name, Object arg) throws Exception {
		// The parameter type follows the argument, an Integer meaning a primitive int and anything
		// else String; invoke gets a null target because the methods are static.
		Method m = ItemDetailScreen.class.getDeclaredMethod(name, arg instanceof Integer ? int.class : String.class);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	private static Object call(String name, String a, String b) throws Exception {
		Method m = ItemDetailScreen.class.getDeclaredMethod(name, String.class, String.class);
		m.setAccessible(true);
		return m.invoke(null, a, b);
	}
}
