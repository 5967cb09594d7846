package com.elrador.io;

import com.elrador.file.RemoteFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the progress of the current file to its listeners. The reported value is startSize plus
 * the value given to dispatchProgress, so a transfer resumed at an offset continues from there.
 * Updates are sent at most once per progress frequency, except the one that reaches the total.
 */
public class ProgressDispatcher {

    private static Log log = LogFactory.getLog(ProgressDispatcher.class);

    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

    private volatile RemoteFile currentFile;

    protected long startSize;

    private long progressFrequency;

    private long lastDispatch;

    public void addProgressListener(ProgressListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    public RemoteFile getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(RemoteFile file) {
        RemoteFile old = currentFile;
        currentFile = file;
        if (file != null && !file.equals(old)) {
            // a new file always gets its first update
            lastDispatch = 0;
            for (ProgressListener listener : listeners) {
                try {
                    listener.currentFileChanged(file);
                } catch (RuntimeException e) {
                    log.error("Progress listener failed", e);
                }
            }
        }
    }

    public long getStartSize() {
        return startSize;
    }

    public void setStartSize(long startSize) {
        this.startSize = startSize;
    }

    /**
     * @param frequency the least time in ms between two progress updates
     */
    public void setProgressFrequency(long frequency) {
        this.progressFrequency = frequency;
    }

    public void dispatchProgress(long current, long total) {
        long completed = startSize + current;
        long now = System.currentTimeMillis();
        if (completed < total && progressFrequency > 0 && now - lastDispatch < progressFrequency) {
            return;
        }
        lastDispatch = now;
        RemoteFile file = currentFile;
        for (ProgressListener listener : listeners) {
            try {
                listener.progressUpdate(file, completed, total);
            } catch (RuntimeException e) {
                log.error("Progress listener failed", e);
            }
        }
    }

    public void dispatchComplete() {
        lastDispatch = 0;
        RemoteFile file = currentFile;
        for (ProgressListener listener : listeners) {
            try {
                listener.progressComplete(file);
            } catch (RuntimeException e) {
                log.error("Progress listener failed", e);
            }
        }
    }
}
