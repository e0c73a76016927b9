/*
 * Checked exception that only wraps another throwable as its cause.
 */
package net.garvotia.exception;

public class WtfException extends Exception {

    public WtfException(Throwable cause) {
        super(cause);
    }

}
