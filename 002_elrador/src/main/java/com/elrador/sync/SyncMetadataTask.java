package com.elrador.sync;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.DelayedSyncInfo.DelayedType;
import com.elrador.util.APIHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Follows the server's change feed. ServerAPI.getChanged is asked, page by page, for what changed
 * since the stamp of the last complete sync (SyncInfo.lastSynced); each entry of a page is applied
 * to the file tree: a new file is created under its parent, a known one (matched by remote id)
 * takes the server's attributes, which also carries renames and moves, and a deleted one is
 * removed unless it has local changes (which the upload then resolves). An entry whose parent is
 * not known yet is kept in the DelayedSyncInfo queue and applied once the pages are done. Only
 * when every page has been applied is the stamp of the first page stored, so a sync cut short
 * starts over.
 * <p>
 * Feed pages are maps: "files" (file-info maps as in RemoteFile.updateAttributes, plus "deleted"
 * and "path"), "mtime" (the stamp to store), "start_id" (to pass for the next page, -1 when done)
 * and "share_paging" (passed back as given). A 304 (null) means nothing changed.
 */
public class SyncMetadataTask extends SyncTask {

    protected static I18n i18n = I18nFactory.getI18n(SyncMetadataTask.class,
            "com.elrador.i18n.Messages");

    private static final int PAGE_SIZE = 250;
    private static final int DELAYED_PAGE_SIZE = 100;

    private static final String FILES = "files";
    private static final String MTIME = "mtime";
    private static final String START_ID = "start_id";
    private static final String SHARE_PAGING = "share_paging";
    private static final String DELETED = "deleted";
    private static final String PATH = "path";

    /**
     * Set when the run could not start (another exclusive task held the tree), so it is tried
     * again soon.
     */
    private volatile boolean retrySoon;

    private volatile boolean firstSync;

    @Override
    public TaskType getType() {
        return TaskType.SYNC_METADATA;
    }

    @Override
    protected int getImmediateDelay() {
        return SyncManager.SYNC_SHORT_WAIT;
    }

    @Override
    public void schedule(boolean immediate) {
        // a sync requested while this one ran (the request itself was dropped then) runs next
        if (!immediate && (retrySoon || SyncManager.getInstance().hasRequestedSync())) {
            immediate = true;
        }
        super.schedule(immediate);
    }

    @Override
    public String getStatus() {
        if (total > 0 && completed < total) {
            if (firstSync) {
                return i18n.tr("Retrieving your file structure from {0}...", GeneralConfig.getBrandName());
            }
            return i18n.trn("Applying {0} change from {1}...", "Applying {0} changes from {1}...",
                    total - completed, new Long(total - completed), GeneralConfig.getBrandName());
        }
        return null;
    }

    @Override
    public void runTask() throws Exception {
        SyncManager manager = SyncManager.getInstance();
        retrySoon = false;
        if (manager.isSyncPaused()) {
            // resuming requests a sync again
            manager.resetRequestedSync();
            return;
        }
        if (!manager.canRunExclusiveTask(getType())) {
            retrySoon = true;
            return;
        }
        try {
            manager.resetRequestedSync();
            boolean changed = syncChanges();
            try {
                Quota.updateQuota();
            } catch (RemoteServerException e) {
                log.warn("Could not update the quota", e);
            }
            if (changed) {
                manager.forceDownload();
            }
            runComplete();
        } finally {
            manager.resetExclusiveTask();
            completed = 0;
            total = 0;
            dispatchComplete();
        }
    }

    /**
     * @return whether anything was applied
     */
    private boolean syncChanges() throws Exception {
        SyncManager manager = SyncManager.getInstance();
        ServerAPI api = ServerAPI.getInstance();
        SyncInfo info = SyncInfo.getInstance();
        long lastSynced = info.getLastSynced();
        firstSync = info.firstSync();

        if (firstSync) {
            // everything comes again, so whatever waited from an earlier run is stale
            DelayedSyncInfo.deleteAll();
        }

        long newStamp = -1;
        long startId = 0;
        String sharePaging = null;
        boolean changed = false;
        completed = 0;
        total = 0;

        do {
            if (manager.isSyncPaused()) {
                log.info("Sync paused, metadata sync stops before its end");
                return changed;
            }
            Map<String, Object> page = api.getChanged(lastSynced, startId, sharePaging, PAGE_SIZE);
            if (page == null) {
                // not modified
                break;
            }
            if (newStamp == -1) {
                newStamp = APIHelper.getLongValue(page, MTIME, -1);
            }
            List<Object> files = APIHelper.getList(page, FILES, null);
            if (files != null && !files.isEmpty()) {
                total += files.size();
                for (Object entry : files) {
                    if (entry instanceof Map) {
                        applyOrDelay((Map<String, Object>) entry);
                        changed = true;
                    }
                    completed++;
                    dispatchProgress(completed, total);
                }
            }
            startId = APIHelper.getLongValue(page, START_ID, -1);
            sharePaging = APIHelper.getValue(page, SHARE_PAGING, null);
        } while (startId >= 0);

        if (applyDelayed()) {
            changed = true;
        }

        if (newStamp >= 0 && newStamp != lastSynced) {
            info.setLastSynced(newStamp);
            if (!info.save()) {
                log.error("Could not save the last synced stamp");
            }
        }
        log.info("Metadata sync done, stamp " + lastSynced + " -> " + info.getLastSynced()
                + ", entries: " + total);
        return changed;
    }

    private void applyOrDelay(Map<String, Object> entry) {
        try {
            if (!apply(entry)) {
                log.debug("Parent not known yet or file changed here, delaying: " + entry);
                new DelayedSyncInfo(DelayedType.FILE, new HashMap<String, Object>(entry)).save();
            }
        } catch (RuntimeException e) {
            log.error("Could not apply server change: " + entry, e);
        }
    }

    /**
     * Applies the queued entries, in passes as long as a pass applies some (a parent applied in
     * one pass lets its children in on the next). Entries that still have no parent stay queued.
     *
     * @return whether anything was applied
     */
    private boolean applyDelayed() {
        boolean appliedAny = false;
        boolean progress = true;
        while (progress) {
            progress = false;
            long afterId = 0;
            List<DelayedSyncInfo> rows;
            while ((rows = DelayedSyncInfo.getDelayedInfoToApply(DelayedType.FILE, DELAYED_PAGE_SIZE, afterId)) != null
                    && !rows.isEmpty()) {
                for (DelayedSyncInfo row : rows) {
                    afterId = row.getId();
                    Map<String, Object> entry = row.getDelayedData();
                    boolean done = true;
                    try {
                        done = entry == null || apply(entry);
                    } catch (RuntimeException e) {
                        log.error("Could not apply delayed server change: " + entry, e);
                    }
                    if (done) {
                        row.delete();
                        progress = true;
                        appliedAny = true;
                    }
                }
            }
        }
        long left = DelayedSyncInfo.getCount(DelayedType.FILE);
        if (left > 0) {
            log.warn(left + " server changes wait for a parent that is not known yet or for a local upload");
        }
        return appliedAny;
    }

    /**
     * Applies one feed entry.
     *
     * @return false if the entry's parent is not known yet or the file has local changes
     */
    private boolean apply(Map<String, Object> entry) {
        long remoteId = APIHelper.getLongValue(entry, RemoteFile.ID, RemoteFile.NO_REMOTE_ID);
        boolean deleted = APIHelper.getBooleanValue(entry, DELETED, false);
        String path = APIHelper.getValue(entry, PATH, null);

        RemoteFile file = RemoteFile.getByRemoteId(remoteId);

        if (deleted) {
            if (file != null && !file.isAnyRoot()) {
                FileLock lock = new FileLock(file);
                lock.acquire();
                try {
                    file = file.reload();
                    if (file != null && !file.getIsDeleted()) {
                        log.info("Deleted on server: " + file);
                        file.deleteFromServer();
                    }
                } finally {
                    lock.release();
                }
            }
            return true;
        }

        long newParentId = APIHelper.getLongValue(entry, RemoteFile.PARENT_ID, RemoteFile.NO_REMOTE_ID);
        if (file != null && !file.isAnyRoot() && file.getParentFile() != null && file.getParentFile().hasRemoteId()
                && newParentId != file.getParentFile().getRemoteId() && RemoteFile.getByRemoteId(newParentId) == null) {
            // moved on the server into a folder not known yet: it waits for that folder
            return false;
        }

        if (file == null) {
            if ("/".equals(path)) {
                file = RemoteFile.getRemoteRoot(null);
            } else {
                long parentRemoteId = APIHelper.getLongValue(entry, RemoteFile.PARENT_ID, RemoteFile.NO_REMOTE_ID);
                RemoteFile parent = RemoteFile.getByRemoteId(parentRemoteId);
                String name = APIHelper.getValue(entry, RemoteFile.NAME, null);
                if (path != null) {
                    File f = new File(path);
                    if (parent == null && f.getParent() != null) {
                        // the parent may be known by path only (such as the root)
                        parent = RemoteFile.getByPath(null, f.getParent());
                        if (parent != null && parent.isRoot() && !parent.hasRemoteId() && parentRemoteId > 0) {
                            // the root learns its remote id, so moves to the top level find it
                            parent.setRemoteId(parentRemoteId);
                            parent.save();
                        }
                    }
                    if (name == null) {
                        name = f.getName();
                    }
                }
                if (parent == null) {
                    return false;
                }
                if (name == null || name.length() == 0) {
                    log.warn("Server change without a name: " + entry);
                    return true;
                }
                file = parent.findOrCreate(name);
                if (file == null) {
                    log.warn("Cannot create " + name + " under " + parent);
                    return true;
                }
            }
        }

        // local changes win here; the upload resolves them (conflicts included). The change waits
        // in the queue meanwhile: a conflict settled by keeping the server copy needs it then.
        if (file.getIsLocalContentOrMetadataChanged()) {
            log.info("Server change waits for the upload of locally changed " + file);
            return false;
        }
        if (!file.getIsDir()
                && APIHelper.getLongValue(entry, RemoteFile.LAST_MODIFIED, 0) * 1000 < file.getServerLastModified()) {
            // older than the version the file already has (its own upload after the change)
            return true;
        }
        if (!file.existsInDB()) {
            file.save();
        }
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            file = file.reload();
            if (file != null && !file.getIsLocalContentOrMetadataChanged()) {
                file.updateAttributesAndSave(entry, true);
            }
        } finally {
            lock.release();
        }
        return true;
    }
}
