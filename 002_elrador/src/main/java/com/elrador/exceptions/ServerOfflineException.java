package com.elrador.exceptions;

/**
 * The server cannot be reached.
 */
public class ServerOfflineException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public ServerOfflineException(String message) {
		super(message);
	}
}
