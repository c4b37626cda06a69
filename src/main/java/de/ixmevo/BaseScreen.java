package de.ixmevo;

import javax.microedition.lcdui.Font;

import de.dranorex.gui.ScrollableCanvas;
import de.ixmevo.misc.AppState;

/**
 * Parent class of every user-facing screen. Holds the shared fonts, the
 * content width and margin derived from the screen width and the loaded
 * flag used by the screens.
 */
public abstract class BaseScreen extends ScrollableCanvas {

	private static final int fontFace = Font.getDefaultFont().getFace();
	public static Font fontNormal;
	public static Font fontSmall;
	public static Font fontBold;

	public boolean loaded = false;
	
	public boolean busy;
	
	public int contentWidth;
	/**
	 * Integer percentages. Example: width 240 gives margin 7 and contentWidth 225, leaving the
	 * content centred.
	 */
	public int margin = screenWidth * 3 / 100;
	
	/** Vertical gap between stacked items, passed to addItemAt. */
	public int vSpace = 5;
	
	public static EbayMain midlet;
	
	public static int colorDialog;
	
	public static int colorDivider;

	static {
		Font.getDefaultFont().getSize();
		fontNormal = Font.getFont(fontFace, Font.STYLE_PLAIN, AppState.fontSize);
		// Fixed at the small size, independent of AppState.fontSize.
		fontSmall = Font.getFont(fontFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(fontFace, Font.STYLE_UNDERLINED, AppState.fontSize);
		fontBold = Font.getFont(fontFace, Font.STYLE_BOLD, AppState.fontSize);
		Font.getFont(fontFace, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, AppState.fontSize);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, AppState.fontSize);
		colorDialog = 192784672;
		// The darker theme green (ItemScreen.colorShadow): end colour of the clock bar gradient
		// that starts at colorDialog, and colour of the dialog dividers.
		colorDivider = 0x78A32E;
	}
    
    /**
     * Reloads the fonts using the user-selected font size prior to
     * re-rendering.
     */
    public static void loadFonts() {
    	
    	fontNormal = Font.getFont(fontFace, Font.STYLE_PLAIN, AppState.fontSize);
    	fontSmall = Font.getFont(fontFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	Font.getFont(fontFace, Font.STYLE_UNDERLINED, AppState.fontSize);
    	fontBold = Font.getFont(fontFace, Font.STYLE_BOLD, AppState.fontSize);
    	Font.getFont(fontFace, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, AppState.fontSize);
    	Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, AppState.fontSize);
    }
    
	/**
	 * Creates a screen with the supplied softkey configuration.
	 */
	public BaseScreen(int softKeyMode) {
		
		super(softKeyMode);
		
		// Same 94 percent rule as layoutItems, so the width is valid before the first layout.
		contentWidth = screenWidth * 94 / 100;
		
	}
	
	/**
	 * Lays out the items and recomputes the content width and margin.
	 */
	public final void layoutItems() {
		super.layoutItems();
		
		// Recomputed on every layout so that a change of screen width is picked up.
		contentWidth = screenWidth * 94 / 100;
		margin = screenWidth * 3 / 100;
	}
	
	public void showNotify() {
		
		super.showNotify();
	}
    
	/**
	 * Screens without remote data keep this empty default.
	 */
	public void loadData() {
		
	}
    
}
