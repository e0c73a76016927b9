/*
 * Checked exception with an optional message; PrivateKeyFactory's methods declare it.
 */
package net.garvotia.security;

public class Base64DecoderException extends Exception {

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(final String message) {
		super(message);
	}

}
