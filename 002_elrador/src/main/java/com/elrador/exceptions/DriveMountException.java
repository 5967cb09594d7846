/*
 * An IOException raised when the drive cannot be mounted, carrying only a message.
 */
package com.elrador.exceptions;

import java.io.IOException;

/**
 * Mounting the drive failed.
 */
public class DriveMountException extends IOException {
	private static final long serialVersionUID = 1L;

	public DriveMountException(String message) {
		super(message);
	}
}
