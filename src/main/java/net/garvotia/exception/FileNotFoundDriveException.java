/*
 * Checked exception carrying a message and optionally a cause, with nothing else added.
 */
package net.garvotia.exception;

public class FileNotFoundDriveException extends Exception {

    public FileNotFoundDriveException(String message) {
        super(message);
    }

    public FileNotFoundDriveException(String message, Throwable t) {
        super(message, t);
    }

}
