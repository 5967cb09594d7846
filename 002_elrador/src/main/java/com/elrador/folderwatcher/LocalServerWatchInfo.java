/*
 * Holds one watched local-server folder row, a cache path plus a linked id, and finds rows by row
 * id, by that linked id, by cache path, or all at once. Each finder hands the inherited read or
 * readList a prepared statement from SQL, an error message and, where there is one, the key.
 */
package com.elrador.folderwatcher;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;

import java.util.List;

import net.sf.persist.annotations.Column;

/**
 * A local server folder under watch: the local path and the id of its LocalServerFile.
 */
public class LocalServerWatchInfo extends IdentifiableDatabaseObject {

	protected long lsfId;
	protected String cachePath;

	public LocalServerWatchInfo() {
	}

	/**
	 * Goes through the setters, so a subclass that overrides either one also gets that behaviour
	 * here.
	 */
	public LocalServerWatchInfo(String cachePath, long lsfId) {
		setCachePath(cachePath);
		setLSFId(lsfId);
	}

	@Column(name = "lsfId")
	public long getLSFId() { return lsfId; }
	public void setLSFId(long lsfId) { this.lsfId = lsfId; }

	public String getCachePath() { return cachePath; }
	public void setCachePath(String cachePath) { this.cachePath = cachePath; }

	public static LocalServerWatchInfo getById(long id) {
		return read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_ID.prepared(),
				"Could not get local server watch by id", id);
	}

	public static LocalServerWatchInfo getByLSFId(long lsfId) {
		return read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_FOLDER_ID.prepared(),
				"Could not get local server watch by folder id", lsfId);
	}

	public static LocalServerWatchInfo getByCachePath(String cachePath) {
		return read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_CACHE_PATH.prepared(),
				"Could not get local server watch by path", cachePath);
	}

	/**
	 * Takes no key, unlike the other finders, and returns a list rather than a single row.
	 */
	public static List<LocalServerWatchInfo> getAllLSWIs() {
		return readList(LocalServerWatchInfo.class, SQL.GET_ALL_LOCAL_SERVER_WATCH_INFOS.prepared(),
				"Could not get local server watches");
	}
}
