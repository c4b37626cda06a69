package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.N95;
import static de.ixmevo.ItemDetailJobTest.box;
import static de.ixmevo.ItemDetailJobTest.choose;
import static de.ixmevo.ItemDetailJobTest.dialog;
import static de.ixmevo.Emulator.texts;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.objects.Entry;

/**
 * A bid on the Nokia N95 from its details: the form presets the minimum bid, the amount is typed
 * on the keypad with the site's decimal separator ('*'), confirmed, and the login is asked. A bid
 * below the minimum is refused with the stand-in's message; an accepted one offers the outbid and
 * ending alerts, shows in the reloaded details and in My account's bidding list.
 */
public class BidJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void lowBidRefusedAcceptedBidShowsInDetailsAndMyAccount() throws Exception {
		Emulator.completeSetup();
		ItemDetailScreen item = ItemDetailJobTest.open(0);

		choose(item, 1, 100); // Item actions > Place bid
		ForwardingScreen form = dialog(null);
		assertTrue("minimum bid preset", texts(form).indexOf("\n89,00\n") >= 0);
		Emulator.type("50");
		Emulator.key(Emulator.LEFT_SOFT);
		ForwardingScreen confirm = dialog(form);
		assertTrue(texts(confirm), texts(confirm).indexOf(Messages.get("TEXT_PLACE_BID") + "EUR 50,00?") >= 0);
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.signIn(item);
		String shown = box();
		assertTrue(shown, shown.indexOf("Bid too low") >= 0 && shown.indexOf("Please bid at least 89.00") >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.notNow(item);

		choose(item, 1, 100);
		form = dialog(confirm);
		Emulator.type("95*5");
		Emulator.key(Emulator.LEFT_SOFT);
		confirm = dialog(form);
		assertTrue(texts(confirm), texts(confirm).indexOf("EUR 95,50?") >= 0);
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.signIn(item); // the user name is kept, the password asked again
		shown = box();
		assertTrue(shown, shown.indexOf(Messages.get("LOADING_HIGH_BIDDER_SUBTITLE")) >= 0 && shown.indexOf("EUR 95,50") >= 0);
		Emulator.key(Emulator.FIRE);

		ForwardingScreen offer = dialog(confirm); // alert me: when outbid, when the auction ends
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(box().indexOf(Messages.get("LOADING_ALERTS_ADDED_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertTrue(offer != Emulator.current());
		shown = texts(item);
		assertTrue(shown, shown.indexOf("EUR 95,50") >= 0 && shown.indexOf(Messages.get("TEXT_ITEM_BIDCOUNT") + "\n1\n") >= 0);
		Entry alert = AppState.findFavorite(N95);
		assertTrue(alert.flagged && alert.promoted && !alert.expired);
		String status = ItemDetailJobTest.op("getmyebaystatus");
		assertTrue(status, status.indexOf(N95 + "|1|1|0|") >= 0 && status.indexOf("^" + N95 + "^") >= 0);

		choose(item, 3, 302); // Go to > My account
		MyEbayScreen my = Emulator.waitFor(MyEbayScreen.class, 20000);
		shown = texts(my);
		assertTrue(shown, shown.indexOf(Messages.get("TEXT_MYEBAY_HEADER_BIDDING")) >= 0 && shown.indexOf("Nokia N95 8GB black unlocked") >= 0);
	}
}
