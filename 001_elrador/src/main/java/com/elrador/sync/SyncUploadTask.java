/*
 * Pushes local file changes to the server. runTask starts a daemon "SyncUpload" thread unless one
 * is still running. The thread first clears the changed bits of ignored files and postpones temp
 * files. It then makes two upload passes over the local-changed records, first with contentsOnly
 * false and then true, paging 300 or 301 rows at a time. Small new files are gathered into
 * multi-file batches for updateMulti; other files, directories and deletions go one by one through
 * uploadFile under a FileLock. completed, total and the per-file bytesUploaded map, filled by the
 * progress listener callbacks, feed the status text and the time-left estimate; when the thread
 * ends it clears uploadThread and reschedules.
 */
package com.elrador.sync;

import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.QuotaException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.io.ThresholdingManager;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.StatusConsolePage;
import com.elrador.util.APIHelper;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncUploadTask extends SyncTask implements ProgressListener {
	
	/**
	 * Message catalog used for the files-left status and the permission notification.
	 */
	protected static I18n i18n = I18nFactory.getI18n(SyncUploadTask.class,
			"com.elrador.i18n.Messages");

    /**
     * Added to the current time as the next upload time of a temp file and every descendant, so
     * their upload waits about two minutes.
     */
    private static final int TEMP_UPLOAD_DELAY = 2*60*1000; // 2 minutes

    /**
     * getUploadBytes reruns the remaining-size query at most once per 10 seconds; progressComplete
     * zeroes lastDbReadTime to force a fresh read after a file finishes.
     */
    private static final long DB_READ_DELAY = 10 * 1000; // 10 seconds

    /**
     * shouldBulkUpload takes only files strictly under 512,000 bytes; anything larger goes through
     * uploadFile alone.
     */
    private static final int BULK_UPLOAD_FILE_SIZE_LIMIT = 500 * 1024; // max file size of 500k for bulk upload

    /**
     * The batch is flushed when its running size is above 2,097,152 bytes. The check happens
     * before the next file is added, so a batch at 2,097,000 bytes can still take one more file of
     * up to 511,999 bytes.
     */
    private static final int BULK_UPLOAD_BATCH_SIZE_LIMIT = 2048 * 1024; // max size of 2M for a batch upload

    /**
     * A batch is flushed once it holds 20 files.
     */
    private static final int BULK_UPLOAD_BATCH_NUM = 20; //Max files for a batch upload

    /**
     * Cached result of the size-to-upload query, paired with the time it was read.
     */
    private long lastDbRead;
    private long lastDbReadTime;

    private static String ANCESTORS = "ancestors";
    
    /**
     * Bytes sent so far for each file being streamed. uploadFile seeds an entry with 0 before
     * putFile and removes it afterwards, and progressUpdate refreshes it. Iterating a
     * synchronizedMap needs the explicit lock taken in getUploadBytes.
     */
    private Map<RemoteFile, Long> bytesUploaded;
    
    public SyncUploadTask() {
    	// Subscribes to the server's upload progress so progressUpdate and progressComplete
    	// receive per-file byte counts.
    	ServerAPI.getInstance().getUploadProgress().addProgressListener(this);
        lastDbRead = 0;
        lastDbReadTime = 0;
        bytesUploaded = Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
    }

    public TaskType getType() {
        return TaskType.UPLOAD;
    }

    @Override
    protected int getImmediateDelay() {
        // 4,000 ms, used whenever schedule is asked for an immediate run.
        return 2 * 2000; // 4 seconds
    }

    @Override
    public void schedule(boolean immediate) {
        // If an upload was requested less than 7.5 seconds ago, the 4-second immediate delay
        // replaces the normal or backoff delay. Example: a request 3 s ago gives 4,000 ms; one 10
        // s ago leaves the normal rule in force.
        SyncManager manager = SyncManager.getInstance();
        long lastUploadRequest = manager.getLastUploadRequest();
        if (!immediate && lastUploadRequest > (System.currentTimeMillis() - 7500L)) {
            immediate = true;
        }

        super.schedule(immediate);
    }

    @Override
    public String getStatus() {
    	// Here total counts files left, not bytes. Text is shown only while transfers run and
    	// completed differs from total.
    	SyncManager syncManager = SyncManager.getInstance();
    	if (syncManager.isTransferPausedOrFinished()){
    		return null;
    	}
    	if (completed != total) {
    		return i18n.trn("{0} file left to upload", "{0} files left to upload", total, (Long)total);
        }
        return null;
    }

    @Override
    public long getTimeLeft() {
        // Returns remaining bytes divided by the current upload speed: 0 when nothing remains and
        // -1 when the speed is not positive. Example: 3,000,000 bytes at 100,000 per second gives
        // 30.
        if (completed == total) {
            return 0;
        }

        long bytesPerSecond = SpeedManager.currentUploadSpeed();

        long bytesTreNaar = getUploadBytes();

        if (0 == bytesTreNaar) {
            return 0;
        }

        if (bytesPerSecond > 0)
            return bytesTreNaar / bytesPerSecond;
        return -1;
    }

    public void runTask() throws Exception {
        // uploadThread is the guard: while a pass is running, further runs return at once instead
        // of starting a second upload thread.
        if (uploadThread != null) {
          return;
        }

        Runnable uploadRunnable = new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    log.debug("Looking for files to upload");
                    uploadLocalFiles();
                    // Reached only when the pass returns normally, so the backoff is reset; a
                    // thrown exception raises numTries instead, and the schedule in finally then
                    // backs off.
                    runComplete();
                } catch (Exception e) {
                    log.error("Error in UploadTask", e);
                    numTries++;
                } finally {
                    log.info("Done with uploading batch");
                    // Cleared before scheduling so that the next runTask can start a new thread.
                    uploadThread = null;
                    schedule();
                }
            }
        };

        uploadThread = new Thread(uploadRunnable, "SyncUpload");
        uploadThread.setDaemon(true);
        uploadThread.start();
    }
    
    private Thread uploadThread = null;

    private long getUploadBytes() {
        // The database figure is reused for up to DB_READ_DELAY. The result subtracts bytes
        // already streamed for in-flight files. Example: a 10,000,000-byte total with 2,000,000
        // and 500,000 sent gives 7,500,000.
        if (this.lastDbReadTime < (System.currentTimeMillis() - DB_READ_DELAY)) {
            this.lastDbRead = DBServer.getInstance().read(CountData.class, SQL.GET_SIZE_TO_UPLOAD.prepared(),
                    "Error getting upload count", System.currentTimeMillis()).getCount();
            this.lastDbReadTime = System.currentTimeMillis();
        }
        long bytesUploadingAlready = 0;
        synchronized (bytesUploaded) {
            Iterator<Long> i = bytesUploaded.values().iterator();
            while (i.hasNext()) {
                Long b = i.next();
                bytesUploadingAlready += b;
            }
        }
        return (this.lastDbRead - bytesUploadingAlready);
    }

    private void uploadLocalFiles() throws ServerOfflineException {
        SyncManager syncManager = SyncManager.getInstance();
        // Nothing is done while transfers are paused or finished, or when the change count for now
        // is zero.
        if (syncManager.isTransferPausedOrFinished()) {
            return;
        }
        long now = System.currentTimeMillis();
        total = RemoteFile.getLocalChangeCount(now);
        if (total == 0) {
            return;
        }
        
    	// Runs for both contentsOnly values before any upload, so ignored files lose their changed
    	// bits and temp files get their delay before the upload passes query the same records.
    	unsetIgnoredFiles(true);
        unsetIgnoredFiles(false);

        completed = 0;

        try {
        	uploadFiles(false);
        	uploadFiles(true);
        } finally {
        	// If the count is still above zero, another upload is forced. The counters are then
        	// reset, listeners are told the run is done, and reportActivity gets 0, the
        	// counterpart of the 1 passed when a transfer begins.
        	if (total > 0) {
            	syncManager.forceUpload();
            }
            total = 0;
            completed = 0;
            dispatchComplete();
            syncManager.reportActivity(false, 0);
        }
    }

    private boolean uploadFile(RemoteFile localFile) throws ServerOfflineException, QuotaException{
        // Returns true when the file was handled on this pass and false to leave it for a later
        // one. Server-offline and quota exceptions are rethrown; any other failure is logged and
        // gives false. markUploaded decides whether ThresholdingManager.didUpload runs in finally;
        // it is cleared for offline, not-ready and ancestor-update failures.
        ServerAPI serverAPI = ServerAPI.getInstance();
        SyncManager syncManager = SyncManager.getInstance();
        RemoteFile parentFile = localFile.getParentFile();
        
        // The dirty bits are cleared so the file stops coming back. A root has no parent, so only
        // non-root files log a warning.
        if (parentFile == null) {
            // file's parent may not be on the server
            localFile.setIsLocalChanged(false);
            localFile.setIsLocalContentChanged(false);
            localFile.save();
            if (!localFile.isRoot()) {
                log.warn("Parent is null during upload for: " + localFile.toString());
            }
            return true;
        }
        // A file over the quota's size limit has its dirty bits cleared and counts as handled.
        if (!Quota.allowFileSize(localFile.getLocalSize())) {
            // Clear dirty bits for files that are too large to sync
            localFile.setIsLocalChanged(false);
            localFile.setIsLocalContentChanged(false);
            localFile.save();
            return true;
        }
        boolean fileReady = isFileReady(localFile, false);
        // whether the file is reported to the throttling manager as uploaded
        boolean markUploaded = true;
        try {
            if (fileReady) {
                if (localFile.getIsDeleted()) {
                    // If the parent is deleted as well, no request is sent for this file here.
                    if (!parentFile.getIsDeleted()) {
                        log.info("Deleting file on server: " + localFile);
                        log.debug("File's parent's last modified " + parentFile.getLocalLastModified());
                        boolean deleted = serverAPI.delete(localFile);

                        if (deleted) {
                            // The local copy is removed only for files that are not watched
                            // children. The database rows are removed only when the server delete
                            // and any attempted local delete both succeeded.
                            if (!localFile.isWatchedChild()) {
                                deleted = localFile.deleteLocal(false);
                                // if we cannot delete the local file, we leave the file in the database as is
                            }
                            if (deleted) {
                                localFile.deleteAllFromDb();
                            }
                        }
                    }
                } else if (!localFile.shouldIgnore()) {
                    log.info("Uploading file. File:  " + localFile.getRemotePath());

                    // If the content changed and the size is not zero but the file is missing on
                    // disk, the method returns false and leaves the record as it is.
                    if (!(localFile.getLocalFile().exists()) &&
                            localFile.getIsLocalContentChanged() && localFile.getLocalSize() > 0) {
                        // don't try to upload file with non zero size/missing local file.
                        log.error("Uploading:Local file does not exist. Bad file state. File: " + localFile.getRemotePath());
                        return false;
                    }

                    try {
                        Quota.getQuota().showUpsellWhenNecessary();
                        if (!Quota.hasSpaceLeft()) {
                            log.info("cannot create file since no space left in quota for file: " + this);
                            return false;
                        }

                        Map updatedAncestors = null;

                        // Folders are created with putFolder and don't join the byte-progress
                        // tracking or the status console entry.
                        if (localFile.getIsDir()) {
                            // directory creation is not an upload.
                        	syncManager.reportActivity(false, 1) ;
                            updatedAncestors = serverAPI.putFolder(localFile);
                        } else {
                        	final StatusConsolePage statusConsolePage = (StatusConsolePage) 
                        	ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
                        	statusConsolePage.registerTransferEntry(serverAPI.getUploadProgress(), false);
                            try {
                                // Seeding 0 lets getUploadBytes count this file while it streams;
                                // the finally block removes the entry whatever putFile does.
                                bytesUploaded.put(localFile, new Long(0));
                                syncManager.reportActivity(false, 1);
                                updatedAncestors = serverAPI.putFile(localFile);
                            } catch (RemoteServerException e) {
                                // A 400 reply sets the local digest to an empty string so that it
                                // is computed again on the next sync. The exception is still
                                // rethrown and ends as a false return.
                                if (e.errorCode() == 400) {
                                    log.warn("Digest mismatch on server, local digest: " +
                                             localFile.getLocalDigest() + " for: " + localFile);
                                    // redo digest on next sync.
                                    localFile.setLocalDigest("");
                                    localFile.save();
                                }
                                throw e;
                            } finally {
                                bytesUploaded.remove(localFile);
                            }
                        }

                        if (updatedAncestors != null) {
                            // When the server reports NOT_READY, an upload is forced and the file
                            // is left changed and not reported to ThresholdingManager.
                            if (APIHelper.getBooleanValue(updatedAncestors, ServerAPI.NOT_READY, false)) {
                                // server wasn't ready to receive upload.
                                syncManager.forceUpload();
                                markUploaded = false;
                                return false;
                            }
                            List ancestors = (List) updatedAncestors.get(ANCESTORS);

                            // Ancestors are updated only when the reply gives a positive LEVEL; if
                            // that update fails, the attributes are not applied.
                            int numAncestors = APIHelper.getIntValue(updatedAncestors, ServerAPI.LEVEL, -1);
                            if (numAncestors > 0 && !localFile.updateAncestors(ancestors, numAncestors)) {
                                markUploaded = false;
                                log.warn("Couldn't update all the ancestors of " + localFile + ". Skipping applying attributes");
                                return false;
                            }

                            localFile.finishServerUpload();

                            Map attrsFile = null;

                            // For a folder, the whole reply holds its attributes; for a file, they
                            // sit under "file_info".
                            if (localFile.getIsDir()) {
                                attrsFile = updatedAncestors;
                            } else {
                                attrsFile = APIHelper.getMap(updatedAncestors, "file_info", null);
                            }

                            if (null == attrsFile || attrsFile.isEmpty()) {
                                log.warn("[Single] Clearing out isLocalChanged when no info has been returned. " + localFile);
                            }

                            // finishServerUpload has already run, so the file is saved even when
                            // the server returned no attributes.
                            if (attrsFile != null) {
                                localFile.updateAttributesAndSave(attrsFile, false);
                            } else {
                                localFile.save();
                            }
                        }
                        NativeHelper.refreshFile(localFile);
                        log.info("Successfully uploaded file. File: " + localFile.getRemotePath());
                    } catch (Exception e) {
                        // Offline failures skip the didUpload report so the file is retried
                        // normally; the exception is rethrown for the outer handlers.
                        if (e instanceof ServerOfflineException) {
                            markUploaded = false;
                        }
                        throw e;
                    }
                } else {
                	log.debug("file " + localFile + " should be ignored, setting all its children to not changed");
                    // An ignored file clears the changed bit on all its children and counts as
                    // handled.
                    localFile.setLocalChangedOnAllChildren(false);
                }
            } else if (!parentFile.isOnServer() && !parentFile.getIsLocalContentOrMetadataChanged() && !parentFile.isRoot()) {
                // need to set file's parent to invalid, since parent is being deleted.
                log.info("parentFile is not on server && parentFile is not localChanged" +
                         " for " + localFile + " and parent: " + parentFile);
                // The parent is neither on the server nor changed and is not the root, so this
                // file cannot be uploaded under it; its bits are cleared.
                localFile.setIsLocalChanged(false);
                localFile.setIsLocalContentChanged(false);
                localFile.save();
            } else {
                // Note that isFileReady can return false if (i) a download
                // is currently in progress, or (ii) one of the file's
                // ancestors is marked as localChanged, but is not
                // #isFileReady (a la directories whose names begin or
                // end with a dot). In case (ii), we have to FORCE a
                // sync to avoid a livelock.
                syncManager.forceUpload();
                markUploaded = false;
                return false;
            }
            return true;
        } catch (ServerOfflineException e) {
            log.debug("Server is offline");
            throw e;
        } catch (QuotaException e) {
            log.info("Not enough space on the server");
            throw e;
        } catch (Exception e) {
            log.error("Failed to upload file. File: " + localFile.getRemotePath(), e);
            return false;
        } finally {
            if (markUploaded) {
                ThresholdingManager.didUpload(localFile);
            }
        }
    }
    

    private void uploadBatch(List<RemoteFile> files) throws ServerOfflineException {
        // Every listed file is locked first and kept locked until the finally block. Each is
        // reloaded and kept only if it still qualifies for bulk upload. One updateMulti call sends
        // the batch, and each reply entry is matched back to its file through the "context" id.
        if (files == null || files.size() == 0) {
            return;
        }
        Quota.getQuota().showUpsellWhenNecessary();
        if (!Quota.hasSpaceLeft()) {
            log.info("cannot create file since no space left in quota for file: " + this);
            return;
        }
        List<FileLock> locks = new ArrayList<FileLock>();
        Map<Long, RemoteFile> fileMap = new HashMap<Long, RemoteFile>();
        List<RemoteFile> batch = new ArrayList<RemoteFile>();
        try {
            RemoteFile firstFile = null;

            for (RemoteFile f : files) {
                if (f == null)
                    continue;
                FileLock lock = new FileLock(f);
                lock.acquire();
                locks.add(lock);
                RemoteFile rf = f.reload();
                if (rf == null || !shouldBulkUpload(rf)) {
                    continue;
                }
                batch.add(rf);
                fileMap.put(rf.getId(), rf);
                if (firstFile == null) {
                    firstFile = rf;
                }
            }

            if (firstFile != null) {
            	// The progress display shows the first kept file at zero of its size for the whole
            	// batch.
            	ServerAPI.getInstance().getUploadProgress().setCurrentFile(firstFile);
            	ServerAPI.getInstance().getUploadProgress().dispatchProgress(0L, firstFile.getLocalSize());
            }

            if (batch.isEmpty()) {
                return;
            }

            SyncManager syncManager = SyncManager.getInstance();
            syncManager.reportActivity(false, 1);
            final StatusConsolePage statusConsolePage = (StatusConsolePage) 
            ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
        	statusConsolePage.registerTransferEntry(ServerAPI.getInstance().getUploadProgress(), false);
        	Map updates = ServerAPI.getInstance().updateMulti(batch);
            syncManager.reportActivity(false, 0);
            List fileDatas = null;
            if (updates != null) {
                fileDatas = (List) updates.get("file_data");
            }
            if (fileDatas == null) {
                log.error("Server returned null file_data");
                return;
            }
            Iterator itr = fileDatas.iterator();
            while (itr.hasNext()) {
                Map json  = (Map) itr.next();
                long context = APIHelper.getLongValue(json, "context", -1);
                if (context == -1) {
                    log.error("Empty context received for: " + json.toString());
                    continue;
                }
                // Removing the entry lets the loop after this one find the files the server never
                // mentioned.
                RemoteFile file = fileMap.remove(context);
                Map attrsFile = APIHelper.getMap(json, "file_info", null);
                boolean done = true;
                try {
                    // A `continue` inside this try still runs the finally block, where done is
                    // false, so a not-ready file is not reported to ThresholdingManager.
                    if (APIHelper.getBooleanValue(json, ServerAPI.NOT_READY, false)) {
                        // server wasn't ready to receive upload.
                        done = false;
                        continue;
                    } else {
                        int status = APIHelper.getIntValue(json, "status", -1);
                        // 200 needs nothing more. 400 resets the digest but still applies the
                        // reply. 403 notifies the user and uses an empty attribute map, so the
                        // file is still finished below with the empty-info warning. 507 throws a
                        // QuotaException, which the outer catch turns into thresholding the whole
                        // batch. Any other status is only logged.
                        switch(status) {
                        case 200:
                            break;
                        case 400:
                            log.warn("Digest mismatch on server, local digest: " +
                                     file.getLocalDigest() + " for: " + file);
                            // redo digest on next sync.
                            file.setLocalDigest("");
                            file.save();
                            break;
                        case 403:
                            String message = i18n.tr("You do not have permission to save {0} in {1}",
                                    file.getName(), file.getParentFile().getName());
                            NotificationManager.notifyUser(i18n.tr("Could not save file"), message);
                            attrsFile = new HashMap(); 
                            break;
                        case 507:
                            throw new QuotaException("Insufficient quota");
                        default:
                            log.warn("File was not successfully uploaded: " + file + ", status: " + status);
                        }
                    }
                    if (!file.updateAncestors((List) json.get(ANCESTORS), APIHelper.getIntValue(json, ServerAPI.LEVEL, -1))) {
                        done = false;
                        log.warn("Couldn't update all the ancestors of " + file + ". Skipping applying attributes");                                            
                    } else {
                        // With no "file_info" in the reply, the file is refreshed but not
                        // finished, so it stays changed.
                        if (attrsFile != null) {
                            if (attrsFile.isEmpty()) {
                                log.warn("[Multi] Clearing out isLocalChanged when no info has been returned " + file );
                            }
                            log.info("Successfully uploaded: " + file);
                            file.finishServerUpload();
                            file.updateAttributesAndSave(attrsFile, false);
                        }
                        NativeHelper.refreshFile(file);
                    }
                } finally {
                    if (done) {
                        ThresholdingManager.didUpload(file);
                    }
                }
            }
            // The server returned no info for these files, possibly one of the files
            // was uploaded via some other method in which case mark the files
            // done and move on.
            for (RemoteFile rf : fileMap.values()) {
                log.info("File didn't need to be uploaded, marking as done: " + rf);
                ThresholdingManager.didUpload(rf);
                log.warn("[Multi] Did not get server info at all, but marking as done");
                // Mark the entire tree for the file as uploaded
                rf.finishServerUpload();
                rf.save();
            }
            // The whole batch is taken off total, whatever each file's outcome was.
            total -= batch.size();
        } catch (Exception e) {
            // When the server is offline, no file is thresholded and the exception is passed on,
            // so the pass stops and the whole batch is retried later.
            if (!(e instanceof ServerOfflineException)) {
                log.error("Error while uploading batch", e);
                for (RemoteFile rf : batch) {
                    log.info("Thresholding file because of error: " + rf);
                    ThresholdingManager.didUpload(rf);
                }
            } else {
                throw (ServerOfflineException) e;
            }
        } finally {
        	// Runs on every exit, including an empty batch or a null file_data, so progress always
        	// ends and every lock taken above is released.
        	ServerAPI.getInstance().getUploadProgress().dispatchComplete();
        	for (FileLock f : locks) {
                f.release();
            }
        }
    }

    // A check to see if directory is ancestor of another which is marked as local changed.
    private boolean isFileReady(RemoteFile file, boolean isParent) {
        // The recursion ends at a null parent above the root, or at an ignored file.
        if (file == null) {
            return true;
        }
        
        if (file.shouldIgnore()) {
            return true;
        }
        
        RemoteFile parentFile = file.getParentFile();
        long localLastModified;
        // early return if a download is waiting to happen on this file
        if (file.hasUploadAfter()) {
            file.setThrottlingAfterDependency();
            return false;
        }
        
        // A deleted file or a new empty file depends on its parent chain, checked with isParent
        // true.
        if (file.getIsDeleted() ||
            (!file.getIsDir() && !file.isOnServer() && file.getLocalSize() == 0))
        {
            // parentFile is deleted, wait till sync of parent, or
            // if the local file is 0 bytes, wait until the file has finished streaming
            return isFileReady(parentFile, true);
        }
        
        // A directory checked on its own waits while any ancestor is changed; the check is skipped
        // when it is reached as someone's parent.
        if (!isParent && file.getIsDir()) {
            // If the file is a directory, we should wait for the files
            // in that directory to be ready
            if (RemoteFile.getIsAncestorLocalChanged(parentFile)) {
                return false;
            }
        }
        // A file is ready if it was modified at least one second ago or has a timestamp at or
        // after now. Example: at 10,000 ms, a file modified at 9,500 gives 10,500 > 10,000, so it
        // is not ready; one modified at 8,900 gives 9,900, so it is ready.
        if (((localLastModified = file.getLocalLastModified()) + 1 * 1000) <= System.currentTimeMillis()
                || localLastModified >= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    // Clears the changed bits of ignored files and postpones the upload of temp files.
    private void unsetIgnoredFiles(boolean contentsOnly) {
        List localChangedFiles;
        long lastId = RemoteFile.MIN_ID;
        int limit = 300;
        long currentTime;

        SyncManager syncManager = SyncManager.getInstance();
        
        // Pages of 300 records, each starting from the last id seen, until a page comes back empty
        // or transfers pause.
        while (!syncManager.isTransferPausedOrFinished()) {
            currentTime = System.currentTimeMillis();
            localChangedFiles = RemoteFile.getLocalChanged(contentsOnly, currentTime, lastId, limit);
            if (localChangedFiles.size() == 0) {
                break;
            }

            Iterator itr = localChangedFiles.iterator();
            while (itr.hasNext()) {
                RemoteFile file = (RemoteFile) itr.next();
                lastId = file.getId();
                boolean shouldIgnore = file.shouldIgnoreRecursive();
                // The getNextUploadTime() == 0 test makes the temp delay apply only the first time
                // a file is found to be temp.
                if (shouldIgnore || (file.isTemp() && file.getNextUploadTime() == 0)) {
                    // The lock keeps other work from changing the file while its tree is
                    // rewritten.
                    FileLock lock = new FileLock(file);
                    lock.acquire();
                    try {
                        if(shouldIgnore) {
                            log.debug("file " + file + " is a file we should ignore, setting all its children to not changed");
                            file.setLocalChangedOnAllChildren(false);
                        } else if (file.isTemp()) {
                            // This part of the code is triggered just once per file, when the file is
                            // first detected as being 'temp'; it delays the upload of the whole tree
                            log.debug("file " + file + " is a temp file, we'll upload later");
                            new RemoteTreeWalker() {
                                public void processFile(RemoteFile descendant) {
                                    descendant.setNextUploadTime(System.currentTimeMillis() + TEMP_UPLOAD_DELAY);
                                    descendant.save();
                                }
                            }.walk(file, true, true);
                        }
                    } finally {
                        lock.release();
                    }
                }
            }
        }
    }

    private void uploadFiles(boolean contentsOnly) throws ServerOfflineException {
        // Each round reads a page of changed records after lastId and recounts total. Small files
        // go into the current batch; the rest are uploaded one by one under a lock. lastId moves
        // forward only for non-directory files handled singly; bulk files and directories leave it
        // where it was.
        int batchCount = 0;
        List localChangedFiles;
        long lastId = RemoteFile.MIN_ID;
        final int LIMIT = 300;
        long currentTime;
        int limit;
        int lastSize = 0;
        List<RemoteFile> currentBatch = null;
        long currentBatchSize = 0;

        total = RemoteFile.getLocalFileChangeCount(System.currentTimeMillis());
        completed = 0;

        SyncManager syncManager = SyncManager.getInstance();
        
        while (!syncManager.isTransferPausedOrFinished()) {
            // The ping runs only when no stream is active.
            if (StreamerManager.getInstance().numCurrentlyStreaming() == 0) {
                SpeedManager.doCleanPing();
            }
            // 'fairness' little hack to alternate between limits of 300 and 301 so that we don't always pick
            // the same set of 300 files.
            limit = LIMIT + (batchCount % 2);
            currentTime = System.currentTimeMillis();
            localChangedFiles = RemoteFile.getLocalChanged(contentsOnly, currentTime, lastId, limit);
            total = RemoteFile.getLocalFileChangeCount(currentTime);
            int currentSize = localChangedFiles.size();
            batchCount++;
            
            // Avoid spin looping in the situation where local changed files gets stuck at an unexpected size to avoid
            // repeatedly uploading the same set of files
            if (currentSize == 0) {
                break;
            } else if (currentSize == lastSize && currentSize < limit) {
                break;
            } else {
                lastSize = currentSize;
            }
            currentBatch = new ArrayList<RemoteFile>();
            currentBatchSize = 0;

            Iterator itr = localChangedFiles.iterator();
            while (itr.hasNext()) {
                RemoteFile file = (RemoteFile) itr.next();
                // Files locked elsewhere or cancelled by the sync manager are skipped for this
                // round.
                if (FileLock.isLocked(file)) {
                    log.info("Skipping locked file: " + file);
                    continue;
                }

                if (syncManager.shouldStopOperation(file)) {
                    log.info("IOCancelled on file: " + file);
                    continue;
                }

                // A full batch is sent before the next file is looked at, so the current file
                // starts the following batch.
                if (currentBatchSize > BULK_UPLOAD_BATCH_SIZE_LIMIT || currentBatch.size() >= BULK_UPLOAD_BATCH_NUM) {
                    uploadBatch(currentBatch);
                    currentBatchSize = 0;
                    currentBatch.clear();
                }
                //files which are too small to bother streaming
                if (shouldBulkUpload(file)) {
                    currentBatch.add(file);
                    currentBatchSize += file.getLocalSize();
                } else {
                    // Progress shows zero of total, the count of changed files, with this file as
                    // the current one.
                    if (!file.getIsDir()) {
                        setCurrentFile(file);
                        dispatchProgress(total);
                    }
                    FileLock lock = new FileLock(file);
                    lock.acquire();
                    try {
                        // The file is reloaded after locking so that decisions use current
                        // database state; `continue` still runs the finally block that releases
                        // the lock.
                        file = file.reload();
                        if (null == file || !file.getIsLocalChanged()) {
                            continue;
                        }
                        // For a deflated edit, upload is postponed 7.5 s, the full file is fetched
                        // first and it is taken off the count.
                        if (file.isDeflatedEdit()) {
                            file.setNextUploadTime(System.currentTimeMillis() + 7500L);
                            file.save();
                            // need to download the complete file first.
                            StreamerManager.getInstance().fetchFile(file);
                            total --;
                            continue;
                        }
                        // Only files uploaded with a true result reduce total; directories are not
                        // counted.
                        if (uploadFile(file)) {
                            if (!file.getIsDir()) {
                                total --;
                            }
                        }
                    } catch (QuotaException e) {
                        // Everybody may not be sharing the same account so re-evaluate if
                        // we can sync again
                        if (Quota.getQuota().getStorageLeft() > file.getLatestSize()) {
                            SyncManager.getInstance().forceSync();
                        }
                    } finally {
                        lock.release();
                        if (file != null) {
                            if (!file.getIsDir()) {
                                lastId = file.getId();
                            }
                        }
                    }
                    // A pause ends the inner loop after the current file; the batch gathered so
                    // far is still sent just below.
                    if (syncManager.isTransferPausedOrFinished()) {
                        break;
                    }
                }
            }
            // Each round ends by sending what is left in the batch; an empty list returns at once.
            uploadBatch(currentBatch);
        }
    }

    public void progressComplete(RemoteFile file) {
        // Drops the finished file's byte count and zeroes lastDbReadTime so the next estimate
        // rereads the database.
        bytesUploaded.remove(file);
        lastDbReadTime = 0;
        dispatchComplete();
    }
    
    public void progressUpdate(RemoteFile file, long bytes, long totalToTransfer) {
        // Stores this file's sent bytes for getUploadBytes, then re-dispatches completed and total
        // so listeners refresh.
        bytesUploaded.put(file, bytes);
        dispatchProgress(completed, total);
    }
    
    private boolean shouldBulkUpload(RemoteFile f) {
        // All conditions must hold: the file is new to the server, under 512,000 bytes, not a
        // directory, ready, not deleted, not ignored, not a deflated edit and still changed. A
        // 600,000-byte file therefore takes the single-file path.
        return (!f.isDeflatedEdit() && 
                !f.isOnServer() && 
                f.getLocalSize() < BULK_UPLOAD_FILE_SIZE_LIMIT && 
                !f.getIsDir() && 
                isFileReady(f,false) &&
                !f.getIsDeleted() && 
                !f.shouldIgnoreRecursive() &&
                f.getIsLocalChanged());
    }
}
