/*
 * Base class for drawn widgets, holding size, position, margins, colours, shape and border
 * settings, focus and visibility flags, an optional action listener and the canvas it was last
 * painted on. paint records that canvas and position, then fills the background and draws a border
 * according to whether the widget is selected. repaintArea and requestRepaint use the recorded
 * canvas, so they do nothing before the first paint. Colour fields use -1 to mean no colour, and a
 * disabled widget paints nothing and reports a height of 0.
 */
package de.dranorex.gui;

import de.dranorex.event.ComponentActionListener;
import de.dranorex.event.SizeProvider;
import de.dranorex.misc.GraphicsHelper;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
  /**
   * 1 paints a rounded rectangle and 2 a plain one; setShape maps any other value to 2.
   */
  private short                  shape                      = 2;
  /**
   * Selects the edge drawBorder draws: 0 top, 1 bottom, 2 left, 3 right, 4 the full outline; any
   * other value draws no border.
   */
  private short                  borderSide                 = 4;
  private short                  borderWidth                = 4;
  private short                  selectedShape              = 2;
  /**
   * Set by paint: 11 means fill and border, 12 fill only, 13 border only, 10 neither.
   */
  private short                  drawMode;

  private boolean                widthFixed                 = false;
  private boolean                heightFixed                = false;
  /**
   * Corner arc used by fillRoundRect and drawRoundRect for the unselected look, and passed on to
   * drawShape.
   */
  private int                    arcWidth                   = 20;
  private int                    selectedArcWidth           = 20;
  private int                    selectedOffsetX            = -1;
  private int                    selectedOffsetY            = -1;
  private int                    offsetX                    = -1;
  private int                    offsetY                    = -1;
  /**
   * Set by setSelectedImageOffset and setImageOffset. When true, the matching paint path draws
   * through GraphicsHelper instead of with flat colours.
   */
  private boolean                hasSelectedImage           = false;
  private boolean                hasImage                   = false;
  private int                    selectedImageType          = -1;
  private int                    imageType                  = -1;
  /**
   * When true, Widget.paint returns at once, leaving all drawing to the subclass.
   */
  public boolean                 useImages;

  private int                    marginX                    = 0;
  private int                    marginY                    = 0;

  private ComponentActionListener listener                  = null;
  private SizeProvider           eventSource                = null;
  private boolean                visible                    = true;
  private boolean                focusable                  = false;
  private boolean                enabled                    = true;
  private int                    borderColor                = -1;
  private int                    selectedBorderColor        = -1;
  private int                    fillColor                  = -1;
  private int                    selectedFillColor          = -1;

  private int                    height                     = 0;
  private int                    width                      = 0;
  private int                    x;
  private int                    y;
  private int                    tabOrder;
  private String                 label;
  private Object                 userData                   = null;

  /**
   * Recorded by paint and used for repaint requests.
   */
  public ScrollableCanvas        screen;

  private boolean                pressed;
  private boolean                selected;
  /**
   * When true, isVisible reports true for every widget, whatever its own flag says.
   */
  public static boolean          forceVisible               = false;

  protected Widget(int fillColor)
  {
    this.fillColor = fillColor;
  }

  protected Widget(int fillColor, int selectedFillColor)
  {
    this.fillColor = fillColor;
    this.selectedFillColor = selectedFillColor;
  }

  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public final boolean isEnabled()
  {
    return enabled;
  }

  public final void setMarginY(int marginY)
  {
    this.marginY = marginY;
  }

  public final int getMarginY()
  {
    return marginY;
  }

  public final void setMarginX(int marginX)
  {
    this.marginX = marginX;
  }

  public final int getMarginX()
  {
    return marginX;
  }

  public final int getTabOrder()
  {
    return tabOrder;
  }

  public final void setTabOrder(int tabOrder)
  {
    this.tabOrder = tabOrder;
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  public final void setFillColor(int fillColor)
  {
    this.fillColor = fillColor;
  }

  public final int getFillColor()
  {
    return fillColor;
  }

  public final void setBorderColor(int borderColor)
  {
    this.borderColor = borderColor;
  }

  public final int getBorderColor()
  {
    return borderColor;
  }

  public void setFocusable(boolean focusable)
  {
    this.focusable = focusable;
  }

  public final boolean isFocusable()
  {
    return focusable;
  }

  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public final boolean isVisible()
  {
    if (Widget.forceVisible)
      return true;

    return visible;
  }

  /**
   * Registering a listener also makes the widget focusable.
   */
  public final void setListener(ComponentActionListener listener)
  {
    focusable = true;
    this.listener = listener;
  }

  /**
   * Any exception thrown by the listener is caught and printed here, so the caller never sees it.
   */
  public void onComponentAction(Widget item)
  {
    if (listener != null)
    {
      try
      {
        listener.onComponentAction(item);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns 0 without an event source, otherwise that source's size.
   */
  public int handleGameAction(int gameAction)
  {
    if (eventSource == null)
      return 0;

    return eventSource.size();
  }

  /**
   * xPos and yPos are the minimum corner, but maxWidth and maxHeight are absolute right and bottom
   * limits: with x 10 and width 20, the widget fits only when maxWidth is at least 30.
   */
  public final boolean isWithin(int xPos, int yPos, int maxWidth, int maxHeight)
  {
    if (getX() >= xPos && getY() >= yPos && getY() + getHeight() <= maxHeight && getX() + getWidth() <= maxWidth)
    {
      return true;
    }

    return false;
  }

  public void paint(ScrollableCanvas screen, Graphics g, int x, int y, boolean selected)
  {
    if (!enabled || useImages)
    {
      return;
    }

    // Position and screen are stored before any drawing, so repaintArea later covers the place
    // where the widget was painted.
    drawMode = 10;
    this.screen = screen;
    this.x = x;
    this.y = y;

    // The selected look uses only the selected colours, shape and arc. With neither
    // selectedFillColor nor selectedBorderColor set and no selected image offset, nothing is
    // drawn, even if the normal colours are set.
    if (selected)
    {
      if (selectedFillColor != -1 && selectedBorderColor != -1)
      {
        drawMode = 11;
      }
      else if (selectedFillColor != -1)
      {
        drawMode = 12;
      }
      else if (selectedBorderColor != -1)
      {
        drawMode = 13;
      }
      else
      {
        drawMode = 10;
      }

      switch (selectedShape)
      {
        case 1:
        {
          // With a selected image offset, drawShape draws the background and the border follows,
          // whatever drawMode says.
          if (hasSelectedImage)
          {
            drawShape(g, x, y, selectedArcWidth, selectedOffsetX, selectedOffsetY, selectedImageType);
            drawBorder(g, x, y, selectedBorderColor, selected);
            return;
          }
          else
          {
            switch (drawMode)
            {
              case 11:
              {
                g.setColor(selectedFillColor);
                g.fillRoundRect(x, y, getWidth(), getHeight(), selectedArcWidth, selectedArcWidth);
                drawBorder(g, x, y, selectedBorderColor, selected);
                return;
              }
              case 12:
              {
                g.setColor(selectedFillColor);
                g.fillRoundRect(x, y, getWidth(), getHeight(), selectedArcWidth, selectedArcWidth);
                return;
              }
              case 13:
              {
                drawBorder(g, x, y, selectedBorderColor, selected);
                return;
              }
              default:
                return;
            }
          }
        }
        case 2:
        {
          if (hasSelectedImage)
          {
            GraphicsHelper.drawGradientFrame(g, x, y, getWidth(), getHeight(), selectedOffsetX, selectedOffsetY, selectedImageType);
            drawBorder(g, x, y, selectedBorderColor, selected);
            return;
          }
          else
          {
            switch (drawMode)
            {
              case 11:
              {
                g.setColor(selectedFillColor);
                g.fillRect(x, y, getWidth(), getHeight());
                drawBorder(g, x, y, selectedBorderColor, selected);
                return;
              }
              case 12:
              {
                g.setColor(selectedFillColor);
                g.fillRect(x, y, getWidth(), getHeight());
                return;
              }
              case 13:
              {
                drawBorder(g, x, y, selectedBorderColor, selected);
                return;
              }
              default:
                return;
            }
          }
        }
        default:
          return;
      }
    }
    else
    {
      if (fillColor != -1 && borderColor != -1)
      {
        drawMode = 11;
      }
      else if (fillColor != -1)
      {
        drawMode = 12;
      }
      else if (borderColor != -1)
      {
        drawMode = 13;
      }
      else
      {
        drawMode = 10;
      }

      switch (shape)
      {
        case 1:
        {
          // The image-based paths break out of the switch instead of returning, so the border is
          // drawn by the call after it.
          if (hasImage)
            drawShape(g, x, y, arcWidth, offsetX, offsetY, imageType);
          else
          {
            switch (drawMode)
            {
              case 11:
              {
                g.setColor(fillColor);
                g.fillRoundRect(x, y, getWidth(), getHeight(), arcWidth, arcWidth);
                drawBorder(g, x, y, borderColor, selected);
                return;
              }
              case 12:
              {
                g.setColor(fillColor);
                g.fillRoundRect(x, y, getWidth(), getHeight(), arcWidth, arcWidth);
                return;
              }
              case 13:
              {
                drawBorder(g, x, y, borderColor, selected);
                return;
              }
              default:
                return;
            }
          }
          break;
        }
        case 2:
        {
          if (hasImage)
          {
            GraphicsHelper.drawGradientFrame(g, x, y, getWidth(), getHeight(), offsetX, offsetY, imageType);
          }
          else
          {
            switch (drawMode)
            {
              case 11:
              {
                g.setColor(fillColor);
                g.fillRect(x, y, getWidth(), getHeight());
                drawBorder(g, x, y, borderColor, selected);
                return;
              }
              case 12:
              {
                g.setColor(fillColor);
                g.fillRect(x, y, getWidth(), getHeight());
                return;
              }
              case 13:
              {
                drawBorder(g, x, y, borderColor, selected);
                return;
              }
              default:
                return;
            }
          }
          break;
        }
        default:
          return;
      }
    }
    // Reached only after an unselected image-based background.
    drawBorder(g, x, y, borderColor, selected);
  }

  private void drawBorder(Graphics g, int x, int y, int borderColor, boolean selected)
  {
    if (borderColor == -1)
    {
      return;
    }

    // The outline's shape follows the selected state, so a rounded selected look gets a rounded
    // border.
    short activeShape = shape;
    if (selected)
    {
      activeShape = this.selectedShape;
    }

    switch (activeShape)
    {
      case 2:
      {
        switch (borderSide)
        {
          case 0:
          {
            g.setColor(borderColor);
            // Graphics.drawLine includes both end points, so these lines span getWidth() + 1
            // pixels.
            g.drawLine(x, y, x + getWidth(), y);
            return;
          }
          case 1:
          {
            System.err.println("Border Bottom.................................");
            g.setColor(borderColor);
            g.drawLine(x, y + getHeight(), x + getWidth(), y + getHeight());
            return;
          }
          case 2:
          {
            g.setColor(borderColor);
            g.drawLine(x - 1, y, x - 1, y + getHeight());
            return;
          }
          case 3:
          {
            g.setColor(borderColor);
            g.drawLine(x + getWidth() + 1, y, x + getWidth() + 1, y + getHeight());
            return;
          }
          case 4:
          {
            g.setColor(borderColor);
            // drawRect covers width + 1 columns and height + 1 rows, so this outline is getWidth()
            // + 1 wide and getHeight() high.
            g.drawRect(x, y, getWidth(), getHeight() - 1);
            return;
          }
        }
        return;
      }
      case 1:
      {
        switch (borderSide)
        {
          case 0:
          {
            g.setColor(borderColor);
            // On rounded shapes, the top and bottom lines sit one pixel outside the filled area.
            g.drawLine(x, y - 1, x + getWidth(), y - 1);
            return;
          }
          case 1:
          {
            g.setColor(borderColor);
            g.drawLine(x, y + getHeight() + 1, x + getWidth(), y + getHeight() + 1);
            return;
          }
          case 2:
          {
            g.setColor(borderColor);
            g.drawLine(x - 1, y, x - 1, y + getHeight());
            return;
          }
          case 3:
          {
            g.setColor(borderColor);
            g.drawLine(x + getWidth() + 1, y, x + getWidth() + 1, y + getHeight());
            return;
          }
          case 4:
          {
            g.setColor(borderColor);
            // The arc matches the look being painted, so a selected outline uses selectedArcWidth.
            int arc = selected ? selectedArcWidth : arcWidth;
            g.drawRoundRect(x, y, getWidth(), getHeight() - 1, arc, arc);
            return;
          }
        }
        return;
      }
      default:
        return;
    }
  }

  /**
   * Types 100, 200 and unknown types use drawGradientShadow with the unselected fillColor, even for
   * the selected look. Type 500 uses drawGlow with half the arc.
   */
  private void drawShape(Graphics g, int x, int y, int arcWidth, int offsetX, int offsetY, int imageType)
  {
    switch (imageType)
    {
      case 100:
      {
        GraphicsHelper.drawGradientShadow(g, x, y, getWidth(), getHeight(), arcWidth, offsetX, offsetY, fillColor, imageType);
        break;
      }
      case 200:
      {
        GraphicsHelper.drawGradientShadow(g, x, y, getWidth(), getHeight(), arcWidth, offsetX, offsetY, fillColor, imageType);
        break;
      }
      case 500:
      {
        GraphicsHelper.drawGlow(g, x, y, getWidth(), getHeight(), arcWidth, offsetX, offsetY, arcWidth / 2);
        break;
      }
      default:
      {
        GraphicsHelper.drawGradientShadow(g, x, y, getWidth(), getHeight(), arcWidth, offsetX, offsetY, fillColor, imageType);
        break;
      }
    }
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  /**
   * A disabled widget reports height 0 but keeps its stored height, and getWidth is not affected.
   */
  public int getHeight()
  {
    if (enabled)
      return height;

    return 0;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public final int getWidth()
  {
    return width;
  }

  public final void setWidthFixed(boolean widthFixed)
  {
    this.widthFixed = widthFixed;
  }

  public final void setHeightFixed(boolean heightFixed)
  {
    this.heightFixed = heightFixed;
  }

  public final int getX()
  {
    return x;
  }

  public final int getY()
  {
    return y;
  }

  void setY(int y)
  {
    this.y = y;
  }

  public final boolean hasListener()
  {
    if (listener != null)
    {
      return true;
    }

    return false;
  }

  public final void repaintArea()
  {
    if (screen != null)
    {
      // Repaints only the rectangle recorded by the last paint.
      screen.repaintRegion(getX(), getY(), getWidth(), getHeight());
    }
  }

  public final void requestRepaint()
  {
    if (screen != null)
    {
      // A paused canvas gets no repaint request.
      if (!screen.paused)
        screen.repaintCanvas();
    }
  }

  public final void setShape(int shape)
  {
    switch (shape)
    {
      case 1:
      {
        this.shape = 1;
        break;
      }
      case 2:
      {
        this.shape = 2;
        break;
      }
      default:
      {
        this.shape = 2;
        break;
      }
    }
  }

  public final void setSelectedBorderColor(int selectedBorderColor)
  {
    this.selectedBorderColor = selectedBorderColor;
  }

  public final boolean isPressed()
  {
    return pressed;
  }

  final boolean isSelected()
  {
    return selected;
  }

  /**
   * Types 100 to 500 are kept as given and any other value becomes 200. Setting an offset switches
   * the unselected background from flat colours to image-based drawing.
   */
  public final void setImageOffset(int offsetX, int offsetY, int imageType)
  {
    this.offsetY = offsetY;
    this.offsetX = offsetX;
    switch (imageType)
    {
      case 100:
      {
        this.imageType = 100;
        break;
      }
      case 200:
      {
        this.imageType = 200;
        break;
      }
      case 300:
      {
        this.imageType = 300;
        break;
      }
      case 400:
      {
        this.imageType = 400;
        break;
      }
      case 500:
      {
        this.imageType = 500;
        break;
      }
      default:
      {
        this.imageType = 200;
        break;
      }
    }

    hasImage = true;
  }

  public final void setBorderSide(short borderSide)
  {
    this.borderSide = borderSide;
  }

  /**
   * Uses the same type mapping as setImageOffset, but for the selected look, whose flat colours it
   * replaces.
   */
  public final void setSelectedImageOffset(int offsetX, int offsetY, int imageType)
  {
    this.selectedOffsetY = offsetY;
    this.selectedOffsetX = offsetX;
    switch (imageType)
    {
      case 100:
      {
        this.selectedImageType = 100;
        break;
      }
      case 200:
      {
        this.selectedImageType = 200;
        break;
      }
      case 300:
      {
        this.selectedImageType = 300;
        break;
      }
      case 400:
      {
        this.selectedImageType = 400;
        break;
      }
      case 500:
      {
        this.selectedImageType = 500;
        break;
      }
      default:
      {
        this.selectedImageType = 200;
        break;
      }
    }

    hasSelectedImage = true;
  }

  /**
   * Setting an arc also switches the unselected shape to rounded.
   */
  public final void setRoundedArc(int arcWidth)
  {
    this.arcWidth = arcWidth;
    this.shape = 1;
  }

  /**
   * Also switches the selected shape to rounded.
   */
  public final void setSelectedRoundedArc(int selectedArcWidth)
  {
    this.selectedArcWidth = selectedArcWidth;
    this.selectedShape = 1;
  }

  public final void setUserData(Object userData)
  {
    this.userData = userData;
  }

  public final Object getUserData()
  {
    return userData;
  }

  /**
   * Unlike setShape, this stores any short unchanged; values other than 1 and 2 paint no selected
   * background or border.
   */
  public final void setSelectedShape(short selectedShape)
  {
    this.selectedShape = selectedShape;
  }

  /**
   * Scales each side that is not fixed by the ratio of new to old screen size. The division is
   * integer, so Math.floor changes nothing: width 44 with an old width of 176 and a new one of 240
   * gives 240 * 44 / 176 = 60. An old size of 0 throws ArithmeticException for any side that is
   * not fixed.
   */
  public void rescale(int oldWidth, int oldHeight, int screenWidth, int screenHeight)
  {
    if (!widthFixed)
      setWidth((int) Math.floor((screenWidth * getWidth()) / oldWidth));

    if (!heightFixed)
      setHeight((int) Math.floor((screenHeight * getHeight()) / oldHeight));
  }
}
