package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.io.IOException;

import net.sf.persist.annotations.Table;

/**
 * Drops the local content of a file while keeping its entry (the file is streamed again when
 * read). Saved before it runs, so an interrupted deflate is run again at startup.
 */
@Table(name="TransactionalOperation")
public class DeflateOperation extends TransactionalOperation {

    /**
     * Key of the flag that skips the checks (on server, unchanged, not open, not watched).
     */
    public static String FORCE_FLAG = "force";

    public DeflateOperation() {
    }

    public DeflateOperation(long sourceFileId) {
        super(sourceFileId, Action.DEFLATE);
    }

    @Override
    public void doOperation() throws Exception {
        RemoteFile file = RemoteFile.getById(getSourceFileId());
        if (file == null) {
            log.info("File with id " + getSourceFileId() + " is gone, nothing to deflate");
            return;
        }
        if (file.getIsDir()) {
            // a folder has no content of its own to drop (the linked-folder switch walks folders too)
            return;
        }
        Object force = getProp(FORCE_FLAG);
        boolean noChecks = (force instanceof Boolean) && ((Boolean) force).booleanValue();
        if (!file.deflateCore(noChecks)) {
            throw new IOException("Could not deflate " + file);
        }
    }
}
