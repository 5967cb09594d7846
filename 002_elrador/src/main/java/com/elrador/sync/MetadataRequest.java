package com.elrador.sync;

import com.elrador.file.RemoteFile;

/**
 * A request to refresh one file (SELF, through the server's info) or the children of one folder
 * (CHILDREN, through its list), with an optional handler run once the refresh is done.
 */
public class MetadataRequest {

    public static enum Type {
        SELF,
        CHILDREN
    }

    private final RemoteFile file;
    private final Type type;
    private Runnable updateHandler;

    public MetadataRequest(RemoteFile file, Type type) {
        this.file = file;
        this.type = type;
    }

    public RemoteFile getFile() {
        return file;
    }

    public Type getType() {
        return type;
    }

    public Runnable getUpdateHandler() {
        return updateHandler;
    }

    public void setUpdateHandler(Runnable updateHandler) {
        this.updateHandler = updateHandler;
    }
}
