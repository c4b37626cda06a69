/*
 * Starts the emulator and waits only for the settings screen, so help pages are built directly
 * without completing the setup. page builds a HelpScreen from an argument array of an Integer and
 * a Short page index. title reads the header label field declared on ItemScreen by reflection.
 * firstLine waits for the MIDlet's slideUpdateThread before taking the first TextLabel. Comparing
 * slideUpdateThread before and after building a page tells whether the page started a load.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;

/**
 * Help page index to title: pages 0-6 take their own titles and load text i in the current
 * language; page 7 is the local About page; any other index gets the plain help title.
 */
public class HelpScreenTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 60000);
	}

	private static String title(HelpScreen help) throws Exception {
		java.lang.reflect.Field f = ItemScreen.class.getDeclaredField("headerLabel");
		f.setAccessible(true);
		return ((TextLabel) f.get(help)).getText();
	}

	/** The first text line on the page once its load (if any) has ended. */
	private static String firstLine(HelpScreen help) throws Exception {
		Thread load = BaseScreen.midlet.slideUpdateThread;
		// Waits at most 60 seconds; if the load still runs the items are scanned anyway, and null
		// comes back when no TextLabel is present.
		if (load != null)
			load.join(60000);
		for (int i = 0; i < help.items.size(); i++)
			if (help.items.elementAt(i) instanceof TextLabel)
				return ((TextLabel) help.items.elementAt(i)).getText();
		return null;
	}

	private static HelpScreen page(int index) {
		// For example page(3) passes {0, (short) 3}.
		return new HelpScreen(new Object[] {new Integer(0), new Short((short) index)});
	}

	@Test
	public void pagesZeroToSixTakeTheirTitleAndText() throws Exception {
		String[] titles = {"TITLE_HELP_HOT_ITEM", "TITLE_HELP_HOT_LIST", "TITLE_HELP_FIND_IT", "TITLE_HELP_SR",
				"TITLE_HELP_ITEM_DETAIL", "TITLE_HELP_MY_EBAY", "TITLE_HELP_ALERTS"};
		String[] texts = {"The home screen", "Merchandise lists", "Finding items", "Search results",
				"Item details", "My account", "Alerts"};
		// For i = 4 the title must be TITLE_HELP_ITEM_DETAIL and the first line "Item details".
		for (int i = 0; i < 7; i++) {
			HelpScreen help = page(i);
			assertEquals(Messages.get(titles[i]), title(help));
			assertEquals(texts[i], firstLine(help));
		}
	}

	@Test
	public void pageTextComesInTheCurrentLanguage() throws Exception {
		int language = AppState.localeIndex;
		AppState.localeIndex = 2; // de-de
		// The finally block restores the language so later tests in the same JVM still get English
		// texts.
		try {
			assertEquals("Die Startseite", firstLine(page(0)));
		} finally {
			AppState.localeIndex = language;
		}
	}

	@Test
	public void pageSevenIsTheLocalAboutPage() throws Exception {
		Thread before = BaseScreen.midlet.slideUpdateThread;
		HelpScreen about = page(7);
		// The same thread object as before means building page 7 started no load.
		assertSame("nothing to load", before, BaseScreen.midlet.slideUpdateThread);
		assertEquals(Messages.get("TITLE_ABOUT"), title(about));
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < about.items.size(); i++)
			if (about.items.elementAt(i) instanceof TextLabel)
				b.append(((TextLabel) about.items.elementAt(i)).getText()).append('\n');
		String text = b.toString();
		assertTrue(text, text.indexOf("Version " + AppState.appVersion + "\n") >= 0);
		assertTrue(text, text.indexOf("\nTotal: ") >= 0 && text.indexOf("\nUsed: ") >= 0);
	}

	@Test
	public void otherIndexesGetThePlainHelpTitle() throws Exception {
		Thread before = BaseScreen.midlet.slideUpdateThread;
		assertEquals(Messages.get("TITLE_HELP"), title(page(9)));
		assertSame("nothing to load", before, BaseScreen.midlet.slideUpdateThread);
		// An array without the Short element has no page index at all.
		HelpScreen fallback = new HelpScreen(new Object[] {new Integer(15)});
		assertEquals("a missing page is page 0", Messages.get("TITLE_HELP_HOT_ITEM"), title(fallback));
		assertEquals("and returns home", 0, ItemScreen.returnScreen);
		// Called only to wait until the load this fallback page started has ended before the test
		// returns.
		firstLine(fallback);
	}
}
