package com.elrador.exceptions;

/**
 * The account has no room left for the file.
 */
public class QuotaException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public QuotaException(String message) {
		super(message);
	}
}
