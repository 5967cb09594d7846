package com.elrador.util;

/**
 * Helpers for the drive's file system attributes.
 */
public class FSUtil {

	/**
	 * Extended attributes the drive keeps for itself ("fs_" keys such as fs_deflated_size) are
	 * local: they are never taken from or replaced by the server's attributes.
	 */
	public static boolean isLocalExtAttr(String key) {
		return key != null && key.startsWith("fs_");
	}
}
