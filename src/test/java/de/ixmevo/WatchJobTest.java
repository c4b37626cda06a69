package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.CANON;
import static de.ixmevo.ItemDetailJobTest.box;
import static de.ixmevo.ItemDetailJobTest.choose;
import static de.ixmevo.ItemDetailJobTest.shownEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The watch list from the Canon's details: added (the login asked first), the menu then offers
 * removing it, removed, added again. After the next start, when the app does not know yet what
 * it watches, adding it once more gives the "already watched" box for the stand-in's -143.
 */
public class WatchJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void addRemoveAndAddTwice() throws Exception {
		Emulator.completeSetup();
		ItemDetailScreen item = ItemDetailJobTest.open(1);
		assertEquals("place bid, add alert, add to watch list", "100,102,104", shownEntries(item, 1));
		choose(item, 1, 104);
		ItemDetailJobTest.signIn(item);
		assertTrue(box().indexOf(Messages.get("LOADING_WATCHL_ADD_SUC_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.notNow(item);
		assertTrue(ItemDetailJobTest.op("getmyebaystatus").indexOf("^" + CANON + "^") >= 0);
		assertEquals("100,102,105", shownEntries(item, 1));

		choose(item, 1, 105);
		assertTrue(box().indexOf(Messages.get("LOADING_WATCHL_REMOVE_SUCC_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertTrue(ItemDetailJobTest.op("getmyebaystatus").indexOf(CANON) < 0);
		assertEquals("100,102,104", shownEntries(item, 1));

		choose(item, 1, 104); // signed in already
		assertTrue(box().indexOf(Messages.get("LOADING_WATCHL_ADD_SUC_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);

		SetupJobTest.restart();
		Emulator.waitFor(HomeScreen.class, 20000);
		item = ItemDetailJobTest.open(1);
		choose(item, 1, 104);
		ItemDetailJobTest.signIn(item);
		String shown = box();
		assertTrue(shown, shown.indexOf(Messages.get("144_SUBTITLE")) >= 0 && shown.indexOf(Messages.get("144_MESSAGE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
	}
}
