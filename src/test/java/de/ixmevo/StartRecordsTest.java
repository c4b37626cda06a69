package de.ixmevo;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.RecordStoreManager;

/**
 * What the start reads: the settings records as ItemScreen.saveSettings writes them (record 7 in
 * one layout, the PIN of record 0 scaled back, app id and poll interval), and the texts of the
 * chosen locale with en_GB where a locale has none.
 */
public class StartRecordsTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
	}

	@Test
	public void recordsWrittenBySaveSettingsAreReadBackByTheStart() throws Throwable {
		boolean[][] flags = {{true, false, true, true}, {true, true, false, false}};
		for (int round = 0; round < flags.length; round++) {
			boolean[] f = flags[round];
			AppState.localeIndex = 2 + round;
			AppState.locale = round == 0 ? "de_DE" : "fr_FR";
			AppState.siteId = (short) (-23019 - round);
			AppState.pictureDownload = f[0];
			AppState.soundOn = f[1];
			AppState.pinSet = f[2];
			AppState.pinHintShown = f[3];
			AppState.appId = "4711" + round;
			AppState.pollSeconds = 321 + round;
			AppState.pin = "0815" + round;
			((ItemScreen) Emulator.current()).saveSettings();

			SetupJobTest.restart();
			Emulator.waitFor(HomeScreen.class, 20000);
			assertEquals(2 + round, AppState.localeIndex);
			assertEquals(round == 0 ? "de_DE" : "fr_FR", AppState.locale);
			assertEquals(-23019 - round, AppState.siteId);
			assertEquals(f[0], AppState.pictureDownload);
			assertEquals(f[1], AppState.soundOn);
			assertEquals(f[3], AppState.pinHintShown);
			assertEquals("4711" + round, AppState.appId);
			assertEquals(321 + round, AppState.pollSeconds);
			assertEquals("0815" + round, AppState.pin);
			assertEquals(true, AppState.pinSet);
		}
	}

	@Test
	public void localesWithoutTextsFallBackToEnGb() throws Throwable {
		// a stored choice whose texts the jar lacks
		AppState.localeIndex = 3;
		AppState.locale = "fr_FR";
		AppState.appId = "4711";
		((ItemScreen) Emulator.current()).saveSettings();
		SetupJobTest.restart("de_DE");
		Emulator.waitFor(HomeScreen.class, 20000);
		assertEquals(3, AppState.localeIndex);
		assertEquals("Back", Messages.get("CMD_BACK"));

		// first run on a device whose locale has no texts
		new RecordStoreManager().deleteStore();
		System.setProperty("microedition.locale", "it-IT");
		try {
			SetupJobTest.restart("de_DE");
			Emulator.waitFor(SettingsScreen.class, 20000);
			assertEquals(5, AppState.localeIndex);
			assertEquals("Back", Messages.get("CMD_BACK"));
		} finally {
			System.setProperty("microedition.locale", "en-GB");
		}
	}
}
