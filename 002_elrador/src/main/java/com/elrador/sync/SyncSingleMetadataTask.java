package com.elrador.sync;

import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Refreshes single files and folders on request (MetadataRequest): a file through the server's
 * info, a folder through its list (its own attributes and its children). Unchanged answers (304)
 * change nothing. The request's handler runs once the request is done, whatever its outcome.
 * Runs on the SyncManager's own thread.
 */
public class SyncSingleMetadataTask extends SyncTask {

    private static final String FILES = "files";

    /**
     * Delay in ms before trying again when the tree is busy with another exclusive task.
     */
    private static final int BUSY_DELAY = 2000;

    private final LinkedList<MetadataRequest> requests = new LinkedList<MetadataRequest>();

    @Override
    public TaskType getType() {
        return TaskType.SYNC_SINGLE_METADATA;
    }

    public void addRequest(MetadataRequest request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    @Override
    public void runTask() throws Exception {
        SyncManager manager = SyncManager.getInstance();
        synchronized (requests) {
            if (requests.isEmpty()) {
                runComplete();
                return;
            }
        }
        if (!manager.canRunExclusiveTask(getType())) {
            manager.scheduleTask(getType(), BUSY_DELAY);
            return;
        }
        try {
            List<MetadataRequest> batch;
            synchronized (requests) {
                batch = new ArrayList<MetadataRequest>(requests);
                requests.clear();
            }
            Set<String> done = new HashSet<String>();
            for (int i = 0; i < batch.size(); i++) {
                MetadataRequest request = batch.get(i);
                try {
                    // the same refresh asked twice is made once
                    if (done.add(request.getType() + ":" + request.getFile().getId())) {
                        refresh(request);
                    }
                } catch (ServerOfflineException e) {
                    // kept for a later run
                    synchronized (requests) {
                        requests.addAll(0, batch.subList(i, batch.size()));
                    }
                    throw e;
                } catch (Exception e) {
                    log.error("Could not refresh " + request.getType() + " of " + request.getFile(), e);
                }
                Runnable handler = request.getUpdateHandler();
                if (handler != null) {
                    handler.run();
                }
            }
            runComplete();
        } finally {
            manager.resetExclusiveTask();
        }
    }

    private void refresh(MetadataRequest request) throws Exception {
        RemoteFile file = request.getFile().reload();
        if (file == null || !file.existsInDB() || file.getIsDeleted()) {
            return;
        }
        ServerAPI api = ServerAPI.getInstance();
        long fetchTime = System.currentTimeMillis();
        if (request.getType() == MetadataRequest.Type.CHILDREN) {
            Map<String, Object> listing = api.list(file, file.getLastFetched());
            if (listing != null) {
                applyToFile(file, listing);
                List<Map<String, Object>> children = APIHelper.getList(listing, FILES, null);
                if (children != null) {
                    file = file.reload();
                    if (file != null) {
                        file.processChildren(children);
                    }
                }
            }
        } else {
            Map<String, Object> info = api.getInfo(file, file.getLastFetched());
            if (info != null) {
                applyToFile(file, info);
            }
        }
        file = (file == null) ? null : file.reload();
        if (file != null) {
            file.setLastFetched(fetchTime);
            file.save();
        }
    }

    /**
     * The server's attributes, unless the file has local changes (those go up with the upload).
     */
    private void applyToFile(RemoteFile file, Map<String, Object> attributes) {
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            RemoteFile current = file.reload();
            if (current != null && !current.getIsLocalContentOrMetadataChanged()) {
                current.updateAttributesAndSave(attributes, true);
            }
        } finally {
            lock.release();
        }
    }
}
