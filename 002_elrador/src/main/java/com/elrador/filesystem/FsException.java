package com.elrador.filesystem;

import java.io.IOException;

/**
 * An IO failure of a drive operation that carries the error the native side reports to the OS.
 */
public class FsException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * The ordinal is sent to the native library under "error", which maps it to an errno value,
	 * so the order must match the native side.
	 */
	public enum ErrorCode {
		ENOENT, EIO, EACCESS, EEXIST, EAGAIN, ETIMEDOUT
	}

	private ErrorCode errorCode;

	public FsException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public FsException(ErrorCode errorCode, String message, Throwable cause) {
		super(message);
		initCause(cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
