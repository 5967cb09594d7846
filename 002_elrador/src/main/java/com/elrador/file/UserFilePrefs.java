package com.elrador.file;

import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;

/**
 * Per-file settings of the user, keyed by the file id: whether it is kept synced and the local
 * path of a symlink made to it.
 */
public class UserFilePrefs extends DBOps {

    private long fileId;
    private boolean keepSynced;
    private String symlinkPath;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public boolean getKeepSynced() {
        return keepSynced;
    }

    public void setKeepSynced(boolean keepSynced) {
        this.keepSynced = keepSynced;
    }

    public String getSymlinkPath() {
        return symlinkPath;
    }

    public void setSymlinkPath(String symlinkPath) {
        this.symlinkPath = symlinkPath;
    }

    public static UserFilePrefs getUserFilePrefs(long fileId) {
        return read(UserFilePrefs.class, SQL.GET_USER_FILE_PREFS_BY_ID.prepared(),
                "Could not get user file prefs", fileId);
    }

    public static UserFilePrefs getUserFilePrefsBySymlink(String symlinkPath) {
        return read(UserFilePrefs.class, SQL.GET_SYMLINK.prepared(),
                "Could not get user file prefs by symlink", symlinkPath);
    }

    /**
     * Removes the settings of a file (when the file leaves the database).
     */
    public static boolean delete(long fileId) {
        return DBServer.getInstance().executeUpdate("DELETE FROM UserFilePrefs WHERE fileId = ?",
                "Could not delete user file prefs", fileId);
    }
}
