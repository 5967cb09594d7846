package com.elrador.folderwatcher;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CloudFolderWatcher implements StartupComponent, Runnable{
	protected static I18n i18n = I18nFactory.getI18n(FolderWatcher.class,
			"com.elrador.i18n.Messages");

	private static CloudFolderWatcher watcher;
	private static long SCANNER_SLEEP_TIME = 2000;
	private static long MIN_WAIT_BETWEEN_SCANS = 60000;
	private static long DELAYED_EXCLUSION_WAIT = 3000;
	/**
	 * One pending rename source per watched folder, shared by all callbacks.
	 */
	private static Hashtable<WatchedFolderInfo, FileInfo> renameFromList = new Hashtable<WatchedFolderInfo, FileInfo>();

	/**
	 * Filled from callbacks and other threads; only the scan thread polls it.
	 */
	protected final Queue<RemoteFile> foldersToScan = new ConcurrentLinkedQueue<RemoteFile>();
	protected RemoteFile currentlyScanning = null;
	protected boolean isRunning;
	protected final Thread scanThread;
	protected RemoteFile folderToCancel;
	protected long runnableId = -1;

	protected static Log log = LogFactory.getLog(FolderWatcher.class);

	public static CloudFolderWatcher getWatcher() {
		if (watcher == null)
			watcher = new CloudFolderWatcher();
		return watcher;
	}

	private CloudFolderWatcher() {
		scanThread = new Thread(this);
	}

	public void startup() throws ComponentException {
		if (isRunning || !Authentication.getInstance().isAuthenticated()) {
			return;
		}

		// The native watcher is initialised by FolderWatcher before this is called.
		isRunning = true;
		scanThread.start();

	}
	public void stop() {
		if(!isRunning)
			return;

		try {
			isRunning = false;
			// Waits at most 1 ms. The thread ends on its own when it next tests isRunning, which
			// can take up to 2 s.
			scanThread.join(1);
		} catch (Exception ex) {
			log.error("Cannot join threads", ex);
		}

	}

	public void updateScannedFolder(RemoteFile folder, RemoteFile newFolder) {
		// Replaces only if the old folder was still queued. The replacement goes to the tail.
		if (foldersToScan.remove(folder))
			foldersToScan.add(newFolder);
	}

	public void run() {
		try {
		// FolderWatcher has already replayed interrupted availability transactions, finished
		// unwatches left pending cancel and reapplied unfinished exclusions. Only then are native
		// watches registered and roots queued, so no scan walks a tree still being torn down.
		FolderWatcherAvailabilityChecker.getInstance().handleFolderAvailability(true);
		while (isRunning) {
			//scanQueue has items
			if (!foldersToScan.isEmpty()){
				RemoteFile foldersScannedLast = null;
				synchronized (this) {
					// The poll and currentlyScanning are set together under this lock.
					// removeFolder holds the same lock while it checks both, so a folder is
					// never in neither place.
					foldersScannedLast = foldersToScan.poll();
					currentlyScanning = foldersScannedLast;
				}
				if (foldersScannedLast == null)
					continue;

				boolean skipScan = false;
				if (!needToCancel()) {
					//Make sure we have the data in the watch folder
					if(foldersScannedLast.isActualWatchedFolder()){
						// An actual watched folder with no WatchedFolderInfo is dropped from the
						// queue without a scan.
						WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(foldersScannedLast.getId());
						if(wfi != null){
							//check if we have waited enough between scans; skip the scan if not
							skipScan = wfi.getLastScanTime() + MIN_WAIT_BETWEEN_SCANS > System.currentTimeMillis() ;
							if (!skipScan)
								scan(foldersScannedLast);
						}
					} else{
							// sub folders of a watched folder are scanned right away
							scan(foldersScannedLast);
						}
					}

					// this happens if file was cancelled out explicitly
					synchronized (scanThread) {
						// Wakes a thread waiting in removeFolder or switchWatchState. A
						// cancelled folder is never requeued.
						if (needToCancel()) {
							scanThread.notifyAll();
						} else if (skipScan) {
							// push item back to the queue since we decided to skip
							foldersToScan.add(foldersScannedLast);
						}
						currentlyScanning = null;

					}
				}
				try {
					// Pauses 2000 ms after every item, so a skipped root is rechecked about every
					// 2 s until its minute has passed.
					Thread.sleep(SCANNER_SLEEP_TIME);
				} catch (InterruptedException e) {
					log.info("Interrupted, returning");
				}
			}
		} catch (Exception e) {
			log.error("Exception on scanning thread. Shouldn't happen", e);
		}
	}

	public boolean hasFilesToScan() {
		// True while a folder is mid-scan, even with an empty queue.
		return currentlyScanning != null || !foldersToScan.isEmpty();
	}

	public void scan(RemoteFile folderToScan) {
		try {
			if(null == folderToScan)
				return;

			RemoteFile watchedFile = RemoteFile.getById(folderToScan.getWatchedAncestorId());
			if(null ==watchedFile)
				return;

			File folder = folderToScan.getLocalFile();
			// Only a missing actual watched root is unwatched and its WatchedFolderInfo deleted. A
			// missing subfolder is just skipped.
			if(!folder.exists()) {
				log.error("Folder to scan doesn't exist at " + folder.getAbsolutePath());
				if(folderToScan.isActualWatchedFolder()) {
				WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(folderToScan.getId());
					if(wfi != null){
						//remove the folder from watch and delete it from the watch list
						FolderWatcher.getWatcher().removeFolder(RemoteFile.getById(wfi.getFolderId()));
						// remove it from watch list
						wfi.delete();
					}
				}
				return;
		}

			log.debug("Starting scan for " + folderToScan +" and " +folder.getAbsolutePath());
			scanAndModify(folder,folderToScan);
			// set the latest scan on the watched folder
			if(folderToScan.isActualWatchedFolder()){
				WatchedFolderInfo  wfi = WatchedFolderInfo.getByFolderId(folderToScan.getId());
				// A cancelled scan records no time, so it does not start the minute-long wait.
				if(wfi != null && !wfi.getPendingCancel()){
					wfi.setLastScanTime(System.currentTimeMillis());
					wfi.save();
				}
			}
		} catch (Exception e) {
			log.error("Exception while scanning. " + folderToScan, e);
		}
	}

	protected void scanAndModify(File folder, RemoteFile rootRemoteFolder) {
		//check if the folder is excluded at the top-level. If so, remove it and all children
		if(WatchedFolderInfo.isFileExcluded(rootRemoteFolder.getWatchedAncestorId(),folder)){
			recursivelyRemoveTree(rootRemoteFolder,true);
			return;
		}
		// Breadth-first walk. Each local directory is paired with its record, and subdirectories
		// found are appended.
		Queue<FolderRemoteFolder> folders = new LinkedList<FolderRemoteFolder>();
		folders.add(new FolderRemoteFolder(folder,rootRemoteFolder));
		RemoteFile sub;
		FolderRemoteFolder tmp;
		Hashtable<String, File> fileHash = null;
		Hashtable<String, RemoteFile> childHash = null;
		while((tmp= (folders.poll())) != null) {

			//tmp had better be a directory.
			File actualDir = tmp.getFolder();
			RemoteFile remoteDir =  tmp.getRemoteFolder();
			File[] dirFiles = actualDir.listFiles();
			// listFiles returns null for a vanished or unreadable directory. That folder is
			// skipped with no deletions and no time update.
			if (dirFiles == null) {
				continue;
			}
			childHash = new Hashtable<String, RemoteFile>();
			long dirLocalLastModified = actualDir.lastModified();
			// A directory mtime different from the recorded one means entries changed since the
			// last recorded scan.
			boolean scan = remoteDir.getLocalLastModified() != dirLocalLastModified;

				//stop scanning if the folder was cancelled
				if (needToCancel()) {
					return;
				}

				// A recorded time of 0 means the folder was never scanned. The deletion pass is
				// skipped, childHash stays empty, and each entry is looked up by name in
				// addEditChild.
				if (scan && remoteDir.getLocalLastModified() != 0) {

					// Build a hash of the names in this folder of the "real"
					// folder
					fileHash = new Hashtable<String, File>();

					for (File f : dirFiles) {
						fileHash.put(f.getName(), f);
					}

					//if needto stop scanning folder has been removed
					if (needToCancel()) {
						return;
					}

					/**
					 * Build a hash of all the children of the "remote" version
					 * of this folder.
					 */
					List<RemoteFile> children = remoteDir.getChildren();
					if (null != children && children.size() > 0) {
						for (RemoteFile child : children) {
							if (!fileHash.containsKey(child.getName())) {
								log.info("deleting since " + child
										+ " exists, however there's nothing in linked location for it");
								// Records changed on the server are kept even when no local file
								// matches.
								if (!child.getIsServerChanged()) {
									// delete these children
									recursivelyRemoveTree(child,false);

									/* If we've been cancelled, bail */
									if (needToCancel()) {
										return;
									}
								}
							} else {
								childHash.put(child.getName(), child);
							}
						}
					}
				}

			// Every entry is revisited and every subdirectory descended even when scan is false.
			// Only the deletion pass depends on the mtime.
			for (File sourceFile : dirFiles) {

				sub = addEditChild(sourceFile, remoteDir, childHash.get(sourceFile.getName()));
				log.debug("Adding child from Scan " + sourceFile.getName());
				// Symlinked directories get a record but are never descended.
				if(sub == null || NativeHelper.isSymlink(sourceFile.getAbsolutePath())) {
					log.debug("Skipping " + sourceFile.getName());
					continue;
				}
				else if (sourceFile.isDirectory()) {
					folders.add(new FolderRemoteFolder(sourceFile,sub));
				}


				// if the folder is cancelled do not do full scan
				if (needToCancel()) {
					return;
				}

			}

			// the local directory itself was modified, so propagate its time to the remote folder
			if (scan) {
					// The record is reloaded under lock and its time only moves forward. Example:
					// recorded 5000, directory 7000, so 7000 is saved; if the reload already shows
					// 8000 it is left alone.
					FileLock fileLock = new FileLock(remoteDir);

					fileLock.acquire();
					try {
						RemoteFile ver = remoteDir.reload();
						if (null != ver) {
							if (ver.getLocalLastModified() < dirLocalLastModified) {
								ver.setLocalLastModified(dirLocalLastModified);
								ver.save();
							}
						}
					} finally {
						fileLock.release();
					}

			}
		}

	}

	/**
	 * Look up on the local file system, and the db
	 */
	protected RemoteFile addEditChild(File sourceFile, RemoteFile remoteDir,
			RemoteFile remoteChild) {

		// A hit in the prefetched childHash avoids a lookup by name. New records go through
		// addCore, which returns null for excluded paths or when the watched root info is gone.
		if(null == remoteChild) {
			remoteChild = remoteDir.getChildByName(sourceFile.getName(), false);
		}

		if(remoteChild == null){
			remoteChild = remoteDir.validateAndCreate(sourceFile.getName(),true);
			remoteChild = addCore(remoteChild, sourceFile, remoteDir.getWatchedAncestorId());
		}
		if (remoteChild == null) {
			return null;
		}
		// Directories are returned unedited and get their time when they are walked. Files get
		// size and mtime through editCore.
		if (remoteChild.getIsDir()) {
			return remoteChild;
		} else {
			editCore(remoteChild, sourceFile);//XXX file lock in core.
		}

		return remoteChild;

	}

	/**
	 * Queues only directories whose recorded time is 0, that is, never scanned.
	 */
	protected void conditionalAddToScanQueue(RemoteFile file){
			if(null == file) {
				return;
			}
			if(!file.getIsDir()) {
				return;
			}
			if(0 != file.getLocalLastModified()) {
			return;
			}
			addToScanQueue(file);
	}

	protected void addToScanQueue(RemoteFile file) {
		if(null == file) {
				return;
		}
		if(foldersToScan.contains(file)) {
			return;
		}
		foldersToScan.add(file);
	}

	protected void addToScanQueue(long watchFolderInfoId){

		WatchedFolderInfo wfi = WatchedFolderInfo.getById(watchFolderInfoId);
		// Ignored for a root pending cancel.
		if(wfi != null && !wfi.getPendingCancel()){
				addToScanQueue(RemoteFile.getById(wfi.getFolderId()));
		}
	}

	public void removePendingExclusions() {
		for (ExclusionFileOp op: ExclusionFileOp.getOps()) {
			performExclusion(op.getExcludedFile());
			op.delete();
		}
	}

	/**
	 * force refresh of all Watched folders
	 */
	public void refreshAll(){

		List<WatchedFolderInfo>wfis = WatchedFolderInfo.getFolders();
		if(null == wfis)
			return;
		for(WatchedFolderInfo wfi :wfis){
			NativeHelper.refreshFile(RemoteFile.getById(wfi.getFolderId()));
		}
	}

	protected static void validateFolder(File logicalFolder)
			throws FolderWatcherException {
		// Checks run in this order and the first failure is thrown. A folder that contains
		// existing watched roots passes.
		if (NativeHelper.isProtectedFolder(logicalFolder)) {
			throw new FolderWatcherException(
					i18n
							.tr(
									"{0} is a system directory and cannot be linked to {1}.",
									logicalFolder.getName(),
									GeneralConfig.getBrandName()));
		}

		if (NativeHelper.isSymlink(logicalFolder.getAbsolutePath())) {
			throw new FolderWatcherException(i18n
					.tr(
							"{0} is a symlink and cannot be linked to {1}.",
							logicalFolder.getName(),
							GeneralConfig.getBrandName()));
		}

		File root = FileUtility.getRoot(logicalFolder);
		if (!NativeHelper.getLocalRoots().contains(root)) {
			throw new FolderWatcherException(
					i18n
							.tr(
									"{0} cannot be linked to {1}.  It may exist on a network drive.",
									logicalFolder.getName(),
									GeneralConfig.getBrandName()));
		}

		

		List<WatchedFolderInfo> wfis = WatchedFolderInfo.getFolders();
		for (WatchedFolderInfo wfi : wfis) {
			File watched = new File(wfi.getCachePath());
			if (watched.equals(logicalFolder)) {
				throw new FolderWatcherException(
						i18n
								.tr(
										"{0} is already linked to {1}.",
										logicalFolder.getName(),
										GeneralConfig.getBrandName()));

			} else if (FileUtility.isChild(watched, logicalFolder)) {
				//if logical folder is an exclusion, we don't throw an exception
				if(!wfi.isFileExcluded(logicalFolder)){
					throw new FolderWatcherException(
							i18n
									.tr(
											"{0} is a subfolder of {1}, which is already linked to {2}.",
											logicalFolder.getName(),
											watched.getName(),
											GeneralConfig.getBrandName()));
				}
			}
		}
	}

	/**
	 * Creates the linked folder's record and watch info and queues its first scan. The native
	 * watch is added by FolderWatcher. Returns null when the folder is already watched.
	 */
	public WatchedFolderInfo addCloudWatch(String path) throws FolderWatcherException {
		synchronized (this) {
			File logicalFolder = new File(path);
			RemoteFile lastFile = null;
			String watchedFolderPath = logicalFolder.getAbsolutePath();

			if (!logicalFolder.exists() || !logicalFolder.isDirectory()) {
				log.error("only directories can be added");
				throw new FolderWatcherException("only directories can be added");
			}
			validateFolder(logicalFolder);
			log.debug("Adding folder at path: " + watchedFolderPath);
			// create the file under watch, if it does not exist
			lastFile = RemoteFile
					.getFileUnderWatch(logicalFolder, true);
			log.debug("Adding folder at path succesful: " + lastFile.getName());

			// A new record is saved twice. The first save gives it the id it then takes as its own
			// watched ancestor id.
			if (!lastFile.existsInDB()) {
				lastFile.setIsDir(true);
				if(!lastFile.createNewFileOrDirFromFW()){
					log.error("Could not create folder that we wanted to watch");
					throw new FolderWatcherException("Could not create folder that we wanted to watch");
				}
				lastFile.save();
				lastFile.setWatchedAncestorId(lastFile.getId());
				lastFile
						.setExtendedAttribute(
								RemoteFile.ExtAttrKeys.WATCHED_FOLDER
										.toString(), watchedFolderPath);
				lastFile.save();
			} else {
				log.error("Folder already exists. File to be watched is: "
						+ logicalFolder.getPath() + " watched file is: " + lastFile);
			}

			lastFile.updateParentLastModified();

			// now we are good for getting a watched folder
			WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(lastFile
					.getId());
			// For an already watched folder this only lifts an exclusion on it and rescans. The
			// native watch is not re-added, and null is returned.
			if (null != wfi){
				//be sure that the folder is no longer excluded
				if(wfi.isFileExcluded(logicalFolder)){
					wfi.removeExcludedFile(logicalFolder);
					wfi.save();
					RemoteFile folderToScan = RemoteFile.getFileUnderWatch(logicalFolder, false);
					if(folderToScan != null)
						addToScanQueue(folderToScan);
				}
				return null;
				}

			//unwatch any children of logical folder
			if(!unWatchAllChildren(logicalFolder)){
				log.error("Unable to unwatch children "+logicalFolder);
				throw new FolderWatcherException("Unable to unwatch children "+logicalFolder);
			}
			//add any protected folders to the wfi
			wfi = new WatchedFolderInfo(watchedFolderPath, lastFile.getId());
			// Protected folders under the new root are excluded from the start.
			for (File folder: NativeHelper.getProtectedFolders().keySet())
			{
				if(FileUtility.isChild(logicalFolder, folder)){
					wfi.addExcludedFile(folder);
				}
			}
			// Saved before FolderWatcher adds the native watch, so the id handed to the native
			// watcher resolves through getById in handleEvent.
			wfi.save();

			// set the folder for immediate scanning
			addToScanQueue(lastFile);
			ShellExtCacheHandler.updateFWCaches(watchedFolderPath, true);

			// Trigger shell notification
			NativeHelper.refreshFile(logicalFolder);
			return wfi;
		}
	}

	public boolean addExclusion(File folder, final File exclusion) {
		boolean success = true;
		final WatchedFolderInfo wfi = WatchedFolderInfo.getByCachePath(folder.getAbsolutePath());
		if(wfi != null) {
			//create a file op to save the exclusion
			ExclusionFileOp op = ExclusionFileOp.findOrCreateOp(wfi.getFolderId(),exclusion);
			if (!op.existsInDb())
				op.save();
			wfi.addExcludedFile(exclusion);
			wfi.save();
			// Applied now and again after 3000 ms to catch records created by events in between.
			// The delayed pass deletes the op.
			performExclusion(exclusion);
			final long fopId = op.getId();
			RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
				@Override
				public void safeRun() {
					performExclusionWithDelete(exclusion, fopId);

				}
			}, DELAYED_EXCLUSION_WAIT);
		}
		else {
			success = false;
		}
		return success;
	}

	public boolean removeExclusion(File folder, File exclusion) {
		// Protected folders always stay excluded.
		if (NativeHelper.isProtectedFolder(exclusion)) {
			return false;
		}

		boolean success = true;
		final WatchedFolderInfo wfi = WatchedFolderInfo.getByCachePath(folder.getAbsolutePath());
		if(wfi != null) {
			ExclusionFileOp op = ExclusionFileOp.findOp(wfi.getFolderId(),exclusion);
			if (null != op) synchronized(this) {op.delete();} //XXX: delete op in a lock
			wfi.removeExcludedFile(exclusion);
			wfi.save();

			//"allow it for scan". if needed
			RemoteFile file = RemoteFile.getFileUnderWatch(exclusion, true);
			file.setIsDir(exclusion.isDirectory());
			file.save();
			addToScanQueue(file);

		}
		else {
			success = false;
		}
		return success;
	}
	/**
	 * this will unWatch every watched folder that lies under the given folder
	 * this is different than removeFolder as that only blocks the passed in path
	 */
	private boolean unWatchAllChildren(File folder){
		boolean success = true;
		List<WatchedFolderInfo> wfis = WatchedFolderInfo.getFolders();
		for (WatchedFolderInfo wf : wfis){
			File witem = new File(wf.getCachePath());
			if(FileUtility.isChild(folder,witem)){
				// Stops at the first failure, leaving the remaining nested roots watched.
				success = FolderWatcher.getWatcher().removeFolder(witem);
				if(! success){
					log.error("unable to unwatch "+witem.getAbsolutePath());
					break;
				}
			}
		}
		return success;
	}

	private void performExclusionWithDelete(File exclusion, long opId) {
		synchronized(this) {
			ExclusionFileOp op = ExclusionFileOp.getById(opId);
			// If the op is gone because removeExclusion deleted it, the delayed pass does nothing.
			// Lifting an exclusion within 3 s therefore keeps the files.
			if(op == null)
				return;
			performExclusion(exclusion);
			op.delete();
		}
	}

	private void performExclusion(File exclusion){
		synchronized (this) {
			RemoteFile folder = RemoteFile.getFileUnderWatch(exclusion, false);
			if (folder != null) {
				recursivelyRemoveTree(folder, true);
				SyncManager.getInstance().forceUpload();
			}
		}
	}

	/**
	 * Marks the watched folder as pending cancel and drops its native watch. A null
	 * WatchedFolderInfo does nothing.
	 */
	public void prepareForCancel(WatchedFolderInfo wfi) {
		// locked to lock out FS callback
		synchronized (this) {
			if(null != wfi) {
				// Pending cancel is saved before the native watch is dropped. From here on
				// handleEvent and addToScanQueue(long) ignore this root, so events arriving during
				// the unwatch cannot re-add records.
				wfi.setPendingCancel(true);
				wfi.save();
				NativeHelper.removeFolderUnique(wfi.getCachePath(), wfi.getId());
				ShellExtCacheHandler.updateFWCaches(wfi.getCachePath(), false);
			}
		}
	}

	/**
	 * Removes the watched folder after prepareForCancel. With keepFiles the records are only
	 * erased locally; otherwise the tree is deleted and the deletes are uploaded.
	 */
	public boolean removeFolder(RemoteFile rfToCancel,WatchedFolderInfo wfi, boolean keepFiles) {
		// locked to lock out FS callback
		synchronized (this) {
			if (rfToCancel != null) {
				rfToCancel.setExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER
						.toString(), null);
				log.info("Removing " + rfToCancel + " from being watched.");

				// stop the item from being scanned
				// while it's removed
				synchronized (foldersToScan) {
					// Every queued folder under the same watched root is dropped, matched by
					// watched ancestor id, so its subfolders go too, not just the root.
					for (Iterator<RemoteFile> it = foldersToScan.iterator(); it.hasNext();) {
						RemoteFile folder = it.next();
						if (folder.getWatchedAncestorId() == rfToCancel
								.getWatchedAncestorId()) {
							it.remove();
						}
					}
				}

				// block polling thread. Wait till cancelling folder
				// is done and come back
				synchronized (scanThread) {
					// If the scan thread is inside this root, setting folderToCancel makes
					// needToCancel true there. The scan returns early and run() calls notifyAll on
					// scanThread, which ends this wait. An interrupt also ends it and the
					// cancellation goes on. The scan thread itself (a root found missing while
					// scanning) does not wait for itself.
					if (Thread.currentThread() != scanThread && currentlyScanning != null
							&& currentlyScanning.getWatchedAncestorId() == rfToCancel
									.getWatchedAncestorId()) {
						folderToCancel = rfToCancel;
						try {
							scanThread.wait();
						} catch (InterruptedException e) {
							// caught up. Go through
							// rest of cancellation
						}
					}
				}
				// Without keepFiles the tree is deleted through recursivelyRemoveTree and the
				// deletes are pushed. With keepFiles only the local records are erased.
				if(!keepFiles) {
				log.info("unwatching all the sub files we uploads can be cancelled. Under: "
								+ rfToCancel);
				recursivelyRemoveTree(rfToCancel, true);
				SyncManager.getInstance().forceUpload();
			} else{
				// delete the local file from the db
				rfToCancel.deleteAllFromDb();
					}
			}
			// delete from db, we can let go of it.
			if (null != wfi) {
				// refresh the view before deleting
				NativeHelper.refreshFile(wfi.getCachePath());
				wfi.delete();
			}
			// Cleared so scans of other roots are not cancelled. This method always returns true.
			folderToCancel = null;
			}
			return true;
	}

	/**
	 * Remove the folder from the scan list and deflate its tree,
	 * setting the given watched ancestor id on every file.
	 */
	public boolean switchWatchState( RemoteFile rfToCancel, long id) {
		// locked to lock out FS callback
		synchronized (this) {

			if (rfToCancel != null) {
				log.info("Unwatching watched folder " + rfToCancel
						+ " since it cannot be found locally.");

				// stop the item from being scanned
				// while it's removed
				synchronized (foldersToScan) {
					for (Iterator<RemoteFile> it = foldersToScan.iterator(); it.hasNext();) {
						RemoteFile folder = it.next();
						if (folder.getWatchedAncestorId() == rfToCancel
								.getWatchedAncestorId()) {
							it.remove();
						}
					}
				}

				// block polling thread. Wait till cancelling folder
				// is done and come back
				synchronized (scanThread) {
					if (currentlyScanning != null
							&& currentlyScanning.getWatchedAncestorId() == rfToCancel
									.getWatchedAncestorId()) {
						folderToCancel = rfToCancel;
						try {
							scanThread.wait();
						} catch (InterruptedException e) {
							// caught up. Go through
							// rest of cancellation
						}
					}
				}
				// Sync and transfers are paused during the deflate and resumed in finally, even if
				// it throws. Unlike prepareForCancel, the WatchedFolderInfo and native watch are
				// left alone.
				try {
					//stop the sync engine from messing while this process is going on.
					SyncManager.getInstance().setPauseSync(true);
					// stop any transfers that may be going on while
					// doing through the check through
					SyncManager.getInstance().setPauseTransfer(true);
					log.info("unwatching all the sub files we uploads can be cancelled. Under: "
									+ rfToCancel);
					recursivelySafeDeflateTree(rfToCancel, id);

				} finally {
					SyncManager.getInstance().setPauseSync(false);
					SyncManager.getInstance().setPauseTransfer(false);

				}
			}

			folderToCancel = null;
			}
			return true;
	}

	/**
	 * Compares watched roots, not records. It dereferences currentlyScanning whenever
	 * folderToCancel is set, so it is only called on the scan thread while a folder is being
	 * scanned.
	 */
	private boolean needToCancel() {
		return folderToCancel != null
				&& folderToCancel.getWatchedAncestorId() == currentlyScanning
						.getWatchedAncestorId();
	}

	public void onWatcherFail(long folderId) {
		// Clears pending rename sources for every watched folder, not only folderId.
		renameFromList.clear();
		addToScanQueue(folderId);
	}

	public void handleEvent(WatcherEventInfo eventInfo) {
		int eventType = eventInfo.getEvent();
		long folderId = eventInfo.getWId();
		String relativePath = eventInfo.getPathFromWatchDir();
		String newFile = eventInfo.getAdditionalParam();
		if ((relativePath == null) || relativePath.length() == 0)
		{
			log.error("Sanity check for empty path failed. ");
			return;
		}

		WatchedFolderInfo watchedFolder = WatchedFolderInfo
				.getById(folderId);
		// Events for a missing root or one pending cancel are dropped.
		if(watchedFolder == null || watchedFolder.getPendingCancel()) {
			log.error("Watched folder doesnt exist or is pending cancel" + folderId);
			return;
		}

		RemoteFile watchedRoot = RemoteFile.getById(watchedFolder
				.getFolderId());

		if (watchedRoot == null || watchedRoot.getIsDeleted() || watchedFolder == null) {
			log.error("Watched path was deleted. The relative path was " + relativePath);
			return;
		}

		String cleanPath = FileUtility.getCleanPath(relativePath);
		String remotePath = RemoteFile.getRemotePath(watchedRoot
				.getRemotePath(), cleanPath);
		RemoteFile remoteFile = RemoteFile.getByPath(null, remotePath);

		File actualFile = new File(watchedFolder.getCachePath(), cleanPath);

		switch (FsEvent.Event.getEvent(eventType)) {
		case FILE_ADDED:
			fileAddedOrEdited(remoteFile, remotePath, actualFile, watchedRoot.getId());
			break;
		case FILE_REMOVED:
			// delete actualPath
			fileRemoved(remoteFile, actualFile);
			break;
		case FILE_EDITED:
			// An edit for an unknown path with no local file is dropped. With a local file it is
			// handled as an add.
			if (remoteFile == null) {
				if(!actualFile.exists())
					return;
				log.warn("On file edit, but remotefile doesnt'exist for "
						+ actualFile.getAbsolutePath());
			}
			fileAddedOrEdited(remoteFile, remotePath, actualFile, watchedRoot.getId());
			break;

		case FILE_RENAMED:
			File newFileFile = new File(watchedFolder.getCachePath(), newFile);
			{
				// Four cases: excluded to excluded is ignored; included to excluded removes;
				// excluded to included adds at the new path; included to included renames.
				boolean oldExcluded = watchedFolder.isFileExcluded(actualFile);
				if(watchedFolder.isFileExcluded(newFileFile)){
					//you moved a file from a non-excluded path to an excluded path.
					//Need to remove this from being uploaded
					if(!oldExcluded){
						fileRemoved(remoteFile,actualFile);
					}
					//else: you remamed an excluded path to another excluded path. Do nothing
				}
				else{
					String newRemotePath = RemoteFile.getRemotePath(watchedRoot
							.getRemotePath(), newFile);
					RemoteFile newRemoteFile = RemoteFile
							.getByPath(null, newRemotePath);

					if(oldExcluded){
						fileAddedOrEdited(newRemoteFile, newRemotePath, newFileFile, watchedRoot.getId());
					}
					else
						fileRenamedAtomic(watchedFolder,remotePath,remoteFile,actualFile,newRemotePath,newRemoteFile,newFileFile);
				}
			}
			break;

		case FILE_RENAMED_OLD:
			// For two-event moves the source is remembered per watched folder. A second OLD before
			// its NEW replaces the first.
			fileRenamedOld(watchedFolder,remotePath,remoteFile,actualFile);
			break;

		case FILE_RENAMED_NEW:
			// if we get a rename target event, without the old event, then that means the old file is excluded
			// and so it got a add event. So convert it back to an add event
			// and remove the old file from remote
			if(remoteFile == null && watchedFolder.isFileExcluded(actualFile)){
				FileInfo fi = renameFromList.remove(watchedFolder);
				if(fi != null)
					fileRemoved(fi.getRemoteFile(), fi.getActualFile());
			}
			else {
				fileRenamedNew(watchedFolder,remotePath,remoteFile,actualFile);
			}
			break;
		default:
			log.error("Unexpected event to process. for " + cleanPath);
			break;
		}
		return;
	}



	private static void fileAddedOrEdited(RemoteFile targetRemoteFile, String remotePath, File actualFile, long watchedRootId) {
		// A file with a known record is only edited.
		if (targetRemoteFile != null)
			editCore(targetRemoteFile, actualFile);
		else {
			if (!actualFile.exists()) {
				log.error("Local file doesn't exist but we're in the add call back for " + actualFile.getAbsolutePath());
				return;
			}
		if (targetRemoteFile == null) {
			targetRemoteFile = RemoteFile.getByPath(null, remotePath, true);
		}
		if (targetRemoteFile != null) {

			targetRemoteFile = addCore(targetRemoteFile, actualFile,
					remotePath, watchedRootId);

			if (targetRemoteFile != null) {

				// New directories are queued so entries created inside them before the watch saw
				// them are picked up.
				if (targetRemoteFile.getIsDir()) {
					getWatcher().addToScanQueue(targetRemoteFile);
				} else {
					editCore(targetRemoteFile, actualFile);
				}
			}
		}
		else {
			// Creation by path failed, and the path is reported to hasBadPath.
			FileSystemCallback.hasBadPath(remotePath);
			log.error("Error: Cannot create file.File: " + remotePath);
		}
		}
	}

	private static RemoteFile addCore(RemoteFile remoteFile, File actualFile,
			long watchedRootId) {
		return addCore(remoteFile, actualFile, null, watchedRootId);
	}

	private static RemoteFile addCore(RemoteFile remoteFile, File actualFile,
			String remotePath, long watchedRootId) {

		FileLock fileLock = new FileLock(remoteFile);
		WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(watchedRootId);
		// These returns come before the try, so no lock or network IO is touched.
		if(null== wfi)
			return null;
		if(wfi.isFileExcluded(actualFile))
			return null;

		try {
			if (remoteFile.existsInDB()) {
				SyncManager syncManager = SyncManager.getInstance();

				// Cancel sync and transfer activite while trying to
				// acquire the lock
				syncManager.cancelNetworkIO(remoteFile);

				fileLock.acquire();
				remoteFile = remoteFile.reload();
				// If the record vanished after the lookup, it is recreated by path when one was
				// given. Otherwise null is returned.
				if(remoteFile == null) {
					// The file vanished from the db between the lookup and the reload
						if(remotePath == null){
							log.warn("in Add file core, the file is deleted right when we tried to scan it in.");
							return remoteFile;
						}
						remoteFile = RemoteFile.getByPath(null, remotePath, true);
					}
				else {
					if (!remoteFile.getIsDeleted()) {
						// A live record of a different type is refused with null. One of the same
						// type means a repeated or out-of-order create and is returned unchanged.
						if (actualFile.isDirectory() != remoteFile
								.getIsDir()) {
							log
									.warn("The watched folder and the remotefile internal representation are different");
							return null;
						}
						log.debug("We must be receiving create events out of order: " + remoteFile);
						return remoteFile;
					} else {
						// A deleted record is revived and created again below.
						remoteFile.setIsDeleted(false);
					}
				}
			} // end of if exists test

			// For symlinks, we want to create folder symlinks as a file.
			if(NativeHelper.isSymlink(actualFile.getAbsolutePath()))
				remoteFile.setIsDir(false);
			else
				remoteFile.setIsDir(actualFile.isDirectory());
			// Symlinks are stored as files. On creation the link target goes into the SYMLINK
			// attribute; a target that cannot be resolved is only logged.
			if( remoteFile.createNewFileOrDirFromFW()){
				if(NativeHelper.isSymlink(actualFile.getAbsolutePath())) {
					String link;
					try
					{
						link = NativeHelper.resolveSymlink(actualFile.getAbsolutePath());
						remoteFile.setExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString(), link);
					} catch (IOException e)
					{
						log.error("Symlink cannot be resolved" + e);
					}
				}

				remoteFile.setCreationTime(NativeHelper
						.getCreationTime(actualFile));
				remoteFile.setWatchedAncestorId(watchedRootId);
				remoteFile.save();
				log.info("Created new file in response to Folder Watching: "
						+ remoteFile);
				NativeHelper.refreshFile(remoteFile);
				NativeHelper.reportExternalChanges(remoteFile,Constants.ExternalFsAction.ADDED);
			} else{
				log.info("Error cannot create file "+remoteFile.getName());
			}

		} finally {
			// Runs for every exit from the try, including the early returns inside it.
			fileLock.release();
			SyncManager.getInstance().resumeNetworkIO(remoteFile);
		}
		return remoteFile;
	}

	private static void fileRemoved(RemoteFile remoteFile, File actualFile) {
		// A missing or already deleted record is taken as a server-side delete and ignored.
		if (remoteFile != null && !remoteFile.getIsDeleted()) {
			recursivelyRemoveTree(remoteFile, false);
		} else {
			log
					.info("Delete called on file that is already deleted. Means server delete."
							+ actualFile);
		}
	}

	private static void deleteCore(RemoteFile remoteFile) {
		log.info("calling delete from FW on " + remoteFile);
		SyncManager.getInstance().cancelNetworkIO(remoteFile);
		FileLock remoteFileLock = new FileLock(remoteFile);
		remoteFileLock.acquire();
		boolean actionOnMultipleFiles = false;
		try {
				actionOnMultipleFiles = remoteFile.deleteServer(true, false);
				log.info("Deleting file: " + remoteFile);

			// The record is saved, the change reported and upload forced only when deleteServer
			// returns true.
			if (actionOnMultipleFiles)
			{
			remoteFile.save();
				NativeHelper.reportExternalChanges(remoteFile, Constants.ExternalFsAction.REMOVED);
			} else
			{
				log.warn("Failed to delete file: " + remoteFile);
			}
		} finally {
			remoteFileLock.release();
			SyncManager.getInstance().resumeNetworkIO(remoteFile);
			if(actionOnMultipleFiles) {
				SyncManager.getInstance().forceUpload();
			}

		}
	}


	private static void editCore(RemoteFile remoteFile, File actualFile) {

		// Size and mtime are read once, and the same values are compared and stored.
		long lastModified = actualFile.lastModified();
		long size = actualFile.length();

		if (!actualFile.exists()) {
			log
					.info("Attempting to edit a file that no longer exists: "
							+ remoteFile);
			return;
		}

		// Unlocked quick check. Directories compare only mtime.
		if (remoteFile.getLocalLastModified() == lastModified
				&& (remoteFile.getIsDir() || remoteFile.getLocalSize() == size)) {
			return;
		}
		SyncManager.getInstance().cancelNetworkIO(remoteFile);

		FileLock fileLock = new FileLock(remoteFile);
		fileLock.acquire();
		try {

			remoteFile = remoteFile.reload();
			if (remoteFile == null) {
				return;
			}
			// Checked again after the reload under lock, since another thread may already have
			// recorded these values.
			if (remoteFile.getLocalLastModified() != lastModified
					|| (!remoteFile.getIsDir() && remoteFile.getLocalSize() != size)) {
				if (!remoteFile.getIsDir()) {
					remoteFile.setLocalSize(size);
					remoteFile.closeContent();

					long toset = lastModified;
					// A negative mtime is replaced by now and written back to the file, so the
					// next event compares equal.
					if (toset < 0) {
						log
								.info("Last modified on " + remoteFile
										+ " was < 0. Setting it to now.");
						toset = System.currentTimeMillis();
						actualFile.setLastModified(toset);
					}
					remoteFile.setLocalLastModified(toset);
					remoteFile.save();
				} else {
					// A directory counts as locally changed only when no time was ever recorded.
					// Its time is not stored here.
					boolean isLocalChanged = (remoteFile.getLocalLastModified() == 0);
					remoteFile.setIsLocalChanged(isLocalChanged);
					if (isLocalChanged) {
						remoteFile.save();
					}
				}
			}
		} finally {
			fileLock.release();
			SyncManager.getInstance().resumeNetworkIO(remoteFile);

			// Upload is forced after the lock is released, and only for changed records that are
			// not temporary.
			if (remoteFile != null && !remoteFile.isTemp()
					&& remoteFile.getIsLocalChanged()) {
				log.info("Edited file in FW : " + remoteFile);
				SyncManager.getInstance().forceUpload();
				NativeHelper.reportExternalChanges(remoteFile, Constants.ExternalFsAction.MODIFIED);
			}
		}

	}

	/**
	 * this callback will occur when a move happens in two separate events.
	 * The source is remembered here and the rename is performed when the NEW callback comes back.
	 *
	 * The sequence of events are:
	 * MOVE_OLD -- MOVE_NEW
	 */
	private static void fileRenamedOld(WatchedFolderInfo wf, String remotePath,
			RemoteFile remoteFile, File actualFile) {
		{

			if (remoteFile == null) {
				log.info("Src file doesn't exist. Rename could have happened from server.");
				return;
			}
			log.info("Renaming from  " + remoteFile);
			FileInfo fi = new FileInfo(actualFile,remotePath,remoteFile);
			renameFromList.put(wf,fi);
		}

	}
	private static void fileRenamedNew(WatchedFolderInfo wf, String remotePath,
			RemoteFile remoteFile, File actualFile) {

			FileInfo fi =  renameFromList.remove(wf);
			fileRenamed(wf,fi,actualFile,remoteFile,remotePath);
	}

	private static void fileRenamedAtomic(WatchedFolderInfo wf, String remotePath,
			RemoteFile remoteFile, File actualFile, String targetRemotePath, RemoteFile targetRemoteFile, File targetFile ) {

		FileInfo fi = null;
		if(null != remoteFile){
			fi = new FileInfo(actualFile,remotePath,remoteFile);
		}

		fileRenamed(wf,fi,targetFile,targetRemoteFile,targetRemotePath);

	}
	private static void fileRenamed(WatchedFolderInfo wf,FileInfo fi, File actualTargetFile, RemoteFile remoteTargetFile, String targetRemotePath ){

			if(!checkExistanceOfRemoteSrcAndTarget(wf,fi,actualTargetFile, remoteTargetFile, targetRemotePath))
				return;
			// A target that already has a record means the rename is already known, so nothing is
			// done.
			if(remoteTargetFile != null)
				return;
			RemoteFile targetRF = getRemoteTargetByPath(targetRemotePath, fi);
			if(null ==  targetRF)
				return;
			performRename(wf,targetRF,targetRemotePath,fi.getRemoteFile());

	}



	private static void performRename(WatchedFolderInfo wf, RemoteFile targetRF,
			String targetRemotePath, RemoteFile remoteFile) {

		// The moved record joins the target's watched root.
		targetRF.setWatchedAncestorId(wf.getFolderId());
		log.info("Moving " + remoteFile + " to " + targetRF);
		log.info(String.format("Moving %s to %s", remoteFile.getRemotePath(), targetRF.getRemotePath()));

		boolean success = false;
		// Cancel the actual
		// transfer to remote for this file if its active
		SyncManager.getInstance().cancelNetworkIO(remoteFile);
		try {

			success = remoteFile.renameToFromFW(targetRF,
					targetRemotePath);
			if (success) {
				// in the case where the source of the rename is now deleted, continue with the target
				RemoteFile renamed = remoteFile;
				// If the source record ended up deleted, work goes on with the target, and a
				// never-scanned target directory is queued.
				if (remoteFile.getIsDeleted() == true) {
					RemoteFile target = RemoteFile.getByPath(null, targetRemotePath);
					renamed = target;
					getWatcher().conditionalAddToScanQueue(target);
				}
				editCore(renamed, renamed.getLocalFile());
				log.debug("uploading: " + renamed);
			} else {
				log.warn("Moving file " + remoteFile.getName() + " to "
						+ targetRemotePath + " failed");
			}
		} finally {
			SyncManager.getInstance().resumeNetworkIO(remoteFile);
			if (success) {
				SyncManager.getInstance().forceUpload();
			}
		}

	}


	private static boolean checkExistanceOfRemoteSrcAndTarget( WatchedFolderInfo wf, FileInfo fi,
			File actualTargetFile, RemoteFile remoteTargetFile, String targetRemotePath) {
		boolean success = true;
		// Always false when no source was recorded. If the target exists on disk without a record,
		// it is added.
		if(fi == null) {
			if(remoteTargetFile == null) {
				log.warn("Rename src isn't there, and neither is the target.");
				if(actualTargetFile.exists()){
					log.warn("On rename source doesn't exist, but destination exists.");
					fileAddedOrEdited(remoteTargetFile, targetRemotePath, actualTargetFile, wf.getFolderId());
				}
			}
			else {
				log
				.info("Rename happened too fast. Source doesn't exist. But target is: "
						+ remoteTargetFile);
			}
			success = false;
		}

		return success;
	}


	private static void recursivelySafeDeflateTree(RemoteFile remoteFile,long newAncestorId) {
		final List<RemoteFile> children = remoteFile.getChildren();
		if (null != children) {
			for (final RemoteFile child : children) {
				recursivelySafeDeflateTree(child, newAncestorId);
			}
		}
		log
				.debug("deflating since watched folder status has changed. Setting watched folder id to " + newAncestorId + " on " + remoteFile);
		SyncManager.getInstance().cancelNetworkIO(remoteFile);

		FileLock targetLock = new FileLock(remoteFile);
		targetLock.acquire();
		try {
			try {
				remoteFile.deflate(true);
			} catch (final IOException e) {
				log.error("could not deflate", e);
			}
			// 0 marks the record as never scanned. The next scan skips its deletion pass and
			// conditionalAddToScanQueue accepts it.
			remoteFile.setLocalLastModified(0);
			remoteFile.setWatchedAncestorId(newAncestorId);
			remoteFile.resetLocalFile();
			remoteFile.save();
		} finally {
			targetLock.release();
			SyncManager.getInstance().resumeNetworkIO(remoteFile);
		}

	}
	private static void recursivelyRemoveTree(RemoteFile remoteFile, boolean removeAll) {
		// Children go before their parent. removeAll is true for unwatch and exclusion, detaching
		// records from the watched root and local file before deletion.
		final List<RemoteFile> children = remoteFile.getChildren();
		if (null != children) {
			for (final RemoteFile child : children) {
				recursivelyRemoveTree(child, removeAll);
			}
		}
		log.info("removing " + remoteFile + " as a result of manual unwatch");

		SyncManager.getInstance().cancelNetworkIO(remoteFile);

		FileLock targetLock = new FileLock(remoteFile);
		targetLock.acquire();
		try {

			if(removeAll) {
				remoteFile.voidWatchedAncestorId();
				remoteFile.resetLocalFile();
			}
			deleteCore(remoteFile);
		} finally {
			targetLock.release();
			SyncManager.getInstance().resumeNetworkIO(remoteFile);
		}

	}


	private static RemoteFile getRemoteTargetByPath(String targetRemotePath, FileInfo fi) {
		RemoteFile targetRemoteFile;
		targetRemoteFile = RemoteFile.getByPath(null, FileUtility.getCleanPath(targetRemotePath), true);
		if (targetRemoteFile == null) {
			// The source is removed unless hasBadPath flags the target path. Null is returned
			// either way.
			if (!FileSystemCallback.hasBadPath(targetRemotePath)){
				log.warn("Couldn't create target of rename. So safe removing source "
					+fi.getRemoteFile());
				fileRemoved(fi.getRemoteFile(), fi.getActualFile());
			}
			log.error("Error: Cannot create file. File: " + targetRemotePath);
			return null;
		}
		return targetRemoteFile;
	}

	/**
	 * Pairs a local directory with its record for the breadth-first walk in scanAndModify.
	 */
	private class FolderRemoteFolder
	{
		private File folder;
		private RemoteFile remoteFolder;

		FolderRemoteFolder(File f, RemoteFile rf)
		{
			folder = f;
			remoteFolder = rf;
		}

		private File getFolder()

		{
			return this.folder;
		}

		private RemoteFile getRemoteFolder()

		{
			return this.remoteFolder;
		}

	};
}
