package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import de.ixmevo.misc.RecordStoreManager;

/**
 * A newer version reported by getalertcount.do opens the update offer: "never" is kept in record 11
 * and that version is not offered again; "update now" resets the app at the server, ends the MIDlet
 * and hands the download address to the platform.
 */
public class UpdateJobTest {

	private static final StringBuffer platformRequests = new StringBuffer();

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		// MicroEmulator's headless platformRequest reports the address as an info message
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				platformRequests.append(title).append(text).append('\n');
			}
		});
	}

	@Test
	public void neverIsKeptForThatVersionAndUpdateNowDownloads() throws Throwable {
		HomeScreen home = Emulator.completeSetup();
		Emulator.backend.backend().latestVersion = "2.0.0";
		new AlertPollTask(BaseScreen.midlet).run();
		Emulator.waitFor(UpdateDialog.class, 10000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 10000);
		RecordStoreManager store = new RecordStoreManager();
		store.openStore(false);
		DataInputStream record = store.readRecord((byte) 11);
		assertEquals(2, record.readByte());
		assertEquals("2.0.0", record.readUTF());
		store.closeStore();

		new AlertPollTask(BaseScreen.midlet).run();
		Thread.sleep(500);
		assertTrue("not asked again for 2.0.0", Emulator.current() == home);

		Emulator.backend.backend().latestVersion = "2.1.0";
		new AlertPollTask(BaseScreen.midlet).run();
		Emulator.waitFor(UpdateDialog.class, 10000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(ForwardingScreen.class, 10000);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(ProgressScreen.class, 10000);
		Emulator.key(Emulator.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (platformRequests.indexOf("app.jad") < 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(EbayMain.running);
		assertTrue(platformRequests.toString(), platformRequests.indexOf("http://de.backend.example/download/app.jad") >= 0);
	}
}
