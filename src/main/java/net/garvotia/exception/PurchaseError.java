/*
 * Checked exception (extends Exception, not Error) built only from a message.
 */
package net.garvotia.exception;

public class PurchaseError extends Exception {

    public PurchaseError(String message) {
        super(message);
    }

}
