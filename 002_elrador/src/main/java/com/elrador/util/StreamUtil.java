package com.elrador.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies between streams; neither stream is closed.
 */
public class StreamUtil {

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Copies until the end of the input. Returns the number of bytes copied.
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, null);
	}

	/**
	 * Copies at most maxBytes bytes (everything when maxBytes is null). Returns the number of
	 * bytes copied.
	 */
	public static long copyStream(InputStream in, OutputStream out, Long maxBytes) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		while (maxBytes == null || copied < maxBytes) {
			int toRead = buffer.length;
			if (maxBytes != null)
				toRead = (int) Math.min(toRead, maxBytes - copied);
			int read = in.read(buffer, 0, toRead);
			if (read < 0)
				break;
			out.write(buffer, 0, read);
			copied += read;
		}
		return copied;
	}
}
