package com.elrador.exceptions;

/**
 * A step of the setup wizard could not be applied.
 */
public class SetupClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public SetupClientException(String message) {
		super(message);
	}

	public SetupClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
