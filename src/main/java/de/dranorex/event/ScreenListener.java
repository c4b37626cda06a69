package de.dranorex.event;

import de.dranorex.gui.TextInputField;

/**
 * Receives the events of a text input field.
 */
public interface ScreenListener {
	/*
	 * Screen callbacks pass the text input field involved; onRefresh takes none.
	 */
	/** The text of the field changed. */
	public void onScreenEnter(TextInputField input);
	/** The field was activated. */
	public void onScreenLeave(TextInputField input);
	/** The caret moved. */
	public void onScreenChange(TextInputField input);
	/** The field was deactivated. */
	public void onRefresh();
}
