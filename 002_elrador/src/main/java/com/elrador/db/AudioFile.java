package com.elrador.db;

import net.sf.persist.annotations.NoTable;

/**
 * The name, size and server id of an uploaded music file, as read by SQL.GET_FILES_BY_CATEGORY.
 */
@NoTable
public class AudioFile {
	private String name;
	private long serverSize;
	private long remoteId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getServerSize() {
		return serverSize;
	}

	public void setServerSize(long serverSize) {
		this.serverSize = serverSize;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}
}
