package de.ixmevo;

/**
 * Runs the background load of one screen, see EbayMain.requestSlideUpdate.
 */
public class SlideUpdateThread extends Thread {
    private BaseScreen screen;

    public SlideUpdateThread(BaseScreen screen) {
        this.screen = screen;
    }

    /**
     * Calls loadData unless the screen is busy changing its own state. Errors are dropped; the
     * screens report their own errors through handleError.
     */
    public void run() {
        try {
            // A screen asks for its load in its constructor, before the navigation shows it. The
            // load waits until the screen has been shown, so its progress box lands on top of the
            // screen and not under it. After a second it loads anyway (another screen took over).
            for (int i = 0; i < 50 && this.screen != null && this.screen.getDisplayHost() == null; i++) {
                Thread.sleep(20);
            }
            if (this.screen != null && !this.screen.busy) {
                this.screen.loadData();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Closes the connection of the screen being loaded, see EbayMain.cancelSlideUpdate.
     */
    public void cancelRequest() {
        if (this.screen instanceof ItemScreen) {
            ((ItemScreen) this.screen).cancelRequest();
        }
    }
}
