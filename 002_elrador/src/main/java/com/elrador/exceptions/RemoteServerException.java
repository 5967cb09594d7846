package com.elrador.exceptions;

import java.io.IOException;

/**
 * A call to the cloud server failed. Carries the HTTP status when the server gave one.
 */
public class RemoteServerException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int status;

	public RemoteServerException() {
		this(null, 0);
	}

	public RemoteServerException(String message) {
		this(message, 0);
	}

	public RemoteServerException(String message, int status) {
		super(message);
		this.status = status;
	}

	/** The HTTP status the server returned, 0 when none is known. */
	public int errorCode() {
		return status;
	}
}
