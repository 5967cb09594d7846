package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.transactions.TransactionalOperation;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

/**
 * Switches the watch state of a linked folder's tree: -2 takes a folder that is missing
 * locally out of the watch, the folder id puts a folder that is back into it again. Kept in
 * the TransactionalOperation table so an interrupted switch is rerun at startup.
 */
@Table(name = "TransactionalOperation")
public class WatchAvailabilityOperation extends TransactionalOperation {

	protected static final String WATCHED_FOLDER_ID = "watchedFolderId";

	public WatchAvailabilityOperation() {
	}

	public WatchAvailabilityOperation(RemoteFile file, long watchedFolderId) {
		super(file.getId(), Action.WATCH_AVAILABLITY);
		setProp(WATCHED_FOLDER_ID, Long.valueOf(watchedFolderId));
	}

	@Override
	public void doOperation() throws Exception {
		RemoteFile file = RemoteFile.getById(getSourceFileId());
		Object id = getProp(WATCHED_FOLDER_ID);
		if (file == null || id == null) {
			log.warn("Nothing to switch for watch availability op " + getId());
			return;
		}
		// The cloud watcher's own switch: the availability checker calls this under the cloud
		// watcher's lock.
		CloudFolderWatcher.getWatcher().switchWatchState(file, ((Long) id).longValue());
	}
}
