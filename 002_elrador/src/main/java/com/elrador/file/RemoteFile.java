/*
 * Keeps the local database record for each file and folder of a synced tree: local and server
 * sizes, digests and times, change and deletion flags, permissions, shares and a map of extended
 * attributes. Records are found by id, remote id, path or physical path through a shared LRU cache
 * of instances keyed by id and per-server caches from lower-cased paths to ids, so callers that go
 * through these lookups share one instance per cached row. Setters record their calls in a
 * property bag. When the saving object is a different copy, save replays that bag onto the cached
 * instance under a class-wide lock, which the static getByPath also holds. Server metadata arrives
 * as attribute maps in updateAttributes, which applies content fields and then metadata fields and
 * can trigger deflation, server-side renames and notifications. Renames, deletes and deflates can
 * go through operation objects that are saved before they run, and static queries feed the sync
 * queue, counts and the startup repairs.
 */
package com.elrador.file;

import com.mellavel.share.Share;
import com.mellavel.share.User;
import com.mellavel.share.UserShare;
import com.elrador.app.Application;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.folderwatcher.CloudFolderWatcher;
import com.elrador.folderwatcher.LocalServerWatchInfo;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.media.itunes.ItunesImportFileOp;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.AppUtil;
import com.elrador.util.FSLogger;
import com.elrador.util.FSUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.persist.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class RemoteFile extends IdentifiableDatabaseObject
{
    protected static I18n i18n = I18nFactory.getI18n(RemoteFile.class, "com.elrador.i18n.Messages");

    /**
     * Keys of the attribute maps the server sends, read in updateAttributes,
     * updateContentAttributes and updateMetadataAttributes; the three time keys carry seconds,
     * which those methods multiply by 1000 before storing them as milliseconds.
     */
    public static final String LAST_MODIFIED = "content_last_mod";
    public static final String CREATION_TIME = "creation_time";
    public static final String LOCAL_MODIFIED = "local_modified";
    public static final String FILE_TYPE = "type";
    public static final String SIZE = "size";
    public static final String KB_LEFT = "kb_left";
    public static final String ID = "id";
    public static final String REAL_ID = "real_id";
    public static final String LAST_CONTRIBUTOR = "last_contributor";
    public static final String LAST_CONTRIBUTOR_IS_ME = "last_contributor_is_me";
    public static final String PARENT_ID = "parent_id";
    public static final String WRITABLE = "writable";
    public static final String MOVABLE = "movable";
    public static final String CAN_SHARE = "can_share";
    public static final String SHARES = "shares";
    public static final String OWNER = "owner";
    public static final String DIGEST = "digest";
    public static final String ISLINKED = "is_linked";
    public static final String FOLDER = "folder";
    public static final String NAME = "name";
    /**
     * Name of the default server's root; getRemoteRoot names the roots of other servers "_root_"
     * plus the server id, and isLocalServerRoot tells the two kinds apart by that non-empty name.
     */
    public static final String ROOT_NAME = "";
    public static final String CHILD_NAMES = "child_names";
    public static final String CACHED = "cached";
    public static final String EMBEDDABLE = "embeddable";
    public static final String CATEGORY = "category";
    public static final String CHUNKS = "chunks";
    public static final String IS_EMPTY = "is_empty";
    public static final String CAN_DELETE = "can_delete";
    public static final String MACHINE_NAME = "machine_name";
    public static final String EXT_ATTRS = "ext_attrs";

    /**
     * hasRemoteId requires a value above zero, so NO_REMOTE_ID and PREPARED_ON_SERVER_REMOTE_ID
     * both count as having no remote id; deleteServer writes the latter, which keeps
     * mayExistOnServer true so the deletion is still uploaded.
     */
    public static final long NO_REMOTE_ID = -1;
    public static final long PREPARED_ON_SERVER_REMOTE_ID = -3;
    /**
     * ROOT_PARENT_ID is the parent id of every root and stops the upward walks in getParentFile,
     * getRemotePath and getOrphanedParent; NO_PARENT_ID (-2) is the unset value for watched
     * ancestors and for the cached welcome and watched-root ids, and equals the -2 used for
     * unsaved ids and empty upload links.
     */
    public static final long ROOT_PARENT_ID = -1;
    public static final long NO_PARENT_ID = -2;
    public static final long MIN_ID = SpecialFile.MIN_ID;

    public static final String MODIFY_TIME = "last_modified";
    public static final String LAST_ACCESSED = "last_accessed";

    // file types that benefit from compression
    public static final String[] extensionsToCompress = new String[] {
        "psd", "txt", "html", "htm", "xml", "java", "cpp", "c", "m", "css", "js", "php", "h", "rb", "py", "hpp",
        "doc", "dot", "docx", "docm", "dotx", "rtf",
        "xls", "xlt", "xlsx", "xlsm", "xltx", "xlsb", "xlam", "csv",
        "ppt", "pps", "pptm", "potx", "pot", "ppam", "potm", "ppsx",
        "odt", "ods",
        "odp", "odg", "odf"
    };

    /**
     * Filled once from extensionsToCompress; canCompress tests membership with an exact,
     * case-sensitive lookup, so only extensions that come back in lower case can match.
     */
    public static Set<String> compressableTypes = new HashSet<String>();
    static {
        for (String extension : extensionsToCompress)
        {
            compressableTypes.add(extension);
        }
    }

    private static final String trashes = ".Trashes";
    /**
     * shouldIgnore matches these names exactly on every platform, including the carriage return
     * that ends the icon entry.
     */
    private static final String[] filesToIgnore = {trashes, ".fseventsd", "Thumbs.db", "Icon\r", "$RECYCLE.BIN", ".DS_Store", ".TemporaryItems"};

    /**
     * Milliseconds. updateLastAccessedAndSave writes a new access time only when the stored one is
     * more than ten seconds old, so frequent reads don't each cause a save.
     */
    private static final long LAST_ACCESSED_DELAY = 10000;

    /**
     * Milliseconds (five minutes). minTimeBeforeDeflate subtracts this from now, so a file
     * accessed within the last five minutes fails hasDeflateTimePassed, and the same cutoff is
     * passed to the deflate and stale-file queries.
     */
    private static final int DEFLATE_WAIT_TIME = 300000;
    /**
     * Milliseconds. forceLSRefresh is true only when lastFetched is more than ten seconds old;
     * otherwise updateWhenDirty queues no metadata request.
     */
    private static final int LIST_DELAY = 10000;

    /**
     * Set form of filesToIgnore, for constant-time lookup in shouldIgnore.
     */
    private static Set<String> ignoredFiles = new HashSet<String>();
    static
    {
        for (String fileToIgnore : filesToIgnore)
        {
            ignoredFiles.add(fileToIgnore);
        }
    }

    public enum PreviewType
    {
        NONE(0), FLASH_PREVIEW(1), TEXT(2);

        // arbitrarily assign values to enums.  This allows us to re-order
        // the enums without breaking database compatibility.  Always concat the
        // value to the end of the list.
        private final int value;

        private PreviewType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Only FLASH_PREVIEW counts as ready; NONE and TEXT both return false.
         */
        public boolean previewReady()
        {
            return this.value == PreviewType.FLASH_PREVIEW.getValue();
        }

        /**
         * Linear search over the constants. A stored number that no constant carries yields null,
         * so getPreviewReady depends on previewType holding 0, 1 or 2.
         */
        public static PreviewType getPreviewType(int value)
        {
            for (PreviewType pType : PreviewType.values())
            {
                if (pType.getValue() == value)
                {
                    return pType;
                }
            }
            return null;
        }
    }

    // the value is the icon index shown for the file
    public enum IconIndex
    {
        /**
         * NONE (-1) means no overlay; getIconIndex returns one of these values, chosen by the
         * first of its checks that matches.
         */
        NONE(-1), DOWNLOAD(0), UPLOAD(1), SHARED_BY_OTHERS(2), SHARED_BY_ME(3), DEFLATE(4), FW(5);

        int value;

        private IconIndex(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    // extended attribute keys, stored as their lower-case names
    public enum ExtAttrKeys
    {
        SPECIAL_FILE, WATCHED_FOLDER, LINKED_USER_ID, UA_TIME, SHARD_KEY, FS_DEFLATED_EDIT, FS_DEFLATED_SIZE, FS_LNK_FILE, FS_PARSED_NATIVE_EA,
        LOCAL_SERVER_FILE_ID, LOCAL_SERVER_BACKING_DIR;

        @Override
        public String toString()
        {
            // Locale.ENGLISH keeps the mapping independent of the default locale, so SHARD_KEY
            // always becomes "shard_key"; the literal "local_server_file_id" used elsewhere in
            // this class equals LOCAL_SERVER_FILE_ID's string.
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Translated at class load; getWelcomeFile looks this name up under the default root, so a
     * different language setting yields a different file name.
     */
    public static String WELCOME_TXT = i18n.tr("Drag files here") + ".txt";

    /**
     * For each server id, an LRU map from lower-cased remote path to row id. Only
     * handleLocalServerOnline creates entries, so getByPath does no path caching for a server that
     * never went through it.
     */
    private static Map<String, LRUCache<String, Long>> pathCaches = Collections.synchronizedMap(new HashMap<String, LRUCache<String, Long>>());

    /**
     * Shared instances keyed by row id, at most 1000. save puts the instance it wrote back here
     * unless that instance is deleted, and getById returns whatever is here before it reads the
     * database.
     */
    public static LRUCache<Long, RemoteFile> fileCache = new LRUCache<Long, RemoteFile>(1000);

    /**
     * Maps a server id to its root's row id, filled by getRemoteRoot; the default server's root is
     * stored under its null or empty key, which HashMap allows.
     */
    private static Map<String, Long> rootIds = new HashMap<String, Long>();

    /**
     * NO_PARENT_ID means not yet resolved; getWelcomeFile fills it and resetCache clears it.
     */
    private static long welcomeId = NO_PARENT_ID;

    /**
     * NO_PARENT_ID means not yet resolved; getWatchedRoot fills it, and clearSpecialCaches clears
     * it whenever the watched root itself is saved.
     */
    private static long watchedRootId = NO_PARENT_ID;

    protected static Log log = LogFactory.getLog("com.elrador.file.RemoteFile");

    /**
     * Last component of the path; together with parentId it forms the unique key that
     * getByUniqueKey and insert look rows up by.
     */
    protected String name;

    /**
     * Row id of the containing folder, or ROOT_PARENT_ID for a root.
     */
    protected long parentId;

    /**
     * Server-side id: positive once the server knows the file, otherwise NO_REMOTE_ID or
     * PREPARED_ON_SERVER_REMOTE_ID.
     */
    protected long remoteId;

    protected long realId;

    /**
     * Empty or null for the default server. Otherwise it names the server whose files go under a
     * "___id___" folder in the cache root and whose path cache getByPath uses.
     */
    protected String serverId;

    /**
     * Digest of the local copy; serverDigest holds the server content's digest. isCached and
     * finishServerDownload treat equal digests, together with equal sizes, as a local copy that is
     * current.
     */
    protected String localDigest;

    protected String serverDigest;

    protected long localSize;

    protected long serverSize;

    /**
     * Millisecond times. The setters for localLastModified, lastAccessed and creationTime ignore
     * zero and negative values.
     */
    protected long localLastModified;

    protected long serverLastModified;

    protected long lastAccessed;

    protected long creationTime;

    /**
     * resetSyncPriority sets this from the file's category unless a manual priority is set; new
     * files inherit their parent's value in setBasicAttributes.
     */
    protected int syncPriority;

    /**
     * True when the server's content differs from the local copy. updateContentAttributes sets it,
     * and a finished download or upload clears it.
     */
    protected boolean isServerChanged;

    /**
     * Pending-upload flags: isLocalChanged covers any change including metadata,
     * isLocalContentChanged covers content; setting the content flag also sets the metadata flag.
     */
    protected boolean isLocalChanged;

    protected boolean isLocalContentChanged;

    /**
     * Tombstone flag. deleteServer keeps a deleted row with this set until the deletion is
     * uploaded, while delete sets it just before removing the row.
     */
    protected boolean isDeleted;

    /**
     * Millisecond time an upload should wait for. Local changes schedule it one second ahead and
     * new files seven and a half seconds ahead, and setThrottlingAfterDependency pushes it past a
     * linked file's time.
     */
    protected long nextUploadTime;

    /**
     * isChunkComplete marks the stored chunks as a full copy of the content; isChunked selects
     * chunk storage, which refreshLocalSize reads sizes from.
     */
    protected boolean isChunkComplete;

    protected boolean isChunked;

    public String getLastContributor()
    {
        return lastContributor;
    }

    /**
     * Directories return the field unchanged, which may be null; for files the result is never
     * null, so callers can call equals on it without a check.
     */
    public String getLocalDigest()
    {
        // files without a digest report an empty string
        if (!getIsDir() && (localDigest == null || localDigest.length() == 0))
        {
            return "";
        }
        return localDigest;
    }

    public long getLocalLastModified()
    {
        return localLastModified;
    }

    public long getLocalSize()
    {
        return localSize;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Paired with setOtherProperties: the extended attributes travel to and from the database as
     * one serialized byte array.
     */
    public byte[] getOtherProperties()
    {
        return this.serializeExtendedAttributes();
    }

    protected String owner;

    protected boolean isWritable;

    protected boolean isMovable;

    protected boolean canShare;

    protected boolean isLinked;

    protected boolean isDir;

    protected boolean embeddable;

    protected int category;

    protected int previewType;

    protected String lastContributor;

    protected List<Share> shares;

    /**
     * Readers and writers lock on the map itself. It is null until assigned, though
     * setBasicAttributes gives every new record an empty map.
     */
    protected volatile Map<String, Object> extendedAttributes;

    /**
     * getTempFile memoizes its result here after the first computation.
     */
    protected File tempFile;

    /**
     * Millisecond time of the last metadata fetch; zero, as set by invalidateAllInPath, makes
     * forceLSRefresh true at once.
     */
    protected long lastFetched;

    /**
     * Holds setter calls recorded by checkSetInBag. save replays them onto the cached instance
     * when this object is a different copy, and clears them after a successful save.
     */
    protected List<PropertyContainer> propertyBagForSave;

    /**
     * Drops the memoized path so the next getLocalFile recomputes it; save calls this because a
     * change of name, parent or watched ancestor moves the file on disk.
     */
    public void resetLocalFile()
    {
        localFile = null;
    }

    /**
     * Computed once and memoized; for a watched child it can be null when the watched ancestor or
     * its folder info is missing.
     */
    @NoColumn
    public File getLocalFile()
    {
        if (localFile == null)
        {
            localFile = calculateLocalFile();
        }
        return localFile;
    }

    @NoColumn
    public File getTempFile()
    {
        return getTempFile(true);
    }

    /**
     * Only watched children and files on a server get a temp file, placed in the temp directory
     * under the local file's root and named by row id. With create true an existing file at that
     * path is deleted, but only on the first call, since later calls return the memoized File.
     */
    public File getTempFile(boolean create)
    {
        if (tempFile != null)
        {
            return tempFile;
        }
        if (isWatchedChild() || isOnServer())
        {
            return tempFile = getTempFile(NativeHelper.getTempDirUnderRoot(getLocalFile()), this, create);
        }
        return null;
    }

    /**
     * Creates an empty list on first use so callers can iterate and add. It holds only the shares
     * set on this file, not those inherited from ancestors.
     */
    @NoColumn
    public List<Share> getExplicitShares()
    {
        if (shares == null)
        {
            shares = new ArrayList<Share>();
        }

        return shares;
    }

    @NoColumn
    public List<Share> getShares()
    {
        return this.getShares(false);
    }

    /**
     * Walks from this file, or from its parent when onlyInherited, up to the root; AddSharesToMap
     * keeps the first share seen per user, so the nearest one wins. Example: the file shares with
     * user A and its parent with A and B; the result holds the file's share for A and the parent's
     * share for B.
     */
    @NoColumn
    public List<Share> getShares(boolean onlyInherited)
    {
        Map<User, Share> sharesMap = new HashMap<User, Share>();

        if (onlyInherited) 
        {
            RemoteFile rf = this.getParentFile(); // start with folder's parent, we need all shared roots but _not_ this folder.
            while (rf != null)
            {
                this.AddSharesToMap(sharesMap, Share.getUserShares(rf.getExplicitShares()));
                rf = rf.getParentFile();
            }
        }   
        else {
            RemoteFile rf = this; // start with folder, to get all its explicit shares.
            while (rf != null)
            {
                this.AddSharesToMap(sharesMap, Share.getUserShares(rf.getExplicitShares()));
                rf = rf.getParentFile();
            }
        }

        return new ArrayList<Share>(sharesMap.values());   
    }
    
    @NoColumn
    public boolean getPermChanged()
    {
        return this.permChanged;
    }

    /**
     * True only for files on the default server (no server id) whose extension is in
     * compressableTypes.
     */
    @NoColumn
    public boolean canCompress()
    {
        return !hasServerId() && compressableTypes.contains(FileUtility.getExtension(getName()));
    }

    @NoColumn
    public String getShardKey()
    {
        return (String) getExtendedAttribute(ExtAttrKeys.SHARD_KEY.toString());
    }

    /**
     * An absent attribute counts as false.
     */
    @NoColumn
    public boolean isDeflatedEdit()
    {
        Boolean deflatedEdit = (Boolean) getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
        return deflatedEdit == null ? false : deflatedEdit.booleanValue();
    }

    /**
     * Serialized form of the shares for the database column; setSharesInternal is its counterpart.
     */
    public byte[] getSharesInternal()
    {
        return this.serializeShares();
    }

    public String getOwner()
    {
        return this.owner;
    }

    public long getParentId()
    {
        return this.parentId;
    }

    public int getPreviewType()
    {
        return this.previewType;
    }

    public boolean getPreviewReady()
    {
        return PreviewType.getPreviewType(this.previewType).previewReady();
    }

    @NoColumn
    public long getLocalServerFileId()
    {
        // Returns -2 when the attribute is absent.
        return APIHelper.getLongValueOf(getExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_FILE_ID.toString()), -2);
    }
    
    public void setLocalServerFileId(long lsFileId)
    {
        setExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_FILE_ID.toString(), lsFileId);
    }

    /**
     * Returns the removed value, or -2 when none was stored.
     */
    public long removeLocalServerFileId()
    {
        return APIHelper.getLongValueOf(removeExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_FILE_ID.toString()), -2);
    }
    
    public long getRemoteId()
    {
        return this.remoteId;
    }

    public long getRealId()
    {
        return this.realId;
    }

    public String getServerId()
    {
        return this.serverId;
    }

    public long getLastFetched()
    {
        return this.lastFetched;
    }

    /**
     * Never returns null, so equals comparisons against the result need no null check.
     */
    public String getServerDigest()
    {
        if (serverDigest == null)
        {
            return "";
        }

        return serverDigest;
    }

    public long getServerLastModified()
    {
        return this.serverLastModified;
    }

    public long getServerSize()
    {
        return this.serverSize;
    }

    public boolean getIsDir()
    {
        return this.isDir;
    }

    @NoColumn
    public long getLatestSize()
    {
        // Order of priority: a recorded deflated size wins, then the local size when the content
        // is cached, else the server size. Example: with FS_DEFLATED_SIZE at 500 the result is
        // 500, whatever the local and server sizes are.
        long sizeOnDisk = APIHelper.getLongValueOf(getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
        if (sizeOnDisk != -1)
            return sizeOnDisk;
        if (isCached())
        {
            return getLocalSize();
        }
        return getServerSize();
    }

    @NoColumn
    public String getTypeName()
    {
        return getIsDir() ? i18n.tr("folder") : i18n.tr("file");
    }

    @NoColumn
    public boolean getIsLocalContentOrMetadataChanged()
    {
        return getIsLocalChanged() || getIsLocalContentChanged();
    }

    public boolean getIsLocalChanged()
    {
        return this.isLocalChanged;
    }

    public boolean getIsLocalContentChanged()
    {
        return this.isLocalContentChanged;
    }

    @NoColumn
    public boolean getIsSymlink()
    {
        // A file is a symlink exactly when the SYMLINK attribute is present, whatever its value.
        return getExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString()) != null;
    }

    public boolean getIsServerChanged()
    {
        return this.isServerChanged;
    }

    public boolean getIsChunkComplete()
    {
        return this.isChunkComplete;
    }

    public long getNextUploadTime()
    {
        return this.nextUploadTime;
    }

    public long getUploadBefore()
    {
        return this.uploadBefore;
    }

    @NoColumn
    public RemoteFile getUploadBeforeFile()
    {
        return RemoteFile.getById(this.getUploadBefore());
    }

    public long getUploadAfter()
    {
        return this.uploadAfter;
    }

    @NoColumn
    public RemoteFile getUploadAfterFile()
    {
        return RemoteFile.getById(this.getUploadAfter());
    }

    /**
     * True only when the chunks are marked complete, no content change is pending, and the local
     * digest or size differs from the server's. Example: complete chunks, no pending change, and a
     * local size of 10 against a server size of 12 give true.
     */
    @NoColumn
    public boolean getIsChunkInvalid()
    {
        // if local changed, then we will be re-uploading the chunk so we turn it to be invalid
        return !getIsLocalContentChanged() && (!getLocalDigest().equals(getServerDigest()) || getLocalSize() != getServerSize()) && getIsChunkComplete();
    }

    public boolean getIsDeleted()
    {
        return this.isDeleted;
    }

    public boolean getIsLinked()
    {
        return isLinked;
    }

    public boolean getIsMovable()
    {
        return this.isMovable;
    }

    public boolean getIsWritable()
    {
        return this.isWritable;
    }

    public boolean getCanShare()
    {
        return this.canShare;
    }

    @NoColumn
    public List<PropertyContainer> getPropertyBag()
    {
        return this.propertyBagForSave;
    }

    public boolean getEmbeddable()
    {
        return this.embeddable;
    }

    public int getCategory()
    {
        return category;
    }

    public int getDeflatedCount()
    {
        return deflatedCount;
    }

    public long getWatchedAncestorId()
    {
        return watchedAncestorId;
    }

    public boolean getIsChunked()
    {
        // && binds tighter than ||, so the debug setting forces chunking only in debug mode,
        // whatever isChunked holds.
        return isChunked || AppSettings.isDebugMode() && MiscSettings.getAlwaysChunk();
    }

    /**
     * One recorded setter call: the method name, looked up in setters during save, and its
     * argument, or an Object[] of arguments for a setter with more than one parameter.
     */
    protected class PropertyContainer
    {
        String setterName;
        Object value;

        protected PropertyContainer(String setterName, Object value)
        {
            this.setterName = setterName;
            this.value = value;
        }

        String getSetterName()
        {
            return setterName;
        }

        Object getValue()
        {
            return value;
        }
    }

    /**
     * Records only while doneWithPersist is set. setBasicAttributes sets it last, so the defaults
     * it assigns are not recorded. Each recorded setter calls this before assigning, so that a
     * copy's save can replay the call.
     */
    public void checkSetInBag(String mtdName, Object value)
    {
        if (this.doneWithPersist)
        {
            this.propertyBagForSave.add(new PropertyContainer(mtdName, value));
        }
    }

    /**
     * Each recorded setter passes its own method name, which must match a key in setters or the
     * replay in save has nothing to invoke.
     */
    public void setCategory(int category)
    {
        this.checkSetInBag("setCategory", category);

        this.category = category;
    }

    public void setEmbeddable(boolean embeddable)
    {
        this.checkSetInBag("setEmbeddable", embeddable);

        this.embeddable = embeddable;
    }

    public void setCanShare(boolean canShare)
    {
        this.checkSetInBag("setCanShare", canShare);

        this.canShare = canShare;
    }

    /**
     * For a record that NativeHelper.isWatchedLnk reports, a true value is dropped without being
     * recorded, while false is still applied.
     */
    public void setIsLocalChanged(boolean isLocalChanged)
    {
        if (isLocalChanged && NativeHelper.isWatchedLnk(this))
        {
            return;
        }
        checkSetInBag("setIsLocalChanged", isLocalChanged);
        this.isLocalChanged = isLocalChanged;
    }

    public void setIsLocalContentChanged(boolean isLocalContentChanged)
    {
        if (isLocalContentChanged && NativeHelper.isWatchedLnk(this))
        {
            return;
        }
        checkSetInBag("setIsLocalContentChanged", isLocalContentChanged);
        this.isLocalContentChanged = isLocalContentChanged;
        // a content change is also a metadata change
        if (isLocalContentChanged)
        {
            setIsLocalChanged(isLocalContentChanged);
        }        
    }

    public void setIsServerChanged(boolean isServerChanged)
    {
        checkSetInBag("setIsServerChanged", isServerChanged);
        this.isServerChanged = isServerChanged;
    }

    public void setIsChunkComplete(boolean isChunkComplete)
    {
        checkSetInBag("setIsChunkComplete", isChunkComplete);
        this.isChunkComplete = isChunkComplete;
    }

    public void setNextUploadTime(long nextUploadTime)
    {
        checkSetInBag("setNextUploadTime", nextUploadTime);
        this.nextUploadTime = nextUploadTime;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        checkSetInBag("setIsDeleted", isDeleted);
        this.isDeleted = isDeleted;
    }

    public void setServerSize(long serverSize)
    {
        checkSetInBag("setServerSize", serverSize);
        this.serverSize = serverSize;
    }

    public void setIsDir(boolean isDir)
    {
        checkSetInBag("setIsDir", isDir);
        this.isDir = isDir;
    }

    public void setIsMovable(boolean isMovable)
    {
        checkSetInBag("setIsMovable", isMovable);
        this.isMovable = isMovable;
    }

    public void setIsLinked(boolean isLinked)
    {
        checkSetInBag("setIsLinked", isLinked);
        this.isLinked = isLinked;
    }

    public void setIsWritable(boolean isWritable)
    {
        checkSetInBag("setIsWritable", isWritable);
        this.isWritable = isWritable;
    }

    public void setLastContributor(String lastContributor)
    {
        checkSetInBag("setLastContributor", lastContributor);
        this.lastContributor = lastContributor;
    }

    public void setLocalDigest(String localDigest)
    {
        checkSetInBag("setLocalDigest", localDigest);
        this.localDigest = localDigest;
    }

    public void setLocalLastModified(long localLastModified)
    {
        // non-positive times are ignored
        if (localLastModified > 0)
        {
            checkSetInBag("setLocalLastModified", localLastModified);
            this.localLastModified = localLastModified;
        }
    }

    public void setLocalSize(long localSize)
    {
        checkSetInBag("setLocalSize", localSize);
        this.localSize = localSize;
    }
    
    public void refreshLocalSize() 
    {
        // Chunked files outside watched folders take their size from the chunk rows. Others use
        // the length on disk, which java.io.File reports as 0 for a missing file.
        setLocalSize(getIsChunked() && !isWatchedChild() ? Chunk.getFileSizeFromChunks(getId()) : getLocalFile().length());        
    }

    @NoColumn
    public Object getExtendedAttribute(String name)
    {
        if (extendedAttributes == null)
        {
            return null;
        }
        synchronized (extendedAttributes)
        {
            return extendedAttributes.get(name);
        }
    }

    @NoColumn
    public void setExtendedAttributes(Map<String, Object> extendedAttributes)
    {
        // The whole map is replaced and recorded by reference, so a replay hands the cached
        // instance this same map object.
        checkSetInBag("setExtendedAttributes", extendedAttributes);
        this.extendedAttributes = extendedAttributes;
    }

    @NoColumn
    public List<String> getExtendedAttributeKeys()
    {
        return getExtendedAttributeKeys(null);
    }

    @NoColumn
    public List<String> getExtendedAttributeKeys(String startsWith)
    {
        // Keys are copied into a new list under the map's lock, so the caller iterates without
        // holding it; a null startsWith keeps every key.
        List<String> keys = new ArrayList<String>();
        if (extendedAttributes != null)
        {
            synchronized (extendedAttributes)
            {
                for (String key : extendedAttributes.keySet())
                {
                    if (startsWith != null && !key.startsWith(startsWith))
                    {
                        continue;
                    }
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    @NoColumn
    public Map<String, Object> getExtendedAttributes(boolean filterLocal)
    {
        if (!filterLocal)
        {
            // Unfiltered, the live map itself is returned, possibly null, and changes made through
            // it bypass the property bag.
            return extendedAttributes;
        }
        Map<String, Object> validAttributes = null;
        if (extendedAttributes != null)
        {
            // Filtered, the result is a new map without the keys FSUtil.isLocalExtAttr marks as
            // local, or null when there is no map.
            validAttributes = new HashMap<String, Object>();
            synchronized (extendedAttributes)
            {
                for (String key : extendedAttributes.keySet())
                {
                    if (filterLocal && FSUtil.isLocalExtAttr(key))
                    {
                        continue;
                    }
                    validAttributes.put(key, extendedAttributes.get(key));
                }
            }
        }
        return validAttributes;
    }

    private void mergeExtendedAttributes(Map<String, Object> remoteExtAttributes)
    {
        if (remoteExtAttributes == null)
        {
            return;
        }
        if (this.extendedAttributes == null)
        {
            this.extendedAttributes = new HashMap<String, Object>();
        }
        synchronized (extendedAttributes)
        {
            // Local attributes are kept; all others are replaced by the remote ones.
            List<String> localKeys = new ArrayList<String>();
            // The list gathers the keys that are not local, so they can be removed after the scan;
            // removing entries from a HashMap while iterating its keySet would throw. Example: {a
            // (local), b} merged with remote {c} becomes {a, c}.
            for (String key : extendedAttributes.keySet())
            {
                if (FSUtil.isLocalExtAttr(key))
                {
                    continue;
                }
                localKeys.add(key);
            }
            // remove non-local attributes
            for (String localKey : localKeys)
            {
                extendedAttributes.remove(localKey);
            }
            // add remote
            extendedAttributes.putAll(remoteExtAttributes);
        }
    }

    @NoColumn
    public void setExtendedAttribute(String key, Object value)
    {
        // Creates the map on first use. A null value for a local key removes the entry, while for
        // any other key null is stored as a value.
        if (extendedAttributes == null)
        {
            if (extendedAttributes == null)
            {
                extendedAttributes = new HashMap<String, Object>();
            }
        }
        synchronized (extendedAttributes)
        {
            if (value == null && FSUtil.isLocalExtAttr(key))
            {
                extendedAttributes.remove(key);
            }
            else
            {
                extendedAttributes.put(key, value);
            }
        }
        // Recorded so a copy's save carries the change to the cached instance.
        checkSetInBag("setExtendedAttribute", new Object[] { key, value });
    }

    public Object removeExtendedAttribute(String key)
    {
        // Recorded before the null check, so a replay removes the key from the cached instance
        // even when this copy has no map.
        checkSetInBag("removeExtendedAttribute", key);
        if (extendedAttributes != null)
        {
            synchronized (extendedAttributes)
            {
                return extendedAttributes.remove(key);
            }
        }
        return null;
    }

    @NoColumn
    public boolean getHasParsedNativeEA()
    {
        // Reads the map directly; an absent marker counts as false.
        return APIHelper.getBooleanValue(extendedAttributes, ExtAttrKeys.FS_PARSED_NATIVE_EA.toString(), false);
    }

    public void setHasParsedNativeEA()
    {
        // Marks that processAfterHydration has already moved this record's "fs." keys, so the scan
        // is not repeated on later loads.
        setExtendedAttribute(ExtAttrKeys.FS_PARSED_NATIVE_EA.toString(), true);
    }

    public boolean hasExtendedAttributes()
    {
        return (extendedAttributes != null && extendedAttributes.size() > 0);
    }

    public void setName(String name)
    {
        checkSetInBag("setName", name);
        this.name = name;
    }

    public void setOwner(String owner)
    {
        checkSetInBag("setOwner", owner);
        this.owner = owner;
    }

    public void setParentId(long parentId)
    {
        checkSetInBag("setParentId", parentId);
        this.parentId = parentId;
    }

    public void setPermChanged(boolean permChanged)
    {
        // The only setter that writes without recording in the bag, so a change made here on a
        // copy is not carried to the cached instance by save.
        this.permChanged = permChanged;
    }

    public void setPreviewType(int previewType)
    {
        checkSetInBag("setPreviewType", previewType);
        this.previewType = previewType;
    }

    public void setRemoteId(long remoteId)
    {
        checkSetInBag("setRemoteId", remoteId);
        this.remoteId = remoteId;
    }

    public void setRealId(long realId)
    {
        checkSetInBag("setRealId", realId);

        this.realId = realId;
    }

    public void setServerId(String serverId)
    {
        checkSetInBag("setServerId", serverId);
        this.serverId = serverId;
    }

    public void setLastFetched(long lastFetched)
    {
        checkSetInBag("setLastFetched", lastFetched);

        this.lastFetched = lastFetched;
    }

    public void setServerDigest(String serverDigest)
    {
        checkSetInBag("setServerDigest", serverDigest);
        this.serverDigest = serverDigest;
    }

    public void setServerLastModified(long serverLastModified)
    {
        checkSetInBag("setServerLastModified", serverLastModified);
        this.serverLastModified = serverLastModified;
    }

    public void setDeflatedCount(int deflatedCount)
    {
        checkSetInBag("setDeflatedCount", deflatedCount);
        this.deflatedCount = deflatedCount;
    }

    public void setWatchedAncestorId(long watchedAncestorId)
    {
        checkSetInBag("setWatchedAncestorId", watchedAncestorId);
        this.watchedAncestorId = watchedAncestorId;
    }

    public void setIsChunked(boolean isChunked)
    {
        checkSetInBag("setIsChunked", isChunked);
        this.isChunked = isChunked;
    }

    /**
     * Synchronized against decrementDeflatedCount; folders count upward without limit.
     */
    public synchronized void incrementDeflatedCount()
    {
        // a file's deflated count never goes above one
        if (!getIsDir() && getDeflatedCount() == 1)
        {
            return;
        }
        setDeflatedCount(getDeflatedCount() + 1);
    }

    public void decrementDeflatedCount()
    {
        decrementDeflatedCount(false);
    }

    public synchronized void decrementDeflatedCount(boolean onFullyChunked)
    {
        // When onFullyChunked is true, a file no larger than its metadata chunks keeps its count;
        // the count never drops below zero.
        if (onFullyChunked && (getLocalSize() <= Chunk.getSizeOfMetadataChunksForFile(this)))
        {
            return;
        }
        if (getDeflatedCount() == 0)
        {
            return; // already zero
        }
        setDeflatedCount(getDeflatedCount() - 1);
    }

    public void setOtherProperties(byte[] bytes)
    {
        // Assigns the map directly, without a bag entry; copyPropertiesFrom uses this pair of
        // methods to give the destination the source's attributes.
        this.deserializeExtendedAttributes(bytes);
    }

    public void setShares(List<Share> shares)
    {
        this.setShares(shares, true);
    }

    public void setShares(List<Share> shares, boolean checkSetInBag)
    {
        this.shares = shares;
        // The list field is assigned either way. When recording, setSharesInternalCore stores the
        // serialized bytes under the name setSharesInternal, and replaying that on the cached
        // instance deserializes them into its own list.
        if (checkSetInBag)
        {
            if (this.shares != null)
            {
                // Lists can't go through checkSetInBag, so the serialized form is stored instead.
                setSharesInternalCore(this.serializeShares(), false);
            }
            else
            {
                setSharesInternalCore(null, false);
            }
        }
    }

    protected Map<String, Object> deserializeExtendedAttributes(final byte[] attributes)
    {
        // Unchecked cast of whatever AppUtil.deserialize returns; the field is assigned without a
        // bag entry.
        this.extendedAttributes = (Map<String, Object>) AppUtil.deserialize(attributes);
        return this.extendedAttributes;
    }

    protected byte[] serializeExtendedAttributes()
    {
        return AppUtil.serialize(this.extendedAttributes);
    }

    protected byte[] serializeShares()
    {
        return AppUtil.serialize(this.shares);
    }

    public void setSharesInternal(byte[] shares)
    {
        // Recorded with the raw bytes, then deserialized into the list through setShares(...,
        // false), which records nothing further.
        checkSetInBag("setSharesInternal", shares);
        this.setSharesInternalCore(shares, true);
    }

    public void setSharesInternalCore(byte[] shares, boolean setShares)
    {
        // With setShares true, the list is rebuilt from the bytes; with false, the bytes are only
        // recorded, which is how setShares(list, true) makes a list change replayable.
        if (setShares)
        {
            setShares((List<Share>) AppUtil.deserialize(shares), false);
        }
        else
        {
            checkSetInBag("setSharesInternal", shares);
        }
    }

    public long getLastAccessed()
    {
        return lastAccessed;
    }

    public void setLastAccessed(long lastAccessed)
    {
        // Zero and negative times are ignored, as in setLocalLastModified and setCreationTime.
        if (lastAccessed > 0)
        {
            checkSetInBag("setLastAccessed", lastAccessed);
            this.lastAccessed = lastAccessed;
        }
    }

    public long getCreationTime()
    {
        return this.creationTime;
    }

    public void setCreationTime(long creationTime) 
    {
        if (creationTime > 0) {
            this.checkSetInBag("setCreationTime", creationTime);
            this.creationTime = creationTime;
        }
    }

    public int getSyncPriority()
    {
        return syncPriority;
    }

    public void setSyncPriority(int syncPriority)
    {
        checkSetInBag("setSyncPriority", syncPriority);
        this.syncPriority = syncPriority;
    }

    public void resetSyncPriority()
    {
        resetSyncPriority(false);
    }

    public void resetSyncPriority(boolean force)
    {
        // A manually chosen sync priority survives unless force is true; otherwise the priority
        // comes from the file's category.
        if (force || !SyncManager.SyncPriority.isSetToManualSync(this))
        {
            setSyncPriority(SyncManager.SyncPriority.getPriorityForFileCategory(FileCategory.getFileType(this.getCategory())).getPriority());
        }
    }

    public void setUploadBefore(long uploadBefore)
    {
        checkSetInBag("setUploadBefore", uploadBefore);
        this.uploadBefore = uploadBefore;
    }

    public void setUploadAfter(long uploadAfter)
    {
        checkSetInBag("setUploadAfter", uploadAfter);
        this.uploadAfter = uploadAfter;
    }

    /**
     * Not recorded in the bag; updateMetadataAttributes and setBasicAttributes clear it.
     */
    protected boolean permChanged;

    /**
     * Number of deflations. Files stay at zero or one while folders may count higher, and
     * finishServerUpload and setPostDownloadFields reset it to zero.
     */
    protected int deflatedCount;

    /**
     * Row ids that link an upload ordering between two records, -2 when unset. move links a
     * destination back to its source, and hasUploadBefore, hasUploadAfter and
     * clearUploadDependency prune links to missing or finished files.
     */
    protected long uploadBefore;

    protected long uploadAfter;

    /**
     * True only for objects built by setBasicAttributes and not yet inserted; save lets such an
     * object write itself instead of going through the cached instance.
     */
    private boolean isNewEntry;

    public RemoteFile()
    {
        // Used for rows read from the database. isNewEntry is false, so save routes changes
        // through the cached instance, and the bag exists before any setter runs.
        isNewEntry = false;
        propertyBagForSave = Collections.synchronizedList(new ArrayList<PropertyContainer>());
    }

    // Creates a new RemoteFile init
    protected RemoteFile(RemoteFile parentFile, String name)
    {
        // A null parent makes a root with the empty ROOT_NAME. Otherwise the new record inherits
        // the parent's watched ancestor, set after init because setBasicAttributes resets it to
        // NO_PARENT_ID.
        if (parentFile == null)
        {
            init(ROOT_PARENT_ID, ROOT_NAME);
        }
        else
        {
            init(parentFile.getId(), name);
            setWatchedAncestorId(parentFile.getWatchedAncestorId());
        }
    }

    // Creates a new RemoteFile init
    protected RemoteFile(long parentId, String name)
    {
        // The record is unsaved; init gives it id -2 and default values.
        init(parentId, name);
    }

    protected void init(long parentId, String name)
    {
        // roots are always directories
        if (parentId == ROOT_PARENT_ID)
        {
            isDir = true;
        }

        this.name = name;

        this.parentId = parentId;

        setBasicAttributes();
    }

    protected void setBasicAttributes()
    {
        // A fresh bag, since a record created here starts recording from scratch.
        propertyBagForSave = Collections.synchronizedList(new ArrayList<PropertyContainer>());
        // Id -2 marks an unsaved record; insert replaces it.
        this.setId(-2);
        setUploadBefore(-2);
        setUploadAfter(-2);
        this.setIsWritable(true);
        this.setIsMovable(true);
        this.setCanShare(true);
        this.setRemoteId(NO_REMOTE_ID);
        this.setIsDeleted(false);
        this.setIsLocalChanged(false);
        this.setIsLocalContentChanged(false);
        this.setIsServerChanged(false);
        this.setIsChunkComplete(false);
        this.setServerLastModified(0);
        this.setIsLinked(false);
        this.setPreviewType(PreviewType.NONE.getValue());
        // New records default to the current user as owner.
        this.setOwner(UserSettings.getEmail());
        this.setServerDigest("");
        this.resetLocalFileVars();
        this.setPermChanged(false);
        this.setShares(null);
        this.setWatchedAncestorId(NO_PARENT_ID);
        this.setCategory(FileCategory.Other.getValue());
        this.setDeflatedCount(0);
        this.setIsChunked(false);
        this.extendedAttributes = new HashMap<String, Object>();
        // getParentFile loads the parent by parentId, so this has to come after init sets it; a
        // root has no parent and keeps the default priority.
        if (getParentFile() != null)
        {
            this.setSyncPriority(getParentFile().getSyncPriority());
        }
        this.setLastFetched(0);
        isNewEntry = true;
        // Set last, so the defaults above stay out of the bag and later setter calls are recorded.
        this.doneWithPersist = true;
    }

    public void copyPropertiesFrom(RemoteFile other)
    {
        // move calls this to carry the source's state onto the destination record.
        this.setIsDir(other.getIsDir());
        this.setLocalSize(other.getLocalSize());
        this.setLocalDigest(other.getLocalDigest());
        this.setCreationTime(other.getCreationTime());
        this.setLastAccessed(other.getLastAccessed());
        this.setIsChunkComplete(other.getIsChunkComplete());
        this.setIsLocalChanged(other.getIsLocalChanged());
        this.setIsLocalContentChanged(other.getIsLocalContentChanged());
        this.setLocalLastModified(other.getLocalLastModified());
        this.setDeflatedCount(other.getDeflatedCount());
        this.setSyncPriority(other.getSyncPriority());
        this.setIsDeleted(other.getIsDeleted());
        // Chunk storage is not carried into a watched folder.
        this.setIsChunked(other.getIsChunked() && !isWatchedChild());
        this.setOtherProperties(other.getOtherProperties());

        // Other fields that are only relevant after remote write
        if (other.hasRemoteId())
        {
            this.setIsWritable(other.getIsWritable());
            this.setIsMovable(other.getIsMovable());
            this.setCanShare(other.getCanShare());
            this.setIsServerChanged(other.getIsServerChanged());
            this.setServerLastModified(other.getServerLastModified());
            this.setIsLinked(other.getIsLinked());
            this.setPreviewType(other.getPreviewType());
            this.setOwner(other.getOwner());
            this.setServerSize(other.getServerSize());
            this.setServerDigest(other.getServerDigest());
            this.setPermChanged(other.getPermChanged());
            this.setRemoteId(other.getRemoteId());
            this.setShares(other.getExplicitShares());
        }
        
        // Runs UPDATE_SHARE_CHANGE_FILE with this record's id and the source's id, so share-change
        // rows follow the moved file.
        this.resetShareActions(other);
    }

    /**
     * Recurses to the outermost ancestor first, then applies the JSON list from there inward:
     * index 0 is the immediate parent and higher indexes lie further up. A level is updated only
     * if every level above it was. Example: with [parentJson, grandparentJson] and file set to the
     * parent, the grandparent is updated first, then the parent. The list running out returns
     * true; the tree running out first returns false.
     */
    private boolean updateAncestorHelper(List<Map<String, Object>> ancestors, int ancestorsIndex, RemoteFile file)
    {
        if (ancestorsIndex == ancestors.size())
        {
            return true;
        }
        if (file == null)
        {
            return false;
        }

        boolean ret = false;
        if (this.updateAncestorHelper(ancestors, ancestorsIndex + 1, file.getParentFile()))
        {
            Map<String, Object> ancestorJson = ancestors.get(ancestorsIndex);

            // Each ancestor is reloaded and updated under its own file lock, released in finally
            // even when the update throws.
            FileLock lock = new FileLock(file);
            try
            {
                lock.acquire();
                RemoteFile currentFile = file.reload();
                final String newName = APIHelper.getValue(ancestorJson, NAME, "");
                // An ancestor is left alone when it has pending local changes together with
                // extended attributes, a name that differs from the server's, a pending
                // upload-before link, or a deletion; every level below it then returns false as
                // well.
                if (currentFile == null
                        || (currentFile.getIsLocalChanged() && currentFile.hasExtendedAttributes())
                        || !currentFile.getName().equals(newName)
                        || currentFile.hasUploadBefore()
                        || currentFile.getIsDeleted())
                {
                    log.info("Skipping ancestor update for: " + currentFile);
                    log.info("Ancestor name: " + ancestorJson);
                }
                else
                {
                    // Clears the change flags and upload links before the server's attributes are
                    // applied and saved.
                    currentFile.finishServerUpload();
                    currentFile.updateAttributesAndSave(ancestorJson, false);
                    log.info("Updated ancestor: " + currentFile);
                    ret = true;
                }
            }
            finally
            {
                lock.release();
            }
        }
        return ret;
    }

    public boolean updateAncestors(List<Map<String, Object>> ancestors, int numberOfAncestors)
    {
        // No expected ancestors means nothing to do; otherwise the list must hold exactly the
        // expected number of entries.
        if (numberOfAncestors <= 0)
        {
            return true;
        }

        if (ancestors != null && numberOfAncestors == ancestors.size())
        {
            return this.updateAncestorHelper(ancestors, 0, this.getParentFile());
        }
        log.info("Expected ancestors are not returned correctly.");
        return false;
    }

    public boolean updateAttributesAndSave(Map<String, Object> fileAttributes, boolean delayNotification)
    {
        boolean isUpdated = this.updateAttributes(fileAttributes, delayNotification);
        if (!isUpdated)
        {
            log.error("Could not update attributes for file: " + this.toString());
            return isUpdated;
        }
        return this.save();
    }

    /* After being created or loaded finish initializing all values with the supplied map. */
    public boolean updateAttributes(Map<String, Object> fileAttributes)
    {
        // Notifications are delayed by default.
        return this.updateAttributes(fileAttributes, true);
    }

    public boolean updateAttributes(Map<String, Object> fileAttributes, boolean delayNotification)
    {
        // An empty or null map succeeds without touching the record.
        if (fileAttributes == null || fileAttributes.isEmpty()) 
        {
            return true;
        }
        // The icon before the update; it is compared at the end to decide whether the native view
        // needs a refresh.
        int iconIndex = this.getIconIndex();// cache icon value for comparison check later

        String typeString = APIHelper.getValue(fileAttributes, FILE_TYPE, null);
        // A map without a type can't be applied, so the update fails.
        if (typeString == null)
        {
            log.error("No file type for " + this + ". We should never be applying attributes for this file");
            return false;
        }
        boolean isFolder = typeString.equals(FOLDER);
        // A known file whose type changed loses its local copy first.
        if (hasRemoteId() && isFolder != this.getIsDir())
        {
            // A known file turning into a folder, or back, loses its local copy first; if that
            // deletion fails, nothing is updated.
            log.warn("This is only possible if the file was deleted then changed to a folder. File is:" + this);
            if (!deleteLocal(true))
            {
                return false;
            }            
        }
        setIsDir(isFolder);
        // Content attributes are applied before metadata, so updateContentAttributes compares
        // against the serverLastModified held before this update.
        updateContentAttributes(fileAttributes, delayNotification);
        boolean isSuccessful = updateMetadataAttributes(fileAttributes, delayNotification);
        if (getIconIndex() != iconIndex)
        {
            NativeHelper.refreshFile(this);
        }        
        return isSuccessful;
    }

    /* Finds a child that has a name that matches the parameter. */
    public RemoteFile getChildByName(final String name, boolean includeDeleted)
    {
        SQL sql = null;
        if (includeDeleted)
        {
            sql = SQL.GET_FILE_BY_PARENT_AND_NAME;
        }
        else
        {
            sql = SQL.GET_FILE_BY_PARENT_AND_NAME_UNDELETED;
        }
        // Looks up by this record's id and the exact name; includeDeleted selects the query that
        // also returns tombstones.
        return read(RemoteFile.class, sql.prepared(), "requested child not found.", this.getId(), name);
    }

    @Override
    public boolean insert()
    {
        // true is passed to the inherited insert, which defines what it does with it.
        boolean result = super.insert(true);

        // A failed insert is handled as a clash on parentId and name. A deleted row with that key
        // is taken over by adopting its id and saving over it; a live row is only logged, and the
        // insert stays failed.
        if (!result)
        {
            RemoteFile file = this.getByUniqueKey(this.parentId, this.name);
            if (file != null)
            {
                if (file.getIsDeleted())
                {
                    this.setId(file.getId());
                    isNewEntry = false;
                    // Overwrite the deleted row
                    result = this.save();
                }
                else
                {
                    log.info("Shouldn't be in this state. This means we're trying to create a file with same name as another one. (parentId=" + parentId + ", name="
                            + name + ", file=" + file + ")");
                }
            }
        }

        if (result)
        {
            // Only records on a server enter the recently changed list.
            if (this.isOnServer())
            {
                RecentFile.updateRecentlyChanged(this);
            }
        }

        return result;
    }

    public int getIconIndex()
    {
        // Checks run in order and the first match wins. Example: a shared file with pending
        // content changes shows UPLOAD, not a shared icon.
        if (Application.getInstance().isShuttingDown())
        {
            return IconIndex.NONE.getValue();
        }
        // Don't show icons for root nodes
        if (this.getParentId() == ROOT_PARENT_ID || shouldIgnore())
        {
            return IconIndex.NONE.getValue();
        }
        if (!getIsDir())
        {
            if (getIsLocalContentChanged())
            {
                // Older macOS versions, as reported by isMacNonSnowLeopard, get no upload or
                // watched-folder icon.
                return Platform.isMacNonSnowLeopard() ? IconIndex.NONE.getValue() : IconIndex.UPLOAD.getValue();
            }
            else if (SyncManager.SyncPriority.isInflatePriority(this) && getServerSize() != getLocalSize() || StreamerManager.getInstance().isQueued(this))
            {
                // && binds tighter than ||: the download icon shows when an inflate-priority
                // file's sizes differ, or whenever the streamer has the file queued.
                return IconIndex.DOWNLOAD.getValue();
            }
        }

        // A deflated file outside watched folders shows the deflate icon ahead of every sharing
        // and watched-folder icon.
        if (!this.isWatchedChild() && isDeflated())
        {
            return IconIndex.DEFLATE.getValue();
        }

        if (getIsLinked())
        {
            return IconIndex.SHARED_BY_OTHERS.getValue();
        }

        if (getIsDir())
        {
            // If the folder contains a share then show the shared icon
            if (!getExplicitShares().isEmpty())
            {
                return IconIndex.SHARED_BY_ME.getValue();
            }
        }

        // The organisational root, this machine's watched root and watched .lnk records show the
        // watched-folder icon whether or not they are on a server; watched children also need to
        // be on a server.
        if (this.isWatchedStructure() || NativeHelper.isWatchedLnk(this))
        {
            return Platform.isMacNonSnowLeopard() ? IconIndex.NONE.getValue() : IconIndex.FW.getValue();
        }

        if (this.isWatchedChild() && this.isOnServer())
        {
            return Platform.isMacNonSnowLeopard() ? IconIndex.NONE.getValue() : IconIndex.FW.getValue();
        }
        else
        {
            return IconIndex.NONE.getValue();
        }
    }

    public List<RemoteFile> getChildren()
    {
        return getChildren(false);
    }

    public List<RemoteFile> getChildren(boolean includeDeleted)
    {
        // Files have no children and return null, not an empty list.
        if (!this.getIsDir())
        {
            return null;
        }

        return getChildrenById(getId(), includeDeleted);
    }

    private static List<RemoteFile> getChildrenById(long parentId, boolean includeDeleted)
    {
        // Undeleted children are those whose deleted column holds 0.
        return includeDeleted ? readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(), "could not get children", parentId) : readList(RemoteFile.class,
                SQL.GET_FILE_BY_PARENT_AND_DELETED.prepared(), "could not get children", parentId, 0);
    }

    public int getChildrenCount()
    {
        return getChildrenCount(false);
    }

    public int getChildrenCount(boolean includeDeleted)
    {
        // Files count zero children.
        if (!this.getIsDir())
        {
            return 0;
        }

        int result = 0;

        String serverPart = "Could not get children count";

        result = includeDeleted ? DBServer.getInstance().read(int.class, SQL.GET_CHILDREN_COUNT.prepared(), serverPart, getId()) : DBServer.getInstance().read(
                int.class, SQL.GET_CHILDREN_COUNT_BY_DELETED.prepared(), serverPart, getId(), 0);

        return result;
    }

    public RemoteFile findOrCreate(String name)
    {
        // Deleted rows are included, so a tombstoned child with the same name is reused instead of
        // clashing on the unique key.
        RemoteFile file = getChildByName(name, true);

        if (file == null)
        {
            file = validateAndCreate(name, true);
            // validateAndCreate returns null for a name with invalid characters.
            if (file == null)
            {
                return file;
            }
        }
        // this is the case if we are creating a file which has a
        // uniqueParentId+name or have opened a streaming file before it is created
        // on the server by file system
        if (!file.existsInDB())
        {
            file.setDeflatedCount(1);
        }
        // The server id and watched ancestor are refreshed from this folder even for an existing
        // child.
        file.setServerId(this.getServerId());
        file.setWatchedAncestorId(getWatchedAncestorId());
        return file;
    }

    public RemoteFile validateAndCreate(String name, boolean ignoreParentPermissions)
    {
        RemoteFile file = null;
        // A name matching NativeHelper's invalid-character regex is logged and yields null. The
        // created record is unsaved, and without ignoreParentPermissions it is returned only if
        // canCreate allows it.
        if (!NativeHelper.getInvalidCharsRegex().matcher(name).matches())
        {
            file = new RemoteFile(this, name);
            file.setWatchedAncestorId(getWatchedAncestorId());
            file.setServerId(this.getServerId());
            if (ignoreParentPermissions || file.canCreate(false))
            {
                return file;
            }
            return null;
        }
        else
        {
            log.warn("Invalid pathname characters in: " + name);
        }
        return file;
    }

    public static RemoteFile getByRemoteId(long remoteId)
    {
        if (remoteId == NO_REMOTE_ID)
        {
            return null;
        }

        // Only undeleted rows are searched.
        List<RemoteFile> files = readList(RemoteFile.class, SQL.GET_FILE_BY_REMOTE_ID_AND_DELETED.prepared(), "getting by remote id failed: ", remoteId,
                0);

        if (files == null || files.size() <= 0)
        {
            return null;
        }

        if (files.size() == 1)
        {
            return files.get(0);
        }

        // Duplicates for this remoteId: log them and return null.
        log.error("Multiple files exist with the same remote Id. This is not good. The files are: ");
        for (RemoteFile file : files)
        {
            log.error(file);
        }
        // A remote id shared by several live rows flags a critical error instead of picking one of
        // them.
        MiscSettings.setHasCriticalErrors(true);

        return null;
    }

    public static RemoteFile getByRealId(long realId)
    {
        // The NO_REMOTE_ID check guards realId too, so -1 never reaches the query.
        if (realId == NO_REMOTE_ID)
        {
            return null;
        }

        RemoteFile file = null;
        file = read(RemoteFile.class, SQL.GET_FILE_BY_REAL_ID_AND_DELETED.prepared(), "getting by remote id failed: ", realId, 0);

        return file;
    }

    public RemoteFile getParentFile()
    {
        long parentId = this.getParentId();
        if (parentId == ROOT_PARENT_ID)
        {
            return null;
        }
        // Goes through getById, so the parent comes from the shared cache when it is there.
        return RemoteFile.getById(parentId);
    }

    public boolean isChild(RemoteFile file)
    {
        // Walks up from the argument, so the result is true when file is this record or lies
        // anywhere beneath it; the argument is the possible descendant.
        while (file != null)
        {
            if (file.equals(this))
            {
                return true;
            }

            file = file.getParentFile();
        }
        return false;
    }

    public static RemoteFile getById(long id)
    {
        // The cache is checked first. A row read from the database is cached only when it exists
        // there, and the cached object is then shared by every caller until it is evicted or
        // invalidated.
        RemoteFile file = fileCache.get(id);
        if (file == null)
        {
            file = read(RemoteFile.class, SQL.GET_FILE_BY_ID.prepared(), "couldn't get remote file by primary key", id);
            if (file != null && file.existsInDB())
            {
                fileCache.put(id, file);
            }
        }
        return file;
    }

    protected RemoteFile getByUniqueKey(long parentId, String name)
    {
        return read(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_NAME.prepared(), "couldn't get remote file by unique key", parentId, name);
    }

    public String getDriveName()
    {
        // Local-server files use that server's drive name; all others use one fixed name.
        if (this.hasServerId())
        {
            return ServerSettings.getInstance().getLocalServerDriveName(this.getServerId());
        }
        return "ZumoDrive";
    }

    public String getPhysicalPath()
    {
        // Joins the mounted drive label with the remote path. Example: label "X:" and remote path
        // "/docs/a.txt" give "X:\docs\a.txt" on Windows, and on macOS a label L gives
        // "/Volumes/L/docs/a.txt". Null when nothing is mounted or the platform is none of the
        // three.
        String driveLabel = AppSettings.getMountedDrive(getDriveName());
        if (StringUtils.isEmpty(driveLabel))
        {
            return null;
        }

        if (Platform.isMacOS())
        {
            return "/Volumes/" + driveLabel + getRemotePath();
        }
        if (Platform.isWindows())
        {
            return driveLabel + getRemotePath().replace('/', '\\');
        }
        if (Platform.isLinux())
        {
            return driveLabel + getRemotePath();
        }
        return null;
    }

    public boolean isOnServer()
    {
        // Local-server files count as on a server even before they get a remote id.
        return this.hasServerId() || this.hasRemoteId();
    }

    public boolean hasRemoteId()
    {
        return this.getRemoteId() > 0;
    }

    public boolean isLocalServerTopDir()
    {
        // Only the top folder of a local server carries the backing-directory attribute.
        return getLocalServerBackingDir() != null;
    }

    @NoColumn
    public String getLocalServerBackingDir()
    {
        return (String) getExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_BACKING_DIR.toString());
    }

    public void setLocalServerBackingDir(String lsbdKey)
    {
        setExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_BACKING_DIR.toString(), lsbdKey);
    }

    public String removeLocalServerBackingDir()
    {
        return (String) removeExtendedAttribute(ExtAttrKeys.LOCAL_SERVER_BACKING_DIR.toString());
    }

    public boolean hasServerId()
    {
        return StringUtils.isNotEmpty(this.getServerId());
    }

    @Override
    public boolean isNewEntry()
    {
        return this.isNewEntry;
    }

    @Override
    public void wasInserted()
    {
        this.isNewEntry = false;
    }

    public boolean shouldIgnore()
    {
        // The platform-specific prefixes are checked only after the cross-platform names.
        if (ignoredFiles.contains(getName()))
        {
            return true;
        }
        if (Platform.isMacOS())
        {
            if (getName().startsWith("._") || getName().startsWith(".fuse_hidden") || getName().startsWith(".Spotlight")
                    || getName().equals("fseventsd-uuid"))
            {
                return true;
            }
        }
        else if (Platform.isLinux())
        {
            if (getName().startsWith(".Trash"))
            {
                return true;
            }
        }

        return false;
    }

    public boolean shouldIgnoreRecursive()
    {
        // roots are never ignored
        if (this.isRoot())
        {
            return false;
        }

        RemoteFile parent = this.getParentFile();
        // A non-root whose parent is missing (an orphan) counts as ignored. Example: a file inside
        // a folder named Thumbs.db is ignored because the walk up reaches that folder.
        if (this.shouldIgnore() || parent == null)
        {
            return true;
        }
        return parent.shouldIgnoreRecursive();
    }

    public boolean isTemp()
    {
        // The default root has an empty name and is never temp; this check also guards the
        // charAt(0) calls below.
        if (this.getName().length() == 0)
        {
            return false;
        }
        // indexOf finds the first ".tmp", so a name matches only when that first occurrence sits
        // at the end. Example: "a.tmp" gives 1 == 5 - 4 and is temp; "a.tmp.tmp" gives 1, not 5,
        // and is not.
        int index = this.getName().indexOf(".tmp");
        if (this.getName().charAt(0) == '.' || this.getName().charAt(0) == '~' || index != -1 && index == this.getName().length() - 4)
        {
            return true;
        }
        // The leading-character and suffix rules apply to roots too; only the macOS rule below is
        // skipped for them.
        if (this.getParentId() == ROOT_PARENT_ID)
        {
            return false;
        }
        // Heuristic of apps like PowerPoint
        if (Platform.isMacOS() && this.getName().indexOf("(Autosaved)") != -1)
        {
            return true;
        }

        return false;
    }

    public boolean isRoot()
    {
        return this.getParentId() == ROOT_PARENT_ID;
    }

    public boolean isLocalServerRoot()
    {
        // Only roots of non-default servers have a name, since getRemoteRoot names them "_root_"
        // plus the server id.
        return this.isRoot() && this.getName().length() > 0;
    }

    public boolean isAnyRoot()
    {
        return this.isRoot() || this.isLocalServerRoot();
    }

    public void setParent(RemoteFile parent)
    {
        // Does nothing when the file is already under that parent, and roots keep ROOT_PARENT_ID.
        // The parent touched afterwards is the new one, because the id changes first.
        if (this.getParentId() == parent.getId())
        {
            return;
        }
        if (this.getParentId() != ROOT_PARENT_ID)
        {
            this.setParentId(parent.getId());
            updateParentLastModified();
        }
    }

    public boolean renameToFromFW(RemoteFile destParent, String remotePath)
    {
        LocalServerFileService lsfService = LocalServerFileService.getInstance();
        // The local-server record is looked up before the rename, while its id attribute still
        // describes the old location.
        LocalServerFile lsf = lsfService.findByIdSafe(APIHelper.getLongValueOf(getExtendedAttribute("local_server_file_id"), -2), false);
        boolean success = renameToTransaction(destParent, remotePath, true, false);
        if (success) 
        {
            if (lsf != null) 
            {
                // After a successful rename an existing record is moved to the new path, and an
                // IOException is only logged; without a record, the service is asked to find one
                // by the new path.
                try {
                    lsfService.move(lsf, remotePath);
                } catch (IOException e) {
                    log.error("this shouldn't happen. swallowing exception.", e);
                }
            } else 
            {
                lsfService.findByPath(remotePath, true, false);
            }            
        }
        
        return success;
    }
    
    public boolean renameToFromFS(RemoteFile destParent, String remotePath)
    {
        return renameToTransaction(destParent, remotePath, false, false);
    }

    public boolean renameToTransaction(RemoteFile destParent, String remotePath, boolean fromFw, boolean alreadyMovedInFs)
    {
        // Move permission is checked first, so no operation row is written for a denied rename.
        if (!canMove(destParent))
        {
            return false;
        }

        RenameOperation rop = new RenameOperation(this.getServerId(), this.getId(), destParent, remotePath, alreadyMovedInFs, fromFw);
        // Saved before running, so performStartupOps can re-run the rename if the process stops
        // part way.
        rop.save();
        return rop.run("Failed in rename");
    }

    public boolean renameToUnderParent(RemoteFile file, boolean isFromServer, boolean isFromFS)
    {
        return renameToUnderParent(file, isFromServer, isFromFS, null);
    }

    public boolean renameToUnderParent(RemoteFile file, boolean isFromServer, boolean isFromFS, String newName)
    {
        if (newName == null) 
        {
            newName = file.getName();
        }
        
        // This record takes over the destination's name in the destination's folder. When the
        // change doesn't come from the file system and content exists on disk, the destination's
        // own local file is removed first, unless it is this record, and the disk rename must
        // succeed or nothing changes.
        if (!isFromFS && this.getLocalFile().exists())
        {
            if (!this.equals(file))
            {
                log.info("Deleteing " + file + " local since it already exists");
                FileUtility.delete(file.getLocalFile(), file.isWatchedChild());
            }
            
            File newFile = new File(file.getLocalFile().getParentFile(), newName);
            if (!getLocalFile().renameTo(newFile))
            {
                log.info("Rename under parent failed for " + this + " to " + file);
                return false;
            }
        }

        this.setName(newName);
       
        // Local-origin renames are marked for upload one second later; watched children don't
        // touch their parent's modification time.
        if (!isFromServer)
        {
            this.setIsLocalChanged(true);
            this.setNextUploadTime(System.currentTimeMillis() + 1000);
            if (!this.isWatchedChild())
            {
                updateParentLastModified();
            }
       }
        return true;
    }

    public boolean move(RemoteFile destination, boolean isFromServer, boolean isFromFS)
    {
        // A denied move aborts only for local moves; a move coming from the server is applied
        // anyway.
        if (!canMove(destination))
        {
            if (!isFromServer)
            {
                log.error("Cannot move file " + destination);
                return false;
            }
        }

        boolean moved = true;

        // Within this machine's watched root, a move that keeps the parent is a rename of this
        // record onto the destination's name, and the destination record is then removed from the
        // database.
        if (this.getParentFile().equals(getWatchedRoot()) && this.getParentFile().equals(destination.getParentFile()))
        {
            moved = renameToUnderParent(destination, isFromServer, isFromFS);
            if (moved)
            {
                destination.deleteAllFromDb();
            }
            return moved;
        }

        try
        {
            try
            {
                // Moves from the file system are already done on disk. Otherwise the content is
                // moved with StreamingRandomAccessFile, and a failed or throwing move fails the
                // whole move.
                if (!isFromFS)
                {
                    StreamingRandomAccessFile src = new StreamingRandomAccessFile(this, "r");
                    StreamingRandomAccessFile dest = new StreamingRandomAccessFile(destination, "r");
                    if (!src.move(dest))
                    {
                        return false;
                    }
                }
            }
            catch (IOException ex)
            {
                log.error("Cannot rename file " + getName() + " to " + destination.getName(), ex);
                return false;
            }

            // The destination takes over the source's state and is revived in case it was a
            // tombstone.
            destination.copyPropertiesFrom(this);
            destination.setIsDeleted(false);
            if (!isFromServer && !destination.isWatchedChild())
            {
                destination.updateParentLastModified();
                this.updateParentLastModified();
            }

            // Check if we are moving to a ignored folder
            boolean moveToIgnoredFile = destination.shouldIgnoreRecursive();
            boolean movedFromIgnoredFile = this.shouldIgnoreRecursive();

            // Mark the new destination file as uploadBefore = old
            if (destination.getUploadBefore() == -2 && getUploadAfter() == -2 && !moveToIgnoredFile)
            {
                // The link is made only when the destination has no upload-before link, the source
                // has no upload-after link, and the destination isn't ignored;
                // clearCircularDependency then breaks any loop this link closed.
                destination.setUploadBefore(getId());
                this.setUploadAfter(destination.getId());
                this.clearCircularDependency();
            }

            if (moveToIgnoredFile)
            {
                log.info("Setting dest to no remote id");
                // An ignored destination is never uploaded, so it gets no remote id.
                destination.setRemoteId(NO_REMOTE_ID);
            }
            else
            {
                if (!isFromServer)
                {
                    destination.setIsLocalChanged(true);
                    destination.setNextUploadTime(System.currentTimeMillis() + 1000);
                }
                if (movedFromIgnoredFile)
                {
                    // Content moved out of an ignored folder was never uploaded, so the whole
                    // subtree is marked changed.
                    destination.setLocalChangedOnAllChildren(true);
                }
            }

            // A destination that can't be saved fails the move, except during shutdown, when moved
            // stays true and the remaining steps are skipped.
            if (!destination.save())
            {
                if (!Application.getInstance().isShuttingDown())
                {
                    log.error("Could not save dest. This is bad. Let's fail the rename and switch back to the src.");
                    moved = false;
                }
            }
            else
            {
                // Update the parent ID of children now
                if (this.getIsDir())
                {
                    log.info("Updating children of id:" + this.getId() + " to:" + destination.getId());
                    // Children are re-pointed only after the destination has an id in the
                    // database.
                    this.updateChildrenToNewParent(destination.getId());
                }

                if (moved)
                {
                    // Native extended attributes follow the content. The source is then removed
                    // completely when the move came from the server, or turned into a deletion to
                    // upload when the move was local.
                    NativeExtAttrs.move(this, destination);
                    if (isFromServer)
                    {
                        // Cleanup the local
                        log.info("hard deleting since " + this + " was renamed to from server");
                        this.deleteLocalAndDb();
                    }
                    else
                    {
                        // We need to cleanup the remote database
                        log.info("deleting " + this + " since it was renamed locally");
                        if (!this.deleteServer(isFromFS, true))
                        {
                            log.error("delete failed");
                        }
                    }
                    CloudFolderWatcher.getWatcher().updateScannedFolder(this, destination);
                    RecentFile.updateRecentlyChanged(destination);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Unexpected error in rename", ex);
            moved = false;
        }
        // A failed move not driven by the file system is rolled back by autoCorrectRename.
        if (!moved && !isFromFS)
        {
            autoCorrectRename(destination, isFromServer);
        }
        return moved;
    }

    protected void updateChildrenToNewParent(long newParentId)
    {
        // Deleted children are moved too, so no row is left pointing at the old parent.
        List<RemoteFile> childFiles = this.getChildren(true);
        if (childFiles != null)
        {
            for (RemoteFile child : childFiles)
            {
                FileLock lock = new FileLock(child);
                try
                {
                    // Network transfers for the child stop while it is re-pointed, and resume in
                    // finally even if the save throws.
                    SyncManager.getInstance().cancelNetworkIO(child);
                    lock.acquire();
                    child.setParentId(newParentId);
                    child.save();
                }
                finally
                {
                    lock.release();
                    SyncManager.getInstance().resumeNetworkIO(child);
                }
            }
        }
    }

    protected void autoCorrectRename(RemoteFile destination, boolean alreadyMovedinServer)
    {

        // We failed in renaming the db. Lets just rename back to the src
        log.warn("In auto correction code path for renaming from " + this + " to " + destination);
        StreamingRandomAccessFile dest, src;
        log.warn("Renaming back " + destination + " to " + this);
        // A rollback always flags a critical error.
        MiscSettings.setHasCriticalErrors(true);
        if (destination.getLocalFile().exists())
        {
            // Content is moved back only when the destination is a folder or has local bytes.
            if (destination.getIsDir() || destination.getLocalSize() > 0)
            {
                try
                {
                    dest = new StreamingRandomAccessFile(this, "r");
                    src = new StreamingRandomAccessFile(destination, "r");
                    src.move(dest);
                }
                catch (IOException ex)
                {
                    log.error("Really wierd issues here. Could not rename back", ex);
                }
            }
        }
        // The source regains any remote id the destination was given, and its upload-after link to
        // the destination is dropped.
        this.setRemoteId(destination.getRemoteId());
        if (this.getUploadAfter() == destination.getId())
        {
            this.setUploadAfter(-2);
        }
        this.setIsDeleted(false); // Sanity
        this.save();

        // Update the parent IDs of children now
        if (this.getIsDir())
        {
            log.info("Updating children of id:" + destination.getId() + " back to:" + this.getId());
            destination.updateChildrenToNewParent(this.getId());
        }

        // The destination record and its local file are discarded last, after the children have
        // been moved back.
        destination.deleteLocalAndDb();
    }

    public void invalidateAllInPath()
    {
        // Paths are cached lower-cased, so the key is built the same way here.
        String path = getRemotePath().toLowerCase(Locale.ENGLISH);
        LRUCache<String, Long> cache = pathCaches.get(getServerId());

        // A file drops its own path entry and cached instance. A folder drops every cached path
        // that the cache's invalidatePartial returns for its prefix, and each matching instance.
        if (!getIsDir())
        {
            if (cache != null)
            {
                cache.invalidate(path);
            }
            fileCache.invalidate(getId());
        }
        else
        {
            if (cache != null)
            {
                List<Long> removed = cache.invalidatePartial(path);
                for (Long val : removed)
                {
                    fileCache.invalidate(val);
                }
            }
        }
        // Zero makes the next updateWhenDirty fetch metadata; the save puts this record back into
        // the instance cache.
        this.setLastFetched(0);
        this.save();
    }

    public boolean deleteServerTransaction()
    {
        return deleteServerTransaction(false);
    }

    public boolean deleteServerTransaction(boolean fromFs)
    {
        DeleteOperation dop = new DeleteOperation(this.getId());
        Hashtable<String, Object> otherSettings = new Hashtable<String, Object>();
        // The FROM_FW setting takes its value from the fromFs argument.
        otherSettings.put(DeleteOperation.FROM_FW, fromFs);
        dop.setOtherProperties(otherSettings);
        dop.save();
        return dop.run("Failed in delete from FS.");
    }

    /**
     * This detaches this folder from the watcher and deletes it.
     */
    public boolean detachFolder()
    {
        // Runs UPDATE_FILES_CHANGE_ANCESTOR with this folder's id, then clears its own watched
        // ancestor and memoized path, so the delete that follows computes the local file under the
        // cache root rather than the watched location.
        DBServer.getInstance().executeUpdate(SQL.UPDATE_FILES_CHANGE_ANCESTOR.getQuery(), "Could not update files that are under " + getName(), getId());

        this.setWatchedAncestorId(NO_PARENT_ID);
        this.resetLocalFile();
        return deleteServer();
    }

    public void voidWatchedAncestorId()
    {
        this.setWatchedAncestorId(NO_PARENT_ID);
    }

    public boolean deleteServer()
    {
        return this.deleteServer(false, false);
    }

    public boolean deleteServer(boolean alreadyDeletedInFs, boolean alreadyDeletedClientSide)
    {
        // Deletion is gated by the movable permission, not the writable one.
        if (!this.getIsMovable())
        {
            log.info("Denying delete: " + this.getName() + " no write perms");
            return false;
        }

        boolean success = alreadyDeletedInFs;
        if (!alreadyDeletedInFs)
        {
            // Unless the disk copy is already gone, it is removed first, and a failure stops the
            // delete.
            success = this.deleteLocal(true);
            if (!success)
            {
                return false;
            }
        }

        this.resetLocalFileVars();

        // Anything that may exist on the server, and every folder, becomes a tombstone to upload:
        // deleted, remote id PREPARED_ON_SERVER_REMOTE_ID, marked changed and due in a second.
        // Other records are removed from the database outright.
        if (this.mayExistOnServer() || this.getIsDir())
        {
            this.setIsDeleted(true);
            this.setRemoteId(PREPARED_ON_SERVER_REMOTE_ID);
            this.setIsLocalChanged(true);
            // When there is no file on disk, the deletion time is stamped as the local
            // modification time.
            if (!this.getLocalFile().exists())
            {
                this.setLocalLastModified(System.currentTimeMillis());
            }
            this.setNextUploadTime(System.currentTimeMillis() + 1000); // Do it in a second
        }
        else
        {
            success = deleteAllFromDb();
        }
        // After a file-system delete that the client didn't cause, the local-server service is
        // asked to look the path up again.
        if (alreadyDeletedInFs && !alreadyDeletedClientSide)
        {
            LocalServerFileService.getInstance().findByPath(getRemotePath(), false, false);
        }
        ZumoUI.getInstance().getTray().requestRecentMenuRefresh();
        return success;
    }

    public boolean deleteLocal(boolean refreshParent)
    {
        return deleteLocal(refreshParent, false);
    }

    public boolean deleteLocal(boolean refreshParent, boolean safe)
    {
        log.debug("Deleting local file " + toString());
        // The two safe arguments are passed through to StreamingRandomAccessFile.delete, whose
        // first argument is always true here.
        boolean result = new StreamingRandomAccessFile(this, "rw").delete(true, safe, safe);
        RemoteFile parent = getParentFile();
        if (result && parent != null && refreshParent)
        {
            NativeHelper.refreshFile(parent);
        }
        if (result)
        {
            updateAncestorDeflatedCount(isDeflated());
        }
        // The tray's recent menu is refreshed whether or not the delete worked.
        ZumoUI.getInstance().getTray().requestRecentMenuRefresh();
        return result;
    }

    public void updateParentLastModified()
    {
        RemoteFile parentFile = getParentFile();
        // This is possible if we're moving out
        if (parentFile != null)
        {
            // The parent is saved at once, so its new time is stored even if the caller never
            // saves it.
            parentFile.updateLastModified();
            parentFile.save();
        }
    }

    @Override
    public String toString()
    {
        // C is any pending local change, D the deleted flag and RID the remote id.
        return this.getName() + ", C: " + this.getIsLocalContentOrMetadataChanged() + ", D: " + this.getIsDeleted() + ", ID: " + this.getId() + ", Size: "
                + this.getLatestSize() + ", RID: " + this.getRemoteId();
    }

    public String getPath()
    {
        return this.getLocalFile().getPath();
    }

    public void finishServerUpload()
    {
        // Runs after an upload completes: it clears the deflated-edit state, change flags,
        // deflated count and upload links, then refreshes the native view; the caller saves.
        removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
        removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
        setIsLocalChanged(false);
        setIsLocalContentChanged(false);
        setIsServerChanged(false);
        setDeflatedCount(0);
        clearUploadDependency();
        NativeHelper.refreshFile(this);
    }

    // Finish any processing after the server content has been transferred to disk
    public boolean finishServerDownload() throws IOException
    {
        // Already the same means equal sizes and a non-empty local digest equal to the server's.
        // Otherwise one of three paths tries to make the copy current, and the result is true only
        // when the copy is, or was just made, current.
        log.info("Calling finish server download for " + this);

        autoCorrectOnDownload();

        APINotification.Events notifyEvent = APINotification.Events.NEW;
        boolean didUpdateRemote = false;
        boolean isAlreadySame = this.getLocalSize() == this.getServerSize() && this.getLocalDigest() != null && this.getLocalDigest().length() > 0
                && this.getLocalDigest().equals(this.getServerDigest());

        if (!isAlreadySame)
        {
            // If we're on the server but have no digest, reload and try again once the metadata is refreshed.
            if (hasServerId() && StringUtils.isEmpty(getServerDigest()))
            {
                // The callback reloads the record and runs this method again once the metadata
                // request finishes. When metadata was fetched less than ten seconds ago,
                // updateWhenDirty queues nothing and no retry happens.
                updateWhenDirty(new SafeRunnable() {
                    @Override
                    public void safeRun()
                    {
                        try
                        {
                            reload().finishServerDownload();
                        }
                        catch (IOException e)
                        {
                            log.error("error finishing server download", e);
                        }
                    }
                });
            }
            else if (isWatchedChild())
            {
                if (getIsLocalChanged())
                {
                    // Local changes win; they will be uploaded first.
                    log.info("Finished downloading " + this + " , but cannot update since it has already changed ");
                    return false;
                }
                else
                {
                    // The download went to a temp file; move it into the watched location.
                    File dl = this.getTempFile(false);
                    // A zero-byte server file never produces a temp file, so an empty one is
                    // created to move into place.
                    if (!dl.exists() && getServerSize() == 0)
                    {
                        if (!dl.getParentFile().exists())
                        {
                            dl.getParentFile().mkdirs();
                        }
                        dl.createNewFile();
                    }
                    if (!dl.exists())
                    {
                        log.info("returning since there is no temp file");
                        return false;
                    }
                    // The temp file must be as long as getLatestSize; the empty digest argument
                    // keeps the digest check from returning early.
                    if (!shouldComputeDigest(dl.length(), ""))
                    {
                        log.info("returning since can't compute digest for watched File ");
                        return false;
                    }
                    String dlDigest = FileUtility.computeDigest(dl);
                    if (dlDigest == null)
                    {
                        log.error("Could not computeDigest for tmp file created for " + this);
                        // Let's return false and have it be downloaded again
                        return false;
                    }

                    if (!dlDigest.equals(getServerDigest()))
                    {
                        // The downloaded content doesn't match the server digest.
                        log.error("Digest mismatch for downloaded tmp file that needs to go into linked folder " + this);
                        return false;
                    }

                    // Make sure we still own the file locally
                    File linkedFile = getLocalFile();
                    // A non-empty watched file whose disk time no longer matches the recorded
                    // local time was edited after the download began, so the download is discarded
                    // and the local edit is uploaded instead.
                    if (linkedFile.exists() && (getLocalLastModified() != linkedFile.lastModified()) && linkedFile.length() > 0)
                    {
                        log.warn("File " + this + " has changed right before applying server change. Let's ignore this step now. And upload current chagnes");
                        return false;
                    }
                    // The record takes the temp file's time before the move, so the next
                    // comparison against the watched file's disk time matches.
                    setLocalLastModified(dl.lastModified());
                    if (linkedFile.exists())
                    {
                        // An existing target turns the notification from NEW into UPDATE.
                        notifyEvent = APINotification.Events.UPDATE;
                    }
                    linkedFile.delete();
                    linkedFile.getParentFile().mkdirs();
                    if (!FileUtility.moveNoThrow(dl, linkedFile))
                    {
                        log.error("Error moving updated(downloaded) file to the watched location");
                        return false;
                    }
                    setLocalDigest(dlDigest);
                    setLocalSize(this.getServerSize());
                    didUpdateRemote = true; // this doesn't update the remote, but does update the local, which causes a refresh to happen
                    // Music files queue an import operation once they land in the watched folder.
                    if (this.getCategory() == FileCategory.Music.ordinal())
                    {
                        new ItunesImportFileOp(getId()).save();
                    }
                }
            }
            else
            {
                // Cache copies compute their digest from the local file; true means a new digest
                // was stored, not that it matches the server's.
                didUpdateRemote = computeDigest(false);
            }
        }

        if (isAlreadySame || didUpdateRemote)
        {
            // A deflated edit counts as finished even when the digests differ.
            if (this.getLocalDigest().equals(this.getServerDigest()) || isDeflatedEdit())
            {
                setPostDownloadFields();
                if (isWatchedChild())
                {
                    log.debug("add delayed notitification for " + this.getName() + " event " + notifyEvent);
                    APINotification.getInstance().addEvent(notifyEvent, this, null, null);
                    APINotification.getInstance().display();
                }
            }
            else
            {
                if (isWatchedChild())
                {
                    log.error("Server digest of watched Child " + this + " is " + getServerDigest() + " and localDigest = " + getLocalDigest());
                }
                else
                {
                    // Keep the server version: deflate the local copy and fetch the metadata again
                    log.error("Deflating " + this + " since digest for newly downloaded file doesn't match");
                    log.error("Server digest = " + this.getServerDigest() + " and client digest is " + this.getLocalDigest());
                    // Deflating discards the mismatching local copy, and the metadata request
                    // fetches this file's server attributes again.
                    this.deflate(true);

                    SyncManager.getInstance().addMetadataRequest(new MetadataRequest(this, MetadataRequest.Type.SELF));
                }
            }
        }
        // refresh files, only when they were actually downloaded
        boolean isDeflated = (didUpdateRemote || isAlreadySame);
        if (isDeflated)
        {
            // Only a copy that is, or was just made, current refreshes the native view and drops
            // its icon.
            NativeHelper.refreshFile(this);
            NativeHelper.removeIcon(this);
        }
        return isDeflated;
    }

    public void setPostDownloadFields()
    {
        // Runs once the content matches the server: it marks the chunks complete, clears the
        // server change and deflated count, and resets the priority; the caller saves.
        setIsChunkComplete(true);
        setIsServerChanged(false);
        resetSyncPriority();
        setLastAccessed(System.currentTimeMillis()); // Just to ensure that we aren't deflated
        setDeflatedCount(0);

        if (isDeflatedEdit()) // Make sure we get another mod notification if we need to
        {
            removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
            removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
            // A deflated edit that has finished downloading triggers an upload pass, so the edit
            // made while deflated is sent.
            SyncManager.getInstance().forceUpload(true);
        }
    }

    public boolean isFullyChunked()
    {
        // An empty file counts as fully chunked.
        if (this.getLocalSize() == 0)
        {
            return true;
        }
        long previousEndPosition = 0;
        for (Chunk chunk : Chunk.getChunksByTypeForFile(this, Chunk.STANDARD)) // Chunks in order of position
        {
            // Each chunk must start exactly where the previous one ended, and the last must end at
            // the local size. Example: size 100 with chunks 0-40 and 40-100 is complete; 0-40 and
            // 50-100 fails at the gap.
            if (previousEndPosition != chunk.getPositionStart())
            {
                return false;
            }
            else
            {
                previousEndPosition = chunk.getPositionEnd();
            }
        }
        return previousEndPosition == getLocalSize();
    }

    public boolean computeDigest()
    {
        return computeDigest(true);
    }

    protected boolean shouldComputeDigest(long size, String digest)
    {
        // Folders and records on no server never need a digest.
        if (getIsDir() || !isOnServer())
        {
            log.info("Should not compute digest for " + this);
            return false;
        }

        // The size must equal getLatestSize. Example: a latest size of 100 with a given size of 90
        // returns false; the log adds detail only when 90 equals the server size.
        if (size != getLatestSize())
        {
            if (size == getServerSize())
            {
                log.info("Local size: " + getLocalSize() + " matches server size but latest size is: " + getLatestSize());
            }
            return false;
        }
        else if (!StringUtils.isEmpty(digest) && digest.equals(getServerDigest()))
        {
            // The digest already matches the server's
            log.info("Should not compute digest for " + this);
            return false;
        }
        return true;
    }

    public boolean computeDigest(boolean throwOut)
    {
        // throwOut true skips shouldComputeDigest and always computes; false computes only when
        // the local size and digest suggest a change.
        if (!throwOut && !shouldComputeDigest(getLocalSize(), getLocalDigest()))
            return false;

        File uFile = this.getLocalFile();
        if (!uFile.exists())
        {
            log.info("when computing digest, the local file does not exist.");
            return false;
        }
        if (!uFile.canRead())
        {
            log.error("Not able to read localFile: " + uFile.getAbsolutePath());
            return false;
        }

        // Reads through StreamingRandomAccessFile rather than the plain file; the new digest is
        // set in memory only, and the caller saves.
        String newDigest = FileUtility.computeDigest(new StreamingRandomAccessFile(this, "r", true));
        if (newDigest == null)
        {
            log.info("Computing digest failed for " + this);
            return false;
        }
        this.setLocalDigest(newDigest);
        return true;
    }

    // Changes made on a stale copy are replayed on the cached instance through the property bag.
    @Override
    public boolean save() {
        // getByPath reads a row and caches that copy under the class lock. A save holds the same
        // lock, so a copy read before it cannot become the cached instance after it.
        synchronized (RemoteFile.class)
        {
            return saveThroughCache();
        }
    }

    /**
     * New entries write themselves. Otherwise the cached instance is fetched by id. If it is
     * another object, each recorded setter call is replayed on it by reflection and that instance
     * is saved, which re-enters save; the class lock is reentrant, so that works. If it is this
     * object, the inherited save writes it. The bag is cleared only after a successful write.
     */
    private synchronized boolean saveThroughCache() {
        RemoteFile dbFileObj = null;
        boolean result = true;
        if (this.isNewEntry())
        {
            dbFileObj = this;
        }
        else
        {
            dbFileObj = RemoteFile.getById(this.getId());
            if (dbFileObj != null && dbFileObj != this)
            {
                synchronized (propertyBagForSave)
                {
                    for (PropertyContainer propertyObj : propertyBagForSave)
                    {
                        // setters is keyed by name alone, so the recorded name selects the method.
                        Method mtd = setters.get(propertyObj.getSetterName());
                        if (mtd == null)
                        {
                            log.error("mtd is null for: " + propertyObj.getSetterName());
                        }
                        try
                        {
                            // Setters of several parameters are recorded with their arguments in an array.
                            mtd.invoke(dbFileObj, mtd.getParameterTypes().length > 1 ? (Object[]) propertyObj.getValue() : new Object[] { propertyObj.getValue() });
                        }
                        catch (IllegalAccessException ex)
                        {
                            log.error("Shouldn't ever has this error during invoke", ex);
                        }
                        catch (InvocationTargetException ex)
                        {
                            log.error("Shouldn't ever has this error during invoke", ex);
                        }
                    }
                    // The replayed setters record in the cached instance's own bag, which that
                    // instance's save writes and clears.
                    result = dbFileObj.save();
                    if (result)
                    {
                        propertyBagForSave.clear();
                    }
                }
            }
        }

        // this is NOT an else-if
        if (this == dbFileObj)
        {
            synchronized (propertyBagForSave)
            {
                result = super.save();
                if (result)
                {
                    this.propertyBagForSave.clear();
                }
            }
        }

        if (result)
        {
            // The written instance's path is recomputed on next use, and the instance cache keeps
            // the instance only while it isn't deleted.
            if (dbFileObj != null)
            {
                dbFileObj.resetLocalFile();
                // Deleted files are not kept in the cache
                if (!dbFileObj.getIsDeleted())
                {
                    fileCache.put(dbFileObj.getId(), dbFileObj);
                }
                else
                {
                    fileCache.invalidate(dbFileObj.getId());
                }
            }
            else
            {
                this.resetLocalFile();
                fileCache.invalidate(this.getId());
            }
            // Saving the watched root resets its cached id.
            this.clearSpecialCaches();
        }
        else
        {
            log.error("Save failed for " + this, new Exception());
        }
        return result;
    }

    public boolean copyIfLocallyAvailable() throws IOException
    {
        if (this.getIsDir()) return false;

        // Looks for another record whose local digest and size equal this file's server digest and
        // size, then copies that record's content instead of downloading.
        RemoteFile matchingRemoteFile = RemoteFile.read(RemoteFile.class, SQL.GET_FILE_BY_LOCAL_DIGEST_AND_SIZE.prepared(), "error trying to updateLocalFile",
                this.serverDigest, this.serverSize);
        boolean success = false;
        if (matchingRemoteFile != null && matchingRemoteFile.getLocalFile().exists() && matchingRemoteFile.getLocalFile().isFile())
        {
            StreamingRandomAccessFile srcFile = new StreamingRandomAccessFile(matchingRemoteFile, "r");
            StreamingRandomAccessFile dstFile = new StreamingRandomAccessFile(this, "r");
            success = srcFile.copyFile(dstFile);
            if (success)
            {
                // The copy is treated as a completed download.
                this.setIsChunkComplete(true);
                this.setIsServerChanged(false);
                this.save();
            }
        }
        return success;
    }

    public String getRemotePath()
    {
        return getRemotePath(false);
    }

    public String getRemotePath(boolean useInternalName)
    {
        // Built recursively from the root down. The root contributes an empty name, so the root's
        // path is "/" and a child named "docs" gets "/docs".
        String parentName = "";
        String name = this.getName();
        RemoteFile parentFile = getParentFile();
        if (parentFile != null)
        {
            parentName = parentFile.getRemotePath(useInternalName);
        }
        else if (this.getParentId() != ROOT_PARENT_ID)
        {
            // An orphan, a non-root whose parent is missing, is flagged as a critical error, and
            // its path is built as if it sat at the root.
            log.error("This is not good. Orphan alert!. " + this + " is an orphan. And parent id is: " + this.getParentId());
            MiscSettings.setHasCriticalErrors(true);
        }
        else
        {
            name = "";
        }
        // With useInternalName, a special file's segment uses its type's internal name instead of
        // its display name.
        if (useInternalName && SpecialFile.isSpecialFile(this))
        {
            SpecialFile.Types type = SpecialFile.Types.findById(this.getId());
            name = type.getInternalName();
        }

        return RemoteFile.getRemotePath(parentName, name);
    }

    public boolean createNewFileOrDir() throws IOException
    {
        return createNewFileOrDir(false, false);
    }

    public boolean createNewFileOrDirFromFW()
    {
        boolean success = false;
        try
        {
            success = createNewFileOrDir(false, true);
            // Only files get a category, detected from the name.
            if (!isDir)
            {
                setCategory(FileCategory.detectCategory(name).getValue());
            }
        }
        catch (IOException e)
        {
            log.error("Should never be here. " + e);
        }
        return success;
    }

    public boolean createNewFileOrDir(boolean isFromServer, boolean isLocal) throws IOException
    {
        // Creation permission is waived for changes coming from the server.
        if (!this.canCreate(isLocal) && !isFromServer)
        {
            return false;
        }

        if (this.getIsDir())
        {
            // With isLocal true the disk is not touched, as in createNewFileOrDirFromFW.
            if (!isLocal)
            {
                this.getLocalFile().mkdirs();
            }
        }
        else
        {
            if (!isLocal)
            {
                this.getLocalFile().getParentFile().mkdirs();
                // Any existing file at the path is deleted, so the new file starts empty.
                FileUtility.delete(this.getLocalFile(), isWatchedChild());
                if (!this.getLocalFile().createNewFile())
                {
                    return false;
                }
            }
            if (isFromServer)
            {
                this.getLocalFile().setLastModified(this.getServerLastModified());
            }
            else
            {
                this.setServerLastModified(0); // This is the only case where we regress the serverLastModified
            }

            // Local size and digest are reset to 0 and "", and the server values are set to match,
            // so a new empty file isn't seen as changed on the server.
            this.resetLocalFileVars();
            this.setServerSize(this.getLocalSize());
            this.setServerDigest(this.getLocalDigest());
        }
        if (!isLocal)
        {
            this.setCreationTime(System.currentTimeMillis());
            this.updateLastModified();
            this.updateParentLastModified();
        }
        this.setIsLocalChanged(true);
        this.setIsDeleted(false);
        this.setIsServerChanged(false);
        if (!this.hasServerId())
        {
            // inherit the server id of the parent
            this.setServerId(this.getParentFile().getServerId());
        }
        if (!isFromServer)
        {
            this.setNextUploadTime(System.currentTimeMillis() + 7500); // Upload in 7.5 seconds.
        }

        return true;
    }

    /** Returns whether files can be created in the specified directory. */
    private boolean canCreate(boolean isLocal)
    {
        // Without a parent there is no folder to create in.
        RemoteFile parentFile = this.getParentFile();
        if (parentFile == null)
        {
            return false;
        }
        // Only local creation is allowed directly under the organisational watched root.
        if (!isLocal && parentFile.equals(SpecialFile.getOrganizationalWatchedRoot()))
        {
            return false;
        }
        // On macOS, nothing but ignored system files may be created directly under a local-server
        // root.
        if (Platform.isMacOS() && parentFile.isLocalServerRoot() && !shouldIgnore())
        {
            return false;
        }
        if (!parentFile.getIsWritable())
        {
            return false;
        }
        return true;
    }

    /** Returns whether this file can be moved to the specified directory. */
    private boolean canMove(RemoteFile destinationFile)
    {
        // Needs the movable permission on this file and write permission on the destination
        // record's parent, the folder the file moves into.
        RemoteFile destinationParent = destinationFile.getParentFile();
        return this.getIsMovable() && destinationParent.getIsWritable();
    }

    protected File calculateLocalFile()
    {
        if (isWatchedChild())
        {
            return calculateLocalFileForFW();
        }
        // Example: server id "s1" and remote path "/docs/a.txt" give <cache
        // root>/___s1___/docs/a.txt; the empty segment from the leading slash is skipped.
        File uf = RemoteFile.getCacheRoot();
        String[] pathSplit = this.getRemotePath().split("/");
        if (hasServerId())
        {
            uf = new File(uf, "___" + getServerId() + "___");
        }
        for (int i = 0; i < pathSplit.length; i++)
        {

            if (pathSplit[i].length() == 0)
            {
                continue;
            }
            uf = new File(uf, pathSplit[i]);
        }

        return uf;
    }

    private File calculateLocalFileForFW()
    {
        // Watched children live under the watched folder's cache path rather than the cache root;
        // a missing ancestor record or missing folder info gives null.
        RemoteFile watchedAncestor = getById(this.getWatchedAncestorId());
        if (watchedAncestor == null)
        {
            log.error("Shouldn't even be the case. Just let's just log a sanity error for now." + this.getWatchedAncestorId()
                    + " doesn't exist");
            return null;
        }

        WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(this.getWatchedAncestorId());
        if (wfi == null)
        {
            log.error("Shouldn't be the case. Logging sanity error for now." + watchedAncestor + " exists but has no folder watch info.");
            return null;
        }

        return fwLocalFileHelper(wfi.getCachePath(), watchedAncestor);
    }

    private File fwLocalFileHelper(String fwCachePath, RemoteFile watchedAncestor)
    {
        // Recurses up to the watched ancestor, then appends each name on the way back down; any
        // missing parent makes the result null.
        if (this.equals(watchedAncestor))
        {
            return new File(fwCachePath);
        }
        else
        {
            RemoteFile parent = getParentFile();
            if (parent == null)
            {
                log.error("Cannot generate local file since parent is null for " + this);
                return null;
            }
            File fwFile = parent.fwLocalFileHelper(fwCachePath, watchedAncestor);
            if (fwFile == null)
            {
                return null;
            }
            return new File(fwFile, this.name);
        }
    }

    private boolean updateMetadataAttributes(Map<String, Object> fileAttributes, boolean delayNotification)
    {
        boolean result = true;

        // Server times arrive in seconds. The stored time only moves forward, and metaDataChanged
        // records whether it did.
        long serverLastModifiedFromAttrs = APIHelper.getLongValue(fileAttributes, LAST_MODIFIED, 0) * 1000;
        long existingServerLastModified = this.getServerLastModified();

        boolean metaDataChanged = (serverLastModifiedFromAttrs > existingServerLastModified);
        if (metaDataChanged)
        {
            this.setServerLastModified(serverLastModifiedFromAttrs);
        }

        long newRemoteId = APIHelper.getLongValue(fileAttributes, ID, -1);
        // A different remote id for a file already known to the server is only logged; the code
        // further down decides which id wins.
        if (newRemoteId != -1 && newRemoteId != this.getRemoteId() && this.hasRemoteId())
        {
            log.warn("Updating with different remote id, remoteId: " + this.getRemoteId() + ", file: " + this + ", updating with data: " + fileAttributes);
        }

        this.setIsLinked(APIHelper.getBooleanValue(fileAttributes, ISLINKED, false));
        this.setOwner(APIHelper.getValue(fileAttributes, OWNER, UserSettings.getEmail()));
        this.setRealId(APIHelper.getLongValue(fileAttributes, REAL_ID, NO_REMOTE_ID));
        this.setPermChanged(false);
        this.setEmbeddable(APIHelper.getBooleanValue(fileAttributes, EMBEDDABLE, false));
        this.setCategory(APIHelper.getIntValue(fileAttributes, CATEGORY, FileCategory.Other.getValue()));
        // An absent server_id key sets the server id to null.
        this.setServerId(APIHelper.getValue(fileAttributes, "server_id", null));
        // An absent key stores -2.
        this.setExtendedAttribute("local_server_file_id", APIHelper.getLongValue(fileAttributes, "local_server_file_id", -2));

        resetSyncPriority();

        // Creation time is taken from the server only while it is unset.
        if (this.creationTime == 0)
        {
            this.setCreationTime(APIHelper.getLongValue(fileAttributes, CREATION_TIME, 0) * 1000);
        }

        // An absent shares key leaves the shares alone; an empty list clears them.
        if (fileAttributes.get(SHARES) != null)
        {
            List<Map<String, Object>> serverShares = (List<Map<String, Object>>) fileAttributes.get(SHARES);
            if (serverShares.isEmpty())
            {
                this.setShares(null);
            }
            else
            {
                List<Share> fileShares = Share.parseAndSetAcls(this, serverShares);
                this.setShares(fileShares);
            }
        }

        if (!this.getIsDir())
        {
            this.setLastContributor(APIHelper.getValue(fileAttributes, LAST_CONTRIBUTOR, null));
        }

        // Extended attributes arrive as a YAML string, parsed with SafeConstructor so that only
        // standard types are built. A parse error is logged, and the other updates still apply.
        String extAttrs = APIHelper.getValue(fileAttributes, EXT_ATTRS, null);
        if (extAttrs != null)
        {
            try
            {
                Yaml y = new Yaml(new SafeConstructor());
                Map<String, Object> extAttrMap = (Map<String, Object>) y.load(extAttrs);
                if (extAttrMap != null)
                {
                    this.mergeExtendedAttributes(extAttrMap);
                }
            }
            catch (Exception ex)
            {
                log.error("Error parsing extended attributes:" + extAttrs, ex);
            }
        }

        String newFileName = APIHelper.getValue(fileAttributes, NAME, "");
        long newParentId = APIHelper.getLongValue(fileAttributes, PARENT_ID, NO_PARENT_ID);
        // For a non-root whose incoming id equals the current remote id, the parent's remote id
        // and the name are compared to detect a server-side move or rename. Otherwise the incoming
        // id, possibly -1, replaces the remote id.
        if (this.parentId != ROOT_PARENT_ID && newRemoteId != -1 && newRemoteId == this.remoteId)
        {
            if (!SpecialFile.isSpecialFile(this))
            {
                RemoteFile parentFile = this.getParentFile();
                if (parentFile != null)
                {
                    long parentRemoteId = parentFile.getRemoteId();
                    // If the parent id and name properties match
                    if ((!parentFile.hasRemoteId() || newParentId == parentRemoteId) && newFileName.equals(this.name))
                    {
                        // An unchanged position only queues an update notification, and only for a
                        // non-watched file whose time advanced when notifications are delayed.
                        if (metaDataChanged && delayNotification && !this.isWatchedChild())
                        {
                            APINotification.getInstance().addEvent(APINotification.Events.UPDATE, this, null, null);
                        }
                    }
                    else
                    {
                        // A parent without a remote id can't be compared, so only the name can
                        // differ and the rename stays in the same folder.
                        if (parentFile.hasRemoteId() && newParentId != parentRemoteId)
                        {
                            // Fetch the new parent file if it is different
                            parentFile = RemoteFile.getByRemoteId(newParentId);
                        }

                        // Renamed or moved on the server
                        log.info("Processing server move, from parent: " + parentRemoteId + " and name " + this.getName() + "to parent: "
                                + newParentId + " and name " + newFileName);
                        result = this.handleServerRename(parentFile, newFileName);
                        if (!result)
                        {
                            log.info("The server move failed.");
                        }
                    }
                }
                else
                {
                    log.info("Parent of " + this + " is null. Which means this has to be deleted." + this.getIsDeleted());
                }
            }
        }
        else
        {
            this.setRemoteId(newRemoteId);
        }
        // Compares against the time held before this update, so a file enters the recent list only
        // when its server time advanced.
        if (serverLastModifiedFromAttrs > existingServerLastModified)
        {
            RecentFile.updateRecentlyChanged(this);
        }

        return result;
    }

    private void updateContentAttributes(Map<String, Object> fileAttributes, boolean delayNotification)
    {
        long serverLastModifiedFromAttrs = APIHelper.getLongValue(fileAttributes, LAST_MODIFIED, 0) * 1000;
        long existingServerLastModified = this.getServerLastModified();
        // Attributes older than the stored server time are ignored; equal times are still applied.
        if (serverLastModifiedFromAttrs < existingServerLastModified)
        {
            return; // content older than what we have is ignored
        }

        if (!this.getIsDir())
        {
            this.setServerSize(APIHelper.getLongValue(fileAttributes, SIZE, 0)); // directories won't have size 
        }

        // newDigest defaults to "" when the key is absent.
        String newDigest = APIHelper.getValue(fileAttributes, DIGEST, "");
        // empty files always carry the digest of empty content
        if (!this.getIsDir() && this.getLocalSize() == this.getServerSize() && this.getLocalSize() == 0)
        {
            // Both sizes being zero means the content is empty, so both digests take the
            // empty-content value and no change can be detected.
            this.setLocalDigest("d41d8cd98f00b204e9800998ecf8427e");
            newDigest = this.getLocalDigest();
            this.setServerDigest(this.getLocalDigest());
        }
        // Changed means the incoming digest differs from the stored server digest and the local
        // copy doesn't already hold that content. Example: server "A", incoming "B" and local "B"
        // with equal sizes is not changed; with local "A" it is.
        boolean isServerChangedNow = !this.getServerDigest().equals(newDigest)
                && (!this.getLocalDigest().equals(newDigest) || (this.getLocalSize() != this.getServerSize()));

        // With delayNotification false the flag is cleared, and folders never get it here.
        this.setIsServerChanged(delayNotification && isServerChangedNow && !this.getIsDir());

        // Forcefully mark watched children serverChanged so their local updates will complete.
        if (getIsDir() && isWatchedChild())
        {
            this.setIsServerChanged(true);
        }

        if (!this.getIsDir() && newDigest.length() == 0)
        {
            // an empty server digest is only taken for files without a server id
            if (!this.hasServerId())
            {
                log.warn("Setting file to empty digest, attributes: " + fileAttributes);
                this.setServerDigest(newDigest);
            }
        }
        else
        {
            this.setServerDigest(newDigest);
        }

        // A changed file that is already in the database, not deleted and outside watched folders
        // is reported to the native file system as modified.
        if (!this.getIsDir() && this.getIsServerChanged() && this.existsInDB() && !this.getIsDeleted() && !isWatchedChild())
        {
            NativeHelper.reportExternalChanges(this, Constants.ExternalFsAction.MODIFIED);
        }

        // An outdated local copy with no pending changes and a zero deflated count, whose content
        // can't be fetched as a diff, is deflated; cached reads are refreshed even if the
        // deflation throws.
        if (!this.getIsDir() && this.getIsServerChanged() && !this.getIsLocalContentOrMetadataChanged() && !ServerAPI.canDownloadDiff(this)
                && this.getDeflatedCount() == 0
                && StringUtils.isNotEmpty(this.getLocalDigest()))
        {
            // The local copy is outdated and can't be patched; deflate it
            try
            {
                log.info("deflating " + this + "  since serverDigest " + this.getServerDigest() + " != localDigest " + this.getLocalDigest());
                this.deflate(true);
            }
            catch (IOException ioException)
            {
                log.error("Could not deflate " + this, ioException);
            }
            FileSystemCallback.refreshCachedReads(this);
        }

        // For watched children the local time is set only once: from the attributes when positive,
        // else now. Other files take a later time from the attributes or, when a non-empty file
        // just changed on the server, now, so the change reads as newer.
        long localLastModifiedFromAttrs = APIHelper.getLongValue(fileAttributes, LOCAL_MODIFIED, 0) * 1000;
        if (this.isWatchedChild())
        {
            if (this.localLastModified == 0) // First known setting
            {
                this.setLocalLastModified(localLastModifiedFromAttrs > this.localLastModified ? localLastModifiedFromAttrs : System.currentTimeMillis());
            }
        }
        else if (localLastModifiedFromAttrs > this.localLastModified)
        {
            this.setLocalLastModified(localLastModifiedFromAttrs);
        }
        else if (this.getLocalSize() > 0 && this.getIsServerChanged() && !this.getIsDir())
        {
            log.info("Server changed and diff changed for: " + this + ", bumping mod time");
            this.setLocalLastModified(System.currentTimeMillis());
        }
    }

    private void autoCorrectOnDownload()
    {
        if (!this.getIsLocalChanged())
        {
            // Without local changes, a leftover deflated edit state is dropped
            this.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
            this.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
        }
    }

    private void clearCircularDependency()
    {
        // Both links must be set for a loop to exist.
        if (this.getUploadBefore() == -2 || this.getUploadAfter() == -2)
        {
            return;
        }

        // Follows the upload-after chain from this record; reaching a record whose link points
        // back here means a loop. Example: A.after = B and B.after = A stops at B and clears A's
        // link.
        RemoteFile parent = this.getUploadAfterFile();
        while (parent != null && parent.getUploadAfter() != -2 && parent.getUploadAfter() != this.getId())
        {
            parent = parent.getUploadAfterFile();
        }
        if (parent != null && parent.getUploadAfter() == this.getId())
        {
            // We successfully found the circular dependency. Break it
            this.setUploadAfter(-2);
        }
    }

    private boolean mayExistOnServer()
    {
        // Also true for tombstones awaiting upload, whose remote id is
        // PREPARED_ON_SERVER_REMOTE_ID.
        return isOnServer() || getRemoteId() == PREPARED_ON_SERVER_REMOTE_ID;
    }

    private boolean handleServerRename(RemoteFile newParent, String newName)
    {
        log.info("remote file name is: " + newName);
        log.info("dest parent is: " + newParent);

        // The destination record comes from the new parent, reusing a tombstone of the same name
        // when one exists.
        RemoteFile destFile = newParent.findOrCreate(newName);
        destFile.setName(newName);
        String newFileRemotePath = destFile.getRemotePath();

        // This FSLogger shadows the class's log field for the rest of the method.
        FSLogger log = FSLogger.getLog();

        // The rename event is queued before the transaction runs.
        APINotification.getInstance().addEvent(APINotification.Events.RENAME, this, destFile, null);
        // alreadyMovedInFs is passed as true because the server has already made the move.
        boolean success = this.renameToTransaction(destFile, newFileRemotePath, false, true);
        log.journal(this, destFile, FileSystemCallback.OP.MOVE, success ? FileSystemCallback.FsStatus.SUCCESS : FileSystemCallback.FsStatus.INTERNAL_ERROR,
                true);

        return success;
    }

    private boolean canDeleteTree()
    {
        // A tree can be dropped only when no record in it has local changes and every record is on
        // a server; only undeleted children are checked.
        if (this.getIsLocalChanged())
        {
            return false;
        }
        if (!this.isOnServer())
        {
            return false;
        }
        if (this.getIsDir())
        {
            List<RemoteFile> children = getChildren(false);
            if (children != null)
            {
                for (RemoteFile child : children)
                {
                    if (!child.canDeleteTree())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void restoreFile()
    {
        FileLock lock = new FileLock(this);

        try
        {
            // Network transfers stop while the record is revived, and the server fields are
            // blanked so it is uploaded as new; the lock and transfers are released in finally.
            SyncManager.getInstance().cancelNetworkIO(this);
            lock.acquire();

            this.setIsDeleted(false);
            this.setIsLocalChanged(true);
            this.setServerSize(0);
            this.setServerDigest("");
            this.setServerLastModified(0);
            this.save();
        }
        finally
        {
            lock.release();
            SyncManager.getInstance().resumeNetworkIO(this);
        }
    }

    public long getTotalSize()
    {
        // Sums getLatestSize over undeleted descendants; a folder itself adds nothing.
        if (!getIsDir())
        {
            return getLatestSize();
        }
        long totalSize = 0;
        for (RemoteFile rf : getChildren())
        {
            totalSize += rf.getTotalSize();
        }
        return totalSize;
    }

    public boolean hasUploadBefore()
    {
        // A link to a missing record is cleared in memory and reported as none; the caller must
        // save for the cleared link to be kept.
        if (getUploadBefore() == -2)
        {
            return false;
        }
        else
        {
            RemoteFile before = getById(getUploadBefore());
            if (before == null)
            {
                log.debug("We have an upload before but that file doesn't exist. " + this);
                // Clear the dangling dependency
                setUploadBefore(-2);
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    public boolean hasUploadAfter()
    {
        if (getUploadAfter() == -2)
        {
            return false;
        }
        else
        {
            // The link holds only while the linked record still points back here and has pending
            // changes; otherwise it is cleared in memory.
            RemoteFile after = getById(getUploadAfter());
            if (after == null)
            {
                log.debug("We have an upload after but that file doesn't exist. " + this);
                setUploadAfter(-2);
                return false;
            }
            else if ((after.getUploadBefore() == getId()) && after.getIsLocalContentOrMetadataChanged())
            {
                return true;
            }
            else
            {
                setUploadAfter(-2);
                return false;
            }
        }
    }

    public void setThrottlingAfterDependency()
    {
        if (getUploadAfter() == -2)
        {
            return;
        }
        RemoteFile after = getById(getUploadAfter());
        // Example: this record due at 5000 and the linked one at 8000 moves this record to 9000
        // and saves it.
        if (after != null && (this.getNextUploadTime() < after.getNextUploadTime()))
        {
            // Note that if there is a circular dependency we can end up constantly pushing our nextUploadTime
            log.info("File: " + this + " has dependency on " + after + ". Setting nextUploadTime to after: " + after.getNextUploadTime());
            this.setNextUploadTime(after.getNextUploadTime() + 1000);
            this.save();
        }
    }

    public void clearUploadDependency()
    {
        if (this.getUploadBefore() != -2)
        {
            RemoteFile uploadBeforeFile = this.getUploadBeforeFile();
            // The other side of the link is cleared and saved only when it still points here; this
            // record's side is cleared without a save.
            if (uploadBeforeFile != null && uploadBeforeFile.getUploadAfter() == this.getId())
            {
                uploadBeforeFile.setUploadAfter(-2);
                uploadBeforeFile.save();
            }
        }
        this.setUploadBefore(-2);
    }

    // WATCHED FOLDER methods
    public boolean isWatchedStructure()
    {
        // True for the organisational root and this machine's watched root, not for folders inside
        // them.
        return this.equals(SpecialFile.getOrganizationalWatchedRoot()) || this.equals(getWatchedRoot());
    }

    public boolean isActualWatchedFolder()
    {
        // A watched folder is its own watched ancestor; unsaved records (id -2) never qualify.
        return (getId() != -2 && getWatchedAncestorId() == getId());
    }

    public boolean isLinkedNode()
    {
        if (isActualWatchedFolder())
            return true;

        return isWatchedStructure();
    }

    public boolean isWatchedChild()
    {
        // True for the watched folder itself and for everything under it.
        return this.getWatchedAncestorId() > 0;
    }

    public boolean isWatchedFolderOfAnotherMachine()
    {
        // Matches records two levels below the organisational root or this machine's watched root
        // that aren't watched here. getWatchedRoot puts one folder per computer under the
        // organisational root, so such records lie in other computers' folders.
        return !this.isWatchedChild() && this.getParentFile() != null && this.getParentFile().getParentFile() != null
                && this.getParentFile().getParentFile().isWatchedStructure();
    }

    public void resetLocalFileVars()
    {
        this.setLocalSize(0);
        this.setLocalDigest("");
    }

    public boolean isMusic()
    {
        return getCategory() == FileCategory.Music.getValue();
    }

    public boolean isVideo()
    {
        return getCategory() == FileCategory.Video.getValue();
    }

    public RemoteFile getOrphanedParent()
    {
        // Climbs to the highest record whose parent can't be loaded and returns it; a chain that
        // reaches a root gives null.
        RemoteFile parent = this.getParentFile();
        if (parent == null)
        {
            if (this.getParentId() != ROOT_PARENT_ID)
            {
                return this;
            }
            else
            {
                return null;
            }
        }
        return parent.getOrphanedParent();
    }

    public boolean hasDeflateTimePassed()
    {
        // True when the last access was more than DEFLATE_WAIT_TIME ago.
        if (getLastAccessed() < minTimeBeforeDeflate())
        {
            return true;
        }
        return false;
    }

    /**
     * Id of the watched folder this record lies in, NO_PARENT_ID when there is none; positive
     * values make isWatchedChild true.
     */
    protected long watchedAncestorId;

    /**
     * Memoized by getLocalFile and cleared by resetLocalFile.
     */
    protected File localFile;

    private void clearSpecialCaches()
    {
        // Only saving the watched root clears anything.
        if (!this.equals(RemoteFile.getWatchedRoot()))
            return;
        watchedRootId = NO_PARENT_ID;
    }

    /*
     * Setters by method name, used to replay the property bag onto another instance.
     */
    protected static Hashtable<String, Method> setters = new Hashtable<String, Method>();
    /**
     * Built from getMethods, so inherited public methods are included. The map is keyed by name
     * only, so overloads share one entry and save replays whichever one was stored last.
     */
    static
    {
        Method[] mtds = RemoteFile.class.getMethods();
        for (Method mtd : mtds)
        {
            setters.put(mtd.getName(), mtd);
        }
    }

    public static void handleLocalServerOnline(String localServerId)
    {
        // Creates a fresh path cache and runs UPDATE_LOCAL_CHANGED_FILES_BY_SERVER_ID with 0 where
        // the offline handler passes a time a day ahead, then triggers an upload pass.
        pathCaches.put(localServerId, new LRUCache<String, Long>(1000));
        DBServer.getInstance().executeUpdate(SQL.UPDATE_LOCAL_CHANGED_FILES_BY_SERVER_ID.getQuery(), "Could not update files with server_id = " + localServerId, 0, localServerId);
        SyncManager.getInstance().forceUpload();
    }

    public static void handleLocalServerOffline(String localServerId)
    {
        // Without a path cache, getByPath resolves this server's paths through the database.
        pathCaches.remove(localServerId);
        // postpone uploads for a day
        DBServer.getInstance().executeUpdate(SQL.UPDATE_LOCAL_CHANGED_FILES_BY_SERVER_ID.getQuery(), "Error setting upload state when local server offline " + localServerId, System.currentTimeMillis() + 86400000L, localServerId);
    }

    public static void resetCache()
    {
        // Clears the entries of each path cache but keeps the caches, so servers stay registered;
        // watchedRootId is not reset here.
        synchronized (pathCaches)
        {
            for (String key : pathCaches.keySet())
            {
                LRUCache<String, Long> pathCache = pathCaches.get(key);
                if (pathCache != null)
                {
                    pathCache.clear();
                }
            }
        }

        fileCache.clear();
        rootIds.clear();
        welcomeId = NO_PARENT_ID;
    }

    public static RemoteFile getByPath(String serverId, String path)
    {
        return getByPath(serverId, path, false);
    }

    public static RemoteFile getByPath(String serverId, String path, String name)
    {
        // Joins path and name with getRemotePath before resolving.
        return getByPath(serverId, getRemotePath(path, name));
    }

    public static synchronized RemoteFile getByPath(String serverId, String path, boolean validateAndInsert)
    {
        return getByPath(serverId, path, validateAndInsert, false);
    }

    public static synchronized RemoteFile getByPath(String serverId, String path, boolean validateAndInsert, boolean ignoreParentPermissions)
    {
        // Resolves a path one segment at a time by recursing on its parent. Example: "/docs/a.txt"
        // resolves "/docs", which resolves "/" to the server's root, then each child by name. The
        // path cache is consulted only when not inserting, and its keys are lower-cased, so paths
        // that differ only by case share an entry.
        Long id = null;

        if (path == null)
        {
            return null;
        }

        if (path.equals("/"))
        {
            return RemoteFile.getRemoteRoot(serverId);
        }
        LRUCache<String, Long> pathCache = pathCaches.get(serverId);
        String key = path.toLowerCase(Locale.ENGLISH);
        if (!validateAndInsert)
        {
            if (pathCache != null)
            {
                id = pathCache.get(key);
            }
            if (id != null)
            {
                RemoteFile fFile = RemoteFile.fileCache.get(id);
                // The fileCache can still be entries that were deleted.
                if (fFile == null || fFile.getIsDeleted())
                {
                    if (pathCache != null)
                    {
                        pathCache.invalidate(key);
                    }
                }
                else
                {
                    return fFile;
                }
            }
        }

        File f = new File(path);
        String parentName = f.getParent();

        RemoteFile parentFile = null;
        // A single-segment path without a parent part hangs off the root.
        if ((parentName == null || parentName.length() == 0) && path.length() > 0)
        {
            parentFile = RemoteFile.getRemoteRoot(serverId);
        }
        else
        {
            parentFile = RemoteFile.getByPath(serverId, FileUtility.getCleanPath(parentName), validateAndInsert, ignoreParentPermissions);
        }

        if (parentFile == null)
        {
            return null;
        }

        // When inserting, deleted children are included so a tombstone is reused, and a missing
        // child is created unsaved.
        RemoteFile remoteFile = parentFile.getChildByName(f.getName(), validateAndInsert);
        if (remoteFile == null && validateAndInsert)
        {
            remoteFile = parentFile.validateAndCreate(f.getName(), ignoreParentPermissions);
        }

        // Only records already in the database are cached; a record created just above is returned
        // without being saved.
        if (remoteFile != null && remoteFile.existsInDB())
        {
            if (pathCache != null)
            {
                pathCache.put(key, remoteFile.getId());
            }
            RemoteFile.fileCache.put(remoteFile.getId(), remoteFile);
        }

        if (!validateAndInsert && remoteFile != null && remoteFile.getIsDeleted())
        {
            // Just log, for future investigation.
            log.info("File is deleted yet returned by getByPath " + remoteFile);
        }
        return remoteFile;
    }

    public static void invalidateRemotePaths(String serverId, Collection<String> paths)
    {
        // Each path is looked up without inserting, invalidated together with its subtree, and
        // refreshed in the native view.
        if (StringUtils.isNotEmpty(serverId) && paths != null)
        {
            for (String path : paths)
            {
                RemoteFile file = RemoteFile.getByPath(serverId, path);
                if (file != null)
                {
                    file.invalidateAllInPath();
                    NativeHelper.refreshFile(file);
                }
            }
        }
    }

    public static RemoteFile getWatchedRoot()
    {
        return getWatchedRoot(false);
    }

    public static synchronized RemoteFile getWatchedRoot(boolean insert)
    {
        RemoteFile linkedFolderRoot = null;
        // The cached id is tried first; an evicted or removed record falls through to the lookup
        // by computer name.
        if (watchedRootId != NO_PARENT_ID)
        {
            linkedFolderRoot = RemoteFile.getById(watchedRootId);
        }
        if (linkedFolderRoot == null)
        {
            RemoteFile organizationalRoot = SpecialFile.getOrganizationalWatchedRoot(insert);
            if (organizationalRoot != null)
            {
                String myName = AppSettings.getComputerName();
                // This machine's watched root is the organisational root's child named after this
                // computer, whether deleted or not.
                linkedFolderRoot = organizationalRoot.getChildByName(myName, true);
                if (linkedFolderRoot == null)
                {
                    if (!insert)
                    {
                        return linkedFolderRoot;
                    }
                    // Created, marked as a changed folder and saved, so it is uploaded.
                    linkedFolderRoot = organizationalRoot.validateAndCreate(myName, true);
                    linkedFolderRoot.setIsDeleted(false);
                    linkedFolderRoot.setIsDir(true);
                    linkedFolderRoot.setIsLocalChanged(true);
                    linkedFolderRoot.save();
                }
                watchedRootId = linkedFolderRoot.getId();
            }
        }
        // With insert, a deleted watched root is revived through restoreFile.
        if (insert && linkedFolderRoot.getIsDeleted())
        {
            linkedFolderRoot.restoreFile();
        }
        return linkedFolderRoot;
    }

    private static RemoteFile getFileByParentIdAndServerId(long parentId, String serverId)
    {
        if (StringUtils.isEmpty(serverId))
        {
            // An empty server id selects the default server's rows, whose server_id column is
            // NULL.
            return read(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_SERVER_ID_IS_NULL.prepared(), "could not get remote root", parentId);
        }
        return read(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_SERVER_ID.prepared(), "could not get remote root", parentId, serverId);
    }

    /** The root file is where the server file system is represented locally. */
    public static synchronized RemoteFile getRemoteRoot(String serverId)
    {
        Long id = rootIds.get(serverId);
        // A cached id is trusted without checking the database.
        if (id != null && id != NO_PARENT_ID)
        {
            return RemoteFile.getById(id);
        }
        RemoteFile root = getFileByParentIdAndServerId(RemoteFile.ROOT_PARENT_ID, serverId);
        if (root != null)
        {
            rootIds.put(serverId, root.getId());
            return root;
        }
        log.warn("RemoteRoot not found for " + serverId + ", creating new one");
        String rootName = "";
        if (StringUtils.isNotEmpty(serverId))
        {
            rootName = "_root_" + serverId;
        }
        // When no root exists yet, one is created and saved, then read back, so the caller gets
        // the database row.
        root = new RemoteFile(ROOT_PARENT_ID, rootName);
        if (StringUtils.isNotEmpty(serverId))
        {
            root.setServerId(serverId);
        }
        root.save();
        rootIds.put(serverId, root.getId());
        return getFileByParentIdAndServerId(RemoteFile.ROOT_PARENT_ID, serverId);
    }

    public static synchronized RemoteFile getWelcomeFile(boolean insert)
    {
        RemoteFile root = null;
        // Once resolved, the cached id is returned even when insert is true.
        if (welcomeId != NO_PARENT_ID)
        {
            return RemoteFile.getById(welcomeId);
        }
        if (root == null)
        {
            RemoteFile parentRoot = RemoteFile.getRemoteRoot(null);
            if (parentRoot != null)
            {
                root = parentRoot.getChildByName(WELCOME_TXT, false);
                // Without insert, the lookup result is returned as it is, possibly null.
                if (!insert)
                {
                    return root;
                }

                if (root == null)
                {
                    root = parentRoot.validateAndCreate(WELCOME_TXT, insert);
                }

                root.setIsDir(false);

                // A new welcome file is created on disk and saved with its local-change flag
                // cleared, which undoes the upload marking done by createNewFileOrDir.
                if (!root.existsInDB())
                {
                    try
                    {
                        root.createNewFileOrDir();
                        root.setIsLocalChanged(false);
                        root.save();
                    }
                    catch (IOException ex)
                    {
                        log.error("Couldn't create welcome file", ex);
                    }
                }
                welcomeId = root.getId();
            }
        }
        return root;
    }

    public static File getCacheRoot()
    {
        return CacheSettings.getUserCacheDir();
    }

    public static File getTempFile(File tempDir, RemoteFile remoteFile)
    {
        return getTempFile(tempDir, remoteFile, true);
    }

    public static File getTempFile(File tempDir, RemoteFile remoteFile, boolean create)
    {
        // Named by row id inside tempDir; with create true an existing file is deleted, so the
        // caller starts from nothing.
        File ret = new File(tempDir, String.valueOf(remoteFile.getId()));
        if (ret.exists() && create)
        {
            ret.delete();
        }
        return ret;
    }

    public static long getCacheSize()
    {
        CountData sizeData = DBServer.getInstance().read(CountData.class, SQL.GET_DISK_SPACE_USED.prepared(), "Error getting disk space used");

        // 0 when the query returns no row.
        return sizeData == null ? 0 : sizeData.getCount();
    }

    public static long getCacheSizeServer()
    {
        CountData sizeData = DBServer.getInstance().read(CountData.class, SQL.GET_DISK_SPACE_USED_SERVER.prepared(), "Error getting disk space used");

        return sizeData == null ? 0 : sizeData.getCount();
    }

    public static long getCacheSizeLocal()
    {
        CountData sizeData = DBServer.getInstance().read(CountData.class, SQL.GET_DISK_SPACE_USED_LOCAL.prepared(), "Error getting disk space used");

        return sizeData == null ? 0 : sizeData.getCount();
    }

    public static long getLocalQuota()
    {
        CountData sizeData = DBServer.getInstance().read(CountData.class, SQL.GET_SIZE_OF_FILES.prepared(), "Error getting quota");

        return sizeData.getCount();
    }

    public static List<RemoteFile> getLocalChanged(boolean isWatchedChild, long currentTimeMS, long afterId, int limit)
    {
        return getLocalChanged(isWatchedChild, currentTimeMS, afterId, limit, false);
    }

    public static List<RemoteFile> getLocalChanged(boolean isWatchedChild, long currentTimeMS, long afterId, int limit, boolean isSpecial)
    {
        // The watched flag goes to SQL as 1 or 0.
        int value = isWatchedChild ? 1 : 0;
        if (isSpecial)
        {
            // The special path ignores afterId and limit; with isWatchedChild it adds the changed
            // linked folders under this machine's watched root.
            List<RemoteFile> result = readList(RemoteFile.class, SQL.GET_FILE_BY_LOCAL_CHANGED_SPECIAL.prepared(), "could not get all the files that were changed on server", value,
                    currentTimeMS, SpecialFile.SPECIAL_ID_START);
            if (isWatchedChild)
            {
                RemoteFile watchRoot = getWatchedRoot();
                if (watchRoot != null)
                {
                    result.addAll(readList(RemoteFile.class, SQL.GET_LOCAL_CHANGED_LINKED_FOLDERS.prepared(), "could not get all the changed linked folders",
                            currentTimeMS, watchRoot.getId()));
                }
            }
            return result;
        }

        // Pages by row id: afterId and limit select the next batch.
        return readList(RemoteFile.class, SQL.GET_FILE_BY_LOCAL_CHANGED.prepared(), "could not get all the files that were changed on server",
                value, currentTimeMS, afterId, limit);
    }

    // count of local changed files and folders
    public static int getLocalChangeCount(long lastServerChangeSeen)
    {
        CountData countData = DBServer.getInstance().read(CountData.class, SQL.GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD.prepared(), "cannot get count", lastServerChangeSeen);

        if (countData != null)
        {
            // -1 marks a failed count.
            return (int) countData.getCount();
        }
        else
        {
            return -1;
        }
    }
    
    // count of local changed files
    public static int getLocalFileChangeCount(long lastServerChangeSeen)
    {
        return DBServer.getInstance().read(int.class, SQL.GET_NUM_FILES_TO_UPLOAD.prepared(), "Cannot get number of items to upload", lastServerChangeSeen);
    }

    public static List<RemoteFile> getFilesToSync(int limit)
    {
        // With deflation allowed, a narrower set of queries is used; the choice is made once for
        // all four reads.
        PreparedStatement getFileSql = CacheSettings.getAllowDeflate() ? SQL.GET_FILE_TO_SYNC.prepared() : SQL.GET_ALL_FILES_TO_SYNC.prepared();
        PreparedStatement getPartialFileSql = CacheSettings.getAllowDeflate() ? SQL.GET_FILE_TO_SYNC_PARTIAL.prepared() : SQL.GET_ALL_FILES_TO_SYNC_PARTIAL
                .prepared();

        // Fills up to limit from four sources in order: full files, partial files, watched files,
        // then the SC variant of watched files. Example: limit 10 with 6 full and 3 partial files
        // leaves 1 slot for watched files.
        List<RemoteFile> result = readList(RemoteFile.class, getFileSql, "could not get files to sync", limit);

        // If the first read fails, only partial files are returned.
        if (result == null)
        {
            return readList(RemoteFile.class, getPartialFileSql, "could not get files to sync", limit);
        }

        int remainingQuota = limit - result.size();
        if (remainingQuota > 0)
        {
            List<RemoteFile> partialFiles = readList(RemoteFile.class, getPartialFileSql, "could not get files to sync", remainingQuota);
            if (partialFiles != null)
            {
                result.addAll(partialFiles);
            }
        }
        remainingQuota = limit - result.size();
        if (remainingQuota > 0)
        {
            List<RemoteFile> watchedFiles = readList(RemoteFile.class, SQL.GET_WATCHED_FILES_TO_SYNC.prepared(), "could not get files to sync", remainingQuota);
            if (watchedFiles != null)
            {
                result.addAll(watchedFiles);
            }
        }
        remainingQuota = limit - result.size();
        if (remainingQuota > 0)
        {
            List<RemoteFile> watchedFilesSC = readList(RemoteFile.class, SQL.GET_WATCHED_FILES_TO_SYNC_SC.prepared(), "could not get files to sync", remainingQuota);
            if (watchedFilesSC != null)
            {
                result.addAll(watchedFilesSC);
            }
        }
        return result;
    }

    public static int getNumFilesToSync()
    {
        CountData cData = null;

        PreparedStatement numFilesSyncSql = CacheSettings.getAllowDeflate() ? SQL.GET_NUM_FILES_TO_SYNC.prepared() : SQL.GET_NUM_ALL_FILES_TO_SYNC.prepared();
        PreparedStatement numFilesPartialSyncSql = CacheSettings.getAllowDeflate() ? SQL.GET_NUM_FILES_TO_SYNC_PARTIAL.prepared() : SQL.GET_NUM_ALL_FILES_TO_SYNC_PARTIAL
                .prepared();

        // Each count defaults to 0 when its query returns no row; the total adds up the same four
        // sources that getFilesToSync reads.
        int forwardFilesCount = 0, partialFilesCount = 0, watchedFilesCount = 0, watchedScFilesCount = 0;
        cData = DBServer.getInstance().read(CountData.class, numFilesSyncSql, "Cannot get num files to sync");

        if (cData != null)
        {
            forwardFilesCount = (int) cData.getCount();
        }

        cData = DBServer.getInstance().read(CountData.class, numFilesPartialSyncSql, "Cannot find num files to sync");

        if (cData != null)
        {
            partialFilesCount = (int) cData.getCount();
        }
        cData = DBServer.getInstance().read(CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC.prepared(), "Cannot get num files to sync");
        if (cData != null)
        {
            watchedFilesCount = (int) cData.getCount();
        }

        cData = DBServer.getInstance().read(CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC_SC.prepared(), "Cannot get num files  to sync");
        if (cData != null)
        {
            watchedScFilesCount = (int) cData.getCount();
        }
        return forwardFilesCount + partialFilesCount + watchedFilesCount + watchedScFilesCount;
    }

    public static long getSizeOfFilesToSync()
    {
        CountData cData = null;

        PreparedStatement numFilesSyncSql = CacheSettings.getAllowDeflate() ? SQL.GET_SIZE_TO_SYNC.prepared() : SQL.GET_SIZE_ALL_FILES_TO_SYNC.prepared();
        PreparedStatement numFilesPartialSyncSql = CacheSettings.getAllowDeflate() ? SQL.GET_SIZE_TO_SYNC_PARTIAL.prepared() : SQL.GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL
                .prepared();

        // Sizes of the same four sources, each 0 when its query returns no row.
        long forwardSize = 0, partialSize = 0, watchedSize = 0, watchedSizeSc=0; 

        cData = DBServer.getInstance().read(CountData.class, numFilesSyncSql, "Cannot get size of files to sync");

        if (cData != null)
        {
            forwardSize = cData.getCount();
        }

        cData = DBServer.getInstance().read(CountData.class, numFilesPartialSyncSql, "Cannot get size of files to sync");

        if (cData != null)
        {
            partialSize = cData.getCount();
        }
        
        cData = DBServer.getInstance().read(CountData.class, SQL.GET_WATCHED_FILES_SIZE_TO_SYNC.prepared(), "Cannot get size of watched files to sync");

        if (cData != null)
        {
            watchedSize = cData.getCount();
        }
        
        cData = DBServer.getInstance().read(CountData.class, SQL.GET_SC_WATCHED_FILES_SIZE_TO_SYNC.prepared(), "Cannot get size of watched files to sync");

        if (cData != null)
        {
            watchedSizeSc = cData.getCount();
        }

        return forwardSize + partialSize + watchedSize + watchedSizeSc;
    }

    public static List<RemoteFile> getFilesToDeflate(int limit)
    {
        // The cutoff passed to the query is now minus DEFLATE_WAIT_TIME.
        long minTimeBeforeDeflate = minTimeBeforeDeflate();
        return readList(RemoteFile.class, SQL.GET_FILE_TO_DEFLATE.prepared(), "cannot get files to deflate", minTimeBeforeDeflate, limit);
    }

    public static List<RemoteFile> getStaleInCache(int limit)
    {
        long minTimeBeforeDeflate = minTimeBeforeDeflate();
        return readList(RemoteFile.class, SQL.GET_FILE_BY_AGE_IN_CACHE.prepared(), "Could not get stale files", minTimeBeforeDeflate, limit);
    }

    public static String getRemotePath(String serverPath, String name)
    {
        // Adds a slash only when neither side has one. Example: ("/docs", "a") and ("/docs/", "a")
        // both give "/docs/a", while ("/docs/", "/a") gives "/docs//a".
        if (!serverPath.endsWith("/") && !name.startsWith("/"))
        {
            serverPath = serverPath + "/";
        }

        return serverPath + name;
    }

    public static RemoteFile getByPhysicalPath(String physicalPath)
    {
        // Derives the drive from the path, maps the drive to its server id, and converts the path
        // to a remote path before resolving it.
        String driveName = NativeHelper.getDriveNameFromPhysicalPath(physicalPath);
        if (StringUtils.isEmpty(driveName))
        {
            return null;
        }
        String serverId = ServerSettings.getInstance().getServerIdForDriveName(driveName);

        String remotePath = getRemotePathByPhysicalPath(driveName, physicalPath);
        return getByPath(serverId, remotePath);
    }

    private static String getRemotePathByPhysicalPath(String driveName, String physicalPath)
    {
        String driveLabel = AppSettings.getMountedDrive(driveName);
        if (StringUtils.isEmpty(driveLabel))
        {
            return null;
        }
        // macOS example: "/Volumes/L/docs/a.txt" splits into Volumes, L, docs and a.txt (empty
        // tokens are dropped), and joining from index 2 gives "/docs/a.txt".
        if (Platform.isMacOS())
        {
            if (!StringUtils.startsWith(physicalPath, "/Volumes/" + driveLabel))
            {
                return null;
            }

            String[] splits = StringUtils.split(physicalPath, "/");
            String remotePath = "/";
            for (int i = 2; i < splits.length; i++)
            {
                remotePath = RemoteFile.getRemotePath(remotePath, splits[i]);
            }
            return remotePath;
        }
        if (Platform.isWindows())
        {
            // Windows drops the first two characters and turns backslashes into slashes. Example:
            // "X:\docs\a.txt" gives "/docs/a.txt".
            if (StringUtils.startsWith(physicalPath, driveLabel))
            {
                return StringUtils.replace(StringUtils.substring(physicalPath, 2), "\\", "/");
            }
            return null;
        }
        if (Platform.isLinux())
        {
            // On Linux the label must be followed by a slash, and everything after the label is
            // kept.
            if (StringUtils.startsWith(physicalPath, driveLabel + "/"))
            {
                return StringUtils.substringAfter(physicalPath, driveLabel);
            }
        }
        return null;
    }

    // recursive Method that checks if the any of the parents are localChanged in the whole tree.
    public static boolean getIsAncestorLocalChanged(RemoteFile file)
    {
        if (file == null)
        {
            return false;
        }
        // The file itself counts as well as its ancestors.
        return file.getIsLocalContentOrMetadataChanged() || getIsAncestorLocalChanged(file.getParentFile());
    }

    /**
     * This function does startup cleanup ops
     */
    public static void performStartupOps()
    {
        // Interrupted write, rename, delete and deflate operations are re-run in this order.
        WriteOperation.performStartupOps();
        TransactionalOperation.performStartupOps(RenameOperation.class, TransactionalOperation.Action.RENAME,
                "On re-running transaction during startup for renames");
        TransactionalOperation.performStartupOps(DeleteOperation.class, TransactionalOperation.Action.DELETE,
                "On re-running transaction during startup for deletes");
        TransactionalOperation.performStartupOps(DeflateOperation.class, TransactionalOperation.Action.DEFLATE,
                "On re-running transaction during startup for deflates");
    }

    public static String getInvalidCharsRegex(boolean onlyChars)
    {
        // Matches any one of / \ : " * | < > ?; with onlyChars false the class is wrapped so that
        // a whole name matches when it contains one.
        String chars = "[\\/\\\\:\"*|<>?]";
        if (onlyChars)
        {
            return chars;
        }
        return ".*" + chars + ".*";
    }

    public static String getInvalidCharsString()
    {
        return "/ \\ : \" * | < > ?";
    }

    @NoColumn
    public boolean isCached()
    {
        // Folders always count as cached.
        if (this.getIsDir())
            return true;

        // if we have local changes, it is cached since streaming worked.
        if (getIsLocalContentChanged() && !isDeflatedEdit() || !isOnServer())
        {
            return true;
        }

        // Otherwise cached means equal sizes or a zero server size, no server change, and matching
        // digests or no server digest. Example: local and server size 10, server-changed false and
        // both digests "A" give true.
        if ((getLocalSize() == getServerSize() || getServerSize() == 0)
                && !getIsServerChanged() && (getLocalDigest().equals(getServerDigest()) || (getServerDigest() == null || getServerDigest().length() <= 0)))
            return true;
        return false;
    }

    @NoColumn
    public boolean isDeflated()
    {
        if (getIsDir())
        {
            return false;
        }
        // A manual deflate setting counts as deflated even when the content is present.
        return SyncManager.SyncPriority.isSetToManualDeflate(this) || !isCached();
    }

    @Override
    public void processAfterHydration()
    {
        super.processAfterHydration();
        // Runs after a row is loaded; the marker attribute makes this a one-time migration.
        if (extendedAttributes != null && !extendedAttributes.isEmpty() && !getHasParsedNativeEA())
        {
            synchronized (extendedAttributes)
            {
                // move "fs." attributes into the native attribute store
                List<String> nativeKeys = new ArrayList<String>();
                for (String key : extendedAttributes.keySet())
                {
                    // Keys starting with "fs." move into the NativeExtAttrs store for this id and
                    // leave this map; they are collected first because the map can't change while
                    // its keys are iterated.
                    if (key.startsWith("fs."))
                    {
                        nativeKeys.add(key);
                    }
                }
                if (nativeKeys.isEmpty())
                {
                    setHasParsedNativeEA();
                    return;
                }
                NativeExtAttrs nativeAttrs = NativeExtAttrs.findOrCreate(getId());
                for (String key : nativeKeys)
                {
                    nativeAttrs.setAttribute(key, extendedAttributes.get(key));
                    extendedAttributes.remove(key);
                }
                nativeAttrs.save();
                setHasParsedNativeEA();
            }
        }
    }

    public static boolean flattenCachePolicy(FileCategory category)
    {
        // Runs FLATTEN_CACHE_POLICY with the category's default priority and the category value.
        log.info("File category = " + category + " value  = " + category.getValue() + " and category = "
                + SyncManager.SyncPriority.getPriorityForFileCategory(category) + " value is "
                + SyncManager.SyncPriority.getPriorityForFileCategory(category).getPriority());
        return DBServer.getInstance().executeUpdate(SQL.FLATTEN_CACHE_POLICY.getQuery(), "Couldn't flatten policy for " + category,
                SyncManager.SyncPriority.getPriorityForFileCategory(category).getPriority(), category.getValue());
    }

    public static long getAllLocalFilesCount()
    {
        return DBServer.getInstance().read(Long.class, SQL.GET_LOCAL_ALLREMOTEFILES_COUNT.prepared(), "error fetching count of remote files").longValue();
    }

    public static long getLocalFilesCount()
    {
        return DBServer.getInstance().read(Long.class, SQL.GET_LOCAL_REMOTEFILES_COUNT.prepared(), "error fetching count of remote files").longValue();
    }

    public static List<RemoteFile> getLocalFiles(int limit, long afterId)
    {
        return readList(RemoteFile.class, SQL.GET_LOCAL_REMOTEFILES.prepared(), "error fetching all the remote files", limit, afterId);
    }

    public static List<RemoteFile> getAllLocalFiles(int limit, long afterId)
    {
        return readList(RemoteFile.class, SQL.GET_LOCAL_ALLREMOTEFILES.prepared(), "error fetching all the remote files", limit, afterId);
    }

    public static void autoCorrectAndSave(RemoteFile cFile)
    {
        // Runs repairs on the reloaded record under its file lock. It refreshes the size, then
        // deflates when the recorded content isn't on disk, when the size is zero, or when an
        // unchanged non-watched copy's digest doesn't match. It then creates missing empty files,
        // clears a zero deflated size, finishes any download and saves. Any exception flags a
        // critical error, and the lock is still released.
        FileLock lock = new FileLock(cFile);

        try
        {
            lock.acquire();
            cFile = cFile.reload();

            if (cFile == null)
            {
                return;
            }

            cFile.refreshLocalSize();

            // If the recorded local size is larger than what is on disk, deflate
            if (cFile.getLocalSize() > 0 && (!cFile.getLocalFile().exists() || cFile.getLocalFile().length() < cFile.getLocalSize()))
            {
                log.error(
                        "Weird state:" + cFile + " has local size according to db: " + cFile.getLocalSize() + " but local file's Length: " + cFile.getLocalFile().length());
                MiscSettings.setHasCriticalErrors(true);
                cFile.deflate(true);
                cFile.save();
                return;
            }

            // Where the local size is zero, then we want to erase the cache
            if (cFile.getLocalSize() == 0)
            {
                log.info("Sanity deflation since the file size is 0");
                cFile.deflate(true);
            }

            if (!cFile.isWatchedChild() && !cFile.getIsLocalContentOrMetadataChanged())
            {
                // A local-server file with no local digest is not treated as out of sync; any
                // other empty or different local digest is.
                boolean outOfLocalServerSync = (StringUtils.isEmpty(cFile.getLocalDigest()) || !cFile.getLocalDigest().equals(cFile.getServerDigest()))
                        && (!cFile.hasServerId() || StringUtils.isNotEmpty(cFile.getLocalDigest()));
                if (outOfLocalServerSync)
                {
                    log.info("sanity deflation because local and server digest mismatch localDigest : " + cFile.getLocalDigest() + "serverDigest: "
                            + cFile.getServerDigest());
                    cFile.deflate(true);
                }
            }

            // 0 byte file
            if (cFile.getLocalSize() == 0 && cFile.getServerSize() == 0)
            {
                if (!cFile.getLocalFile().exists())
                {
                    log.info("AutoCorrect: Creating empty file: " + cFile.getLocalFile());
                    cFile.getLocalFile().getParentFile().mkdirs();
                    // Watched children get only their folder created, not the file.
                    if (!cFile.isWatchedChild())
                    {
                        cFile.getLocalFile().createNewFile();
                    }
                }

                if (cFile.hasRemoteId() && StringUtils.isEmpty(cFile.getServerDigest()))
                {
                    log.info("AutoCorrect: Server has empty digest, creating with empty digest for " + cFile);
                    cFile.setServerDigest("d41d8cd98f00b204e9800998ecf8427e"); // EMPTY FILE DIGEST

                    // The chunk state is reset when the local digest doesn't equal the
                    // empty-content digest.
                    if (!cFile.getServerDigest().equals(cFile.getLocalDigest()))
                    {
                        cFile.setIsChunkComplete(false);
                    }
                }
            }

            // A deflated size of zero is meaningless; drop the deflated edit state
            long size = APIHelper.getLongValueOf(cFile.getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
            if (size == 0)
            {
                cFile.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
                cFile.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
            }

            log.info("Calling finish server download from auto correction code path");
            cFile.finishServerDownload();

            // A deflated edit whose local bytes exceed the latest size is finished only when its
            // chunks cover the file without gaps.
            if (cFile.isDeflatedEdit() && cFile.getIsLocalContentChanged() && cFile.getLocalSize() > cFile.getLatestSize())
            {
                log.info(cFile + " is a deflated edit and localsize: " + cFile.getLocalSize() + " is greater than latest Size: " + cFile.getLatestSize());
                if (cFile.isFullyChunked())
                {
                    cFile.setPostDownloadFields();
                }
            }
            cFile.save();
        }
        catch (Exception ex)
        {
            log.error("Error while auto correcting ", ex);
            MiscSettings.setHasCriticalErrors(true);
        }
        finally
        {
            lock.release();
        }
    }

    public static void removeWatchedAncestor(long removeId)
    {
        // Runs REMOVE_WATCHED_ANCESTRY with NO_PARENT_ID and the id being removed.
        DBServer.getInstance().executeUpdate(SQL.REMOVE_WATCHED_ANCESTRY.getQuery(), "could not unset watched ancestors with id " + removeId, NO_PARENT_ID,
                removeId);
    }

    public static RemoteFile getFileUnderWatch(File fileOrDir, boolean insert)
    {
        if (fileOrDir == null)
        {
            return null;
        }

        try
        {
            WatchedFolderInfo wfi = null;
            File fLoop = null;
            String path = null;
            // Walks up from the given path until it finds a directory registered as a watched
            // folder's cache path, or passes the file-system root.
            String fref = fileOrDir.getAbsolutePath();
            String absolutePath = fref;
            fLoop = null;

            // walk up until a watched folder is found
            while (true)
            {
                path = fref;
                wfi = WatchedFolderInfo.getByCachePath(path);
                fLoop = new File(fref);

                fLoop = fLoop.getParentFile();
                if (fLoop == null || wfi != null)
                {
                    break;
                }
                fref = fLoop.getAbsolutePath();
            }

            if (wfi == null)
            {
                if (insert)
                {
                    // When no watched folder contains the path and insert is true, a child of this
                    // machine's watched root is returned, unsaved if new.
                    RemoteFile watchedRoot = RemoteFile.getWatchedRoot(insert);
                    log.debug("creating " + watchedRoot.getName());

                    // Two threads may insert the same folder; pick a name not already used by a watched folder
                    synchronized (watchedRoot)
                    {
                        int count = 0;
                        RemoteFile fw = null;
                        String linkName = fileOrDir.getName();
                        // Picks the first name not used by a registered watched folder. Example:
                        // with "Photos" and "Photos1" taken, "Photos2" is used.
                        while (true)
                        {
                            fw = watchedRoot.getChildByName(linkName, true);
                            if (fw == null || !WatchedFolderInfo.hasWatchedFolderInfo(fw.getWatchedAncestorId()))
                            {
                                break;
                            }
                            count++;
                            linkName = fileOrDir.getName() + count;
                        }

                        fw = watchedRoot.findOrCreate(linkName);
                        log.debug("creating " + fw.getName());
                        return fw;
                    }
                }
                else
                {
                    return null;
                }
            }
            RemoteFile fw = RemoteFile.getById(wfi.getFolderId());
            if (fw == null)
            {
                return null;
            }
            absolutePath = FileUtility.getCleanPath(absolutePath);
            path = FileUtility.getCleanPath(path);
            // The part of the path below the watched folder is appended to the folder's remote
            // path and resolved on the default server. Example: folder cache path /home/u/Photos
            // and file /home/u/Photos/a/b.jpg give the suffix /a/b.jpg.
            String fwLinkPathSuffix = absolutePath.substring(path.length());
            String fwLinkPath = RemoteFile.getRemotePath(fw.getRemotePath(), fwLinkPathSuffix);
            return RemoteFile.getByPath(null, fwLinkPath, insert);
        }
        catch (Exception ex)
        {
            log.error("failed to retrieve watch", ex);
            return null;
        }
    }

    public static RemoteFile getFileUnderLocalServerWatch(File fileOrDir)
    {
        if (fileOrDir == null)
        {
            return null;
        }
        try
        {
            LocalServerWatchInfo wfi = null;
            File fLoop = null;
            String path = null;
            String fref = fileOrDir.getAbsolutePath();
            String absolutePath = fref;
            fLoop = null;
            while (true)
            {
                path = fref;
                wfi = LocalServerWatchInfo.getByCachePath(path);
                fLoop = new File(fref);

                fLoop = fLoop.getParentFile();
                if (fLoop == null || wfi != null)
                {
                    break;
                }
                fref = fLoop.getAbsolutePath();
            }

            if (wfi != null)
            {
                // Same walk for local-server watches; the suffix is appended to the local-server
                // record's path and resolved on that server, without inserting.
                LocalServerFile fw = LocalServerFileService.getInstance().findById(wfi.getLSFId(), false, false);
                if (fw != null)
                {
                    absolutePath = FileUtility.getCleanPath(absolutePath);
                    path = FileUtility.getCleanPath(path);
                    String fwLinkPathSuffix = absolutePath.substring(path.length());
                    String fwLinkPath = RemoteFile.getRemotePath(fw.getPath(), fwLinkPathSuffix);
                    return RemoteFile.getByPath(LocalServer.getServerId(), fwLinkPath);
                }
            }
            return null;
        }
        catch (Exception ex)
        {
            log.error("failed to retrieve local server watch", ex);
            return null;
        }
    }

    public boolean forceLSRefresh()
    {
        return (System.currentTimeMillis() - getLastFetched()) > LIST_DELAY;
    }

    public boolean updateWhenDirty(final Runnable finishAction)
    {
        if (!forceLSRefresh())
        {
            return false;
        }

        // Folders request their children's metadata and files their own; the finish action runs
        // through the request's update handler.
        MetadataRequest request = new MetadataRequest(this, isDir ? MetadataRequest.Type.CHILDREN : MetadataRequest.Type.SELF);
        request.setUpdateHandler(finishAction);
        SyncManager.getInstance().addMetadataRequest(request);
        return true;
    }

    public void processChildren(List<Map<String, Object>> children)
    {
        // Names in the server listing are collected so that children missing from it can be found
        // afterwards; the database children are read before any new ones are created.
        Set<String> seenNames = new HashSet<String>();
        List<RemoteFile> childrenInDB = getChildren();
        for (Map<String, Object> attributes : children)
        {
            if (attributes == null)
            {
                continue;
            }
            String name = APIHelper.getValue(attributes, NAME, null);
            seenNames.add(name);
            RemoteFile remoteFile = findOrCreate(name);
            // Children with pending local changes keep their state. Others are inserted if new,
            // then reloaded under the file lock and checked again before the server's attributes
            // are saved.
            if (remoteFile != null && !remoteFile.getIsLocalContentOrMetadataChanged())
            {
                if (!remoteFile.existsInDB())
                {
                    remoteFile.save();
                }

                FileLock lock = new FileLock(remoteFile);
                lock.acquire();
                try
                {
                    remoteFile = remoteFile.reload();
                    if (remoteFile != null && !remoteFile.getIsLocalContentOrMetadataChanged())
                    {
                        remoteFile.updateAttributesAndSave(attributes, true);
                    }
                }
                finally
                {
                    if (lock != null) lock.release();
                }
            }
        }

        // Delete files not on the server
        List<RemoteFile> toDelete = new ArrayList<RemoteFile>();
        // Children absent from the listing are removed only when they are on a server and
        // unchanged, which is checked again after reloading under the lock.
        for (RemoteFile rf : childrenInDB)
        {
            if (!seenNames.contains(rf.getName()))
            {
                toDelete.add(rf);
            }
        }

        for (RemoteFile rf : toDelete)
        {
            if (rf.isOnServer() && !rf.getIsLocalContentOrMetadataChanged())
            {
                FileLock lock = new FileLock(rf);
                lock.acquire();
                try
                {
                    rf = rf.reload();
                    if (rf != null && rf.isOnServer() && !rf.getIsLocalContentOrMetadataChanged())
                    {
                        // deleteFromServer itself refuses subtrees with local changes.
                        rf.deleteFromServer();
                    }
                }
                finally
                {
                    lock.release();
                }
            }
        }

    }

    private static long minTimeBeforeDeflate()
    {
        return System.currentTimeMillis() - DEFLATE_WAIT_TIME;
    }

    private void resetShareActions(RemoteFile other)
    {
        // Runs UPDATE_SHARE_CHANGE_FILE with this id and the other record's id.
        DBServer.getInstance().executeUpdate(SQL.UPDATE_SHARE_CHANGE_FILE.getQuery(), "Error reseting share actions", getId(), other.getId());
    }

    // Adds each user's share unless that user already has one in the map
    private void AddSharesToMap(Map<User, Share> sharesMap, List<UserShare> userShares)
    {
        if (userShares != null && sharesMap != null)
        {
            for (UserShare share : userShares)
            {
                if (!sharesMap.containsKey(share.getUser()))
                {
                    sharesMap.put(share.getUser(), share);
                }
            }
        }
    }

    public boolean deflate()
            throws IOException
    {
        return deflate(false);
    }

    public boolean deflate(boolean noChecks)
            throws IOException
    {
        // Saved before running so the deflate can be re-run at startup; FORCE_FLAG carries
        // noChecks.
        DeflateOperation dop = new DeflateOperation(this.getId());
        Hashtable<String, Object> otherSettings = new Hashtable<String, Object>();
        otherSettings.put(DeflateOperation.FORCE_FLAG, noChecks);
        dop.setOtherProperties(otherSettings);
        dop.save();
        return dop.run("Failed during deflate");
    }

    public boolean deflateCore(boolean noChecks)
            throws IOException
    {
        log.info("in deflateCore, force=" + noChecks + " rf=" + this);

        // Without noChecks, a deflate needs the file to be on a server, free of local changes, not
        // open and outside watched folders.
        if (!noChecks && !isOnServer())
        {
            log.error("Deflating " + this + " failed since file is not on server");
            return false;
        }

        if (!noChecks && getIsLocalContentOrMetadataChanged())
        {
            log.error("Deflating " + this + " failed since file is localChanged.");
            return false;
        }

        if (!noChecks && FileSystemCallback.isFileOpen(this))
        {
            log.error("Deflating " + this + " failed since file is open");
            return false;
        }

        if (this.isWatchedChild() && !noChecks)
        {
            log.error("cannot deflate watched children without force");
            return false;
        }

        // The stream is closed in finally, even when deflation throws.
        StreamingRandomAccessFile file = new StreamingRandomAccessFile(this, "rw", true);
        boolean r;
        try
        {
            r = file.deflate(noChecks);
        }
        finally
        {
            file.close();
        }
        // Counts change only on success, but the icons are refreshed either way.
        if (r)
        {
            incrementDeflatedCount();
            updateAncestorDeflatedCount(true);
        }

        NativeHelper.removeIcon(this);
        NativeHelper.refreshFile(this);
        return r;
    }

    public synchronized void updateAncestorDeflatedCount(boolean dec)
    {
        // ancestor deflated counts are not maintained
    }

    public void closeContent()
    {
        // Runs when writing to the content finishes. A file within the size quota is marked
        // changed with its digest cleared and due in a second, and new files and watched children
        // are marked chunk-complete at once; an oversized file only raises a notification.
        if (Quota.allowFileSize(this.getLocalSize()))
        {
            this.setChangedFromFS();
            if (!this.hasRemoteId() || this.isWatchedChild())
            {
                this.setIsChunkComplete(true);
            }
            this.setIsLocalContentChanged(true);
            this.setNextUploadTime(System.currentTimeMillis() + 1000);
            Quota.getQuota().expireLocalSpaceUsedCache();
            RecentFile.updateRecentlyChanged(this);
        }
        else
        {
            NotificationManager.notifyUser(
                    i18n.tr("{0} is too large", this.getName()),
                    i18n.tr("Only files that are smaller than {0} can be preserved on {1}.",
                            UIHelper.readableBytes(Quota.getQuota().getMaxFileSize()),
                            GeneralConfig.getBrandName()));
        }
        // The access time is updated in both cases, in memory only.
        this.updateLastAccessed();
    }

    public void setChangedFromFS()
    {
        this.setIsLocalContentChanged(true);
        // Clearing the digest keeps shouldComputeDigest from treating the content as matching the
        // server.
        this.setLocalDigest("");
    }

    public void updateLastModified()
    {
        // Watched children keep times that come from disk and the server, so only cache files are
        // touched here.
        if (!this.isWatchedChild())
        {
            this.setLocalLastModified(System.currentTimeMillis());
        }
    }

    public void updateLastAccessed()
    {
        this.setLastAccessed(System.currentTimeMillis());
    }

    public void updateLastAccessedAndSave()
    {
        // Example: a stored time of 1000 with now at 12000 saves; with now at 10500 it doesn't.
        if (this.getLastAccessed() < System.currentTimeMillis() - LAST_ACCESSED_DELAY)
        {
            this.updateLastAccessed();
            this.save();
        }
    }

    public RemoteFile reload()
    {
        RemoteFile dbFileObj = this;
        // A saved record is swapped for the cached instance by id; the result can be null when the
        // row is gone.
        if (this.existsInDB())
        {
            dbFileObj = getById(this.getId());
        }
        else
        {
            // Not saved yet: look it up by name under the parent.
            dbFileObj = getParentFile();
            if (dbFileObj != null)
            {
                dbFileObj = dbFileObj.getChildByName(this.getName(), true);
            }
            else
            {
                // A record without a parent is returned unchanged.
                dbFileObj = this;
            }
        }
        return dbFileObj;
    }

    public boolean deleteFromServer()
    {
        boolean result = false;
        // The delete is journaled before the check, whether or not it then happens.
        FSLogger.getLog().journal(this, FileSystemCallback.OP.DELETE_FILE, true);
        // Files changed locally in the meantime are left for the upload to handle
        if (canDeleteTree())
        {
            result = deleteLocalAndDb();
        }
        else
        {
            log.info("Cannot delete " + this + " from server since it was local changed");
        }
        return result;
    }

    public boolean safeDeleteLocal()
    {
        // Both safe flags are set. When deletion fails, the record is marked deleted and
        // server-changed and saved, so the failure is recorded.
        boolean isDeleted = this.deleteLocal(true, true);
        if (!isDeleted)
        {
            log.error("Could not delete local file: " + this.name);
            this.setIsServerChanged(true);
            this.setIsDeleted(true);
            this.save();
        }
        return isDeleted;
    }

    public boolean deleteLocalAndDb()
    {
        log.info("deleting local and all db for file: " + this);
        boolean result = false;
        // The database rows are removed only after the local copy is gone.
        if (safeDeleteLocal())
        {
            result = deleteAllFromDb();
        }
        return result;
    }

    public void setLocalChangedOnAllChildren(boolean isSet)
    {
        if (getIsDir())
        {
            // Depth-first: each descendant is marked and saved before its parent.
            List<RemoteFile> children = getChildren();
            if (children != null)
            {
                for (RemoteFile child : children)
                {
                    child.setLocalChangedOnAllChildren(isSet);
                }
            }
        }
        this.setIsLocalChanged(isSet);
        this.setIsLocalContentChanged(isSet);
        this.save();
    }

    @Override
    public boolean delete()
    {
        log.info("Deleting remote file obj: " + getName());
        // Marked deleted before the row is removed, so the cached instance, if it is this one,
        // reads as deleted.
        this.setIsDeleted(true);
        boolean success = super.delete();
        if (success)
        {
            // After removal, the path entry, the cached instance, the file-system callback's
            // cache, upload links and any file lock for this record are dropped.
            LRUCache<String, Long> pathCache = pathCaches.get(this.getServerId());
            if (pathCache != null)
            {
                pathCache.invalidate(this.getRemotePath().toLowerCase(Locale.ENGLISH));
            }
            RemoteFile.fileCache.invalidate(this.getId());
            FileSystemCallback.invalidateCache(this);
            clearUploadDependency();
            FileLock.forceUnlock(this);
        }
        return success;
    }

    /** Deletes the contents of a file system object in the db; children, cached files etc. */
    public boolean deleteAllFromDb()
    {
        // Local changes of a file that may exist on the server are kept.
        if (this.mayExistOnServer() && this.getIsLocalChanged() && !this.getIsDeleted())
        {
            return true;
        }
        else if (!this.existsInDB())
        {
            // A record that was never saved has nothing to delete.
            return true;
        }

        boolean success = true;

        if (this.getIsDir())
        {
            List<RemoteFile> childFiles = this.getChildren(true);
            if (childFiles != null)
            {
                for (RemoteFile child : childFiles)
                {
                    // && short-circuits: after the first failure the remaining children are
                    // skipped, and the folder's own row stays.
                    success = success && child.deleteAllFromDb();
                }
            }
            success = success && delete(); // if we cannot delete some of our children, we can't delete ourselves.
        }
        else
        {
            // A file's chunk rows are deleted before its own row.
            Chunk.deleteAllChunksForFile(this.getId());
            success = delete();
        }

        if (success)
        {
            // Per-file preferences are removed only when everything succeeded.
            UserFilePrefs.delete(this.getId());
        }
        return success;
    }
}
