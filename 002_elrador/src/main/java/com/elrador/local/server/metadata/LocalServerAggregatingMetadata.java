/*
 * Extends file metadata with a persisted root flag and an unpersisted parent reference, and uses
 * that reference to report where the file's folder sits below it.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;

import java.util.Map;

import net.sf.persist.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;

public abstract class LocalServerAggregatingMetadata extends LocalServerMetadata {

    // "imposter" fields to track directory structure information
    // for aggregation
    private boolean isRoot = true;

    private LocalServerFile metadataParent = null;

    protected LocalServerAggregatingMetadata(FileCategory type) {
        super(type);
    }

    public boolean getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    @NoColumn
    public void setRelativePath(LocalServerFile metadataParent) {
        this.metadataParent = metadataParent;
    }

    @NoColumn
    public LocalServerFile getRelativePath() {
        return metadataParent;
    }

    /**
     * Takes the path of the file's parent after metadataParent's path and drops a leading slash.
     * Example: metadataParent /music and file /music/Artist/Album/song.mp3 give relative_path
     * Artist/Album. A file directly in /music gives an empty name, so no key is added.
     */
    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = super.getInfo();
        if (metadataParent != null) {
            LocalServerFileService lsfService = LocalServerFileService.getInstance();
            LocalServerFile lsf = lsfService.findById(getFileId(), false, false);
            String name = StringUtils.substringAfter(lsfService.findParent(lsf).getPath(), metadataParent.getPath());
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            if (!StringUtils.isEmpty(name)) {
                info.put("relative_path", name);
            }
        }
        return info;
    }
}
