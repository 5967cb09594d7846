package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Frees local space by deflating cached files (dropping their content, which is streamed again
 * when read). Files set to be dropped (a negative sync priority: "never keep" or unpinned by
 * desyncTree) go first; then, when the cache may be deflated at all, the files of automatic
 * priority that were not used lately, oldest first. Pinned files (positive priority), files with
 * local changes, open files and linked folders are kept.
 */
public class SyncDeflateTask extends SyncTask {

    private static final int PAGE_SIZE = 50;

    @Override
    public TaskType getType() {
        return TaskType.DEFLATE;
    }

    @Override
    public void runTask() throws Exception {
        int deflated = deflateAll(true);
        if (CacheSettings.getAllowDeflate()) {
            deflated += deflateAll(false);
        }
        if (deflated > 0) {
            log.info("Deflated " + deflated + " files");
        }
        runComplete();
    }

    /**
     * Deflates page after page until a page brings nothing new.
     */
    private int deflateAll(boolean marked) {
        Set<Long> tried = new HashSet<Long>();
        int deflated = 0;
        boolean progress = true;
        while (progress && !Application.getInstance().isShuttingDown()) {
            progress = false;
            List<RemoteFile> files = marked ? RemoteFile.getFilesToDeflate(PAGE_SIZE)
                    : RemoteFile.getStaleInCache(PAGE_SIZE);
            if (files == null) {
                break;
            }
            for (RemoteFile file : files) {
                if (!tried.add(file.getId())) {
                    continue;
                }
                progress = true;
                if (deflate(file)) {
                    deflated++;
                }
            }
        }
        return deflated;
    }

    private boolean deflate(RemoteFile file) {
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            RemoteFile current = file.reload();
            if (current == null) {
                return false;
            }
            return current.deflate(false);
        } catch (Exception e) {
            log.error("Could not deflate " + file, e);
            return false;
        } finally {
            lock.release();
        }
    }
}
