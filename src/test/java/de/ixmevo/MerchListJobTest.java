package de.ixmevo;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;

/**
 * "Top Mobile Searches": an item entry opens the item's details, a search entry the results for
 * its keywords in its category; Back returns to the list and from there home.
 */
public class MerchListJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** The item ids of the results shown, sorted. */
	private static String results() {
		String[] ids = new String[AppState.searchResults.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = AppState.searchResults[i].getItemId();
		java.util.Arrays.sort(ids);
		return java.util.Arrays.toString(ids);
	}

	/** A private field of the screen (the id it was opened for is kept nowhere else). */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void entriesOpenDetailsOrResultsAndBackReturns() throws Exception {
		Emulator.completeSetup();
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MerchListScreen.class, 60000);

		// entry 0: type 1, item 110000000002
		Emulator.key(Emulator.FIRE);
		ItemDetailScreen details = Emulator.waitFor(ItemDetailScreen.class, 60000);
		assertEquals("110000000002", field(details, "itemId"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(MerchListScreen.class, 60000);

		// entry 2: type 2, "phone" in category 1001 (the phone charger is in 1002)
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(SearchResultsScreen.class, 60000);
		assertEquals("[110000000001, 110000000003, 110000000004]", results());
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(MerchListScreen.class, 60000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);
	}
}
