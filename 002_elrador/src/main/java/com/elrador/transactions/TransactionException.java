package com.elrador.transactions;

/**
 * Thrown by a transactional operation that could not finish and must stay stored, so that it is
 * run again at the next start.
 */
public class TransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
