package de.ixmevo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Closes the MIDlet when the start-up error alert is dismissed.
 */
public class InitFailureListener implements CommandListener {
    private EbayMain midlet;

    public InitFailureListener(EbayMain midlet) {
        this.midlet = midlet;
    }

    public void commandAction(Command c, Displayable d) {
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }
}
