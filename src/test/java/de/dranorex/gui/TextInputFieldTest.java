/*
 * Drives TextInputField directly through handleKeyPress. Each key is followed by clearPendingKey
 * to model a quick release. The tests cover multi-tap cycling, the commit timeout for a released
 * key and a held one, caret movement with insertion and deletion at the caret, cutting text to the
 * maximum length on paint, and the separator and decimal rules of field(5). Only the emulator's
 * fonts are needed, and no screen.
 */
package de.dranorex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixmevo.Emulator;
import de.ixmevo.misc.AppState;

/** Keypad text entry: multi-tap character tables, the commit timeout, editing at the cursor, decimal mode. */
public class TextInputFieldTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		// fonts need MicroEmulator's device
		Emulator.start();
	}

	private static TextInputField field(int mode) {
		// Every field starts in MODE_LOWER; the second mode comes from the caller, 0 for letters
		// and 5 for the decimal tests.
		TextInputField f = new TextInputField(TextInputField.MODE_LOWER, mode, 200, -1);
		f.setFocusable(true);
		return f;
	}

	/** Presses and releases keypad keys quickly, as a user types. */
	private static void type(TextInputField f, String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// The key character is passed as the key code and 0 as the game action, as a keypad
			// digit arrives.
			f.handleKeyPress(keys.charAt(i), 0);
			f.clearPendingKey();
		}
	}

	@Test
	public void repeatedPressesCycleTheKeysCharacters() {
		TextInputField f = field(0);
		// Keys reach the field only after setActive(true); before that handleKeyPress returns
		// false and the text stays empty.
		assertFalse("an inactive field takes no keys", f.handleKeyPress('2', 0));
		f.setActive(true);
		type(f, "222");
		assertEquals("c", f.getText());
		type(f, "3");
		assertEquals("another key starts a new character", "cd", f.getText());
		type(f, "55555");
		assertEquals("j k l 5 and round to j", "cdj", f.getText());
		// After #, key 2 starts again at its first character, now as a capital.
		type(f, "#2");
		assertEquals("# switches to capitals", "cdjA", f.getText());
		type(f, "0");
		assertEquals("cdjA ", f.getText());
	}

	@Test
	public void timeoutCommitsThePendingCharacter() throws Exception {
		TextInputField released = field(0);
		TextInputField held = field(0);
		released.setActive(true);
		held.setActive(true);
		type(released, "2");
		// This key is never released, so it stays pending across the sleep.
		held.handleKeyPress('2', 0);
		// 1.5 s is longer than the commit timeout, so the released a is committed and the held key
		// turns into its digit on its own.
		Thread.sleep(1500);
		type(released, "2");
		assertEquals("after the timeout the same key starts a new character", "aa", released.getText());
		assertEquals("a key held past the timeout gives its digit", "2", held.getText());
	}

	@Test
	public void clearDeletesBeforeTheCursorWhichMovesWithLeftAndRight() {
		TextInputField f = field(0);
		f.setActive(true);
		f.setText("xyz");
		// With the whole text selected, the next character replaces it instead of being added.
		f.setSelected(true);
		type(f, "3");
		assertEquals("typing replaces selected text", "d", f.getText());
		// The caret moves on the game action; the key code is carried only alongside it.
		f.handleKeyPress(-3, Canvas.LEFT);
		type(f, "3");
		assertEquals("a cursor move ends the pending character", "dd", f.getText());
		f.setText("ac");
		// Worked example: "ac" with the caret at 2; Left puts it at 1, and 22 inserts b there,
		// giving "abc" with the caret at 2.
		f.handleKeyPress(-3, Canvas.LEFT);
		assertEquals(1, f.getCaretPosition());
		type(f, "22");
		assertEquals("typed at the cursor", "abc", f.getText());
		assertEquals(2, f.getCaretPosition());
		f.handleKeyPress(-4, Canvas.RIGHT);
		f.handleKeyPress(-4, Canvas.RIGHT);
		assertEquals("not past the end", 3, f.getCaretPosition());
		// The fire key deletes the character before the caret: with the caret at 3, "abc" becomes
		// "ab".
		f.handleKeyPress(AppState.fireKey, 0);
		assertEquals("ab", f.getText());
		for (int i = 0; i < 3; i++)
			f.handleKeyPress(-3, Canvas.LEFT);
		assertEquals("not before the start", 0, f.getCaretPosition());
		f.handleKeyPress(AppState.fireKey, 0);
		assertEquals("nothing before the cursor to clear", "ab", f.getText());
	}

	@Test
	public void textBeyondTheMaximumIsCutWithTheCaretAtItsEnd() {
		TextInputField f = field(0);
		f.setMaxLength(5);
		f.setText("abcdefg");
		// The cut to five characters is checked after a paint, with the caret moved to the new
		// end; the first argument may be null.
		f.paint(null, Image.createImage(240, 40).getGraphics(), 0, 0, false);
		assertEquals("abcde", f.getText());
		assertEquals(5, f.getCaretPosition());
	}

	@Test
	public void decimalModeTakesDigitsAndOneSeparatorWithTwoDecimals() {
		TextInputField f = field(5);
		assertTrue(f.isFocusable());
		f.setActive(true);
		// Mode 5 alone gives no separator, because setDecimalEnabled has not been called.
		type(f, "*");
		assertEquals("focusable alone does not allow a separator", "", f.getText());
		type(f, "12");
		assertEquals("digits go in as they are", "12", f.getText());

		TextInputField d = field(5);
		d.setDecimalEnabled(true);
		d.setActive(true);
		// A separator typed first gets a leading zero.
		type(d, "*");
		assertEquals("0.", d.getText());
		// From "0.": 1 is added, # is ignored, 2 makes two decimals, and 3 and the second
		// separator are refused.
		type(d, "1#23*");
		assertEquals("no #, at most two decimals, one separator", "0.12", d.getText());
	}
}
