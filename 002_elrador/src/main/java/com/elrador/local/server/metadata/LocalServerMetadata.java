/*
 * Base persisted metadata record for one LocalServerFile. It holds the file id, the modification
 * time and size recorded when the metadata was built, a dirty flag and a fixed category.
 * FiletypeHandler.shouldHandle compares these values with the file to decide whether to reprocess
 * it. getInfo turns the record into an ordered key/value map and substitutes a stub marked deleted
 * when the file can no longer be found.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.db.TimestampedDatabaseObject;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sf.persist.annotations.NoColumn;

public abstract class LocalServerMetadata extends TimestampedDatabaseObject {

    // Trick to assure that created objects will never match null
    private long lsfID = -2;

    /**
     * When this is smaller than the file's current modification time, shouldHandle treats the
     * metadata as outdated.
     */
    private long lastFileModified = 0;

    /**
     * Any difference from the file's current size makes shouldHandle reprocess the file.
     */
    private long fileSize = 0;

    // TODO: try to get rid of dirty bit
    private boolean dirty = false;

    /**
     * Set once by the constructor and used by equals and hashCode.
     */
    private FileCategory category = FileCategory.Other;

    private LocalServerFileService lsfService = LocalServerFileService.getInstance();

    protected LocalServerMetadata(FileCategory category) {
        this.category = category;
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void wasRefreshedFromDisk() { }

    public long getFileId() {
        return lsfID;
    }

    public void setFileId(long lsfID) {
        this.lsfID = lsfID;
    }

    public long getLastFileModified() {
        return lastFileModified;
    }

    public void setLastFileModified(long lastFileModified) {
        this.lastFileModified = lastFileModified;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    @NoColumn
    public FileCategory getCategory() {
        return category;
    }


    @NoColumn
    public RenderedImage getThumbnail(Dimensions size)
        throws IOException, TimeoutException {

        return LocalServerMetadataService.getInstance().getThumbnail(this, size);
    }


    /**
     * Looks the file up by id on each call and shows n/a when it is gone; the database id is shown
     * only once the record has been saved.
     */
    @Override
    public String toString() {
        LocalServerFile lsf = lsfService.findById(getFileId(), false, false);
        String fileName = "n/a";
        if (lsf != null) {
            fileName = lsf.getName();
        }
        String s = "[Local Server " + getCategory() + " Metadata]";
        if(!isNewEntry()) {
            s += " ID=" + getId();
        }
        s += " LSF=" + fileName;
        return s;
    }

    /**
     * Insertion order is kept, so the keys come out as id, file_info, last_modified.
     */
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", getId());
        LocalServerFile lsf = lsfService.findById(lsfID, false, false);
        // lsf should exist unless it's been deleted
        if (lsf != null) {
            info.put("file_info", lsf.getInfo(false));
        } else {
            // The stub keeps the server and file ids so the removed file can still be identified.
            Map<String, Object> stubInfo = new LinkedHashMap<String, Object>();
            stubInfo.put("server_id", LocalServer.getServerId());
            stubInfo.put(LocalServerFile.FILE_ID_KEY, lsfID);
            stubInfo.put("deleted", true);
            info.put("file_info", stubInfo);
        }
        info.put("last_modified", getLastModified());
        return info;
    }

    /**
     * Requires superclass equality first, then the same category; for objects that are not
     * metadata, the superclass result stands.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        LocalServerMetadata meta = null;
        if (obj instanceof LocalServerMetadata) {
            meta = (LocalServerMetadata) obj;
            // LocalServerFile doesn't capture file category
            return this.getCategory() == meta.getCategory();
        }
        return super.equals(obj);
    }

    /**
     * Combines the superclass hash with the category, matching the extra check in equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + super.hashCode();
        hash = 71 * hash + (this.getCategory() != null ? this.getCategory().hashCode() : 0);
        return hash;
    }

}
