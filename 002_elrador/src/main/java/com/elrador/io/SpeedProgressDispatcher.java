package com.elrador.io;

import com.elrador.file.RemoteFile;

/**
 * A ProgressDispatcher whose progress also feeds the transfer speed that SpeedManager reports.
 */
public class SpeedProgressDispatcher extends ProgressDispatcher {

    private final boolean download;

    /**
     * The last reported position and the file it belonged to, to count only the bytes moved since.
     */
    private long lastPosition = -1;
    private RemoteFile lastFile;

    public SpeedProgressDispatcher(boolean download) {
        this.download = download;
    }

    @Override
    public void dispatchProgress(long current, long total) {
        countBytes(startSize + current);
        super.dispatchProgress(current, total);
    }

    @Override
    public void dispatchComplete() {
        synchronized (this) {
            lastPosition = -1;
            lastFile = null;
        }
        super.dispatchComplete();
    }

    private synchronized void countBytes(long position) {
        RemoteFile file = getCurrentFile();
        // A new file, or a position behind the last one (a restart), starts a new count.
        if (lastPosition >= 0 && position > lastPosition && file != null && file.equals(lastFile)) {
            SpeedManager.addBytes(download, position - lastPosition);
        }
        lastPosition = position;
        lastFile = file;
    }
}
