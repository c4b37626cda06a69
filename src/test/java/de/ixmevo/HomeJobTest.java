package de.ixmevo;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;

/** After the first-run setup the home screen opens; its rows open the merchandise lists. */
public class HomeJobTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void setupRegistersAndHomeOpensMerchList() throws Exception {
		Emulator.completeSetup();
		assertNotNull(AppState.resultCode);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(MerchListScreen.class, 20000);
	}
}
