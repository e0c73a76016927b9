/*
 * Checked exception built empty, from a message, a cause, both, or a Google Play services Status
 * whose message formatStatus derives.
 */
package net.garvotia.exception;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SyncException extends Exception {

    public SyncException() {
        super();
    }

    public SyncException(Status status) {
        super(formatStatus(status));
    }

    /**
     * Uses the status message with its code appended, for example "Busy" and 7 give "Busy (7)";
     * when the message is null it falls back to the library's name for the code alone.
     */
    private static String formatStatus(Status status) {
        String string = status.getStatusMessage();
        int code = status.getStatusCode();
        return string != null ? String.format("%s (%d)", string, code) : CommonStatusCodes.getStatusCodeString(code);
    }

    public SyncException(final String message) {
        super(message);
    }

    public SyncException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SyncException(final Throwable cause) {
        super(cause);
    }

}
