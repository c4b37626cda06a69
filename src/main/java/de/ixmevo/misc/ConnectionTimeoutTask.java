package de.ixmevo.misc;

import java.util.TimerTask;

/**
 * Sets timedOut before calling close, so the flag is already true when the close takes effect.
 */
class ConnectionTimeoutTask extends TimerTask {
    private HttpConnector connection = null;

    public ConnectionTimeoutTask(HttpConnector connection) {
        this.connection = connection;
    }

    public synchronized void run() {
        if (this.connection != null) {
            System.out.println("[Client][HTTPConnector] connection time out");
            this.connection.timedOut = true;
            this.connection.close();
        }
    }
}
