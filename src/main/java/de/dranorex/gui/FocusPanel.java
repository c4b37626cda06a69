package de.dranorex.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out a fixed number of children side by side and moves key focus between the focusable ones.
 */
public final class FocusPanel extends Widget
{
  private Widget[] children;
  private int[] alignments;
  private int[] vertAlignments;
  private int childCount;
  private int focusIndex;
  private boolean fitHeight;
  private boolean fitWidth;
  private boolean cyclic; // UP and DOWN send focus back to wrapIndex
  private int wrapIndex; 
  private int highlightTextColor = -1; // text colour of TextLabel children while focused, -1 none
  
  public final boolean isCyclic() {return cyclic;}
  public final void setHeight(int height) {super.setHeight(height);}
  
  public final int handleGameAction(int gameAction)
  {
  	
  	// Bit 0x2 in the result means the key was consumed. A non-focusable child counts as 0, so the
  	// panel handles the key itself.
  	int value = children[focusIndex].isFocusable() ? children[focusIndex].handleGameAction(gameAction) : 0;
  	
  	// focused child already handled the key
  	if ((value & 2) > 0)
  	{
  		return value;
  	}
  	
  	// In cyclic mode, UP and DOWN jump to wrapIndex without a repaint and return 0, leaving the
  	// key unconsumed.
  	if (cyclic && (gameAction == Canvas.UP || gameAction == Canvas.DOWN))
  	{
  		focusIndex = wrapIndex;
  		return 0;
  	}
  	
  	// move focus to the previous focusable child
  	if (gameAction == Canvas.LEFT || gameAction == Canvas.UP)
  	{
  		// Already at the first child, so the key is passed on unconsumed.
  		if (focusIndex <= 0)
  			return 0;
  	
  		for (int i = focusIndex - 1; i >= 0; i--)
  		{
  			if (children[i].isFocusable())
  			{
  				focusIndex = i;
  				
  				repaintArea();
  				// Returning 2 marks the key as consumed. If no focusable child is found in this
  				// direction, the method falls through and returns 0.
  				return 2;
  			}
  		}	
  	}
  	
  	// move focus to the next focusable child
  	if (gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN)
  	{
  		// Already at the last child, so the key is passed on unconsumed.
  		if (focusIndex >= children.length - 1)
  			return 0;
  			
  		for (int i = focusIndex + 1; i < children.length; i++)
  		{
  			if (children[i].isFocusable())
  			{
  				focusIndex = i;
  				
  				repaintArea();
  				return 2;
  			}
  		}	
  	}
  	
    return 0;
  } 
  

  /**
   * A width or height of -1 means "fit". A fitted height stays 0 until the last child is added.
   */
  public FocusPanel(int width, int height, int color, int numChildren)
  {
  	super(color);
  	
  	fitHeight = height == -1;
  	fitWidth = width == -1;
  	
  	children = new Widget[numChildren];
  	alignments = new int[numChildren];  	
  	vertAlignments = new int[numChildren];
  	for (int i  = 0; i < vertAlignments.length; i++)
  		vertAlignments[i] = 2; // middle
  	
  	setHeight(fitHeight ? 0 : height);
  	setWidth(fitWidth ? ScrollableCanvas.screenWidth : width);

  	setFocusable(true);  
  }
  
  public FocusPanel(int numChildren)
  {
  	this(-1, -1, -1, numChildren);
  }
  
  /**
   * Call this at most numChildren times, or the array index overflows. Layout and fitted height
   * are computed only when the last slot is filled. Focus moves to the first focusable child added
   * after a non-focusable one.
   */
  public final void add(Widget child, int alignment)
  {
  	children[childCount] = child;
  	alignments[childCount++] = alignment;
  
  	if (childCount == children.length)
  		// deferred layout to only do this once
  		layoutChildren(children, alignments, innerWidth(), getHeight() - 1, vertAlignments);
  	
  	if (fitHeight && childCount == children.length)
  	{
  		// contentHeight() returns the lowest child bottom (marginY + height).
  		setHeight(contentHeight());
  	}
  	
  	if (!children[focusIndex].isFocusable() && child.isFocusable())
  		focusIndex = childCount - 1;
  	
  	if (child.isFocusable())
  		setFocusable(true);
  }
  
  /**
   * vertAlignment is 1 for top, 2 for middle, and any other value for bottom.
   */
  public final void add(Widget child, int alignment, int vertAlignment)
  {
  	children[childCount] = child;
  	vertAlignments[childCount] = vertAlignment;
  	alignments[childCount++] = alignment;
  
  	if (childCount == children.length)
  		// deferred layout to only do this once
  		layoutChildren(children, alignments, innerWidth(), getHeight() - 1, vertAlignments);
  	
  	if (fitHeight && childCount == children.length)
  	{
  		setHeight(contentHeight());
  	}
  	
  	if (!children[focusIndex].isFocusable() && child.isFocusable())
  		focusIndex = childCount - 1;
  	
  	if (child.isFocusable())
  		setFocusable(true);
  }
  
  /**
   * -1000 marks an unplaced x. Each pass places a child once its needed neighbour is placed: left
   * needs the left one, right needs the right one, middle needs both. After a pass that places
   * none (two children waiting on each other, or an alignment outside 1-3), the first child still
   * at -1000 is placed after its left neighbour. The loop ends when no child is left at -1000.
   * Example: left(20), middle(10), right(30) in width 100 gives pass 1 x=0 and x=70, then pass 2
   * places the middle at 20+(70-0-10-20)/2 = 40.
   */
  private static void layoutChildren(Widget[] widgets, int[] alignments, int boundsWidth, int boundsHeight, int[] vertAlignments)
  {
  	int[] xPos = new int[widgets.length];
  	
  	for (int i = 0; i < xPos.length; i++)
  		xPos[i] = -1000;
  		
  	boolean done = false;
  	boolean stuck = false;
  	while (!done)
  	{
  		done = true;
  		boolean placed = false;
  		
	  	for (int i = 0; i < xPos.length; i++)
	  	{
	  		int leftX = i > 0 ? xPos[i - 1] : 0;
	  		int leftWidth = i > 0 ? widgets[i - 1].getWidth() : 0;
	  		int rightX= i < xPos.length - 1 ? xPos[i + 1] : boundsWidth;	  		
	  		
	  		if (xPos[i] != -1000)
	  			continue;
	  		
	  		if (stuck)
	  		{
	  			xPos[i] = leftX + leftWidth;
	  			stuck = false;
	  		}
	  		
	  		// left
	  		if (alignments[i] == 1 && leftX != -1000)
  				xPos[i] = leftX + leftWidth;
  			
  			// right
  			if (alignments[i] == 3 && rightX != -1000)
  				xPos[i] = rightX - widgets[i].getWidth();
  		
	  		// middle
	  		if (alignments[i] == 2 && leftX != -1000 && rightX != -1000)
	  				xPos[i] = leftX + leftWidth + (rightX - leftX - widgets[i].getWidth() - leftWidth) / 2;  				
	  		
	  		if (xPos[i] != -1000)
	  			placed = true;
	  		done = false;
	  	}	
	  	stuck = !placed;
  	}
  	
  	for (int i = 0; i < xPos.length; i++)
  	{
  		widgets[i].setMarginX(xPos[i]);
  		// By default each child is centred vertically in boundsHeight.
  		widgets[i].setMarginY((boundsHeight - widgets[i].getHeight()) / 2);
  	}
  	
  	if (vertAlignments == null)
  		return;
  	
  	// The tallest child is the reference for top and bottom alignment.
  	int maxHeight = 0;
  	Widget maxWidget = null; 
  	for (int i = 0; i < widgets.length; i++)
  	{
  		if (widgets[i].getHeight() > maxHeight)
  		{
  			maxHeight = widgets[i].getHeight();
  			maxWidget = widgets[i];
  		}
  	}
  	
  	for (int i = 0; i < widgets.length; i++)
	  	{
	  		if (vertAlignments[i] == 1) // top
	  		{
	  			// distance seen from top
	  			if (widgets.length > 1)
	  				widgets[i].setMarginY(maxWidget.getMarginY());
	  			else
	  				widgets[i].setMarginY(0);
	  		}
	  		else if (vertAlignments[i] == 2) // middle
	  		{
	  			// same as above default
	  		}
	  		else
	  		{
	  			int h = widgets[i].getHeight();
	  			int maxH = maxWidget.getHeight();
	  			
	  			// vertical distance to bottom stays the same but top changes
	  			widgets[i].setMarginY(maxWidget.getMarginY());
	  			// This aligns bottom edges with the tallest child. Example: tallest h=30 with
	  			// marginY=2 and child h=10 gives marginY 2+30-10 = 22.
	  			widgets[i].setMarginY(widgets[i].getMarginY() + maxH - h);
	  		}	  			
	  	}
  }
  
  /**
   * A border takes 1 px on each side.
   */
  private int innerWidth()
  {
  	if (super.getBorderColor() == -1)
  		return getWidth();
  	else
  		return getWidth() - 2;
  }
  
  /**
   * Empty slots are skipped, so this also works while children are still being added.
   */
  private int contentHeight()
  {	  
  	int w = 0;
  	
  	if (children.length > 0)
  	{
  		for (int i = 0; i < children.length; i++)
  		{	  			
  			if (children[i] != null)
  				w = Math.max(w, children[i].getMarginY() + children[i].getHeight());
  		}
  	}
  	
  	return w;
  }
  
  public final void paint(ScrollableCanvas container, Graphics g, int x, int y, boolean focused)
  {   	
  	super.paint(container, g, x, y, focused);
  
  	// A cyclic panel re-registers itself as command handler on every paint.
  	if (cyclic)
  		container.setCommandHandler(this);
  	
  	// relayout on every paint
  	layoutChildren(children, alignments, innerWidth(), getHeight() - 1, vertAlignments);
  	
  	// left-aligned first child keeps its x margin
  	if (!(children[0] instanceof ImageButton) && alignments[0] == 1)
  		children[0].setMarginX(children[0].getMarginX());
  	
  	for (int i = 0; i < children.length; i++)
  	{   		
  		// A cyclic panel always highlights the focused index, even when the panel itself is not
  		// focused.
  		boolean childFocused = ((isFocusable() & focused) && i == focusIndex);
  		
  		// While the panel is focused its text labels are drawn in the highlight colour and then
  		// get their own colour back.
  		if (highlightTextColor != -1 && focused && children[i] instanceof TextLabel)
  		{
  			TextLabel label = (TextLabel) children[i];
  			int color = label.getColor();
  			label.setColor(highlightTextColor);
  			label.paint(container, g, x + label.getMarginX(), y + label.getMarginY(), childFocused || (cyclic && i == focusIndex));
  			label.setColor(color);
  			continue;
  		}
  		
  		children[i].paint(container, g, x + children[i].getMarginX(), y + children[i].getMarginY(), childFocused || (cyclic && i == focusIndex));
  	}
  }	  
  
  /**
   * With a listener, the panel reports the action itself. Otherwise the focused child receives it
   * as its own action.
   */
  public final void onComponentAction(Widget component)
  {
  	if (hasListener()) {
  		super.onComponentAction(component);
  	}
  	else {
  		children[focusIndex].onComponentAction(children[focusIndex]);
  	}
  }
  
  public final Widget getChild(int i)
  {
  	return children[i];
  }
  
  /**
   * Out-of-range indices are ignored without any effect.
   */
  public final void setFocusIndex(int index)
  {
  	if (index >= 0 && index < children.length)
  	{
  		focusIndex = index;
  		repaintArea();
  	}
  }
  
  /**
   * A fitted height is recomputed from the children on each call.
   */
  public final int getHeight()
  {
  	return fitHeight ? contentHeight() : super.getHeight();
  }
  
  public final int getChildCount() {return children.length;}
  
  public final void setHighlightTextColor(int color) {highlightTextColor = color;}
  
  public final Widget getFocused()
  {
  	// Returns null instead of throwing when focusIndex is not a valid slot, for example with zero
  	// children.
  	try {return children[focusIndex];}
  	catch (Exception e) {return null;}
  }
  
    /**
     * Children are rescaled first so that a fitted height uses their new sizes. oldWidth and
     * oldHeight must be nonzero. The integer division already truncates: 240*100/176 = 136.
     */
    public final void rescale(int oldWidth, int oldHeight, int newWidth, int newHeight)
    {
    	if (children != null)
    	{
    		for (int i = 0; i < children.length; i++)
    			children[i].rescale(oldWidth, oldHeight, newWidth, newHeight);
    	}
    		
    	int w = (int) Math.floor(newWidth * getWidth() / oldWidth);
    	int h = (	(int) Math.floor(newHeight * getHeight() / oldHeight));
    	
    	setHeight(fitHeight ? contentHeight() : h);
    	setWidth(fitWidth ? newWidth : w);
    }  
}
