package de.ixmevo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import de.dranorex.gui.ScrollableCanvas;

/**
 * The one canvas the MIDlet shows. It hosts one ScrollableCanvas at a time (setSlide), paints it
 * and passes key, pointer and visibility events on to it. The hosted screen measures and repaints
 * itself through this canvas (ScrollableCanvas.setDisplayHost).
 */
public final class MainCanvas extends Canvas {

	private ScrollableCanvas screen = null;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * A new screen is told it is shown, and the previous one that it is hidden, when this canvas is
	 * on the display; otherwise showNotify/hideNotify of this canvas do that later.
	 */
	public final void setSlide(ScrollableCanvas sc) {
		ScrollableCanvas previous = screen;
		if (sc != null)
			sc.setDisplayHost(this);
		screen = sc;

		if (previous != sc && isShown()) {
			if (previous != null)
				previous.hideNotify();
			if (sc != null)
				sc.showNotify();
		}

		repaint();
	}

	public final ScrollableCanvas getScreen() {
		return screen;
	}

	protected final void paint(Graphics g) {
		ScrollableCanvas sc = screen;
		if (sc == null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		sc.paint(g);
	}

	public final void keyPressed(int keyCode) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.keyReleased(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.keyRepeated(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.pointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.pointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y) {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.pointerDragged(x, y);
	}

	/**
	 * The hosted screen reads the new size from this canvas at its next paint.
	 */
	protected final void sizeChanged(int w, int h) {
		repaint();
	}

	protected final void showNotify() {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.showNotify();
	}

	protected final void hideNotify() {
		ScrollableCanvas sc = screen;
		if (sc != null)
			sc.hideNotify();
	}
}
