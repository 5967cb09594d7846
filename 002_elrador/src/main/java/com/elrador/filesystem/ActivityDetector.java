package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

/**
 * Told about every read through the drive, so it can mark the file's folder as active.
 */
public interface ActivityDetector {
	void tryTouchList(RemoteFile file);
}
