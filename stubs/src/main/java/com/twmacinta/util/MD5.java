/*
 * Stand-in for com.twmacinta.util.MD5 of the "Fast MD5" library (com.twmacinta:fast-md5), which no
 * package registry serves. Only what callers use: asHex() of a finished digest (from
 * MD5InputStream.getMD5()).
 */
package com.twmacinta.util;

/**
 * A finished MD5 digest.
 */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final byte[] hash;

	MD5(byte[] hash) {
		this.hash = hash;
	}

	/**
	 * The digest as 32 lowercase hex digits.
	 */
	public String asHex() {
		char[] out = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			out[2 * i] = HEX[(hash[i] >> 4) & 0xF];
			out[2 * i + 1] = HEX[hash[i] & 0xF];
		}
		return new String(out);
	}
}
