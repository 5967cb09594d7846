package com.elrador.app.component;

/**
 * Thrown by a start-up component that asks the program to stop (another instance runs,
 * an update is being installed, uninstall was requested).
 */
public class ShutdownRequest extends ComponentException {
	private static final long serialVersionUID = 1L;

	public ShutdownRequest(String message) {
		super(message);
	}
}
