/*
 * Checks that Codec.encode and HttpRequest.encode percent-encode the UTF-8 bytes of a value in
 * uppercase hex, pass letters, digits and -_.* through, and keep empty as empty and null as null.
 */
package de.ixmevo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Form encoding of request values and of the encrypted ep field. */
public class CodecTest {

	@Test
	public void encodesUtf8BytesKeepingOnlyUnreservedCharacters() {
		assertEquals("Az09-_.*", Codec.encode("Az09-_.*"));
		assertEquals("a%20b%26c%3Dd%2Be%2Ff%3F%25", Codec.encode("a b&c=d+e/f?%"));
		assertEquals("Gr%C3%B6%C3%9Fe%E2%82%AC", Codec.encode("Größe€"));
		assertEquals("%0D%0A", HttpRequest.encode("\r\n"));
		assertEquals("", Codec.encode(""));
		assertNull(HttpRequest.encode(null));
	}
}
