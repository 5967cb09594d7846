package com.elrador.exceptions;

/**
 * The file cannot be had from the server.
 */
public class FileNotAvailableException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public FileNotAvailableException(String message) {
		super(message);
	}
}
