/*
 * Holds one persisted node of the local server's file tree, a directory or file linked to its
 * parent by parentId. The root is marked by parentId -1, and top directories are the root's direct
 * children. Path, file and child lookups go through LocalServerFileService, and metadata and
 * thumbnails through LocalServerMetadataService. getInfo turns a node into the map sent to
 * clients, adding a directory's direct children. Getters marked @NoColumn are computed and not
 * mapped to database columns.
 */
package com.elrador.local.server;

import com.elrador.cache.FileCategory;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.os.Platform;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sf.persist.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents to the local file, file metadata and the digest of the file
 * contents.
 * 
 */
public class LocalServerFile extends IdentifiableDatabaseObject {

    protected static Log log = LogFactory.getLog(LocalServerFile.class);

    /**
     * Parent ID that marks the root; isRoot compares against it.
     */
    public static final long ROOT_PARENT_ID = -1;

    /**
     * Key under which getInfo stores the node ID.
     */
    public static String FILE_ID_KEY = "local_server_file_id";

    protected String name;

    protected long parentId;

    protected long lastModified;

    protected long size;

    protected String digest;

    protected boolean isDir;

    protected boolean writable;

    protected String tempFile;

    protected boolean isUpdating;

    protected long watchedAncestorId;

    /**
     * Resolved at construction; the package-level setter can replace it, which changes every path,
     * file, children and top-dir lookup this object makes.
     */
    private LocalServerFileService lsfService = LocalServerFileService.getInstance();

    void setLocalServerFileService(LocalServerFileService lsfService) {
        this.lsfService = lsfService;
    }

    public LocalServerFile() {
    }

    /**
     * Passes -2 as watchedAncestorId.
     */
    LocalServerFile(long parentId, String name) {
        this(parentId, name, -2L);
    }

    LocalServerFile(long parentId, String name, long watchedAncestorId) {
        this.parentId = parentId;
        this.name = name;
        this.watchedAncestorId = watchedAncestorId;
    }

    @Override
    public String toString() {
        return "[LocalServerFile]" +
               " id=" + getId() +
               ", parentId=" + parentId +
               ", name=" + name +
               ", isDir=" + isDir +
               ", size=" + size +
               ", digest=" + digest;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getWatchedAncestorId() {
        return watchedAncestorId;
    }

    public void setWatchedAncestorId(long watchedAncestorId) {
        this.watchedAncestorId = watchedAncestorId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public boolean isDir() {
        return isDir;
    }

    public boolean isFile() {
        return !isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public boolean getWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getTempFile() {
        return tempFile;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public boolean getIsUpdating() {
        return isUpdating;
    }

    public void setIsUpdating(boolean updating) {
        this.isUpdating = updating;
    }

    @NoColumn
    public LocalServerMetadata getMetadata() {
        // Passes this file and two true flags to the metadata service; isHDVideo casts the result
        // to video metadata.
        return LocalServerMetadataService.getInstance().getMetadata(this, true, true);
    }

    @NoColumn
    public RenderedImage getThumbnail(Dimensions requestedSize) throws IOException, TimeoutException {
        return LocalServerMetadataService.getInstance().getThumbnail(this, requestedSize);
    }

    /**
     * Gets the virtual path for this file
     * @return the virutal path
     */
    @NoColumn
    public String getPath() {
        return lsfService.getPath(this);
    }

    /**
     * Returns the actual disk path to this file
     * @return the disk path to this file
     */
    @NoColumn
    public String getPathOnDisk() {
        return lsfService.getPathOnDisk(this);
    }
    
    /**
     * Get the meta data for this {@link LocalServerFile}. When this object
     * represents a directory, also get the meta data of its direct children.
     * 
     * @return Map a map representing the object we expose to the client
     */
    public Map<String, Object> getInfo() {
        return getInfo(true);
    }

    /**
     * Times are stored in milliseconds and reported in whole seconds, so 5,999 ms becomes 5. Only
     * one level of children is expanded, since each child is rendered with expandChildren=false,
     * and children with the updating flag set are left out. A directory whose child list is null
     * or empty still gets an empty files list.
     */
    public Map<String, Object> getInfo(boolean expandChildren) {
        LinkedHashMap<String, Object> info = new LinkedHashMap<String, Object>();

        String serverId = LocalServer.getServerId();

        info.put("server_id", serverId);
        info.put(FILE_ID_KEY, getId());
        info.put("local_server_parent_id", parentId);
        info.put("content_last_mod", lastModified / 1000);
        info.put("local_modified", lastModified / 1000);
        info.put("writable", isWritable());
        info.put("movable", isMovable());
        info.put("deleted", false);
        info.put("icon_type", getIconType());

        if (isRoot()) {
            // The root's stored name is not sent; its name is built from the server ID instead.
            info.put("name", "_root_" + serverId);
        } else {
            info.put("name", name);
        }

        if (isDir) {
            info.put("type", "folder");

            if (isTopDir()) {
                info.put("is_top_dir", "true");
            }

            if (expandChildren) {
                List<Map<String, Object>> childInfo = new LinkedList<Map<String, Object>>();
                List<LocalServerFile> children = lsfService.findChildren(this, true, true);
                if (children != null && !children.isEmpty()) {
                    for (LocalServerFile child : children) {
                        if (!child.getIsUpdating()) {
                            childInfo.add(child.getInfo(false));
                        }
                    }
                }
                info.put("files", childInfo);
            }
        } else {
            info.put("type", "file");
            info.put("size", size);
            info.put("category", getFileType().getValue());
            // digest is left out of the map rather than sent as null when it is unset.
            if (digest != null) {
                info.put("digest", digest);
            }
        }

        return info;
    }

    /**
     * Gets the actual file on disk pointed to by this local server file
     */
    @NoColumn
    public File getFile() {
        return lsfService.getFile(this);
    }

    @NoColumn
    public FileCategory getFileType() {
        return FileCategory.detectCategory(name);
    }

    @NoColumn
    public boolean isHDVideo() {
        // Both dimensions must exceed the limits: 1920x1080 returns true, while exactly 1280x720
        // returns false.
        if (getFileType() != FileCategory.Video) {
            return false;
        }

        LocalServerVideoMetadata metadata = (LocalServerVideoMetadata) getMetadata();
        return metadata.getWidth() > 1280 && metadata.getHeight() > 720;
    }

    @NoColumn
    public String getIconType() {
        if (isDir) {
            return "folder";
        }

        // Media categories take precedence over the extension checks below; every other category
        // falls through to them.
        switch (getFileType()) {
            case Music:
                return "audio";
            case Video:
                return "video";
            case Photo:
                return "image";
        }

        // A name without a dot yields an empty extension and so the default icon; matching ignores
        // case, so Report.PDF gives pdf.
        String extension = StringUtils.substringAfterLast(name, ".").toLowerCase();
        if ("doc".equals(extension) || "docx".equals(extension)) {
            return "word";
        } else if ("pdf".equals(extension)) {
            return "pdf";
        } else if ("txt".equals(extension)) {
            return "text";
        } else if ("ppt".equals(extension) || "pptx".equals(extension)) {
            return "presentation";
        }

        return "default";
    }

    /**
     * The root is never writable, whatever its stored flag.
     */
    public boolean isWritable() {
        // On Windows, every non-root directory is reported as writable.
        return !isRoot() && (writable || (Platform.isWindows() && isDir()));
    }

    /**
     * Top dirs are not movable.
     */
    public boolean isMovable() {
        // Uses the stored writable flag, not isWritable, so a Windows directory reported as
        // writable is still not movable unless the flag is set.
        return !isRoot() && !isTopDir() && writable;
    }

    public boolean isRoot() {
        return parentId == ROOT_PARENT_ID;
    }

    public boolean isTopDir() {
        // Looks up the root through the service on every call; a node is a top directory when its
        // parent is that root.
        return parentId == lsfService.findRoot().getId();
    }

    @Override
    public synchronized boolean delete() {
        LocalServerMetadataService.getInstance().deleteAllMetadata(this);
        return super.delete();
    }
}
