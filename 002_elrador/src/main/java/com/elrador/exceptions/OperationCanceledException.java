package com.elrador.exceptions;

/**
 * A server operation was stopped before it finished.
 */
public class OperationCanceledException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public OperationCanceledException(String message) {
		super(message);
	}
}
