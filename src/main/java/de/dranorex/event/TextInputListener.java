package de.dranorex.event;

import de.dranorex.gui.TextInputField;

/**
 * Receives the events of a text input field.
 */
public interface TextInputListener {
	/*
	 * The callbacks pass the text input field involved; onInputDeactivated takes none.
	 */
	/** The text of the field changed. */
	public void onTextChanged(TextInputField input);
	/** The field was activated. */
	public void onInputActivated(TextInputField input);
	/** The caret moved. */
	public void onCaretMoved(TextInputField input);
	/** The field was deactivated. */
	public void onInputDeactivated();
}
