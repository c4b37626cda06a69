/*
 * Animates a horizontal strip of equal-width frames by showing a frame-sized window onto the image
 * and moving it on a background thread. run advances scrollOffset by frameWidth every 150 ms and
 * asks for a repaint of the area last recorded by paint. paint clips to one frame and draws the
 * image shifted left by the offset.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingImage extends Widget implements Runnable
{
  private int     scrollOffset = 0;
  private int     frameWidth   = 0;
  private int     frameHeight  = 0;
  private int     frameCount   = 0;

  private Image   image;

  private volatile boolean running = false;
  private Thread  thread       = null;
  private int     frameIndex   = 0;

  public ScrollingImage(Image image, int frameWidth, int frameHeight, int frameCount)
  {
    super(-1);
    this.frameHeight = frameHeight;
    this.frameWidth = frameWidth;
    this.frameCount = frameCount;
    this.image = image;
    setWidth(this.frameWidth);
    setHeight(this.frameHeight);
  }

  public final void paint(ScrollableCanvas screen, Graphics g, int x, int y, boolean selected)
  {
    super.paint(screen, g, x, y, selected);
    if (image == null)
    {
      return;
    }

    // The frame is clipped within the caller's clip, which is restored for later widgets.
    int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
    g.clipRect(x, y, frameWidth, frameHeight);
    g.drawImage(image, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public final void run()
  {
    frameIndex = 0;
    while (running)
    {
      // With frameWidth 16 and frameCount 4 the offsets run 16, 32, 48 and then back to 0; a count
      // of 0 or 1 keeps the offset at 0.
      scrollOffset += frameWidth;
      frameIndex++;

      if (frameIndex >= frameCount)
      {
        frameIndex = 0;
        scrollOffset = 0;
      }

      repaintArea();
      try
      {
        if (thread != null)
          Thread.sleep(150);
      }
      catch (Throwable t)
      {}
    }
  }

  public final void start()
  {
    // Stopping first waits for any earlier thread to end before a new one is created.
    stop();
    running = true;
    thread = new Thread(this);
    thread.start();
  }

  public final void stop()
  {
    running = false;
    if (thread != null)
    {
      try
      {
        thread.join();
      }
      catch (Throwable t)
      {}
    }
    thread = null;
  }
}
