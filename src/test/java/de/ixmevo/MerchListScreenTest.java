package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.objects.MerchItem;
import de.ixmevo.objects.Promotion;

/**
 * Merchandise entries by type: 1 opens the item's details (slide 23) for the target as item id,
 * 2 the search results (slide 17) for the target as keywords and the first detail as category;
 * other types and entries without a target open nothing.
 */
public class MerchListScreenTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 60000);
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Shows home, selects the only entry of a list holding line, and returns the screen that
	 * opened (the one whose load the progress box belongs to), or null when none opened.
	 */
	private static ItemScreen select(String line) throws Exception {
		Thread load = BaseScreen.midlet.slideUpdateThread;
		if (load != null)
			load.join(60000);
		BaseScreen.midlet.navigateToSlide(0, null);
		MerchListScreen list = new MerchListScreen(new Object[] {"List", "1", new Integer(0), new MerchItem[] {new MerchItem(line)}});
		TextLabel row = new TextLabel("");
		row.setTabOrder(50000);
		list.onComponentAction(row);
		if (EbayMain.screenStack.empty())
			return null; // the list pushes its arguments before it opens anything
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Object c = Emulator.current();
			if (c instanceof ProgressScreen && ProgressScreen.getParentScreen((ProgressScreen) c) != null)
				return ProgressScreen.getParentScreen((ProgressScreen) c);
			Thread.sleep(50);
		}
		throw new AssertionError("nothing shown for " + line);
	}

	@Test
	public void itemEntryOpensItsDetails() throws Exception {
		ItemScreen s = select("1|Nokia N95|110000000002|-|-|-|-");
		assertTrue(s instanceof ItemDetailScreen);
		assertEquals("110000000002", field(s, "itemId"));
		assertEquals("returns to the list", 15, ItemScreen.returnScreen);
	}

	@Test
	public void searchEntryOpensFreshResultsForItsKeywordsAndCategory() throws Exception {
		Promotion[] earlier = new Promotion[0];
		AppState.searchResults = earlier;
		ItemScreen s = select("2|Mobile phones|phone|1001|-|-|-");
		assertTrue(s instanceof SearchResultsScreen);
		assertEquals("phone", field(s, "keywords"));
		assertEquals("1001", field(s, "categoryId"));
		assertEquals("returns to the list", 15, ItemScreen.returnScreen);
		assertTrue("results of the earlier search are not shown", AppState.searchResults != earlier);

		s = select("2|nokia|nokia|-|-|-|-");
		assertEquals("nokia", field(s, "keywords"));
		assertEquals("no category", "-", field(s, "categoryId"));
	}

	@Test
	public void otherTypesAndEntriesWithoutTargetOpenNothing() throws Exception {
		assertNull(select("3|Something|x|-|-|-|-"));
		assertNull(select("1|Only a title"));
		assertSame(HomeScreen.class, Emulator.current().getClass());
	}
}
