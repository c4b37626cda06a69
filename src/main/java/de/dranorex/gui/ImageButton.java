/*
 * A focusable button that paints either one of its image fields or its coloured label, and shows a
 * pressed look for one paint after FIRE. handleGameAction(FIRE) sets state to 1. The next paint
 * draws the pressed look, sets state back to 0 and clears the fill colour. Without images, the
 * label is painted one pixel smaller than the button, and when pressed it is also shifted one
 * pixel right and down.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton extends TextLabel
{
  /**
   * 0 means resting and 1 means FIRE was handled but the pressed look has not been painted yet;
   * only paint sets it back to 0.
   */
  private int  state          = 0;

  public Image normalImage;
  public Image hoverImage;
  public Image activeImage;
  /**
   * While true, every paint takes the pressed path, whatever state holds.
   */
  public boolean locked = false;
  public Image refreshSelectedImage;

  public ImageButton(String label, int color, int fillColor, int selectedFillColor, int focusColor, int borderColor, Font font, int labelWidth)
  {
    super(label, color, fillColor, selectedFillColor, focusColor, font, labelWidth);
    // The border colour is the only one not handed to the label.
    setBorderColor(borderColor);
    setFocusable(true);
    setAlignment(2);
    // Starts in label mode. With useImages true, paint draws the image fields instead, and each
    // image it picks must be non-null, since Graphics.drawImage throws on null.
    useImages = false;
    // The extra pixel leaves room for the pressed label, which paint draws one pixel smaller and
    // offset by one: with labelWidth 40 the button is 41 wide and the label 40 wide, at x when
    // resting or x + 1 when pressed.
    setWidth(labelWidth + 1);
    setHeight(getHeight() + 3);
  }

  public ImageButton(String label, int color, int fillColor, int selectedFillColor, int focusColor, int borderColor, Font font, int labelWidth, int tabOrder)
  {
    this(label, color, fillColor, selectedFillColor, focusColor, borderColor, font, labelWidth);
    super.setTabOrder(tabOrder);
  }

  public final void paint(ScrollableCanvas screen, Graphics g, int x, int y, boolean selected)
  {
    if (screen.menu != null)
    {
      if (screen.focusedItem == screen.menu)
      {
        System.out.println("REFRESH BUTTON SELECTED");
      }
    }
    
    
    if (!isEnabled())
    {
      return;
    }

    // state 0 is the resting look. handleGameAction(FIRE) sets state 1, which shows the pressed look for one
    // paint and is then reset. locked forces the pressed path on every paint.
    if (state == 0 && !locked)
    {
      // Pressed and marked selected gives refreshSelectedImage when this paint is selected and the
      // command handler has focus, otherwise hoverImage. Pressed but not marked selected gives
      // activeImage or normalImage. Not pressed gives hoverImage or normalImage, chosen by the
      // selected argument.
      if (useImages)
      {
        if (isPressed())
        {
          if (isSelected())
          {
            if (selected && screen.getCommandHandler() == screen.focusedItem)
            {
              g.drawImage(refreshSelectedImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.drawImage(hoverImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
          }
          else
          {
            if (selected)
            {
              g.drawImage(activeImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.drawImage(normalImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        else
        {
          if (selected)
          {
            g.drawImage(hoverImage, x, y, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            g.drawImage(normalImage, x, y, Graphics.LEFT | Graphics.TOP);
          }
        }
        super.paint(screen, g, x, y, selected);
      }
      else
      {
        // Shrinking by one around super.paint and restoring afterwards leaves the stored size the
        // same between paints.
        setHeight(getHeight() - 1);
        setWidth(getWidth() - 1);
        super.paint(screen, g, x, y, selected);
        setHeight(getHeight() + 1);
        setWidth(getWidth() + 1);
      }
      // The resting branch returns here, so the fill colour is cleared only after a pressed paint.
      return;
    }
    else if (state == 1 || locked)
    {
      // Resetting first means the pressed look lasts exactly one paint unless locked is set.
      state = 0;
      if (useImages)
      {
        if (isPressed())
        {
          if (isSelected())
          {
            if (selected && screen.getCommandHandler() == screen.focusedItem)
            {
              g.drawImage(refreshSelectedImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.drawImage(hoverImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
          }
          else
          {
            if (selected)
            {
              g.drawImage(activeImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.drawImage(normalImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        else
        {
          if (selected)
          {
            g.drawImage(hoverImage, x, y, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            g.drawImage(normalImage, x, y, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
      else
      {
        setHeight(getHeight() - 1);
        setWidth(getWidth() - 1);
        super.paint(screen, g, x + 1, y + 1, selected);
        setHeight(getHeight() + 1);
        setWidth(getWidth() + 1);
      }
    }
    // -1 is the value Widget.paint treats as no fill colour.
    setFillColor(-1);
  }

  /**
   * Game action FIRE arms the pressed look for the next paint and sets the low two bits of the
   * result.
   */
  public final int handleGameAction(int gameAction)
  {
    if (gameAction == Canvas.FIRE)
    {
      state = 1;
      return 3 | super.handleGameAction(gameAction);
    }
    else
    {
      return super.handleGameAction(gameAction);
    }
  }

  public final int getState()
  {
    return state;
  }

  protected final void setDefaultColor(Graphics g)
  {}

  public final void onComponentAction(Widget item)
  {
    if (hasListener())
    {
      super.onComponentAction(item);
    }
  }
}
