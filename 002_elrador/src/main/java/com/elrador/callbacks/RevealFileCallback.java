/*
 * A notification action that reveals a file by its database id. An id of -1 stands for no file and
 * makes safeRun do nothing.
 */
package com.elrador.callbacks;

import com.elrador.file.RemoteFile;
import com.elrador.util.FileUtility;

import java.util.Map;

/**
 * Reveals a file (by its database id) in the file manager.
 */
public class RevealFileCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	private static final String FILE_ID = "fileId";

	private long fileId = -1;

	public RevealFileCallback(RemoteFile file) {
		if (file != null)
			fileId = file.getId();
	}

	public RevealFileCallback(Map<String, String> attrs) {
		String id = attrs.get(FILE_ID);
		if (id != null) {
			try {
				fileId = Long.parseLong(id);
			} catch (NumberFormatException e) {
				// A malformed id such as "12a" gives -1 rather than an error.
				fileId = -1;
			}
		}
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.RevealFile;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
		// The -1 value is written into the URL as well, so it survives a round trip.
		return baseUrl() + urlParameter(FILE_ID, fileId);
	}

	@Override
	public void safeRun() {
		if (fileId < 0)
			return;
		FileUtility.reveal(RemoteFile.getById(fileId));
	}
}
