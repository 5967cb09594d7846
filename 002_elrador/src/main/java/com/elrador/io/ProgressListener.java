package com.elrador.io;

import com.elrador.file.RemoteFile;

/**
 * Receives the progress of a transfer from a ProgressDispatcher.
 */
public interface ProgressListener {

    /**
     * @param file the file being transferred
     * @param completed bytes done, counted from the start of the file
     * @param total bytes of the whole transfer
     */
    void progressUpdate(RemoteFile file, long completed, long total);

    void progressComplete(RemoteFile file);

    /**
     * Called when the dispatcher moves on to another file.
     */
    default void currentFileChanged(RemoteFile file) {
    }
}
