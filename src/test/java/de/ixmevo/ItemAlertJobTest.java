package de.ixmevo;

import static de.ixmevo.ItemDetailJobTest.CANON;
import static de.ixmevo.ItemDetailJobTest.box;
import static de.ixmevo.ItemDetailJobTest.choose;
import static de.ixmevo.ItemDetailJobTest.dialog;
import static de.ixmevo.ItemDetailJobTest.shownEntries;
import static de.ixmevo.Emulator.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.objects.Entry;

/**
 * An item alert on the Canon (not bid on, so "before the auction ends" is offered): a limit under
 * 5 minutes is refused, 30 minutes booked and then changed to 60, each kept in record 12 and at
 * the stand-in; the next start reads the booking back, and unticking the option unsubscribes.
 */
public class ItemAlertJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void bookChangeReadBackAndUnsubscribe() throws Throwable {
		Emulator.completeSetup();
		ItemDetailScreen item = ItemDetailJobTest.open(1);
		choose(item, 1, 102); // Item actions > Add alert
		ForwardingScreen form = dialog(null);
		String shown = texts(form);
		assertTrue(shown, shown.indexOf(Messages.get("TEXT_ALERT_BEOA")) >= 0 && shown.indexOf(Messages.get("TEXT_ALERT_OUTBID")) < 0);
		Emulator.key(Emulator.FIRE); // tick it: the minutes field appears
		Emulator.key(Emulator.DOWN);
		Emulator.type("3");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(Messages.get("TEXT_DETAIL_AT_MOST") + 5 + Messages.get("TEXT_MINS") + "!", item.errorLabel.getText());
		Emulator.type("0");
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.signIn(item);
		assertTrue(box().indexOf(Messages.get("LOADING_ALERTS_ADDED_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.notNow(item);
		assertBooked(30);
		assertEquals("place bid, change alert, remove from watch list", "100,103,105", shownEntries(item, 1));

		choose(item, 1, 103); // Change alert
		form = dialog(form);
		assertTrue(texts(form).indexOf("\n30\n") >= 0);
		Emulator.key(Emulator.DOWN);
		Emulator.type("60");
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(box().indexOf(Messages.get("LOADING_ALERTS_ADDED_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertBooked(60);

		SetupJobTest.restart();
		Emulator.waitFor(HomeScreen.class, 20000);
		Entry read = AppState.findFavorite(CANON);
		assertTrue(read.expired && read.order == 60);
		item = ItemDetailJobTest.open(1);
		assertTrue(shownEntries(item, 1).indexOf("103") >= 0);

		choose(item, 1, 103);
		dialog(null);
		Emulator.key(Emulator.FIRE); // untick "before the auction ends"
		Emulator.key(Emulator.LEFT_SOFT);
		ItemDetailJobTest.signIn(item);
		assertTrue(box().indexOf(Messages.get("LOADING_ALERTS_ADDED_SUBTITLE")) >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(ItemDetailScreen.class, 20000);
		assertNull(AppState.findFavorite(CANON));
		assertNull(SetupJobTest.record((byte) 12));
		assertTrue(ItemDetailJobTest.op("getmyebaystatus").indexOf(CANON + "|") < 0);
	}

	/** Record 12 as the next start reads it, and the stand-in, hold the booking. */
	private static void assertBooked(int minutes) throws Throwable {
		DataInputStream record = SetupJobTest.record((byte) 12);
		assertEquals(1, record.readByte());
		Entry e = new Entry();
		e.readFrom(record);
		assertEquals(CANON, e.name);
		assertTrue(!e.flagged && !e.promoted && e.expired);
		assertEquals(minutes, e.order);
		String status = ItemDetailJobTest.op("getmyebaystatus");
		assertTrue(status, status.indexOf(CANON + "|0|0|1|" + minutes + "^") >= 0);
	}
}
