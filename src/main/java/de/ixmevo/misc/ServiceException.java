/*
 * Carries an error code plus optional title, subtitle, message and severity for a failed request.
 * Codes come either from the local negative constants or from a server status record parsed with
 * HttpRequest.split. When a text field is null, its getter looks it up in Messages by a key
 * derived from the code.
 */
package de.ixmevo.misc;

import de.ixmevo.Messages;

public final class ServiceException extends Exception {

    /**
     * Leaves code at -1, so getMessage() looks up "2_MESSAGE".
     */
    public ServiceException() {
        super();
    }

    /**
     * Used for the local codes below. Title, subtitle and message then come from Messages.
     */
    public ServiceException(int code) {
        super();
        this.code = code;
    }

    /**
     * Parses "code|title|subtitle|message|severity". A missing or unparsable field keeps its
     * default: code -1, severity 1, text null.
     */
    public ServiceException(String status) {
        super();
        String[] parts = HttpRequest.split(status, '|');
        // split() returns null for an empty or all-blank status, which leaves every default in
        // place.
        if (parts == null) {
            return;
        }

        if (parts.length > 0) {
            try {
                code = Integer.parseInt(parts[0]);
            } catch (Throwable exp) {
            }
        }

        if (parts.length > 1) {
            title = parts[1];
        }

        if (parts.length > 2) {
            subtitle = parts[2];
        }

        if (parts.length > 3) {
            message = parts[3];
        }

        if (parts.length > 4) {
            try {
                severity = Integer.parseInt(parts[4]);
            } catch (Throwable exp) {
            }
        }
    }
    /**
     * Every local code is negative; CANCELED (-102), for example, gives text keys starting "103_".
     */
    public static final int FORMAT = -103;
    public static final int IO = -101;
    public static final int NETWORK = -106;
    public static final int SECURITY = -100;
    public static final int SERVER = -105;
    public static final int CANCELED = -102;
    private int code = -1;
    private String title = null;
    private String subtitle = null;
    private String message = null;
    /**
     * Stays 1 unless the status record has a fifth, numeric field.
     */
    private int severity = 1;

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        if (message == null) {
            // The key is the negated code plus one. For example, IO (-101) looks up "102_MESSAGE".
            return Messages.get((-code + 1) + "_MESSAGE");
        } else {
            return message;
        }
    }

    public final String getTitle() {
        if (title == null) {
            // Same key rule as getMessage(); SERVER (-105) looks up "106_TITLE".
            return Messages.get((-code + 1) + "_TITLE");
        } else {
            return title;
        }
    }

    public final String getSubtitle() {
        if (subtitle == null) {
            return Messages.get((-code + 1) + "_SUBTITLE");
        } else {
            return subtitle;
        }
    }

    public final int getSeverity() {
        return severity;
    }
}
