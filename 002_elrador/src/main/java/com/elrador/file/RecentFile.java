package com.elrador.file;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;

import java.util.List;

import net.sf.persist.annotations.NoColumn;

/**
 * A file that changed lately (locally or on the server), for the tray's recent files menu. One row
 * per file, stamped with the time of its last change.
 */
public class RecentFile extends IdentifiableDatabaseObject {

    private long fileId;
    private long lastModified;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The file, or null if it is gone or deleted.
     */
    @NoColumn
    public RemoteFile getRemoteFile() {
        RemoteFile file = RemoteFile.getById(fileId);
        if (file == null || file.getIsDeleted()) {
            return null;
        }
        return file;
    }

    /**
     * Records that the file changed now.
     */
    public static void updateRecentlyChanged(RemoteFile file) {
        if (file == null || !file.existsInDB()) {
            return;
        }
        RecentFile recent = read(RecentFile.class, SQL.GET_RECENT_FILE_BY_FILE_ID.prepared(),
                "Could not get recent file", file.getId());
        if (recent == null) {
            recent = new RecentFile();
            recent.setFileId(file.getId());
        }
        recent.setLastModified(System.currentTimeMillis());
        recent.save();
        SystemTray tray = ZumoUI.getInstance().getTray();
        if (tray != null) {
            tray.requestRecentMenuRefresh();
        }
    }

    /**
     * The most recently changed files, newest first.
     */
    public static List<RecentFile> getRecentlyChanged(int limit) {
        return readList(RecentFile.class, SQL.GET_RECENT_FILE_BY_UPDATE_TIME.prepared(),
                "Could not get recently changed files", limit);
    }
}
