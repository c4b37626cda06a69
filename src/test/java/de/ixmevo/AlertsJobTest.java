package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;
import de.ixmevo.objects.SearchEntry;

/**
 * Received alerts: another bidder outbids this user, "Get alerts" asks for the login and lists the
 * alert; it opens the item, and "Stop alerts" ends the item's alerts at the stand-in.
 */
public class AlertsJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void outbidAlertListedOpensItemAndStops() throws Throwable {
		Emulator.completeSetup();
		String tripod = MyAccountJobTest.TRIPOD;
		// this user's bid with an outbid alert, then a second app bids more
		MyAccountJobTest.op("alertsubscribe", "itemid", tripod, "outbidbooked", "1");
		MyAccountJobTest.op("placebid", "itemid", tripod, "bid", "12.00");
		Map<String, String> other = new HashMap<String, String>();
		other.put("partnerid", "212");
		String reply = new String(Emulator.backend.backend().handle("startup", other, "de"), "ISO-8859-1");
		other.put("appid", reply.substring(2, reply.indexOf('^', 2)));
		other.put("itemid", tripod);
		other.put("bid", "12.50");
		Emulator.backend.backend().handle("placebid", other, "de");

		Emulator.key(Emulator.LEFT);
		AlertsScreen alerts = Emulator.waitFor(AlertsScreen.class, 20000);
		AppState.pollSeconds = 5;
		MyAccountJobTest.menu(0, -1); // Get alerts: no login stored, so it is asked first
		assertTrue(MyAccountJobTest.until(alerts, "loginMode"));
		Emulator.type("23");
		Emulator.key(Emulator.DOWN);
		Emulator.type("45");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(AlertsScreen.class, 20000);

		assertEquals(1, AppState.receivedAlerts.size());
		String shown = Emulator.texts(alerts);
		assertTrue(shown, shown.indexOf("Outbid\nCamera tripod") >= 0 && shown.indexOf("12.50 EUR") >= 0);
		assertTrue(shown, shown.indexOf(Messages.get("TEXT_ENDS")) >= 0);
		assertEquals(600, AppState.pollSeconds);
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		assertEquals(600, store.readRecord((byte) 9).readInt());
		store.closeStore();

		focusAlert(alerts);
		Emulator.key(Emulator.FIRE);
		ForwardingScreen offer = Emulator.waitFor(ForwardingScreen.class, 20000);
		ItemScreen detail = (ItemScreen) offer.delegate; // the details, with the PIN offer of a first load
		assertTrue(detail instanceof ItemDetailScreen);
		Emulator.notNow(detail);
		Emulator.key(Emulator.RIGHT_SOFT);
		alerts = Emulator.waitFor(AlertsScreen.class, 20000);
		assertTrue(detail != Emulator.current());

		focusAlert(alerts);
		MyAccountJobTest.menu(1, 1); // Item actions > Stop alerts (Hide is hidden)
		Emulator.waitFor(ProgressScreen.class, 20000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(AlertsScreen.class, 20000);
		assertEquals(0, AppState.receivedAlerts.size());
		assertTrue(MyAccountJobTest.op("getmyebaystatus").indexOf(tripod + "|1|") < 0);
	}

	/** Moves the focus down, then up, until an alert row has it. */
	private static void focusAlert(AlertsScreen screen) throws Exception {
		for (int i = 0; i < 8 && (screen.focusedItem == null || !(screen.focusedItem.getUserData() instanceof SearchEntry)); i++)
			Emulator.key(i < 3 ? Emulator.DOWN : Emulator.UP);
		assertTrue(screen.focusedItem.getUserData() instanceof SearchEntry);
	}
}
