/*
 * A fixed-size widget that paints one image over the Widget background and frames it when focused
 * inside a FocusPanel. The image is drawn either aligned inside the widget's bounds with a
 * two-pixel inset, or pixel by pixel with a colour key. The size is taken from the image at
 * construction and in setImage, so the image must not be null there.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends Widget
{
  private int   transparentColor = -1;
  /**
   * Mode 2 takes the key from the image's top-left pixel on every paint.
   */
  private int   colorMode        = 2;
  private int   tolerance        = 0;
  private boolean useColorKey = false;
  private Image image;
  private int   alignment        = 0;

  public ImageWidget(Image image)
  {
    super(-1);
    this.image = image;
    setHeight(image.getHeight());
    setWidth(image.getWidth());
    setHeightFixed(true);
    setWidthFixed(true);
  }

  public void paint(ScrollableCanvas screen, Graphics g, int x, int y, boolean selected)
  {
    if (image == null)
    {
      return;
    }

    super.paint(screen, g, x, y, selected);

    if (useColorKey)
    {
      int minTransparent = -1 * (transparentColor - tolerance);
      int maxTransparent = -1 * (transparentColor + tolerance);
      
      // The sampled pixel replaces transparentColor and collapses the range to one value, so only
      // exact matches are skipped.
      if (colorMode == 2)
      {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        transparentColor = rgb[0];
        minTransparent = transparentColor;
        maxTransparent = transparentColor;
      }
  
      for (int row = 0; row < image.getHeight(); row++)
      {
        int[] rgbData = new int[image.getWidth()];
        image.getRGB(rgbData, 0, image.getWidth(), 0, row, image.getWidth(), 1);
  
        for (int col = 0; col < rgbData.length; col++)
        {
          // Pixels equal to -1 (opaque white) are never drawn. Every other pixel outside the range
          // is drawn on its own, and a failing draw skips only that pixel.
          if (rgbData[col] != -1 && (rgbData[col] < minTransparent || rgbData[col] > maxTransparent))
          {
            try
            {
              g.drawRGB(rgbData, col, 1, x + col, y + row, 1, 1, false);
            }
            catch (Exception e)
            {}
          }
        }
      }
    }
    else
    {
      int xPos = x;
      int yPos = y;
  
      // Alignment 1 centres vertically, 2 centres both ways, 3 aligns right and centres
      // vertically, 6 centres horizontally, and any other value keeps the top-left corner. For
      // example, a widget 30 high holding a 20-high image adds (30 - 20) / 2 = 5 to yPos.
      switch (alignment)
      {
        case 1:
          // Mitte V
          yPos += ((getHeight() - image.getHeight()) / 2);
          break;
        case 2:
          // Genau Mittig
          xPos += ((getWidth() - image.getWidth()) / 2);
          yPos += ((getHeight() - image.getHeight()) / 2);
          break;
        case 3:
          // Rechts
          xPos += ((getWidth() - image.getWidth()));
          yPos += ((getHeight() - image.getHeight()) / 2);
          break;
        case 6:
          // Mitte H
          xPos += ((getWidth() - image.getWidth()) / 2);
          break;
        default:
          break;
      }
      g.drawImage(image, xPos + 2, yPos + 2, Graphics.LEFT | Graphics.TOP);
    }
    if (isFocusable() && selected)
    {
      FocusPanel focusPanel;

      if (screen.focusedItem instanceof FocusPanel)
      {
        focusPanel = (FocusPanel) screen.focusedItem;
        if (focusPanel == null)
          return;
        // The three rectangles follow the image size rather than the widget size, and ignore the
        // alignment offset.
        g.drawRect(x, y, image.getWidth() - 1, image.getHeight() - 1);
        g.drawRect(x + 1, y + 1, image.getWidth() - 3, image.getHeight() - 3);
        g.drawRect(x - 1, y - 1, image.getWidth() + 1, image.getHeight() + 1);
      }
    }
  }

  public final void setAlignment(int align)
  {
    this.alignment = align;
  }

  public final void setImage(Image image)
  {
    this.image = image;
    setHeight(this.image.getHeight());
    setWidth(this.image.getWidth());
    requestRepaint();
  }

  public final Image getImage()
  {
    return image;
  }
}
