package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;

import java.util.List;

/**
 * The single row that tells how far the client has followed the server's change feed: the stamp
 * (as the server gave it) of the last complete metadata sync. 0 means nothing was synced yet.
 */
public class SyncInfo extends IdentifiableDatabaseObject {

    private static final String GET_SYNC_INFO = "SELECT * FROM SyncInfo ORDER BY id";

    private long lastSynced;
    private long lastSyncedActivities;

    /**
     * The stored row, or a new unsaved one (stamp 0) if there is none.
     */
    public static synchronized SyncInfo getInstance() {
        List<SyncInfo> rows = DBServer.getInstance().readList(SyncInfo.class, GET_SYNC_INFO,
                "Could not read sync info");
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0);
        }
        return new SyncInfo();
    }

    /**
     * True while no metadata sync has completed yet.
     */
    public boolean firstSync() {
        return lastSynced == 0;
    }

    public long getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(long lastSynced) {
        this.lastSynced = lastSynced;
    }

    public long getLastSyncedActivities() {
        return lastSyncedActivities;
    }

    public void setLastSyncedActivities(long lastSyncedActivities) {
        this.lastSyncedActivities = lastSyncedActivities;
    }
}
