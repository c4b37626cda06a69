/*
 * Relays SCREEN-type commands to the canvas as soft-key presses, reusing its key handling:
 * priority 1 becomes the right soft key, priority 2 the left.
 */
package de.ixmevo;

import de.ixmevo.misc.AppState;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandForwarder implements CommandListener {
	private MainCanvas target = null;

	public CommandForwarder(MainCanvas canvas) {
		target = canvas;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (target == null)
			return;

		if (command.getCommandType() != Command.SCREEN)
			return;

		// Any other priority is ignored.
		switch (command.getPriority()) {
		case 1:
			target.keyPressed(AppState.rightSoftKey);
			break;
		case 2:
			target.keyPressed(AppState.leftSoftKey);
			break;
		}
	}
}
