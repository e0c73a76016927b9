/*
 * Checked exception pairing its message with an integer code that getCode returns unchanged.
 */
package net.garvotia.exception;

public class PlannerException extends Exception {

	private int mCode;

	public PlannerException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

}
