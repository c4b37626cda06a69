package de.ixmevo;

import javax.microedition.lcdui.Command;

import de.dranorex.event.ItemListener;
import de.dranorex.gui.Component;
import de.dranorex.gui.MenuItem;
import de.dranorex.gui.ScreenCanvas;
import de.ixmevo.misc.Client;

/**
 * Forwards item selections to commandListener when one is set. The right soft key returns the
 * display to parentScreen.
 */
public class CommandScreen extends ScreenCanvas implements ItemListener {

	private static CommandScreen instance = null;

	public ScreenCanvas parentScreen;

	private ItemListener commandListener;

	public void removeCommand(Command c) {
	}

	public void onItemSelected(Component item) {
		System.out.println(((MenuItem) item).getText()); 

		System.out.println("command item pressed:" + item.getId());

		if (commandListener != null) commandListener.onItemSelected(item);
	}

	public void keyPressed(int key) {

		// The left soft key moves focus and is then also passed to the default handler.
		if (key == Client.leftSoftKey)
			moveFocus(-1, 8);

		if (key == Client.rightSoftKey) ScreenCanvas.lcdDisplay.setCurrent(parentScreen);
		else super.keyPressed(key);

	}

	public void keyReleased(int key) {

	}
}
