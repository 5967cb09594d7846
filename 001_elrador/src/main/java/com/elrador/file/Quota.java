/*
 * Keeps the account's storage and sharing limits as one database row, cached in a static field,
 * and answers checks on file size, shared-folder count and space left. getQuota reads the row once
 * and keeps it until resetCache; if no row exists it builds an insert-status default sized from
 * the configured disk quota. setQuotaData copies the server's quota map through the setters and
 * saves. setStorageLimit flags a change to an already positive limit, and save turns that flag
 * into a notification. showUpsellWhenNecessary sends up to two notices per Quota instance, and
 * addStatusItem adds one tray item per session.
 */
package com.elrador.file;

import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.SystemTray;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.Map;

import net.sf.persist.annotations.Column;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Quota extends DBOps {
    
    protected static I18n i18n = I18nFactory.getI18n(Quota.class, "com.elrador.i18n.Messages");

    /**
     * Marks localSpaceUsed as not computed; the constructor and expireLocalSpaceUsedCache reset it
     * to this value.
     */
    public final static long LOCAL_SPACE_USED_EXPIRED = -1;
    /**
     * 150*1024*1024 = 157,286,400 bytes; showUpsellWhenNecessary stays silent while at least this
     * much storage is left.
     */
    public final static long LOW_SPACE = 150*1024*1024;
    /**
     * Evaluated left to right: 100*1024*1024 = 104,857,600 still fits in int, then *1024L widens
     * to long, giving 107,374,182,400.
     */
    public final static long DEFAULT_LIMIT = 100*1024*1024*1024L;

    protected int id;
    protected long storageLimit;
    protected long storageLeft;
    protected int maxSharedFolders;
    protected int sharedFolders;
    /**
     * Zero means no limit here, as in allowFileSize.
     */
    protected int maxFileSize;
    protected int activityTracking;
    protected boolean useSSL;
    protected long localSpaceUsed;

    /**
     * Set by setStorageLimit and consumed and cleared by save.
     */
    private boolean storageChanged;
    /**
     * Both hold System.currentTimeMillis() of the last notice, or 0 if none has been shown yet.
     */
    protected long lowSpaceNotificationShown;
    protected long noSpaceNotificationShown;
    
    /**
     * Static, so it survives resetCache and new Quota objects and limits the tray item to one per
     * session.
     */
    protected static boolean upgradeItemAdded = false;
    
    private static Log log = LogFactory.getLog(Quota.class);
    private static Quota instance;


    /**
     * The next getQuota call reads the row from the database again.
     */
    public static void resetCache() {
        instance = null;
    }
    
    public static Quota getQuota() {
        if (instance == null) {
            instance =
                DBServer.getInstance().read(Quota.class, SQL.GET_QUOTA.getQuery(),
                        "Could not get quota");
            if (instance == null) {
                // Fallback when no row exists: zero limits mean unlimited shared folders and file
                // size, and the insert status makes the first save create the row.
                instance = new Quota(0, 0, 0, 0, true);
            }
        }
        return instance;
    }
    
    /**
     * Every key must be present with a Long value, or Boolean for use_ssl. A missing numeric key
     * makes intValue or unboxing throw NullPointerException after earlier setters have already
     * run.
     */
    public static void setQuotaData(Map<String, Object> quotaData) {
        if (quotaData == null) {
            return;
        }

        Quota quota = Quota.getQuota();
        quota.setStorageLimit((Long) quotaData.get("storage_limit"));
        quota.setStorageLeft((Long) quotaData.get("storage_left"));
        quota.setMaxSharedFolders(((Long) quotaData.get("max_shared_folders")).intValue());
        quota.setSharedFolders(((Long) quotaData.get("shared_folders")).intValue());
        quota.setMaxFileSize(((Long) quotaData.get("max_file_size")).intValue());
        quota.setActivityTracking(((Long) quotaData.get("activity_tracking")).intValue());
        quota.setUseSSL((Boolean) quotaData.get("use_ssl"));
        // save() passes showInfo true, so a changed storage limit from the server is announced.
        quota.save();
    }

    public static void updateQuota() throws RemoteServerException {
        Quota.setQuotaData(ServerAPI.getInstance().getQuota());
    }

    public static boolean allowFileSize(long size) {
        Quota quota = getQuota();
        // Example: with a limit of 1,048,576, a size of 1,048,576 passes and 1,048,577 fails; with
        // a limit of 0, any size passes.
        if (quota.getMaxFileSize() == 0) {
            return true;
        }
        return size <= quota.getMaxFileSize();
    }

    public static boolean canAddSharedFolder() {
        Quota quota = getQuota();
        if (quota.getMaxSharedFolders() == 0) {
            // zero means no limit
            return true;
        }
        // Example: with a max of 5, a count of 4 allows one more and a count of 5 does not.
        return (quota.getSharedFolders() < quota.getMaxSharedFolders());
    }

    public static boolean hasSpaceLeft() {
        // Strictly positive: zero or a negative value counts as full.
        return (getQuota().getStorageLeft() > 0);
    }

    public static void addSharedFolder() {
        Quota quota = getQuota();
        quota.setSharedFolders(quota.getSharedFolders()+1);
        quota.save();
    }

    public static void removeSharedFolder() {
        Quota quota = getQuota();
        quota.setSharedFolders(quota.getSharedFolders()-1);
        quota.save();
    }

    /**
     * Objects built this way save as updates; the protected constructor switches to insert.
     */
    public Quota() {
        this.dbStatus = DB_STATUS.DB_UPDATE;

        this.localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;

        this.lowSpaceNotificationShown = 0;
        this.noSpaceNotificationShown = 0;

        this.storageChanged = false;
    }

    protected Quota(int maxSharedFolders,
                 int sharedFolders,
                 int maxFileSize,
                 int activityTracking,
                 boolean useSSL) {
        
        this();

        this.dbStatus = DB_STATUS.DB_INSERT;

        setMaxSharedFolders(maxSharedFolders);
        setSharedFolders(sharedFolders);
        setMaxFileSize(maxFileSize);
        setActivityTracking(activityTracking);
        setUseSSL(useSSL);

        // At creation, storage == storage left
        setStorageLimit(MiscSettings.getDiskQuota());
        setStorageLeft(MiscSettings.getDiskQuota());

        // storageLimit starts at 0 here, so the setter never flags the first assignment; the
        // explicit reset keeps a new row from announcing an update on its first save.
        this.storageChanged = false;
    }

    public void setId(int id) {
        this.id = id;
    }

    public @Column(autoGenerated=true) int getId() {
        return this.id;
    }

    /**
     * Once flagged, the change stays flagged until save clears it, even if later calls restore the
     * old value. Example: 5 GB to 10 GB flags; 0 to 5 GB does not.
     */
    public void setStorageLimit(long storage) {

        if (!storageChanged) {
            storageChanged = (this.storageLimit != storage) && this.storageLimit > 0;
            if (storageChanged) {
                log.info("Changing storage limit from: "+this.storageLimit+", to: "+storage);
            }
        }

        this.storageLimit = storage;
    }

    public long getStorageLimit() {
        return this.storageLimit;
    }

    public void setStorageLeft(long storageLeft) {
        if (this.storageLeft != storageLeft) {
            log.info("Changing storage left from: "+this.storageLeft+", to: "+storageLeft);
        }
        this.storageLeft = storageLeft;
    }

    public long getStorageLeft() {
        return this.storageLeft;
    }

    /**
     * Subtracts the locally cached content size from the server's remaining storage, so the result
     * can be negative.
     */
    public long getStorageLeftLocal() {
        return (this.storageLeft-RemoteFile.getCacheSizeLocal());
    }

    public void setMaxSharedFolders(int maxSharedFolders) {
        this.maxSharedFolders = maxSharedFolders;
    }

    public int getMaxSharedFolders() {
        return this.maxSharedFolders;
    }

    public void setSharedFolders(int sharedFolders) {
        this.sharedFolders = sharedFolders;
    }

    public int getSharedFolders() {
        return this.sharedFolders;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int getMaxFileSize() {
        return this.maxFileSize;
    }

    public void setActivityTracking(int activityTracking) {
        this.activityTracking = activityTracking;
    }

    public int getActivityTracking() {
        return this.activityTracking;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean getUseSSL() {

        // Debug mode forces SSL off whatever value the server sent.
        if (AppSettings.isDebugMode()) {
            return false;
        }

        return this.useSSL;
    }

    /**
     *  Either return the remote or locally calculated disk usage
     */
    public long getStorageUsed(boolean local) {
        // Example: limit 10,000 and left 4,000 give 6,000 used. With 500 in the local cache, local
        // left is 3,500 and used is 6,500.
        return getStorageLimit() - (local ? getStorageLeftLocal() : getStorageLeft());
    }

    /**
     * @see #save(boolean)
     */
    public boolean save() {
        return save(true);
    }

    /**
     *  Save the settings and, if the storage limit changed, show quota information.
     *
     * @param showInfo whether quota information should be shown to the user
     */
    public boolean save(boolean showInfo) {
        // The flag is cleared even when showInfo is false, so a suppressed change is never
        // announced later.
        if (storageChanged && showInfo) {
            showQuotaInformation(i18n.tr("Storage updated on {0}", GeneralConfig.getBrandName()));
        }
        this.storageChanged = false;

        return super.save();
    }

    public void expireLocalSpaceUsedCache() {
        this.localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;
    }

    /**
     *  Show up sell only when necessary: at most once for low space and once for no space.
     */
    public void showUpsellWhenNecessary() {
        if (lowSpaceNotificationShown > 0 && noSpaceNotificationShown > 0)
            return;

        // Example: with 200 MiB left, nothing is shown.
        if (getStorageLeft() >= LOW_SPACE)
            return;

        String title = i18n.tr("Upgrade {0}", GeneralConfig.getBrandName());
        // This out-of-space text is the default; the next branch replaces it while some storage
        // remains.
        String message = i18n.tr("Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.", GeneralConfig.getBrandName());
        if (hasSpaceLeft()) {
            message =
                i18n.tr(
                    "You are almost out of space on {0} ({1} left). Click here to upgrade your storage.",
                    GeneralConfig.getBrandName(),
                    UIHelper.readableBytes(getStorageLeft()));
        }

        // Each case notifies only once. Example: at 100 MiB left the low-space notice is sent and
        // stamped; when storage later reaches 0, the no-space notice is still sent once because
        // its own stamp is 0.
        if ((hasSpaceLeft() && lowSpaceNotificationShown == 0) ||
            (!hasSpaceLeft() && noSpaceNotificationShown == 0)) {

            addStatusItem();

            OpenWebPageCallback callback = new OpenWebPageCallback();
            callback.setLaunchUrl(URLHelper.getPageWithLogin("/settings/billing?source=c_notification"));
            NotificationManager.notifyUser(title, message, callback);

            if (hasSpaceLeft()) {
                lowSpaceNotificationShown = System.currentTimeMillis();
            } else {
                noSpaceNotificationShown = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Runs the tray change through ZumoUI.syncExec and sets the static flag after that call
     * returns.
     */
    protected void addStatusItem() {
        if (upgradeItemAdded) {
            // At most one upgrade item per session
            return;
        }
        ZumoUI.syncExec(new SafeRunnable() {
            public void safeRun() {

                SafeRunnable billingAction =
                    new SafeRunnable() {
                        public void safeRun() {
                            URLHelper.launchPageWithLogin("/settings/billing?source=c_menu");
                        }
                    };

                ZumoUI.getInstance().getTray()
                                    .addItem(SystemTray.MenuItemType.Upgrade,
                                             i18n.tr("Upgrade {0}", GeneralConfig.getBrandName()),
                                             null,
                                             billingAction,
                                             0);
                ZumoUI.getInstance().getTray().addSeparator(1);

            }
        });
        upgradeItemAdded = true;
    }

    /**
     * The body reports remaining and total storage, both formatted by UIHelper.readableBytes;
     * clicking the notice runs an OpenZDriveCallback.
     */
    public void showQuotaInformation(String title) {
        NotificationManager.notifyUser(title,
                i18n.tr("{0} free of {1}",
                UIHelper.readableBytes(getStorageLeft(), 0),
                UIHelper.readableBytes(getStorageLimit(), 0)),
                new OpenZDriveCallback());
    }
}
