package com.elrador.file;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;

/**
 * The extended attributes that the file system sets on a file (xattrs, keys "fs.*"), kept
 * locally in one row per file and not sent to the server.
 */
public class NativeExtAttrs extends IdentifiableDatabaseObject {

    private long fileId;
    private byte[] extAttrInternal;
    private HashMap<String, Object> attributes;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public byte[] getExtAttrInternal() {
        return extAttrInternal;
    }

    @SuppressWarnings("unchecked")
    public void setExtAttrInternal(byte[] extAttrInternal) {
        this.extAttrInternal = extAttrInternal;
        Object map = extAttrInternal == null ? null : AppUtil.deserialize(extAttrInternal);
        attributes = (map instanceof Map) ? new HashMap<String, Object>((Map<String, Object>) map)
                : new HashMap<String, Object>();
    }

    private synchronized Map<String, Object> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<String, Object>();
        }
        return attributes;
    }

    @NoColumn
    public synchronized List<String> getKeys(String prefix) {
        List<String> keys = new ArrayList<String>();
        for (String key : getAttributes().keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @NoColumn
    public synchronized Object getAttribute(String key) {
        return getAttributes().get(key);
    }

    /**
     * A null value removes the attribute. Saved by save().
     */
    @NoColumn
    public synchronized void setAttribute(String key, Object value) {
        if (value == null) {
            getAttributes().remove(key);
        } else {
            getAttributes().put(key, value);
        }
        extAttrInternal = AppUtil.serialize(getAttributes());
    }

    public static NativeExtAttrs getByFileId(long fileId) {
        return read(NativeExtAttrs.class, SQL.GET_NATIVE_ATTR_BY_FILE_ID.prepared(),
                "Could not get native attributes", fileId);
    }

    /**
     * The row of the file, or a new unsaved one.
     */
    public static NativeExtAttrs findOrCreate(long fileId) {
        NativeExtAttrs attrs = getByFileId(fileId);
        if (attrs == null) {
            attrs = new NativeExtAttrs();
            attrs.setFileId(fileId);
        }
        return attrs;
    }

    /**
     * The attributes follow a file that was moved to a new entry.
     */
    public static void move(RemoteFile from, RemoteFile to) {
        DBServer.getInstance().executeUpdate(SQL.UPDATE_NATIVE_ATTRS.getQuery(),
                "Could not move native attributes", to.getId(), from.getId());
    }
}
