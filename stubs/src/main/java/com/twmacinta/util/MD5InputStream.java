/*
 * Stand-in for com.twmacinta.util.MD5InputStream of the "Fast MD5" library (com.twmacinta:fast-md5),
 * which no package registry serves. Only the members the project calls: the constructor, read,
 * close (inherited) and getMD5(). Built on java.security.MessageDigest.
 */
package com.twmacinta.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An input stream that computes the MD5 digest of every byte read through it.
 */
public class MD5InputStream extends FilterInputStream {

	private final MessageDigest digest;

	public MD5InputStream(InputStream in) {
		super(in);
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			digest.update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		int n = in.read(bytes, offset, length);
		if (n > 0)
			digest.update(bytes, offset, n);
		return n;
	}

	/**
	 * The digest of the bytes read so far.
	 */
	public MD5 getMD5() {
		try {
			return new MD5(((MessageDigest) digest.clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
