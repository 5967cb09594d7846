package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;

import java.io.File;

/**
 * The source of a rename: the local file, its remote path and its record.
 */
public class FileInfo {
	private File actualFile;
	private String remotePath;
	private RemoteFile remoteFile;

	public FileInfo(File actualFile, String remotePath, RemoteFile remoteFile) {
		this.actualFile = actualFile;
		this.remotePath = remotePath;
		this.remoteFile = remoteFile;
	}

	public File getActualFile() {
		return actualFile;
	}

	public RemoteFile getRemoteFile() {
		return remoteFile;
	}
}
