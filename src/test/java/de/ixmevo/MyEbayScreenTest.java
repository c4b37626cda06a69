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

	static final String[] WATCHED = {"110000000001", "110000000003", "110000000014", "110000000015"};
	static final String CANON = "110000000011", N95 = "110000000002";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.completeSetup();
	}

	@After
	public void loginState() {
		AppState.pageLimit = 20;
		AppState.pinSet = false;
		AppState.selectedItem = null;
	}

	static MyEbayScreen open() throws Exception {
		BaseScreen.midlet.navigateToSlide(2, null);
		return Emulator.waitFor(MyEbayScreen.class, 20000);
	}

	/** An operation of this app at the stand-in, with the login the tests use. */
	static void op(String op, String... kv) throws Exception {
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
		MyAccountJobTest.menu(0, -1);
	}

	static void clearLists() {
		Vector[] lists = {AppState.bidItems, AppState.watchlist, AppState.offerItems, AppState.sellerItems, AppState.pendingItems};
		for (int i = 0; i < lists.length; i++)
			lists[i].removeAllElements();
		AppState.tabIndex = AppState.filterA = AppState.filterB = AppState.filterC = 0;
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
		AppState.lastError = "23";
		AppState.sessionKey = "45";
		AppState.pageLimit = 4;
		clearLists();
		AppState.lastSync = 0;
		MyEbayScreen my = open();
		update();
		for (int i = 0; i < 400 && AppState.lastSync == 0; i++)
			Thread.sleep(50);
		Emulator.waitFor(MyEbayScreen.class, 20000);

		assertEquals(1, AppState.tabIndex);
		assertEquals(4, AppState.filterA);
		assertEquals(1, AppState.filterB);
		assertEquals(0, AppState.filterC); // "0": an empty section
		assertEquals(0, AppState.sellerItems.size());
		assertEquals(CANON, at(AppState.bidItems, 0).getTitle());
		assertEquals(4, AppState.watchlist.size());
		// page 1 (4 rows): the bid and three watched items; the rest stay placeholders
		assertEquals("Nokia 6230i mobile phone silver", at(AppState.watchlist, 0).getLabel());
		assertFalse(at(AppState.watchlist, 2).isDismissed());
		assertTrue(at(AppState.watchlist, 3).isDismissed());
		assertTrue(at(AppState.offerItems, 0).isDismissed());
		assertEquals(6, AppState.pendingItems.size());
		assertTrue(enabled(0) && enabled(3) && !enabled(4) && !enabled(5));
		assertEquals(1, AppState.favorites.size());
		String shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("Canon") >= 0 && shown.indexOf("iPod nano") < 0);

		// down on the arrow below the last row loads the next page
		for (int i = 0; i < 30 && !enabled(5); i++)
			Emulator.key(Emulator.DOWN);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		assertTrue(enabled(4) && enabled(5));
		assertEquals("Apple iPod nano 4GB blue", at(AppState.watchlist, 3).getLabel());
		assertEquals("Nokia N95 8GB black unlocked", at(AppState.offerItems, 0).getLabel());
		assertFalse(at(AppState.offerItems, 0).isDismissed());
		shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("iPod nano") >= 0 && shown.indexOf("N95") >= 0 && shown.indexOf("Canon") < 0);

		// Show > Bidding goes back to the loaded first page without a request
		MyAccountJobTest.menu(2, 0);
		shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("Canon") >= 0 && shown.indexOf("iPod nano") < 0);
	}

	@Test
	public void recordsBringTheListsBackAtTheNextVisitEmptyOnesToo() throws Throwable {
		MyEbayScreen my = open();
		clearLists();
		String[] rows = {CANON + "|0|Canon|45.00|0|EUR|01-00-00-00|5.90|1|01008000|0",
				WATCHED[0] + "|1|Nokia|19.00|0|EUR|02-00-00-00|4.90|1|00000000|0",
				N95 + "|2|N95|149.00|0|EUR|00-00-00-00|5.90|1|00000000|0"};
		for (int i = 0; i < rows.length; i++) {
			Promotion p = new Promotion(rows[i], (short) 0);
			p.setImageData(new byte[] {1, 2, (byte) i});
			AppState.addOrUpdateItem(p);
			Setting s = new Setting(p.getTitle());
			if (i < 2)
				s.enable();
			AppState.pendingItems.addElement(s);
		}
		AppState.tabIndex = AppState.filterA = AppState.filterB = 1;
		saveAll(my);

		clearLists();
		AppState.isPaused = false; // as after a restart
		my = open();
		assertEquals("Canon", at(AppState.bidItems, 0).getLabel());
		assertEquals("01-00-00-00", at(AppState.bidItems, 0).getDescription());
		assertEquals(WATCHED[0], at(AppState.watchlist, 0).getTitle());
		assertEquals(N95, at(AppState.offerItems, 0).getTitle());
		assertEquals(2, at(AppState.offerItems, 0).getKind());
		assertEquals(0, AppState.sellerItems.size());
		assertEquals(1, AppState.tabIndex);
		assertEquals(0, AppState.filterC);
		assertEquals(3, AppState.pendingItems.size());
		assertTrue(enabled(1) && !enabled(2));
		assertTrue(Emulator.texts(my).indexOf("Canon") >= 0);

		// all lists empty: the records go, the counts read back as 0
		clearLists();
		saveAll(my);
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		byte[] lists = {4, 5, 13, 14};
		for (int i = 0; i < lists.length; i++)
			assertNull("record " + lists[i], store.readRecord(lists[i]));
		store.closeStore();
		AppState.tabIndex = 7;
		AppState.isPaused = false;
		my = open();
		assertEquals(0, AppState.tabIndex);
		assertEquals(0, AppState.bidItems.size() + AppState.watchlist.size() + AppState.offerItems.size() + AppState.pendingItems.size());
		assertTrue(Emulator.texts(my).indexOf(Messages.get("TEXT_MYEBAY_NOITEMS_WATCHING")) >= 0);
	}

	private static void saveAll(ItemScreen screen) throws Throwable {
		screen.saveBids();
		screen.saveWatchlist();
		screen.saveAlerts();
		screen.saveSelected();
		screen.saveSearchPrefs();
	}

	@Test
	public void pinModeAsksForThePinBeforeAReload() throws Exception {
		op("register", "pin", "1357", "username", "23", "password", "45");
		op("addtowatchlist", "itemid", WATCHED[0]);
		AppState.pinSet = true; // the user logs in by PIN
		AppState.selectedItem = null;
		AppState.lastSync = 0;
		MyEbayScreen my = open();

		update();
		assertTrue(MyAccountJobTest.until(my, "pinMode"));
		assertTrue(Emulator.current() instanceof ForwardingScreen);
		assertEquals(0, AppState.lastSync); // nothing loaded yet
		Emulator.type("1357");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		assertTrue(AppState.lastSync > 0);

		// a PIN the server refuses is dropped, so the next reload asks again
		AppState.selectedItem = "2468";
		AppState.lastSync = 0;
		update();
		Emulator.waitFor(ProgressScreen.class, 20000);
		assertNull(AppState.selectedItem);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		update();
		assertTrue(MyAccountJobTest.until(my, "pinMode"));
		assertEquals(0, AppState.lastSync);
		Emulator.key(Emulator.RIGHT_SOFT); // cancel
		Emulator.waitFor(MyEbayScreen.class, 20000);
	}
}
