package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.choose;
import static de.ixmevo.Emulator.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Seller feedback from the item details (View > Seller feedback): score, positive share, counts
 * and comments of the N95's seller; Back returns to the item. A seller with more than one page
 * (the Eee PC's): the next and previous page, negative only, positive only and all again.
 */
public class FeedbackJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void summaryCommentsPagesFiltersAndBack() throws Exception {
		Emulator.completeSetup();
		ItemDetailScreen item = ItemDetailJobTest.open(0);
		choose(item, 2, 204);
		FeedbackScreen feedback = Emulator.waitFor(FeedbackScreen.class, 20000);
		String shown = texts(feedback);
		for (String s : new String[] {"handyhaus", "\n3\n", "80%", "4 positive", "1 negative", "Item arrived late\nbuyer sk_berlin",
				"Fast shipping, phone as described", Messages.get("TEXT_FEEDBACK_HEAD_NEG"), Messages.get("TEXT_FEEDBACK_HEAD_POS")})
			assertTrue(s + " in " + shown, shown.indexOf(s) >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		item = Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertTrue(texts(item).indexOf("Nokia N95 8GB black unlocked") >= 0);

		BaseScreen.midlet.navigateToSlide(23, new Object[] {"Netbook", "110000000024", new Integer(0)});
		item = Emulator.waitFor(ItemDetailScreen.class, 20000);
		choose(item, 2, 204);
		feedback = Emulator.waitFor(FeedbackScreen.class, 20000);
		shown = texts(feedback);
		assertTrue(shown, shown.indexOf("\n48\n") >= 0 && shown.indexOf("94%") >= 0 && shown.indexOf("51 positive") >= 0);
		assertEquals("first page", 50, entries(shown));
		for (int i = 0; i < 60 && feedback.focusedItem.getTabOrder() != ItemScreen.downButtonId; i++)
			Emulator.key(Emulator.DOWN);
		ItemDetailJobTest.keyAndLoad(Emulator.FIRE); // the arrow below the last entry
		shown = texts(feedback);
		assertEquals("second page " + shown, 4, entries(shown));
		assertTrue("no negative entries here", shown.indexOf(Messages.get("TEXT_FEEDBACK_HEAD_NEG")) < 0);

		ItemDetailJobTest.chooseAndLoad(feedback, 1, 101); // Show > Negative
		shown = texts(feedback);
		assertEquals(3, entries(shown));
		assertTrue(shown, shown.indexOf("Mouse stopped working") >= 0 && shown.indexOf(Messages.get("TEXT_FEEDBACK_HEAD_POS")) < 0);
		assertTrue("no further page of negatives", feedback.items.indexOf(feedback.downButton) < 0);
		ItemDetailJobTest.chooseAndLoad(feedback, 1, 100); // Show > Positive
		shown = texts(feedback);
		assertEquals(50, entries(shown));
		assertTrue(shown.indexOf("Mouse stopped working") < 0 && shown.indexOf(Messages.get("TEXT_FEEDBACK_HEAD_NEG")) < 0);
		ItemDetailJobTest.chooseAndLoad(feedback, 0, -1); // Refresh: all again
		shown = texts(feedback);
		assertTrue(shown.indexOf("Mouse stopped working") >= 0 && shown.indexOf(Messages.get("TEXT_FEEDBACK_HEAD_POS")) >= 0);

		Emulator.key(Emulator.RIGHT_SOFT);
		item = Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertTrue(texts(item).indexOf("Netbook Asus Eee PC 701 white") >= 0);
	}

	/** The number of comments shown (each has a "buyer ..." line). */
	private static int entries(String shown) {
		int n = 0;
		for (int i = shown.indexOf("\nbuyer "); i >= 0; i = shown.indexOf("\nbuyer ", i + 1))
			n++;
		return n;
	}
}
