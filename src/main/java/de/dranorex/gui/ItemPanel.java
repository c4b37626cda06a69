/*
 * Stacks FocusPanel children vertically and paints them top to bottom, sizing itself from them on
 * each axis given as -1 at construction. With selectable set, the panel acts as a single item.
 * With it cleared, the panel keeps a focus index, hands game and component actions to the focused
 * child, and moves that index on UP and DOWN. addItem and setRowSpacing recompute the size unless
 * clipping is on; setClip sets the size to the clip box. rescale scales the children before the
 * panel, so a recomputed auto size sees their new dimensions.
 */
package de.dranorex.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemPanel extends Widget {

	/**
	 * True makes handleGameAction return 0 and sends component actions to this panel's listener;
	 * false routes both to the child at focusIndex.
	 */
	public boolean selectable = true;

	/**
	 * Set when the constructor gets -1 for that axis; computeWidth and computeHeight then measure
	 * the children instead of returning the stored size.
	 */
	private final boolean autoWidth;
	private final boolean autoHeight;

	private int rowSpacing = -1;

	private final Vector items;
	/**
	 * Index into items of the focused child, starting at 0; when selectable is false,
	 * handleGameAction and onComponentAction need at least one child at this index.
	 */
	private int focusIndex;

	private boolean clip = false;
	private int clipWidth = 0;
	private int clipHeight = 0;

	public int borderStyle = -1;
	public int borderDraw = 0;
	public int borderColor = 0xFFFFFFFF;


	public ItemPanel(int width, int height, int fillColor) {
		super(fillColor);
		this.items = new Vector();
		// Auto axes start at 0 and grow as addItem recomputes them.
		this.autoHeight = height == -1;
		this.autoWidth = width == -1;
		this.setHeight(this.autoHeight ? 0 : height);
		this.setWidth(this.autoWidth ? 0 : width);
		this.setFocusable(true);
	}

	/**
	 * When the panel is not selectable, the key goes to the focused child first; if the child does not
	 * accept it, UP and DOWN move the focus between the children.
	 */
	public final int handleGameAction(int gameAction) {
		if (selectable) {
			return 0;
		} else {
			// Marks the area for repaint before the child runs, since the child or the focus may
			// change.
			repaintArea();
			int result = ((FocusPanel) this.items.elementAt(this.focusIndex)).handleGameAction(gameAction);

			// Bit 2 in the child's result means the child took the key, so the focus stays put and
			// the result is passed up unchanged.
			if ((result&2) > 0) {
				return result;
			}

			// Focus stops at the ends without wrapping: with 3 children and focusIndex 2, DOWN
			// falls through and returns 0 so an outer handler can use the key.
			if (gameAction == Canvas.DOWN && (this.focusIndex < this.items.size() - 1)) {
				this.focusIndex++;
				return 2;
			}

			if (gameAction == Canvas.UP && (this.focusIndex > 0)) {
				this.focusIndex--;
				return 2;
			}

			return 0;
		}
	}

	public void paint(ScrollableCanvas canvas, Graphics g, int x, int y, boolean hasFocus) {
		// Set before anything is drawn so the background, border and children all stay inside the
		// clip box.
		if (this.clip) {
			g.setClip(x, y, this.clipWidth, this.clipHeight);
		}

		super.paint(canvas, g, x, y, hasFocus);

		if (selectable && hasFocus) {
			if (this.borderColor != 0xFFFFFFFF) {
				if (this.borderDraw == 0) {
					super.paint(canvas, g, x, y, hasFocus);
				}
			}
		} else if (this.borderStyle != 0xFFFFFFFF) {
			// borderStyle starts at -1, the same int as 0xFFFFFFFF, so this outline is drawn only
			// after borderStyle has been changed.
			if (this.borderDraw == 0) {
				g.setColor(this.borderColor);
				g.drawRect(x, y, this.computeWidth() - 1, this.getHeight() - 1);
			}
		}

		if (this.clip) {
			// The previous color is saved and restored around the black line along the bottom edge
			// of the clip box.
			int color = g.getColor();
			g.setColor(0, 0, 0);
			g.drawLine(x, y + this.clipHeight - 1, x + this.clipWidth - 1, y + this.clipHeight - 1);
			g.setColor(color);
		}

		FocusPanel subElement = null;

		for (int i=0; i<this.items.size(); i++) {
			subElement = (FocusPanel) this.items.elementAt(i);
			// Only the child at focusIndex is told it has focus, and only while this panel is
			// focusable and focused.
			subElement.paint(canvas, g, x + subElement.getMarginX(), y + subElement.getMarginY(), this.isFocusable() && hasFocus && i == this.focusIndex);
			// Same step as computeHeight: a child of height 20 with marginY 4 moves y by 24 when
			// rowSpacing is -1, or by 22 when rowSpacing is 2.
			y +=  this.rowSpacing == -1 ? subElement.getHeight() + subElement.getMarginY() : subElement.getHeight() + this.rowSpacing;
		}
	}

	public final void addItem(FocusPanel element) {
		this.items.addElement(element);
		// While clipping, the size stays at the clip box, so adding a child does not change it.
		if (!this.clip) {
			this.setHeight(this.computeHeight());
			this.setWidth(this.computeWidth());
		}
	}

	/**
	 * Fixed gap below each child; -1 uses each child's marginY instead.
	 */
	public final void setRowSpacing(int spacing) {
		this.rowSpacing = spacing;
		if (!this.clip) {
			this.setHeight(this.computeHeight());
		}
	}

	public final void setClip(boolean clip, int width, int height) {
		// The size is set to the box even when clip is false; only while clip is true do addItem
		// and setRowSpacing leave the size alone.
		this.clip = clip;
		this.clipWidth = width;
		this.clipHeight = height;
		this.setWidth(this.clipWidth);
		this.setHeight(this.clipHeight);
	}

	/**
	 * A fixed-height panel keeps its stored height. Example with auto height: two children of
	 * height 20, marginY 4 and rowSpacing -1 give 24 + 24 + 2 = 50.
	 */
	private int computeHeight() {
		if (!this.autoHeight) {
			return this.getHeight();
		}
		int result = 0;
		FocusPanel subElement = null;
		for (int i=0; i<this.items.size(); i++) {
			subElement = (FocusPanel) this.items.elementAt(i);
			if (subElement != null) {
				// The same step as paint takes.
				result += this.rowSpacing == -1 ? subElement.getHeight() + subElement.getMarginY() : subElement.getHeight() + this.rowSpacing;
			}
		}
		return result + 2;
	}

	/**
	 * Widest child plus its marginX: children 60 wide with marginX 2 and 70 wide with marginX 0
	 * give 70.
	 */
	private int computeWidth() {
		if (!this.autoWidth) {
			return this.getWidth();
		}
		int result = 0;
		FocusPanel subElement = null;
		for (int i=0; i<this.items.size(); i++) {
			subElement = (FocusPanel) this.items.elementAt(i);
			if (subElement != null) {
				result = Math.max(result, subElement.getWidth() + subElement.getMarginX());
			}
		}
		return result;
	}

	public final void onComponentAction(Widget comp) {
		// A selectable panel reports to its own listener, if one is set; otherwise the focused
		// child gets the action, with itself as the component.
		if (this.selectable) {
			if (this.hasListener()) {
				super.onComponentAction(comp);
			}
			return;
		}
		((FocusPanel) this.items.elementAt(this.focusIndex)).onComponentAction((Widget) this.items.elementAt(this.focusIndex));
	}

	public void rescale(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		Widget p;
		if (this.items != null && this.items.size() > 0) {
			// Children are rescaled first so that computeHeight and computeWidth below measure
			// their new sizes.
			for (int i=0; i<this.items.size(); i++) {
				if ((p = (Widget) this.items.elementAt(i)) != null) {
					p.rescale(sourceWidth, sourceHeight, targetWidth, targetHeight);
				}
			}
		}

		// The product and quotient are int arithmetic, so the value is already truncated: target
		// 240, width 100 and source 176 give 24000 / 176 = 136. Both source sizes must be
		// non-zero.
		int width = (int) Math.floor(targetWidth * this.getWidth() / sourceWidth);
		int height = (int) Math.floor(targetHeight * this.getHeight() / sourceHeight);

		if (!this.clip) {
			this.setHeight(this.autoHeight ? this.computeHeight() : height);
			this.setWidth(this.autoWidth ? this.computeWidth() : width);
		} else {
			// In clip mode only the width scales; clipHeight and the height stay as they were.
			this.clipWidth = (int) Math.floor(this.clipWidth * targetWidth / sourceWidth);
			this.setWidth(this.clipWidth);
		}   
	}
}
