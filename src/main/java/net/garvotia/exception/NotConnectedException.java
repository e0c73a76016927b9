/*
 * SyncException subtype built only from a message, so callers can catch it separately.
 */
package net.garvotia.exception;

public class NotConnectedException extends SyncException {
    public NotConnectedException(final String message) {
        super(message);
    }
}
