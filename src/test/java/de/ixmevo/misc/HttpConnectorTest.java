package de.ixmevo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import de.ixmevo.Emulator;
import de.ixmevo.SettingsScreen;

/** Requests of the second client part through MicroEmulator's Connector to a local server. */
public class HttpConnectorTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitFor(SettingsScreen.class, 20000);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "0]".getBytes("UTF-8");
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@Test
	public void statusOtherThan200IsReportedAs105() throws Throwable {
		HttpConnector c = new HttpConnector("http://127.0.0.1:" + server.getAddress().getPort() + "/x.do", false);
		c.encrypt = false;
		try {
			c.connect();
			fail("HTTP 500");
		} catch (ServiceException e) {
			assertEquals(-105, e.getCode());
		}
	}
}
