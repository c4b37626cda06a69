package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.objects.Promotion;

/**
 * My account after a bid and a watch: the first update asks for the login, then fills the bidding and
 * watching sections; an item is removed from the watch list and another opens its details.
 */
public class MyAccountJobTest {

	static final String TRIPOD = "110000000014", CANON = "110000000011";

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	static String op(String op, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return new String(Emulator.backend.backend().handle(op, p, "de"), "ISO-8859-1");
	}

	/** Waits up to 5 s for a flag of the screen to turn on. */
	static boolean until(ItemScreen screen, String flag) throws Exception {
		java.lang.reflect.Field f = ItemScreen.class.getField(flag);
		for (int i = 0; i < 100 && !f.getBoolean(screen); i++)
			Thread.sleep(50);
		return f.getBoolean(screen);
	}

	/** Moves the focus with the key until the row of the item has it. */
	static void focus(ItemScreen screen, String id, int key) throws Exception {
		for (int i = 0; i < 12; i++) {
			Object item = screen.focusedItem == null ? null : screen.focusedItem.getUserData();
			if (item instanceof Promotion && ((Promotion) item).getItemId().equals(id))
				return;
			Emulator.key(key);
		}
		throw new AssertionError("no row for " + id);
	}

	/** Options, then the row below the first, then its sub row. */
	static void menu(int row, int sub) throws Exception {
		Emulator.key(Emulator.LEFT_SOFT);
		for (int i = 0; i < row; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		for (int i = 0; i < sub; i++)
			Emulator.key(Emulator.DOWN);
		if (sub >= 0)
			Emulator.key(Emulator.FIRE);
	}

	@Test
	public void updateAfterLoginListsSectionsThenRemoveWatchAndOpenItem() throws Exception {
		Emulator.completeSetup();
		// what this user did on the item screens: a bid and a watch
		op("placebid", "itemid", CANON, "bid", "45.00");
		op("addtowatchlist", "itemid", TRIPOD);

		Emulator.key(Emulator.LEFT);
		Emulator.waitFor(AlertsScreen.class, 20000);
		Emulator.key(Emulator.LEFT);
		MyEbayScreen my = Emulator.waitFor(MyEbayScreen.class, 20000);
		assertTrue(Emulator.texts(my).indexOf(Messages.get("TEXT_PLEASE_UPDATE")) >= 0);

		Emulator.key(Emulator.FIRE); // "Sign in": no login stored, so it is asked first
		assertTrue(until(my, "loginMode"));
		Emulator.type("23");
		Emulator.key(Emulator.DOWN);
		Emulator.type("45");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.notNow(my);

		assertEquals(1, AppState.biddingCount);
		assertEquals(1, AppState.watchingCount);
		Promotion bid = (Promotion) AppState.bidItems.elementAt(0);
		assertEquals("Canon PowerShot A570 IS digital camera", bid.getItemTitle());
		assertEquals("45.00 EUR", bid.getCurrentBidText());
		assertTrue(bid.getImage() != null);
		String shown = Emulator.texts(my);
		assertTrue(shown, shown.indexOf("Canon PowerShot") >= 0 && shown.indexOf("45,00 EUR") >= 0);
		assertTrue(shown, shown.indexOf("Camera tripod") >= 0 && shown.indexOf(Messages.get("TEXT_ENDS")) >= 0);

		focus(my, TRIPOD, Emulator.DOWN);
		menu(1, 1); // Item actions > Remove from watch list (Hide is hidden)
		Emulator.waitFor(ProgressScreen.class, 20000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MyEbayScreen.class, 20000);
		assertEquals(0, AppState.watchlist.size());
		assertEquals(0, AppState.watchingCount);
		assertTrue(op("getmyebaystatus").indexOf(TRIPOD) < 0);

		focus(my, CANON, Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
	}
}
