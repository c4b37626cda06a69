package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.dranorex.gui.ImageWidget;
import de.ixmevo.misc.AppState;

/**
 * Advanced search (slide 82): keyword, min/max price, ends-within, sort and show-only go into the
 * search; back returns to the filled form, and an item number opens that item's details.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdvancedSearchJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** Moves the focus down; a field takes keys once it is painted with the focus. */
	private static void down(int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			Emulator.key(Emulator.DOWN);
		Thread.sleep(700);
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void optionsNarrowTheSearchAndItemNumberOpensDetails() throws Exception {
		Emulator.completeSetup();
		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor(SearchScreen.class, 20000);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // Search options
		AdvancedSearchScreen a = Emulator.waitFor(AdvancedSearchScreen.class, 20000);

		down(1);
		Emulator.type("744666"); // p, h, o
		Thread.sleep(2500); // the multi-tap timeout (1 s) ends the o
		Emulator.type("6633"); // n, e
		down(1);
		Emulator.type("10"); // min price
		down(1);
		Emulator.type("40"); // max price
		down(1);
		Emulator.type("100"); // ends within 100 hours
		down(3);
		Emulator.key(Emulator.FIRE); // lowest price first
		down(3);
		Emulator.key(Emulator.FIRE); // auctions only
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertEquals(2, AppState.searchResults.length);
		assertEquals("Nokia 6230i mobile phone silver", AppState.searchResults[0].getItemTitle());
		assertEquals("Sony Ericsson K800i camera phone", AppState.searchResults[1].getItemTitle());

		Emulator.key(Emulator.RIGHT_SOFT);
		a = Emulator.waitFor(AdvancedSearchScreen.class, 20000);
		de.dranorex.gui.TextInputField keyword = (de.dranorex.gui.TextInputField) field(a, "keywordInput");
		assertEquals("phone", keyword.getText());
		Emulator.key(Emulator.FIRE); // digits toggle
		assertSame(EbayMain.radioCheckedImage, ((ImageWidget[]) field(a, "sortIcons"))[2].getImage()); // sort kept
		down(1);
		Emulator.key(Emulator.RIGHT_SOFT); // clear (the restored text is selected as a whole)
		assertEquals("", keyword.getText());
		Emulator.type("110000000011");
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailScreen d = Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertEquals("110000000011", field(d, "itemId"));
	}

	/** Runs after the setup above. The saved params are optional: without them the form opens and searches. */
	@Test
	public void withoutSavedParamsTheFormStillSearches() throws Exception {
		BaseScreen.midlet.navigateToSlide(82, null);
		Emulator.waitFor(AdvancedSearchScreen.class, 20000);
		down(1);
		Emulator.type("744666"); // p, h, o
		Thread.sleep(2500);
		Emulator.type("6633"); // n, e
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(SearchResultsScreen.class, 20000);
	}
}
