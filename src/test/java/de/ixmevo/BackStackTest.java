/*
 * Drives ItemScreen.popScreen and navigateToSlide on the running MIDlet and inspects the static
 * EbayMain.screenStack. Each frame on that stack is an Object array of a screen's arguments. Each
 * test first clears the stack or goes home, because the stack is shared by all tests. The list
 * test checks that Back rebuilds a list from its pushed arguments and items without starting a new
 * load thread.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.objects.MerchItem;

/**
 * The back stack: a screen pushes its arguments before it opens another; Back (popScreen) opens
 * returnScreen with the arguments on top, or home when the stack is empty; home starts afresh.
 */
public class BackStackTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		// A long wait bounds the MIDlet's start before the first pop.
		Emulator.waitFor(SettingsScreen.class, 60000);
	}

	@Test
	public void emptyStackGoesHomeAndHomeClearsTheStack() throws Exception {
		EbayMain.screenStack.removeAllElements();
		ItemScreen.popScreen();
		assertSame(HomeScreen.class, Emulator.current().getClass());
		// A one-element frame is pushed only so that going home has something to clear.
		EbayMain.screenStack.push(new Object[] {null});
		BaseScreen.midlet.navigateToSlide(0, null);
		assertTrue(EbayMain.screenStack.empty());
	}

	@Test
	public void popOpensReturnScreenWithTheArgumentsOnTop() throws Exception {
		EbayMain.screenStack.removeAllElements();
		EbayMain.screenStack.push(new Object[] {new Integer(0), new Short((short) 7)});
		// popScreen must overwrite the 99; the test expects 0 afterwards.
		ItemScreen.returnScreen = 99;
		ItemScreen.popScreen();
		assertSame("About, as the arguments say", HelpScreen.class, Emulator.current().getClass());
		assertEquals("About returns home", 0, ItemScreen.returnScreen);
		assertTrue(EbayMain.screenStack.empty());
	}

	@Test
	public void listComesBackFromItsPushedArgumentsWithoutReloading() throws Exception {
		BaseScreen.midlet.navigateToSlide(0, null);
		MerchItem[] items = {new MerchItem("1|Nokia N95|110000000002|-|-|-|-"), new MerchItem("2|nokia|nokia|-|-|-|-")};
		Object[] args = {"List", "1", new Integer(0), items};
		EbayMain.screenStack.push(new Object[] {null}); // as home does when it opens a list
		BaseScreen.midlet.navigateToSlide(15, args);
		// The load thread is kept so the test can later check that Back did not start another.
		Thread load = BaseScreen.midlet.slideUpdateThread;

		TextLabel about = new TextLabel("");
		// A label with tab order 4, reported as focused, makes the list open the help screen, and
		// the list pushes its arguments before it goes.
		about.setTabOrder(4);
		((MerchListScreen) Emulator.current()).onComponentFocus(about);
		assertSame(HelpScreen.class, Emulator.current().getClass());
		assertSame("the list pushed its arguments", args, EbayMain.screenStack.peek());
		assertSame("with its items", items, args[3]);

		Emulator.key(Emulator.RIGHT_SOFT);
		ScrollableCanvas list = Emulator.waitFor(MerchListScreen.class, 60000);
		assertSame("no load", load, BaseScreen.midlet.slideUpdateThread);
		int rows = 0;
		// Only list rows have a tab order of at least 50000, so two rows means both pushed items
		// came back.
		for (int i = 0; i < list.items.size(); i++)
			if (((Widget) list.items.elementAt(i)).getTabOrder() >= 50000)
				rows++;
		assertEquals(2, rows);

		// The second Back pops the frame pushed before the list opened and goes home, which leaves
		// the stack empty.
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);
		assertTrue(EbayMain.screenStack.empty());
	}
}
