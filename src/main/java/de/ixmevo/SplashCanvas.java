package de.ixmevo;

import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------- SPLASH SCREEN -----------------------------------------------------------//
/**
* The SplashCanvas Screen is an initial page for the application. Run as a Runnable it makes itself
* current.
*/
public final class SplashCanvas extends Canvas implements Runnable {

    // --------------------------------------------- FIELDS SECTION -------------------------------------------------------------------//

    /** The splashscreen picture. */
    private Image splashImage = null;
    /** The percentage status loaded. */
    private int progress = 0;
    /** Offset of resources image x. */
    private int imageX;
    /** Offset of resources image y. */
    private int imageY;
    /** Progress bar image. */
    private TextLabel progressBar = null;
    /** Base title screen font. */
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** Base header font. */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Subtitle. */
    private String subtitle = "";
    /** Set of localized subtiles. */
    private Hashtable subtitles = new Hashtable();
    /** Titles by country. */
    private Hashtable titles = new Hashtable();
    /** Reference to client for termination. */
    private EbayMain midlet = null;
    // ---------------------------------------------- CONSTRUCTOR SECTION -------------------------------------------------------------//

    /**
    * Creates a new screen of type SplashCanvas.
    * @param p_location the country code selecting the texts
    * @param p_midlet the midlet to terminate after an exit event.
    */
    public SplashCanvas(String p_location, EbayMain p_midlet) {

        // full screen mode
        setFullScreenMode(true);
        midlet = p_midlet;

        try {

            // subtitles by country
            subtitles.put("it", "Telvaro in collaborazione con Bidsy");
            subtitles.put("uk", "Telvaro\u2019s standard mobile browsing charges will apply by accessing this content.");
            subtitles.put("es", "Solo con Telvaro");
            subtitles.put("de", "");
            subtitles.put("fr", "");
            subtitles.put("ie", "Brought to you by Telvaro");
            subtitles.put("eu", "");

            // titles by country
            titles.put("it", "Bidsy Go");
            titles.put("uk", "Bidsy Go");
            titles.put("es", "Bidsy Go");
            titles.put("de", "Bidsy Handysoftware");
            titles.put("fr", "Bidsy Go");
            titles.put("ie", "Bidsy Go");
            titles.put("eu", "");

            // store for painting of next pages
            String countrySubtitle = (String) subtitles.get(p_location);
            String countryTitle = (String) titles.get(p_location);
            if (countrySubtitle != null && AppState.vodafone.equals("1")) {
                subtitle = countrySubtitle;
            } else if (countryTitle != null) {
                subtitle = countryTitle;
            } else {
                subtitle = "Bidsy Go";
            }

            // initialize the resource holding the splash content
            splashImage = Image.createImage(getClass().getResourceAsStream("/splash.png"));
            progressBar = new TextLabel("");
            progressBar.setWidth(0);
            progressBar.setHeight(getHeight() * 5 / 100);
            progressBar.setImageOffset(ItemScreen.colorPrimary, 10079487, 200);
        }
        catch (IOException ex) {
            // load jar resource exception
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------- UTILITY METHODS SECTION -----------------------------------------------------//
    /**
    * Makes this canvas current, then asks for a repaint, which is done asynchronously.
    */
    public final void run() {
        ScrollableCanvas.display.setCurrent(this);
        repaint();
    }

    /**
    * Render the canvas content.
    * @param g a Graphics object
    */
    public final void paint(Graphics g) {

        // clear screen with white
        g.setColor(AppState.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());

        // create labels
        TextLabel subtitleLabel = new TextLabel(subtitle, 0, AppState.WHITE, titleFont, getWidth() );
        subtitleLabel.setAlignment(AppState.ALIGN_CENTER);

        // move to top and paint the subtitle
        imageX = 0;
        imageY = (getHeight() - (splashImage.getHeight() + subtitleLabel.getHeight() + progressBar.getHeight() + smallFont.getHeight() )) / 2;
        subtitleLabel.paint(null, g, imageX, imageY, false);

        // move down and paint logo
        imageX = (getWidth() - splashImage.getWidth()) / 2;
        imageY += subtitleLabel.getHeight() + 5;
        g.drawImage(splashImage, imageX, imageY, 0);

        // move down and paint loader bar
        imageY += splashImage.getHeight();
        imageY += 5;

        // update dimension
        progressBar.setWidth(splashImage.getWidth() * progress / 100);
        progressBar.paint(null, g, imageX, imageY, false);

        // rect bar
        g.setColor(11119017);
        g.drawRect(imageX, imageY, splashImage.getWidth(), progressBar.getHeight());

        // loading
        g.setColor(11119017);
        g.setFont(smallFont);
        g.drawString("Loading...", (getWidth() - smallFont.stringWidth("Loading...")) / 2, imageY + progressBar.getHeight() + 2, 0);

        // label exit
        g.setColor(0x000000);
        g.setFont(smallFont);
        g.drawString("Exit", getWidth() - smallFont.stringWidth("Exit") - 5, getHeight() - smallFont.getHeight() - 5, 0);
    }

    // ----------------------------------------------- GETTER / SETTER SECTION ------------------------------------------------------//
    /**
    * Updates the load percentage.
    * @param p_percentage the current load percentage
    */
    public final void setProgress(int p_percentage) {
        progress = p_percentage;
        repaint();
    }

    // ----------------------------------------------- EVENT HANDLER SECTION --------------------------------------------------------//
    /**
    * Signal a key-pressed event, it is overriding the canvas method.
    * @param p_keyCode the key code
    */
    protected final void keyPressed(int p_keyCode) {
        
        if (p_keyCode == AppState.rightSoftKey && midlet != null) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
    * Signal a key-released event, it is overriding the canvas method.
    * @param p_keyCode the key code
    */
    protected final void keyReleased(int p_keyCode) {
    }

    /**
    * Signal a key-repeated event, it is overriding the canvas method.
    * @param p_keyCode the key code
    */
    protected final void keyRepeated(int p_keyCode) {
    }

    /**
    * Signal a pointer-dragged event, it is overriding the canvas method.
    * @param p_pointerX the x location for the pointer drag
    * @param p_pointerY the y location for the pointer drag
    */
    protected final void pointerDragged(int p_pointerX, int p_pointerY) {
    }

    /**
    * Signal a pointer-pressed event, it is overriding the canvas method; a press on the exit label acts as the exit key.
    * @param p_pointerX the x location for the pointer press
    * @param p_pointerY the y location for the pointer press
    */
    protected final void pointerPressed(int p_pointerX, int p_pointerY) {
        
        if ( p_pointerX >= getWidth() - smallFont.stringWidth("Exit") - 5 && p_pointerY >= getHeight() - smallFont.getHeight() - 5 ) {
            keyPressed(AppState.rightSoftKey);
        }
    }

    /**
    * Signal a pointer-released event, it is overriding the canvas method.
    * @param p_pointerX the x location for the pointer release
    * @param p_pointerY the y location for the pointer release
    */
    protected final void pointerReleased(int p_pointerX, int p_pointerY) {
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------//

}
