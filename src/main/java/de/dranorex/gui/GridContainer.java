package de.dranorex.gui;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container class for 2D bundles of the widgets with scrolling support.
 *
 */
public final class GridContainer extends Widget {
	/**
	 * Count of the rows
	 */
	private int rows = 0;

	/**
	 * Count of the columns
	 */
	private int columns = 0;

	/**
	 * Spacing between two cells. (Top, Bottom, Left, Right)
	 */
	private int spacing = 2;

	/**
	 * Cells in an hashtable
	 */
	private Hashtable cells = null;

	/**
	 * Count of the cells
	 */
	private int cellCount = 0;

	/**
	 * Current position of cursor if grid is focuseable
	 */
	private CellIndex cursor = null;

	/**
	 * Current scroll offset Y
	 */
	private int scrollY = 0;

	/**
	 * Current scroll offset X
	 */
	private int scrollX = 0;

	/**
	 * Total Height of the container contents.
	 */
	private int contentHeight = 0;

	/**
	 * Total Width of the container contents
	 */
	private int contentWidth = 0;

	/**
	 * Vertical scroll bar length
	 */
	private int vScrollLength = 0;

	/**
	 * Horizontal scroll bar length
	 */
	private int hScrollLength = 0;

	/**
	 * Align of the vertical scroll bar
	 */
	private int vBarAlign = Graphics.RIGHT;

	/**
	 * Align of the horizontal scroll bar
	 */
	private int hBarAlign = Graphics.BOTTOM;

	/**
	 * Color of the scroll bar
	 */
	private int scrollColor = 0x808080;

	/**
	 * Creates a grid with the given number of columns and rows
	 */
	public GridContainer(int columns, int rows) {
		super(-1);

		this.cells = new Hashtable();
		// The cursor starts on the first cell.
		this.cursor = new CellIndex();
		this.cursor.row = 0;
		this.cursor.column = 0;

		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Adds a cell to the grid
	 */
	public final void addCell(Widget cell) {
		// Cells are dropped when the grid has no rows or columns, or is full: a 3x2 grid takes six
		// cells and ignores the seventh.
		if (rows == 0 || columns == 0 || cells == null)
			return;

		/* Reached the end of the grid? */
		if(cellCount + 1 > rows*columns)
			return;

		// The field named row holds the horizontal position and column holds the vertical one;
		// paint and the cursor code use the same convention.
		CellIndex index = new CellIndex();
		// Cells fill row by row: with 3 columns the fifth cell (cellCount 4) gets row 1, column 1.
		index.row = cellCount % columns;
		index.column = cellCount / columns;

		// Lookups build a fresh CellIndex, so they depend on CellIndex comparing by value.
		cells.put(index, cell);
		cellCount += 1;

		updateScrollBars();
	}

	/**
	 * paints the grid
	 */
	public final void paint(ScrollableCanvas screen, Graphics g, int x, int y, boolean focused) {

		super.paint(screen, g, x, y, focused);

		if (rows == 0 || columns == 0 || cellCount == 0 || cells == null)
			return;

		int clipX;
		int clipY;

		clipX = g.getClipX();
		clipY = g.getClipY();

		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Drawing is clipped to the grid's bounds, and the caller's clip is restored at the end.
		g.setClip(x, y, getWidth(), getHeight());

		// Scroll offsets are zero or negative when scrolled, shifting content up or left.
		int cellY = y + spacing + scrollY;
		int cellX = x + spacing + scrollX;

		CellIndex index = new CellIndex();

		for(int rowIndex = 0; rowIndex < rows; rowIndex++) {
			int rowHeight = 0;

			for(int columnIndex = 0; columnIndex < columns; columnIndex++) {
				index.row = columnIndex;
				index.column = rowIndex;

				Widget cell = (Widget)cells.get(index);

				if(cell != null) {
					cell.paint(screen, g, cellX, cellY, (index.equals(cursor) && cell.isFocusable()));

					// Cells are placed by the summed widths of earlier cells, so columns need not
					// line up.
					cellX += cell.getWidth();
					cellX += spacing;

					// Each row is as tall as its tallest cell.
					rowHeight = Math.max(rowHeight, cell.getHeight());
				}
			}

			cellY += rowHeight;
			cellY += spacing;
			cellX = x + scrollX + spacing;
		}

		/* Draw scroll bar */
		{
			if (vScrollLength > 0) {
				// vScrollLength is positive only when contentHeight exceeded the height, so the
				// division is by a nonzero value.
				int vBarY = y - (int)Math.floor(getHeight() * scrollY / contentHeight);
				g.setColor(this.scrollColor);
				g.fillRect((vBarAlign == Graphics.RIGHT) ? (getX() + getWidth() - 3 - 1) : (getX() + 1), vBarY, 3, vScrollLength);
			}

			if (hScrollLength > 0) {
				int hBarX = x - (int)Math.floor(getWidth() * scrollX / contentWidth);
				g.setColor(this.scrollColor);
				g.fillRect(hBarX, (hBarAlign == Graphics.BOTTOM) ? (y + getHeight() - 3 - 1) : (y + 1), hScrollLength, 3);

			}
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	private void moveLeft() {
		cursor.row -= 1;

		if (cursor.row < 0) {
			if (cursor.column > 0) {
				cursor.column -= 1;
				cursor.row = (columns-1);

				// An empty slot can only be at the end of the last row, so stepping left again
				// reaches a filled cell.
				if (!cells.containsKey(cursor)) {
					moveLeft();
					return;
				}
			}
			else cursor.row = 0;
		}
	}

	/**
	 * Sets the align of the horizontal scroll bar
	 */
	public final void setBarAlign(int align) {
		if (align != Graphics.BOTTOM && align != Graphics.TOP)
			return;

		this.hBarAlign = align;
	}

	private void moveRight() {
		cursor.row += 1;

		if (cursor.row >= columns) {
			cursor.row = 0;
			cursor.column += 1;
		}

		// Moving past the last cell wraps to the first one.
		if (!cells.containsKey(cursor)) {
			cursor.row = 0;
			cursor.column = 0;
		}
	}

	private void moveUp() {
		if (cursor.column > 0)
			cursor.column -= 1;
	}

	private void moveDown() {
		cursor.column += 1;

		// Moving below the last row wraps to the top. A gap in a partial last row sends the cursor
		// to the first cell.
		if (cursor.column >= rows)
			cursor.column = 0;

		if (!cells.containsKey(cursor)) {
			cursor.row = 0;
			cursor.column = 0;
		}
	}

	public final void setHeight(int height) {
		super.setHeight(height);

		// Bar lengths depend on the visible size, so they are recomputed.
		updateScrollBars();
	}

	public final void setWidth(int width) {
		super.setWidth(width);

		updateScrollBars();
	}

	private void updateScrollBars() {
		if (cellCount == 0 || cells == null)
			return;

		/* Calculate the scroll values */
		{
			CellIndex index = new CellIndex();

			contentHeight = 0;
			contentWidth = 0;

			for(int rowIndex = 0; rowIndex < rows; rowIndex++) {
				int rowHeight = 0;
				int rowWidth = 0;

				for(int columnIndex = 0; columnIndex < columns; columnIndex++) {
					index.row = columnIndex;
					index.column = rowIndex;

					Widget cell = (Widget)cells.get(index);

					if(cell != null && cell.isEnabled()) {
						rowWidth += cell.getWidth() + cell.getMarginX() + spacing;
						// Only enabled cells count toward content size, including margins and
						// spacing.
						rowHeight = Math.max(rowHeight, cell.getHeight() + cell.getMarginY() + spacing);
					}
				}

				contentWidth = Math.max(contentWidth, rowWidth);
				contentHeight += rowHeight;
			}

			if (contentHeight > getHeight())
				vScrollLength = (int)Math.floor(getHeight() * getHeight() / (contentHeight));
			else vScrollLength = 0;

			if (contentWidth > getWidth())
				hScrollLength = (int)Math.floor(getWidth() * getWidth() / (contentWidth));
			else hScrollLength = 0;

		}
	}

	public final void rescale(int oldWidth, int oldHeight, int screenWidth, int screenHeight) {
		super.rescale(oldWidth, oldHeight, screenWidth, screenHeight);

		if (cells == null)
			return;

		if (cellCount == 0)
			return;

		// The old table is read in the order the cells were added, so addCell, which reassigns
		// positions and recomputes the bars, gives each cell its old position again.
		Hashtable old = cells;
		int count = cellCount;
		CellIndex index = new CellIndex();

		if (old != null) {
			/* Rescale every cell and add it to a fresh table */
			cells = null;
			cells = new Hashtable();
			cellCount = 0;

			for (int i = 0; i < count; i++) {
				index.row = i % columns;
				index.column = i / columns;
				Widget widget = (Widget)old.get(index);

				if (widget != null) {
					widget.rescale(oldWidth, oldHeight, screenWidth, screenHeight);
					addCell(widget);
				}
			}
		}
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		if(cells == null || cellCount == 0)
			return false;

		boolean handled = false;

		if(gameAction == Canvas.LEFT) {
			moveLeft();
			handled = true;
		}
		else if(gameAction == Canvas.RIGHT) {
			moveRight();
			handled = true;
		}
		else if(gameAction == Canvas.UP) {
			moveUp();
			handled = true;
		}
		else if(gameAction == Canvas.DOWN) {
			moveDown();
			handled = true;
		}
		else if(gameAction == Canvas.FIRE || keyCode == 10) {
			onComponentAction((Widget)cells.get(cursor));
			handled = true;
		}

		Widget cell = (Widget)cells.get(cursor);

		if (cell != null) {
			// Scrolls by exactly the overhang: with the inner bottom edge at 98 and a cell bottom
			// at 110, scrollY drops by 12.
			if (cell.getY() + cell.getHeight() > getY() + getHeight() - spacing)
				scrollY -= (cell.getY() + cell.getHeight()) - (getY() + getHeight() - spacing);

			if (cell.getY() < getY() + spacing)
				scrollY += (getY() + spacing) - cell.getY();

			if (cell.getX() + cell.getWidth() > getX() + getWidth() - spacing)
				scrollX -= (cell.getX() + cell.getWidth()) - (getX() + getWidth() - spacing);

			if (cell.getX() < getX() + spacing)
				scrollX += (getX() + spacing) - cell.getX();
		}

		// A repaint is requested even when no key was handled.
		requestRepaint();

		return handled;
	}
}
