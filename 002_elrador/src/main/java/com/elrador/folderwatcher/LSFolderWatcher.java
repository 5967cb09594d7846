package com.elrador.folderwatcher;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class LSFolderWatcher {

	private static LSFolderWatcher watcher;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static LSFolderWatcher getWatcher() {
		if (watcher == null) {
			watcher = new LSFolderWatcher();
		}
		return watcher;
	}

	protected static I18n i18n = I18nFactory.getI18n(LSFolderWatcher.class,
			"com.elrador.i18n.Messages");

	protected static Log log = LogFactory
			.getLog("com.elrador.folderwatcher.LSFolderWatcher");

	private LocalServerFileService lsfService = LocalServerFileService
			.getInstance();

	/**
	 * Set up watch on a folder for local server.
	 * 
	 * @param path
	 *            folder path
	 */
	public LocalServerWatchInfo addLocalServerWatch(String path) {
		File dir = new File(path);
		// A missing folder gives null. Hidden folders are refused everywhere except on Windows.
		if (!dir.exists() || (!Platform.isWindows() && dir.isHidden())) {
			return null;
		}

		String userServerId = LocalServer.getServerId();
		RemoteFile userServerRemoteFile = RemoteFile
				.getRemoteRoot(userServerId);
		String remotePath = userServerRemoteFile.getRemotePath();
		// The trailing slash lets remotePath + name form a child path, so "/srv" becomes "/srv/".
		if (!StringUtils.endsWith(remotePath, "/")) {
			remotePath = remotePath + "/";
		}

		String name = FileUtility.getDisplayFileName(dir);
		String suffixedName = name;

		// Suffix _n to this name if self-watch found on the server.
		int suffix = 1;
		// Tries name, name_1, name_2 and so on until a remote path is free. If "Photos" belongs to
		// another folder and "Photos_1" is free, the folder is added as "Photos_1".
		for (RemoteFile next = null; true; suffixedName = name + "_" + suffix, suffix++) {
			next = RemoteFile.getByPath(userServerId, remotePath + suffixedName);
			if (next == null) {
				break;
			}
			LocalServerWatchInfo existingLSWInfo = LocalServerWatchInfo
					.getByLSFId(next.getLocalServerFileId());
			// A taken name that is backed by a different directory is skipped, and the loop tries
			// the next suffix.
			if (existingLSWInfo != null
					&& dir.equals(new File(existingLSWInfo.getCachePath()))) {
				// selected directory is already local server folder - nothing
				// to do here
				return existingLSWInfo;
			}
		}
		// Add the folder to the local server under the free name.
		LocalServerFile lsf = LocalServer.getInstance()
				.addFolder(dir, suffixedName);
		// Nothing remote is created when the local server refuses the folder.
		if (lsf == null) {
			log.error("failed to add folder to local server");
			return null;
		}

		RemoteFile rFileInfo = RemoteFile.getByPath(userServerId, remotePath
				+ suffixedName, true, true);

		// A new record, or one without a server id, is filled in and marked as changed now, so
		// that the forced upload pushes it. A complete existing record is left as it is.
		if (!rFileInfo.existsInDB() || !rFileInfo.hasServerId()) {
			// Add the remote file entry in the db
			rFileInfo.setParent(userServerRemoteFile);
			rFileInfo.setServerId(userServerId);
			rFileInfo.setCanShare(false);
			rFileInfo.setIsDir(true);

			rFileInfo.setLocalServerFileId(lsf.getId());
			rFileInfo.setLocalServerBackingDir(path);
			rFileInfo.setNextUploadTime(System.currentTimeMillis());
			rFileInfo.setIsLocalChanged(true);
			rFileInfo.save();
			SyncManager.getInstance().forceUpload(true);
		}

		// Refresh local server folder
		lsfService.refreshFromDisk(true, lsf, true);
		// Looks the watch up by the new local server file id, so this can be null if no watch was
		// recorded for it.
		return LocalServerWatchInfo.getByLSFId(lsf.getId());
	};

	/**
	 * Verify folder doesn't conflict with an existing linked folder (or its
	 * subfolders). Throws exception if the input DIR is an existing linked
	 * folder or a child of one.
	 * 
	 * @param dir
	 *            the watched folder
	 */
	protected static void validateFolder(File dir) throws FolderWatcherException {

		// An exact match is checked before the subfolder test, so each case gets its own message.
		for (LocalServerWatchInfo lswi : LocalServerWatchInfo.getAllLSWIs()) {
			File elradorFolder = new File(lswi.getCachePath());
			if (elradorFolder.equals(dir)) {
				throw new FolderWatcherException(i18n.tr(
						"{0} is already linked to {1}.", dir.getName(),
						GeneralConfig.getBrandName()));
			} else if (FileUtility.isChild(elradorFolder, dir)) {
				throw new FolderWatcherException(i18n.tr(
						"{0} is a subfolder of {1}, which is already linked "
								+ "to {2}.", dir.getName(), elradorFolder
								.getName(), GeneralConfig.getBrandName()));
			}
		}
	}

	/**
	 * A null remote file counts as success. The remote links are cleared before the folder is
	 * removed, and the result is that of the local server removal.
	 */
	protected boolean removeFolder(RemoteFile rFileInfo,
			LocalServerWatchInfo lswInfo, boolean canDelete) {
		if (rFileInfo == null) {
			return true;
		}
		rFileInfo.setServerId(null);
		rFileInfo.removeLocalServerBackingDir();
		long lsfId = rFileInfo.removeLocalServerFileId();
		return LocalServer.getInstance().removeFolder(
				lsfService.findByIdSafe(lsfId, false, false));
	}

	protected void prepareForCancel(LocalServerWatchInfo lswInfo) {
		// A null watch makes cancelling a no-op.
		if (lswInfo == null) {
			return;
		}

		// The native watch is identified by the watcher event id derived from this watch id, not
		// by the raw id.
		NativeHelper.removeFolderUnique(lswInfo.getCachePath(),
				FolderWatcher.transformToWatcherEventInfoId(lswInfo.getId()));
		ShellExtCacheHandler.updateFWCaches(lswInfo.getCachePath(), false);
	}

	protected boolean switchWatchState(RemoteFile remoteFile, long id) {
		return true;
	}

	protected void startup() {

	};

	protected void stop() {

	}

	protected void onWatcherFail(long id) {

	}

	/**
	 * Maps a watch id to the source of a rename whose new-name event has not arrived yet. It holds
	 * one pending source per watch, created on first use.
	 */
	private Hashtable<Long, LocalServerFile> renameFromList = null;

	protected void handleEvent(WatcherEventInfo eventInfo) {
		int event = eventInfo.getEvent();
		String pathFromWatchDir = eventInfo.getPathFromWatchDir();
		String additionalParam = eventInfo.getAdditionalParam();
		long wid = eventInfo.getWId();
		// Events with a null or empty relative path are dropped, because they would resolve to the
		// watch dir itself.
		if (pathFromWatchDir == null || pathFromWatchDir.length() == 0) {
			log.error("Sanity check for empty path failed. ");
			return;
		}

		LocalServerWatchInfo lswi = LocalServerWatchInfo.getById(wid);
		if (lswi == null) {
			log.error("Local Server Watched folder doesn't exist");
			return;
		}

		LocalServerFile watchDirLsf = lsfService.findByIdSafe(lswi.getLSFId(),
				true, true);
		if (watchDirLsf == null) {
			return;
		}
		// Compute the absolute path of the event relative to the watch dir.
		File lowerCaseFile = new File(watchDirLsf.getPath(), pathFromWatchDir);
		// The cleaned absolute path is the key for the lookup below, which may find nothing for
		// files not yet known.
		String lowerCasePath = FileUtility.getCleanPath(lowerCaseFile
				.getAbsolutePath());

		LocalServerFile fileOnWhichEventFired = lsfService.findByPath(
				lowerCasePath, false, true, true);

		switch (FsEvent.Event.getEvent(event)) {
		case FILE_ADDED:
			// Uses the watch dir's path on disk rather than its stored path.
			lsfService.markNewFile(new File(lsfService
					.getPathOnDisk(watchDirLsf), pathFromWatchDir));
			log.info("file added: " + lowerCasePath);
			break;
		case FILE_EDITED:
			log.info("file edited: " + lowerCasePath);
			break;
		case FILE_REMOVED:
			lsfService.deleteAllFromDb(fileOnWhichEventFired);
			log.info("file deleted: " + lowerCasePath);
			break;
		case FILE_RENAMED:
			// The destination is given relative to the watch dir.
			String destPath = FileUtility.getCleanPath(new File(watchDirLsf
					.getPath(), additionalParam).getAbsolutePath());
			// The identifier is on source. Not destination.
			if (fileOnWhichEventFired != null) {
				try {
					// A failed move is only logged, and the event is otherwise ignored.
					lsfService.move(fileOnWhichEventFired, destPath);
				} catch (IOException ioe) {
					log.error("could not move " + fileOnWhichEventFired
							+ " to " + destPath, ioe);
				}
			}
			log.info("file renamed: " + lowerCasePath + " => " + destPath);
			break;
		case FILE_RENAMED_OLD:
			// An unknown source records nothing, so the matching new-name event becomes a no-op. A
			// second old-name event for the same watch replaces the first.
			if (fileOnWhichEventFired != null) {
				if (renameFromList == null) {
					renameFromList = new Hashtable<Long, LocalServerFile>();
				}
				// So that later on when a new rename event shows up, the
				// corresponding lsf is still known.
				renameFromList.put(wid, fileOnWhichEventFired);
			}
			break;
		case FILE_RENAMED_NEW:
			// remove() consumes the pending source, so it pairs with at most one new-name event.
			// The move needs only the pending source, since the destination is not recorded yet.
			LocalServerFile renamedFrom = renameFromList == null ? null
					: renameFromList.remove(wid);
			if (renamedFrom != null) {
				try {
					lsfService.move(renamedFrom, lowerCasePath);
				} catch (IOException ioe) {
					log.error("could not move " + renamedFrom + " to "
							+ lowerCasePath);
				}
			}
			break;
		default:
			log.error("Unexpected event to process. for " + pathFromWatchDir);
			break;
		}
	}
}
