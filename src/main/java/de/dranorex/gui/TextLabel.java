/*
 * Shows text as an array of lines. The height is the font height times the line count plus 2, and
 * the width is either given or taken from the widest line. wrapText() breaks text into lines
 * narrower than a pixel width, honouring leading newlines and cutting words that are too long to
 * fit. setText() and most constructors feed it, and setLines() recomputes the size before
 * repainting. paint() aligns and vertically centres each line, can truncate the first line or mask
 * it, and can draw a caret after the last line drawn.
 */
package de.dranorex.gui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.dranorex.misc.DelimitedTokenizer;
import de.ixmevo.BaseScreen;
import de.ixmevo.misc.AppState;

public class TextLabel extends Widget
{    
  private boolean showCaret = false; 
  private boolean underlined = false;
  private static int defaultColor = 0;
  private static int defaultFillColor = -1;
  /**
   * Read once when the class is initialised, from the font size in AppState.
   */
  public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.fontSize);
  
  private String[] lines;
  private int color; 
  public int focusColor;
  private boolean singleLine;
  
  private Font font = defaultFont;
  private int alignment = 1; // left
  private boolean autoWrap = true;
  /**
   * -1 means no limit. setText() and setTextChecked() ignore longer text as a whole and keep the
   * old lines.
   */
  private int maxLength = -1;
  
  private boolean highlighted = false;
  public boolean darkText = false;
  private boolean showCursor = false;
  
  public final int getLineCount() {return lines.length;}
  
  public boolean truncate;
  
  /**
   * When bit 0x10000 is set, drawText() paints asterisks instead of the text.
   */
  private int maskType = 0;
  
  private StringBuffer storedChars = new StringBuffer();
  
	public static String[] wrapText(String text, Font font, int width) 
	{
	  // Widths under 10 px give no lines at all, which leaves a label height of 2.
	  if (width < 10)
	    return new String[0];
			  
	  // Fast path: text narrower than the width (strictly) and without a newline stays as one
	  // line.
	  if (font.stringWidth(text) < width && text.indexOf('\n') == -1)
	  {
	    String[] singleLine = new String[1];
	    singleLine[0] = text;
	    return singleLine;
	  }
					
		boolean endSpace = text.endsWith(" ");
	
		DelimitedTokenizer tokens = new DelimitedTokenizer(text, " ");	
		
		StringBuffer line = new StringBuffer("");
		Vector wrappedLines = new Vector();	
	
		// Caps the loop at 10000 passes, so a phrase that keeps being deferred cannot spin
		// forever.
		int itGuard = 0;
		// Holds a phrase put aside after a line was split; it is processed on the next pass before
		// another token is read.
		String rest = null; // unfit piece of line
	
		// figure out how to wrap and split this text up into phrases that will fill this space
		while (++itGuard <= 10000)
		{					
			String currPhrase = null;
			
			if (rest == null)
			{
				if (tokens.hasMoreTokens())
				{
					currPhrase = tokens.nextToken();
					
					// Every token except the last gets lastDelimiter appended, so joining the
					// lines in getText() brings back the separators.
					if (tokens.hasMoreTokens())
						currPhrase += tokens.lastDelimiter;
				}
			}
			else
			{
				currPhrase = rest;
				rest = null;
			}
			
			// this splits up unfittable words into fitting piece below
			if (currPhrase != null)
			{
				// check for forced line feed
				if (currPhrase.startsWith("\n"))
				{
					// A phrase starting with '\n' closes the current line, even if it is empty,
					// and starts a new one. For example, "x \ny" gives the lines "x " and "y".
					wrappedLines.addElement(line.toString());
					line.setLength(0);
					
					if (currPhrase.length() > 1)
						line.append(currPhrase.substring(1));
						
					continue;
				}
			}
			
			String lineText = line.toString();
			
			int spaceCount = 0;
			
			// A trailing space is allowed to hang over the width. With width 100 and a space 5 px
			// wide, "foo " still fits when line plus phrase is narrower than 105.
			if (currPhrase != null && currPhrase.endsWith(" "))
				spaceCount = font.stringWidth(" ");
			
			if (currPhrase != null && font.stringWidth(lineText + currPhrase) < width + spaceCount)
			{
				line.append(currPhrase);					
			}			
			else
			{
				// The line itself is too wide, as with one long word. The longest prefix narrower
				// than the width is emitted, the tail stays in line, and the current phrase waits
				// in rest.
				if (font.stringWidth(lineText) > width + spaceCount)
				{
					int i = lineText.length();
					boolean splitSuccess = false;
					
					while (i > 0)
					{
						String prefix = lineText.substring(0, i);
						
						if (font.stringWidth(prefix) < width)
						{
							wrappedLines.addElement(prefix);	
							line.setLength(0);
							line.append(lineText.substring(i));
							splitSuccess = true;
							rest = currPhrase;
							break;
						}
						else
						{
							i--;
						}
					}
					
					// If not even one character fits, wrapping stops and the unfinished line and
					// any remaining tokens are not added.
					if (!splitSuccess)
					{
						break;
					}
				}
				else
				{
					// Lines made only of spaces are not emitted. A null phrase means the tokens
					// are used up, so flushing this last line ends the loop.
					if (!line.toString().trim().equals(""))
						wrappedLines.addElement(line.toString());
					
					line.setLength(0);
					
					if (currPhrase == null)
						break; // the works							
					else
						line.append(currPhrase);
				}	
			}
		}
		
		String[] result = new String[wrappedLines.size()];	
		wrappedLines.copyInto(result);		
	
		// Puts back the trailing space of the input on the last line.
		if (endSpace)
			result[result.length - 1] = (new StringBuffer(result[result.length - 1])).append(" ").toString();				
		
		return result;
		
	}
  
  public TextLabel(String text)
  {
    this(text, defaultColor, defaultFillColor, defaultFont);
  }
  
  public final void setLines(String[] lines)
  {       
    int linesPrev = this.lines.length;
    this.lines = lines;
    
    if (autoWrap)
    	setWidth(computeWidth());
    
    if (!singleLine)
    	setHeight(font.getHeight() * this.lines.length + 2);
    else
    	setHeight(font.getHeight() + 2);
    
    // With an unchanged line count the height is the same, so repainting its own area is enough;
    // otherwise requestRepaint() is used.
    if (linesPrev == this.lines.length)
    	repaintArea();
    else
    	requestRepaint();   
  }
  
  public final void setText(String text)
  {
    if (text == null) text = "";
    if (maxLength != -1 && text.length() > maxLength) return;
    
    // Wraps to the full current width, while the focus-colour constructor and setFocusable()
    // subtract the margin and padding first.
    int width = getWidth();
    setLines(wrapText(text, font, width));
  }
  
  /**
   * Replaces the lines without resizing or repainting; the caller has to trigger both.
   */
  public final void setLineText(String text)
  {
  	if (text == null) return;
    
    String[] singleLine = new String[1];        
    singleLine[0] = text;
    lines = singleLine;  
  }
  
  /**
   * Sets one unwrapped line but, unlike setLineText(), resizes and repaints through setLines().
   */
  public final void setTextChecked(String text)
  {
  	if (text == null) return;
    if (maxLength != -1 && text.length() > maxLength) return;
    
    String[] singleLine = new String[1];        
    singleLine[0] = text;
    setLines(singleLine);  
  }
  
  public TextLabel(String[] lines, int color, int fillColor, Font font)
  {
    super(fillColor);
    
    this.lines = lines;
    this.color = color;
		this.font = font;
		
	  // The overridden setWidth() clears autoWrap, so after this constructor autoWrap is false
	  // until setAutoWrap(true) is called.
	  setWidth(computeWidth());	  
		setHeight(font.getHeight() * lines.length + 2);  				
	}
	
  public TextLabel(String[] lines, int color, int fillColor, Font font, int width)
  {
    super(fillColor);
    
    this.lines = lines;
    this.color = color;
		this.font = font;
		
	  setWidth(width);	  
		setHeight(font.getHeight() * lines.length + 2);  				
	}
  
  public TextLabel(String text, int color, int fillColor, Font font)
  {
    this(new String[] {text}, color, fillColor, font);		
  }
  
  private int computeWidth()
  {
  	// determine width from content
		int w = 0;
		for (int i = 0; i < lines.length; i++)
  	{
  		if (font.stringWidth(lines[i]) > w)
  			w = font.stringWidth(lines[i]);
  	}
  		
  	return w + getMarginX() + 2;
  }
	
	// set the entire text and determine lines that fit into the given width
	// this is a convenience method that derives correct wrapping as well as width/height from the text
  public TextLabel(String text, int color, int fillColor, Font font, int width)
  {
    super(fillColor);  	
				
    lines = wrapText(text, font, width);
    this.color = color;
		this.font = font;
		
		
	  setWidth(width);	  
		setHeight(font.getHeight() * lines.length + 2);  		
		
		autoWrap = false;		
	}
	
  public TextLabel(String text, int color, int fillColor, int selectedFillColor, int focusColor, Font font, int width)
  {
    super(fillColor, selectedFillColor);
    
    // Leaves room for the margin and the 2 px left padding that paint() adds.
    lines = wrapText(text, font, width - getMarginX() - 2);
    this.color = color;
    this.focusColor = focusColor;
		this.font = font;
		
	  setWidth(width);	  
		setHeight(font.getHeight() * lines.length + 2);  		
		
		autoWrap = false;		
	}
	
	public final void setFocusable(boolean allowed)
	{
		super.setFocusable(allowed);
		
		if (allowed)
		{			
			// rewrap text so that it fits in available space
			lines = wrapText(getText(), font, getWidth() - getMarginX() - 6);
			setHeight(lines.length * getFont().getHeight() + 2);
		}
	}
	
	protected final void drawText(Graphics g, String text, int x, int y, Font font, boolean focused)
	{			
		// skip if not visible
		if (y + font.getHeight() < 0 || y > ScrollableCanvas.screenHeight)
		{
			return;
		}
				
		int color = g.getColor();
		
		if (highlighted)
		{
			g.setColor(0x99CCFF);
			// The highlight box is sized with BaseScreen.fontNormal, not with this label's font.
			g.fillRect(x - 1, y + 1, BaseScreen.fontNormal.stringWidth(text), BaseScreen.fontNormal.getHeight());
			g.setColor(color);
		}
		
		g.setFont(font);
		
		if (focused && darkText)
			g.setColor(0);
		
		// draw text, masked with '*' for password fields
		if ((maskType & 0x10000) == 0x10000)
		{
			// The number of asterisks comes from the first line, not from the text passed in, and
			// masked text is never underlined.
			char[] masked = new char[lines[0].length()];
							
			for (int i = 0; i < masked.length; i++)
				masked[i] = '*';
			
			if (masked.length > 0)
				g.drawChars(masked, 0, masked.length, x, y, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
		
			if (underlined)
			{
				g.drawLine(x, y + this.getFont().getHeight(), 
									 x + this.getFont().stringWidth(text), y + this.getFont().getHeight());
			}
		}
	}
	
  /**
   * Subclasses can override this to choose the colour for a focused label.
   */
  protected void setDefaultColor(Graphics g)
  {
	  g.setColor(0x0);
  }

  public void paint(ScrollableCanvas container, Graphics g, int x, int y, boolean focused)    
  {   	
  	super.paint(container, g, x, y, focused);
  	
  	g.setColor(this.color);
  	
		if (isFocusable() && focused)
		{
			setDefaultColor(g);
		}
  	
  	// Centres the lines vertically. Example: height 40, a 12 px font and 2 lines give (40-24)/2 =
  	// 8; an offset of 0 or less falls back to 1.
  	int offset = (this.getHeight() - (font.getHeight()) * (singleLine ? 1 : this.getLineCount())) / 2;
  	int yOff = y + (offset > 0 ? offset : 1); // for center vertical alignment above and below
  	int caretX = 0;		
  	// A single-line label whose text plus 10 px exceeds its width shows only its last line.
  	int firstLine = singleLine && (font.stringWidth(getText()) + 10 > this.getWidth()) ? lines.length - 1 : 0;
  	
  	for (int i = firstLine; i < lines.length; i++)
  	{
  		int xOff = x;
  		
  		// Alignment 1 pads 2 px, 2 centres the line and 3 puts it flush right; any other value
  		// leaves it at x.
  		switch (alignment)
  		{
  			case 1: // left
  				{
  					xOff += 2;
  					break;
  				}
  			case 2: // middle
  				{
  					xOff += (this.getWidth() - font.stringWidth(lines[i])) / 2;
  					break;
  				}
  			case 3: // right
  				{
  					xOff += this.getWidth() - font.stringWidth(lines[i]) - 0;
  					break;
  				}
  		}
  		
  		// truncate first line to fit on screen
  		if (i == 0 && truncate)
  		{
	  		String s = lines[i];
	  		
	  		int w;
	  		// Cuts characters from the end until the BaseScreen.fontNormal width is at most screen
	  		// width minus 25; the result is drawn 1 px lower.
	  		for (w = BaseScreen.fontNormal.stringWidth(s); 
	  			w > ScrollableCanvas.screenWidth - 25;
	  			w = BaseScreen.fontNormal.stringWidth(s))
	  		{
	  			s = s.substring(0, s.length() - 1);
	  		}
	  		
	  		if (focused && isFocusable())
	  			g.setColor(focusColor);
	  		else
	  			g.setColor(color);
	  		
	  		drawText(g, s, xOff, yOff + 1, font, focused);	  		
  		}
  		else if (focused && isFocusable())
  		{
  			g.setColor(focusColor);
  		}
  		else
  		{
  			g.setColor(color); // restore default color
  		}  		
  		
			// A truncated first line has been drawn above and is not drawn again in full.
			if (!(i == 0 && truncate))
				drawText(g, lines[i], xOff, yOff, font, focused);
			
			if (!singleLine)
				yOff += font.getHeight();
			
			// early exit if not on screen anyway
  		if (yOff > ScrollableCanvas.screenHeight)
  			return;
  			
  		// The caret follows the last line reached in the loop.
  		if ((showCaret && focused) || showCursor) 
  			caretX = xOff + getFont().stringWidth(lines[i]);
  	}
  	
  	if ((showCaret && focused) || showCursor)
  	{
  		// yOff has moved past the last line of a multi-line label.
  		g.drawChar('|', caretX, singleLine ? yOff : yOff - font.getHeight(), Graphics.TOP|Graphics.LEFT);
  	}
  		
  }	
  
  /**
   * Lines are joined with no separator, so any line break made by '\n' is lost on rewrap.
   */
  public final String getText()
  {
  	StringBuffer result = new StringBuffer();
  	
  	for (int i = 0; i < lines.length; i++)
  		result.append(lines[i]);
  		
  	return result.toString();
  }
  
  public final Font getFont() {return font;}
    
	public final void setWidth(int width)
	{
		// Any explicit width, including the ones set by the constructors, turns autoWrap off.
		autoWrap = false;
		super.setWidth(width);
	}
  
  public final void setAlignment(int align) {alignment = align;}
  
  public final int getTextWidth() {return getFont().stringWidth(getText()) + 2;}  
  
  public final void setColor(int color) {this.color = color;}
  
  final int getColor() {return color;}
  
  /**
   * With autoWrap set, the next setLines() takes the width from the content (and clears the flag
   * again through setWidth()).
   */
  public final void setAutoWrap(boolean autoWrap) {this.autoWrap = autoWrap;}
  
  /**
   * 1 keeps the label one line high; any other value lets it grow with its lines.
   */
  public final void setMaxLines(short maxLines) {singleLine = maxLines == 1;}
  
  /**
   * An editable label shows a caret after its text while it is focused.
   */
  public final void setEditable(boolean editable) {showCaret = editable;}
  
  /**
   * A visible cursor is drawn after the text whether or not the label is focused.
   */
  public final void setCursorVisible(boolean visible) {showCursor = visible;}
  
  /**
   * Keeps a typed character that a multi-tap input is about to mask with '*'.
   */
  public final void storeChar(char c) {storedChars.append(c);}
  
  public final void setUnderlined(boolean underlined) {this.underlined = underlined;}
  
  public final void rescale(int oldWidth, int oldHeight, int newWidth, int newHeight)
  {
  	super.rescale(oldWidth, oldHeight, newWidth, newHeight);
  	// Rewraps at the new width through setText(), so maxLength is checked again.
  	setText(getText());
  }
}
