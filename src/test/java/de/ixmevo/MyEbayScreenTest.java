/*
 * Drives the my-account screen in the emulator against the backend handler and checks AppState
 * after each step. The emulator starts and finishes first-run setup once for the class; each test
 * then seeds the backend through op, opens the screen with navigateToSlide(2) and works it by keys
 * and menus. The method run after each test puts the page limit and PIN fields back, so one test's
 * page size or PIN mode does not carry into the next. clearLists empties the five AppState vectors
 * and the four counts, so the checks see only what a test loaded or restored.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;
import de.ixmevo.objects.Promotion;
import de.ixmevo.objects.Setting;

/**
 * The rules under the my-account lists: the status reply splits into the four sections with
 * placeholders that the pages fill; records 4, 5, 13, 14 and 16 bring the lists back at the next
 * visit, empty ones included; a reload in PIN mode asks for the PIN first.
 */
public class MyEbayScreenTest {

	/**
	 * Four items for the watch list; index 2 also gets an alert booking and index 0 is used again
	 * in the restored rows and the PIN test.
	 */
	static final String[] WATCHED = {"110000000001", "110000000003", "110000000014", "110000000015"};
	static final String CANON = "110000000011", N95 = "110000000002";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.completeSetup();
	}

	@After
	public void loginState() {
		// The first test lowers this to 4; 20 is what the other tests expect.
		AppState.pageLimit = 20;
		AppState.pinSet = false;
		AppState.pin = null;
	}

	static MyEbayScreen open() throws Exception {
		BaseScreen.midlet.navigateToSlide(2, null);
		return Emulator.waitFor(MyEbayScreen.class, 20000);
	}

	/** An operation of this app at the stand-in, with the login the tests use. */
	static void op(String op, String... kv) throws Exception {
		// The login pairs go after the caller's pairs; for example op("addtowatchlist", "itemid",
		// X) sends itemid, X, username, 23, password, 45, and because the map is filled in order
		// these login values win over any username or password the caller passes.
		String[] all = new String[kv.length + 4];
		System.arraycopy(kv, 0, all, 0, kv.length);
		all[kv.length] = "username";
		all[kv.length + 1] = "23";
		all[kv.length + 2] = "password";
		all[kv.length + 3] = "45";
		MyAccountJobTest.op(op, all);
	}

	/** Options > Update my account. */
	static void update() throws Exception {
		// Row 0 is Options' first entry, and a sub row of -1 makes menu press FIRE once without
		// choosing a sub row.
		MyAccountJobTest.menu(0, -1);
	}

	static void clearLists() {
		// pendingItems is cleared with the item lists but has no count of its own.
		Vector[] lists = {AppState.bidItems, AppState.watchlist, AppState.wonItems, AppState.lostItems, AppState.pendingItems};
		for (int i = 0; i < lists.length; i++)
			lists[i].removeAllElements();
		AppState.biddingCount = AppState.watchingCount = AppState.wonCount = AppState.lostCount = 0;
	}

	static Promotion at(Vector list, int i) {
		return (Promotion) list.elementAt(i);
	}

	static boolean enabled(int i) {
		return ((Setting) AppState.pendingItems.elementAt(i)).isEnabled();
	}

	@Test
	public void statusSplitsIntoSectionsAndPagesFillThem() throws Exception {
		for (int i = 0; i < WATCHED.length; i++)
			op("addtowatchlist", "itemid", WATCHED[i]);
		op("placebid", "itemid", CANON, "bid", "50.00");
		op("placebid", "itemid", N95, "buyitnow", "1"); // won
		op("alertsubscribe", "itemid", WATCHED[2], "outbidbooked", "1");
		AppState.username = "23";
		AppState.password = "45";
		// With 4 rows a page the first page holds the bid and three watched items, so the fourth
		// watched item and the won item stay dismissed placeholders until the next page.
		AppState.pageLimit = 4;
		clearLists();
		// A load time of 0 marks the lists as not loaded; the loop polls up to 400 times 50 ms, 20
		// s, for it to change.
		AppState.myAccountLoadTime = 0;
		MyEbayScreen my = open();
		update();
		for (int i = 0; i < 400 && AppState.myAccountLoadTime == 0; i++)
			Thread.sleep(50);
		Emulator.waitFor(MyEbayScreen.class, 20000);

		assertEquals(1, AppState.biddingCount);
		assertEquals(4, AppState.watchingCount);
		assertEquals(1, AppState.wonCount);
		assertEquals(0, AppState.lostCount); // "0": an empty section
		assertEquals(0, AppState.lostItems.size());
		assertEquals(CANON, at(AppState.bidItems, 0).getItemId());
		assertEquals(4, AppState.watchlist.size());
		// page 1 (4 rows): the bid and three watched items; the rest stay placeholders
		assertEquals("Nokia 6230i mobile phone silver", at(AppState.watchlist, 0).getItemTitle());
		assertFalse(at(AppState.watchlist, 2).isDismissed());
		assertTrue(at(AppState.watchlist, 3).isDismissed());
		assertTrue(at(AppState.wonItems, 0).isDismissed());
		// Six pending rows are 1 bid, 4 watched and 1 won; rows 0 to 3 lie on the loaded page and
		// are enabled, rows 4 and 5 are not.
		assertEquals(6, AppState.pendingItems.size());
		assertTrue(enabled(0) && enabled(3) && !enabled(4) && !enabled(5));
		assertEquals(1, AppState.bookedAlerts.size());
		String shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("Canon") >= 0 && shown.indexOf("iPod nano") < 0);

		// down on the arrow below the last row loads the next page
		for (int i = 0; i < 30 && !enabled(5); i++)
			Emulator.key(Emulator.DOWN);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		// The second page fills rows 4 and 5, the last watched item and the won item, and drops
		// the first page's rows from the display.
		assertTrue(enabled(4) && enabled(5));
		assertEquals("Apple iPod nano 4GB blue", at(AppState.watchlist, 3).getItemTitle());
		assertEquals("Nokia N95 8GB black unlocked", at(AppState.wonItems, 0).getItemTitle());
		assertFalse(at(AppState.wonItems, 0).isDismissed());
		shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("iPod nano") >= 0 && shown.indexOf("N95") >= 0 && shown.indexOf("Canon") < 0);

		// Show > Bidding goes back to the loaded first page without a request
		MyAccountJobTest.menu(2, 0);
		// Show > Bidding is reached by menu(2, 0), and the checks expect the first page's rows
		// without a new load.
		shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("Canon") >= 0 && shown.indexOf("iPod nano") < 0);
	}

	@Test
	public void recordsBringTheListsBackAtTheNextVisitEmptyOnesToo() throws Throwable {
		MyEbayScreen my = open();
		clearLists();
		// The second field holds 0, 1 or 2, and the checks below expect these rows back in
		// bidItems, watchlist and wonItems respectively.
		String[] rows = {CANON + "|0|Canon|45.00|0|EUR|01-00-00-00|5.90|1|01008000|0",
				WATCHED[0] + "|1|Nokia|19.00|0|EUR|02-00-00-00|4.90|1|00000000|0",
				N95 + "|2|N95|149.00|0|EUR|00-00-00-00|5.90|1|00000000|0"};
		for (int i = 0; i < rows.length; i++) {
			Promotion p = new Promotion(rows[i], (short) 0);
			p.setImageData(new byte[] {1, 2, (byte) i});
			AppState.addOrUpdateItem(p);
			Setting s = new Setting(p.getItemId());
			// Only the first two settings are enabled, so the restore must keep row 1 enabled and
			// row 2 disabled.
			if (i < 2)
				s.enable();
			AppState.pendingItems.addElement(s);
		}
		AppState.biddingCount = AppState.watchingCount = AppState.wonCount = 1;
		saveAll(my);

		clearLists();
		// Clearing this flag makes the next open read the records instead of keeping the lists in
		// memory.
		AppState.myAccountRestored = false; // as after a restart
		my = open();
		assertEquals("Canon", at(AppState.bidItems, 0).getItemTitle());
		assertEquals("01-00-00-00", at(AppState.bidItems, 0).getTimeLeft());
		assertEquals(WATCHED[0], at(AppState.watchlist, 0).getItemId());
		assertEquals(N95, at(AppState.wonItems, 0).getItemId());
		assertEquals(2, at(AppState.wonItems, 0).getKind());
		assertEquals(0, AppState.lostItems.size());
		assertEquals(1, AppState.biddingCount);
		assertEquals(0, AppState.lostCount);
		assertEquals(3, AppState.pendingItems.size());
		assertTrue(enabled(1) && !enabled(2));
		assertTrue(Emulator.texts(my).indexOf("Canon") >= 0);

		// all lists empty: the records go, the counts read back as 0
		clearLists();
		// Saving with every list empty must delete records 4, 5, 13 and 14, which the store reads
		// below return as null.
		saveAll(my);
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		byte[] lists = {4, 5, 13, 14};
		for (int i = 0; i < lists.length; i++)
			assertNull("record " + lists[i], store.readRecord(lists[i]));
		store.closeStore();
		// A count of 7 before reopening shows that 0 comes back from the store and is not just
		// left over.
		AppState.biddingCount = 7;
		AppState.myAccountRestored = false;
		my = open();
		assertEquals(0, AppState.biddingCount);
		assertEquals(0, AppState.bidItems.size() + AppState.watchlist.size() + AppState.wonItems.size() + AppState.pendingItems.size());
		assertTrue(Emulator.texts(my).indexOf(Messages.get("TEXT_MYEBAY_NOITEMS_WATCHING")) >= 0);
	}

	private static void saveAll(ItemScreen screen) throws Throwable {
		screen.saveBids();
		screen.saveWatchlist();
		screen.saveWonItems();
		screen.saveLostItems();
		screen.saveSearchPrefs();
	}

	@Test
	public void pinModeAsksForThePinBeforeAReload() throws Exception {
		// The backend now holds PIN 1357 together with the test login.
		op("register", "pin", "1357", "username", "23", "password", "45");
		op("addtowatchlist", "itemid", WATCHED[0]);
		// pinSet with no PIN in memory forces the update to ask for the PIN before any request.
		AppState.pinSet = true; // the user logs in by PIN
		AppState.pin = null;
		AppState.myAccountLoadTime = 0;
		MyEbayScreen my = open();

		update();
		assertTrue(MyAccountJobTest.until(my, "pinMode"));
		assertTrue(Emulator.current() instanceof ForwardingScreen);
		// Load time is still 0, so no list request ran before the PIN was given.
		assertEquals(0, AppState.myAccountLoadTime); // nothing loaded yet
		Emulator.type("1357");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		assertTrue(AppState.myAccountLoadTime > 0);

		// a PIN the server refuses is dropped, so the next reload asks again
		AppState.pin = "2468";
		// A PIN the backend does not know; the refusal box appears and AppState.pin must already
		// be null before OK.
		AppState.myAccountLoadTime = 0;
		update();
		Emulator.waitFor(ProgressScreen.class, 20000);
		assertNull(AppState.pin);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		update();
		assertTrue(MyAccountJobTest.until(my, "pinMode"));
		assertEquals(0, AppState.myAccountLoadTime);
		// Cancelling the PIN dialog goes back to the screen with nothing loaded.
		Emulator.key(Emulator.RIGHT_SOFT); // cancel
		Emulator.waitFor(MyEbayScreen.class, 20000);
	}
}
