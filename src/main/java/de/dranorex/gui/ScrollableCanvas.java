/*
 * Holds a vertical list of widgets on a full-screen canvas, tracks one focused item and a pixel
 * scroll offset, and paints the list in one of three layouts: a normal full-screen list, a bottom
 * panel over a forwarding screen's delegate (fullLayout), or a narrow panel over a returnable
 * screen (sideMode). layoutItems sets the view rectangle for the active layout, computeLayout sums
 * the content height and the height of the fixed header, and paint uses both to place and cull
 * items before drawing the scrollbar, soft keys and overlays. Items whose isVisible is false form
 * that header: they are painted without the scroll offset, so they stay at the top. Key and
 * pointer handlers move the focus or the scroll offset and then ask for a repaint. An optional
 * MainCanvas host, when set, receives those repaint requests and supplies the width and height.
 */
package de.dranorex.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dranorex.event.SizeProvider;
import de.dranorex.misc.GraphicsHelper;
import de.ixmevo.BaseScreen;
import de.ixmevo.ForwardingScreen;
import de.ixmevo.ItemScreen;
import de.ixmevo.MainCanvas;
import de.ixmevo.ReturnableScreen;
import de.ixmevo.misc.AppState;

public class ScrollableCanvas extends Canvas {

	private boolean dragged = false;
	public ItemPanel header = null;
	/**
	 * Static colours shared by every instance; the loading box, side panel border and scrollbar
	 * all read them.
	 */
	public static int borderColor = 0x00336601;
	public static int highlightColor = 0x009AE411;
	public boolean sideMode = false;
	public boolean fullLayout = false;
	public boolean loadCancelled = false;

	public int sideOffsetX = 0;
	public int bottomPadding = 0;
	public MenuPanel overlay = null;
	public ItemPanel footer = null;
	public int footerOffset = 0;
	public Image maskImage = null;
	protected Image cornerIcon = null;
	public TextLabel loadingLabel;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public int viewWidth = 0;
	public int viewHeight = 0;
	public int viewY;
	public int viewX;
	public TextLabel leftSoftKey = null;
	public TextLabel rightSoftKey = null;
	/**
	 * Set by onSizeChanged when the size differs from the last one seen; paint then scrolls the
	 * focused item into view and paints once more.
	 */
	public boolean needsRelayout = false;
	public static Display display = null;
	/**
	 * Widgets in paint order from top to bottom; focusIndex, lastFocusIndex and all y sums index
	 * into or walk this list.
	 */
	public Vector items;
	public int focusIndex;
	/**
	 * The item focused before the last move; paint still draws it when it is enabled, even if it
	 * lies outside the view, so its old highlight gets redrawn.
	 */
	public int lastFocusIndex;
	private int backgroundColor;
	/**
	 * Pixels the scrolling items are shifted up; it is subtracted from their running y in paint
	 * and kept between 0 and contentHeight - viewHeight in the normal layout.
	 */
	public int scrollOffset;
	/**
	 * Sum of every item's height plus top margin, rebuilt by computeLayout, grown by addItem while
	 * shown, and set from totalHeight in side mode.
	 */
	private int contentHeight;
	public Widget focusedItem;
	/**
	 * Sum of height plus margin of the items whose isVisible is false; scrolling items are clipped
	 * to start below it.
	 */
	public int headerHeight;
	public boolean paused = false;
	/**
	 * Static, so when true, paint returns at once for every instance.
	 */
	static boolean destroyed;
	/**
	 * Start of the view origin in the normal layout; paint begins its item walk at viewY, which
	 * layoutItems sets from marginY.
	 */
	public static int marginX;
	public static int marginY;
	boolean showStatus = true;
	public Widget bottomItem = null;
	/**
	 * Chooses how paint draws bottomItem: values 1 and 2 both anchor it to the bottom edge, any
	 * other value leaves it unpainted.
	 */
	public short softKeyMode = 1;
	public FocusPanel menu = null;

	static {
		// measure the screen once through a throwaway canvas
		ScrollableCanvas probe = new ScrollableCanvas(0);
		screenWidth = probe.getWidth();
		screenHeight = probe.getHeight();
		destroyed = false;
		marginX = 10;
		marginY = 0;
	}

	public ScrollableCanvas()
	{
		this(0xFFFFFF);
	}

	/**
	 * Builds the canvas with the given background colour, sizes the view, and creates the two soft
	 * key labels and the loading label.
	 */
	public ScrollableCanvas(final int bgcolor)
	{

		setFullScreenMode(true);
		// Starts empty and grows by one slot per added item.
		items = new Vector(0,1);

		backgroundColor = bgcolor;

		// Any Throwable from layout or label creation is swallowed, which can leave the soft keys
		// or loadingLabel null; paintSoftKeys and the soft key hit tests check for null.
		try {

			layoutItems();

			// Half the screen wide, so the soft key texts set later are not wrapped away; paintSoftKeys
			// truncates them to at most half the width.
			leftSoftKey = new TextLabel("", 0, -1, BaseScreen.fontBold, screenWidth / 2);
			rightSoftKey = new TextLabel("", 0, -1, BaseScreen.fontBold, screenWidth / 2);

			leftSoftKey.setMaxLines((short)1);
			rightSoftKey.setMaxLines((short)1);
			// The right key's text sits at the right edge of its label.
			rightSoftKey.setAlignment(3);

			loadingLabel = new TextLabel("loading", 0, -1, BaseScreen.fontNormal, screenWidth  /6 * 4 - 6);
			loadingLabel.setAlignment(2);

		} catch (Throwable e) {
		}
	}

	/**
	 * Appends the item; the first focusable item added becomes the focused one.
	 */
	public final void addItem(Widget item)
	{
		items.addElement(item);
		if (focusedItem == null && item.isFocusable())
		{
			focusedItem = item;
			focusIndex = items.size() - 1;
		}
		// Only while the canvas is shown is the new item placed under the current content, e.g.
		// contentHeight 120 and margin 4 give y 124 and then contentHeight 124 plus its height;
		// otherwise contentHeight waits for computeLayout in paint.
		if (isShown()) {

			item.setY(contentHeight + item.getMarginY());
			contentHeight += item.getMarginY() + item.getHeight();

		}
	}

	public final void addItemAt(Widget item, int indent, int gap){
		item.setMarginX(indent);
		item.setMarginY(gap);
		addItem(item);

	}

	/**
	 * After removal, focus and scroll go back to the first focusable item even when another item
	 * was removed; with no focusable item left, focusIndex is 0 and focusedItem is not changed.
	 */
	public final void removeItem(Widget item)
	{
		items.removeElement(item);
		resetSelection();
	}

	/**
	 * Removes every item whose tab order is at or above the given one.
	 */
	public final void removeItemsFrom(int tabOrder)
	{
		if (items.isEmpty())
			return;

		for (int i = 0; i < items.size(); i++){
			Widget item = (Widget) items.elementAt(i);
			if (item.getTabOrder() >= tabOrder) {
				removeItem(item);
				// Steps back so that the item shifted into slot i by the removal is checked too.
				i--;
			}

		}
	}

	public final MainCanvas getDisplayHost()
	{
		return displayHost;
	}

	/**
	 * Paints in three stages: size check, the layout-specific items pass, then the shared layers
	 * on top; in fullLayout and sideMode the method returns before the shared layers of the normal
	 * layout.
	 */
	public void paint(Graphics g)
	{
		if (paused)
			return;
		if (destroyed)
			return;

		// Runs first so that rescaled items and a new view rectangle are in place before anything
		// is drawn.
		onSizeChanged(getWidth(), getHeight());

		// The delegate screen is painted first as the backdrop, and this canvas then draws as a
		// panel over it. fullLayout must only be set on a ForwardingScreen, and sideMode only on
		// a ReturnableScreen, because these branches cast this.
		if (fullLayout){
			// Zeichnet das Menü
			((ForwardingScreen) this).delegate.paint(g);

			computeLayout();

			g.setClip(0, 0, getWidth(), getHeight());

			layoutItems();

			g.setColor(0x808080);
			// Restricts drawing to the panel rectangle plus 3 px below it.
			g.setClip(viewX, viewY, viewWidth, viewHeight + 3);

			GraphicsHelper.drawGradientShadow(g, viewX, viewY, viewWidth, viewHeight + 15, 20,
					ItemScreen.colorButton, 0xFFFFFF, 0xFFFFFF, 200);

			g.setColor(0x000000);
			g.drawRoundRect(viewX, viewY, viewWidth - 1, viewHeight + 15, 20, 20);

			// Items start 2 px below the panel's top edge.
			int yy = viewY + 2;
			Widget item;

			for (int i = 0; i < items.size(); i++)
			{
				item = (Widget)items.elementAt(i);

				if (!item.isVisible()){
					g.setClip(viewX, viewY, viewWidth, viewY + headerHeight + 1);

					// An item is painted when its top lies in the clip, its bottom (height plus
					// margin) lies in the clip, or it spans the whole clip.
					if ((yy >= g.getClipY() && yy <= (g.getClipY() + g.getClipHeight())) ||
							(((yy + item.getHeight() + item.getMarginY()) >= g.getClipY()) && ((yy + item.getHeight() + item.getMarginY()) <= (g.getClipY() + g.getClipHeight()))) ||
							((yy < g.getClipY()) && ((yy + item.getHeight() + item.getMarginY()) > (g.getClipY() + g.getClipHeight()))))
						item.paint(this, g, viewX + item.getMarginX(), yy + item.getMarginY(), i == focusIndex);
				}else{

					g.setClip(viewX, headerHeight + 2, viewWidth, viewHeight - headerHeight + viewY);

					// A scrolling item needs both tests: it overlaps the view, or it is the
					// focused item, or the previous focus and enabled; and its scrolled box meets
					// the clip as in the header test.
					if (((yy - scrollOffset + item.getHeight() > 0 && (yy - scrollOffset) <= (viewHeight + viewY) || i == focusIndex || (i == lastFocusIndex && item.isEnabled()))) &&
							(((yy - scrollOffset) >= g.getClipY() && (yy - scrollOffset) <= (g.getClipY() + g.getClipHeight())) ||
							(((yy - scrollOffset + item.getHeight() + item.getMarginY()) >= g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) <= (g.getClipY() + g.getClipHeight()))) ||
							(((yy - scrollOffset) < g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) > (g.getClipY() + g.getClipHeight())))))
						item.paint(this, g, (g.getClipX() + item.getMarginX()), (yy - scrollOffset + item.getMarginY()), i == focusIndex);
				}

				// The running y advances for every item whether painted or not, so each item's
				// position is the sum of all items above it.
				yy += item.getHeight() + item.getMarginY();
			}

			if (contentHeight > viewHeight)
				paintScrollbar(g);

			if (showStatus)
				paintSoftKeys(g);

			// The delegate's bottom item is painted last in the panel pass so it stays over the
			// panel at the canvas bottom.
			Widget delegateBottom = ((ForwardingScreen) this).delegate.bottomItem;
			if (delegateBottom != null) {
				delegateBottom.paint(this, g, 0,
						getHeight() - delegateBottom.getHeight(), false);
			}

			if (overlay != null){
				if (overlay.isActive())
					overlay.paint(this, g, 0, 0, false);
			}

			return;
		}else if (sideMode) {
			((ReturnableScreen) this).returnScreen.paint(g);

			layoutItems();

			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(borderColor);

			// The side panel's top sits above its height, 20 px and bottomPadding, e.g. 320 - 160
			// - 20 - 0 = 140.
			int yy = getHeight() - sideHeight - 20 - bottomPadding;
			GraphicsHelper.drawGradientShadow(g, sideOffsetX + 2, yy, viewWidth, sideHeight, 20, ItemScreen.colorShadow, ItemScreen.colorAccent, ItemScreen.colorAccent, 200);

			g.setColor(0x000000);
			g.drawRect(sideOffsetX + 2, yy, viewWidth, sideHeight);

			g.setClip(sideOffsetX + 2, yy, viewWidth - 4, sideHeight);

			for (int i = 0; i < items.size(); i++)
			{
				Widget item = (Widget)items.elementAt(i);
				if (((yy - scrollOffset + item.getHeight() > 0 && (yy - scrollOffset) <= (viewHeight + viewY - 10) || i == focusIndex || (i == lastFocusIndex && item.isEnabled()))) &&
						(((yy - scrollOffset) >= g.getClipY() && (yy - scrollOffset) <= (g.getClipY() + g.getClipHeight())) ||
								(((yy - scrollOffset + item.getHeight() + item.getMarginY()) >= g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) <= (g.getClipY() + g.getClipHeight()))) ||
								(((yy - scrollOffset) < g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) > (g.getClipY() + g.getClipHeight())))))
					item.paint(this, g, sideOffsetX + 2 + item.getMarginX(), yy - scrollOffset, i == focusIndex);

				// Advances by height only, matching totalHeight in layoutItems, which sums heights
				// without margins.
				yy += item.getHeight();
			}

			// totalHeight includes the 10 px padding added in layoutItems.
			if (totalHeight > viewHeight)
				paintScrollbar(g);

			return;
		}else{

			layoutItems();
		}

		try {
			computeLayout();

			// Clamps the offset to the scroll range, e.g. contentHeight 500 and viewHeight 320
			// allow 0 to 180; a negative offset or content that fits resets it to 0.
			if (contentHeight > viewHeight && scrollOffset >= 0)
			{
				if (scrollOffset > contentHeight - viewHeight)
					scrollOffset = contentHeight - viewHeight;

			}
			else
			{
				scrollOffset = 0;
			}

			// Clears the whole canvas with the background colour before the items are drawn.
			g.setColor(backgroundColor);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());

			int yy = viewY;
			Widget item;
			for (int i = 0; i < items.size(); i++)
			{
				item = (Widget)items.elementAt(i);

				if (!item.isVisible()){
					g.setClip(0, viewY, getWidth(), headerHeight);

					if ((yy >= g.getClipY() && yy <= (g.getClipY() + g.getClipHeight())) ||
							(((yy + item.getHeight() + item.getMarginY()) >= g.getClipY()) && ((yy + item.getHeight() + item.getMarginY()) <= (g.getClipY() + g.getClipHeight()))) ||
							((yy < g.getClipY()) && ((yy + item.getHeight() + item.getMarginY()) > (g.getClipY() + g.getClipHeight()))))
						item.paint(this, g, item.getMarginX(), yy + item.getMarginY(), i == focusIndex);
				}else{

					// Scrolling items are clipped to a band that starts under the header.
					g.setClip(0, headerHeight, getWidth(), viewHeight);

					if (((yy - scrollOffset + item.getHeight() > 0 && (yy - scrollOffset) <= viewHeight || i == focusIndex || (i == lastFocusIndex && item.isEnabled()))) &&
							(((yy - scrollOffset) >= g.getClipY() && (yy - scrollOffset) <= (g.getClipY() + g.getClipHeight())) ||
									(((yy - scrollOffset + item.getHeight() + item.getMarginY()) >= g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) <= (g.getClipY() + g.getClipHeight()))) ||
									(((yy - scrollOffset) < g.getClipY()) && ((yy - scrollOffset + item.getHeight() + item.getMarginY()) > (g.getClipY() + g.getClipHeight())))))
						item.paint(this, g, item.getMarginX(), yy - scrollOffset + item.getMarginY(), i == focusIndex);
				}

				yy += item.getHeight() + item.getMarginY();
			}

			g.setClip(0, 0, getWidth(), getHeight());

			if (scrollable && contentHeight > viewHeight)
				paintScrollbar(g);

			if (AppState.showLoading)
				paintLoading(g);

			// On an ItemScreen with pending alerts, the icon and count are drawn at the top right,
			// centred in the header height, e.g. (40 - 16) / 2 = 12 for y.
			if (this instanceof ItemScreen && AppState.alertCount > 0){
				String countText = " " + AppState.alertCount;
				int offset = BaseScreen.fontBold.stringWidth(countText) + 5;
				int y = ((header != null ? header.getHeight() : 0) - (cornerIcon != null ? cornerIcon.getHeight() : 0)) / 2;
				if (cornerIcon != null)
					g.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - offset, y, Graphics.TOP | Graphics.LEFT);
				g.setFont(BaseScreen.fontBold);
				g.setColor(0x000000);
				g.drawString(countText, screenWidth - offset, y, Graphics.TOP | Graphics.LEFT);
			}

			// The mask tile is drawn only when the display reports more than two alpha levels.
			if (maskImage != null && display.numAlphaLevels() > 2){

				// One extra tile per axis covers the remainder, e.g. width 240 and tile 32 give
				// 240 / 32 + 2 = 9 columns.
				for (int i = 0; i < (screenWidth / maskImage.getWidth()) + 2; i++)
					for (int j = 0; j < (screenHeight / maskImage.getHeight()) + 2; j++)
						g.drawImage(maskImage, i * maskImage.getWidth(), j * maskImage.getHeight(), 0);
			}

			// The footer is anchored to the bottom edge and shifted by its own margins.
			if (footer != null){
				footer.paint(this, g, footer.getMarginX(), footer.getMarginY() + getHeight() - footer.getHeight(), false);
			}

			if (overlay != null){
				if (overlay.isActive())
					overlay.paint(this, g, 0, 0, false);
			}

			if (bottomItem != null){
				switch (softKeyMode) {
				case 1:
					bottomItem.paint(this, g, 0, this.getHeight() - bottomItem.getHeight(), false);
					break;

				case 2:
					bottomItem.paint(this, g, 0, this.getHeight() - bottomItem.getHeight(), false);
					break;

				default:
					break;
				}
			}

			// Soft keys are drawn after the overlay and bottom item so they stay on top.
			if (showStatus){
				paintSoftKeys(g);

			}

			// onSizeChanged has already stored the new size, so the repeated paint sees no change
			// and does not repeat again.
			if (needsRelayout){
				ensureVisible(focusedItem);
				paint(g);
			}

		} catch (Exception e) {

		}
	}


	/**
	 * With a host set, the canvas reports the host's size, so layout, soft key placement and hit
	 * tests follow the host.
	 */
	public int getHeight()
	{
		return (displayHost != null ? displayHost.getHeight() : super.getHeight());
	}

	public int getWidth()
	{
		return (displayHost != null ? displayHost.getWidth() : super.getWidth());
	}

	/**
	 * Loads the mask tile from the resource /mask.png or clears it, then repaints.
	 */
	public final void setMaskEnabled(boolean enable)
	{
		if (enable)
		{
			// If loading fails, maskImage keeps its previous value.
			try {
				maskImage = Image.createImage(getClass().getResourceAsStream("/mask.png"));

			} catch (Throwable t) {}

		} else {

			maskImage = null;

		}

		repaintCanvas();


	}

	/**
	 * Sets viewX, viewY, viewWidth and viewHeight for the active layout; sideMode also fills
	 * totalHeight, sideHeight and contentHeight here.
	 */
	public void layoutItems() {
		// These statics are shared by all instances, so the canvas laid out last sets the size
		// that paintLoading and the alert count use.
		screenWidth = getWidth();
		screenHeight = getHeight();
		int newViewY 	= marginY;
		int newViewX 	= marginX;
		int maxWidth;
		int maxHeight = 0;
		if (fullLayout)
		{
			// The panel takes 70% of the height, e.g. 224 of 320, unless panelHeight gives a
			// positive height. It is anchored to the bottom and lifted above the delegate's bottom
			// item plus 2 px.
			maxHeight = getHeight() * 70 / 100;
			// Leaves 4 px on each side, matching newViewX = 4 below.
			maxWidth = getWidth() - 8;

			if (((ForwardingScreen) this).panelHeight > 0)
				maxHeight = ((ForwardingScreen) this).panelHeight;

			newViewY = getHeight() - maxHeight;

			if (((ForwardingScreen) this).delegate.bottomItem != null)
				newViewY -= ((ForwardingScreen) this).delegate.bottomItem.getHeight() + 2;
			newViewX = 4;

		}else if (sideMode){

			totalHeight = 0;
			// The side panel starts at half the canvas height.
			sideHeight = getHeight() / 2;

			int viewHeight 	= sideHeight;
			// Starts at half the screen plus 4, e.g. 240 / 2 + 4 = 124.
			int viewWidth = screenWidth  /2 + 4;

			for (int i = 0; i < items.size(); i++)
			{
				Widget item = (Widget) items.elementAt(i);
				totalHeight += item.getHeight();
				if (item instanceof TextLabel)
				{
					// The panel widens to the widest TextLabel, but never past the right edge given
					// sideOffsetX.
					if (((TextLabel)item).getTextWidth() > viewWidth){
						viewWidth = ((TextLabel)item).getTextWidth();
						if (viewWidth + sideOffsetX > screenWidth)
							viewWidth = screenWidth - sideOffsetX;
					}
				}
			}

			// 10 px of padding is added to the summed item heights.
			totalHeight += 10;

			// Taller content grows the panel up to 92 percent of getWidth(), e.g. 240 gives 220.
			if (totalHeight > viewHeight)
			{
				int heightLimit = getWidth() * 92 / 100;

				viewHeight = totalHeight;
				if (viewHeight > heightLimit)
					viewHeight = heightLimit;

			}

			sideHeight = viewHeight;
			maxWidth = viewWidth;
			contentHeight = totalHeight;
			maxHeight = viewHeight;
			// Anchors the panel to the bottom edge above bottomPadding.
			newViewY = getHeight() - maxHeight - bottomPadding;

		}else{

			maxWidth = getWidth();
			maxHeight = getHeight();

			// Room for the bottom item is reserved by footerOffset, not by the item's own height.
			if (bottomItem != null)
				maxHeight -= footerOffset;

		}

		viewWidth 	= maxWidth;
		viewHeight 	= maxHeight;
		viewY 		= newViewY;
		viewX 		= newViewX;
	}


	/**
	 * Side-mode sizes set by layoutItems and read by paint and paintScrollbar.
	 */
	private int totalHeight = 0;
	private int sideHeight = 0;

	/**
	 * Truncates each soft key to its share of the width, sets its height, and paints the left key
	 * at the bottom-left and the right key at the bottom-right.
	 */
	public final void paintSoftKeys(Graphics g) {

		if (leftSoftKey != null)
		{
			TextLabel bottom = null;

			int leftWidth = getWidth()/3;

			if (bottomItem != null)
			{
				try {

					bottom = (TextLabel) bottomItem;

				} catch (Throwable e) {

				}

				// With a TextLabel bottom item, each soft key gets half the width beside its text,
				// less 3, e.g. (240 - 100) / 2 - 3 = 67. Any other item keeps a third of the
				// width, because the failed cast leaves bottom null.
				if (bottom != null)
					leftWidth = ((getWidth() - bottom.getFont().stringWidth(bottom.getText())) / 2) - 3;
			}

			leftSoftKey.setText(truncateLabel(leftSoftKey, leftWidth));

			// The label is one and a half font heights tall, e.g. 16 gives 24.
			leftSoftKey.setHeight(leftSoftKey.getFont().getHeight() * 3/2);

			// x is 1 and the bottom of the label touches the canvas bottom.
			leftSoftKey.paint(this, g, 1, getHeight() - leftSoftKey.getHeight(), false);
		}
		if (rightSoftKey != null)
		{
			TextLabel bottom = null;

			int leftWidth = getWidth()/3;

			if (bottomItem != null)
			{
				try {

					bottom = (TextLabel) bottomItem;

				} catch (Throwable e) {

				}
				if (bottom != null)
					leftWidth = ((getWidth() - bottom.getFont().stringWidth(bottom.getText())) / 2) - 3;
			}

			rightSoftKey.setText(truncateLabel(rightSoftKey, leftWidth));

			rightSoftKey.setHeight(rightSoftKey.getFont().getHeight() * 3/2);
			// Places the label's right edge 1 px inside the canvas edge.
			rightSoftKey.paint(this, g, (getWidth() - rightSoftKey.getWidth() - 1), getHeight() - rightSoftKey.getHeight(), false);
		}
	}

	/**
	 * Returns the label's text cut down until it fits max pixels; a null label yields an empty
	 * string.
	 */
	private static String truncateLabel(TextLabel label, int max)
	{
		if (label == null) {

			return "";
		}
		String text = label.getText();
		Font fnt = label.getFont();
		// shorten by one character per step, ending in a dot
		while (fnt.stringWidth(text) > max && text.length() >= 2) {

			// Each step drops two characters and adds a dot, e.g. "Options" becomes "Optio."; the
			// loop also stops below two characters, so the result may still be wider than max.
			text = text.substring(0, text.length() - 2);
			text += ".";
		}

		return (text);
	}



	/**
	 * Draws a rounded box across the middle 80 percent of the screen with the loading label inside
	 * it.
	 */
	public final void paintLoading(Graphics g)
	{
		g.setColor(borderColor);
		// The border box is 2 px larger on each side than the inner box, e.g. width 240 gives x 22
		// and width 196 around x 24 and width 192.
		g.fillRoundRect(screenWidth /10 - 2, screenHeight  /2 - 20 - 2, screenWidth / 10 * 8 + 4, 34, 5, 5);

		g.setColor(highlightColor);
		g.fillRoundRect(screenWidth /10, screenHeight  /2 - 20, screenWidth / 10 * 8, 30, 5, 5);

		g.setColor(borderColor);
		loadingLabel.paint(this, g, (screenWidth /6) + 3, (screenHeight /2) -(BaseScreen.fontNormal.getHeight()/2) - 5, false);
	}

	/**
	 * The callers only draw the scrollbar when content exceeds the view, which keeps the divisor
	 * contentHeight - viewHeight above zero.
	 */
	private void paintScrollbar(Graphics g)
	{
		int scrollbarHeight = viewHeight - headerHeight + viewY;
		int maxScrollableHeight = contentHeight - headerHeight + viewY;
		// The thumb shrinks with the ratio of bar to content, e.g. bar 280 and content 560 give
		// 280 * 280 / 560 = 140.
		int thumbHeight = (scrollbarHeight * scrollbarHeight) / maxScrollableHeight;
		int scrollableRange = scrollbarHeight - thumbHeight;

		int scrollY = scrollOffset * scrollableRange / (contentHeight - viewHeight);
		if (sideMode)
		{
			scrollbarHeight = viewHeight;
			thumbHeight = (scrollbarHeight * scrollbarHeight) / totalHeight;
			scrollableRange = scrollbarHeight - thumbHeight;

			scrollY = scrollOffset * scrollableRange / (totalHeight - viewHeight);
			g.setColor(highlightColor);
			g.fillRect(sideOffsetX + viewWidth - 5, viewY + scrollY, 3, scrollbarHeight);

			g.setColor(borderColor);
			g.drawRect(sideOffsetX + viewWidth - 5, viewY + 5, viewWidth - 5, viewY + 5 + scrollbarHeight);
			g.fillRect(sideOffsetX + viewWidth - 5, viewY + scrollY, 3, thumbHeight);

		}else{

			// Scrollleiste zeichnen
			g.setColor(0x808080);
			// A 3 px grey thumb at the right edge, offset below the header.
			g.fillRect(getWidth() - 3, headerHeight + scrollY, 3, thumbHeight);

		}
	}

	/**
	 * True when the item at index is enabled and lies fully inside the view after scrolling by
	 * delta; an index out of range, including -1, gives false.
	 */
	private boolean isItemVisible(int index, int delta) {
		if (index < 0 || index >= items.size())
			return(false);

		Widget item = ((Widget)items.elementAt(index));
		if (!item.isEnabled())
			return (false);

		// delta is a scroll change not yet applied to the stored y values.
		int yy = item.getY() - delta;

		// Always-visible action items count as visible wherever they are, but only after the
		// isEnabled check.
		if ((item instanceof FocusPanel) && ((FocusPanel)item).isCyclic()) return (true);

		if (sideMode){

			return ((yy >= viewY - bottomPadding && (yy + item.getHeight()) <= (viewHeight + viewY - bottomPadding)));

		}else{

			if ((yy >= headerHeight && (yy + item.getHeight()) <= (viewHeight)))
				return (true);

		}

		return (false);
	}

	/**
	 * Returns the index of the nearest focusable and enabled item above or below focusIndex, or -1
	 * when there is none.
	 */
	public final int findSelectable(int dir)
	{

		// Uses the game action values as bit masks: UP is 1 and DOWN is 6, and 1 & 6 is 0, so each
		// value runs only its own loop.
		if ((dir & Canvas.DOWN) > 0) {
			for (int i = focusIndex + 1; i < items.size(); i++)
				if (((Widget) items.elementAt(i)).isFocusable() && ((Widget) items.elementAt(i)).isEnabled())
					return (i);
		}

		if ((dir & Canvas.UP) > 0) {
			for (int i = focusIndex - 1; i >= 0; i--)
				if (((Widget) items.elementAt(i)).isFocusable() && ((Widget) items.elementAt(i)).isEnabled())
					return (i);
		}

		return (-1);
	}

	/**
	 * Moves focus up or down, scrolling by a quarter view when the next item is not fully visible.
	 */
	private void moveSelection(int gameAction)
	{
		// GAME_D acts as up and GAME_C as down; any other action except UP and DOWN is ignored.
		if (gameAction == Canvas.GAME_D)
			gameAction = Canvas.UP;

		if (gameAction == Canvas.GAME_C)
			gameAction = Canvas.DOWN;

		if (gameAction != Canvas.UP && gameAction != Canvas.DOWN)
			return;

		// Remembered so paint and the repaint below redraw the old focus.
		lastFocusIndex = focusIndex;
		int newIndex = findSelectable(gameAction);

		// On a forwarding screen focus moves at once without scrolling, and a focused FocusPanel
		// gets inner focus 1; with no target it falls through to scrolling.
		if (this instanceof ForwardingScreen) {
			if (newIndex != -1) {
				focusIndex = newIndex;
				focusedItem = ((Widget) items.elementAt(newIndex));

				if (focusedItem instanceof FocusPanel)
					((FocusPanel)focusedItem).setFocusIndex(1);

				return;
			}
		}

		// newIndex passt in den Sichtbereich
		if (newIndex != -1 && isItemVisible(newIndex, 0))
		{
			// The target is fully visible, so only the old and new item areas are repainted.
			focusIndex = newIndex;
			focusedItem = ((Widget) items.elementAt(newIndex));
			((Widget) items.elementAt(lastFocusIndex)).repaintArea();
			focusedItem.repaintArea();

			return;
		}

		/*
		 * es gibt kein Element hier, was im aktuellen Sichtbereich ist
		 * evtl die Ansicht scrollen.
		 */

		int oldScroll = scrollOffset;

		// Scrolls down a quarter of the view, e.g. 320 / 4 = 80, clamped to contentHeight -
		// viewHeight.
		if (gameAction == Canvas.DOWN
			&& (scrollOffset - viewY + viewHeight) <= contentHeight)
		{
			scrollOffset += viewHeight/4;

			if (scrollOffset > (contentHeight - viewHeight))
				scrollOffset = (contentHeight - viewHeight);
		}

		if (gameAction == Canvas.UP){

			scrollOffset -= viewHeight/4;
		}

		// Up steps can go below zero, so the offset is clamped here.
		if (scrollOffset < 0)
			scrollOffset = 0;

		int delta = (scrollOffset - oldScroll);

		// After scrolling the target takes focus if it is now fully visible, or if it at least
		// overlaps the band between header and view bottom; otherwise only the view moves.
		if (isItemVisible(newIndex, delta))
		{
			focusIndex = newIndex;
			focusedItem = ((Widget) items.elementAt(newIndex));

		}else if (newIndex != -1){

			int curPosition = ((Widget) items.elementAt(newIndex)).getY() - delta;

			if (curPosition < viewHeight &&
				(curPosition + ((Widget) items.elementAt(newIndex)).getHeight()) > headerHeight)
			{
				focusedItem = ((Widget) items.elementAt(newIndex));
				focusIndex = newIndex;
			}
		}


		// Shifts every item's stored y by the scroll change, so isItemVisible and itemAt compare
		// against the scrolled positions.
		for (int i = 0; i < items.size(); i++) {

			Widget item = (Widget) items.elementAt(i);
			item.setY(item.getY() - delta);

		}

		repaintCanvas();
	}

	/**
	 * Shows the focused item's highlight for a moment: repaints it, blocks 150 ms, then repaints
	 * it again.
	 */
	protected final synchronized void flashSelection()
	{
		lastFocusIndex = focusIndex;

		focusedItem.repaintArea();
		serviceRepaints();

		try {

			// wait needs this object's monitor, which the synchronized method holds; an
			// interruption just ends the pause early.
			wait(150);

		} catch (InterruptedException e) {

		}

		focusedItem.requestRepaint();
		serviceRepaints();
	}


	public final void refresh()
	{
		repaintCanvas();
	}

	public final void setDisplayHost(MainCanvas host)
	{
		displayHost = host;
	}

	/**
	 * Sends repaint requests to the host when one is set, otherwise to this canvas.
	 */
	public final void repaintCanvas()
	{
		if (displayHost != null){

			displayHost.repaint();

		}else{

			repaint();

		}
	}

	public final void repaintRegion(int x, int y, int w, int h)
	{
		if (displayHost != null)
		{
			displayHost.repaint(x, y, w, h);

		}else {

			repaint(x, y, w, h);

		}
	}

	/**
	 * Converts the key to a game action, lets handleKey process it, offers LEFT and RIGHT to the
	 * command handler, and always repaints.
	 */
	public void keyPressed(int keyCode)
	{
		// 42 and 35 are the Canvas codes KEY_STAR and KEY_POUND; those keys are ignored.
		if (keyCode == 42 || keyCode == 35)
			return;

		int gameAction = 0;
		// getGameAction can throw for a code that has no action; the action then stays 0.
		try {
			gameAction = getGameAction(keyCode);
		} catch (Throwable e) {
		}

		handleKey(keyCode, gameAction);

		// A result of 2 from the command handler moves focus to it and resets the scroll.
		if (commandHandler != null && commandHandler != focusedItem
			&& (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT))
		{
			if (commandHandler.handleGameAction(gameAction) == 2)
			{
				scrollOffset = 0;
				focusIndex = items.indexOf(commandHandler);
				focusedItem = commandHandler;
				repaintCanvas();
			}
		}

		repaintCanvas();
	}

	/**
	 * Gets a result from the key filter or the focused item, flashes on bit 1, fires the focused
	 * item's action on FIRE, and moves the selection unless bit 2 blocks it.
	 */
	public final void handleKey(int keyCode, int gameAction)
	{
		int filterResult = 0;

		if (gameAction != 0 && keyFilter != null)
			filterResult = keyFilter.size();

		// Bit 2 from the filter ends handling before the focused item sees the key.
		if ((filterResult & 2) > 0)
			return;

		if (focusedItem != null)
		{
			if (filterResult == 0)
				filterResult = focusedItem.handleGameAction(gameAction);

			// Bit 1 in the result makes the focused item flash.
			if ((filterResult & 1) > 0)
				flashSelection();
		}

		if (focusedItem != null && gameAction == Canvas.FIRE)
		{
			focusedItem.onComponentAction(focusedItem);
		}

		// Bit 2 from the item blocks moving, except when the item is taller than the canvas, so
		// its content can still be scrolled through.
		if (items.size() > 0 && ((filterResult & 2) == 0 ||
			(focusedItem != null && focusedItem.getHeight() > getHeight())))
		{
			moveSelection(gameAction);
		}
	}

	/**
	 * A held key repeats as a series of presses.
	 */
	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
		super.keyRepeated(keyCode);
	}

	public void hideNotify()
	{
		super.hideNotify();
	}

	public void keyReleased(int code)
	{
		super.keyReleased(code);
	}


	public void showNotify()
	{
		super.showNotify();
	}


	/**
	 * Sets scroll to 0 and focuses the first focusable item in the list.
	 */
	public final void resetSelection()
	{
		scrollOffset = 0;
		focusIndex = 0;

		for (int i = 0; i < items.size(); i++)
		{
			if (((Widget)items.elementAt(i)).isFocusable())
			{
				focusedItem = (Widget)items.elementAt(i);
				focusIndex = i;
				return;
			}
		}
	}

	/**
	 * Focuses the item and scrolls so it sits at the top of the view.
	 */
	public final void scrollToItem(Widget item)
	{
		if (item == null)
			return;

		scrollOffset = 0;
		focusIndex = 0;
		int offset = 0;

		for (int i = 0; i < items.size(); i++)
		{
			focusIndex = i;

			Widget current = (Widget)items.elementAt(i);
			if (current == item)
				break;

			offset += (current.getHeight() + current.getMarginY());

		}

		// The offset is the sum of height and margin of all items above, e.g. three items of 100
		// give 300; if the item is not found, focusIndex ends on the last index.
		scrollOffset = offset;
		if (viewY > 0)
			scrollOffset = offset - viewY;
		// Header height replaces the viewY correction rather than adding to it, e.g. 300 - 40 =
		// 260.
		if (header != null && header.getHeight() > 0)
			scrollOffset = offset - header.getHeight();

	}

	/**
	 * Rebuilds contentHeight and headerHeight from every item; header items count in both sums.
	 */
	public final void computeLayout()
	{
		contentHeight = 0;
		headerHeight = 0;

		for (int i = 0; i < items.size(); i++)
		{
			Widget item = (Widget)items.elementAt(i);

			contentHeight += item.getHeight() + item.getMarginY();

			if (!item.isVisible())
				headerHeight += item.getHeight() + item.getMarginY();

		}
	}

	/**
	 * Focuses the item if it is in the list and sets the scroll offset from the heights above it;
	 * null clears the focus and leaves the scroll.
	 */
	public final void setSelectedItem(Widget item)
	{
		if (item == null)
		{
			focusedItem = null;
			return;
		}

		if (focusedItem != null)
			focusedItem.repaintArea();

		int index = items.indexOf(item);
		int offset = 0;

		if (index != -1)
		{
			focusedItem = item;
			focusIndex = index;

			focusedItem.repaintArea();
		}

		int i = 0;

		// The walk stops at the item or at the first invisible item before it, so only the visible
		// items above it count toward the offset; for an item not in the list it stops at the end.
		for (; i < items.size() && ((Widget)items.elementAt(i)) != item && ((Widget)items.elementAt(i)).isEnabled(); i++)
			offset += ((Widget)items.elementAt(i)).getHeight() + ((Widget)items.elementAt(i)).getMarginY();

		// A scrolling item is moved down by the header so it lands just below it.
		if (item.isVisible())
			offset -= headerHeight;

		scrollOffset = offset;
	}

	/**
	 * Focuses the item and scrolls to 0 when it starts within the first screen, otherwise scrolls
	 * near it.
	 */
	public final void scrollIntoViewFromTop(Widget item)
	{
		if (focusedItem != null)
			focusedItem.repaintArea();

		int index = items.indexOf(item);
		int offset = 0;

		if (index != -1)
		{
			focusedItem = item;
			focusIndex = index;
			focusedItem.repaintArea();
		}

		computeLayout();

		int i = 0;
		// The item must be one of items, since the walk stops only when it finds it.
		while (((Widget)items.elementAt(i)) != item)
		{
			offset += ((Widget)items.elementAt(i)).getHeight() + ((Widget)items.elementAt(i)).getMarginY();
			i++;
		}

		// An item starting less than one screen below the header needs no scroll.
		if (offset < screenHeight - headerHeight)
		{
			scrollOffset = 0;
		}else{

			// This equals offset minus the item's height, e.g. 400 - 30 = 370.
			scrollOffset = contentHeight - (contentHeight - offset + item.getHeight());

		}
	}

	public final int getContentHeight()
	{
		// Items added before the canvas is shown are not summed yet (see addItem).
		computeLayout();
		return contentHeight;
	}

	public final void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	/**
	 * Latest pointer position, updated on every drag.
	 */
	private TouchPoint dragPt 			= null;

	/**
	 * Position of the current press, kept for isDragging.
	 */
	private TouchPoint pressPt 		= null;

	/**
	 * Previous position used to compute each drag step.
	 */
	private TouchPoint prevPt 		= null;

	/**
	 * Highlights a soft key under the press and resets all three tracked points to the press
	 * position.
	 */
	public void pointerPressed(int x, int y)
	{
		if (fullLayout && ((ForwardingScreen) this).delegate != null)
		{
			// In full layout, touches at or below the delegate's bottom item, if it has one, go to
			// the delegate.
			if (((ForwardingScreen) this).delegate.bottomItem != null && y >= ((ForwardingScreen) this).delegate.bottomItem.getY()){

				((ForwardingScreen) this).delegate.pointerPressed(x, y);
				return;
			}
		}

		boolean needsRefresh = false;
		// A pressed soft key turns white until pointerReleased sets colour 0 again.
		if (hitLeftSoftKey(x, y))
		{
			if (leftSoftKey != null) {

				leftSoftKey.setColor(0xFFFFFF);
				needsRefresh = true;
			}
		}
		else if (hitRightSoftKey(x, y))
		{
			if (rightSoftKey != null) {

				rightSoftKey.setColor(0xFFFFFF);
				needsRefresh = true;
			}
		}

		if (needsRefresh)
			repaintCanvas();

		if (dragPt == null)
			dragPt = new TouchPoint(x,y);
		else
			dragPt.set(x, y);

		if (pressPt == null)
			pressPt = new TouchPoint(x,y);
		else
			pressPt.set(x, y);

		if (prevPt == null)
			prevPt = new TouchPoint(x,y);
		else
			prevPt.set(x, y);

		// Cleared so that a later release without drag counts as a tap.
		dragged = false;
	}

	public void pointerDragged(int x, int y)
	{
		if (fullLayout && ((ForwardingScreen) this).delegate != null)
		{
			if (((ForwardingScreen) this).delegate.bottomItem != null && y >= ((ForwardingScreen) this).delegate.bottomItem.getY()){

				((ForwardingScreen) this).delegate.pointerDragged(x, y);
				return;
			}
		}

		if (dragPt != null)
			dragPt.set(x, y);
		else
			dragPt = new TouchPoint(x,y);

		dragged = true;

		// With an active overlay, drags above the bottom item, or all drags if there is none, do
		// not scroll.
		if (overlay != null && overlay.isActive())
		{
			if (bottomItem == null)
				return;

			if (y < bottomItem.getY())
				return;
		}

		if (scrollable && contentHeight > viewHeight)
		{
			// Drags over the bottom item or inside the header do not scroll.
			if (bottomItem != null && y > bottomItem.getY())
				return;

			if (y < headerHeight)
				return;

			// The vertical movement since the previous pointer event is applied straight to the
			// offset, e.g. 200 to 190 gives -10. dragPt follows the finger here, while pressPt
			// keeps the press point.
			int deltaY = dragPt.getY() - (prevPt == null ? dragPt.getY() : prevPt.getY());

			scrollOffset += deltaY;

			if (prevPt != null)
				prevPt.set(x, y);

			// Keeps the offset inside the range, e.g. content 500 and view 320 give 0 to 180.
			if (scrollOffset < 0)
				scrollOffset = 0;

			if (scrollOffset > contentHeight - viewHeight)
				scrollOffset = contentHeight - viewHeight;

			repaintCanvas();
		}
	}

	/**
	 * Restores the soft key colours, then treats the release as the end of a drag or as a tap.
	 */
	public void pointerReleased(int x, int y)
	{

		if (leftSoftKey != null) {

			leftSoftKey.setColor(0);

		}
		if (rightSoftKey != null) {

			rightSoftKey.setColor(0);

		}

		if (fullLayout && ((ForwardingScreen) this).delegate != null)
		{
			if (((ForwardingScreen) this).delegate.bottomItem != null && y >= ((ForwardingScreen) this).delegate.bottomItem.getY()){

				((ForwardingScreen) this).delegate.pointerReleased(x, y);
				return;
			}
		}

		// A drag beyond 5 px ends here, so the release neither activates nor selects.
		if (isDragging()){

			repaintCanvas();
			return;
		}

		// An active overlay receives taps above the bottom item, or any tap if there is none.
		if (overlay != null && overlay.isActive())
		{
			if (bottomItem == null || y < bottomItem.getY()){

				overlay.pointerPressed(x, y);
				return;
			}
		}

		// A tapped soft key runs the same path as the hardware key code stored in AppState.
		if (hitLeftSoftKey(x, y))
		{
			keyPressed(AppState.leftSoftKey);
			return;
		}
		else if (hitRightSoftKey(x, y))
		{
			keyPressed(AppState.rightSoftKey);
			return;
		}

		Widget item = itemAt(x, y);

		if (item != null)
		{
			ensureVisible(item);

			// With no focused item a tap does nothing; a tap on the focused item activates it, and
			// a tap on another item only focuses it.
			if (focusedItem != null)
			{
				if (focusedItem.equals(item))
				{
					item.onComponentAction(item);

				}else {

					int index = items.indexOf(item);

					if (index != -1)
					{
						focusedItem = item;
						focusIndex = index;
						repaintCanvas();
					}
				}
			}
		}

	}

	/**
	 * Changes the scroll offset so the item is not hidden under the bottom item or above the
	 * header; the stored y values are not moved.
	 */
	public final void ensureVisible(Widget item)
	{
		if (item == null)
			return;

		// Overflow past the lower limit is added, e.g. y 300 and height 40 against limit 320 add
		// 20.
		if ((item.getY() + item.getHeight()) > getHeight() - (bottomItem == null ? 0 : bottomItem.getHeight()))
		{
			scrollOffset += item.getY() + item.getHeight() - (getHeight() - (bottomItem == null ? 0 : bottomItem.getHeight()) );

		}else if (item.getY() < headerHeight)
		{
			scrollOffset -= (headerHeight - item.getY());
		}
	}

	private boolean hitLeftSoftKey(int x, int y)
	{
		if (leftSoftKey == null)
			return (false);

		// The hit box starts at the label's x and y and reaches the text width plus 10 px right
		// and the label height down, edges included.
		if ((leftSoftKey.getX() <= x && leftSoftKey.getY() <= y) &&
				((leftSoftKey.getX() + leftSoftKey.getFont().stringWidth(leftSoftKey.getText())) + 10) >= x &&
				(leftSoftKey.getY() + leftSoftKey.getHeight()) >= y)
			return (true);

		return (false);
	}

	private boolean hitRightSoftKey(int x, int y)
	{
		if (rightSoftKey == null)
			return (false);

		// Mirrors the left key from the label's right edge: the hit area runs from the right edge
		// back by the text width plus 10.
		int right = rightSoftKey.getX() + rightSoftKey.getWidth();
		if ((right >= x && rightSoftKey.getY() <= y) &&
				((right - rightSoftKey.getFont().stringWidth(rightSoftKey.getText())) - 10) <= x &&
				(rightSoftKey.getY() + rightSoftKey.getHeight()) >= y)
			return (true);

		return (false);
	}

	public final boolean isDragging()
	{
		int distance = 0;
		// Measures from the press point in pressPt to the latest drag point in dragPt. More than 5
		// px during a drag counts as dragging, so the release will not act as a tap.
		if (dragPt != null && pressPt != null)
			distance = Math.abs(dragPt.getY() - pressPt.getY());

		if (dragged)
		{
			if (distance > 5)
				return (true);
		}

		return (false);
	}

	/**
	 * Returns the first focusable item whose box contains the point, edges included, or null.
	 */
	private final Widget itemAt(int x, int y)
	{
		if (items == null) return null;
		if (items.size() <= 0) return null;
		int size = items.size();
		Widget item;
		for (int i = 0; i < size; i++) {

			item = (Widget) items.elementAt(i);
			if (item != null && item.isFocusable() && (item.getX() <= x && item.getY() <= y) &&
					(item.getX() + item.getWidth()) >= x &&
					(item.getY() + item.getHeight()) >= y)
				return (item);
		}

		return null;
	}

	/**
	 * Returns null for an index at or past the end of the list.
	 */
	public final Widget getItem(int index)
	{
		if (items == null)
			return (null);
		if (items.isEmpty()) return null;

		if (items.size() > 0 && items.size() > index)

			return ((Widget)items.elementAt(index));

		return (null);
	}

	public final void setCommandHandler(FocusPanel commandHandler)
	{
		this.commandHandler = commandHandler;
	}

	public final FocusPanel getCommandHandler()
	{
		return (commandHandler);
	}

	/**
	 * Returns the first item with the given tab order; if none matches it returns the last item,
	 * and null only for an empty list.
	 */
	public final Widget findItemByKey(int tabOrder)
	{
		Widget item = null;

		for (int i = 0; i < items.size(); i++)
		{
			item = ((Widget) items.elementAt(i));
			if (item.getTabOrder() == tabOrder)
				break;
		}

		return (item);
	}

	/**
	 * Compares the paint size with the last one seen and, when it changed, rescales items, bottom
	 * item, footer and overlay from the old size to the new one.
	 */
	private void onSizeChanged(int width, int height) {
		// The first call just records the size, so nothing is rescaled.
		if (lastWidth == 0 || lastHeight == 0)
		{
			lastWidth = width;
			lastHeight = height;
		}

		needsRelayout = (lastWidth != width || lastHeight != height);

		if (!needsRelayout)
			return;

		if (lastHeight > 0 && lastWidth > 0){
			if (fullLayout){

				((ForwardingScreen) this).delegate.onSizeChanged(width, height);

			}

			// Each item is rescaled from the stored old size to the new size before layoutItems
			// runs.
			if (items != null && items.size() > 0){
				Widget item;
				for (int i = 0; i < items.size(); i++) {
					item = (Widget) items.elementAt(i);
					if (item != null)
						item.rescale(lastWidth, lastHeight, width, height);

				}

			}

			if (bottomItem != null)
				bottomItem.setWidth(width);

			if (footer != null){
				// The footer's height holds the bottom item's height plus 5 below its rows (see
				// SearchScreen); that room is taken off for the rescale and added back after it.
				int reserve = (bottomItem == null ? 0 : bottomItem.getHeight() + 5);
				footer.setHeight(footer.getHeight() - reserve);
				footer.rescale(lastWidth, lastHeight, width, height);
				footer.setHeight(footer.getHeight() + reserve);

			}

			layoutItems();

			if (overlay != null)
				overlay.rescale(lastWidth, lastHeight, width, height);

			lastWidth = width;
			lastHeight = height;

		}
	}

	/**
	 * Switches the panel layout on or off and recomputes the view rectangle at once.
	 */
	public final void setFullLayout(boolean enable)
	{
		fullLayout = enable;
		layoutItems();
	}

	/**
	 * Only the scrollbar and pointer-drag scrolling check this flag; key scrolling in
	 * moveSelection does not.
	 */
	public final void setScrollable(boolean enable) {

		this.scrollable = enable;
	}


	/**
	 * Last size handled by onSizeChanged; 0 until the first paint.
	 */
	int lastWidth = 0;
	int lastHeight = 0;
	/**
	 * When set, size queries and repaint requests go to this host instead of the canvas.
	 */
	private MainCanvas displayHost = null;
	private boolean scrollable = true;
	/**
	 * Receives LEFT and RIGHT in keyPressed unless it is already the focused item.
	 */
	private FocusPanel commandHandler;
	/**
	 * Consulted by handleKey before the focused item, only for keys with a game action.
	 */
	private SizeProvider keyFilter;

}
