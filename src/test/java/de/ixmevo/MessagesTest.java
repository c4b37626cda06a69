/*
 * Checks that Messages loads a locale, falls back to en_GB texts and returns unknown keys
 * unchanged. The second test collects every key the main sources ask for by scanning them as text,
 * adds the title, subtitle and message keys of each error code, then requires both resource files
 * to hold all of them.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import de.ixmevo.misc.ServiceException;

/** The texts per locale with the en_GB fallback, and every key the code asks for in both resources. */
public class MessagesTest {

	@Test
	public void localeLoadsAndFallsBackToEnGb() {
		Messages.set("de_DE");
		assertEquals("Endet", Messages.get("TEXT_ENDS"));
		// A failed load keeps the texts loaded before, while set with an unknown locale gives the
		// English ones.
		assertFalse(Messages.loadLocale("fr_FR"));
		assertEquals("Endet", Messages.get("TEXT_ENDS"));
		Messages.set("fr_FR");
		assertEquals("Ends", Messages.get("TEXT_ENDS"));
		assertTrue(Messages.loadLocale("de-de"));
		assertEquals("Endet", Messages.get("TEXT_ENDS"));
		assertEquals("NO_SUCH_KEY", Messages.get("NO_SUCH_KEY"));
		assertEquals("", Messages.get(null));
	}

	@Test
	public void everyKeyTheCodeAsksForExistsInBothLocales() throws Exception {
		TreeSet<String> keys = new TreeSet<>();
		// literals that are a whole argument of Messages.get(...) or a branch of a ?: in it
		Pattern literal = Pattern.compile("(?<=[(?:]\\s{0,20})\"([A-Za-z0-9_]+)\"(?=\\s*[):])");
		Pattern codes = Pattern.compile("(?:ServiceException\\(|getCode\\(\\)\\s*==\\s*)(-\\d+)");
		List<Path> files = new ArrayList<>();
		try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
		}
		for (Path f : files) {
			String src = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
			// Searching on from at + 1 finds each call once.
			for (int at = src.indexOf("Messages.get("); at >= 0; at = src.indexOf("Messages.get(", at + 1)) {
				Matcher m = literal.matcher(argument(src, at + "Messages.get".length()));
				while (m.find())
					keys.add(m.group(1));
			}
			Matcher m = codes.matcher(src);
			while (m.find())
				errorKeys(keys, Integer.parseInt(m.group(1)));
		}
		for (Field f : ServiceException.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
				errorKeys(keys, f.getInt(null));
		// A scan that finds nothing, such as from the wrong working directory, fails here instead
		// of passing.
		assertTrue(keys.size() > 300);
		for (String locale : new String[] {"en_GB", "de_DE"}) {
			assertTrue(new File("src/main/resources/messages/" + locale + ".txt").isFile());
			assertTrue(Messages.loadLocale(locale));
			List<String> missing = new ArrayList<>();
			for (String k : keys)
				if (Messages.get(k).equals(k))
					missing.add(k);
			assertEquals(locale + " lacks " + missing, 0, missing.size());
		}
	}

	private static void errorKeys(TreeSet<String> keys, int code) {
		// Error code -5 gives 6_TITLE, 6_SUBTITLE and 6_MESSAGE.
		keys.add((-code + 1) + "_TITLE");
		keys.add((-code + 1) + "_SUBTITLE");
		keys.add((-code + 1) + "_MESSAGE");
	}

	/** The text from the '(' at open to its matching ')', string literals skipped over. */
	private static String argument(String src, int open) {
		int depth = 0;
		for (int i = open; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '"') {
				for (i++; src.charAt(i) != '"'; i++)
					if (src.charAt(i) == '\\')
						i++;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return src.substring(open, i + 1);
			}
		}
		// Without a matching ')' the argument is empty, so no keys come from that call.
		return "";
	}
}
