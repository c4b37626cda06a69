package de.dranorex.gui;

/**
 * Bar for the bottom of a screen, built like the footer of SearchScreen: one row with an icon and
 * a text, and below it a row with the input field given to setInputField.
 */
public class IconLabel extends ItemPanel
{
	private final FocusPanel iconRow;
	private FocusPanel inputRow = null;

	/**
	 * Gap between each row and the left and right edge of the bar.
	 */
	private int padding = 3;

	/**
	 * The bar starts as wide as the screen less 4 px, e.g. 236 px on 240 px, see setViewport. Icon
	 * and text are both placed with alignment (1 left, 2 middle, 3 right).
	 */
	public IconLabel(TextLabel text, ImageWidget icon, int alignment)
	{
		super(ScrollableCanvas.screenWidth - 4, -1, -1);
		setRowSpacing(0);
		setMarginX(2);

		iconRow = new FocusPanel(getWidth() - 2 * padding, -1, -1, 2);
		iconRow.setMarginX(padding);
		iconRow.add(icon, alignment);
		iconRow.add(text, alignment);
		addItem(iconRow);
	}

	/**
	 * Adds the row holding the input field below the icon row; call it once.
	 */
	public final void setInputField(TextLabel field)
	{
		inputRow = new FocusPanel(getWidth() - 2 * padding, -1, -1, 1);
		inputRow.setMarginX(padding);
		inputRow.add(field, 1);
		addItem(inputRow);
	}

	public final void setPadding(int padding)
	{
		this.padding = padding;
		layoutRows();
	}

	/**
	 * Fits the bar to a view of the given width, 2 px in from each side.
	 */
	public final void setViewport(int width)
	{
		setWidth(width - 4);
		layoutRows();
	}

	private void layoutRows()
	{
		iconRow.setWidth(getWidth() - 2 * padding);
		iconRow.setMarginX(padding);

		if (inputRow != null)
		{
			inputRow.setWidth(getWidth() - 2 * padding);
			inputRow.setMarginX(padding);
		}
	}
}
