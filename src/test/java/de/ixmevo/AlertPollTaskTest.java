/*
 * Runs AlertPollTask.run on the test thread against a local HttpServer that returns whatever body
 * the test last set. backendUrl is pointed at that server, so every field variant can be sent.
 * After each poll the tests check AppState fields and the screen the emulator shows. The server
 * counts requests, so a test can tell whether a poll went out at all, and backHome restores the
 * home screen before each test.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.ixmevo.misc.AppState;

/**
 * How the alert poll handles each field of the getalertcount.do reply
 * ("0^maxid|version|update|force|connected|baseurl^token|title|message|icon]"), sent from a wire
 * server so that every variant can be given.
 */
public class AlertPollTaskTest {

	private static HttpServer wire;
	/**
	 * Written by the test thread and read by the server's handler thread, and the other way round
	 * for requests.
	 */
	private static volatile String body;
	private static volatile int requests;
	private static HomeScreen home;
	/**
	 * Raised only by the counting MIDlet in the first test.
	 */
	private static int tones;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		home = Emulator.completeSetup();
		// Port 0 lets the system choose a free port, which is read back when backendUrl is built.
		wire = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wire.createContext("/", ex -> {
			requests++;
			// The length is sent in the headers before the bytes, so the reply ends cleanly at the
			// UTF-8 length.
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		wire.start();
		AppState.backendUrl = "http://127.0.0.1:" + wire.getAddress().getPort() + "/jb/01/";
	}

	@Before
	public void backHome() {
		BaseScreen.midlet.showScreen(home);
		// Both showScreen and currentScreen are set, so the poll and the assertions see home as
		// the current screen.
		EbayMain.currentScreen = home;
	}

	private static void poll(AlertPollTask task, String reply) {
		body = reply;
		// run is called directly, so all of its effects are in place when poll returns.
		task.run();
	}

	private static void poll(String reply) {
		poll(new AlertPollTask(BaseScreen.midlet), reply);
	}

	@Test
	public void statusLineSetsAlertCountConnectionAndBaseUrl() throws Exception {
		// a MIDlet that counts the tones, made on a thread of its own (MicroEmulator binds it there)
		final EbayMain[] counter = new EbayMain[1];
		Thread t = new Thread() {
			public void run() {
				counter[0] = new EbayMain() {
					public void playStartTones() {
						tones++;
					}
				};
			}
		};
		t.start();
		// join guarantees counter[0] is set before it is installed.
		t.join();
		EbayMain midlet = BaseScreen.midlet;
		// The task is built with the original MIDlet while BaseScreen.midlet is the counting one,
		// so a tone counted here must go through BaseScreen.midlet. The finally block puts the
		// original back for the other tests.
		BaseScreen.midlet = counter[0];
		try {
			AppState.alertCount = 0;
			AppState.soundOn = true; // sound on
			poll(new AlertPollTask(midlet), "0^2|1.0.0|0|0|1|http://dl.example/app.jad^Message|News|-|2]");
			assertEquals(2, AppState.alertCount);
			assertEquals(1, tones);
			assertTrue(AppState.clearOnUpdate);
			assertEquals("http://dl.example/app.jad", AppState.updateUrl);

			// The number falls from 2 to 1: the count stays at 2 and no tone plays, but
			// clearOnUpdate and updateUrl still follow the new reply.
			poll(new AlertPollTask(midlet), "0^1|1.0.0|0|0|0|http://dl.example/b.jad^Message|News|-|2]");
			assertEquals("a lower number leaves the count", 2, AppState.alertCount);
			assertEquals(1, tones);
			assertFalse(AppState.clearOnUpdate);
			assertEquals("http://dl.example/b.jad", AppState.updateUrl);

			AppState.soundOn = false;
			// The count rises to 3 with sound off, so tones stays at 1.
			poll(new AlertPollTask(midlet), "0^3|1.0.0|0|0|1|u^Message|News|-|2]");
			assertEquals(3, AppState.alertCount);
			assertEquals("no tone with sound off", 1, tones);
		} finally {
			BaseScreen.midlet = midlet;
		}
		assertSame("a message of - shows nothing", home, Emulator.current());
	}

	@Test
	public void messageLineOpensTheMessageBox() throws Exception {
		// A message line with only three fields is ignored and leaves home shown.
		poll("0^0|1.0.0|0|0|1|u^Message|News|-]");
		assertSame("fewer than four fields are ignored", home, Emulator.current());
		poll("0^0|1.0.0|0|0|1|u]");
		assertSame("no message line", home, Emulator.current());

		poll("0^0|1.0.0|0|0|1|u^Notice|Service|Maintenance tonight|2]");
		ProgressScreen box = Emulator.waitFor(ProgressScreen.class, 10000);
		String texts = Emulator.texts(box);
		// The message box shows title, subtitle and message, one per line, in that order.
		assertTrue(texts, texts.startsWith("Notice\nService\nMaintenance tonight\n"));
		Emulator.key(Emulator.FIRE);
		assertSame(home, Emulator.waitFor(HomeScreen.class, 10000));
	}

	@Test
	public void updateIsOfferedOncePerVersionUnlessRefused() throws Exception {
		AppState.offeredVersion = "2.0.0";
		AppState.updateChoice = 2; // never
		// Version 2.0.0 was already offered and refused with never, so nothing opens.
		poll("0^0|2.0.0|1|0|1|u]");
		assertSame(home, Emulator.current());

		AppState.updateChoice = 1; // later: once per poll task, that is once per start
		AlertPollTask task = new AlertPollTask(BaseScreen.midlet);
		// Both polls share one task, so the later choice offers the update on the first poll only.
		poll(task, "0^0|2.0.0|1|0|1|u]");
		Emulator.waitFor(UpdateDialog.class, 10000);
		backHome();
		poll(task, "0^0|2.0.0|1|0|1|u]");
		assertSame(home, Emulator.current());

		AppState.updateChoice = 2;
		// A version other than the refused one is offered again and becomes the new
		// offeredVersion.
		poll("0^0|2.1.0|1|0|1|u]");
		UpdateDialog offer = Emulator.waitFor(UpdateDialog.class, 10000);
		assertEquals("a newer version is offered despite never", "2.1.0", AppState.offeredVersion);
		String texts = Emulator.texts(offer);
		assertTrue(texts, texts.indexOf(Messages.get("TEXT_UPDATE_TEXT_SHOULD")) >= 0 && texts.indexOf(Messages.get("TEXT_UPDATE_NEVER")) >= 0);
		backHome();

		// The fourth field set to 1 makes the offer forced: the forcing text is shown and neither
		// later nor never is offered.
		poll("0^0|2.2.0|1|1|1|u]");
		texts = Emulator.texts(Emulator.waitFor(UpdateDialog.class, 10000));
		assertTrue(texts, texts.indexOf(Messages.get("TEXT_UPDATE_TEXT_FORCE")) >= 0);
		assertFalse("forced: no later, no never", texts.indexOf(Messages.get("TEXT_UPDATE_LATER")) >= 0
				|| texts.indexOf(Messages.get("TEXT_UPDATE_NEVER")) >= 0);
	}

	@Test
	public void blockedAppIsToldOtherErrorsAndBusyConnectionSkipThePoll() throws Exception {
		// An error reply other than the blocking one leaves home shown.
		poll("-105|Server error|Try later|Nothing works|1]");
		assertSame(home, Emulator.current());

		// While requestRunning is true the poll must not reach the server at all, which the
		// unchanged request count proves.
		AppState.requestRunning = true;
		int before = requests;
		poll("0^5|1.0.0|0|0|1|u^Message|News|Hello|2]");
		AppState.requestRunning = false;
		assertEquals("no request while another runs", before, requests);
		assertSame(home, Emulator.current());

		poll("-142|Blocked|Old version|This version can no longer be used|1]");
		String texts = Emulator.texts(Emulator.waitFor(ProgressScreen.class, 10000));
		assertTrue(texts, texts.startsWith("Blocked\nOld version\nThis version can no longer be used\n"));
		assertTrue("OK then ends the app", AppState.isPremium);
		// Resets isPremium so later tests start without it.
		AppState.isPremium = false;
	}
}
