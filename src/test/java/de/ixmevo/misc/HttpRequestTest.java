package de.ixmevo.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.ixmevo.Emulator;
import de.ixmevo.Messages;
import de.ixmevo.SettingsScreen;

/**
 * Requests through MicroEmulator's Connector to the backend stand-in: framing of the reply, error
 * statuses, and the RSA encryption of the query read back with the stand-in's private key (the
 * MIDlet runs so that the JAD's rsa-modulus is the key).
 */
public class HttpRequestTest {

	private static final String BASE = "http://de.backend.example/jb/01/";

	/** Sends framings the stand-in never produces (empty records, no ']', HTTP errors). */
	private static HttpServer wire;
	/**
	 * Set on the test thread and read on the server's handler thread, hence volatile.
	 */
	private static volatile String wireBody;
	private static volatile int wireStatus;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
		// Port 0 takes a free port, which wire reads back through getAddress.
		wire = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wire.createContext("/", ex -> {
			byte[] b = wireBody.getBytes("UTF-8");
			ex.sendResponseHeaders(wireStatus, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		wire.start();
	}

	private static String[] send(String url) throws Throwable {
		HttpRequest r = new HttpRequest(url, true);
		r.connect();
		return r.readResponse();
	}

	private static String[] wire(int status, String body) throws Throwable {
		wireStatus = status;
		wireBody = body;
		return send("http://127.0.0.1:" + wire.getAddress().getPort() + "/x.do?a=1");
	}

	private static ServiceException failure(String url) throws Throwable {
		try {
			send(url);
		} catch (ServiceException e) {
			return e;
		}
		fail("no ServiceException for " + url);
		return null;
	}

	@Test
	public void recordsAfterTheStatusRecordAreReturned() throws Throwable {
		String[] reg = send(BASE + "startup.do?partnerid=212&platform=-23015&distributionid=1&language=de-de&bandwidth=1");
		// Two records follow the status: a numeric app id and the poll interval, 600.
		assertEquals(2, reg.length);
		assertTrue(reg[0].matches("[0-9]+"));
		assertEquals("600", reg[1]);

		// the stand-in read the encrypted language; the UTF-8 text comes back whole
		String[] text = send(BASE + "gettext.do?language=de-de&text=0&helptype=normal");
		assertArrayEquals(new String[] {"1", "Wählen Sie Erste Schritte für eine Einführung oder eine der Listen mit beliebten Suchen."},
				HttpRequest.split(text[1], '|'));
	}

	@Test
	public void wireFramingEmptyRecordsAndEnd() throws Throwable {
		// Records split on '^' and end at ']': the status record "0|ok" is dropped, the empty
		// record of "^^" is skipped, "a||b|" and " |c" are kept whole, and "^after" behind the end
		// mark is ignored.
		assertArrayEquals(new String[] {"a||b|", " |c"}, wire(200, "0|ok^^a||b|^ |c]^after"));
		// With no record after the status the result is null, with or without an empty record.
		assertNull(wire(200, "0]"));
		assertNull(wire(200, "0^]"));
		try {
			// A reply that never reaches ']' counts as an I/O failure.
			wire(200, "0^a|b");
			fail("no end mark");
		} catch (ServiceException e) {
			assertEquals(ServiceException.IO, e.getCode());
		}
		try {
			wire(500, "0]");
			fail("HTTP 500");
		} catch (ServiceException e) {
			assertEquals(ServiceException.SERVER, e.getCode());
		}
		// the second client part's connector keeps its own code (-105) for the same answer
		HttpConnector c = new HttpConnector("http://127.0.0.1:" + wire.getAddress().getPort() + "/x.do", false);
		c.encrypt = false;
		try {
			c.connect();
			fail("HTTP 500");
		} catch (ServiceException e) {
			assertEquals(-105, e.getCode());
		}
	}

	@Test
	public void fieldsSplitOnBarWithEmptyFieldsAsBlank() {
		// By the cases: "a||b" loses its empty field, "a|||b" keeps one blank for its two, a
		// leading empty field becomes " ", a trailing bar adds none, and "" gives null.
		assertArrayEquals(new String[] {"a", "b"}, HttpRequest.split("a||b", '|'));
		assertArrayEquals(new String[] {" ", "a"}, HttpRequest.split("|a", '|'));
		assertArrayEquals(new String[] {"a", " ", "b"}, HttpRequest.split("a|||b", '|'));
		assertArrayEquals(new String[] {"a"}, HttpRequest.split("a|", '|'));
		assertNull(HttpRequest.split("", '|'));
	}

	@Test
	public void errorStatusCarriesServerTextsElseMessageKeys() throws Throwable {
		ServiceException e = failure(BASE + "getPopularKeywords.do?appid=0&limit=15");
		assertEquals(-142, e.getCode());
		assertEquals("Unknown application", e.getTitle());
		assertEquals("This app id is not registered", e.getSubtitle());
		assertEquals("Please reset the application and register again", e.getMessage());
		assertEquals(1, e.getSeverity());

		// the stand-in answers a second watch of the same item with the bare status "-143]"
		String appId = send(BASE + "startup.do?partnerid=212&platform=-23015&distributionid=1&language=en-gb&bandwidth=1")[0];
		String watch = BASE + "addtowatchlist.do?appid=" + appId + "&itemid=110000000001&pin=0&username=0&password=0";
		// The first watch succeeds with no records, hence null; the second repeats it.
		assertNull(send(watch));
		e = failure(watch);
		assertEquals(-143, e.getCode());
		assertEquals(Messages.get("144_TITLE"), e.getTitle());
		assertEquals(Messages.get("144_SUBTITLE"), e.getSubtitle());
		assertEquals(Messages.get("144_MESSAGE"), e.getMessage());
		assertTrue(!"144_TITLE".equals(e.getTitle()));

		assertEquals(Messages.get("102_MESSAGE"), new ServiceException(ServiceException.IO).getMessage());
	}

	@Test
	public void encryptedQueryReadsBackWithThePrivateKey() throws Exception {
		String query = "appid=4711&query=" + Codec.encode("Größe 42 & rot/grün") + "&minprice=1.50&maxprice=0&page=1&limit=15";
		String ep = RsaEncoder.encrypt(query);
		// Over 100 bytes of ASCII query need at least three 50-byte blocks, so more than one block
		// is read back.
		assertTrue("several 50-byte blocks", query.length() > 100);
		// ep is form-encoded as HttpRequest sends it and decoded again, so the Base64 must survive
		// its '+', '/' and '=' escapes.
		String plain = decrypt(URLDecoder.decode(HttpRequest.encode(ep), "UTF-8"));
		assertEquals(query, plain);
		assertEquals("Größe 42 & rot/grün", URLDecoder.decode(plain.split("&")[1].substring(6), "UTF-8"));
	}

	/** The stand-in's decryption: Base64 of [unsigned length byte][raw RSA block]... */
	private static String decrypt(String ep) throws Exception {
		Properties key = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/data/backend.key")) {
			key.load(in);
		}
		BigInteger n = new BigInteger(key.getProperty("n"), 16), d = new BigInteger(key.getProperty("d"), 16);
		byte[] data = Base64.getMimeDecoder().decode(ep);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length;) {
			// Masked to 0-255, so a length byte of 0x80 reads as 128, not -128.
			int len = data[i++] & 0xFF;
			byte[] plain = new BigInteger(1, Arrays.copyOfRange(data, i, i + len)).modPow(d, n).toByteArray();
			i += len;
			// toByteArray puts a zero sign byte ahead of a value whose top bit is set; that byte
			// is not part of the text.
			int skip = plain[0] == 0 ? 1 : 0;
			out.write(plain, skip, plain.length - skip);
		}
		return out.toString("ISO-8859-1");
	}
}
