package com.elrador.exceptions;

/**
 * The server refused the client's token.
 */
public class InvalidTokenException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message) {
		super(message);
	}
}
