package de.ixmevo;

import javax.microedition.lcdui.Command;

import de.dranorex.event.ComponentActionListener;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;

/**
 * A temporary screen that forwards component actions to its listener
 * and switches back to {@link #returnScreen} on the right soft key.
 */
public final class ReturnableScreen extends ScrollableCanvas implements ComponentActionListener {

	public ScrollableCanvas returnScreen;
	
	private ComponentActionListener listener;

	/**
	 * Sets the listener that component actions are forwarded to.
	 */
	public final void setListener(ComponentActionListener listener) {
		this.listener = listener;
	}

	public final void removeCommand(Command command) {
		// commands are ignored on this screen
	}

    /**
     * Forwards the action to the listener, if one is set.
     */
	public final void onComponentAction(Widget c) {
		
		if(listener != null) {
			listener.onComponentAction(c);
		}
	}
	
	/**
	 * Handles return navigation on the temporary screen.
	 */
	public final void keyPressed(int keyCode) {
		
		if(keyCode == AppState.leftSoftKey) {
			// Not returned from, so the left soft key is also passed to the default handler.
			handleKey(-1, FIRE);
		}
		
		// Switches back without calling the default handler.
		if(keyCode == AppState.rightSoftKey) {
			display.setCurrent(returnScreen);
			return;
		}
		
		super.keyPressed(keyCode);
	}
	
	/**
	 * Left empty so key releases never reach the base handler.
	 */
	public final void keyReleased(int keyCode) {
    }
	
}
