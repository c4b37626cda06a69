/*
 * Drives a settings screen that, depending on a mode number in its argument array, shows the
 * terms-of-use text, an overview of the settings, one of several choice lists, or a PIN or login
 * dialog. On first run the screens chain into each other, writing choices straight into the global
 * AppState and pushing the argument array onto the shared screen stack before each step. On later
 * runs, language, site and picture download choices go only into pending fields until the user
 * saves. loadData handles registration, PIN creation, reset and saving: it sends one backend
 * request through sendRequest, then applies and stores the result and shows a success alert.
 * onBack then picks the next screen from the last result code and the flags set by those steps.
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;

import de.dranorex.gui.ImageButton;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleData;
import de.ixmevo.misc.RecordStoreManager;
import de.ixmevo.misc.ServiceException;

/**
 * Listens to its own buttons and its terms-of-use labels, so every press arrives in
 * onComponentAction with the widget's tab order as its id. In the button arrays, the trailing
 * negative constructor argument is the id compared there.
 */
public final class SettingsScreen extends ItemScreen implements de.dranorex.event.ComponentActionListener {
	/**
	 * Selects which view is built and how keys and actions are read: 0 overview, 1 language, 2
	 * site, 3 sound, 4 picture download, 6 PIN, 7 login, 8 reset confirmation, 9 terms of use, 11
	 * bandwidth.
	 */
	private short mode;					  // Displaymodus (EULA, Einstellungen etc.)
	/**
	 * Stays -1 until sendRequest reads a response status, so onBack treats a screen without a
	 * completed request the same as a failed one.
	 */
	private int lastResult = -1;		  // Ergebnis des letzten Requests
	/**
	 * Set only by confirming the reset dialog; it switches sendRequest and loadData from saving to
	 * reset handling, and selects the reset paths in onBack.
	 */
	private boolean resetRequested = false; // Reset angefordert
			
	// Zeigt ob die Spracheinstellung bzw. der Landeswahl-Screen angezeigt
	// werden sollen. Wenn nicht, wird das implizite Land gewählt.
	private boolean languageChoice = true;
	
	/**
	 * Cleared when the app property "country" is "eu"; showSite then skips the site list and moves
	 * on to the terms of use.
	 */
	private boolean siteChoice = true;

	// Aktuell anzuzeigende Liste an Buttons
	private ImageButton [] currentButtons;
	
	// Buttons für den Settings Overview Mode (0)
	private ImageButton[] settingsButtons = {
		new ImageButton(Messages.get ("BUTTON_SETT_LANG")      , 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23004),
		new ImageButton(Messages.get ("BUTTON_SETT_SITE")      , 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23005),
		new ImageButton(Messages.get ("BUTTON_SETT_BANDWIDTH")     , 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23006),
		new ImageButton(
			Messages.get ("BUTTON_SETT_PICDOWNLOAD")       , 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal,       contentWidth, -23023),
		new ImageButton(Messages.get ("BUTTON_SETT_SOUND")   , 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23007),
		new ImageButton((!AppState.pinSet ?
			Messages.get ("BUTTON_SETT_PIN") :
			Messages.get ("BUTTON_SETT_CHANGE_PIN")), 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23008),
		new ImageButton(Messages.get ("BUTTON_SETT_RESET"), 0 , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23022)
	};
	
	// Buttons für den Sprachauswahl Screen
	private ImageButton[] languageButtons = {
		new ImageButton(Messages.get("BUTTON_SETT_LANG_EN"), 0, 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23009),
		new ImageButton(Messages.get("BUTTON_SETT_LANG_UK"), 0, 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23028),
		new ImageButton(Messages.get("BUTTON_SETT_LANG_DE"), 0, 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23010),
		new ImageButton(Messages.get("BUTTON_SETT_LANG_FR"), 0, 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23011),
		new ImageButton(Messages.get("BUTTON_SETT_LANG_ES"), 0, 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23012),
		new ImageButton(Messages.get("BUTTON_SETT_LANG_IT"), 0  , 0x00ffffff, -1, 0, -1, SettingsScreen.fontNormal, contentWidth, -23013)
	};
	
	// Buttons für den Landeswahl-Screen
	private ImageButton[] siteButtons = {
		new ImageButton (Messages.get("BUTTON_SETT_SITE_COM") ,
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23016),
		new ImageButton (Messages.get("BUTTON_SETT_SITE_UK"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23014),  /* UK */
		new ImageButton (Messages.get("BUTTON_SETT_SITE_DE"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23015),  /* Germany */
		new ImageButton (Messages.get("BUTTON_SETT_SITE_FR"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23019),  /* France */
		new ImageButton(Messages.get("BUTTON_SETT_SITE_ES"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23018),  /* Spain */
		new ImageButton(Messages.get("BUTTON_SETT_SITE_IT"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23017),  /* Italy */
		new ImageButton(Messages.get("BUTTON_SETT_SITE_IE"),
			0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23020)  /* Ireland */
	};

	// Buttons für den Yes/No Screen
	private ImageButton[] yesNoButtons = {
		new ImageButton(Messages.get("BUTTON_YES"), 0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23000),
		new ImageButton(Messages.get("BUTTON_NO"),  0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23001)
	};
	
	// Buttons für den Bild Download Screen
	private ImageButton[] picDownloadButtons = yesNoButtons;
	
	// Buttons für den Bandwidth Screen
	private ImageButton[] bandwidthButtons = {
		new ImageButton(Messages.get("BUTTON_SETT_GPRS"),  0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23024),
		new ImageButton(Messages.get ("BUTTON_SETT_UMTS"),  0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23025),
		new ImageButton(Messages.get("BUTTON_SETT_HSDPA"), 0, 0x00ffffff, 0x0b7da920, 0, -1, SettingsScreen.fontNormal, contentWidth, -23026)
	};

	/**
	 * Kept so it can be pushed onto the screen stack before moving to a sub screen, and passed
	 * back to navigateToSlide after a save to rebuild this same view.
	 */
	private Object [] args;
	
	/**
	 * Standardkonstruktor. Je nach Modus (args[1]) wird der Lizenzscreen,
	 * die Einstellungsübersicht, eine der Auswahllisten (Sprache, Land,
	 * Bandbreite, Bild-Download, Sound) oder der Pin- bzw. Login-Dialog angezeigt.
	 * 
	 * @param args Übergabeparameter (Rückkehr-Screen ; Modus)
	 */
	public SettingsScreen (Object [] args) {
		super (Messages.get("TITLE_SETTINGS"), -1, false);
		
		// With a single locale there is nothing to choose, so the language button is removed and
		// showLanguage forwards to the site list.
		if (AppState.locales.length == 1) {
			languageChoice = false;
			settingsButtons[0] = null;
		}
		
		// Überprüft ob nach Shops auswählbar ist oder nicht
		String country;
		// The property is assigned inside the condition so it can be checked in the same step;
		// values such as " EU" also match after trim and lowercase.
		if ((country = midlet.getAppProperty ("country")) != null &&
			country.trim().toLowerCase().equals ("eu")) {
			languageChoice = false;
			siteChoice = false;
			settingsButtons[0] = null;
			settingsButtons[1] = null;
		}
		
		// Ist der Startup-Screen aktiv?
		if (AppState.isFirstRun)
			setHeaderText (Messages.get ("TITLE_STARTUP"));
			
		// A null array, a one-element array or a non-Integer first entry throws here and falls
		// back to the overview with return screen 0.
		try	{
			this.args    = args;
			returnScreen = ((Integer) args[0]).intValue ();
			mode         = ((Short) args[1]).shortValue ();
		} catch (Throwable ex) {
			// Kein Menu gefordert; vorherigen Screen unbestimmt
			this.args    = args;
			returnScreen = 0;
			mode         = 0;
		}
		
		showChoiceMenu (null, null);  // Soft-Keys zurücksetzen
		
		// EULA-Screen
		if (mode == 9) {
			// No back action on this screen; keyPressed reads the soft keys directly under mode 9.
			setPendingAction (null, 0);
			// links: ablehnen (Beenden-Abfrage), rechts: annehmen (siehe keyPressed)
			leftSoftKey.setText (declineLabel);
			rightSoftKey.setText (acceptLabel);
			setHeaderText (Messages.get("TITLE_TERMS_OF_USE"));
		}
		// Sprach-Screen
		else if (AppState.isFirstRun && mode == 1)
			setPendingAction (exitLabel, AppState.ACTION_BACK);

		// Zurück-Button für alle anderen Screens
		else {
			// Main Settings Screen
			if (mode == 0) {
				// Bei ausstehenden Änderungen andere Soft-Keys anbieten
				if (AppState.pictureDownloadChanged || AppState.localeChanged || AppState.siteChanged) {
					setPendingAction (cancelLabel, AppState.ACTION_BACK);
					leftSoftKey.setText (saveLabel);
					// buttonState 4 tells keyPressed that the right key discards the pending
					// changes and the left key saves them.
					buttonState = 4;
				} else {
					setPendingAction (backLabel, AppState.ACTION_BACK);
					// buttonState 0 makes the right soft key pop the screen in keyPressed.
					buttonState = 0;
				}
			}
			// Alle anderen Schirme: Zurück
			else {
				setPendingAction (backLabel, AppState.ACTION_BACK);
				buttonState = 0;
			}
		}

		// Flushes pending repaints so the header and soft-key texts set above appear before the
		// view is built.
		serviceRepaints ();
		
	// Dispatches on mode to build the view; every other mode lands in the last branch, where only
	// 6 and 7 open a dialog.
	if (mode == 0)
		showOverview ();
		
	else if (mode == 9)
		showEula ();
		
	else if (mode == 1)
		showLanguage ();
		
	else if (mode == 2)
		showSite ();
		
	else if (mode == 3)
		showSound ();
		
	else if (mode == 4)
		showPicDownload ();
		
	else if (mode == 11)
		showBandwidth ();
	
	// Anmelde bzw. Pin Dialog
	else {
		// The dialogs open on a separate thread after a 100 ms pause, so the constructor returns
		// before they appear.
		new Thread () {
		    public final void run () {
					try	{ sleep (100); } catch (Throwable thr) { }
					
				// Pin Dialog
				if (mode == 6)
					showPinDialog (Messages.get("TEXT_SETT_PIN_MSG"), EbayMain.lockIcon);
				
				// Login Dialog
				else if (mode == 7)
					showLoginDialog (-1, EbayMain.lockIcon);
		    }
		}.start ();
		}
	}

	/**
	 * Startet den Ladevorgang und führt entsprechende Aktionen wie das Speichern
	 * der Sprach- oder Landeseinstellungen oder dessen Zurücksetzen aus. 
	 */
 public final void loadData () {
		// Runs at most once per screen instance, because loaded is set in the finally block even
		// after an error or a cancel.
		if (loaded)
			return;
			
		loadCancelled = false;
		
		try {
			// The request comes first; if it throws, none of the local changes below are made.
			sendRequest ();	
			
			// RMS Löschung
			if (resetRequested) {
				// loadCancelled is checked before each step because onBack can set it while this
				// runs; each check returns before the next side effect.
				if (loadCancelled)
					return;

				// Datenspeicher löschen
				deleteRecordStore ();
				
				if (loadCancelled)
					return;

				// Global state is reset only after the store has been deleted.
				AppState.reset ();
				midlet.setPollInterval (0);  // keine Alert-Abfrage für die gelöschte App-ID
				midlet.runGarbageCollector ();
				
				// Implizites Land-Handling
				if (!languageChoice) {
					if (loadCancelled)
						return;

					// Without a language choice the language is set up again here, since no
					// language screen will be offered.
					midlet.initLanguage ();
				}

				if (loadCancelled)
					return;

				// Erfolgreiche Löschung anzeigen
				showAlert (Messages.get("LOADING_RESET_SUCCESS_TITLE"),
						         Messages.get("LOADING_RESET_SUCCESS_SUBTITLE"),
						         Messages.get("LOADING_RESET_SUCCESS_MESSAGE"),
						         Messages.get("LOADING_RESET_SUCCESS_INFO"),
						         AppState.ICON_TYPE_SUCCESS, true);
			}

			else {
				if (loadCancelled)
					return;
				
				// Zwischengespeicherte Auswahl übernehmen, wenn weder
				// Registrierung noch Pin-Erstellung läuft
				if (!AppState.isFirstRun && !AppState.creatingPin)
					applyPending ();
					
				if (loadCancelled)
					return;

				// Persists the values; this also runs for registration and PIN creation, where
				// applyPending was skipped.
				saveSettings ();
				
				if (loadCancelled)
					return;

				// Erfolgsmeldung je nach Vorgang anzeigen
				if (AppState.isFirstRun) {
					// Registration returned pollSeconds; it is turned into milliseconds for the
					// poll interval, e.g. 60 becomes 60000.
					midlet.setPollInterval (AppState.pollSeconds * 1000);
					showAlert (Messages.get("LOADING_REG_SUCCESS_TITLE"),
									 Messages.get("LOADING_REG_SUCCESS_SUBTITLE"),
									 Messages.get("LOADING_REG_SUCCESS_MESSAGE"),
									 Messages.get("LOADING_REG_SUCCESS_INFO"), AppState.ICON_TYPE_SUCCESS, true);
				}
				
				else if (AppState.creatingPin) {
					showAlert (Messages.get("LOADING_PIN_CREATE_SUCC_TITLE"),
									 Messages.get("LOADING_PIN_CREATE_SUCC_SUBTITLE"),
					         Messages.get("LOADING_PIN_CREATE_SUCC_MESSAGE"),
					         Messages.get("LOADING_PIN_CREATE_SUCC_INFO"), AppState.ICON_TYPE_SUCCESS, true);
				}
				
				else {
					showAlert (Messages.get("LOADING_SAVE_SETT_SUCC_TITLE"),
									 Messages.get("LOADING_SAVE_SETT_SUCC_SUBTITLE"),
					         Messages.get("LOADING_SAVE_SETT_SUCC_MESSAGE"),
					         Messages.get("LOADING_SAVE_SETT_SUCC_INFO"), AppState.ICON_TYPE_SUCCESS, true);
				}
			}
			
		} catch (Throwable ex) {
			// A failed first run also deletes the record store, so nothing from the failed
			// registration stays stored.
			handleError (ex);
			
			if (AppState.isFirstRun)
				deleteRecordStore ();
			
	  } finally {
	  	// Marking the screen loaded here covers the early returns on cancel as well as errors.
	  	loaded = true;
	  	cancelRequest ();
		}
	}

	/**
	 * Generische Buttons-Hinzufüge-Routine
	 */
	private void addButtons () {
		// Null entries are skipped because the overview array has holes where the language or site
		// button was removed.
		for (int i = 0; i < currentButtons.length; i++) {
			if (currentButtons [i] != null)
				addButton (currentButtons [i]);
		}
	}
	
	/**
	 * Fügt den übergebenen Button dem Screen hinzu. Wrappt den Button-Text
	 * automatisch auf eine Textzeile und definiert zugehörige Farben und Eigenschaften.
	 */
	private void addButton (ImageButton button) {
		button.handleGameAction (button.getState ());
		button.setSelectedImageOffset (colorButton, colorText, 200);
		button.setSelectedBorderColor (colorBorder);
		// Registering this screen as listener routes the button's presses to onComponentAction.
		button.setListener (this);
		button.setMaxLines ((short)1);
		addItemAt (button, margin, 5);
	}
	
	/**
	 * Zeigt den Endbenutzer-Lizenzscreen an
	 */
	private void showEula () {
		// Sets mode again so keyPressed reads the soft keys as accept and decline.
		mode = 9;
		
		// Auswahltaste
		buttonState = 3;
	
		TextLabel lb = new TextLabel (Messages.get("EULA_1"), 0,
			 														0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		// Paragraphs whose message text has no characters are left out.
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);

		lb = new TextLabel (Messages.get("EULA_2"), 0,
															0x00ffffff, fontBold, contentWidth);
		lb.setAlignment (2);
		// Focusable with tab order 500, so onComponentAction can tell this link from the one with
		// 600 and open slide 84 with argument 0.
		lb.setFocusable (true);
		lb.setSelectedBorderColor (colorBorder);
		lb.setListener (this);
		lb.setTabOrder (500);
		lb.setUnderlined(true);
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);
		
		lb = new TextLabel (Messages.get("EULA_3"), 0,
			 														0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);
		
		lb = new TextLabel (Messages.get("EULA_4"),
															0, 0x00ffffff, fontBold, contentWidth);
		lb.setAlignment (2);
		lb.setFocusable (true);
		lb.setListener (this);
		// Tab order 600 makes onComponentAction open slide 84 with argument 1.
		lb.setTabOrder (600);
		lb.setSelectedBorderColor (colorBorder);
		lb.setUnderlined(true);
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);
		
		lb = new TextLabel (Messages.get("EULA_5"), 0,
			 														0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);
		
		lb = new TextLabel (Messages.get("EULA_LINK"),
			0, 0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		if (lb.getText().length() > 0)
			addItemAt (lb, margin, 0);

		resetSelection ();
	}
	
	/**
	 * Holt eine Übersicht mit den wichtigsten Konfigurationseinstellungen
	 * des Clients zur Anzeige
	 */
	private void showOverview () {
		mode                                   = 0;
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_OVERVIEW"), 0,
																		0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		addItemAt (lb, margin, 5);
		// Under mode 0, onComponentAction reads these buttons as links to the sub screens.
		currentButtons = settingsButtons;
		addButtons ();
	}

	/**
	 * Zeigt die Auswahloptionen für die Spracheinstellung an
	 */
	private void showLanguage () {
		// Without a language choice the site list replaces the language list; onComponentAction
		// maps mode 1 to 2 for the same reason.
		if (!languageChoice) {
			showSite ();
			return;
		}
		
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_LANGUAGE"), 0,
																		0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		lb.setFocusable (false);
		addItemAt (lb, margin, 5);
		
		currentButtons = languageButtons;
		
		int pos;
		// Only languages listed in AppState.locales get a button; a negative result from
		// localeToId adds nothing.
		for (int i = 0; i < AppState.locales.length; i++)
			if ((pos = AppState.localeToId (AppState.locales[i])) >= 0)
				addButton (languageButtons[pos]);
		
		// Highlights the button of the current language using the same index mapping as
		// onComponentAction; e.g. index 2 scrolls to -23010 and index 3 to -23011.
		if (AppState.localeIndex == 0)
			scrollIntoViewFromTop (findItemByKey (-23009));
		
		else if (AppState.localeIndex == 1)
			scrollIntoViewFromTop (findItemByKey (-23028));
		
		else if (AppState.localeIndex == 2)
			scrollIntoViewFromTop (findItemByKey (-23010));

		else if (AppState.localeIndex == 4)
			scrollIntoViewFromTop (findItemByKey (-23012));
		
		else if (AppState.localeIndex == 3)
			scrollIntoViewFromTop (findItemByKey (-23011));
		
		else if (AppState.localeIndex == 5)
			scrollIntoViewFromTop (findItemByKey (-23013));
	}
	
	/**
	 * Zeigt die Landsauswahlliste an
	 */
	private void showSite () {
		// When sites cannot be chosen, the flow jumps straight to mode 9, the terms of use, from a
		// new thread after 100 ms, and nothing is added to this screen.
		if (!siteChoice) {
			new Thread () {
					public final void run () {
						try	{ sleep (100); } catch (Throwable thr) { }
						midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 9) });
					}
			}.start ();
			return;
		}
		
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_SITE"), 0,
																		0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		addItemAt (lb, margin, 5);
		
		currentButtons = siteButtons;
		addButtons ();

		// On first run the highlighted row comes from the "country" property: e.g. " IE" trims and
		// lowercases to "ie", giving index 6, the last button; missing or unknown values stay at
		// 0, the first button.
		if (AppState.isFirstRun) {
			int i = 0;
			String country;
			if ((country = midlet.getAppProperty ("country")) != null) {
				if (country.trim ().toLowerCase ().equals ("uk"))
					i = 1;
				else if (country.trim ().toLowerCase ().equals ("de"))
					i = 2;
				else if (country.trim ().toLowerCase ().equals ("fr"))
					i = 3;
				else if (country.trim ().toLowerCase ().equals ("es"))
					i = 4;
				else if (country.trim ().toLowerCase ().equals ("it"))
					i = 5;
			  else if (country.trim ().toLowerCase ().equals ("ie"))
					i = 6;
			}
			scrollIntoViewFromTop (currentButtons[i]);
			
		} else {
			// Later runs highlight the stored siteId, which holds a site button id.
			scrollIntoViewFromTop (findItemByKey(AppState.siteId));
		}
	}
	
	/**
	 * Zeigt die Sound Settings an
	 */
	private void showSound () {
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_SOUND"), 0,
																			 0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		addItemAt (lb, margin, 5);

		currentButtons = yesNoButtons;
		addButtons ();
		
		// The yes/no buttons have ids -23000 for yes and -23001 for no.
		if (AppState.soundOn)
			scrollIntoViewFromTop (findItemByKey(-23000));
			
		else
			scrollIntoViewFromTop (findItemByKey(-23001));
	}
	
	/**
	 * Zeigt den Bild Download Screen an
	 */
	private void showPicDownload () {
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_PICDOWNLOAD"), 0,
																			 			0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		addItemAt (lb, margin, 5);

		// Picture download reuses the same button objects as the sound screen, so the two screens
		// differ only by mode.
		currentButtons = picDownloadButtons;
		addButtons ();
		
		if (AppState.pictureDownload)
			scrollIntoViewFromTop (findItemByKey(-23000));
			
		else
			scrollIntoViewFromTop (findItemByKey(-23001));
	}
	
	/**
	 * Zeigt die Auswahloptionen für die Bandbreite an
	 */
	private void showBandwidth () {
		TextLabel lb = new TextLabel (Messages.get("TEXT_SETT_BANDWIDTH"), 0,
																			 0x00ffffff, fontNormal, contentWidth);
		lb.setAlignment (2);
		addItemAt (lb, margin, 5);

		currentButtons = bandwidthButtons;
		addButtons ();
		
		// Any value other than 0 or 1 highlights the third button.
		if (AppState.bandwidth == 0)
			scrollIntoViewFromTop (findItemByKey(-23024));
			
		else if (AppState.bandwidth == 1)
			scrollIntoViewFromTop (findItemByKey(-23025));
			
		else
			scrollIntoViewFromTop (findItemByKey(-23026));
	}

	/**
	 * Interface ActionListener: Wartet auf Auswahlsignal des Benutzers
	 */
 public final void onComponentAction (Widget source) {
		// Buttons report the negative ids from their constructors; the terms labels report 500 and
		// 600.
		int id = source.getTabOrder ();

		if (id == AppState.ACTION_BACK) {
			popScreen ();
			return;
		}

		// A local copy, so the redirect from language to site does not change the stored mode.
		short activeMode = mode;

		// Im Sprachmodus muß auch darauf geachtet werden, ob die Sprache gewählt werden kann,
		// ansonsten wird sofort das Ländermenü ausgegeben
		if (mode == 1 && !languageChoice)
			activeMode = 2;

		// Home-Screen
		if (activeMode == 0) {
			// The screen stack records this screen's arguments before any of the sub screens below
			// opens.
			EbayMain.screenStack.push(args);
			
			// Sprache
			if (id == -23004)
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 1) });
				
			// Land
			else if (id == -23005)
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 2) });
			
			// Pic Download
			else if (id == -23023)
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 4) });
			
			// Bandbreite
			else if (id == -23006)
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 11) });
				
			// Sound
			else if (id == -23007)
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 3) });
			
			// Pin-Dialog
			else if (id == -23008) {
				// Flags PIN creation before the PIN dialog, so the later request registers the
				// PIN.
				AppState.creatingPin = true;
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 6) });
			}
			
			// Zurücksetzen
			else if (id == -23022) {
				// Mode 8 makes keyPressed read the confirm dialog's soft keys as reset (left) or
				// cancel (right).
				mode = 8;
				buttonState = 3;
				showConfirmDialog (Messages.get("TEXT_RESET_CONFIRM"));
			}
		}
		
		// Sprach-Screen
		else if (activeMode == 1) {
			// On first run the language takes effect at once and the flow moves on to the site
			// list.
			if (AppState.isFirstRun) {
				int lang = AppState.localeIndex;
				
				// Ids map to locale indexes, e.g. -23010 gives 2; an unknown id keeps the current
				// index, so Messages is not reloaded.
				if (id == -23009) lang = 0;
				else if (id == -23028) lang = 1;
				else if (id == -23010) lang = 2;
				else if (id == -23012) lang = 4;
				else if (id == -23011) lang = 3;
				else if (id == -23013) lang = 5;
				
				if (AppState.localeIndex != lang) {
					AppState.localeIndex = lang;
					AppState.locale          = LocaleData.localeNames[AppState.localeIndex];
					Messages.set (AppState.locale);
				}

				EbayMain.screenStack.push(args);
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 2) });
			} else {
				// Later runs only note the choice; e.g. -23011 sets pending 3, and localeChanged
				// is true unless 3 is already current. An unknown id leaves the previous pending
				// value.
				if (id == -23009) AppState.pendingLocaleIndex = 0;
				else if (id == -23028) AppState.pendingLocaleIndex = 1;
				else if (id == -23010) AppState.pendingLocaleIndex = 2;
				else if (id == -23012) AppState.pendingLocaleIndex = 4;
				else if (id == -23011) AppState.pendingLocaleIndex = 3;
				else if (id == -23013) AppState.pendingLocaleIndex = 5;
				
				// This flag makes the overview offer save and cancel keys.
				AppState.localeChanged = AppState.pendingLocaleIndex != AppState.localeIndex;
				popScreen ();
			}
		}
		
		// Land-Screen
		else if (activeMode == 2) {
			if (AppState.isFirstRun) {
				// Länder identifizieren
				switch (id) {
					case -23014:
						AppState.siteId = -23014;
						break;
					case -23015:
						AppState.siteId = -23015;
						break;
					case -23016:
						AppState.siteId = -23016;
						break;
					case -23017:
						AppState.siteId = -23017;
						break;
					case -23018:
						AppState.siteId = -23018;
						break;
					case -23019:
						AppState.siteId = -23019;
						break;
					case -23020:
						AppState.siteId = -23020;
						break;
					default:
						AppState.siteId = -23016;
				}

				EbayMain.screenStack.push(args);
				// After the site, first run continues with mode 9, the terms of use.
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 9) });
			}
			else {
				// Länder identifizieren
				switch (id) {
					case -23014:
						AppState.pendingSiteId = -23014;
						break;
					case -23015:
						AppState.pendingSiteId = -23015;
						break;
					case -23016:
						AppState.pendingSiteId = -23016;
						break;
					case -23017:
						AppState.pendingSiteId = -23017;
						break;
					case -23018:
						AppState.pendingSiteId = -23018;
						break;
					case -23019:
						AppState.pendingSiteId = -23019;
						break;
					case -23020:
						AppState.pendingSiteId = -23020;
						break;
					default:
						AppState.pendingSiteId = -23016;
				}
				// Changed only when the pending site differs from the stored one.
				AppState.siteChanged = AppState.pendingSiteId != AppState.siteId;
				popScreen ();
			}
		}
		
		// Picture D/L Screen
		else if (activeMode == 4) {
			if (AppState.isFirstRun) {
				// Only the yes button (-23000) turns download on; any other id turns it off.
				if (id == -23000) AppState.pictureDownload = true;
				else AppState.pictureDownload = false;
				EbayMain.screenStack.push(args);
				// First run continues with the sound screen, mode 3.
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 3) });
			}
			else {
				if (id == -23000) AppState.pendingPictureDownload = 1;
				else AppState.pendingPictureDownload = 0;
				// True only when the pending value differs from the current one: e.g. pending 0
				// while download is on gives true, pending 1 while on gives false.
				AppState.pictureDownloadChanged = (AppState.pendingPictureDownload == 0 && AppState.pictureDownload) ||
					(AppState.pendingPictureDownload == 1 && !AppState.pictureDownload);
				
				popScreen ();
			}
		}

		// Sound-Screen
		else if (activeMode == 3) {
			// Sound ein?
			if (id == -23000) AppState.soundOn = true;
			else AppState.soundOn = false;
			
			// Sound is applied at once in both branches; on first run this is the last choice and
			// resetState is called.
			if (AppState.isFirstRun) {
				EbayMain.screenStack.push(args);
				resetState ();
			}
			else {
				// Dialog schließen
				try	{ saveSettings (); } catch (Throwable thr) {
				}
				popScreen ();
			}
		}
		
		// Bandbreiten-Screen
		else if (activeMode == 11) {
			// An unknown id leaves the bandwidth unchanged.
			if (id == -23024) AppState.bandwidth = 0;
			if (id == -23025) AppState.bandwidth = 1;
			if (id == -23026) AppState.bandwidth = 2;
			popScreen ();
		}
		
		// EULA-Screen
		else if (activeMode == 9) {
			if (source.getTabOrder () == 500)
				midlet.navigateToSlide (84, new Object [] { new Integer(0) });
			
			else if (source.getTabOrder () == 600)
				midlet.navigateToSlide (84, new Object [] { new Integer(1) });
		}
		
		// Pin- bzw. Login-Screen
		else {
			// PIN and login modes end by saving the settings; a failure is only printed and the
			// screen is left anyway.
			try {
				saveSettings ();
			} catch (Throwable ex) {
				ex.printStackTrace ();
			}
			popScreen ();
		}
	}

	/**
	 * Übernimmt die zwischengespeicherte Auswahl in die globale Konfiguration
	 */
	private void applyPending () {
		// Changes no setting when loading was cancelled.
		if (loadCancelled)
			return;
			
		// -1 in a pending field means nothing was chosen, so the current value is kept.
		if (AppState.pendingLocaleIndex == -1)
			AppState.localeIndex = AppState.localeIndex;
		else {
			AppState.localeIndex = AppState.pendingLocaleIndex;
			Messages.set (LocaleData.localeNames[AppState.localeIndex]);
		}
		
		// locale is recomputed from the index unconditionally, so it matches even when no language
		// was pending.
		AppState.locale = LocaleData.localeNames[AppState.localeIndex];
		AppState.siteId = AppState.pendingSiteId == -1 ?
			AppState.siteId :
			AppState.pendingSiteId;
		AppState.pin = AppState.newPin == null ?
    	AppState.pin :
			AppState.newPin;
		// pendingPictureDownload has three states: -1 keep, 1 on, 0 off.
		AppState.pictureDownload = AppState.pendingPictureDownload == -1 ?
			AppState.pictureDownload :
			AppState.pendingPictureDownload == 1;
	}
	
	/**
	 * Legt den Speicher-Manager neu an und löscht den Datenspeicher
	 */
	private void deleteRecordStore () {
		try {
			// A new manager is created on each call, and any failure while deleting is ignored.
			recordStore = new RecordStoreManager ();
			recordStore.deleteStore ();
		}	catch (Throwable thr) { }
	}

	/**
	 * Sendet je nach Vorgang die Anfrage an den Service und wertet
	 * das Ergebnis aus.
	 *
	 *@throws java.lang.Throwable Fehler die beim Laden auftreten
	 */
 private void sendRequest () throws Throwable {
	 try {
		// A cancelled load throws a plain Exception, which loadData passes to handleError.
		if (loadCancelled)
			throw new Exception ();
			
		// Erster Start: Generische Registrierung beim Service
		if (AppState.isFirstRun) {
			showAlert (Messages.get("LOADING_REGISTRATION_TITLE"),
								 Messages.get("LOADING_REGISTRATION_SUBTITLE"),
								 Messages.get("LOADING_REGISTRATION_MESSAGE"),
								 Messages.get("LOADING_REGISTRATION_INFO"), AppState.ICON_TYPE_LOADING, true); 

			// Registration query from the current values, e.g. site -23015 with download on ends
			// in "&platform=-23015...&bandwidth=1".
			String location = 
						AppState.backendUrl + "startup.do?" +
						"partnerid=" + AppState.partner +							
						"&platform=" + AppState.siteId + 
						"&distributionid=" + AppState.distribution +
						"&language=" + LocaleData.localeCodes [AppState.localeIndex] +
						"&bandwidth=" + (AppState.pictureDownload ? "1" : "0");
			
			startRequest (location);
		}
		
		else {
			// PIN erzeugen
			if (AppState.creatingPin) {
				showAlert (Messages.get("LOADING_PIN_CREATE_TITLE"),
									 Messages.get("LOADING_PIN_CREATE_SUBTITLE"),
									 Messages.get("LOADING_PIN_CREATE_MESSAGE"),
									 Messages.get("LOADING_PIN_CREATE_INFO"), AppState.ICON_TYPE_LOADING, false); 
			
				// PIN creation sends the new PIN along with the stored app id and credentials.
				startRequest (
							AppState.backendUrl + "register.do?" +
							"pin=" + AppState.newPin +						
							"&appid=" + AppState.appId +							
							"&username=" + HttpRequest.encode (AppState.username) +
							"&password=" + HttpRequest.encode (AppState.password));
			}
			// Zurücksetzen
			else if (resetRequested) {		
				showAlert (Messages.get("LOADING_UPD_RESET_TITLE"),
									 Messages.get("LOADING_UPD_RESET_SUBTITLE"),
									 Messages.get("LOADING_UPD_RESET_MESSAGE"),
									 Messages.get("LOADING_REGISTRATION_INFO"), AppState.ICON_TYPE_LOADING, true); 
			
				startRequest (
							AppState.backendUrl + "reset.do?" +
							"appid=" + AppState.appId);
			}
			// Konfiguration speichern
			else {		
				showAlert (Messages.get("LOADING_SAVE_SETT_TITLE"),
									 Messages.get("LOADING_SAVE_SETT_SUBTITLE"),
									 Messages.get("LOADING_SAVE_SETT_MESSAGE"),
									 Messages.get("LOADING_REGISTRATION_INFO"), AppState.ICON_TYPE_LOADING, false); 
			
				// Saving sends each pending value where one is set, else the current one: e.g.
				// pendingLocaleIndex 3 sends localeCodes[3], while -1 sends
				// localeCodes[localeIndex].
				startRequest (
							AppState.backendUrl + "changesettings.do?" +
							 "currentpin=" + 0 + 
							 "&newpin=" + 0  +	
							 "&appid=" + AppState.appId +
							 "&platform=" + (AppState.pendingSiteId == -1 ?
								 AppState.siteId : AppState.pendingSiteId) +
							 "&language=" + (AppState.pendingLocaleIndex == -1 ?
							   LocaleData.localeCodes[AppState.localeIndex] : 
								 LocaleData.localeCodes[AppState.pendingLocaleIndex]) +
							 "&bandwidth=" + (AppState.pendingPictureDownload == -1 ? 
								 (AppState.pictureDownload ? "1" : "0") :
								 String.valueOf (AppState.pendingPictureDownload)));
			}
		}
		
		if (loadCancelled)
			throw new Exception ();
			
		// Serverantwort parsen
		String [] resultArray = connection.readResponse ();				
		// Any status other than 0 becomes a ServiceException carrying that status.
		lastResult = connection.getStatus ();
		
		if (lastResult != 0)
			throw new ServiceException (connection.getStatus ());

		else {
			if (AppState.isFirstRun) {
				// Ergebnis-Code in den Speicher übernehmen
				AppState.appId     = resultArray[0];
				AppState.pollSeconds = Integer.parseInt (resultArray[1]);
			}

			if (AppState.creatingPin) {
				// The PIN counts as set only after the backend accepted it.
				AppState.pinSet       = true;
				AppState.pin = AppState.newPin;
			}
		}
  } finally {
  	// The request is released even when a cancel check or the parsing throws.
  	cancelRequest ();
	}
 }

	/**
	 * Verarbeitet Benutzeraktionen, die eine Rückkehr zum vorherigen Menu erfordern
	 *
	 *@param keyCode Tastencode
	 */
 public final void onBack (int keyCode) {
	 // Key code 4000 cancels a running load; the later loadCancelled checks in loadData and
	 // sendRequest then stop.
	 if (keyCode == 4000) {
		 loadCancelled = true;
		 midlet.cancelSlideUpdate ();
		 cancelRequest ();

		 // Sub screens pop back; the overview or a reset uses ItemScreen's own handling.
		 if (!resetRequested && mode != 0)
			 popScreen ();

		 else
			 super.onBack (keyCode);

		 return;
	 }

	 // lastResult 0 means the last request succeeded, so the next screen follows the finished
	 // action.
	 if (lastResult == 0) {
		 if (AppState.isFirstRun) {
			 // After registration the first-run flag is cleared only after navigating to slide 0.
			 midlet.navigateToSlide (0, null);
			 AppState.isFirstRun = false;
		 }

		 else {
			 if (AppState.creatingPin) {
				 AppState.creatingPin = false;
			   popScreen ();
				 return;
			 }
			 
			 // After a reset the app counts as new and restarts the first-run flow at mode 1, the
			 // language list.
			 if (resetRequested) {
				 resetRequested          = false;
				 AppState.isFirstRun = true;
				 midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 1) });
				 return;
			 }

			 // The pending values were applied in loadData; clearing them and reopening with args
			 // rebuilds this view without the save and cancel keys.
			 clearPending ();
			 midlet.navigateToSlide (10, args);
		 }
	 }

	 else {
		 // On failure during first run, the flag stays set and the screen is left.
		 if (AppState.isFirstRun) {
			 AppState.isFirstRun = true;
			 popScreen ();
		 }

		 else if (AppState.creatingPin) {
		   // A failed PIN creation reopens the login dialog, mode 7, keeping the return screen.
		   midlet.navigateToSlide (10, new Object [] { new Integer(returnScreen) ,new Short ((short) 7) });
		 }

		 // Zurücksetzen
		 else if (resetRequested)
			 midlet.navigateToSlide (10, args);

		 else
			 super.onBack (keyCode);
	 }
	}

	/**
	 * Interpretiert Benutzertasten
	 *
	 * @param code Gedrückter Tastencode
	 */
 public final void keyPressed (int code) {
		// getGameAction can throw for unmapped key codes; gameAction then stays 0, which matches
		// no action checked below.
		int gameAction = 0;
	  try { gameAction = getGameAction (code); } catch (Throwable thr) { }

		// EULA-Screen
		if (mode == 9) {
			// While a confirm dialog is open, ItemScreen handles its keys.
			if (confirmMode) {
				super.keyPressed (code);
				return;
			}
			
			// Accepting the terms continues first-run setup with picture download, mode 4.
			if (code == AppState.rightSoftKey && buttonState == 3) {
				EbayMain.screenStack.push(args);
				midlet.navigateToSlide (10, new Object [] { new Integer(10), new Short ((short) 4) });
				return;
			}
			
			else if (code == AppState.leftSoftKey) {
				buttonState = 3;
				showConfirmDialog (Messages.get("TEXT_EXIT_CLIENT"));
				return;
			}
		}
		
		// PIN-Eingabe Screen
		else if (mode == 6) {
			// The left soft key or fire submits the PIN, but only once something has been typed.
			if (code == AppState.leftSoftKey || gameAction == Canvas.FIRE)	{
				if (!hasInput)
					return;

				String pinString;

				// A PIN shorter than four characters shows an error and stays on screen; e.g.
				// "123" is rejected and "1234" accepted.
				if ((pinString = pinField.getText ()).length () < 4) {
					errorLabel.setText (Messages.get("TEXT_PIN_TO_SHORT"));
					return;
				}
				
				AppState.creatingPin = true;
				AppState.newPin = pinString;
				
			// PIN nicht gesetzt und Konfiguration liegt vor?
				if (!AppState.pinSet && AppState.loggedIn)
					exitLoginMode ();
				else
					midlet.navigateToSlide (10, new Object [] { new Integer(returnScreen), new Short ((short) 7) });
				
				return;
			}
			
			else if (code == AppState.rightSoftKey) {
				// With buttonState 0 the right key cancels PIN creation and drops the typed PIN;
				// otherwise it is sent to the PIN field as a fire key.
				if (buttonState == 0) {
					AppState.creatingPin = false;
					AppState.newPin = null;
					popScreen ();
					return;
				}	else {
					pinField.handleKeyPress (AppState.fireKey, 0);
					return;
				}
			}
		}

		// Login Screen
		else if (mode == 7) {
			// With buttonState 0 the right key cancels PIN creation; every other key goes to
			// ItemScreen.
			if (code == AppState.rightSoftKey) {
				if (buttonState == 0) {
					AppState.creatingPin = false;
					popScreen ();
				} else
					super.keyPressed (code);
			}

			else
				super.keyPressed (code);
			return;
		}
		
		// App-Zurücksetzen Warnung
		else if (mode == 8) {
			// The right key declines the reset and returns to the overview, with soft keys chosen
			// by whether changes are pending.
			if (code == AppState.rightSoftKey) {
				mode         = 0;
				confirmMode  = false;
				
				// Keine ausstehenden Änderungen
				if (!AppState.pictureDownloadChanged && !AppState.localeChanged && !AppState.siteChanged) {
					setPendingAction (backLabel, AppState.ACTION_BACK);
					leftSoftKey.setText ("");
					buttonState = 0;
				} else {
					setPendingAction (cancelLabel, AppState.ACTION_BACK);
					leftSoftKey.setText (saveLabel);
					buttonState = 4;
				}
				
				midlet.showScreen (this);
				return;
			} else if (code == AppState.leftSoftKey) {
				try	{
					// The left key confirms; sendRequest checks isFirstRun and creatingPin before
					// resetRequested, so both are cleared to make it send the reset request.
					resetRequested        = true;
					AppState.creatingPin = false;
					AppState.isFirstRun = false;
					midlet.showScreen (this);
					resetState ();
					return;
				} catch (Exception thr) { return; }
			}
		}
		
		// Sprach-Screen
		else if (AppState.isFirstRun && mode == 1) {
			if (confirmMode) {
				super.keyPressed (code);
				return;
			}

			// On the first-run language screen the right key offers to quit instead of going back.
			if (code == AppState.rightSoftKey) {
				buttonState = 3;
				showConfirmDialog (Messages.get("TEXT_EXIT_CLIENT"));
				return;
			}
		}
		
		// Zurück
		if (code == AppState.rightSoftKey && buttonState == 0) {
			popScreen ();
			return;
		}
		
		// Ausstehende Änderungen: verwerfen oder speichern
		else if (buttonState == 4) {
			// The right key discards the pending changes and leaves; the left key saves them, with
			// reset and PIN creation cleared so sendRequest takes the save branch.
			if (code == AppState.rightSoftKey) {
				clearPending ();
				popScreen ();
				return;
			}
			
			else if (code == AppState.leftSoftKey) {
				AppState.creatingPin = false;
				resetRequested        = false;
				resetState ();
				return;
			}
		}
		
		// Keys not handled above go to ItemScreen.
		super.keyPressed (code);
	}
	
	/**
	 * Löscht alle zwischengespeicherten Einstellungen auf den Defaultwert
	 */
	private void clearPending () {
		// Puts every pending field back to -1 or null, the keep-current marker that applyPending
		// and sendRequest test for, and clears the changed flags.
		AppState.newPin           = null;
		AppState.pendingSiteId    = -1;
		AppState.pendingLocaleIndex     = -1;
		AppState.pendingPictureDownload         = -1;
		AppState.pictureDownloadChanged         = false;
		AppState.localeChanged           = false;
		AppState.siteChanged       = false;
		// buttonState 0 restores the plain back key.
		buttonState               = 0;
	}

	/**
	 * Beendet den Login-Modus und ruft anschließend resetState auf.
	 */
	public final void exitLoginMode () {
		// Leaves login mode in ItemScreen first and only then calls resetState.
		super.exitLoginMode ();
		resetState ();
	}

}
