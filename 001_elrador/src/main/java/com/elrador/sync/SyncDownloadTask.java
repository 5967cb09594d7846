/*
 * Downloads remote files that still need syncing, plus byte ranges of files that are currently
 * open (prefetches). Each call to downloadNextFile first clears finished entries from
 * currentlyDownloading, then starts a pending prefetch if there is one, otherwise takes the next
 * file from a batch loaded from RemoteFile and hands it to StreamerManager. Each sync fetch
 * registers a listener that calls downloadNextFile again when it completes, so downloads chain one
 * after another once runTask starts them. Progress callbacks record the bytes of each file in
 * flight, and getTimeLeft subtracts them from a cached total to estimate the time remaining.
 */
package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.app.DiskSpaceManager;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamerThread;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ConnectionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncDownloadTask extends SyncTask implements ProgressListener {
    protected static I18n i18n = I18nFactory.getI18n(
            SyncDownloadTask.class,
            "com.elrador.i18n.Messages"
            );
    
    /**
     * The loop in downloadNextFile starts at most this many server fetches per call.
     */
    private static final int MAX_TO_DOWNLOAD = 1;
    /**
     * getDownloadBytes re-queries the total size to sync at most once per this interval, in
     * milliseconds.
     */
    private static final long DB_READ_DELAY = 10000; // milliseconds
   
    /**
     * Holds files with an active streamer; downloadNextFile also locks it explicitly while
     * iterating, which a synchronized list alone does not cover.
     */
    private List<RemoteFile> currentlyDownloading = Collections.synchronizedList(new ArrayList<RemoteFile>());
    
    /**
     * Pending prefetch requests; every access in this class locks on this list itself.
     */
    private LinkedList<RemoteFile> prefetchDownloads = new LinkedList<RemoteFile>();
    /**
     * Requested start offset per file; a repeat request for the same file overwrites the earlier
     * offset.
     */
    private Map<RemoteFile, Long> prefetchPositions = Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
    
    /**
     * Up to DOWNLOAD_BATCH_SIZE files to sync, loaded lazily; null until the first load.
     */
    private LinkedList<RemoteFile> downloadBatch = null;
    private static final int DOWNLOAD_BATCH_SIZE = 10;
    
    private long lastDbReadTime = 0;
    private long lastDbRead = 0;
    
    /**
     * Bytes synced so far for each file in flight; an entry is removed when the file completes or
     * is counted as done.
     */
    private Map<RemoteFile, Long> bytesDownloaded = Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
    
    public TaskType getType() {
        return TaskType.DOWNLOAD;
    }

    /**
     * Returns null once nothing is left; the count shown is total, the number of files still
     * remaining.
     */
    public String getStatus() {
        if (completed == total) {
            return null;
        }
        return i18n.trn("{0} file left to download",
                "{0} files left to download", total, total);
    }
    
    /**
     * Result is in seconds: for example, 5,000,000 bytes remaining at 250,000 bytes/s gives 20.
     * Returns -1 when no speed is known yet.
     */
    public long getTimeLeft() {
        if (completed == total) { 
            return 0;
        }
        long bytesPerSecond = SpeedManager.currentDownloadSpeed();
        long bytesRemaining = getDownloadBytes();
        if (bytesRemaining == 0) {
            return 0L;
        }
        if (bytesPerSecond > 0) { 
            return bytesRemaining / bytesPerSecond;
        }
        return -1L;
    }
    
    @Override
    public void runTask() throws Exception  {
        downloadNextFile();
        runComplete();
    }

    /**
     * Ignores files that are not on the server or are already cached, and files already being
     * fetched. Otherwise it stores the offset, queues the file once, and forces a download pass so
     * the prefetch starts.
     */
    public void prefetchFile(RemoteFile f, long offsetBytes) {
        if (!f.isOnServer() || f.isCached()) {
            return;
        }
        
        synchronized(prefetchDownloads) {
            if (currentlyDownloading.contains(f) && StreamerManager.getInstance().isQueued(f)) {
                return;
            }
            prefetchPositions.put(f, offsetBytes);
            if (!prefetchDownloads.contains(f)) {
                prefetchDownloads.add(f);
            }
            log.debug("Adding " + f.getName() + " to prefetch list");
        }
        SyncManager.getInstance().forceDownload();
    }
    
    /**
     * Drops the pending request and stops any prefetch streamer for the file; its stored offset is
     * not removed here.
     */
    public void cancelPrefetchRequest(RemoteFile f) {
        synchronized(prefetchDownloads) {
            log.info("canceling prefetch request");
            prefetchDownloads.remove(f);
            StreamerManager.getInstance().cancelStreamer(f, StreamerThread.Source.PREFETCH);
        }
    }
    
    /**
     * For example, 10,000,000 bytes left in the database and 3,000,000 bytes already synced in
     * flight gives 7,000,000.
     */
    private long getDownloadBytes() {
        // A lastDbReadTime of 0, as set by progressComplete, forces a fresh query on the next
        // call.
        if (lastDbReadTime < (System.currentTimeMillis() - DB_READ_DELAY)) {
            lastDbRead = RemoteFile.getSizeOfFilesToSync();
            lastDbReadTime = System.currentTimeMillis();
        }
        
        long downloaded = 0;
        synchronized (bytesDownloaded) {
            for (Long i : bytesDownloaded.values()) {
                downloaded+=i;
            }
        }
        return lastDbRead - downloaded;
    }
    
    
    private void downloadNextFile() {
        SyncManager syncManager = SyncManager.getInstance();
        StreamerManager streamerManager = StreamerManager.getInstance();
        
        if (Application.getInstance().isShuttingDown()) {
            return;
        }

        synchronized(currentlyDownloading) {
            // Walks backwards so that remove(i) does not shift entries not yet visited.
            for (int i=currentlyDownloading.size() -1; i >= 0; i--) {
                RemoteFile f = currentlyDownloading.get(i);
                if (!streamerManager.isQueued(f)) {
                    log.info("Finished downloading: "+f.getName());
                    currentlyDownloading.remove(i);
                    if (prefetchPositions.containsKey(f)) {
                        prefetchPositions.remove(f);
                    }
                    
                    // Reloads the file so the completeness check sees its current state; a file
                    // that is not complete is only logged and is not counted as done.
                    RemoteFile latest = f.reload();
                    if (latest.getIsChunkComplete()) {
                        updateCompleted(latest);
                    } else {
                        log.info(latest + " is not marked as complete.");
                        log.info("local Digest: " + latest.getLocalDigest() + ", server: " + latest.getServerDigest());
                        log.info("File sizes, local: " + latest.getLocalSize() + ", server: " + latest.getServerSize());
                    }
                    
                    // When no files remain or transfers are paused, resets the counters and
                    // signals completion. If some files completed and transfers are not paused, a
                    // new pass is forced to pick up more work.
                    if ((total <= 0) || syncManager.isTransferPausedOrFinished()) {
                        if (completed > 0 && !syncManager.isTransferPausedOrFinished()) {
                            syncManager.forceDownload();
                        }
                        
                        log.info("All files completed downloading");
                        total = 0;
                        completed = 0;
                        dispatchComplete();
                    }
                }
            }
        }
        
        // Only one fetch runs at a time, and nothing starts while offline.
        if (currentlyDownloading.size() > 0 || ConnectionHandler.isOffline()) {
            return;
        }
        
        if (DiskSpaceManager.getInstance().needToFail()) {
            return;
        }
        
        synchronized(prefetchDownloads) {
            RemoteFile pref = null;
            // Requests for files no longer open are discarded, as are requests without an offset.
            while ((pref = prefetchDownloads.poll()) != null) {
                if (!FileSystemCallback.isFileOpen(pref)) {
                    prefetchPositions.remove(pref);
                    continue;
                }
                Long offset = prefetchPositions.get(pref);
                if (offset != null) {
                    // Each prefetch fetches 512000 bytes starting at the requested offset.
                    int fileChunkSize = 512000; 
                    log.info("Starting to prefetch " + pref.getName() 
                        + " from " + offset + " size:"+ fileChunkSize);
                    StreamerThread t = streamerManager.fetchFile(pref, 
                            StreamerThread.Source.PREFETCH,
                            offset,
                            fileChunkSize);
                    
                    t.addProgressListener(this);
                    currentlyDownloading.add(pref);
                    // Returning here gives prefetches priority over sync downloads.
                    return;
                }
            }
        }
        
        // Starts a new round: refreshes server state if no streamers are running, then recounts
        // the files to sync.
        if ((total <= 0) && !syncManager.isTransferPausedOrFinished()) {

            //Ping the server for fresh data, unless streamers are
            //currently running and keeping it up to date themselves
            
            if (streamerManager.numCurrentlyStreaming() == 0) {
                SpeedManager.doCleanPing();
            }
            total = RemoteFile.getNumFilesToSync();
            completed = 0;
        } 
        
        if (total == 0 || syncManager.isTransferPausedOrFinished()) {
            return;
        }
        
        if (downloadBatch ==  null || downloadBatch.size() == 0) {
            downloadBatch = new LinkedList<RemoteFile>(RemoteFile.getFilesToSync(DOWNLOAD_BATCH_SIZE));
        }
        // A batch that is still empty after reloading means nothing is left, so the round ends.
        if (downloadBatch == null || downloadBatch.size() == 0) {
            total = 0;
            completed = 0;
            dispatchComplete();
            return;
        }
        
        int count = 0;
        // count rises only after a fetch starts. Directories, locked files and local copies jump
        // to the loop condition without raising it, so polling continues until a fetch starts or
        // the batch runs out.
        do {
            
            RemoteFile next = null;
            synchronized(downloadBatch) {
                next = downloadBatch.poll();
            }
            if (next == null) {
                // Recursing reloads the batch, or ends the round if nothing remains.
                downloadNextFile();
                return;
            }
            if (next.getIsDir()) {
                updateCompleted(next);
                SyncManager.getInstance().reportActivity(true, 1);
                continue;
            }
           
            try {
                // Locked files and files copied from a local copy count as done without contacting
                // the server.
                if (FileLock.isLocked(next) || next.copyIfLocallyAvailable()){
                    updateCompleted(next);
                    SyncManager.getInstance().reportActivity(true, 1);
                    continue;
                } 
            } catch (IOException e) {
                log.error("Error copying from locally for: "+next.getRemotePath(), e);
                // The file is fetched from the server below instead.
            }

            dispatchProgress(total);
            currentlyDownloading.add(next);
            bytesDownloaded.put(next, 0L);
            log.info("Starting to fetch: "+next.getName());
            
            StreamerThread thread = streamerManager.fetchFile(next);
            
            // Completion of this streamer triggers the next download. This task listens separately
            // to the UI progress for byte counts.
            thread.addProgressListener(new ProgressListener() {
                public void progressUpdate(RemoteFile file, long bytesSynced, long totalBytes) { }
                public void progressComplete(RemoteFile file) {
                    downloadNextFile();
                }
            });
            
            thread.getUIProgress().addProgressListener(this);
            count++;
        } while (count < MAX_TO_DOWNLOAD);
        
    }
    
    /**
     * Resetting lastDbReadTime makes the next time estimate re-read the remaining size.
     */
    public void progressComplete(RemoteFile file) {
        bytesDownloaded.remove(file);
        lastDbReadTime = 0;
        dispatchComplete();
    }

    public void progressUpdate(RemoteFile file, long bytesSynced,
            long totalBytes) {
        // Prefetch bytes are left out, since they do not count toward the sync total.
        if (!prefetchDownloads.contains(file)) {
            bytesDownloaded.put(file, bytesSynced);
        }
        dispatchProgress(completed, total);
    }
    
    /**
     * Empties the pending batch, so the next pass reloads it from RemoteFile.
     */
    public void resetDownloads() {
        if (downloadBatch == null) {
            return;
        }
        synchronized (downloadBatch) {
            downloadBatch.clear();
        }
    }

    /**
     * Updates the file's native state, decrements the remaining count and drops its byte tally.
     */
    private void updateCompleted(RemoteFile f) {
        NativeHelper.refreshFile(f);
        NativeHelper.removeIcon(f);
        total--;
        bytesDownloaded.remove(f);
    }

}
