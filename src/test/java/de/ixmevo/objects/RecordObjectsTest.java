package de.ixmevo.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The item, alert-booking and sync objects: parsed from reply records, written and read back. */
public class RecordObjectsTest {

	private static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void promotionFromMyListRecordReadsBack() throws Exception {
		Promotion p = new Promotion("110000000002|0|Nokia N95|89.00|149.00|EUR|00-00-00-30|5.90|1|01A|1", (short) 0);
		p.setImageData(new byte[] {1, 2, 3});
		Promotion back = new Promotion();
		back.readFrom(in(p.toBytes()));
		assertArrayEquals(p.toBytes(), back.toBytes());
		assertEquals("110000000002", back.getItemId());
		assertEquals(0, back.getKind());
		assertEquals("Nokia N95", back.getItemTitle());
		assertEquals("89.00 EUR", back.getCurrentBidText());
		assertEquals(10, back.getCodeHex());
		assertEquals(1, back.getCodePrefix());
		assertTrue(p.isSpecial());
	}

	@Test
	public void promotionFromSearchRecordSkipsTheSeventhField() {
		Promotion p = new Promotion("110000000003|K800i|35.00|0|EUR|01-02-03-04|x|4.50", (short) 1);
		assertEquals("K800i", p.getItemTitle());
		assertEquals("01-02-03-04", p.getTimeLeft());
		assertFalse(p.hasBuyNowPrice());
		assertFalse(p.isSpecial());
	}

	@Test
	public void entryParsesFlagsAndReadsBack() throws Exception {
		Entry e = new Entry("0110000000001|1|0|1|30");
		e.selected = true;
		Entry back = new Entry();
		back.readFrom(in(e.toBytes()));
		assertArrayEquals(e.toBytes(), back.toBytes());
		assertTrue(back.flagged && !back.promoted && back.expired && back.selected);
		assertEquals(30, back.order);
		assertTrue(back.matches("110000000001"));
		assertFalse(back.matches("110000000002"));
	}

	@Test
	public void settingReadsBackWithItsFlag() throws Exception {
		Setting s = new Setting("110000000004");
		s.enable();
		Setting back = new Setting();
		back.readFrom(in(s.toBytes()));
		assertEquals("110000000004", back.getValue());
		assertTrue(back.isEnabled());
	}
}
