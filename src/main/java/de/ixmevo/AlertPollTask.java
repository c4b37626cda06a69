package de.ixmevo;

import de.ixmevo.misc.AppState;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.ServiceException;
import java.util.TimerTask;

/**
 * Timer task polling the server for the alert count, the base url and the
 * update status of the client app.
 */
final class AlertPollTask extends TimerTask {

	/**
	 * reference to the main app
	 */
	private EbayMain mainApp = null;

	/**
	 * flag to control if we have an update available
	 */
	private boolean updateAvailable = false;

	/**
	 * flag to control if we have a forced update
	 */
	private boolean forceUpdate = false;

	/**
	 * the update popup
	 */
	private UpdateDialog updatePopup = null;

	/**
	 * our connection handle
	 */
	private HttpRequest connection = null;

	/**
	 * help flag deciding whether the update popup is shown
	 */
    private boolean showUpdate = false;

	/**
	 * set once the update popup has been shown
	 */
    private boolean notified = false;

    /**
     * Construct a timer task with a reference to the current main app.
     *
     * @param midlet - the app
     */
    public AlertPollTask(EbayMain midlet) {
        // A null app makes run return without polling.
        this.mainApp = midlet;
    }

	/**
     * Now execute the alert and update polling.
	 */
	public final void run() {
        //unconfigured polling?
        if(this.mainApp == null)
			return ;

        //only one app can be active
        synchronized(AppState.lock) {
            //catch any error
            String alertTitle, alertMessage, alertSubtitle;
            // Polling runs under AppState.lock, so it never overlaps other code holding that lock.
            int severity;
            Object alertArgs[];

            try {
                //we have only one connection waiting for a response
                if (AppState.requestRunning) {
                    // While another request is running, this throw skips the poll. The outer catch
                    // ignores it, because it is not a ServiceException.
                    throw new  Exception("Connection already opened");
                } //if

                //get alert status from straight http request
    			connection = new HttpRequest( AppState.backendUrl + "getalertcount.do?appid=" + AppState.appId + "&version=" + AppState.appVersion, true);

                connection.connect();

                //read alert response
                String resp[] = connection.readResponse();

                //no usable response
                if (connection.getStatus() != 0 || resp.length <= 0) {
                    // A non-zero status or an empty body ends this poll quietly; the finally block
                    // still runs.
                    return;
                } //if

				String content[];

                //parse the status line
                content = HttpRequest.split(resp[0], '|');
                // The first response line must hold at least six '|' separated fields: max id,
                // version, update flag, force flag, clear-on-update flag and update URL. Fewer fields or
                // bad numbers end the poll in the catch block.
                ItemScreen.updateAlertCount( Short.parseShort( content[0] ) );

                String currentVersion;

                currentVersion = content[1];

                //set update available and forced update flags
                updateAvailable = Integer.parseInt(content[2]) == 1;
                forceUpdate =  Integer.parseInt(content[3]) == 1;

                AppState.clearOnUpdate = Integer.parseInt(content[4]) == 1;

                //store the update URL
                AppState.updateUrl = content[5];

                //update available: decide whether to show the update popup
                if(updateAvailable) {
                    // If the server version differs from the stored one, the popup is always
                    // shown. If it is the same, AppState.updateChoice 1 shows it once per task instance, and
                    // 2 or any other value does not.
                    showUpdate = false;

                    if( AppState.offeredVersion.equals(currentVersion) ) {
                        switch(AppState.updateChoice) {
                            case 1:
                                if( !notified ) {
                                    showUpdate = true;
                                } else {
                                    showUpdate = false;
                                } //if

                                break;
                            case 2:
                                showUpdate = false;
                                break;
                            default:
                                break;
                        } //switch
                    } else showUpdate = true;

                    if (showUpdate) {
                        // The shown version is stored, so later polls with the same version fall
                        // under the AppState.updateChoice rules.
                        AppState.offeredVersion = currentVersion;
                        notified = true;

                        //changed version and not yet informed for this version while online
                        updatePopup = new UpdateDialog( (this.forceUpdate) ? Messages.get("TEXT_UPDATE_TEXT_FORCE") : Messages.get("TEXT_UPDATE_TEXT_SHOULD"), forceUpdate);
                        EbayMain.navigationCancelled = true;

                        // When a ForwardingScreen is current, the item screen's status and
                        // login/pin modes are reset before the popup replaces it.
                        if(mainApp.mainCanvas.getScreen() instanceof ForwardingScreen && EbayMain.currentScreen != null && EbayMain.currentScreen instanceof ItemScreen) {
                            EbayMain.currentScreen.restoreSoftKeyTexts();
                            EbayMain.currentScreen.loginMode = EbayMain.currentScreen.pinMode = false;
                            AppState.loginAction = 0;
                        }

                        mainApp.showScreen( updatePopup );
                    } //if

                //no update: show custom alert message if present
                } else {
                    // Without an update, a second response line is required; a one-line body ends
                    // in the catch block.
                    content = HttpRequest.split(resp[1], '|');

                    // A line with fewer than four fields is ignored. An unparsable severity falls
                    // back to 0.
                    if(content.length >= 4) {
                        alertTitle = content[0];
                        alertSubtitle = content[1];
                        alertMessage = content[2];
                        severity = 0;

                        try {
                            severity = Integer.parseInt(content[3]);
                        } catch(NumberFormatException ne) {
                            ne.printStackTrace();
                        } //catch

                        //store custom messages
                        if( !alertMessage.equals("-") ) {
                            // A message of "-" means there is nothing to show.
                            if(mainApp != null) {
                                alertArgs = new Object [] {alertTitle,
                                                            alertSubtitle,
                                                            alertMessage,
                                                            new Integer(severity),
                                                            null,
                                                            this.mainApp.mainCanvas.getScreen()};
                                mainApp.navigateToSlide(13, alertArgs);
                            } //if
                        } //if
                    } //if
                } //if
            } catch (Throwable e) {
                //handle server errors with popup
                if (e instanceof ServiceException) {
                    //handle user not authorized
                    ServiceException se = (ServiceException)e;
                    // Only error code -142 is shown to the user, and it then sets
                    // AppState.isPremium. Every other error is dropped.
                    if(se.getCode() == -142) {
                        alertArgs = new Object[] {se.getTitle(), se.getSubtitle(), se.getMessage(), new Integer(se.getSeverity()), null, mainApp.mainCanvas.getScreen() } ;
                        mainApp.navigateToSlide( 13, alertArgs );

                        AppState.isPremium = true ;
                    } //if
                } //if
            } finally {
                if (connection != null) {
                    connection.close() ;
                    connection = null ;
                }
            } //finally
        } //synch
	} //method
} //class
