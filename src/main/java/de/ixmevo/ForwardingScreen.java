package de.ixmevo;

import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextInputField;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;

/**
 * Modal dialog drawn as a panel over the ItemScreen that opened it (fullLayout). The opening
 * screen stays the delegate: it is painted as the backdrop, and it receives the soft keys, so its
 * key handling decides when the dialog closes.
 */
public final class ForwardingScreen extends ScrollableCanvas {

	/**
	 * The screen below the dialog. ScrollableCanvas paints it first and hands it touches on its
	 * bottom bar.
	 */
	public ScrollableCanvas delegate;

	/**
	 * Panel height in px; 0 or less gives 70% of the screen height. Callers set it to the content
	 * height plus the bottom bar once the items are added.
	 */
	public int panelHeight = 0;

	/**
	 * When set, every key that the focused input field does not take goes to the delegate, not
	 * only the soft keys, and the dialog does not move its own focus.
	 */
	public boolean forwardAll = false;

	/**
	 * viewWidth is known after construction, so callers can size the dialog items by it.
	 */
	public ForwardingScreen(ItemScreen owner, int bgcolor) {
		super(bgcolor);
		delegate = owner;
		// Measured on the owner's host canvas, where the dialog will be shown.
		setDisplayHost(owner.getDisplayHost());
		setFullLayout(true);
	}

	/**
	 * Typing goes to the input field focused in the dialog. The soft keys go to the delegate;
	 * the remaining keys move the dialog's focus or, with forwardAll, go to the delegate too.
	 */
	public final void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Throwable t) {
		}

		if (keyCode == AppState.leftSoftKey || keyCode == AppState.rightSoftKey) {
			delegate.keyPressed(keyCode);
			repaintCanvas();
			return;
		}

		TextInputField input = getFocusedInput();
		if (input != null && input.handleKeyPress(keyCode, action)) {
			repaintCanvas();
			return;
		}

		if (forwardAll) {
			delegate.keyPressed(keyCode);
			repaintCanvas();
			return;
		}

		super.keyPressed(keyCode);
	}

	/**
	 * A released key ends the focused field's pending press, as the search screens do; otherwise
	 * the multi-tap timeout takes the key as held and puts its digit in place of the letter.
	 */
	public final void keyReleased(int keyCode) {
		TextInputField input = getFocusedInput();
		if (input != null)
			input.clearPendingKey();
		super.keyReleased(keyCode);
	}

	/**
	 * The focused item itself, or the focused child of a focused row; null if neither is an
	 * input field.
	 */
	private TextInputField getFocusedInput() {
		Widget item = focusedItem;
		if (item instanceof FocusPanel)
			item = ((FocusPanel) item).getFocused();
		if (item instanceof TextInputField)
			return (TextInputField) item;
		return null;
	}
}
