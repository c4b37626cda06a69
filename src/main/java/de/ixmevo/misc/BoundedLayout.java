package de.ixmevo.misc;

import de.dranorex.gui.ItemPanel;

/**
 * The item with a specified bounds.
 */
public final class BoundedLayout extends ItemPanel {

    /**
     * Standard constructor.
     *
     * @param width The desired width of a bounding box.
     * @param height The desired height of a bounding box.
     * @param rgb The background color of the item's area.
     */
    public BoundedLayout(final int width, final int height, final int rgb) {
        super(width, height, rgb);
        setTabOrder(2000);
    }
}
