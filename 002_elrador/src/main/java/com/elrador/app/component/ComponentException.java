package com.elrador.app.component;

/**
 * Thrown by a component that failed to start or shut down.
 */
public class ComponentException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentException(String message) {
		super(message);
	}

	public ComponentException(Throwable cause) {
		super(cause);
	}

	public ComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
