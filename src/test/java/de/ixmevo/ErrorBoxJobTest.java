package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;

/**
 * A load shows its box with Cancel, and Cancel leaves it; an error from the server shows the
 * server's texts, a network error those of its numeric key; OK returns to the screen.
 */
public class ErrorBoxJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void loadBoxCancelsAndErrorBoxesReturnOnOk() throws Exception {
		Emulator.completeSetup();
		String port = System.getProperty("http.proxyPort");

		// a proxy that takes the request and never answers holds the load
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		ProgressScreen box = openTopSearches();
		assertEquals(ItemScreen.cancelLabel, box.rightSoftKey.getText());
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 10000);

		// the server no longer knows the app id
		System.setProperty("http.proxyPort", port);
		Map<String, String> p = new HashMap<String, String>();
		p.put("appid", AppState.appId);
		Emulator.backend.backend().handle("reset", p, "de");
		box = errorBox(openTopSearches());
		String texts = Emulator.texts(box);
		assertTrue(texts, texts.indexOf("Unknown application") >= 0 && texts.indexOf("This app id is not registered") >= 0
				&& texts.indexOf("Please reset the application and register again") >= 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(HomeScreen.class, 10000);

		// nobody listens: a network error, told by the texts of its key
		silent.close();
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		box = errorBox(openTopSearches());
		texts = Emulator.texts(box);
		assertTrue(texts, texts.indexOf(Messages.get("102_TITLE")) >= 0 && texts.indexOf(Messages.get("102_SUBTITLE")) >= 0
				&& texts.indexOf(Messages.get("102_MESSAGE")) >= 0);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 10000);
	}

	/** Opens "Top Mobile Searches" on the home screen and returns the box its load shows. */
	private static ProgressScreen openTopSearches() throws Exception {
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		long end = System.currentTimeMillis() + 30000;
		while (!(Emulator.current() instanceof ProgressScreen) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return (ProgressScreen) Emulator.current();
	}

	/** Waits until the load has ended in an error box (OK instead of Cancel). */
	private static ProgressScreen errorBox(ProgressScreen loading) throws Exception {
		ProgressScreen box = Emulator.waitFor(ProgressScreen.class, 10000);
		long end = System.currentTimeMillis() + 10000;
		while ((box == loading || !ItemScreen.okLabel.equals(box.rightSoftKey.getText())) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			box = Emulator.waitFor(ProgressScreen.class, 10000);
		}
		assertEquals(ItemScreen.okLabel, box.rightSoftKey.getText());
		return box;
	}
}
