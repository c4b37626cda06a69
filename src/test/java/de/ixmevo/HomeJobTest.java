package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.LocaleData;

/**
 * After the first-run setup the home screen shows its rows with their images and the tab bar; the
 * rows open Getting Started (laid out with headers and icons) and the two merchandise lists.
 */
public class HomeJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/** The labels of a screen's own items, in order. */
	private static Vector labels(ScrollableCanvas screen, boolean boldOnly) {
		Vector v = new Vector();
		for (int i = 0; i < screen.items.size(); i++) {
			Object o = screen.items.elementAt(i);
			if (o instanceof TextLabel && (!boldOnly || ((TextLabel) o).getFont() == BaseScreen.fontBold))
				v.addElement(((TextLabel) o).getText());
		}
		return v;
	}

	/** The title of the first row of the merchandise list shown. */
	private static String firstRow(ScrollableCanvas list) {
		for (int i = 0; i < list.items.size(); i++) {
			Object o = list.items.elementAt(i);
			if (o instanceof FocusPanel && ((FocusPanel) o).getTabOrder() >= 50000)
				return ((TextLabel) ((FocusPanel) o).getChild(1)).getText();
		}
		return null;
	}

	@Test
	public void homeRowsAndTabsOpenTheirScreens() throws Exception {
		HomeScreen home = Emulator.completeSetup();
		String[][] rows = LocaleData.menuItems[AppState.localeIndex];
		int n = 0;
		for (int i = 0; i < home.items.size(); i++) {
			Object o = home.items.elementAt(i);
			if (o instanceof FocusPanel && ((FocusPanel) o).getTabOrder() >= 50000) {
				FocusPanel row = (FocusPanel) o;
				assertSame("hot item image of row " + n, EbayMain.hotItemImages[n], ((ImageWidget) row.getChild(0)).getImage());
				assertEquals(rows[n][1], ((TextLabel) row.getChild(1)).getText());
				n++;
			}
		}
		assertEquals("one row per menu item", rows.length, n);

		// the tab bar: left of home is alerts, right of alerts home again
		Emulator.key(Emulator.LEFT);
		Emulator.waitFor(AlertsScreen.class, 60000);
		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor(HomeScreen.class, 60000);

		Emulator.key(Emulator.FIRE);
		GettingStartedScreen gs = Emulator.waitFor(GettingStartedScreen.class, 60000);
		Vector headers = labels(gs, true);
		assertEquals("headers are lines 0, 2 and 8", 3, headers.size());
		assertEquals("Welcome", headers.elementAt(0));
		assertEquals("Good luck", headers.elementAt(2));
		for (int i = 0; i < 4; i++)
			assertTrue("tab icon " + i + " on the page", gs.items.contains(EbayMain.navigationImages[i]));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals("Nokia N95 8GB black unlocked", firstRow(Emulator.waitFor(MerchListScreen.class, 60000)));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals("nokia", firstRow(Emulator.waitFor(MerchListScreen.class, 60000)));
	}
}
