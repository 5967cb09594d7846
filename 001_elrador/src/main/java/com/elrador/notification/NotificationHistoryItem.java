/*
 * Stores notification history entries in the database through the DBOps base class and the shared
 * DBServer. Static queries read the newest entries, trim old Activity entries and mark every entry
 * viewed. The create factory looks up an existing row by remote id and updates it, or builds and
 * inserts a new item when none is found. Each item's callback is held as a Java-serialized byte
 * array via getCallback and setCallback, so the callback object must be Serializable and its class
 * loadable when rows are read back.
 */
package com.elrador.notification;

import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.ui.ZumoUI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationHistoryItem extends DBOps {
    Log log = LogFactory.getLog(NotificationHistoryItem.class);
    
    /**
     * Caps the rows getHistoryItems returns and is the OFFSET used to find the trimming cutoff in
     * removeOldItems.
     */
    private static final int itemLimit = 100;
    protected String id;
    protected long creationTime;
    protected int type;
    protected NotificationCallback callback;
    protected boolean viewed;
    protected String remoteId;

    /**
     * Set only by create(): true when a fresh row was inserted, false when an existing row with
     * the same remote id was reused.
     */
    protected boolean newRecord;
    
    public NotificationHistoryItem() {
        dbStatus = DB_STATUS.DB_UPDATE;
    }
    
    public static List<NotificationHistoryItem> getHistoryItems() {
        String query = "SELECT * FROM NotificationHistoryItem ORDER BY creationTime DESC LIMIT ?";
        return DBServer.getInstance().readList(NotificationHistoryItem.class, query,
                                               "Could not get notification history items",
                                               itemLimit);
    }

    public static void removeOldItems() {
        // OFFSET itemLimit with LIMIT 1 picks the 101st newest Activity row. With 150 Activity
        // rows, that row is the cutoff and the 49 older ones are deleted; the cutoff survives
        // because the delete uses a strict less-than. Rows of other types are never touched.
        NotificationHistoryItem cutoffItem = DBServer.getInstance().read(NotificationHistoryItem.class,
                                                                "SELECT * FROM NotificationHistoryItem WHERE type = ? ORDER BY creationTime DESC LIMIT 1 OFFSET ?",
                                                                "Could not find cutoff item",
                                                                NotificationCallback.CallbackType.Activity.getValue(),
                                                                NotificationHistoryItem.itemLimit);
        // A null cutoff means no row was found at that offset, so nothing is deleted.
        if (cutoffItem != null) {
            DBServer.getInstance().executeUpdate("delete from NotificationHistoryItem where type = ? AND creationTime < ?",
                                                 "error deleting notification history item",
                                                 NotificationCallback.CallbackType.Activity.getValue(),
                                                 cutoffItem.creationTime);
        }
    }

    public static void setAllViewed() {
        DBServer.getInstance().executeUpdate("UPDATE NotificationHistoryItem SET viewed = true WHERE viewed = false",
                                             "error updating notifiction history item");
        
        // Clears the tray indicator once every row has been marked viewed.
        ZumoUI.getInstance().getTray().setNotification(false);
    }


    public static List<NotificationHistoryItem> getUnviewedEvents() {
        return DBServer.getInstance().readList(NotificationHistoryItem.class, SQL.GET_NEW_NOTIFICATIONS.prepared(), "Error getting new notifications");
    }

    public static boolean hasUnviewedEvents() {
        // Loads the full list of unviewed rows only to test whether it is empty.
        return getUnviewedEvents().size() > 0 ? true : false;
    }

    public static NotificationHistoryItem create(long creationTime, NotificationCallback callback,
                                                 boolean viewed, String remoteId) {
        NotificationHistoryItem item = null;
        
        // A null remote id skips the lookup, so a new row is always created.
        if (remoteId != null) {
            item = DBServer.getInstance().read(NotificationHistoryItem.class, SQL.GET_NOTIFICATION_BY_REMOTE_ID.prepared(),
                    "Error getting notification by remote id", remoteId);
        } 

        if (item == null) {
            item = new NotificationHistoryItem(creationTime, callback, viewed, remoteId);
            item.newRecord = true;
            item.save();
        }
        else {
            // On reuse only creationTime and callback are replaced; viewed, remoteId and type keep
            // their stored values even if the new callback has a different type.
            item.setCreationTime(creationTime);
            item.callback = callback;
            item.newRecord = false;
            item.save();
        }
        
        return item;
    }

    public NotificationHistoryItem(long creationTime, NotificationCallback callback, boolean viewed, String remoteId) {
        this.dbStatus = DB_STATUS.DB_INSERT;
        this.creationTime = creationTime;
        this.callback = callback;
        // The type column comes from the callback, so callback must not be null here.
        this.type = callback.getCallbackType().getValue();
        this.viewed = viewed;
        this.remoteId = remoteId;

        save();
        // The first save() runs with DB_INSERT; after it, dbStatus is switched so any later save()
        // on this object runs with DB_UPDATE.
        dbStatus = DB_STATUS.DB_UPDATE;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public boolean getViewed() {
        return this.viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getRemoteId() {
        return this.remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public boolean isNew() {
        return this.newRecord;
    }
    
    /**
     * Deserialize a callback from a byte array.
     * @param - Serialized callback
     */
    public void setCallback(byte[] flattenedCallback)
    {
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(flattenedCallback);
            ObjectInputStream in = new ObjectInputStream(bis);
            callback = (NotificationCallback) in.readObject();
        }
        catch (IOException e)
        {
            // On failure the error is logged and the current callback is left unchanged.
            log.error("Error while deserializing callback from byte array.", e);
        }
        catch (ClassNotFoundException e)
        {
            log.error("Error while deserializing callback from byte array.", e);
        }
    }

    /**
     * Serialize a callback to a byte array that can be persisted to the database
     * @return - Serialized callback
     */
    public byte[] getCallback()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(callback);
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            // Returns null when serialization fails, for example when the callback is not
            // Serializable.
            log.error("Error while serializing callback to byte array.", e);
        }

        return null;
    }

    public NotificationCallback getNotificationCallback() {
        // Never returns null; a missing callback becomes a NullCallback so callers can use the
        // result without a null check.
        return callback == null ? new NullCallback() : callback;
    }
}
