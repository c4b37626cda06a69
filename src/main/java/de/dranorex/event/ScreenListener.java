package de.dranorex.event;

import de.dranorex.gui.TextInputField;

/**
 * Interface for Screen events
 */
public interface ScreenListener {
	/**
	 * Screen callbacks pass the text input field involved; onRefresh takes none.
	 */
	public void onScreenEnter(TextInputField input);
	public void onScreenLeave(TextInputField input);
	public void onScreenChange(TextInputField input);
	public void onRefresh();
}
