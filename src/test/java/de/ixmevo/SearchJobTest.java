package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ImageButton;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;

/**
 * Keyword search (slide 1): the popular keywords, narrowed while typing; an emptied field does
 * nothing; a typed and a chosen keyword are searched, and the typed one is listed again.
 */
public class SearchJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** The keyword rows shown now (rows filtered out are disabled). */
	static List<String> shownKeywords(SearchScreen s) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.items.size(); i++) {
			Widget w = (Widget) s.items.elementAt(i);
			if (w instanceof ImageButton && w.getTabOrder() == 2000 && w.isEnabled())
				out.add(((ImageButton) w).getText().trim());
		}
		return out;
	}

	@Test
	public void typingNarrowsKeywordsAndSearchesTypedAndChosenKeywords() throws Exception {
		Emulator.completeSetup();
		Emulator.key(Emulator.RIGHT);
		SearchScreen s = Emulator.waitFor(SearchScreen.class, 20000);
		assertTrue(shownKeywords(s).containsAll(java.util.Arrays.asList("nokia", "camera", "charger", "chess")));

		Emulator.type("22244"); // c, h
		Thread.sleep(1500);
		assertEquals(java.util.Arrays.asList("charger", "chess"), shownKeywords(s));

		Emulator.key(Emulator.RIGHT_SOFT); // clear
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.key(Emulator.FIRE); // empty field: no search
		Thread.sleep(1500);
		assertSame(s, Emulator.current());
		assertTrue(shownKeywords(s).contains("nokia"));

		Emulator.type("38883"); // d, v, d
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertEquals(1, AppState.searchResults.length);
		assertEquals("DVD box set classic films", AppState.searchResults[0].getItemTitle());
		Emulator.key(Emulator.RIGHT_SOFT);
		s = Emulator.waitFor(SearchScreen.class, 20000);
		List<String> shown = shownKeywords(s);
		assertEquals("dvd", shown.get(shown.size() - 1));

		Emulator.key(Emulator.DOWN); // the next keyword row is chosen
		String chosen = ((ImageButton) s.focusedItem).getText().trim();
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(SearchResultsScreen.class, 20000);
		assertTrue(AppState.searchResults[0].getItemTitle().toLowerCase().indexOf(chosen) >= 0);
	}
}
