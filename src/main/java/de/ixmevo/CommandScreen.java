/*
 * Prints each pressed button's text and tab order, then passes the action to commandListener when
 * one is set; the right soft key shows parentScreen instead.
 */
package de.ixmevo;

import javax.microedition.lcdui.Command;

import de.dranorex.event.ComponentActionListener;
import de.dranorex.gui.Widget;
import de.dranorex.gui.ImageButton;
import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

public class CommandScreen extends ScrollableCanvas implements ComponentActionListener {

	private static CommandScreen instance = null;

	public ScrollableCanvas parentScreen;

	public ComponentActionListener commandListener;

	public void removeCommand(Command c) {
	}

	public void onComponentAction(Widget item) {
		// Any item that is not an ImageButton makes this cast throw.
		System.out.println(((ImageButton) item).getText()); 

		System.out.println("command item pressed:" + item.getTabOrder());

		if (commandListener != null) commandListener.onComponentAction(item);
	}

	public void keyPressed(int key) {

		if (key == AppState.leftSoftKey)
			handleKey(-1, 8);

		// The left soft key is not excluded here, so after handleKey it also reaches
		// super.keyPressed.
		if (key == AppState.rightSoftKey) ScrollableCanvas.display.setCurrent(parentScreen);
		else super.keyPressed(key);

	}

	public void keyReleased(int key) {

	}
}
