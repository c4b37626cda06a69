package de.ixmevo;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dranorex.gui.GuiContext;
import de.dranorex.gui.TextElement;
import de.ixmevo.misc.Client;

/**
 * Full-screen splash showing a header line, the splash image, a progress bar under it and a
 * "Loading..." caption. All key and pointer input is ignored while it is shown.
 */
public class SplashCanvas extends Canvas implements Runnable {
    private Image splashImage = null;
    private int progress = 0;
    private int posX;
    private int posY;
    private TextElement progressBar = null;
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String appName = null;
    private Hashtable distributionTexts = new Hashtable();

    public SplashCanvas(String distribution) {
        setFullScreenMode(true);
        try {
            this.distributionTexts.put("it", "Vodafone in collaborazione con eBay");
            this.distributionTexts.put("uk", "Vodafone’s standard mobile browsing charges will apply by accessing this content.");
            this.distributionTexts.put("es", "Solo con Vodafone");
            this.distributionTexts.put("de", "");
            this.distributionTexts.put("fr", "");
            this.distributionTexts.put("ie", "Brought to you by Vodafone");
            this.distributionTexts.put("eu", "");
            // A distribution code not in the table falls back to the generic app name.
            String tmp = (String) this.distributionTexts.get(distribution);
            if (tmp == null) {
                this.appName = "eBay Mobile";
            } else {
                this.appName = tmp;
            }
            // The image's width and height drive the whole layout and the bar width in paint.
            this.splashImage = Image.createImage(getClass().getResourceAsStream("/splash.png"));
            this.progressBar = new TextElement("");
            // Starts empty; paint sets the real width from the current progress.
            this.progressBar.setWidth(0);
            // The bar is 5% of screen height, with integer division; a 320 px screen gives 16 px.
            this.progressBar.setHeight(getHeight() * 5 / 100);
            this.progressBar.setStyle(Client.progressStart, 10079487, 200);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Makes this canvas current, then asks for a repaint, which is done asynchronously.
     */
    public void run() {
        GuiContext.display.setCurrent(this);
        repaint();
    }

    /**
     * The empty handlers drop input so nothing reacts during loading.
     */
    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    public void paint(Graphics g) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        String text = null;
        // The distribution text is used only when the flag is exactly "1".
        if (Client.showAppName.equals("1"))
            text = this.appName;
        else
            text = "eBay Mobile";
        TextElement header = new TextElement(text, 0, 0x00ffffff, this.boldFont, getWidth());
        header.setAlignment(2);
        this.posX = 0;
        // Centres the stacked block vertically. Header 20, image 200, bar 16 and font 14 on a 320
        // px screen give (320 - 250) / 2 = 35. The 5 px gaps and the caption offset are not in the
        // sum.
        this.posY = (getHeight() - (this.splashImage.getHeight() + header.getHeight() + this.progressBar.getHeight() + this.smallFont.getHeight())) / 2;
        header.paint(null, g, this.posX, this.posY, false);
        // The bar uses the same x as the image, so both line up.
        this.posX = (getWidth() - this.splashImage.getWidth()) / 2;
        this.posY = this.posY + header.getHeight() + 5;
        g.drawImage(this.splashImage, this.posX, this.posY, 0);
        this.posY = this.posY + this.splashImage.getHeight();
        this.posY = this.posY + 5;
        // Progress is a percentage of the image width: 200 px at 40 gives 80 px. The value is not
        // clamped.
        this.progressBar.setWidth(this.splashImage.getWidth() * this.progress / 100);
        this.progressBar.paint(null, g, this.posX, this.posY, false);
        g.setColor(0x00a9a9a9);
        // The frame is drawn after the fill, so it always shows the full 100% width.
        g.drawRect(this.posX, this.posY, this.splashImage.getWidth(), this.progressBar.getHeight());
        g.setColor(0x00a9a9a9);
        g.setFont(this.smallFont);
        g.drawString("Loading...", (getWidth() - this.smallFont.stringWidth("Loading...")) / 2, this.posY + this.progressBar.getHeight() + 2, 0);
    }

    /**
     * Expects a percentage; the repaint is asynchronous.
     */
    public void setProgress(int p) {
        this.progress = p;
        repaint();
    }
}
