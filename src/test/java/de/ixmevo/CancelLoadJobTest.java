package de.ixmevo;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;

/**
 * Cancel on the progress box of a load (EULA document, merchandise list, Getting Started, help)
 * returns to the screen that started it, and the next load still works. A load is held up by
 * pointing the proxy at a port that accepts and never answers.
 */
public class CancelLoadJobTest {

	private static String backendPort;
	private static String silentPort;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		backendPort = System.getProperty("http.proxyPort");
		final ServerSocket silent = new ServerSocket(0);
		silentPort = String.valueOf(silent.getLocalPort());
		Thread t = new Thread() {
			public void run() {
				Vector held = new Vector();
				try {
					while (true)
						held.addElement(silent.accept());
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Presses the keys that start a load with the proxy silent, then Cancel; expects back. */
	private static void cancelLoad(Class back, int[] keys) throws Exception {
		System.setProperty("http.proxyPort", silentPort);
		for (int i = 0; i < keys.length; i++)
			Emulator.key(keys[i]);
		long end = System.currentTimeMillis() + 60000;
		while (!(Emulator.current() instanceof ProgressScreen) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Thread.sleep(500);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(back, 60000);
		System.setProperty("http.proxyPort", backendPort);
	}

	@Test
	public void cancelReturnsToThePreviousScreenAndTheNextLoadWorks() throws Exception {
		Emulator.waitFor(SettingsScreen.class, 60000);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		long end = System.currentTimeMillis() + 60000;
		while (Emulator.waitFor(SettingsScreen.class, 60000).focusedItem.getTabOrder() != 500 && System.currentTimeMillis() < end)
			Thread.sleep(50); // the EULA step, its first link focused
		cancelLoad(SettingsScreen.class, new int[] {Emulator.FIRE});
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(EulaScreen.class, 60000);
		Emulator.key(Emulator.RIGHT_SOFT);

		// the rest of the setup, as Emulator.completeSetup does it after the EULA step
		Emulator.waitFor(SettingsScreen.class, 60000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		end = System.currentTimeMillis() + 60000;
		while (AppState.appId == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Emulator.waitFor(ProgressScreen.class, 60000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(HomeScreen.class, 60000);

		cancelLoad(HomeScreen.class, new int[] {Emulator.DOWN, Emulator.FIRE});
		cancelLoad(HomeScreen.class, new int[] {Emulator.FIRE});
		cancelLoad(HomeScreen.class, new int[] {Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(GettingStartedScreen.class, 60000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(HomeScreen.class, 60000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MerchListScreen.class, 60000);
	}
}
