package com.elrador.folderwatcher;

/**
 * Thrown when a folder cannot be watched; the message is shown to the user.
 */
public class FolderWatcherException extends Exception {
	private static final long serialVersionUID = 1L;

	public FolderWatcherException(String message) {
		super(message);
	}
}
