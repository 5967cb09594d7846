/*
 * Holds one linked folder row: its local cache path, the linked folder id, the last scan time, a
 * cancel-pending flag and a list of excluded paths. The excluded list exists in two forms:
 * excludedPathsInternal, the serialized bytes the row holds, and excludedPaths, a copy that
 * excluded() builds from those bytes on first use. Adding or removing an entry edits the list and
 * then reserializes it, so the bytes stay in step, while setting the bytes drops the list so that
 * it is rebuilt. Static finders query by id, folder id, cache path or pending cancel.
 */
package com.elrador.folderwatcher;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A linked (cloud watched) folder: the local path being watched and the id of the RemoteFile
 * it is linked to. Excluded paths under it are kept serialized in excludedPathsInternal.
 */
public class WatchedFolderInfo extends IdentifiableDatabaseObject {

	protected long folderId;
	protected String cachePath;
	protected long lastScanTime;
	protected boolean pendingCancel;
	protected byte[] excludedPathsInternal;
	protected ArrayList<String> excludedPaths;

	public WatchedFolderInfo() {
	}

	public WatchedFolderInfo(String cachePath, long folderId) {
		setCachePath(cachePath);
		setFolderId(folderId);
	}

	public long getFolderId() { return folderId; }
	public void setFolderId(long folderId) { this.folderId = folderId; }

	public String getCachePath() { return cachePath; }
	public void setCachePath(String cachePath) { this.cachePath = cachePath; }

	public long getLastScanTime() { return lastScanTime; }
	public void setLastScanTime(long lastScanTime) { this.lastScanTime = lastScanTime; }

	public boolean getPendingCancel() { return pendingCancel; }
	public void setPendingCancel(boolean pendingCancel) { this.pendingCancel = pendingCancel; }

	public byte[] getExcludedPathsInternal() { return excludedPathsInternal; }
	public void setExcludedPathsInternal(byte[] excludedPathsInternal) {
		this.excludedPathsInternal = excludedPathsInternal;
		// Dropping the cached list makes excluded() rebuild it from the new bytes; without this,
		// isFileExcluded would keep checking the old list.
		this.excludedPaths = null;
	}

	@SuppressWarnings("unchecked")
	protected List<String> excluded() {
		if (excludedPaths == null) {
			excludedPaths = (ArrayList<String>) AppUtil.deserialize(excludedPathsInternal);
			// When deserialize gives null, an empty list is used instead, so callers never get
			// null.
			if (excludedPaths == null) {
				excludedPaths = new ArrayList<String>();
			}
		}
		return excludedPaths;
	}

	/**
	 * True for an excluded path and anything under one.
	 */
	public boolean isFileExcluded(File file) {
		for (String path : excluded()) {
			if (FileUtility.isChild(new File(path), file)) {
				return true;
			}
		}
		return false;
	}

	public void addExcludedFile(File file) {
		String path = file.getAbsolutePath();
		if (!excluded().contains(path)) {
			// The call to excluded() in the check has already set excludedPaths, so it is non-null
			// when serialized; a path already in the list is not added twice.
			excluded().add(path);
			excludedPathsInternal = AppUtil.serialize(excludedPaths);
		}
	}

	public void removeExcludedFile(File file) {
		// Matches on the exact absolute path string, so a path spelled differently is not removed;
		// the bytes are rewritten only when an entry was actually removed.
		if (excluded().remove(file.getAbsolutePath())) {
			excludedPathsInternal = AppUtil.serialize(excludedPaths);
		}
	}

	public static WatchedFolderInfo getById(long id) {
		return read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_ID.prepared(),
				"Could not get watched folder by id", id);
	}

	public static WatchedFolderInfo getByFolderId(long folderId) {
		return read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_FOLDER_ID.prepared(),
				"Could not get watched folder by folder id", folderId);
	}

	public static WatchedFolderInfo getByCachePath(String cachePath) {
		return read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_CACHE_PATH.prepared(),
				"Could not get watched folder by path", cachePath);
	}

	public static List<WatchedFolderInfo> getFolders() {
		return readList(WatchedFolderInfo.class, SQL.GET_ALL_WATCHED_FOLDERS.prepared(),
				"Could not get watched folders");
	}

	public static List<WatchedFolderInfo> getAllWFIs() {
		return getFolders();
	}

	public static List<WatchedFolderInfo> getFoldersPendingCancel() {
		return readList(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDERS_PENDING_CANCEL.prepared(),
				"Could not get watched folders pending cancel");
	}

	/**
	 * One cache path per row, in the order the query returns them.
	 */
	public static List<String> getCachePaths() {
		List<String> paths = new ArrayList<String>();
		for (WatchedFolderInfo wfi : getFolders()) {
			paths.add(wfi.getCachePath());
		}
		return paths;
	}

	public static boolean hasWatchedFolderInfo(long folderId) {
		return getByFolderId(folderId) != null;
	}

	public static boolean isFileExcluded(long folderId, File file) {
		WatchedFolderInfo wfi = getByFolderId(folderId);
		// False when no row has this folder id.
		return wfi != null && wfi.isFileExcluded(file);
	}
}
