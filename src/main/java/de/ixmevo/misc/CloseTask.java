package de.ixmevo.misc;

import java.util.TimerTask;

/**
 * Closes a possibly blocking request.
 */
final class CloseTask extends TimerTask {

    /** Reference to the connection of the request. */
    private HttpRequest owner = null;

    /**
     * Instantiates a new close task.
     *
     * @param request The HttpRequest instance.
     */
    public CloseTask(final HttpRequest request) {
        owner = request;
    }

    /**
     * Stops a possible blocking connection.
     */
    public synchronized void run() {
        if (owner != null) {
            // Mark the request as aborted
            owner.aborted = true;
            // Force the connection to be closed
            owner.close();
        }
    }
}
