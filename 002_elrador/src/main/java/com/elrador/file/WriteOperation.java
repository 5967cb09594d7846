package com.elrador.file;

import com.elrador.filesystem.FileLock;
import com.elrador.transactions.TransactionalOperation;

import net.sf.persist.annotations.Table;

/**
 * Marks a file as being written. The row is saved when writing starts and removed when it ends;
 * one left over from a crash is run at startup, which takes the content as it is on disk as a
 * local change, so it gets uploaded.
 */
@Table(name="TransactionalOperation")
public class WriteOperation extends TransactionalOperation {

    public WriteOperation() {
    }

    public WriteOperation(long sourceFileId) {
        super(sourceFileId, Action.WRITE);
    }

    @Override
    public void doOperation() throws Exception {
        RemoteFile file = RemoteFile.getById(getSourceFileId());
        if (file == null || file.getIsDir()) {
            return;
        }
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            file = file.reload();
            if (file == null || file.getIsDeleted()) {
                return;
            }
            log.info("Finishing interrupted write of " + file);
            file.refreshLocalSize();
            file.closeContent();
            file.save();
        } finally {
            lock.release();
        }
    }

    /**
     * Finishes the writes that were cut off by the last exit.
     */
    public static void performStartupOps() {
        performStartupOps(WriteOperation.class, Action.WRITE,
                "On re-running transaction during startup for writes");
    }
}
