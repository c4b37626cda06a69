/*
 * Saves, reads and deletes tagged records through RecordStoreManager in MicroEmulator's record
 * store, which is opened once before the tests and shared by both. save writes a UTF string into
 * the stream that createStream gives for a tag. The second test writes lists with
 * createPrefixedStream, whose leading byte holds the entry count, and reads them back with
 * Promotion and Entry.
 */
package de.ixmevo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.Emulator;
import de.ixmevo.SettingsScreen;
import de.ixmevo.objects.Entry;
import de.ixmevo.objects.Promotion;

/**
 * Records in MicroEmulator's record store (which needs the running MIDlet; it waits idle on the
 * first-run setup). Tags 2, 3 and 6 are valid but unused by the program.
 */
public class RecordStoreManagerTest {

	private static RecordStoreManager rms = new RecordStoreManager();

	@BeforeClass
	public static void start() throws Throwable {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
		rms.openStore(true);
	}

	private static void save(byte tag, String text) throws Throwable {
		ByteArrayOutputStream b = rms.createStream(tag);
		new DataOutputStream(b).writeUTF(text);
		rms.saveRecord(b.toByteArray(), tag);
	}

	@Test
	public void saveRecordOverwritesTheRecordOfItsTag() throws Throwable {
		// Counted relative to the start, since the store may already hold records.
		int before = rms.store.getNumRecords();
		save((byte) 2, "first");
		save((byte) 3, "other");
		save((byte) 2, "second");
		// Only two records are added: the second save of tag 2 replaces the first.
		assertEquals(before + 2, rms.store.getNumRecords());
		assertEquals("second", rms.readRecord((byte) 2).readUTF());
		assertEquals("other", rms.readRecord((byte) 3).readUTF());
		assertNull(rms.readRecord((byte) 6));
		// Tag 18 is refused both for writing and for reading.
		assertNull(rms.createStream((byte) 18));
		assertNull(rms.readRecord((byte) 18));

		rms.deleteRecords((byte) 2);
		assertNull(rms.readRecord((byte) 2));
		// Reopening shows that tag 3 is still read from the store.
		rms.closeStore();
		rms.openStore(false);
		assertEquals("other", rms.readRecord((byte) 3).readUTF());
	}

	@Test
	public void prefixedListsReadBackInTheirLayout() throws Throwable {
		ByteArrayOutputStream b = rms.createPrefixedStream(2, (byte) 4);
		for (int i = 1; i <= 2; i++) {
			Promotion p = new Promotion("11000000000" + i + "|1|Item " + i + "|1.00|0|EUR|01-00-00-00|-|1|000|2", (short) 0);
			p.setImageData(new byte[] {(byte) i});
			b.write(p.toBytes());
		}
		rms.saveRecord(b.toByteArray(), (byte) 4);
		b = rms.createPrefixedStream(1, (byte) 12);
		b.write(new Entry("110000000002|1|1|0|15").toBytes());
		rms.saveRecord(b.toByteArray(), (byte) 12);

		DataInputStream in = rms.readRecord((byte) 4);
		assertEquals(2, in.readByte());
		Promotion p = new Promotion();
		p.readFrom(in);
		// Each readFrom consumes one entry, so the second call leaves the second promotion in p.
		p.readFrom(in);
		assertEquals("110000000002", p.getItemId());
		assertEquals("Item 2", p.getItemTitle());
		// -1 shows that nothing trails the two entries.
		assertEquals(-1, in.read());
		in = rms.readRecord((byte) 12);
		assertEquals(1, in.readByte());
		Entry e = new Entry();
		e.readFrom(in);
		assertEquals("110000000002", e.getName());
		assertEquals(15, e.order);
		rms.deleteRecords((byte) 4);
		rms.deleteRecords((byte) 12);
	}
}
