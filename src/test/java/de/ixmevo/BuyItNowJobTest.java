package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.IPOD;
import static de.ixmevo.ItemDetailJobTest.choose;
import static de.ixmevo.Emulator.texts;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Buy It Now on the iPod classic (an auction with a buy-it-now price and no bids yet): confirmed,
 * the login asked, placebid.do with buyitnow=1; the item is bought, and updated it shows as ended
 * with no item actions left.
 */
public class BuyItNowJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void boughtItemEnds() throws Exception {
		Emulator.completeSetup();
		ItemDetailScreen item = ItemDetailJobTest.open(4);
		choose(item, 1, 101); // Item actions > Buy It Now
		ForwardingScreen confirm = ItemDetailJobTest.dialog(null);
		assertTrue(texts(confirm), texts(confirm).indexOf(Messages.get("TEXT_BUY_ITEM_NOW") + "  EUR 159,00") >= 0);
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.signIn(item);
		String shown = ItemDetailJobTest.box();
		assertTrue(shown, shown.indexOf(Messages.get("LOADING_ITEM_BOUGHT_SUBTITLE")) >= 0
				&& shown.indexOf("\"Apple iPod classic 80GB black\"") >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.notNow(item);
		String status = ItemDetailJobTest.op("getmyebaystatus");
		assertTrue("in the won list: " + status, status.indexOf("^0^0^" + IPOD + "^0^") >= 0);

		ItemDetailJobTest.chooseAndLoad(item, 0, -1); // Update item
		assertTrue(texts(item).startsWith(Messages.get("TEXT_HAS_ENDED") + "\n"));
		assertTrue("no item actions", item.overlay.findItem(1) == null);
	}
}
