/*
 * Starts the emulator and completes the setup once, keeping the home screen in a static that all
 * three tests share. failureCode connects an HttpRequest and returns the code of the
 * ServiceException it throws, failing the test otherwise. box hands an error to the home screen,
 * reads the texts of the progress box that appears, closes it with OK and expects the very same
 * home screen back. The tests set AppState statics and the screen's loadCancelled flag directly.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;

/**
 * What the error box tells: a failed connection becomes the code of its kind, an error that is no
 * ServiceException the application error; a refused login forgets the PIN or password.
 */
public class ErrorBoxTest {

	private static HomeScreen home;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		home = Emulator.completeSetup();
	}

	private static int failureCode(String url) throws Throwable {
		try {
			new HttpRequest(url, true).connect();
		} catch (ServiceException e) {
			return e.getCode();
		}
		fail("no ServiceException for " + url);
		// fail throws, so this return is only there for the compiler.
		return 0;
	}

	/** Lets the home screen handle the error and returns the texts of the box, closed with OK. */
	private static String box(Throwable error) throws Exception {
		home.handleError(error);
		String texts = Emulator.texts(Emulator.waitFor(ProgressScreen.class, 10000));
		Emulator.key(Emulator.FIRE);
		assertSame(home, Emulator.waitFor(HomeScreen.class, 10000));
		return texts;
	}

	@Test
	public void connectionFailuresGetTheCodeOfTheirKind() throws Throwable {
		// Binding port 0 and closing it at once yields a port with nothing listening on it.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		assertEquals(ServiceException.IO, failureCode("http://127.0.0.1:" + closed + "/x.do?a=1"));
		// A scheme the connection cannot handle is expected to give NETWORK rather than IO.
		assertEquals(ServiceException.NETWORK, failureCode("nosuchscheme://127.0.0.1/x.do?a=1"));
	}

	@Test
	public void otherErrorsAreApplicationErrors() throws Exception {
		assertTrue(box(new NullPointerException()).startsWith(Messages.get("LOADING_INIT_FAILURE_TITLE") + "\n"
				+ Messages.get("APPLICATION_ERROR_SUBTITLE") + "\n" + Messages.get("APPLICATION_ERROR_MSG") + "\n"));
	}

	@Test
	public void refusedLoginForgetsThePinOrPasswordAndCancelledScreensStaySilent() throws Exception {
		boolean pinUser = AppState.pinSet;
		try {
			// With pinSet false the refused login must clear the password and the logged-in flag.
			AppState.pinSet = false;
			AppState.password = "secret";
			AppState.loggedIn = true;
			box(new ServiceException(-108));
			assertNull(AppState.password);
			assertFalse(AppState.loggedIn);

			AppState.pinSet = true;
			AppState.pin = "1234";
			box(new ServiceException(-108));
			assertNull(AppState.pin);
		} finally {
			// Only pinSet is put back; password and pin stay null afterwards.
			AppState.pinSet = pinUser;
		}

		home.loadCancelled = true;
		home.handleError(new ServiceException(ServiceException.IO));
		// Gives a box time to appear before checking that none did; the flag is reset before the
		// assertion so a failure leaves home usable.
		Thread.sleep(300);
		home.loadCancelled = false;
		assertSame("a cancelled screen shows no box", home, Emulator.current());
	}
}
