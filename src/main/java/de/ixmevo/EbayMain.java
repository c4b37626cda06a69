/*
 * Boots and runs the MIDlet. initApp runs once from the first startApp and does the start-up work
 * in order: it shows a splash, reads JAD properties into AppState, and restores saved settings,
 * PIN, app id, poll interval, version choice and watchlist from the record store. It then picks
 * the language, loads the icon and symbol images into shared static fields, and opens either the
 * setup slide or the home slide. navigateToSlide maps a slide number to a new screen object, keeps
 * it in currentScreen and passes it to showScreen, which puts it on the single MainCanvas.
 * Background work uses a clock thread that refreshes timeLabel while running is true, one
 * SlideUpdateThread at a time for screen loads, and a Timer that runs AlertPollTask at the
 * interval given to setPollInterval.
 */
package de.ixmevo;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.RecordStoreManager;
import de.ixmevo.objects.Entry;

public class EbayMain
  extends MIDlet
{
  public static boolean debugMode = false;
  public static boolean appActive = true;
  public Thread clockThread = null;
  /**
   * Height of the first navigation image, set while the images load; 0 until then.
   */
  public static int navigationHeight = 0;
  /**
   * Screen last built by navigateToSlide; null while the next one is being constructed.
   */
  public static ItemScreen currentScreen = null;
  /**
   * Created in initApp; null before that.
   */
  public static Stack screenStack = null;
  public static String networkErrorText = "Network Error";
  
  /**
   * Four images, navi1.png to navi4.png, taken from the chosen symbol folder.
   */
  public static ImageWidget[] navigationImages;
  
  public static ImageWidget appLogo = null;
  public static ImageWidget noPicture = null;
  public static ImageWidget dummyPicture = null;
  public static ImageWidget symbolError = null;
  public static ImageWidget symbolInfo = null;
  public static ImageWidget symbolSmilie = null;
  public static ImageWidget symbolSuccess = null;
  public static ImageWidget symbolFire = null;
  public static ImageWidget symbolFireAlt = null;
  public static ImageWidget symbolNext = null;
  public static ImageWidget symbolPrev = null;
  public static ImageWidget symbolUp = null;
  public static ImageWidget symbolDown = null;
  public static ImageWidget searchIcon = null;
  public static ImageWidget moneyIcon = null;
  public static ImageWidget mobileIcon = null;
  public static ImageWidget alertIcon = null;
  public static ImageWidget bulbIcon = null;
  public static ImageWidget clockIcon = null;
  public static ImageWidget bellIcon = null;
  public static ImageWidget submenuIcon = null;
  public static ImageWidget starIcon = null;
  public static ImageWidget miniAlertIcon = null;
  public static ImageWidget buyItNowIcon = null;
  public static ImageWidget steppingIcon = null;
  public static ImageWidget plusIcon = null;
  public static ImageWidget minusIcon = null;
  public static ImageWidget logoImage = null;
  /** Icon of the login and PIN dialogs. */
  public static ImageWidget lockIcon = null;
  
  public static Image radioUncheckedImage = null;
  public static Image radioCheckedImage = null;
  
  public static Image loadingSprite = null;
  /**
   * Cleared at the start of each navigateToSlide; if it is true once the new screen is built, that
   * screen is not shown.
   */
  public static boolean navigationCancelled = false;
  /** When true, every progress screen shows a random wait message instead of its info text. */
  public static boolean showWaitMessages = false;
  /**
   * One image per menu item of the current locale; entry i comes from hotitem<i>.png.
   */
  public static Image[] hotItemImages = null;
  /**
   * Shared clock label; shows 00:00 until updateClock first runs.
   */
  public static TextLabel timeLabel = null;
  /**
   * Set by startApp and cleared by pauseApp and destroyApp; the clock thread loops only while it
   * is true.
   */
  public static boolean running = false;
  /**
   * Keeps initApp to a single run, because startApp is called again on every resume.
   */
  private boolean initialized = false;
  public Thread backgroundThread = null;
  public static de.ixmevo.misc.DataStore dataStore;
  boolean loaded = false;
  
  /**
   * The one canvas every screen is drawn on; showScreen swaps the slide it shows.
   */
  public MainCanvas mainCanvas;
  /**
   * The latest screen-load thread; requestSlideUpdate waits on it before starting another.
   */
  public SlideUpdateThread slideUpdateThread = null;
  /** Runs the alert poll; see setPollInterval. */
  private Timer pollTimer = null;
  /**
   * Task currently scheduled on pollTimer; it is cancelled and replaced on each setPollInterval
   * call.
   */
  private AlertPollTask pollTask = null;
  public static boolean configLoaded = false; 
  public EbayMain()
  {
    this.initialized = false;
  } 
  /**
   * Plays four rising tones of 250 ms each at full volume (MIDP notes 70 to 100, where 60 is
   * middle C); a device without tone support throws, and the throw is ignored.
   */
  public void playStartTones()
  {
      try
      {
        Manager.playTone(70, 250, 100);
        Manager.playTone(80, 250, 100);
        Manager.playTone(90, 250, 100);
        Manager.playTone(100, 250, 100);
      }
      catch (Throwable e) {}
  }
  
  /**
   * Reports progress to the splash at 20, 40, 60, 80 and 100 and ends by navigating; only the
   * image-load failure path returns early without navigating.
   */
  private void initApp()
  {
    // Used only when the property read below throws; a successful read replaces it, even with
    // null.
    String country = "us";
    // Exceptions escaping this outer try are swallowed and navigation below still runs.
    try
    {
      String vodafoneProperty = null;
      try
      {
        vodafoneProperty = getAppProperty("vodafone");
        // AppState.vodafone is replaced only when this property is present.
        if (vodafoneProperty != null) {
          AppState.vodafone = vodafoneProperty;
        }
        country = getAppProperty("country");
      }
      catch (Throwable e) {}
      loaded = false;
      dataStore = null;
      
      // This is set before any canvas is shown, since showScreen reads ScrollableCanvas.display.
      ScrollableCanvas.display = Display.getDisplay(this);
      
      
      
      // The splash receives the country before the country is turned into a backend URL.
      SplashCanvas splash = new SplashCanvas(country, this);
      // The splash runs on its own thread; initApp sleeps a second and then joins it, so the rest
      // of setup starts only after that thread has ended and at least one second has passed.
      Thread thread = new Thread(splash);
      thread.start();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Throwable e) {}
      try
      {
        thread.join();
      }
      catch (Throwable e) {}
      // Maps country codes to backend base URLs; only the code read above is looked up, then the
      // table is dropped.
      Hashtable backendUrls = new Hashtable();
      backendUrls.put("it", "http://it.backend.example/jb/01/");
      backendUrls.put("uk", "http://uk.backend.example/jb/01/");
      backendUrls.put("es", "http://es.backend.example/jb/01/");
      backendUrls.put("de", "http://de.backend.example/jb/01/");
      backendUrls.put("fr", "http://fr.backend.example/jb/01/");
      backendUrls.put("ie", "http://ie.backend.example/jb/01/");
      backendUrls.put("eu", "http://eu.backend.example/jb/01/");
      // An unknown code, including the default us, stores null because Hashtable.get returns null.
      // A null country keeps the existing backend URL.
      if (country != null) {
        AppState.backendUrl = ((String)backendUrls.get(country));
      }
      backendUrls = null;
      screenStack = new Stack();
      
      splash.setProgress(20);
      try
      {
        // Properties are read in this order. The first one that is missing and must be parsed or
        // trimmed (lsk, rsk, dkey, handset, usecmd) throws, leaves every later field at its
        // previous value and lands in the catch below.
        AppState.appVersion = getAppProperty("MIDlet-Version");
        AppState.leftSoftKey = Integer.parseInt(getAppProperty("lsk"));
        AppState.rightSoftKey = Integer.parseInt(getAppProperty("rsk"));
        AppState.fireKey = Integer.parseInt(getAppProperty("dkey"));
        AppState.distribution = getAppProperty("distribution");
        AppState.handsetModel = getAppProperty("handset").trim().toLowerCase();
        AppState.useCmd = getAppProperty("usecmd").trim().toLowerCase();
        AppState.partner = getAppProperty("partner");
        
        AppState.iconSet = getAppProperty("iconset");
        AppState.symbolSet = getAppProperty("symbset");
        
        String locales = getAppProperty("locales");
        if (locales != null) {
          // For example "de_DE;en_GB" gives two entries, which sends initLanguage down its
          // multi-locale path.
          AppState.locales = HttpRequest.split(locales, ';');
        } else {
          AppState.locales = new String[] { "en_US" };
        }
        System.out.println("[CLIENT] All Values out of Manifest or JAD file read successfully!");
        System.out.println("[JAD VALUE] MIDlet-Version Value: " + AppState.appVersion);
        System.out.println("[JAD VALUE] backend Value: " + AppState.backendUrl);
        System.out.println("[JAD VALUE] lsk Value: " + AppState.leftSoftKey);
        System.out.println("[JAD VALUE] rsk Value: " + AppState.rightSoftKey);
        System.out.println("[JAD VALUE] dkey Value: " + AppState.fireKey);
        System.out.println("[JAD VALUE] distribution Value: " + AppState.distribution);
        System.out.println("[JAD VALUE] partner Value: " + AppState.partner);
        System.out.println("[JAD VALUE] handset Value: " + AppState.handsetModel);
        System.out.println("[JAD VALUE] iconset Value: " + AppState.iconSet);
        System.out.println("[JAD VALUE] symbset Value: " + AppState.symbolSet);
      }
      catch (Exception e)
      {
        System.out.println("[CLIENT] All Values out of Manifest or JAD file read successfully!");
        System.out.println("[JAD VALUE] MIDlet-Version Value: " + AppState.appVersion);
        System.out.println("[JAD VALUE] backend Value: " + AppState.backendUrl);
        System.out.println("[JAD VALUE] lsk Value: " + AppState.leftSoftKey);
        System.out.println("[JAD VALUE] rsk Value: " + AppState.rightSoftKey);
        System.out.println("[JAD VALUE] dkey Value: " + AppState.fireKey);
        System.out.println("[JAD VALUE] distribution Value: " + AppState.distribution);
        System.out.println("[JAD VALUE] partner Value: " + AppState.partner);
        System.out.println("[JAD VALUE] handset Value: " + AppState.handsetModel);
        System.out.println("[JAD VALUE] usecmd Value: " + AppState.useCmd);
        System.out.println("[JAD VALUE] locales Value: " + AppState.locales);
        System.out.println("[JAD VALUE] iconset Value: " + AppState.iconSet);
        System.out.println("[JAD VALUE] symbset Value: " + AppState.symbolSet);
        System.out.println("[CLIENT] Error in startApp() Can't read values out of JAD or MANIFEST");
        // The settings screen lists these locales, so they must be set even when an earlier
        // property was missing.
        if (AppState.locales == null) {
          AppState.locales = new String[] { "en_US" };
        }
      }
      this.mainCanvas = new MainCanvas();
      
      splash.setProgress(40);
      // Each readRecord call replaces dis with the stream of the next record; a null result skips
      // that record's fields, so they keep their defaults.
      DataInputStream dis = null;
      RecordStoreManager recordStore = null;
      try
      {
        recordStore = new RecordStoreManager();
        recordStore.openStore(false);
        
        // Fields must be read in the exact order and types record 7 was written: short, UTF,
        // short, then four booleans.
        dis = recordStore.readRecord((byte) 7);
        if (dis != null)
        {
          AppState.localeIndex = dis.readShort();
          AppState.locale = dis.readUTF();
          AppState.siteId = dis.readShort();
          AppState.pictureDownload = dis.readBoolean();
          AppState.soundOn = dis.readBoolean();
          // ItemScreen.saveSettings writes two more flags into record 7 (whether a PIN is in use and
          // the shown register hint); the latter is what record 15 was read for.
          AppState.pinSet = dis.readBoolean();
          AppState.pinHintShown = dis.readBoolean();
        }
        splash.setProgress(60);
        
        // A stored PIN record also forces pinSet to true, whatever record 7 said.
        dis = recordStore.readRecord((byte) 0);
        if (dis != null) {
          AppState.pin = transformPin(dis.readUTF());
          AppState.pinSet = true;
        }
        System.out.println("PIN hold from rs-------------->" + (AppState.pin != null ? "<hidden>" : "null"));
        
        
        dis = recordStore.readRecord((byte) 8);
        if (dis != null) {
          AppState.appId = dis.readUTF();
        }
        // Without a stored app id the store is discarded and the first-run slide is shown
        if(AppState.appId == null){
        	recordStore.deleteStore();
        	throw new Exception(); 
        }
        System.out.println("APP_ID hold from rs-------------->" + AppState.appId);
        
        dis = recordStore.readRecord((byte) 15);
        if (dis != null) {
          AppState.pinHintShown = dis.readBoolean();
        }
        // Poll interval in seconds; it is multiplied by 1000 before it goes to setPollInterval.
        dis = recordStore.readRecord((byte) 9);
        if (dis != null) {
          AppState.pollSeconds = dis.readInt();
        }
        System.out.println("PULL hold from rs-------------->" + AppState.pollSeconds);
        
        // Record 11 holds a byte choice followed by the version last offered, read in that order.
        dis = recordStore.readRecord((byte) 11);
        if (dis != null)
        {
          
          AppState.updateChoice = dis.readByte();
          AppState.offeredVersion = dis.readUTF();
        }
        System.out.println("[RECORSTORE] Read Version Information - Update Time: " + AppState.updateChoice + " Last Asked for Version: " + AppState.offeredVersion);
        // Watchlist failures are swallowed here, so a damaged record 12 never forces the setup
        // slide. Items read before the failure stay in AppState.bookedAlerts.
        try
        {
          dis = recordStore.readRecord((byte) 12);
          if (dis != null)
          {
            // The count byte comes first, then that many entries, each reading its own fields from
            // the same stream.
            byte numWatchlist = dis.readByte();
            for (int i = 0; i < numWatchlist; i++)
            {
              Entry item = new Entry();
              item.readFrom(dis);
              AppState.bookedAlerts.addElement(item);
            }
          }
        }
        catch (Throwable e) {}
        // Reaching here means every required record was read, so the home slide is chosen below.
        // Any throw above, including the one for a missing app id, leaves isFirstRun true and
        // leads to the setup slide.
        AppState.isFirstRun = false;
        
        splash.setProgress(60);
      }
      catch (Throwable e)
      {
        // Fields read before the failure keep the values already restored.
        AppState.isFirstRun = true;
      }
      finally
      {
        try
        {
          // The nested catches absorb a store that was never created (recordStore still null) or a
          // null stream, so cleanup never aborts setup. Only the last stream read is closed here.
          recordStore.closeStore();
          recordStore = null;
          try
          {
            dis.close();
            dis = null;
          }
          catch (Throwable e) {}
        }
        catch (Throwable e) {}
      }
      splash.setProgress(60);
      
      // Must run after record 7 is read, because its choice depends on the restored localeIndex
      // and locale.
      initLanguage();
      
      splash.setProgress(80);
      
      
      
      // Asks MIDP for the best list-element image width (1 is Display.LIST_ELEMENT) and raises it
      // to at least 15% of the screen width; e.g. a 240-pixel screen gives a floor of 36, so a
      // reported 16 becomes 36.
      AppState.iconWidth = Display.getDisplay(this).getBestImageWidth(1);
      int minIconWidth = (ScrollableCanvas.screenWidth * 15 / 100);
      if ((AppState.iconWidth <= 0) || (AppState.iconWidth < minIconWidth)) {
        AppState.iconWidth = minIconWidth;
      }
      // A missing iconset or symbset property leaves its value null and selects the small set.
      if ("1".equals(AppState.iconSet)) {
        AppState.bigIcons = true;
      } else {
        AppState.bigIcons = false;
      }
      if ("1".equals(AppState.symbolSet)) {
        AppState.bigSymbols = true;
      } else {
        AppState.bigSymbols = false;
      }
      // Pictures are sized to 90% of the screen, e.g. 216 pixels on a 240-pixel screen.
      AppState.imageWidth = (ScrollableCanvas.screenWidth * 90 / 100);
      
      System.out.println("[CLIENT] Best size for Icons in Mobile Phone: " + AppState.iconWidth);
      System.out.println("[CLIENT] Image Prefered WIDTH: " + AppState.imageWidth);
      System.out.println("[CLIENT] HotItems Prefered WIDTH: " + AppState.itemLimit);
      System.out.println("[CLIENT] Symbols BigMODE?: " + AppState.bigSymbols);
      
      try
      {
        
        String symbolFolder = AppState.smallSymbolPath;
        
        if (AppState.bigSymbols) {
          symbolFolder = AppState.bigSymbolPath;
        }
        navigationImages = new ImageWidget[4];
        navigationImages[0] = new ImageWidget(Image.createImage(symbolFolder + "navi1.png"));
        navigationImages[1] = new ImageWidget(Image.createImage(symbolFolder + "navi2.png"));
        navigationImages[2] = new ImageWidget(Image.createImage(symbolFolder + "navi3.png"));
        navigationImages[3] = new ImageWidget(Image.createImage(symbolFolder + "navi4.png"));
        
        appLogo = new ImageWidget(Image.createImage(symbolFolder + "applogo.png"));
        
        symbolError = new ImageWidget(Image.createImage(symbolFolder + "symbol_error.png"));
        dummyPicture = new ImageWidget(Image.createImage(symbolFolder + "dummy_picture.png"));
        noPicture = new ImageWidget(Image.createImage(symbolFolder + "no_picture.png"));
        symbolNext = new ImageWidget(Image.createImage(symbolFolder + "symbol_next.png"));
        symbolPrev = new ImageWidget(Image.createImage(symbolFolder + "symbol_prev.png"));
        symbolUp = new ImageWidget(Image.createImage(symbolFolder + "symbol_up.png"));
        symbolDown = new ImageWidget(Image.createImage(symbolFolder + "symbol_down.png"));
        symbolSmilie = new ImageWidget(Image.createImage(symbolFolder + "symbol_smilie.png"));
        symbolSuccess = new ImageWidget(Image.createImage(symbolFolder + "symbol_success.png"));
        
        
        symbolFireAlt = new ImageWidget(Image.createImage(symbolFolder + "symbol_fire.png"));
        
        
        
        // Only the first navigation image's height is used.
        navigationHeight = navigationImages[0].getHeight();
        
        // Relies on initLanguage having run above, so localeIndex indexes a locale. One image
        // per menu item, hotitem0.png up to hotitem(n-1).png, must exist.
        hotItemImages = new Image[de.ixmevo.misc.LocaleData.menuItems[AppState.localeIndex].length];
        for (int i = 0; i < hotItemImages.length; i++) {
          hotItemImages[i] = Image.createImage(symbolFolder + "hotitem" + i + ".png");
        }
        // Icons use their own folder choice, driven by iconset rather than symbset.
        String folder = AppState.smallIconPath;
        if (AppState.bigIcons) {
          folder = AppState.bigIconPath;
        }
        alertIcon = new ImageWidget(Image.createImage(folder + "alert.png"));
        bellIcon = new ImageWidget(Image.createImage(folder + "bell.png"));
        bulbIcon = new ImageWidget(Image.createImage(folder + "bulb.png"));
        clockIcon = new ImageWidget(Image.createImage(folder + "clock.png"));
        mobileIcon = new ImageWidget(Image.createImage(folder + "mobile.png"));
        moneyIcon = new ImageWidget(Image.createImage(folder + "money.png"));
        searchIcon = new ImageWidget(Image.createImage(folder + "search.png"));
        starIcon = new ImageWidget(Image.createImage(folder + "star.png"));
        submenuIcon = new ImageWidget(Image.createImage(folder + "submenu.png"));
        
        buyItNowIcon = new ImageWidget(Image.createImage(folder + "buyitnow.png"));
        steppingIcon = new ImageWidget(Image.createImage(folder + "stepping.png"));
        
        plusIcon = new ImageWidget(Image.createImage(folder + "plus.png"));
        minusIcon = new ImageWidget(Image.createImage(folder + "minus.png"));
        
        radioCheckedImage = Image.createImage(folder + "radio_c.png");
        radioUncheckedImage = Image.createImage(folder + "radio_u.png");
        
        // These two load from the jar root, so they are the same for both sets.
        miniAlertIcon = new ImageWidget(Image.createImage("/minialert.png"));
        logoImage = new ImageWidget(Image.createImage("/logo.png"));
        lockIcon = new ImageWidget(Image.createImage(folder + "lock.png"));
        
        loadingSprite = Image.createImage(folder + "loading_sprite.png");
      }
      catch (Exception e)
      {
        // Any missing image aborts the whole load; fields assigned before the failing one keep
        // their images, and the rest stay null.
        System.out.println("[CLIENT] Error in startApp() Can't load all images out of jar file!");
        System.out.println(e.toString());
        Alert alert = new Alert(Messages.get("LOADING_INIT_FAILURE_TITLE"), Messages.get("LOADING_INIT_FAILURE_MESSAGE"), null, AlertType.ERROR);
        // The alert stays until one of its commands is chosen.
        alert.setTimeout(Alert.FOREVER);
        
        alert.setCommandListener(new InitFailureListener(this));
        
        Display.getDisplay(this).setCurrent(alert);
        // No screen may replace the alert; its listener ends the MIDlet.
        return;
      }
      finally
      {
        if (AppState.bigIcons) {
          System.out.println("[CLIENT] Shop Icons - Set loaded in mode BIG");
        }
        if (AppState.bigSymbols) {
          System.out.println("[CLIENT] Shop Symbols - Set loaded in mode BIG");
        }
      }
      // Screens reach the MIDlet through this static, so it must be set before the first
      // navigateToSlide below.
      BaseScreen.midlet = this;
      // Plain font, centred between the soft keys (ScrollableCanvas sizes the soft keys around it).
      timeLabel = new TextLabel("00:00", AppState.WHITE, 192784672, BaseScreen.fontNormal, ScrollableCanvas.screenWidth);
      
      timeLabel.setImageOffset(BaseScreen.colorDialog, BaseScreen.colorDivider, 100);
      
      timeLabel.setAlignment(AppState.ALIGN_CENTER);
      
      timeLabel.setBorderSide((short)0);
      timeLabel.setMarginX(2);
      
      splash.setProgress(100);
    }
    catch (Exception e) {}
    // isFirstRun is true only when the record store read failed or held no app id. That path
    // opens setup slide 10 with an Integer 10 and a Short 1 as parameters.
    if (AppState.isFirstRun) {
      navigateToSlide(10, new Object[] { new Integer(10), new Short((short)1) });
    } else {
      // A registered client polls for alerts at the stored interval.
      setPollInterval(AppState.pollSeconds * 1000);
      navigateToSlide(0, null);
    }
  }
  
  /**
   * Chooses AppState.localeIndex and locale from the configured locales, then loads the message
   * table, falling back to en_GB when that locale cannot be loaded.
   */
  public void initLanguage()
  {
    // When locales is null, the index and locale stay as they are and only the message load runs.
    if (AppState.locales != null)
    {
      int index;
      // A single configured locale overrides anything restored from the record store; an unknown
      // one falls back to index 0.
      if (AppState.locales.length == 1)
      {
        index = AppState.localeToId(AppState.locales[0]);
        if (index != -1) {
          AppState.localeIndex = index;
        } else {
          AppState.localeIndex = 0;
        }
        AppState.locale = de.ixmevo.misc.LocaleData.localeNames[AppState.localeIndex];
      }
      else
      {
        // With several locales, a stored choice (an index other than -1) is kept as is. Only when
        // no choice is stored is the device's microedition.locale mapped through localeToId, with
        // index 0 when it matches none.
        if (AppState.localeIndex == -1)
        {
          index = AppState.localeToId(System.getProperty("microedition.locale"));
          System.out.println("[CLIENT] Default Language (Microedition.Locale:" + System.getProperty("microedition.locale"));
          System.out.println("[CLIENT] Default Language ID (Internal):" + index);
          if (index != -1)
          {
            AppState.localeIndex = index;
            AppState.locale = de.ixmevo.misc.LocaleData.localeNames[AppState.localeIndex];
          }
          else
          {
            AppState.localeIndex = 0;
            AppState.locale = de.ixmevo.misc.LocaleData.localeNames[AppState.localeIndex];
          }
        }
        System.out.println("[CLIENT] Language String" + AppState.locale);
        System.out.println("[CLIENT] Language ID (Internal):" + AppState.localeIndex);
      }
    }
    if (!Messages.loadLocale(AppState.locale)) {
      Messages.loadLocale("en_GB");
    }
  }
  
  // The stored PIN keeps every character multiplied by 20
  private String transformPin(String storedPin)
  {
    // Divides each char by 20 in place with integer division, e.g. stored codes 980 and 1000 give
    // '1' (49) and '2' (50).
    char[] chars = new char[storedPin.length()];
    storedPin.getChars(0, storedPin.length(), chars, 0);
    
    for (int i = 0; i < chars.length; i++) {
      chars[i] = ((char)(chars[i] / 20));
    }
    System.out.println(" trustedPIN---------------->" + "<hidden>");
    
    return new String(chars);
  }
  
  /**
   * Called by the platform at launch and after each resume; setup runs once, while the clock
   * thread is started every time because pauseApp drops it.
   */
  public void startApp()
    throws MIDletStateChangeException
  {
    running = true;
    if (!this.initialized)
    {
      initApp();
      this.initialized = true;
    }
    startClockThread();
  }
  
  /**
   * Makes mainCanvas the current displayable only if it is not already, then hands it the new
   * slide; being synchronized, two calls cannot interleave these steps.
   */
  public synchronized void showScreen(ScrollableCanvas sc)
  {
    if (this.mainCanvas == null) {
      this.mainCanvas = new MainCanvas();
    }
    if (ScrollableCanvas.display.getCurrent() != this.mainCanvas) {
      Display.getDisplay(this).setCurrent(this.mainCanvas);
    }
    this.mainCanvas.setSlide(sc);
  }
  
  /**
   * Clearing running and clockThread ends the clock loop after its current sleep. The poll timer
   * keeps running.
   */
  public void pauseApp()
  {
    running = false;
    this.clockThread = null;
    this.backgroundThread = null;
  }
  
  /**
   * Logs the change in free memory around System.gc(); other threads allocating meanwhile can make
   * the number small or negative.
   */
  public void runGarbageCollector()
  {
    long before = Runtime.getRuntime().freeMemory();
    System.gc();
    long after = Runtime.getRuntime().freeMemory();
    long freed = after - before;
    System.out.println("[GARBAGE COLLECTOR] Collected " + freed + " bytes for new usage!");
  }
  
  /**
   * Stops the clock loop and cancels the alert poll task; unconditional is not consulted.
   */
  public void destroyApp(boolean unconditional)
  {
    running = false;
    this.clockThread = null;
    setPollInterval(0);
  }
  
  /**
   * Builds a fresh screen for slideNumber and shows it; params goes unchanged to the screens that
   * take it. A constructor failure is swallowed because currentScreen is still null then, while a
   * failure in showScreen goes to the new screen's handleError.
   */
  public void navigateToSlide(int slideNumber, Object[] params)
  {
    navigationCancelled = false;
    System.out.println("[CLIENT] Navigate to Slide: " + slideNumber);
    try
    {
      // Dropping the old screen before gc lets its memory be reclaimed before the next one is
      // built.
      currentScreen = null;
      System.gc();
    }
    catch (Throwable e) {}
    try
    {
      // Negative numbers go to the home slide, as do unknown ones through default. Both 13 and 44
      // open a ProgressScreen.
      if (slideNumber < 0) {
        slideNumber = 0;
      }
      switch (slideNumber)
      {
      case 0: 
        currentScreen = new HomeScreen();
        // Returning home also clears the shared request flag.
        AppState.requestRunning = false;
        break;
      case 1: 
        currentScreen = new SearchScreen(params);
        break;
      
      case 2: 
        currentScreen = new MyEbayScreen();
        break;
        
      case 3: 
        currentScreen = new AlertsScreen();
        break;
      case 10: 
        currentScreen = new SettingsScreen(params);
        break;
      case 13: 
        currentScreen = new ProgressScreen(params);
        break;
      case 15: 
        currentScreen = new MerchListScreen(params);
        break;
      case 17: 
    	currentScreen = new SearchResultsScreen(params);
        break;
      case 23: 
        currentScreen = new ItemDetailScreen(params);
        break;
      case 44: 
        currentScreen = new ProgressScreen(params);
        break;
      case 82: 
        currentScreen = new AdvancedSearchScreen(params);
        break;
      case 83: 
        currentScreen = new FeedbackScreen(params);
        break;
      case 84: 
        currentScreen = new EulaScreen(params);
        break;
      case 85: 
        currentScreen = new GettingStartedScreen(params);
        break;
      case 99: 
        currentScreen = new HelpScreen(params);
        break;
      default: 
        currentScreen = new HomeScreen();
      }
      if (currentScreen == null) {
        currentScreen = new HomeScreen();
      }
      // A cancel raised while the screen was being built keeps it from being shown, though
      // currentScreen still refers to it.
      if ((currentScreen != null) && (!navigationCancelled)) {
        showScreen(currentScreen);
      }
    }
    catch (Throwable t)
    {
      if (currentScreen != null) {
        currentScreen.handleError(t);
      }
    }
  }
  
  protected void startClockThread()
  {
    // Returns while the thread held in clockThread is alive, so repeated starts never run two
    // loops on it.
    if ((this.clockThread != null) && (this.clockThread.isAlive())) {
      return;
    }
    this.clockThread = new Thread()
    {
      public void run()
      {
        // A thread that startClockThread has replaced (a resume within the sleep) stops as well.
        while (EbayMain.running && EbayMain.this.clockThread == this) {
          try
          {
            updateClock();
          }
          catch (Throwable t) {}
          try
          {
            // The label refreshes every 59 seconds, so it can trail the real minute by up to that
            // long, and a stop request can wait as long. A failed update (no label) sleeps too.
            Thread.sleep(59000L);
          }
          catch (Throwable t) {}
        }
      }
    };
    this.clockThread.start();
  }
  
  /**
   * Writes the current time into the clock label. Run by the clock thread and by MainTimerTask.
   */
  public void updateClock()
  {
    int hh = 0;
    int mm = 0;
    // Reads the local time through Calendar; HOUR_OF_DAY runs from 0 to 23, so the label shows
    // 24-hour time such as 21:45.
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // Only the minutes are zero-padded, e.g. 9:05.
    hh = cal.get(Calendar.HOUR_OF_DAY);
    mm = cal.get(Calendar.MINUTE);
    if (mm < 10) {
      timeLabel.setText(hh + ":0" + mm);
    } else {
      timeLabel.setText(hh + ":" + mm);
    }
    timeLabel.repaintArea();
  }
  
  public void requestSlideUpdate(BaseScreen baseScreen)
  {
    System.out.println("[CLIENT][MAIN] Request Slide Update for Slide: " + baseScreen);
    // The caller blocks until the previous update finishes, so updates run one at a time in
    // request order. A load that starts the next one itself is not waited for, since it
    // would wait for its own end.
    if (this.slideUpdateThread != null)
    {
      try
      {
        if (this.slideUpdateThread.isAlive() && this.slideUpdateThread != Thread.currentThread()) {
          this.slideUpdateThread.join();
        }
      }
      catch (InterruptedException e) {}
      this.slideUpdateThread = null;
    }
    this.slideUpdateThread = new SlideUpdateThread(baseScreen);
    this.slideUpdateThread.start();
  }
  
  /**
   * Closes the connection of the screen the running update loads (not every screen closes its
   * own) and lets go of the thread, so the next requestSlideUpdate does not wait for a thread
   * still blocked in I/O.
   */
  public void cancelSlideUpdate()
  {
    if (this.slideUpdateThread != null) {
      this.slideUpdateThread.cancelRequest();
    }
    this.slideUpdateThread = null;
  }
  
  /**
   * (Re)schedules the alert poll every millis milliseconds. A value of 0 or less only stops it.
   */
  public synchronized void setPollInterval(int millis)
  {
    // Cancelling the old task first keeps at most one poll task scheduled; the Timer itself is
    // kept and reused.
    if (this.pollTask != null) {
      this.pollTask.cancel();
      this.pollTask = null;
    }
    if (millis <= 0) {
      return;
    }
    if (this.pollTimer == null) {
      this.pollTimer = new Timer();
    }
    this.pollTask = new AlertPollTask(this);
    // The first run comes one interval after scheduling, then one every interval; e.g. pollSeconds
    // 300 from initApp gives 300000 ms, so the first poll is five minutes in.
    this.pollTimer.schedule(this.pollTask, millis, millis);
  }
}
