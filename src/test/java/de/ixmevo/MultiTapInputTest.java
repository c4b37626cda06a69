package de.ixmevo;

import org.junit.Test;

/** Masking the typed text of a keypad input. */
public class MultiTapInputTest {

	@Test
	public void maskTextWithoutTargetDoesNothing() {
		new MultiTapInput(null).maskText();
	}
}
