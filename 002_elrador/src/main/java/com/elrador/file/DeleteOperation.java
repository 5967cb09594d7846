package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.io.IOException;

import net.sf.persist.annotations.Table;

/**
 * A delete of a file or folder by the user. It is saved before it runs, so an interrupted delete
 * is run again at startup. The file becomes a tombstone that the upload task sends to the server.
 */
@Table(name="TransactionalOperation")
public class DeleteOperation extends TransactionalOperation {

    /**
     * Key of the flag telling that the file is already gone from the disk (deleted through the
     * file system or the folder watcher).
     */
    public static String FROM_FW = "fw";

    public DeleteOperation() {
    }

    public DeleteOperation(long sourceFileId) {
        super(sourceFileId, Action.DELETE);
    }

    @Override
    public void doOperation() throws Exception {
        RemoteFile file = RemoteFile.getById(getSourceFileId());
        if (file == null) {
            log.info("File with id " + getSourceFileId() + " is already gone, nothing to delete");
            return;
        }
        Object fromFw = getProp(FROM_FW);
        boolean alreadyDeletedInFs = (fromFw instanceof Boolean) && ((Boolean) fromFw).booleanValue();
        if (!file.deleteServer(alreadyDeletedInFs, false)) {
            throw new IOException("Could not delete " + file);
        }
        // deleteServer only marks the tombstone; it is kept for the upload task once saved
        file.save();
    }
}
