package com.elrador.filesystem;

/**
 * Values shared with the native file system library. The ordinals travel over JNI, so the order of
 * the constants must match the native side.
 */
public class Constants {
	/**
	 * Reported under "type" by open and getattr: 0 file, 1 directory, 2 symbolic link.
	 */
	public enum FileType {
		FILE, DIRECTORY, SYMLINK
	}

	/**
	 * Changes made behind the drive's back (downloads, linked folders) that the OS is told about.
	 */
	public enum ExternalFsAction {
		ADDED, REMOVED, MODIFIED
	}
}
