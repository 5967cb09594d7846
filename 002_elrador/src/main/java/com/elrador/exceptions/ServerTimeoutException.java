package com.elrador.exceptions;

/**
 * The server did not answer in time.
 */
public class ServerTimeoutException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public ServerTimeoutException(String message) {
		super(message);
	}
}
