/*
 * Stores a pending sync job as a database record, with a numeric type and a string-keyed data map.
 * The map is held in two forms: delayedDataInternal is the serialized byte form that gets
 * persisted, and delayedData is a deserialized copy built on demand and excluded from persistence.
 * Static helpers read a limited list of records of one type for a given id, count the records of a
 * type, and delete every record.
 */
package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelayedSyncInfo extends IdentifiableDatabaseObject {
    protected byte[] delayedDataInternal;

    /**
     * Cache of the deserialized map. It is filled by the setter or on the first getDelayedData
     * call.
     */
    protected Map<String, Object> delayedData;

    protected int type;

    protected static Log log = LogFactory.getLog(DelayedSyncInfo.class);

    public static enum DelayedType {
        FILE,
        CHUNK
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getDelayedDataInternal() {
        return delayedDataInternal;
    }

    @NoColumn
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDelayedData() {
        if (delayedData != null) {
            return delayedData;
        }
        // Deserializes the map only on the first read and keeps it, so later calls return the same
        // instance.
        delayedData = (Map<String, Object>) AppUtil.deserialize(delayedDataInternal);
        return delayedData;
    }

    public void setDelayedDataInternal(byte[] delayedData) {
        this.delayedDataInternal = delayedData;
    }

    public void setDelayedData(Map<String, Object> data) {
        if (data != null) {
            // data must be a HashMap, or this cast throws ClassCastException before any bytes are
            // written.
            delayedData = (HashMap<String, Object>) data;
            delayedDataInternal = AppUtil.serialize(data);
        } else {
            delayedData = null;
            this.delayedDataInternal = null;
        }
    }

    public DelayedSyncInfo() {
    }

    protected DelayedSyncInfo(DelayedType type, Map<String, Object> data) {
        setDelayedData(data);
        // Stores the enum ordinal, so CHUNK is saved as 1; reordering the DelayedType constants
        // would change what stored rows mean.
        setType(type.ordinal());
    }

    public static List<DelayedSyncInfo> getDelayedInfoToApply(DelayedType type,
            int limit, long id) {
        // The arguments bind in the order type ordinal, id, limit, which must match the
        // placeholders of the prepared query.
        return readList(DelayedSyncInfo.class, SQL.GET_DELAYED_INFO_TO_APPLY.prepared(),
                "could not get info to sync", type.ordinal(), id, limit);
    }

    public static void deleteAll() {
        DBServer.getInstance().executeUpdate(SQL.DELETE_ALL_FROM_DELAYED_INFO.getQuery(),
                "Error deleting file info");
    }

    public static long getCount(DelayedType type) {
        return DBServer.getInstance().read(Long.class, SQL.GET_DELAYED_INFO_COUNT.prepared(),
                "count not get count of files to apply", type.ordinal());
    }
}
