/*
 * Keeps one database row per synced file or folder, tying its local cache file to the metadata the
 * server reports and to the upload state the client still owes. Server data arrives as attribute
 * maps through updateAttributes, which applies content fields first and then metadata, and may
 * deflate the file or turn a changed parent or name into a rename; local edits set isLocalChanged
 * and push nextUploadTime a second or more ahead. Lookups go through two shared LRU caches,
 * pathCache from lowercase remote path to row id and fileCache from row id to instance, so most
 * callers hold the same object for a row. Setter calls made after setup are logged in a property
 * bag that save replays onto that cached instance before writing it. Renames, deletes and deflates
 * are wrapped in operation objects that are saved before they run, and performStartupOps hands
 * each of those operation classes back to TransactionalOperation at startup.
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
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.Identifiable;
import com.elrador.db.SQL;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.ui.UIHelper;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.FSLogger;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.persist.annotations.Column;
import net.sf.persist.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The local row id and the server's remoteId are separate: id is the database key used by the
 * caches, parent links and upload-order links, while remoteId identifies the item on the server
 * and stays at or below zero until the server has it.
 */
public class RemoteFile extends DBOps implements Identifiable {
  protected static I18n i18n = I18nFactory.getI18n(RemoteFile.class, "com.elrador.i18n.Messages");

  /**
   * Keys into server attribute maps. The time values behind these three keys are multiplied by
   * 1000 where they are read, so the server sends seconds and the fields hold milliseconds.
   */
  public static final String LAST_MODIFIED = "content_last_mod";
  public static final String CREATION_TIME = "creation_time";
  public static final String LOCAL_MODIFIED = "local_modified";

  // attributes sent to (for creations/updates) or received from (updates/queries)
  // the server
  public static final String FILE_TYPE = "type";
  /**
   * These keys are read with APIHelper defaults, so a key the server leaves out falls back to a
   * fixed value rather than failing, for example NO_REMOTE_ID for ID and NO_PARENT_ID for
   * PARENT_ID.
   */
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

  // Whether this item belongs to someone else
  public static final String ISLINKED = "is_linked";

  public static final String FOLDER = "folder";
  // path information
  public static final String NAME = "name";
  public static final String REMOTE_ROOT = "_root_";
  /**
   * Name given to the root record; isRoot needs this name together with ROOT_PARENT_ID, and init
   * forces it whenever the parent id is ROOT_PARENT_ID.
   */
  public static final String ROOT_NAME = "";

  // only for folders
  public static final String CHILD_NAMES = "child_names";
  public static final String CACHED = "cached";
  public static final String EMBEDDABLE = "embeddable";
  public static final String CATEGORY = "category";

  public static final String CHUNKS = "chunks";
  public static final String IS_EMPTY = "is_empty";
  public static final String CAN_DELETE = "can_delete";

  public static final String MACHINE_NAME = "machine_name";

  public static final String EXT_ATTRS = "ext_attrs";

  // remoteFileIds
  public static final long NO_REMOTE_ID = -1;
  /**
   * NO_ID also serves as the unset value for the local row id, for uploadBefore and uploadAfter,
   * and for watchedAncestorId; existsInDb treats any negative row id as unsaved unless the record
   * is a SpecialFile.
   */
  public static final long NO_ID = -2;
  /**
   * isOnServer counts only positive remote ids, so all three sentinels read as not on the server;
   * deleteServer sets PREPARED_ON_SERVER_REMOTE_ID on a deleted record and mayExistOnServer counts
   * it as possibly present there.
   */
  public static final long PREPARED_ON_SERVER_REMOTE_ID = -3;

  // parentIds
  public static final long ROOT_PARENT_ID = -1;
  /**
   * ROOT_PARENT_ID marks the root, for which getParentFile returns null without a lookup;
   * NO_PARENT_ID is what updateMetadataAttributes uses when the server map has no parent id.
   */
  public static final long NO_PARENT_ID = -2;

  public static final long MIN_ID = SpecialFile.MIN_ID;
  public static final String MODIFY_TIME = "last_modified";
  public static final String LAST_ACCESSED = "last_accessed";

  /**
   * canCompress compares the extension from FileUtility.getExtension with these entries exactly,
   * through compressableTypes.
   */
  public static final String[] extensionsToCompress = {"psd", "txt", "html", "htm", "xml", "java",
    "cpp", "c", "m", "css", "js", "php", "h", "rb", "py", "hpp", "doc", "dot", "docx", "docm",
    "dotx", "rtf", "xls", "xlt", "xlsx", "xlsm", "xltx", "xlsb", "xlam", "csv", "ppt", "pps", "pptm",
    "potx", "pot", "ppam", "potm", "ppsx", "odt", "ods", "odp", "odg", "odf"};

  /**
   * Public and mutable; the static block below fills it once from extensionsToCompress when the
   * class loads.
   */
  public static Set<String> compressableTypes = new HashSet<String>();

  static {
    for (String extensionToCompress : extensionsToCompress) {
      compressableTypes.add(extensionToCompress);
    }
  }

  /**
   * Minimum gap in milliseconds between saves made by updateLastAccessedAndSave: a file accessed
   * at 10 000 and again at 15 000 saves only the first time, because 10 000 is not below 15 000
   * minus 10 000.
   */
  private static final long LAST_ACCESSED_DELAY = 10000;
  /**
   * Five minutes in milliseconds. minTimeBeforeDeflate subtracts it from the current time, and
   * records accessed after that point fail hasDeflateTimePassed and fall outside the deflate and
   * stale-cache queries.
   */
  private static final int DEFLATE_WAIT_TIME = 5 * 60 * 1000;

  private static Set<String> ignoredFiles;

  /**
   * Exact names matched by shouldIgnore on every platform; the entry with a trailing carriage
   * return matches that name character for character.
   */
  private static final String[] filesToIgnore = {".Trashes", ".fseventsd", "Thumbs.db", "Icon\r",
    "$RECYCLE.BIN", ".DS_Store", ".TemporaryItems",};

  static {
    ignoredFiles = new HashSet<String>();
    for (String fileToIgnore : filesToIgnore) {
      ignoredFiles.add(fileToIgnore);
    }
  }

  /**
   * Maps method name to Method for every public method of the class, used by save to replay
   * recorded setter calls. The key is the name alone, so an overloaded name keeps only one Method;
   * each name recorded through checkSetInBag has a single overload in this class.
   */
  protected static Hashtable<String, Method> setters;

  static {
    setters = new Hashtable<String, Method>();
    Method[] myMethods = RemoteFile.class.getMethods();
    for (Method setterMethod : myMethods) {
      setters.put(setterMethod.getName(), setterMethod);
    }
  }

  /**
   * Built from the translated text when the class loads, so the welcome file name follows the
   * locale active at that moment; getWelcomeFile looks the file up under the root by this exact
   * name.
   */
  public static String WELCOME_TXT = i18n.tr("Drag files here") + ".txt";

  /**
   * Keys are remote paths lowercased with Locale.ENGLISH, so getByPath finds "/A/b" and "/a/B"
   * under one entry; the value is a row id that still has to be resolved through fileCache.
   */
  public static LRUCache<String, Long> pathCache = new LRUCache<String, Long>(1000);
  /**
   * Row id to instance, up to 1000 entries. getById and save put instances here, so callers that
   * look a row up usually share one object, and save relies on that shared object to merge changes
   * made on other copies.
   */
  public static LRUCache<Long, RemoteFile> fileCache = new LRUCache<Long, RemoteFile>(1000);

  /**
   * Cached ids of the root, welcome file and watched root; -2 equals NO_ID and means not looked up
   * yet. resetCache puts rootId and welcomeId back to NO_ID.
   */
  private static long rootId = -2;
  private static long welcomeId = -2;
  private static long watchedRootId = -2;

  protected static Log log = LogFactory.getLog(RemoteFile.class);

  /**
   * Generated by the database when the row is inserted; until then it is NO_ID, which keeps
   * existsInDb false for ordinary records.
   */
  @Column(autoGenerated = true)
  public long getId() {
    return id;
  }

  public String getLastContributor() {
    return lastContributor;
  }

  /**
   * For files, null comes back as an empty string so callers can compare it with equals; folders
   * return the field unchanged, which may be null.
   */
  public String getLocalDigest() {
    if (!getIsDir() && (localDigest == null || localDigest.length() == 0)) {
      return "";
    }
    return localDigest;
  }

  public long getLocalLastModified() {
    return localLastModified;
  }

  public long getLocalSize() {
    return localSize;
  }

  public String getName() {
    return name;
  }

  /**
   * Column value for the extended attributes: the map written with Java serialization, or null
   * when there is no map. setOtherProperties reads it back.
   */
  public byte[] getOtherProperties() {
    return serializeExtendedAttributes();
  }

  /**
   * Computed once per instance and cached; resetLocalFile clears it, and save clears it on the
   * instance it writes, so a rename or move is picked up by the next call.
   */
  @NoColumn
  public File getLocalFile() {
    if (localFile == null) {
      localFile = calculateLocalFile();
    }
    return localFile;
  }

  @NoColumn
  public File getTempFile() {
    return getTempFile(true);
  }

  /**
   * A cached tempFile is returned first, so purge only matters the first time on an instance. Only
   * watched children and files on the server get a temp file; the path is the row id inside the
   * temp directory NativeHelper picks for the local file.
   */
  public File getTempFile(boolean purge) {
    if (tempFile != null) {
      return tempFile;
    }

    if (isWatchedChild() || isOnServer()) {
      File tempDir = NativeHelper.getTempDirUnderRoot(getLocalFile());
      tempFile = getTempFile(tempDir, this, purge);
      return tempFile;
    }
    return null;
  }

  @NoColumn
  public List<Share> getExplicitShares() {
    if (shares == null) {
      shares = new ArrayList<Share>();
    }
    return shares;
  }

  @NoColumn
  public List<Share> getShares() {
    return getShares(false);
  }

  /**
   * Walks from this record, or from its parent when ignoreSelf is set, up to the root and keeps
   * the first share found per user, so the nearest share for a user wins. For example, if folder A
   * shares with user U as X and its child B shares with U as Y, B.getShares() yields Y.
   */
  @NoColumn
  public List<Share> getShares(boolean ignoreSelf) {
    Map<User, Share> shares = new HashMap<User, Share>();

    RemoteFile currParent = this;

    if (ignoreSelf) {
      currParent = currParent.getParentFile();
    }

    while (currParent != null) {
      AddSharesToMap(shares, Share.getUserShares(currParent.getExplicitShares()));
      currParent = currParent.getParentFile();
    }

    return new ArrayList<Share>(shares.values());
  }

  @NoColumn
  public boolean getPermChanged() {
    return permChanged;
  }

  @NoColumn
  public boolean canCompress() {
    return compressableTypes.contains(FileUtility.getExtension(getName()));
  }

  /**
   * Read from the extended attributes under the key "shard_key" and cast to String, so a value of
   * another type stored there throws ClassCastException.
   */
  @NoColumn
  public String getShardKey() {
    return (String) getExtendedAttribute(RemoteFile.ExtAttrKeys.SHARD_KEY.toString());
  }
  
  /**
   * A missing attribute counts as false.
   */
  @NoColumn
  public boolean isDeflatedEdit() {
    Boolean val = (Boolean)
        getExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString());
    return (val == null) ? false : val;
  }

  /**
   * Column value for shares: the list written with Java serialization. A null list is still
   * written, as a serialized null, so this returns bytes either way unless writing fails.
   */
  public byte[] getSharesInternal() {
    return serializeShares();
  }

  public String getOwner() {
    return owner;
  }

  public long getParentId() {
    return parentId;
  }

  public int getPreviewType() {
    return previewType;
  }

  /**
   * True only when the stored type is FLASH_PREVIEW; previewType must hold one of the enum values,
   * since getPreviewType returns null for any other number.
   */
  public boolean getPreviewReady() {
    PreviewType pt = RemoteFile.PreviewType.getPreviewType(previewType);
    return pt.previewReady();
  }

  public long getRemoteId() {
    return remoteId;
  }

  public long getRealId() {
    return realId;
  }

  /**
   * Null is reported as an empty string so comparisons with getLocalDigest can call equals
   * directly.
   */
  public String getServerDigest() {
    if (serverDigest == null) {
      return "";
    }
    return serverDigest;
  }

  public long getServerLastModified() {
    return serverLastModified;
  }

  public long getServerSize() {
    return serverSize;
  }

  public boolean getIsDir() {
    return isDir;
  }

  /**
   * Picks the size in this order: the deflated-edit size attribute when present, the local size
   * when isCached holds, else the server size. For example a file with local size 40, server size
   * 100 and no deflated-edit size is not cached because the sizes differ, so it reports 100.
   */
  @NoColumn
  public long getLatestSize() {
    long deflatedEditSize = APIHelper.getLongValueOf(getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
    if (deflatedEditSize != -1) {
      return deflatedEditSize;
    }
    
    if (isCached()) {
      return getLocalSize();
    }

    return getServerSize();
  }

  @NoColumn
  public String getTypeName() {
    return getIsDir() ? (i18n.tr("folder")) : (i18n.tr("file"));
  }

  @NoColumn
  public boolean getIsLocalContentOrMetadataChanged() {
    return getIsLocalChanged() || getIsLocalContentChanged();
  }

  public boolean getIsLocalChanged() {
    return isLocalChanged;
  }

  public boolean getIsLocalContentChanged() {
    return isLocalContentChanged;
  }

  /**
   * Only the presence of the attribute counts, not its value.
   */
  @NoColumn
  public boolean getIsSymlink() {
    return getExtendedAttribute(FileSystemCallback.FsExtAttributes.SYMLINK.toString()) != null;
  }

  public boolean getIsServerChanged() {
    return isServerChanged;
  }

  public boolean getIsChunkComplete() {
    return isChunkComplete;
  }

  public long getNextUploadTime() {
    return nextUploadTime;
  }

  public long getUploadBefore() {
    return uploadBefore;
  }

  /**
   * Resolved through getById, so it comes from fileCache when present.
   */
  @NoColumn
  public RemoteFile getUploadBeforeFile() {
    long uploadBeforeId = getUploadBefore();

    return getById(uploadBeforeId);
  }

  public long getUploadAfter() {
    return uploadAfter;
  }

  @NoColumn
  public RemoteFile getUploadAfterFile() {
    long uploadAfterId = getUploadAfter();

    return getById(uploadAfterId);
  }

  /**
   * True when no content change is pending and the chunks are marked complete, yet the local
   * digest or size disagrees with the server. Example: not content-changed, chunk-complete, local
   * size 100 and server size 120 gives true.
   */
  @NoColumn
  public boolean getIsChunkInvalid() {
    return !getIsLocalContentChanged()
      && (!getLocalDigest().equals(getServerDigest()) || getLocalSize() != getServerSize())
      && getIsChunkComplete();
  }

  public boolean getIsDeleted() {
    return isDeleted;
  }

  public boolean getIsLinked() {
    return isLinked;
  }

  public boolean getIsMovable() {
    return isMovable;
  }

  public boolean getIsWritable() {
    return isWritable;
  }

  public boolean getCanShare() {
    return canShare;
  }

  @NoColumn
  public List<PropertyContainer> getPropertyBag() {
    return propertyBagForSave;
  }

  public boolean getEmbeddable() {
    return embeddable;
  }

  public int getCategory() {
    return category;
  }

  public int getDeflatedCount() {
    return deflatedCount;
  }


  public long getWatchedAncestorId() {
    return watchedAncestorId;
  }

  /**
   * In debug mode, MiscSettings.getAlwaysChunk forces true whatever the stored flag holds; the
   * stored field itself is unchanged.
   */
  public boolean getIsChunked() {
      return isChunked || (AppSettings.isDebugMode() && MiscSettings.getAlwaysChunk());
  }

  /**
   * One recorded setter call: the public setter's name and the argument it received, replayed by
   * save through the setters table.
   */
  protected class PropertyContainer {
    String setterName;
    Object value;

    protected PropertyContainer(String setterName, Object value) {
      this.setterName = setterName;
      this.value = value;
    }

    String getSetterName() {
      return setterName;
    }
    Object getValue() {
      return value;
    }
  }

  /**
   * Records the call only once doneWithPersist is set; setBasicAttributes sets it after its
   * defaults. Changes made without this call, such as setExtendedAttribute, setPermChanged or
   * setLocalFile, reach the database only when this instance is itself the one written by save.
   */
  public void checkSetInBag(String setter, Object value) {    
    if (doneWithPersist) {
      propertyBagForSave.add(new PropertyContainer(setter, value));
    }
  }

  public void setCategory(int newCategory) {
    checkSetInBag("setCategory",newCategory);

    this.category = newCategory;
  }

  public void setEmbeddable(boolean newEmbeddable) {
    checkSetInBag("setEmbeddable", newEmbeddable);

    this.embeddable = newEmbeddable;
  }

  public void setCanShare(boolean newCanShare) {
    checkSetInBag("setCanShare",newCanShare);

    this.canShare = newCanShare;
  }

  public void setId(long newId) {
    this.id = newId;
  }

  public void setIsLocalChanged(boolean newIsLocalChanged) {
    checkSetInBag("setIsLocalChanged",newIsLocalChanged);

    this.isLocalChanged = newIsLocalChanged;
  }

  /**
   * Setting true also sets isLocalChanged, so a content change always counts as a local change;
   * setting false leaves isLocalChanged as it was.
   */
  public void setIsLocalContentChanged(boolean newIsLocalContentChanged) {
    checkSetInBag("setIsLocalContentChanged", newIsLocalContentChanged);

    isLocalContentChanged = newIsLocalContentChanged;
    if (newIsLocalContentChanged) {
      setIsLocalChanged(newIsLocalContentChanged);
    }
  }

  public void setIsServerChanged(boolean newServerChanged) {
    checkSetInBag("setIsServerChanged", newServerChanged);

    this.isServerChanged = newServerChanged;
  }

  public void setIsChunkComplete(boolean newChunkComplete) {
    checkSetInBag("setIsChunkComplete",newChunkComplete);

    isChunkComplete = newChunkComplete;
  }

  public void setNextUploadTime(long newNextUploadTime) {
    checkSetInBag("setNextUploadTime",newNextUploadTime);

    this.nextUploadTime = newNextUploadTime;
  }

  public void setIsDeleted(boolean newDeleted) {
    checkSetInBag("setIsDeleted",newDeleted);

    this.isDeleted = newDeleted;
  }

  public void setServerSize(long newServerSize) {
    checkSetInBag("setServerSize",newServerSize);

    this.serverSize = newServerSize;
  }

  public void setIsDir(boolean newDir) {
    checkSetInBag("setIsDir", newDir);

    this.isDir = newDir;
  }

  public void setIsMovable(boolean newMovable) {
    checkSetInBag("setIsMovable",newMovable);

    this.isMovable = newMovable;
  }

  public void setIsLinked(boolean newLinked) {
    checkSetInBag("setIsLinked",newLinked);

    this.isLinked = newLinked;
  }

  public void setIsWritable(boolean newWritable) {
    checkSetInBag("setIsWritable",newWritable);

    this.isWritable = newWritable;
  }

  public void setLastContributor(String newLastContributor) {
    checkSetInBag("setLastContributor",newLastContributor);

    this.lastContributor = newLastContributor;
  }

  public void setLocalDigest(String newDigest) {
    checkSetInBag("setLocalDigest", newDigest);

    this.localDigest = newDigest;
  }

  /**
   * Values of zero or less are dropped without being stored or recorded, so this field cannot be
   * reset to zero through the setter; setLastAccessed and setCreationTime follow the same rule.
   */
  public void setLocalLastModified(long newLastModified) {
    if (newLastModified > 0) {
      checkSetInBag("setLocalLastModified",newLastModified);

      this.localLastModified = newLastModified;
    }
  }

  public void setLocalSize(long newLocalSize) {
    checkSetInBag("setLocalSize",newLocalSize);

    this.localSize = newLocalSize;
  }

  /**
   * Chunked files that are not watched children take their size from the stored chunks for this
   * row id; others use the length of the local file, which java.io.File reports as 0 when the file
   * is missing.
   */
  public void refreshLocalSize() {
    setLocalSize((getIsChunked() && !isWatchedChild()) ? Chunk.getFileSizeFromChunks(id)
      : getLocalFile().length());
  }

  /**
   * Every read and write of entries locks the map object itself; the field is volatile, so this
   * null check sees a map created on another thread.
   */
  @NoColumn
  public Object getExtendedAttribute(String key) {
    if (extendedAttributes == null) {
      return null;
    }

    synchronized (extendedAttributes) {
      return extendedAttributes.get(key);
    }
  }

  /**
   * Replaces the whole map reference and records it, so the replay in save hands this same map
   * object to the cached instance.
   */
  @NoColumn
  public void setExtendedAttributes(Map<String, Object> attributes) {
    checkSetInBag("setExtendedAttributes",attributes);
    extendedAttributes = attributes;
  }

  /**
   * Creates the map with double-checked locking on this instance. Unlike the Object overload, this
   * one always stores the value, null included, and marks the record locally changed; a call whose
   * value has static type String resolves here at compile time.
   */
  @NoColumn
  public void setExtendedAttribute(String key, String value) {
    if (extendedAttributes == null) {
      synchronized (this) {
        if (extendedAttributes == null) {
          extendedAttributes = new HashMap<String, Object>();
        }
      }
    }

    synchronized (extendedAttributes) {
      extendedAttributes.put(key, value);
    }

    setIsLocalChanged(true);
  }

  @NoColumn
  public List<String> getExtendedAttributeKeys() {
    return getExtendedAttributeKeys(null);
  }   

  /**
   * A null prefix returns every key. The keys are copied under the map lock, so callers can
   * iterate the result without holding it.
   */
  @NoColumn
  public List<String> getExtendedAttributeKeys(String prefix) {
    List<String> keys = new ArrayList<String>();

    if (extendedAttributes != null) {
      synchronized (extendedAttributes) {
        for (String key : extendedAttributes.keySet()) {
          if (prefix != null && !key.startsWith(prefix)) {
            continue;
          }
          keys.add(key);
        }
      }
    }
    return keys;
  }

  /**
   * With false the live map comes back, possibly null, and changes to it reach this record. With
   * true a copy without "fs."-prefixed keys comes back, or null when there is no map.
   */
  @NoColumn
  public Map<String, Object> getExtendedAttributes(boolean excludeFsAttributes) {
    if (!excludeFsAttributes) {
      return extendedAttributes;
    }

    Map<String, Object> copy = null;
    if (extendedAttributes != null) {
      copy = new HashMap<String, Object>();

      synchronized (extendedAttributes) {
        for (String key : extendedAttributes.keySet()) {
          if (excludeFsAttributes) {
            if (key.startsWith("fs.")) {
              continue;
            }
          }

          copy.put(key, extendedAttributes.get(key));
        }
      }
    }

    return copy;
  }

  /**
   * Server attributes replace every local key that does not start with "fs.", while local "fs."
   * keys survive unless the server map holds the same key. Example: local {fs.a=1, x=2} merged
   * with {y=3} gives {fs.a=1, y=3}. With no local map the server map is adopted as is. The change
   * is not recorded in the property bag.
   */
  public void mergeExtendedAttributes(Map<String, Object> remoteAttributes) {
    if (remoteAttributes == null) {
      return;
    }

    if (extendedAttributes == null) {
      extendedAttributes = remoteAttributes;
    } else {
      synchronized (extendedAttributes) {
        List<String> keys = new ArrayList<String>();
        for (String key : extendedAttributes.keySet()) {
          if (key.startsWith("fs.")) {
            continue;
          }
          keys.add(key);
        }

        for (String key : keys) {
          extendedAttributes.remove(key);
        }

        extendedAttributes.putAll(remoteAttributes);
      }
    }
  }

  /**
   * A null value for an "fs." key removes it; a null value for any other key is stored as a null
   * entry, which hasExtendedAttributes still counts. Unlike the String overload, this does not
   * mark the record locally changed.
   */
  @NoColumn
  public void setExtendedAttribute(String key, Object value) {
    if (extendedAttributes == null) {
      synchronized (this) {
        if (extendedAttributes == null) {
          extendedAttributes = new HashMap<String, Object>();
        }
      }
    }

    synchronized (extendedAttributes) {
      if (value == null && key.startsWith("fs.")) {
        extendedAttributes.remove(key);
      } else {
        extendedAttributes.put(key, value);
      }
    }
  }

  public void removeExtendedAttribute(String key) {
    if (extendedAttributes != null) {
      synchronized (extendedAttributes) {
        extendedAttributes.remove(key);
      }
    }
  }

  /**
   * Counts every entry, "fs." ones included; updateAncestorHelper skips any ancestor for which
   * this is true.
   */
  public boolean hasExtendedAttributes() {
    return (extendedAttributes != null && extendedAttributes.size() > 0);
  }

  public void setName(String filename) {
    checkSetInBag("setName", filename);

    name = filename;
  }

  public void setOwner(String newOwner) {
    checkSetInBag("setOwner", newOwner);

    owner = newOwner;
  }

  public void setParentId(long newParentId) {
    checkSetInBag("setParentId", newParentId);

    parentId = newParentId;
  }

  /**
   * Not recorded in the property bag.
   */
  public void setPermChanged(boolean newPermChanged) {
    permChanged = newPermChanged;
  }

  public void setPreviewType(int newPreviewType) {
    checkSetInBag("setPreviewType", newPreviewType);
    previewType = newPreviewType;
  }

  public void setRemoteId(long newRemoteId) {
    checkSetInBag("setRemoteId", newRemoteId);

    remoteId = newRemoteId;
  }

  public void setRealId(long newRealId) {
    checkSetInBag("setRealId", newRealId);

    realId = newRealId;
  }

  public void setServerDigest(String newDigest) {
    checkSetInBag("setServerDigest", newDigest);

    serverDigest = newDigest;
  }

  public void setLocalFile(File newLocalFile) {
    localFile = newLocalFile;
  }

  public void setServerLastModified(long newTS) {
    checkSetInBag("setServerLastModified", newTS);

    serverLastModified = newTS;
  }

  public void setDeflatedCount(int newCount) {
    checkSetInBag("setDeflatedCount",newCount);

    deflatedCount = newCount;
  }

  public void setWatchedAncestorId(long watchedAncestorId) {
    checkSetInBag("setWatchedAncestorId", watchedAncestorId);

    this.watchedAncestorId = watchedAncestorId;

  }

  public void setIsChunked(boolean newIsChunked) {
    checkSetInBag("setIsChunked", newIsChunked);

    isChunked = newIsChunked;
  }

  /**
   * A file's count stops at 1, so repeated deflates of a file leave it at 1; a folder's count
   * grows by one per call.
   */
  public synchronized void incrementDeflatedCount() {
    if (!getIsDir() && getDeflatedCount() == 1) {
      return;
    }

    setDeflatedCount(getDeflatedCount() + 1);
  }

  public void decrementDeflatedCount() {
    decrementDeflatedCount(false);
  }

  /**
   * With ignoreSmallFile set, a file whose local size fits within the size of its metadata chunks
   * keeps its count. The count never goes below zero.
   */
  public synchronized void decrementDeflatedCount(boolean ignoreSmallFile) {
    if (ignoreSmallFile && getLocalSize() <= Chunk.getSizeOfMetadataChunksForFile(this)) {
      return;
    }

    if (getDeflatedCount() == 0) {
      return;
    }

    setDeflatedCount(getDeflatedCount() - 1);
  }

  public synchronized void updateAncestorDeflatedCount(boolean positive) {
  }

  public void setOtherProperties(byte[] propertiesToSave) {
    deserializeExtendedAttributes(propertiesToSave);
  }

  public void setShares(List<Share> newShares) {
    setShares(newShares, true);
  }

  /**
   * With applyActions, the list is serialized and recorded as a setSharesInternal call, so save
   * replays it onto the cached instance, which decodes it back into its own list.
   * setSharesInternalCore calls this with false to set only the field and avoid looping back.
   */
  public void setShares(List<Share> newShares, boolean applyActions) {
    shares = newShares;

    if (applyActions) {
      if (shares != null) {
        setSharesInternalCore(serializeShares(), false);
      } else {
        setSharesInternalCore(null, false);
      }
    }
  }

  // Reads the extended attributes from a serialized blob
  protected Map<String, Object> deserializeExtendedAttributes(byte[] blob) {
    try {
      // A null blob leaves the current map untouched; a failed read is logged and also leaves it
      // untouched. The result is whatever map the field holds afterwards, assigned directly
      // without being recorded.
      if (blob != null) {
        ByteArrayInputStream bis = new ByteArrayInputStream(blob);
        ObjectInputStream ois = new ObjectInputStream(bis);
        extendedAttributes = (Map<String, Object>) ois.readObject();
      }
    } catch (Exception e) {
      log.error("Error while setting the binary extendedAttributes.", e);
    }
    return extendedAttributes;
  }

  /**
   * Written under the map lock so a concurrent put cannot change the map mid-write; returns null
   * when there is no map or writing fails.
   */
  protected byte[] serializeExtendedAttributes() {
    if (extendedAttributes == null) {
      return null;
    }

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      synchronized (extendedAttributes) {
        oos.writeObject(extendedAttributes);
      }
      return bos.toByteArray();
    } catch (IOException e) {
      log.error("Error while getting the binary extendedAttributes.", e);
    }
    return null;
  }

  /**
   * Unlike the extended attributes, a null list is written too, producing bytes that decode back
   * to null in setSharesInternalCore.
   */
  protected byte[] serializeShares() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(shares);
      return bos.toByteArray();
    } catch (IOException e) {
      log.error("Error while setting the binary shares.", e);
    }
    return null;
  }

  /**
   * Persistence entry point for the shares column: records the bytes, then decodes them into the
   * list.
   */
  public void setSharesInternal(byte[] newShares) {
    checkSetInBag("setSharesInternal", newShares);
    setSharesInternalCore(newShares, true);
  }

  /**
   * With resetShares the bytes are decoded into the list, null bytes clearing it, and read errors
   * are only logged. Without it the bytes are just recorded for save to replay; this is the path
   * setShares takes.
   */
  public void setSharesInternalCore(byte[] newShares, boolean resetShares) {
    if (resetShares) {
      try {
        if (newShares != null) {
          ByteArrayInputStream bis = new ByteArrayInputStream(newShares);
          ObjectInputStream ois = new ObjectInputStream(bis);
          setShares((List<Share>) ois.readObject(), false);
        } else {
          setShares(null, false);
        }
      } catch (IOException e) {
        log.error("Error while setting the binary shares.", e);
      } catch (ClassNotFoundException e) {
        log.error("Error while setting the binary shares.", e);
      }
    } else {
      checkSetInBag("setSharesInternal", newShares);
    }
  }

  public long getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(long newLastAccessed) {
    if (newLastAccessed > 0) {
      checkSetInBag("setLastAccessed",newLastAccessed);

      lastAccessed = newLastAccessed;
    }
  }

  public long getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(long newCreationTime) {
    if (newCreationTime > 0) {
      checkSetInBag("setCreationTime", newCreationTime);

      creationTime = newCreationTime;
    }
  }

  public int getSyncPriority() {
    return syncPriority;
  }

  public void setSyncPriority(int newSyncPriority) {
    checkSetInBag("setSyncPriority", newSyncPriority);

    syncPriority = newSyncPriority;
  }

  public void resetSyncPriority() {
    resetSyncPriority(false);
  }

  /**
   * A manual sync setting on this record is kept unless forceReset is true; otherwise the priority
   * becomes the default that SyncManager assigns to this record's category.
   */
  public void resetSyncPriority(boolean forceReset) {
    if (!forceReset && SyncManager.SyncPriority.isSetToManualSync(this)) {
      return;
    }
    int priority = SyncManager.SyncPriority.getPriorityForFileCategory(FileCategory.getFileType(getCategory()))
        .getPriority();
    setSyncPriority(priority);
  }

  public void setUploadBefore(long uploadBefore) {
    checkSetInBag("setUploadBefore", uploadBefore);

    this.uploadBefore = uploadBefore;
  }

  public void setUploadAfter(long uploadAfter) {
    checkSetInBag("setUploadAfter", uploadAfter);

    this.uploadAfter = uploadAfter;
  }

  protected long id;

  protected String name;
  protected long parentId;
  /**
   * Positive when the server has the item; otherwise one of NO_REMOTE_ID, NO_ID or
   * PREPARED_ON_SERVER_REMOTE_ID.
   */
  protected long remoteId;
  protected long realId;
  protected String localDigest;
  protected String serverDigest;
  protected long localSize;
  protected long serverSize;
  protected long localLastModified;
  protected long serverLastModified;
  protected long lastAccessed;
  protected long creationTime;
  protected int  syncPriority;
  protected boolean isServerChanged;
  protected boolean isLocalChanged;
  protected boolean isLocalContentChanged;
  protected boolean isDeleted;
  /**
   * Epoch milliseconds; the code here sets it one second ahead after most local changes and 7.5
   * seconds ahead after a create.
   */
  protected long nextUploadTime;
  protected boolean isChunkComplete;
  protected boolean isChunked;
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
  // Map for key-values pairs for extendedAttributes { String, Object = Object,
  // ...}
  protected volatile Map<String, Object> extendedAttributes;

  protected File localFile;
  protected File tempFile;
  /**
   * Row id of the watched folder this record sits under, or NO_ID. Any positive value makes
   * isWatchedChild true, and isActualWatchedFolder looks for a record holding its own id here.
   */
  protected long watchedAncestorId;
  protected boolean permChanged;

  /**
   * Zero means not deflated by count; incrementDeflatedCount caps files at 1 while folders can
   * count higher.
   */
  protected int deflatedCount;

  /**
   * Row ids pairing an upload order: move sets the destination's uploadBefore to the source and
   * the source's uploadAfter to the destination. NO_ID means no link.
   */
  protected long uploadBefore;
  protected long uploadAfter;

  /**
   * Setter calls recorded since the last successful save. It is a synchronized list, and save also
   * holds its lock while replaying and clearing it.
   */
  protected List<PropertyContainer> propertyBagForSave;

  /**
   * Stored in the previewType column by its int value.
   */
  public static enum PreviewType {
    NONE(0),
    FLASH_PREVIEW(1),
    TEXT(2);

    private final int value;

    PreviewType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public boolean previewReady() {
      return value == FLASH_PREVIEW.getValue();
    }

    /**
     * Linear search over the values; returns null for a number that matches none.
     */
    public static PreviewType getPreviewType(int value) {
      PreviewType foundType = null;
      for (PreviewType type : PreviewType.values()) {
        if (type.getValue() == value) {
          foundType = type;
          break;
        }
      }
      return foundType;
    }
  }

  /**
   * getIconIndex returns these as ints; NONE is -1 and the rest count up from 0.
   */
  public enum IconIndex {
    NONE(-1),
    DOWNLOAD(0),
    UPLOAD(1),
    SHARED_BY_OTHERS(2),
    SHARED_BY_ME(3),
    DEFLATE(4),
    FW(5);
    int value;

    IconIndex(int value) {
      this.value = value;
    }

    int getValue() {
      return value;
    }

  }

  public enum ExtAttrKeys {
    SPECIAL_FILE,
    WATCHED_FOLDER,
    LINKED_USER_ID,
    UA_TIME,
    SHARD_KEY,
    FS_DEFLATED_EDIT,
    FS_DEFLATED_SIZE;

    /**
     * Lowercase form of the constant name, for example FS_DEFLATED_EDIT gives "fs_deflated_edit";
     * Locale.ENGLISH keeps the result the same under any default locale.
     */
    public String toString() {
      return this.name().toLowerCase(Locale.ENGLISH);
    }
  }

  public void resetLocalFile() {
    localFile = null;
  }

  /**
   * Used when rows are loaded; starting as DB_UPDATE makes save update the existing row instead of
   * inserting.
   */
  public RemoteFile() {
    // default Constructor for persist
    dbStatus = DB_STATUS.DB_UPDATE;
    propertyBagForSave = Collections.synchronizedList(new ArrayList<PropertyContainer>());
  }

  /**
   * Takes the parent's row id as parentId and copies the parent's watchedAncestorId, so a new
   * child lands in the same watched tree as its parent.
   */
  protected RemoteFile(RemoteFile parent, String name) {
    if (parent == null) {
      init(ROOT_PARENT_ID, ROOT_NAME);
    } else {
      init(parent.id, name);
    }

    setWatchedAncestorId(parent.getWatchedAncestorId());
  }

  protected RemoteFile(long newParentId, String newName) {
    init(newParentId, newName);
  }

  /**
   * A parent id of ROOT_PARENT_ID forces the root name and marks the record as a folder, whatever
   * name was passed.
   */
  protected void init(long newParentId, String newName) {
    if (newParentId == ROOT_PARENT_ID) {
      name = ROOT_NAME;
      isDir = true;
    } else {
      name = newName;
    }

    parentId = newParentId;

    setBasicAttributes(); // At create time
  }

  /**
   * Sets defaults for a brand-new record that is not in the database yet; parentId must already be
   * set, since the sync priority is copied from the parent looked up below.
   */
  protected void setBasicAttributes() {
    propertyBagForSave = Collections.synchronizedList(new ArrayList<PropertyContainer>());

    setId(NO_ID);

    setUploadBefore(NO_ID);
    setUploadAfter(NO_ID);

    setIsWritable(true);
    setIsMovable(true);
    setCanShare(true);

    setRemoteId(NO_REMOTE_ID);
    setIsDeleted(false);
    setIsLocalChanged(false);
    setIsLocalContentChanged(false);
    setIsServerChanged(false);
    setIsChunkComplete(false);
    setServerLastModified(0);
    setIsLinked(false);
    setPreviewType(PreviewType.NONE.getValue());
    setOwner(UserSettings.getEmail());
    setServerDigest(""); // keep it set to empty string
    resetLocalFileVars();
    setPermChanged(false);
    setShares(null);
    setWatchedAncestorId(NO_ID);
    setCategory(FileCategory.Other.getValue());
    setDeflatedCount(0);
    setIsChunked(false);
    // Assigned directly, so the new map is not recorded; it reaches the database with the row when
    // it is inserted.
    extendedAttributes = new HashMap<String, Object>();

    // set new files to the priority of their folder
    if (this.getParentFile() != null) {
      setSyncPriority(this.getParentFile().getSyncPriority());
    }

    // DB_INSERT makes the next save insert this object; after the next line sets doneWithPersist,
    // later setter calls are recorded.
    this.dbStatus = DB_STATUS.DB_INSERT;
    doneWithPersist = true;
  }

  /**
   * Local-side state is always copied; server-side state, shares and extended attributes only when
   * the source is on the server. The chunked flag is kept only when this record is not a watched
   * child. Share rows are then moved from the source's id to this id.
   */
  public void copyPropertiesFrom(RemoteFile copyFromFile) {
    this.setIsDir(copyFromFile.getIsDir());
    this.setLocalSize(copyFromFile.getLocalSize());
    this.setLocalDigest(copyFromFile.getLocalDigest());
    this.setCreationTime(copyFromFile.getCreationTime());
    this.setLastAccessed(copyFromFile.getLastAccessed());
    this.setIsChunkComplete(copyFromFile.getIsChunkComplete());
    this.setIsLocalChanged(copyFromFile.getIsLocalChanged());
    this.setIsLocalContentChanged(copyFromFile.getIsLocalContentChanged());
    this.setLocalLastModified(copyFromFile.getLocalLastModified());
    this.setDeflatedCount(copyFromFile.getDeflatedCount());
    this.setSyncPriority(copyFromFile.getSyncPriority());
    this.setIsDeleted(copyFromFile.getIsDeleted());
    this.setIsChunked(copyFromFile.getIsChunked() && !isWatchedChild());

    if (copyFromFile.isOnServer()) {
      this.setIsWritable(copyFromFile.getIsWritable());
      this.setIsMovable(copyFromFile.getIsMovable());
      this.setCanShare(copyFromFile.getCanShare());
      this.setIsServerChanged(copyFromFile.getIsServerChanged());
      this.setServerLastModified(copyFromFile.getServerLastModified());
      this.setIsLinked(copyFromFile.getIsLinked());
      this.setPreviewType(copyFromFile.getPreviewType());
      this.setOwner(copyFromFile.getOwner());
      this.setServerSize(copyFromFile.getServerSize());
      this.setServerDigest(copyFromFile.getServerDigest());
      this.setPermChanged(copyFromFile.getPermChanged());
      this.setRemoteId(copyFromFile.getRemoteId());
      this.setShares(copyFromFile.getExplicitShares());
      this.setOtherProperties(copyFromFile.getOtherProperties());
    }

    resetShareActions(copyFromFile);
  }

  /**
   * Recurses up the parent chain first and applies attributes on the way back, so the farthest
   * listed ancestor is updated first and each nearer one only after the farther one succeeded.
   * Index 0 pairs with the direct parent. Example: with two maps, the grandparent takes the second
   * map, then the parent takes the first.
   */
  private boolean updateAncestorHelper(List<Map<String, Object>> myAncestors, int index,
      RemoteFile myActualAncestor) {
    if (index == myAncestors.size()) {
      return true;
    }

    if (myActualAncestor == null) {
      return false;
    }

    // A chain shorter than the list reaches a null ancestor and fails the whole update.
    if (updateAncestorHelper(myAncestors, index + 1, myActualAncestor.getParentFile())) {
      Map<String, Object> myAncestor = myAncestors.get(index);
      FileLock lock = new FileLock(myActualAncestor);

      try {
        lock.acquire();
        RemoteFile reloadAncestor = myActualAncestor.reload();

        String attributeName = APIHelper.getValue(myAncestor, NAME, "");

        // Each ancestor is reloaded under its FileLock and skipped when it is gone, carries any
        // extended attributes, has a different name than the server map, waits on an upload-before
        // link or is deleted; a skip also stops every nearer ancestor.
        if (reloadAncestor == null || reloadAncestor.hasExtendedAttributes()
            || !reloadAncestor.getName().equals(attributeName) || reloadAncestor.hasUploadBefore()
            || reloadAncestor.getIsDeleted()) {
          log.info("Skipping ancestor update for: " + reloadAncestor);
          log.info("Ancestor name: " + myAncestor);
          return false;
        }

        reloadAncestor.finishServerUpload();
        reloadAncestor.updateAttributesAndSave(myAncestor, false);
        log.info("Updated ancestor: " + reloadAncestor);
        return true;
      } finally {
        lock.release();
      }
    }
    return false;
  }

  /**
   * myDepth must equal the number of ancestor maps; a depth of zero or less asks for nothing and
   * succeeds.
   */
  public boolean updateAncestors(List<Map<String, Object>> ancestorsAttributes, int myDepth) {
    if (myDepth <= 0) {
      return true;
    }

    if (ancestorsAttributes == null || myDepth != ancestorsAttributes.size()) {
      return false;
    }

    RemoteFile myActualAncestor = getParentFile();
    return updateAncestorHelper(ancestorsAttributes, 0, myActualAncestor);
  }

  public boolean updateAttributesAndSave(Map newAttributes, boolean desktopNotifs) {
    boolean success = updateAttributes(newAttributes, desktopNotifs);
    if (!success) {
      log.error("Could not update attributes for file: " + this.toString());
      return success;
    }

    return save();
  }

  public boolean updateAttributes(Map newAttributes) {
    return updateAttributes(newAttributes, true /*desktopNotifs*/);
  }

  /**
   * A null or empty map changes nothing and reports success; a map without a type is refused.
   */
  public boolean updateAttributes(Map<String, Object> newAttributes, boolean desktopNotifs) {
    if (newAttributes != null && !newAttributes.isEmpty()) {
      String fileType = APIHelper.getValue(newAttributes, FILE_TYPE, null);
      if (fileType == null) {
        log.error("No file type for " + this + ". We should never be applying attributes for this file");
        return false;
      }

      boolean isFolder = fileType.equals(FOLDER);

      // A record on the server whose file or folder kind flips has its local copy removed first;
      // if that fails, nothing is applied.
      if (isOnServer() && ((isFolder && !getIsDir()) || (!isFolder && getIsDir()))) {
        log.warn("This is only possible if the file was deleted then changed to a folder. File is:" + this);

        if (!deleteLocal(true)) {
          return false;
        }
      }

      setIsDir(isFolder);

      // Content fields go first, then metadata; only the metadata step's result decides the return
      // value.
      updateContentAttributes(newAttributes, desktopNotifs);

      return updateMetadataAttributes(newAttributes, desktopNotifs);
    }
    return true;
  }

  /**
   * Looks up by this record's row id and the given name; includeDeleted chooses whether deleted
   * rows count.
   */
  public RemoteFile getChildByName(String fileName, boolean includeDeleted) {
    SQL getQuery = null;
    if (includeDeleted) {
      getQuery = SQL.GET_FILE_BY_PARENT_AND_NAME;
    } else {
      getQuery = SQL.GET_FILE_BY_PARENT_AND_NAME_UNDELETED;
    }

    return read(RemoteFile.class, getQuery.prepared(), "requested child not found.", id, fileName);
  }

  /**
   * On a failed insert, a deleted row with the same parent and name is taken over: this object
   * adopts its id and switches to an update. A live row with that name leaves the insert failed.
   */
  @Override
  public boolean insert() {
    boolean ret = super.insert(true);
    RemoteFile dupe = null;

    // on failure, reuse a deleted row with the same parent and name
    if (ret == false) {
      dupe = getByUniqueKey(parentId, name);
      if (dupe != null) {
        if (dupe.getIsDeleted()) {
          setId(dupe.getId());
          dbStatus = DB_STATUS.DB_UPDATE;
          ret = save();
        } else {
          log.info("Shouldn't be in this state. This means we're trying to create a file with same name as another one." + dupe);
        }
      }
    }

    return ret;
  }

  /**
   * Sets the local file's modification time to now before NativeHelper.refreshFile is called on
   * this record.
   */
  public synchronized void refreshSystem() {
    File physicalFile = getLocalFile();
    physicalFile.setLastModified(System.currentTimeMillis());
    NativeHelper.refreshFile(this);
  }

  /**
   * Checks run in a fixed order and the first match wins: shutdown, the root and ignored names
   * give NONE; for files, pending content gives UPLOAD (NONE on macOS), and a size gap under
   * inflate priority or a queued stream gives DOWNLOAD; then DEFLATE for deflated records that are
   * not watched children, SHARED_BY_OTHERS for linked ones, SHARED_BY_ME for folders with their
   * own shares, and FW for watched folders and for watched children on the server outside macOS.
   */
  public int getIconIndex() {
    if (Application.getInstance().isShuttingDown()) {
      return IconIndex.NONE.getValue();
    }

    if (getParentId() == ROOT_PARENT_ID) {
      return IconIndex.NONE.getValue();
    }

    if (shouldIgnore()) {
      return IconIndex.NONE.getValue();
    }

    // if is_local_changed
    if (!getIsDir()) {
      if (getIsLocalContentChanged()) {
        return Platform.isMacOS() ? IconIndex.NONE.getValue() : IconIndex.UPLOAD.getValue();
      } else if ((SyncManager.SyncPriority.isInflatePriority(this) && (getServerSize() != getLocalSize()))
          || (StreamerManager.getInstance().isQueued(this))) {
        return IconIndex.DOWNLOAD.getValue();
      }
    }

    if ((!isWatchedChild() && isDeflated())) {
      return IconIndex.DEFLATE.getValue();
    }

    if (getIsLinked()) {
      return IconIndex.SHARED_BY_OTHERS.getValue();
    }

    if (getIsDir() && !getExplicitShares().isEmpty()) {
      return IconIndex.SHARED_BY_ME.getValue();
    }

    if (isActualWatchedFolder() || isWatchedStructure()) {
      return Platform.isMacOS() ? IconIndex.NONE.getValue() : IconIndex.FW.getValue();
    }

    if (isWatchedChild() && isOnServer() && !Platform.isMacOS()) {
      return IconIndex.FW.getValue();
    }

    return IconIndex.NONE.getValue();
  }

  // returns null only if the current file is not a folder
  public List<RemoteFile> getChildren() {
    return getChildren(false);
  }

  // returns null only if the current file is not a folder
  public List<RemoteFile> getChildren(boolean includeDeletedFiles) {

    if (!getIsDir()) {
      return null;
    }

    // Reads rows with readList rather than through getById.
    return getChildrenById(this.getId(), includeDeletedFiles);
  }

  /**
   * Used only to drop the direct children from fileCache after their parent changed.
   */
  private List<Long> getChildrenIds() {

    if (!getIsDir()) {
      return null;
    }

    DBServer dbServer = DBServer.getInstance();
    return dbServer.readList(Long.class, SQL.GET_CHILD_IDS_BY_PARENT.prepared(), "could not get child ids", getId());
  }

  private static List<RemoteFile> getChildrenById(long id, boolean includeDeletedFiles) {
    SQL getQuery = null;
    List<RemoteFile> children = null;

    if (includeDeletedFiles) {
      getQuery = SQL.GET_FILE_BY_PARENT;
      children = readList(RemoteFile.class, getQuery.prepared(), "could not get children", id);
    } else {
      getQuery = SQL.GET_FILE_BY_PARENT_AND_DELETED;
      children = readList(RemoteFile.class, getQuery.prepared(), "could not get children", id, 0);
    }

    return children;
  }

  public int getChildrenCount() {
    return getChildrenCount(false);
  }

  /**
   * Files have no children and return 0; without includeDeletedFiles the query passes 0 as the
   * deleted flag.
   */
  public int getChildrenCount(boolean includeDeletedFiles) {
    if (!getIsDir()) {
      return 0;
    }

    DBServer server = DBServer.getInstance();
    int childrenCount = 0;
    if (includeDeletedFiles) {
      PreparedStatement sql = SQL.GET_CHILDREN_COUNT.prepared();
      childrenCount = server.read(int.class, sql, "Could not get children count",
          getId());
    } else {
      PreparedStatement sql = SQL.GET_CHILDREN_COUNT_BY_DELETED.prepared();
      childrenCount = server.read(int.class, sql, "Could not get children count",
          getId(), 0);
    }

    return childrenCount;
  }

  /**
   * The lookup includes deleted rows, so a deleted child with this name is returned as it is. A
   * record not yet in the database starts with deflatedCount 1, and the result always takes this
   * folder's watchedAncestorId.
   */
  public RemoteFile findOrCreate(String remoteFileName) {
    RemoteFile newOrFoundFile = getChildByName(remoteFileName, true);
    if (newOrFoundFile == null) {
      newOrFoundFile = validateAndCreate(remoteFileName, true /*forceCreate*/);
    }

    if (!newOrFoundFile.existsInDb()) {
      newOrFoundFile.setDeflatedCount(1);
    }

    newOrFoundFile.setWatchedAncestorId(getWatchedAncestorId());
    return newOrFoundFile;
  }

  /**
   * Only undeleted rows are searched. More than one match marks a critical error, logs each match
   * and returns null.
   */
  public static RemoteFile getByRemoteId(long remoteId) {
    if (remoteId == NO_REMOTE_ID) {
      return null;
    }

    PreparedStatement sql = SQL.GET_FILE_BY_REMOTE_ID_AND_DELETED.prepared();
    List<RemoteFile> files = readList(RemoteFile.class, sql, "getting by remote id failed: ",
        remoteId, 0);

    if (files != null && files.size() > 0) {
      if (files.size() == 1) {
        return files.get(0);
      }

      // not possible..
      log.error("Multiple files exist with the same remote Id. This is not good. The files are: ");
      for (RemoteFile file : files) {
        log.error(file);
      }
      MiscSettings.setHasCriticalErrors(true);
    }

    return null;
  }

  /**
   * Compares against NO_REMOTE_ID, so that value short-circuits to null; only undeleted rows are
   * searched.
   */
  public static RemoteFile getByRealId(long realId) {
    if (realId == RemoteFile.NO_REMOTE_ID) {
      return null;
    }

    PreparedStatement sql = SQL.GET_FILE_BY_REAL_ID_AND_DELETED.prepared();
    RemoteFile file = read(RemoteFile.class, sql, "getting by remote id failed: ", realId, 0);
    return file;
  }

  public RemoteFile getParentFile() {
    if (getParentId() == ROOT_PARENT_ID) {
      return null;
    }

    return getById(getParentId());
  }

  // true if this file is possibleChild or one of its ancestors
  public boolean isChild(RemoteFile possibleChild) {
    RemoteFile findFile = possibleChild;

    while (findFile != null) {
      if (findFile.equals(this)) {
        return true;
      }
      findFile = findFile.getParentFile();
    }
    return false;
  }

  /**
   * fileCache is checked first; a row read from the database is cached only when existsInDb holds
   * for it.
   */
  public static RemoteFile getById(long id) {
    RemoteFile file = fileCache.get(id);
    if (file == null) {
      PreparedStatement sql = SQL.GET_FILE_BY_ID.prepared();
      file = read(RemoteFile.class, sql, "couldn't get remote file by primary key", id);

      if (file != null && file.existsInDb()) {
        fileCache.put(id, file);
      }
    }
    return file;
  }

  protected RemoteFile getByUniqueKey(long parentId, String filename) {
    PreparedStatement sql = SQL.GET_FILE_BY_PARENT_AND_NAME.prepared();
    RemoteFile file = read(RemoteFile.class, sql, "couldn't get remote file by unique key", parentId, filename);
    return file;
  }

  /**
   * The mounted drive value is joined to the remote path; on Windows the slashes become
   * backslashes, so "/a/b" under "X:" gives "X:\a\b". Other platforms yield null.
   */
  public String getPhysicalPath() {
    if (Platform.isMacOS()) {
      return "/Volumes/" + AppSettings.getMountedDrive() + this.getRemotePath();
    } else if (Platform.isWindows()) {
      return AppSettings.getMountedDrive() + this.getRemotePath().replace('/', '\\');
    } else if (Platform.isLinux()) {
      return AppSettings.getMountedDrive() + this.getRemotePath();
    }

    return null;
  }

  // is this an actual file or a anticipatory local file
  public boolean isOnServer() {
    // All three remote-id sentinels are zero or below, so none of them count.
    return getRemoteId() > 0;
  }

  // is this a file as in the database or a transient file?
  public boolean existsInDb() {
    // Special files count as saved regardless of their id.
    return (getId() >= 0 || SpecialFile.isSpecialFile(this));
  }

  /**
   * Exact names from ignoredFiles first; on macOS also names starting with "._", ".fuse_hidden" or
   * ".Spotlight" and the name "fseventsd-uuid"; on Linux names starting with ".Trash".
   */
  public boolean shouldIgnore() {

    if (ignoredFiles.contains(getName())) {
      return true;
    }

    if (Platform.isMacOS()) {
      if (getName().startsWith("._") || getName().startsWith(".fuse_hidden")
          || getName().startsWith(".Spotlight") || getName().equals("fseventsd-uuid")) {
        return true;
      }
    } else if (Platform.isLinux()) {
      if (getName().startsWith(".Trash")) {
        return true;
      }
    }

    return false;
  }

  /**
   * The root is never ignored; any other record whose parent is missing counts as ignored, as does
   * one with an ignored ancestor.
   */
  public boolean shouldIgnoreRecursive() {
    if (isRoot()) {
      return false;
    }

    RemoteFile parent = getParentFile();
    return (shouldIgnore() || parent == null) ? true : parent.shouldIgnoreRecursive();
  }

  /**
   * Names starting with '.' or '~' or ending in ".tmp" are temporary, and on macOS names
   * containing "(Autosaved)" are too; a record with an empty name is not. For "report.tmp",
   * indexOf gives 6 and the length minus 4 is also 6, so it is temporary.
   */
  public boolean isTemp() {
    if (getName().length() == 0) {
      return false;
    }

    int tmpExtIndex = getName().indexOf(".tmp");

    if (getName().charAt(0) == '.' || getName().charAt(0) == '~'
        || (tmpExtIndex != -1 && tmpExtIndex == getName().length() - 4)) {
      return true;
    }

    if (getParentId() == ROOT_PARENT_ID) {
      return false;
    }

    if (Platform.isMacOS() && getName().indexOf("(Autosaved)") != -1) {
      return true;
    }

    return false;
  }

  /**
   * Both parts must hold.
   */
  public boolean isRoot() {
    return getName().equals(ROOT_NAME) && getParentId() == ROOT_PARENT_ID;
  }

  /**
   * A record already under newParent is left alone, and a record whose parent is ROOT_PARENT_ID
   * never moves. Since parentId changes first, updateParentLastModified bumps the new parent.
   */
  public void setParent(RemoteFile newParent) {
    if (getParentId() == newParent.id) {
      return;
    }

    if (getParentId() != ROOT_PARENT_ID) {
      setParentId(newParent.id);
      updateParentLastModified();
    }
  }

  public boolean renameToFromFW(RemoteFile newFile, String pathToNewFile) {
    return renameToTransaction(newFile, pathToNewFile, true, false);
  }

  /**
   * Refuses to rename the organizational watched root or its direct children, and lets a direct
   * child of the watched root move only to a destination whose parent is that same root.
   */
  public boolean renameToFromFS(RemoteFile parent, String pathToNewFile) {
    if (equals(SpecialFile.getOrganizationalWatchedRoot(false))) {
      return false;
    }

    // Don't allow renames of children of the organizational watched root
    RemoteFile currParent = getParentFile();

    if (currParent == null || currParent.equals(SpecialFile.getOrganizationalWatchedRoot(false))) {
      return false;
    }

    if (currParent.equals(getWatchedRoot(false)) && !currParent.equals(parent.getParentFile())) {
      return false;
    }

    return renameToTransaction(parent, pathToNewFile, false, false);
  }

  /**
   * The operation is saved before it runs, so its record exists while the rename is in progress.
   */
  public boolean renameToTransaction(RemoteFile newFile, String pathToNewFile, boolean fromFw,
      boolean fromServer) {
    if (!canMove(newFile)) {
      return false;
    }

    RenameOperation rename = new RenameOperation(getId(), newFile, pathToNewFile, fromServer,
        fromFw);
    rename.save();
    return rename.run("Failed in rename");
  }


  public boolean renameToUnderParent(RemoteFile newFile, boolean skipIncrParent, boolean isLocalMove) {
    return renameToUnderParent(newFile, skipIncrParent, isLocalMove, null);
  }

  /*
   * newFileName, when given, is used instead of the name of newFile.
   */
  public boolean renameToUnderParent(RemoteFile newFile, boolean skipIncrParent, boolean isLocalMove, String newFileName) {

    String effectiveNewName = newFileName;

    if (effectiveNewName == null) {
      effectiveNewName = newFile.getName();
    }

    // Disk work is skipped when the move already happened locally or there is no local file;
    // otherwise a different destination's file is deleted first so the rename on disk can take its
    // place.
    if (isLocalMove || !getLocalFile().exists()) {
      // skip local rename steps..
    } else {
      if (!equals(newFile)) {
        log.info("Deleteing " + newFile + " local since it already exists");
        FileUtility.delete(newFile.getLocalFile());
      }

      // The target is built from the destination's directory and the effective name, so
      // newFileName decides the name on disk too.
      File tmpFile = new File(newFile.getLocalFile().getParentFile(), effectiveNewName);

      if (!getLocalFile().renameTo(tmpFile)) {
        log.info("Rename under parent failed for " + this + " to " + newFile);
        return false;
      }
    }

    // do this after rename if successful
    setName(effectiveNewName);

    // Without skipIncrParent, the rename is scheduled for upload one second out, and for records
    // that are not watched children the parent's modification time is bumped.
    if (!skipIncrParent) {
      setIsLocalChanged(true);
      setNextUploadTime(System.currentTimeMillis() + 1000);

      if ((!isWatchedChild())) {
        updateParentLastModified();
      }
    }

    return true;
  }

  /**
   * Moves this record's content and state onto newFile, a record at the destination, and then
   * retires this record; any failure outside a local move is reverted by autoCorrectRename.
   */
  public boolean move(RemoteFile newFile, boolean skipIncrParent, boolean isLocalMove) {

    // skipIncrParent bypasses the permission check as well as the parent and upload bookkeeping
    // below.
    if (!canMove(newFile) && !skipIncrParent) {
      log.error("Cannot move file " + newFile);
      return false;
    }

    boolean success = true;
    // Direct children of the watched root are renamed in place instead: this record keeps its row
    // and the destination record is removed from the database.
    if (this.getParentFile().equals(getWatchedRoot())) {
      boolean rename = renameToUnderParent(newFile, skipIncrParent, isLocalMove);
      if (rename) {
        newFile.deleteAllFromDb();
      }
      return rename;
    }

    try {
      try {
        // When the content has already moved locally, only the records are updated.
        if (!isLocalMove) {
          StreamingRandomAccessFile oldFile = new StreamingRandomAccessFile(this, "r");
          StreamingRandomAccessFile fileNew = new StreamingRandomAccessFile(newFile, "r");

          if (!oldFile.move(fileNew)) {
            return false;
          }
        }
      } catch (IOException e) {
        log.error("Cannot rename file " + getName() + " to " + newFile.getName(), e);
        return false;
      }

      // copy the properties after linking the files
      newFile.copyPropertiesFrom(this);
      // copyPropertiesFrom copies this record's deleted flag too, so it is cleared afterwards.
      newFile.setIsDeleted(false);

      // update the last modified time of both parents
      if (!skipIncrParent && !newFile.isWatchedChild()) {
        newFile.updateParentLastModified();
        this.updateParentLastModified();
      }

      // Both are taken before the ignore-related changes below and decide whether the destination
      // goes to the server at all.
      boolean newIgnored = newFile.shouldIgnoreRecursive();
      boolean oldIgnored = shouldIgnoreRecursive();

      // Links the pair so the destination uploads after the source, unless either side is already
      // linked or the destination is ignored; clearCircularDependency then drops the source's link
      // if the chain leads back to it.
      if (newFile.getUploadBefore() == NO_ID && getUploadAfter() == NO_ID && !newIgnored) {
        newFile.setUploadBefore(this.getId());
        this.setUploadAfter(newFile.getId());
        this.clearCircularDependency();
      }

      // An ignored destination never keeps a remote id. Moving from an ignored location into a
      // tracked one marks the whole moved tree as changed so every item uploads.
      if (newIgnored) {
        log.info("Setting dest to no remote id");
        newFile.setRemoteId(NO_REMOTE_ID);
      } else {
        if (!skipIncrParent) {
          newFile.setIsLocalChanged(true);
          newFile.setNextUploadTime(System.currentTimeMillis() + 1000);
        }

        if (oldIgnored) {
          newFile.setLocalChangedOnAllChildren(true);
        }
      }

      // A failed save of the destination fails the move unless the application is shutting down.
      if (!newFile.save()) {
        if (!Application.getInstance().isShuttingDown()) {
          // really really not good..
          log.error("Could not save dest. This is bad. Let's fail the rename and switch back to the src.");
          success = false;
        }
      } else {
        // Children of a moved folder are re-parented with one SQL update; fileCache entries for
        // the direct children are dropped so their next lookup reads the new parent id.
        if (getIsDir()) {
          log.info("Updating children of id:" + getId() + " to:" + newFile.getId());
          SQL sql = SQL.UPDATE_FILE_CHANGE_PARENT;

          if (DBServer.getInstance().executeUpdate(sql.getQuery(),
              "Error changing parent for file", newFile.getId(), getId())) {
            newFile.invalidateDirectChildren();
          } else {
            if (!Application.getInstance().isShuttingDown()) {
              // really really not good..
              log.error("For some reason could not switch parents whiles renaming. Scary. Let's move back");
              success = false;
            }
          }
        }

        // With skipIncrParent the old record and its local file are removed outright; otherwise
        // deleteServer marks it deleted and schedules it as a local change. The folder watcher is
        // then told about the new location.
        if (success) {
          if (skipIncrParent) {
            // clean up the oldFile from the db
            log.info("hard deleting since " + this + " was renamed to from server");
            deleteLocalAndDb();
          } else {
            log.info("deleting " + this + " since it was renamed locally");
            if (!deleteServer(isLocalMove)) {
              log.error("delete failed");
            }
          }

          FolderWatcher.getWatcher().updateScannedFolder(this, newFile);
        }
      }
    } catch (Exception e) {
      log.error("Unexpected error in rename", e);
      success = false;
    }

    // Local moves are not rolled back.
    if (!success && !isLocalMove) {
      autoCorrectRename(newFile, skipIncrParent);
    }

    return success;
  }

  /**
   * Marks a critical error, then moves content back only when the destination file exists and is a
   * folder or non-empty. This record takes the destination's remote id, drops an upload-after link
   * to it, is undeleted and saved, gets its children back, and finally the destination record and
   * file are deleted.
   */
  protected void autoCorrectRename(RemoteFile newFile, boolean skipIncrParent) {
    log.warn("In auto correction code path for renaming from "
        + this + " to " + newFile);

    log.warn("Renaming back " + newFile + " to " + this);

    MiscSettings.setHasCriticalErrors(true);

    if (newFile.getLocalFile().exists()) {
      if (newFile.getIsDir() || (newFile.getLocalSize() > 0)) {

        try {
          // let's try to rename it back
          StreamingRandomAccessFile src = new StreamingRandomAccessFile(this, "r");
          StreamingRandomAccessFile dest = new StreamingRandomAccessFile(newFile, "r");

          dest.move(src);
        } catch (IOException e) {
          log.error("Really wierd issues here. Could not rename back", e);
        }
      }
    }

    setRemoteId(newFile.getRemoteId());

    if (getUploadAfter() == newFile.getId()) {
      setUploadAfter(NO_ID);
    }

    setIsDeleted(false);
    save();

    if (this.getIsDir()) {
      log.info("Updating children of id:" + newFile.getId() + " back to:" + getId());
      SQL sql = SQL.UPDATE_FILE_CHANGE_PARENT;
      DBServer.getInstance().executeUpdate(sql.getQuery(), "Error changing parent for file",
          getId(), newFile.getId());
    }

    newFile.deleteLocalAndDb();
  }

  /**
   * A file drops its own path entry and id; a folder drops every id that
   * pathCache.invalidatePartial reports for its path.
   */
  public void invalidateMoveCache() {

    String remotePath = getRemotePath().toLowerCase(Locale.ENGLISH);

    if (!getIsDir()) {
      pathCache.invalidate(remotePath);
      fileCache.invalidate(getId());
    } else {
      for (Long id : pathCache.invalidatePartial(remotePath)) {
        fileCache.invalidate(id);
      }
    }
  }

  /**
   * Only direct children are evicted.
   */
  private void invalidateDirectChildren() {
    List<Long> childrenIds = getChildrenIds();
    if (childrenIds == null) {
      return;
    }

    for (long id : childrenIds) {
      fileCache.invalidate(id);
    }
  }

  public boolean deleteServerTransaction() {
    return deleteServerTransaction(false /*fromFw*/);
  }

  /**
   * The fromFw flag travels with the saved operation record in its properties table.
   */
  public boolean deleteServerTransaction(boolean fromFw) {
    DeleteOperation delete = new DeleteOperation(getId());

    Hashtable props = new Hashtable();
    props.put(DeleteOperation.FROM_FW, fromFw);

    delete.setOtherProperties(props);
    delete.save();
    return delete.run("Failed in delete from FS.");
  }

  /**
   * Runs UPDATE_FILES_CHANGE_ANCESTOR for this id, then clears this record's own watched ancestor
   * and cached local file so its path is recomputed from the cache root, and finally marks it
   * deleted through deleteServer.
   */
  public boolean detachFolder() {
    DBServer.getInstance().executeUpdate(SQL.UPDATE_FILES_CHANGE_ANCESTOR.getQuery(),
        "Could not update files that are under " + this.getName(), getId());

    setWatchedAncestorId(NO_ID);
    resetLocalFile();

    return deleteServer();
  }  
  
  public void voidWatchedAncestorId() {
    setWatchedAncestorId(NO_ID);
  }

  public boolean deleteServer() {
    return deleteServer(false);
  }

  /**
   * Records that are not movable cannot be deleted. The local copy is removed first unless a local
   * move already removed it.
   */
  public boolean deleteServer(boolean isLocalMove) {
    if (!getIsMovable()) {
      log.info("Denying delete: " + getName() + " no write perms");
      return false;
    }

    boolean success = isLocalMove;

    if (!isLocalMove) {
      success = deleteLocal(true);
      if (!success) {
        return false;
      }
    }

    resetLocalFileVars();

    // A file neither on the server nor prepared there loses its row outright; otherwise the record
    // stays as a deleted, locally changed item with the prepared sentinel and is scheduled one
    // second out.
    if (!mayExistOnServer() && !getIsDir()) {
      success = deleteAllFromDb();
    } else {
      setIsDeleted(true);
      setRemoteId(PREPARED_ON_SERVER_REMOTE_ID);
      setIsLocalChanged(true);

      if (!getLocalFile().exists()) {
        setLocalLastModified(System.currentTimeMillis());
      }

      setNextUploadTime(System.currentTimeMillis() + 1000);
    }

    return success;
  }

  public boolean deleteLocal(boolean sync) {
    return deleteLocal(sync, false);
  }

  /**
   * Deletion goes through StreamingRandomAccessFile, with forceAsync passed for both of its flags.
   * With sync set, the parent is refreshed natively after a successful delete.
   */
  public boolean deleteLocal(boolean sync, boolean forceAsync) {
    log.debug("Deleting local file " + this.toString());

    StreamingRandomAccessFile localFile = new StreamingRandomAccessFile(this, "rw");
    boolean success = localFile.delete(true, forceAsync, forceAsync);
    RemoteFile parent = getParentFile();
    if (success && parent != null && sync) {
      NativeHelper.refreshFile(parent);
    }

    if (success) {
      updateAncestorDeflatedCount(isDeflated());
    }
    return success;
  }

  /**
   * The parent is saved immediately, separately from this record.
   */
  public void updateParentLastModified() {
    RemoteFile parent = getParentFile();
    if (parent != null) {
      parent.updateLastModified();
      parent.save();
    }
  }

  /**
   * Example output: "a.txt, C: true, D: false, ID: 5, Size: 100, RID: 42", where C is any pending
   * local change, D the deleted flag, Size getLatestSize and RID the remote id.
   */
  @Override
  public String toString() {
    return (getName() + ", C: " + getIsLocalContentOrMetadataChanged() + ", D: " + getIsDeleted()
        + ", ID: " + getId() + ", Size: " + getLatestSize() + ", RID: " + getRemoteId());
  }

  public String getPath() {
    return getLocalFile().getPath();
  }

  /**
   * Clears the deflated-edit attributes, all three change flags and the upload-before link,
   * including the partner's matching upload-after. Nothing is saved here.
   */
  public void finishServerUpload() {
    removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
    removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());

    setIsLocalChanged(false);
    setIsLocalContentChanged(false);
    setIsServerChanged(false);
    clearUploadDependency();
  }

  /**
   * Returns true when the local copy already matched the server or a digest was computed, even if
   * the digests then disagreed and the file was deflated.
   */
  public boolean finishServerDownload() throws IOException {
    log.info("Calling finish server download for " + this);
    boolean computedDigests = false;
    APINotification.Events linkedUploadEvent = APINotification.Events.NEW;

    // Already in sync means equal sizes and a non-empty local digest equal to the server digest.
    boolean isSynchedAlready = (getLocalSize() == getServerSize())
        && getLocalDigest() != null && getLocalDigest().length() > 0
        && getLocalDigest().equals(getServerDigest());

    if (!isSynchedAlready) {
      // For watched children the download sits in a temp file, is checked, and only then replaces
      // the watched file; a pending local change wins and the download is not applied.
      if (isWatchedChild()) {
        File tmpLocalFile = null;

        if (getIsLocalChanged()) {
          log.info("Finished downloading " + this
              + " , but cannot update since it has already changed ");

          return false;
        }

        // Not purged, since it holds the downloaded data.
        tmpLocalFile = getTempFile(false);

        if (!tmpLocalFile.exists()) {
          // For a zero-byte server file an empty temp file is created when none exists.
          if (getServerSize() == 0) {
            tmpLocalFile.createNewFile();
          }
        }

        if (!tmpLocalFile.exists()) {
          log.info("returning since there is no temp file");
          return false;
        }

        // Passes no existing digest, so this reduces to: a non-folder on the server whose temp
        // file size equals getLatestSize.
        if (!shouldComputeDigest(tmpLocalFile.length(), "")) {
          log.info("returning since can't compute digest for watched File ");
          return false;
        }

        String digest = FileUtility.computeDigest(tmpLocalFile);
        if (digest == null) {
          log.error("Could not computeDigest for tmp file created for " + this);
          return false;
        }

        if (!digest.equals(getServerDigest())) {
          log.error("Digest mismatch for downloaded tmp file that needs to go into linked folder "
              + this);
          return false;
        }

        // If the watched file's modification time no longer matches the recorded one and the file
        // is non-empty, the file on disk is kept and the download dropped.
        File destFile = getLocalFile();

        // also if local mod time doesn't match, unexpected version of the file
        if (destFile.exists() && (getLocalLastModified() != destFile.lastModified())
            && destFile.length() > 0) {
          log.warn("File " + this
              + " has changed right before applying server change. Let's ignore this step now. " +
                  "And upload current chagnes");
          return false;
        }

        // The temp file's time becomes the recorded local time.
        setLocalLastModified(tmpLocalFile.lastModified());

        linkedUploadEvent = destFile.exists() ? APINotification.Events.UPDATE : APINotification.Events.NEW;

        // The old file is deleted first; the move then puts the download in its place.
        destFile.delete();

        if (!FileUtility.moveNoThrow(tmpLocalFile, destFile)) {
          log.error("Error moving updated(downloaded) file to the watched location");
          return false;
        }

        setLocalDigest(digest);
        setLocalSize(getServerSize());
        computedDigests = true;
      } else {
        // The digest is computed only when shouldComputeDigest asks for it.
        computedDigests = computeDigest(false);
      }
    }

    // A deflated edit counts as success even with a digest mismatch.
    if (isSynchedAlready || computedDigests) {
      if (getLocalDigest().equals(getServerDigest()) || isDeflatedEdit()) {
        setPostDownloadFields();

        if (isWatchedChild()) {
          log.debug("add delayed notitification for " + getName() + " event " + linkedUploadEvent);

          APINotification.getInstance().addEvent(linkedUploadEvent, this, null, null);
          APINotification.getInstance().display();
        }
      } else {
        // A mismatch in a watched folder is only logged; elsewhere the file is force-deflated and
        // its metadata requested again.
        if (isWatchedChild()) {
          log.error("Server digest of watched Child " + this + " is " + getServerDigest()
              + " and localDigest = " + getLocalDigest());
        } else {
          log.error("Deflating " + this + " since digest for newly downloaded file doesn't match");
          log.error("Server digest = " + getServerDigest() + " and client digest is "
              + getLocalDigest());
          deflate(true /*force*/);
          SyncManager.getInstance().addMetadataRequest(
              new MetadataRequest(this, MetadataRequest.Type.SELF));
        }
      }
    }

    return computedDigests || isSynchedAlready;
  }

  /**
   * Marks the content complete and current and resets the sync priority and last access; a
   * deflated edit is cleared and a forced upload requested.
   */
  public void setPostDownloadFields() {
    setIsChunkComplete(true);
    setIsServerChanged(false);
    resetSyncPriority();
    setLastAccessed(System.currentTimeMillis());

    // clear the deflated edit and force an upload
    if (isDeflatedEdit()) {
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());

      SyncManager.getInstance().forceUpload(true);
    }
  }

  // true if the standard chunks cover the file contiguously up to the local size
  public boolean isFullyChunked() {
    // Relies on chunks arriving ordered by start; any gap or out-of-order chunk fails. Example:
    // chunks [0,100) and [100,250) with local size 250 pass; [0,100) then [120,250) fail at 120.
    if (getLocalSize() == 0) {
      return true;
    }

    List<Chunk> chunks = Chunk.getChunksByTypeForFile(this, Chunk.STANDARD);

    long pos = 0;
    for (Chunk chunk : chunks) {
      if (pos != chunk.getPositionStart()) {
        return false;
      }
      pos = chunk.getPositionEnd();
    }

    return pos == getLocalSize();
  }

  public boolean computeDigest() {
    return computeDigest(true);
  }

  /**
   * False for folders and records not on the server, and whenever tmpFileSize differs from
   * getLatestSize; otherwise true when there is no digest yet or it differs from the server's.
   */
  protected boolean shouldComputeDigest(long tmpFileSize, String existingDigest) {
    if (getIsDir() || !isOnServer()) {
      return false;
    }

    if (tmpFileSize != getLatestSize()) {
      return false;
    }

    if (existingDigest == null || existingDigest.length() == 0) {
      return true;
    }

    if (!existingDigest.equals(getServerDigest())) {
      return true;
    }

    return false;
  }

  /**
   * Without force the checks in shouldComputeDigest apply; with force only the file must exist and
   * be readable. The digest is read through StreamingRandomAccessFile with its lock flag set, and
   * a null result keeps the old digest.
   */
  public boolean computeDigest(boolean force) {
    if (!force && !shouldComputeDigest(getLocalSize(), getLocalDigest())) {
      return false;
    }

    final File physicalFile = getLocalFile();

    if (!physicalFile.exists()) {
      return false;
    }

    if (!physicalFile.canRead()) {
      log.error("Not able to read localFile: " + physicalFile.getAbsolutePath());
      return false;
    }

    StreamingRandomAccessFile localFile = new StreamingRandomAccessFile(this, "r", true /*acquire lock*/);
    String computedDigest = FileUtility.computeDigest(localFile);
    if (computedDigest == null) {
      return false;
    }

    setLocalDigest(computedDigest);
    return true;
  }

  @Override
  public synchronized boolean save() {
    RemoteFile savedFile = null;
    boolean success = true;

    if (dbStatus == DB_STATUS.DB_INSERT) {
      savedFile = this;
    } else {
      // If no row is found for the id, nothing is written, success stays true, and the cache entry
      // for the id is dropped below.
      savedFile = getById(getId());
      if (savedFile != null && savedFile != this) {
        synchronized (propertyBagForSave) {
          for (PropertyContainer pc : propertyBagForSave) {
            Method setter = setters.get(pc.getSetterName());

            try {
              setter.invoke(savedFile, pc.getValue());
            } catch (IllegalAccessException e) {
              log.error("Shouldn't ever has this error during invoke",e);
            } catch (InvocationTargetException e) {
              log.error("Shouldn't ever has this error during invoke",e);
            }
          }
          // Inside this call getById normally returns the cached object itself, so it takes the
          // direct write path; both bags are cleared only when it succeeds.
          success = savedFile.save();

          if (success) {
            savedFile.propertyBagForSave.clear();
            propertyBagForSave.clear();
          }
        }
      }
    }

    // Writes through DBOps while holding the bag lock, then clears the bag; setter calls on other
    // threads block on that same lock until the write is done.
    if (this == savedFile) {
      synchronized (propertyBagForSave) {
        success = super.save();
        if (success) {
          propertyBagForSave.clear();
        }
      }
    }

    // The written instance has its local file reset so a new name or parent is picked up; a
    // deleted row leaves fileCache, any other row is cached under its id.
    if (success) {
      if (savedFile != null) {
        // refetch local file
        savedFile.resetLocalFile();

        if (savedFile.getIsDeleted()) {
          fileCache.invalidate(savedFile.getId());
        } else {
          fileCache.put(savedFile.getId(), savedFile);
        }
      } else {
        resetLocalFile();
        fileCache.invalidate(getId());
      }
    } else {
      log.error("Save failed for " + this, new Exception());
    }

    return success;
  }

  /**
   * Folders are never copied. Any row whose local digest and size match this record's server
   * digest and size can supply the content; after a successful copy the record is marked complete
   * and unchanged on the server, then saved.
   */
  public boolean copyIfLocallyAvailable() throws IOException {
    boolean copiedSuccessfully = false;
    if (getIsDir()) {
      return copiedSuccessfully;
    }

    RemoteFile localFile = null;
    SQL sql = SQL.GET_FILE_BY_LOCAL_DIGEST_AND_SIZE;
    localFile = read(RemoteFile.class, sql.prepared(), "error trying to updateLocalFile",
        serverDigest, serverSize);

    if (localFile != null && localFile.getLocalFile().exists()
        && localFile.getLocalFile().isFile()) {
      StreamingRandomAccessFile srcFile = new StreamingRandomAccessFile(localFile, "r");
      StreamingRandomAccessFile tgtFile = new StreamingRandomAccessFile(this, "r");
      copiedSuccessfully = srcFile.copyFile(tgtFile);
      if (copiedSuccessfully) {
        setIsChunkComplete(true);
        setIsServerChanged(false);
        this.save();
      }
    }

    return copiedSuccessfully;
  }

  public String getRemotePath() {
    return getRemotePath(false);
  }

  // With useInternalName set, special files are named by their internal names
  public String getRemotePath(boolean useInternalName) {
    // Recurses up to the root. Example: the root yields "/" and its child "a" yields "/a". An
    // orphan logs a critical error and is treated as a top-level item.
    RemoteFile parent = null;
    String parentPath = ROOT_NAME;

    parent = getParentFile();

    if (parent != null) {
      parentPath = parent.getRemotePath(useInternalName);
    } else if (getParentId() != ROOT_PARENT_ID) {
      // this is bad..
      log.error("This is not good. Orphan alert!. " + this + " is an orphan. And parent id is: "
          + getParentId());
      MiscSettings.setHasCriticalErrors(true);
    }

    String fileName = getName();

    if (useInternalName && SpecialFile.isSpecialFile(this)) {
      SpecialFile.Types specialFileType = SpecialFile.Types.findById(getId());
      fileName = specialFileType.getInternalName();
    }

    String finalPath = getRemotePath(parentPath, fileName);
    return finalPath;
  }

  public boolean createNewFileOrDir() throws IOException {
    return createNewFileOrDir(false /*skipIncrUpdate*/, false /*localChange*/);
  }

  public boolean createNewFileOrDirFromFW() {
    boolean returnValue = false;

    try {
      returnValue = createNewFileOrDir(false /*skipIncrUpdate*/, true /*localChange*/);
    } catch (IOException e) {
      log.error("Should never be here. " + e);
    }

    return returnValue;
  }

  /**
   * skipIncrUpdate bypasses canCreate and the upload delay; localChange skips creating anything on
   * disk and leaves the creation and parent timestamps alone.
   */
  public boolean createNewFileOrDir(boolean skipIncrUpdate, boolean localChange)
      throws IOException {
    if (!(canCreate(localChange) || skipIncrUpdate)) {
      return false;
    }

    if (getIsDir()) {
      if (!localChange) {
        getLocalFile().mkdirs();
      }
    } else {
      if (!localChange) {
        File parent = getLocalFile().getParentFile();
        parent.mkdirs();

        // Any leftover file at the path is deleted so createNewFile starts from an empty file.
        FileUtility.delete(getLocalFile());
        if (!getLocalFile().createNewFile()) {
          return false;
        }
      }

      // With skipIncrUpdate the disk file takes the server's modification time.
      if (skipIncrUpdate) {
        getLocalFile().setLastModified(getServerLastModified());
      }

      // Local size and digest are reset and copied to the server fields, so a new empty file
      // starts out matching the server side.
      resetLocalFileVars();
      setServerSize(getLocalSize());
      setServerDigest(getLocalDigest());
    }

    if (!localChange) {
      setCreationTime(System.currentTimeMillis());
      updateLastModified();
      updateParentLastModified();
    }

    setIsLocalChanged(true);
    setIsDeleted(false);
    setIsServerChanged(false);

    if (!skipIncrUpdate) {
      // Upload is scheduled 7.5 seconds out.
      setNextUploadTime(System.currentTimeMillis() + 7500);
    }

    return true;
  }

  // by default, we can't create if parent is org watch root
  private boolean canCreate(boolean localChange) {
    // A missing parent refuses; the organizational watched root check is skipped for local
    // changes; the parent must be writable in every case.
    RemoteFile parent = getParentFile();

    if (parent == null) {
      return false;
    }

    if (!localChange) {
      if (parent.equals(SpecialFile.getOrganizationalWatchedRoot())) {
        return false;
      }
    }

    if (!parent.getIsWritable()) {
      return false;
    }

    return true;
  }

  /**
   * Checks this record's movable flag and the writable flag of the destination's parent.
   */
  private boolean canMove(RemoteFile newFile) {
    RemoteFile parent = newFile.getParentFile();

    return getIsMovable() && parent.getIsWritable();
  }

  /**
   * Joins the cache path stored for the watched folder with the names between that folder and this
   * record; null when the folder record or its info is missing.
   */
  private File calculateLocalFileForFW() {
    RemoteFile rootRemoteFile = getById(getWatchedAncestorId());

    if (rootRemoteFile == null) {
      log.error("Shouldn't even be the case. Just let's just log a sanity error for now." +
          getWatchedAncestorId() + " doesn't exist");
      return null;
    }

    WatchedFolderInfo watchInfo = WatchedFolderInfo.getByFolderId(getWatchedAncestorId());
    if (watchInfo == null) {
      log.error("Shouldn't be the case. Logging sanity error for now." + rootRemoteFile
          + " exists but has no folder watch info.");
      return null;
    }

    return fwLocalFileHelper(watchInfo.getCachePath(), rootRemoteFile);
  }

  /**
   * For records that are not watched children the path is the cache root plus each non-empty part
   * of the remote path. Example: "/a/b.txt" splits into "", "a", "b.txt" and gives
   * cacheRoot/a/b.txt.
   */
  protected File calculateLocalFile() {

    if (isWatchedChild()) {
      return calculateLocalFileForFW();
    }

    File cacheRoot = getCacheRoot();
    String[] pathParts = getRemotePath().split("/");

    // empty path parts are skipped
    File filePath = cacheRoot;
    for (int i = 0; i < pathParts.length; i++) {
      if (pathParts[i].length() == 0) {
        continue;
      }
      filePath = new File(filePath, pathParts[i]);
    }

    return filePath;
  }

  /**
   * Recurses until it reaches target, which maps to pathToTarget; each level below adds its own
   * name. A broken parent chain yields null.
   */
  private File fwLocalFileHelper(String pathToTarget, RemoteFile target) {
    if (equals(target)) {
      return new File(pathToTarget);
    }

    RemoteFile parent = getParentFile();
    if (parent == null) {
      log.error("Cannot generate local file since parent is null for " + this);
      return null;
    }

    File fwFile = parent.fwLocalFileHelper(pathToTarget, target);
    if (fwFile == null) {
      return null;
    }

    return new File(fwFile, name);
  }

  public void updateLastModified() {
    setLocalLastModified(System.currentTimeMillis());
  }

  public void updateLastAccessed() {
    setLastAccessed(System.currentTimeMillis());
  }

  /**
   * Saves at most once per LAST_ACCESSED_DELAY.
   */
  public void updateLastAccessedAndSave() {
    if (getLastAccessed() < System.currentTimeMillis() - LAST_ACCESSED_DELAY) {
      updateLastAccessed();
      save();
    }
  }

  /**
   * Saved records come back through getById; an unsaved one is looked up by parent and name,
   * deleted rows included, and one without a parent returns itself.
   */
  public RemoteFile reload() {
    if (existsInDb()) {
      return getById(getId());
    }

    // this should be an active file (say from a linked folder)
    RemoteFile parent = getParentFile();
    return parent != null ? parent.getChildByName(getName(), true) : this;
  }

  /**
   * Journals the delete, then removes the tree only when no record in it has a pending local
   * change.
   */
  public boolean deleteFromServer() {
    FSLogger.getLog().journal(this, FileSystemCallback.OP.DELETE_FILE, true);
    boolean success = false;

    if (canDeleteTree()) {
      success = deleteLocalAndDb();
    } else {
      log.info("Cannot delete " + this + " from server since it was local changed");
    }

    return success;
  }

  public boolean safeDeleteLocal() {
    // Passes true for forceAsync.
    boolean success = deleteLocal(true, true);
    if (!success) {
      // mark the file as deleted so the deletion can be retried later
      log.error("Could not delete local file: " + name);
      setIsServerChanged(true);
      setIsDeleted(true);
      this.save();
    }

    return success;
  }

  /**
   * The rows are removed only after the local file is gone.
   */
  public boolean deleteLocalAndDb() {

    log.info("deleting local and all db for file: " + this);

    boolean success = safeDeleteLocal();
    if (success) {
      success = deleteAllFromDb();
    }

    return success;
  }

  /**
   * Depth-first over undeleted children; every record in the tree is saved on its own, so a tree
   * of n records means n saves.
   */
  public void setLocalChangedOnAllChildren(boolean newLocalChanged) {
    if (getIsDir()) {
      List<RemoteFile> children = getChildren();
      if (children != null) {
        for (RemoteFile child : children) {
          child.setLocalChangedOnAllChildren(newLocalChanged);
        }
      }
    }

    setIsLocalChanged(newLocalChanged);
    setIsLocalContentChanged(newLocalChanged);

    save();
  }

  /**
   * Passes the category's default priority and the category's value to FLATTEN_CACHE_POLICY; the
   * priority lookup is repeated for the log line.
   */
  public static boolean flattenCachePolicy(FileCategory category) {
    log.info("File category = " + category + " value  = " + category.getValue() +
        " and category = " + SyncManager.SyncPriority.getPriorityForFileCategory(category) +
        " value is " + SyncManager.SyncPriority.getPriorityForFileCategory(category).getPriority());
    return DBServer.getInstance().executeUpdate(SQL.FLATTEN_CACHE_POLICY.getQuery(),
        "Couldn't flatten policy for " + category,
        SyncManager.SyncPriority.getPriorityForFileCategory(category).getPriority(), category.getValue());
  }

  public boolean deflate() throws IOException {
    return deflate(false);
  }

  /**
   * @return true if the deflation succeeded.
   */
  public boolean deflate(boolean force) throws IOException {
    // The operation is saved with its force flag before it runs.
    DeflateOperation deflate = new DeflateOperation(getId());

    Hashtable props = new Hashtable();
    props.put(DeflateOperation.FORCE_FLAG, force);

    deflate.setOtherProperties(props);

    deflate.save();

    return deflate.run("Failed during deflate");
  }

  /**
   * Without force the file must be on the server, free of local changes, not open and not a
   * watched child; force skips all four checks. The deflate runs with the lock flag set and the
   * stream is closed even on failure.
   */
  public boolean deflateCore(boolean force) throws IOException {
    if (!force && !isOnServer()) {
      log.error("Deflating " + this + " failed since file is not on server");
      return false;
    }

    if (!force && this.getIsLocalContentOrMetadataChanged()) {
      log.error("Deflating " + this + " failed since file is localChanged.");
      return false;
    }

    if (!force && FileSystemCallback.isFileOpen(this)) {
      log.error("Deflating " + this + " failed since file is open");
      return false;
    }

    if (isWatchedChild() && !force) {
      log.error("cannot deflate watched children without force");
      return false;
    }

    StreamingRandomAccessFile localFile = new StreamingRandomAccessFile(this, "rw", true);
    boolean isDeflated;
    try {
      isDeflated = localFile.deflate(force);
    } finally {
      localFile.close();
    }

    // Only a successful deflate bumps the count; the native icon and file are refreshed either
    // way.
    if (isDeflated) {
      incrementDeflatedCount();
      updateAncestorDeflatedCount(true);
    }

    NativeHelper.removeIcon(this);
    NativeHelper.refreshFile(this);

    return isDeflated;
  }

  @NoColumn
  public boolean isCached() {
    if (getIsDir() || (getIsLocalContentChanged() && !isDeflatedEdit()) || !isOnServer()){
      return true;
    }

    if (getLocalSize() != getServerSize() && getServerSize() != 0 || getIsServerChanged()
        || (!getLocalDigest().equals(getServerDigest()) && getServerDigest() != null && getServerDigest().length() > 0)) {
      return false;
    }
    return true;
  }

  @NoColumn
  public boolean isDeflated() {
    if (getIsDir()) {
      return false;
    }

    return (getDeflatedCount() > 0 || SyncManager.SyncPriority.isSetToManualDeflate(this) || !isCached());
  }

  @Override
  public boolean delete() {
    log.info("Deleting remote file obj: " + getName());
    setIsDeleted(true);
    boolean success = super.delete();

    if (success) {
      pathCache.invalidate(getRemotePath().toLowerCase(Locale.ENGLISH));
      fileCache.invalidate(getId());

      FileSystemCallback.invalidateCache(this);
      clearUploadDependency();
      FileLock.forceUnlock(this);
    }

    return success;
  }

  /**
   * Unsaved records succeed without work. Folder children are removed first, deleted ones
   * included; once one fails, the && skips the rest and the folder row stays. File chunks are
   * deleted before the row, and user preferences for the id after.
   */
  public boolean deleteAllFromDb() {
    if (!existsInDb()) {
      return true;
    }

    boolean success = false;

    if (getIsDir()) {
      success = true;
      List<RemoteFile> children = getChildren(true);
      if (children != null) {
        for (RemoteFile child : children) {
          success = success && child.deleteAllFromDb();
        }
      }

      success = success && delete();
    } else {
      Chunk.deleteAllChunksForFile(getId());
      success = delete();
    }

    if (success) {
      UserFilePrefs.delete(id);
    }
    return success;
  }

  /**
   * Within the size quota, the content is marked changed with its digest cleared, a file not yet
   * on the server is marked chunk-complete, an upload is scheduled one second out and the local
   * space figure expires. Over the quota the user is only notified. The access time is updated in
   * both cases.
   */
  public void closeContent() {
    if (Quota.allowFileSize(getLocalSize())) {
      setChangedFromFS();

      if (!isOnServer()) {
        setIsChunkComplete(true);
      }

      setIsLocalContentChanged(true);
      setNextUploadTime(System.currentTimeMillis() + 1000);
      Quota.getQuota().expireLocalSpaceUsedCache();
    } else {
      NotificationManager.notifyUser(
          i18n.tr("{0} is too large", getName()),
          i18n.tr("Only files that are smaller than {0} can be preserved on {1}.",
              UIHelper.readableBytes(Quota.getQuota().getMaxFileSize()), GeneralConfig.getBrandName()));
    }

    updateLastAccessed();
  }

  /**
   * Clearing the digest makes shouldComputeDigest treat the file as having none.
   */
  public void setChangedFromFS() {
    setIsLocalContentChanged(true);
    setLocalDigest("");
  }

  /**
   * Sums getLatestSize over all undeleted files below a folder; folders add nothing themselves.
   */
  public long getTotalSize() {
    long totalSize = 0;
    if (getIsDir()) {
      List<RemoteFile> children = getChildren();
      for (RemoteFile i : children) {
        totalSize += i.getTotalSize();
      }
    } else {
      totalSize = getLatestSize();
    }

    return totalSize;
  }

  /**
   * A link to a missing row is cleared in memory, not saved, and reported as absent.
   */
  public boolean hasUploadBefore() {
    if (getUploadBefore() == NO_ID) {
      return false;
    }

    RemoteFile depFile = getById(getUploadBefore());
    if (depFile == null) {
      log.debug("We have an upload before but that file doesn't exist. " + this);
      setUploadBefore(NO_ID);
      return false;
    }

    return true;
  }

  /**
   * The link holds only while the partner points back with uploadBefore and still has pending
   * changes; otherwise it is cleared in memory and reported absent.
   */
  public boolean hasUploadAfter() {
    if (getUploadAfter() == NO_ID) {
      return false;
    }

    RemoteFile uploadAfterFile = getById(getUploadAfter());
    if (uploadAfterFile == null) {
      log.debug("We have an upload after but that file doesn't exist. " + this);
      setUploadAfter(NO_ID);
      return false;
    }

    if (uploadAfterFile.getUploadBefore() == getId() && uploadAfterFile.getIsLocalContentOrMetadataChanged()) {
      return true;
    }

    setUploadAfter(NO_ID);
    return false;
  }

  /**
   * Makes this file upload after the one it must follow. Example: this at 5000 and the dependency
   * at 8000 gives 9000, then a save.
   */
  public void setThrottlingAfterDependency() {
    if (getUploadAfter() == NO_ID) {
      return;
    }

    RemoteFile depFile = getById(getUploadAfter());
    if (depFile != null && (getNextUploadTime() < depFile.getNextUploadTime())) {
      log.info("File: " + this + " has dependency on " + depFile + ". Setting nextUploadTime to after: "
          + depFile.getNextUploadTime());
      setNextUploadTime(depFile.getNextUploadTime() + 1000);
      save();
    }
  }

  /**
   * The partner's upload-after is cleared and saved only when it points back at this record.
   */
  public void clearUploadDependency() {
    if (getUploadBefore() != NO_ID) {
      RemoteFile depFile = getById(getUploadBefore());
      if (depFile != null && (depFile.getUploadAfter() == getId())) {
        depFile.setUploadAfter(NO_ID);
        depFile.save();
      }
    }

    setUploadBefore(NO_ID);
  }

  /**
   * True for the organizational watched root and for this computer's watched root.
   */
  public boolean isWatchedStructure() {
    return equals(SpecialFile.getOrganizationalWatchedRoot()) || equals(getWatchedRoot());
  }

  /**
   * An unsaved record never qualifies, even if both ids are NO_ID.
   */
  public boolean isActualWatchedFolder() {
    return getId() != NO_ID && getWatchedAncestorId() == getId();
  }

  /**
   * Records under the watched structure count, as does any record carrying the watched-folder
   * attribute.
   */
  public boolean isLinkedNode() {
    if (getParentFile() == null) {
      return false;
    }

    if (isWatchedStructure() || getParentFile().equals(SpecialFile.getOrganizationalWatchedRoot())) {
      return true;
    }

    Object name = getExtendedAttribute(ExtAttrKeys.WATCHED_FOLDER.toString());

    // a file with the watched folder attribute set is a linked node
    return name != null;
  }

  /**
   * Also true for a watched folder itself, whose ancestor id is its own positive id.
   */
  public boolean isWatchedChild() {
    return getWatchedAncestorId() > 0;
  }

  /**
   * Local size 0 and the digest cleared.
   */
  public void resetLocalFileVars() {
    setLocalSize(0);
    setLocalDigest("");
  }

  public boolean isMusic() {
    return getCategory() == FileCategory.Music.getValue();
  }

  /**
   * Returns the topmost record whose parent row is missing, or null when the chain reaches the
   * root.
   */
  public RemoteFile getOrphanedParent() {
    RemoteFile parent = getParentFile();

    if (parent == null) {
      if (getParentId() != ROOT_PARENT_ID) {
        return this;
      }
      return null;
    }

    return parent.getOrphanedParent();
  }

  /**
   * The cutoff time: records accessed before it are old enough to deflate.
   */
  private static long minTimeBeforeDeflate() {
    return System.currentTimeMillis() - DEFLATE_WAIT_TIME;
  }

  /**
   * Example: accessed at 1 000 000 with the clock at 1 200 000 gives a cutoff of 900 000, so not
   * yet.
   */
  public boolean hasDeflateTimePassed() {
    return getLastAccessed() < minTimeBeforeDeflate();
  }

  /**
   * Moves share-action rows from the source's id to this id.
   */
  private void resetShareActions(RemoteFile copyFromFile) {
    DBServer.getInstance().executeUpdate(SQL.UPDATE_SHARE_CHANGE_FILE.getQuery(),
      "Error reseting share actions", getId(), copyFromFile.getId());
  }

  /**
   * Adds only users not already present, which gives nearer folders priority in getShares.
   */
  private void AddSharesToMap(Map<User, Share> shares, List<UserShare> userShares) {
    if (userShares == null || shares == null) {
      return;
    }

    for (UserShare userShare : userShares) {
      if (!shares.containsKey(userShare.getUser())) {
        shares.put(userShare.getUser(), userShare);
      }
    }
  }

  // drops the upload-after link if following the chain leads back to this file
  private void clearCircularDependency() {
    if (getUploadBefore() == NO_ID || getUploadAfter() == NO_ID) {
      return;
    }

    // Follows uploadAfter links from this record; reaching this record again clears its own link.
    // Example: A.uploadAfter is B and B.uploadAfter is A, so A's link is cleared.
    RemoteFile nextFile = getById(getUploadAfter());
    while (nextFile != null && nextFile.getUploadAfter() != NO_ID
        && nextFile.getUploadAfter() != getId()) {
      nextFile = getById(nextFile.getUploadAfter());
    }

    if (nextFile != null && nextFile.getUploadAfter() == getId()) {
      setUploadAfter(NO_ID);
    }
  }

  /**
   * Counts the prepared sentinel as possibly on the server.
   */
  private boolean mayExistOnServer() {
    return isOnServer() || getRemoteId() == PREPARED_ON_SERVER_REMOTE_ID;
  }

  /**
   * Builds an unsaved destination record under the new parent, runs the rename as a
   * server-originated transaction and journals it as a MOVE with its outcome.
   */
  private boolean handleServerRename(RemoteFile newParent, String newName) {
    log.info("remote file name is: " + newName);
    log.info("dest parent is: " + newParent);

    RemoteFile newFile = newParent.validateAndCreate(newName, true /*forceCreate*/);
    String pathToNewFile = newFile.getRemotePath();
    FSLogger fsLog = FSLogger.getLog();

    APINotification.getInstance().addEvent(APINotification.Events.RENAME, this, newFile, null);
    boolean success = renameToTransaction(newFile, pathToNewFile, false, true);

    FileSystemCallback.FsStatus status = success ? FileSystemCallback.FsStatus.SUCCESS
        : FileSystemCallback.FsStatus.INTERNAL_ERROR;
    fsLog.journal(this, newFile, FileSystemCallback.OP.MOVE, status, true);

    return success;
  }

  /**
   * Any pending local change in the undeleted subtree blocks the delete.
   */
  private boolean canDeleteTree() {
    if (getIsLocalChanged()) {
      return false;
    }

    if (getIsDir()) {
      List<RemoteFile> children = getChildren(false);
      if (children != null) {
        for (RemoteFile child : children) {
          if (!child.canDeleteTree()) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Server-owned fields are overwritten from the map, each with a fixed default when the key is
   * absent; owner defaults to the current user's email and creation time is taken only when unset.
   */
  private boolean updateMetadataAttributes(Map<String, Object> newAttributes, boolean desktopNotifs) {
    boolean success = true;
    // The server time is in seconds, hence the factor of 1000 against the stored milliseconds.
    boolean contentModified = APIHelper.getLongValue(newAttributes, LAST_MODIFIED, 0) * 1000
        > getServerLastModified();

    if (APIHelper.getLongValue(newAttributes, ID, NO_REMOTE_ID) != getRemoteId() && isOnServer()) {
      log.warn("Updating with different remote id, remoteId: " + getRemoteId() + ", file: " + this
          + ", updating with data: " + newAttributes);
    }

    setIsLinked(APIHelper.getBooleanValue(newAttributes, ISLINKED, false));
    setOwner(APIHelper.getValue(newAttributes, OWNER, UserSettings.getEmail()));
    setRealId(APIHelper.getLongValue(newAttributes, REAL_ID, NO_REMOTE_ID));
    setPermChanged(false);
    setEmbeddable(APIHelper.getBooleanValue(newAttributes, EMBEDDABLE, false));
    setCategory(APIHelper.getIntValue(newAttributes, CATEGORY, FileCategory.Other.getValue()));
    resetSyncPriority();

    if (creationTime == 0) {
      setCreationTime(APIHelper.getLongValue(newAttributes, CREATION_TIME, 0) * 1000);
    }

    // An empty share list clears the shares; a non-empty one is parsed and the native icon
    // refreshed. An absent key leaves shares alone.
    if (newAttributes.get(SHARES) != null) {
      List shareList = (List) newAttributes.get(SHARES);
      if (shareList.isEmpty()) {
        setShares(null);
      } else {
        setShares(Share.parseAndSetAcls(this, shareList));
        NativeHelper.refreshFile(this);
        NativeHelper.removeIcon(this);
      }
    }

    if (!getIsDir()) {
      setLastContributor(APIHelper.getValue(newAttributes, LAST_CONTRIBUTOR, null));
    }

    // Extended attributes arrive as YAML text parsed with SnakeYAML's SafeConstructor, which
    // builds only standard Java types; a parse failure is logged and the local attributes stay.
    String extAttrs = APIHelper.getValue(newAttributes, EXT_ATTRS, null);
    if (extAttrs != null) {
      try {
        Map<String, Object> remoteAttributes =
            (Map<String, Object>) new Yaml(new SafeConstructor()).load(extAttrs);
        if (remoteAttributes != null) {
          mergeExtendedAttributes(remoteAttributes);
        }
      } catch (Exception e) {
        log.error("Error parsing extended attributes:" + extAttrs, e);
      }
    }

    long newRemoteId = APIHelper.getLongValue(newAttributes, ID, NO_REMOTE_ID);
    String newName = APIHelper.getValue(newAttributes, NAME, "");
    long newRemoteParentId = APIHelper.getLongValue(newAttributes, PARENT_ID, NO_PARENT_ID);

    // Moves are checked only for non-root records whose remote id matches the map; otherwise the
    // map's id, possibly NO_REMOTE_ID, is adopted.
    if (parentId != ROOT_PARENT_ID && newRemoteId != NO_REMOTE_ID && newRemoteId == this.remoteId) {
      if (!SpecialFile.isSpecialFile(this)) {
        RemoteFile parent = getParentFile();
        if (parent != null) {
          long parentRemoteId = parent.getRemoteId();

          // the server reports a different parent or name: apply it as a move
          if ((parent.isOnServer() && newRemoteParentId != parentRemoteId) || !newName.equals(name)) {
            // A parent change is trusted only when the current parent is on the server; the new
            // parent is then found by its remote id.
            if (parent.isOnServer() && newRemoteParentId != parentRemoteId) {
              parent = getByRemoteId(newRemoteParentId);
            }

            log.info("Processing server move, from parent: " + parentRemoteId + " and name " + getName()
                + "to parent: " + newRemoteParentId + " and name " + newName);
            success = handleServerRename(parent, newName);
            if (!success) {
              log.info("The server move failed.");
            }
          } else if (contentModified && desktopNotifs && !isWatchedChild()) {
            // With no move, a newer content time raises an update notification, except for watched
            // children or when notifications are off.
            APINotification.getInstance().addEvent(APINotification.Events.UPDATE, this, null, null);
          }
        } else {
          log.info("Parent of " + this + " is null. Which means this has to be deleted." + getIsDeleted());
        }
      }
    } else {
      setRemoteId(newRemoteId);
    }

    return success;
  }

  /**
   * Changes apply only when the server time is strictly newer. Example: LAST_MODIFIED of 1700
   * seconds is 1 700 000 ms; a stored 1 700 000 returns early.
   */
  private void updateContentAttributes(Map<String, Object> newAttributes, boolean desktopNotifs) {
    long newServerLastModified = APIHelper.getLongValue(newAttributes, LAST_MODIFIED, 0) * 1000;
    if (newServerLastModified <= getServerLastModified()) {
      return;
    }

    setServerLastModified(newServerLastModified);

    if (!getIsDir()) {
      // Folders keep their server size.
      setServerSize(APIHelper.getLongValue(newAttributes, SIZE, 0));
    }

    String newDigest = APIHelper.getValue(newAttributes, DIGEST, "");
    // When both sizes are zero the local digest is adopted as the server digest.
    if (getLocalSize() == getServerSize() && getLocalSize() == 0) {
      newDigest = getLocalDigest();
      setServerDigest(getLocalDigest());
    }

    // Content counts as changed when the new digest differs from the last known server digest and
    // the local copy differs in digest or size.
    boolean contentChanged = !getServerDigest().equals(newDigest)
        && (!getLocalDigest().equals(newDigest) || getLocalSize() != getServerSize());
    // Only reported while notifications are on and for files; watched folders are flagged
    // regardless.
    setIsServerChanged(desktopNotifs && contentChanged && !getIsDir());

    if (getIsDir() && isWatchedChild()) {
      setIsServerChanged(true);
    }

    setServerDigest(newDigest);

    if (!getIsDir() && getIsServerChanged() && existsInDb() && !getIsDeleted() && !isWatchedChild()) {
      NativeHelper.reportExternalChanges(this, Constants.ExternalFsAction.MODIFIED);
    }

    // A file whose content changed on the server, with nothing pending locally, no diff download
    // and a zero count, is force-deflated and its cached reads refreshed.
    if (!getIsDir() && getIsServerChanged() && !getIsLocalContentOrMetadataChanged()
        && !ServerAPI.canDownloadDiff(this) && getDeflatedCount() == 0) {
      try {
        log.info("deflating " + this + "  since serverDigest " + getServerDigest() + " != localDigest "
            + getLocalDigest());
        deflate(true /*force*/);
      } catch (IOException e) {
        log.error("Could not deflate " + this, e);
      }

      FileSystemCallback.refreshCachedReads(this);
    }

    // Watched children take the server's local time only when they have none, falling back to now
    // when the server gives none; other records take a newer server time, or bump to now when the
    // server changed a non-empty file.
    long newLocalModified = APIHelper.getLongValue(newAttributes, LOCAL_MODIFIED, 0) * 1000;
    if (isWatchedChild()) {
      if (localLastModified == 0) {
        setLocalLastModified(newLocalModified > localLastModified ? newLocalModified
            : System.currentTimeMillis());
      }
    } else if (newLocalModified > localLastModified) {
      setLocalLastModified(newLocalModified);
    } else if (getLocalSize() > 0 && getIsServerChanged() && !getIsDir()) {
      log.info("Server changed and diff changed for: " + this + ", bumping mod time");
      setLocalLastModified(System.currentTimeMillis());
    }
  }

  /**
   * Counts and lists below run fixed SQL and return what DBServer reads.
   */
  public static long getAllLocalFilesCount() {
    DBServer server = DBServer.getInstance();
    SQL sql = SQL.GET_LOCAL_ALLREMOTEFILES_COUNT;
    return server.read(Long.class, sql.prepared(), "error fetching count of remote files");
  }

  public static long getLocalFilesCount() {
    DBServer server = DBServer.getInstance();
    SQL sql = SQL.GET_LOCAL_REMOTEFILES_COUNT;
    return server.read(Long.class, sql.prepared(), "error fetching count of remote files");
  }

  /**
   * Pages by limit and the last row id already read.
   */
  public static List<RemoteFile> getLocalFiles(int limit, long lastId) {
    SQL sql = SQL.GET_LOCAL_REMOTEFILES;
    return readList(RemoteFile.class, sql.prepared(), "error fetching all the remote files", limit,
        lastId);
  }

  public static List<RemoteFile> getAllLocalFiles(int limit, long lastId) {
    SQL sql = SQL.GET_LOCAL_ALLREMOTEFILES;
    return readList(RemoteFile.class, sql.prepared(), "error fetching all the remote files", limit,
        lastId);
  }

  /**
   * Repairs a record against its file on disk under the file lock, working on the reloaded
   * instance.
   */
  public static void autoCorrectAndSave(RemoteFile dbVersion) {
    FileLock lock = new FileLock(dbVersion);

    try {
      lock.acquire();
      RemoteFile inMemFile = dbVersion.reload();
      if (inMemFile == null) {
        return;
      }

      inMemFile.refreshLocalSize();

      // A database size above what is on disk is treated as lost data: a critical error is
      // flagged, the file force-deflated and saved, and nothing else runs.
      if (inMemFile.getLocalSize() > 0
          && (!inMemFile.getLocalFile().exists() || inMemFile.getLocalFile().length() < inMemFile.getLocalSize())) {
        // this should never happen.. but to be safe.. mark it as needing a full download
        log.error("Weird state:" + inMemFile + " has local size according to db: "
            + inMemFile.getLocalSize() + " but local file's Length: "
            + inMemFile.getLocalFile().length());

        MiscSettings.setHasCriticalErrors(true);
        inMemFile.deflate(true /*force*/);
        inMemFile.save();
        return;
      }

      // A zero local size is deflated as a sanity step.
      if (inMemFile.getLocalSize() == 0) {
        log.info("Sanity deflation since the file size is 0");
        inMemFile.deflate(true /*force*/);
      }

      // For a file empty on both sides, a missing file is recreated (only its parent folders for
      // watched children), and a missing server digest is filled with a fixed constant; chunks
      // become incomplete when that differs from the local digest.
      if (inMemFile.getLocalSize() == 0 && inMemFile.getServerSize() == 0) {
        File physicalFile = inMemFile.getLocalFile();
        if (!physicalFile.exists()) {
          log.info("AutoCorrect: Creating empty file: " + inMemFile.getLocalFile());

          inMemFile.getLocalFile().getParentFile().mkdirs();
          if (!inMemFile.isWatchedChild()) {
            inMemFile.getLocalFile().createNewFile();
          }
        }

        if (inMemFile.isOnServer() && (inMemFile.getServerDigest() == null || inMemFile.getServerDigest().length() == 0)) {
          log.info("AutoCorrect: Server has empty digest, creating with empty digest for " + inMemFile);
          inMemFile.setServerDigest("d41d8cd98f00b204e9800998ecf8427e");

          if (!inMemFile.getServerDigest().equals(inMemFile.getLocalDigest())) {
            inMemFile.setIsChunkComplete(false);
          }
        }
      }

      // A deflated-edit size of zero removes both deflated-edit attributes.
      long deflateEditSize = APIHelper.getLongValueOf(
          inMemFile.getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
      if (deflateEditSize == 0) {
        inMemFile.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
        inMemFile.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
      }

      log.info("Calling finish server download from auto correction code path");
      // Runs the normal post-download path; its result is not used here.
      inMemFile.finishServerDownload();

      // auto correct wrongly set deflated edits
      if (inMemFile.isDeflatedEdit() && inMemFile.getIsLocalContentChanged()
          && (inMemFile.getLocalSize() > inMemFile.getLatestSize())) {
        log.info(inMemFile + " is a deflated edit and localsize: " + inMemFile.getLocalSize()
            + " is greater than latest Size: " + inMemFile.getLatestSize());

        // A deflated edit whose local size is above getLatestSize is finished as a download, but
        // only when the chunks cover the file contiguously.
        if (inMemFile.isFullyChunked()) {
          inMemFile.setPostDownloadFields();
        }
      }

      inMemFile.save();
    } catch (Exception e) {
      log.error("Error while auto correcting ", e);
      MiscSettings.setHasCriticalErrors(true);
    } finally {
      lock.release();
    }
  }

  public static RemoteFile getFileUnderWatch(File fileChanged, boolean createForFwIfNotFound) {
      RemoteFile startFile = null;

      String fileChangedOriginalPath = fileChanged.getAbsolutePath();
      String origPath = null;
      File fileForFolderWatch = fileChanged;

      // find the closest watched folder containing the file
      WatchedFolderInfo foundFWInfo = null;
      // Climbs from the changed path to the nearest directory registered as a watched folder's
      // cache path.
      do {
        origPath = fileForFolderWatch.getAbsolutePath();
        foundFWInfo = WatchedFolderInfo.getByCachePath(origPath);
        fileForFolderWatch = fileForFolderWatch.getParentFile();
      } while (fileForFolderWatch != null && foundFWInfo == null);

      // With no watched folder found and creation allowed, a new child of this computer's watched
      // root is made; a name taken by another watched folder gets a counter suffix. Example:
      // "Photos" taken gives "Photos1", then "Photos2".
      if (foundFWInfo == null) {
        if (createForFwIfNotFound) {
          RemoteFile linkedRoot = RemoteFile.getWatchedRoot(createForFwIfNotFound);

          log.debug("creating " + linkedRoot.getName());
          synchronized (linkedRoot) {
            int uniqueNum = 0;
            String fileName = fileChanged.getName();
            RemoteFile checkChild = null;

            // append a number until the name is not taken by another watched folder
            do {
              checkChild = linkedRoot.getChildByName(fileName, true);

              if (checkChild == null || !WatchedFolderInfo.hasWatchedFolderInfo(checkChild.getWatchedAncestorId())) {
                break;
              }

              uniqueNum++;
              fileName = fileChanged.getName() + uniqueNum;
            } while (checkChild != null);

            startFile = linkedRoot.findOrCreate(fileName);
            log.debug("creating " + startFile.getName());
            return startFile;
          }
        }
      } else {
        // The part of the cleaned path beyond the watched folder's path is appended to the watched
        // folder's remote path.
        RemoteFile linkedFolderStart = RemoteFile.getById(foundFWInfo.getFolderId());
        String tmpPath = FileUtility.getCleanPath(fileChangedOriginalPath);
        origPath = FileUtility.getCleanPath(origPath);

        startFile = RemoteFile.getByPath(RemoteFile.getRemotePath(linkedFolderStart.getRemotePath(),
            tmpPath.substring(origPath.length())), createForFwIfNotFound);
      }
      return startFile;
  }

  /**
   * Clears both caches and forgets the cached root and welcome ids.
   */
  public static void resetCache() {
    pathCache.clear();
    fileCache.clear();
    rootId = NO_ID;
    welcomeId = NO_ID;
  }

  public static RemoteFile getByPath(String path) {
    return getByPath(path, false);
  }

  public static RemoteFile getByPath(String parentPath, String fileName) {
    return getByPath(getRemotePath(parentPath, fileName));
  }

  public static synchronized RemoteFile getByPath(String path, boolean createIfNotFound) {
    return getByPath(path, createIfNotFound, false);
  }

  /**
   * Synchronized on the class, so path resolution and creation do not interleave. The cache is
   * consulted only when not creating, and a cached deleted record is evicted. Otherwise each
   * parent path is resolved first, recursively, down to the root. Example: "/a/b" resolves "/a",
   * which resolves "/".
   */
  public static synchronized RemoteFile getByPath(String path, boolean createIfNotFound,
      boolean forceCreation) {
    if (path == null) {
      return null;
    }

    if (path.equals("/")) {
      return getRemoteRoot();
    }

    String cacheKey = path.toLowerCase(Locale.ENGLISH);

    if (!createIfNotFound) {
      Long cachedId = pathCache.get(cacheKey);
      if (cachedId != null) {
        RemoteFile cachedFile = fileCache.get(cachedId);
        if (cachedFile != null && !cachedFile.getIsDeleted()) {
          return cachedFile;
        }
        pathCache.invalidate(cacheKey);
      }
    }

    // resolve the parent folder first, then look up the child in it
    File pathFile = new File(path);
    String parentPath = pathFile.getParent();
    RemoteFile parent;

    if ((parentPath != null && parentPath.length() != 0) || path.length() <= 0) {
      parent = getByPath(FileUtility.getCleanPath(parentPath), createIfNotFound, forceCreation);
    } else {
      parent = getRemoteRoot();
    }

    if (parent == null) {
      return null;
    }

    // When creating, the lookup includes deleted rows, so a deleted record is returned and reused;
    // a new unsaved record is made only when none exists, and it is not cached until saved.
    RemoteFile child = parent.getChildByName(pathFile.getName(), createIfNotFound);
    if (child == null && createIfNotFound) {
      child = parent.validateAndCreate(pathFile.getName(), forceCreation);
    }

    if (child != null && child.existsInDb()) {
      pathCache.put(cacheKey, child.getId());
      fileCache.put(child.getId(), child);
    }

    // A deleted record found without creation is still returned; it is only logged.
    if (child != null && child.getIsDeleted() && !createIfNotFound) {
      log.info("File is deleted yet returned by getByPath " + child);
    }

    return child;
  }

  public static RemoteFile getWatchedRoot() {
    return getWatchedRoot(false);
  }

  /**
   * The watched root is the child named after this computer under the organizational watched root;
   * forCreation creates and saves it when absent, otherwise null comes back.
   */
  public static synchronized RemoteFile getWatchedRoot(boolean forCreation) {
    RemoteFile watchedRemoteRoot = null;

    if (watchedRootId != NO_ID) {
      watchedRemoteRoot = getById(watchedRootId);
    }

    if (watchedRemoteRoot == null) {
      RemoteFile orgWatchedRoot = SpecialFile.getOrganizationalWatchedRoot(forCreation);

      if (orgWatchedRoot != null) {
        final String autoGenFolderName = AppSettings.getComputerName();

        watchedRemoteRoot = orgWatchedRoot.getChildByName(autoGenFolderName, true);

        if (watchedRemoteRoot == null) {
          if (!forCreation) {
            return watchedRemoteRoot;
          }

          watchedRemoteRoot = orgWatchedRoot.validateAndCreate(autoGenFolderName, true /*forceCreate*/);
          watchedRemoteRoot.setIsDeleted(false);
          watchedRemoteRoot.setIsDir(true);
          watchedRemoteRoot.setIsLocalChanged(true);
          watchedRemoteRoot.save();
        }

        watchedRootId = watchedRemoteRoot.getId();
      }
    }

    return watchedRemoteRoot;
  }

  /**
   * Returns an unsaved record, which the caller must save; an invalid name yields null, and
   * forceCreation skips canCreate.
   */
  public RemoteFile validateAndCreate(String fileName, boolean forceCreation) {
      RemoteFile fileToCreate = null;
      final boolean isValidFileName = !NativeHelper.getInvalidCharsRegex().matcher(fileName).matches();

      if (!isValidFileName) {
          log.warn("Invalid pathname characters in: " + fileName);
          return fileToCreate;
      }

      fileToCreate = new RemoteFile(this, fileName);
      fileToCreate.setWatchedAncestorId(getWatchedAncestorId());

      if (!forceCreation && !fileToCreate.canCreate(false /*localChange*/)) {
        return null;
      }
      return fileToCreate;
  }

  /**
   * Tries the cached id, then the row whose parent is ROOT_PARENT_ID, then creates and saves a new
   * root and reads it back.
   */
  public static synchronized RemoteFile getRemoteRoot() {
    RemoteFile rootFile = null;

    if (rootId != NO_ID) {
      rootFile = getById(rootId);
    }

    if (rootFile == null) {
      rootFile = read(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(),
          "could not get remote root", ROOT_PARENT_ID);
      if (rootFile != null) {
        rootId = rootFile.getId();
      }
    }

    if (rootFile == null) {
      log.warn("RemoteRoot not found, creating new");

      // insert the new root into the DB
      RemoteFile remoteRoot = new RemoteFile(ROOT_PARENT_ID, ROOT_NAME);
      remoteRoot.save();
      rootId = remoteRoot.getId();
      return read(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(),
          "could not get remote root", ROOT_PARENT_ID);
    }

    return rootFile;
  }

  /**
   * A cached id returns at once. Without createIfNeeded this only looks the file up, and the id is
   * not cached. When creating, the file is made on disk and its local-change flag cleared before
   * the first save.
   */
  public static synchronized RemoteFile getWelcomeFile(boolean createIfNeeded) {
    RemoteFile welcomeFile = null;

    if (welcomeId != NO_ID) {
      return getById(welcomeId);
    }

    if (welcomeFile == null) {
      RemoteFile remoteRoot = getRemoteRoot();
      if (remoteRoot != null) {

        welcomeFile = remoteRoot.getChildByName(WELCOME_TXT, false);

        if (!createIfNeeded) {
          return welcomeFile;
        }

        if (welcomeFile == null) {
          welcomeFile = remoteRoot.validateAndCreate(WELCOME_TXT, createIfNeeded);
        }

        welcomeFile.setIsDir(false);
        try {
          if (!welcomeFile.existsInDb()) {
            welcomeFile.createNewFileOrDir();
            welcomeFile.setIsLocalChanged(false);
            welcomeFile.save();
          }
        } catch (IOException e) {
          log.error("Couldn't create welcome file", e);
        }
        welcomeId = welcomeFile.getId();
      }
    }

    return welcomeFile;
  }

  public static boolean isMounted() {
    File root = new File(getRemoteRoot().getPhysicalPath());
    return root.exists();
  }

  public static File getCacheRoot() {
    return CacheSettings.getUserCacheDir();
  }

  public static File getTempFile(File tempDir, RemoteFile file) {
    return getTempFile(tempDir, file, true);
  }

  /**
   * The temp name is the row id, so each record has one temp path per directory; purge deletes
   * whatever is there.
   */
  public static File getTempFile(File tempDir, RemoteFile file, boolean purge) {
    File nameFile = new File(tempDir, String.valueOf(file.getId()));
    if (nameFile.exists() && purge) {
      nameFile.delete();
    }

    return nameFile;
  }

  /**
   * Each cache-size method returns the count from one SQL query.
   */
  public static long getCacheSize() {
    SQL sql = SQL.GET_DISK_SPACE_USED;
    CountData countData = DBServer.getInstance().read(CountData.class, sql.prepared(),
        "Error getting disk space used");
    return countData.getCount();
  }

  public static long getCacheSizeServer() {
    SQL sql = SQL.GET_DISK_SPACE_USED_SERVER;
    CountData countData = DBServer.getInstance().read(CountData.class, sql.prepared(),
        "Error getting disk space used");
    return countData.getCount();
  }

  public static long getCacheSizeLocal() {
    SQL sql = SQL.GET_DISK_SPACE_USED_LOCAL;
    CountData countData = DBServer.getInstance().read(CountData.class, sql.prepared(),
        "Error getting disk space used");
    return countData.getCount();
  }

  public static List<RemoteFile> getLocalChanged(boolean metadataChanged, long processedIndex,
                                                 long lastModifiedTime, int batchSize) {
    int flag = metadataChanged ? 1 : 0;
    SQL sql = SQL.GET_FILE_BY_LOCAL_CHANGED;
    return readList(RemoteFile.class, sql.prepared(),
        "could not get all the files that were changed on server", flag, processedIndex,
        lastModifiedTime, batchSize);
  }

  /**
   * -1 means the count could not be read.
   */
  public static int getLocalChangeCount(long lastModifiedTime) {
    SQL countSql = SQL.GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD;
    CountData countData = DBServer.getInstance().read(CountData.class,
        countSql.prepared(), "cannot get count", lastModifiedTime);
    return (countData != null ? (int) countData.getCount() : -1);
  }

  public static int getLocalFileChangeCount(long lastModifiedTime) {
    int count = DBServer.getInstance().read(int.class, SQL.GET_NUM_FILES_TO_UPLOAD.prepared(),
        "Cannot get number of items to upload", lastModifiedTime);
    return count;
  }

  /**
   * Fills up to numFiles from four queries in turn: the main list (deflate-aware), partial files,
   * watched files, then the SC watched query; each asks only for what is still missing. Example:
   * numFiles 10 and 6 main hits ask for 4 partials. A failed main query returns the partial list
   * alone.
   */
  public static List<RemoteFile> getFilesToSync(int numFiles) {
    PreparedStatement sql = CacheSettings.getAllowDeflate() ? SQL.GET_FILE_TO_SYNC.prepared()
        : SQL.GET_ALL_FILES_TO_SYNC.prepared();
    PreparedStatement sqlPartial = (CacheSettings.getAllowDeflate()) ? SQL.GET_FILE_TO_SYNC_PARTIAL.prepared()
        : SQL.GET_ALL_FILES_TO_SYNC_PARTIAL.prepared();

    List<RemoteFile> files = readList(RemoteFile.class, sql, "could not get files to sync", numFiles);

    if (files == null) {
      return readList(RemoteFile.class, sqlPartial, "could not get files to sync", numFiles);
    }

    int filesNeeded = numFiles - files.size();
    if (filesNeeded > 0) {
      List<RemoteFile> partials = readList(RemoteFile.class, sqlPartial, "could not get files to sync", filesNeeded);
      if (partials != null) {
        files.addAll(partials);
      }
    }

    filesNeeded = numFiles - files.size();
    if (filesNeeded > 0) {
      List<RemoteFile> files1 = readList(RemoteFile.class, SQL.GET_WATCHED_FILES_TO_SYNC.prepared(), "could not get files to sync", filesNeeded);
      if (files1 != null) {
        files.addAll(files1);
      }
    }

    filesNeeded = numFiles - files.size();
    if (filesNeeded > 0) {
      List<RemoteFile> files1 = readList(RemoteFile.class, SQL.GET_WATCHED_FILES_TO_SYNC_SC.prepared(), "could not get files to sync", filesNeeded);
      if (files1 != null) {
        files.addAll(files1);
      }
    }

    return files;
  }

  /**
   * Adds the same four sources as getFilesToSync; a missing count adds nothing.
   */
  public static int getNumFilesToSync() {
      SQL sql = CacheSettings.getAllowDeflate() ? SQL.GET_NUM_FILES_TO_SYNC :
          SQL.GET_NUM_ALL_FILES_TO_SYNC;
      SQL sqlPartial = CacheSettings.getAllowDeflate() ? SQL.GET_NUM_FILES_TO_SYNC_PARTIAL :
          SQL.GET_NUM_ALL_FILES_TO_SYNC_PARTIAL;
      DBServer server = DBServer.getInstance();
      CountData countData = server.read(CountData.class, sql.prepared(),
          "Cannot get num files to sync");

      int count = 0;
      if (countData != null) {
          count = (int) countData.getCount();
      }

      CountData countByUser = server.read(CountData.class, sqlPartial.prepared(),
          "Cannot find num files to sync");
      if (countByUser != null) {
          count += (int) countByUser.getCount();
      }

      countData = server.read(CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC.prepared(),
          "Cannot get num files to sync");
      if (countData != null) {
          count += (int) countData.getCount();
      }

      countData = server.read(CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC_SC.prepared(),
          "Cannot get num files  to sync");
      if (countData != null) {
          count += (int) countData.getCount();
      }

      return count;
  }

  // get the accumulated size of files to sync
  public static long getSizeOfFilesToSync() {
      // Sums the same four sources in bytes; a missing result adds nothing.
      SQL sql = (CacheSettings.getAllowDeflate()) ? SQL.GET_SIZE_TO_SYNC : SQL
              .GET_SIZE_ALL_FILES_TO_SYNC;
      SQL sqlPartial = (CacheSettings.getAllowDeflate()) ? SQL.GET_SIZE_TO_SYNC_PARTIAL
              : SQL.GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL;
      DBServer server = DBServer.getInstance();
      CountData result = server.read(CountData.class, sql.prepared(),
              "Cannot get size of files to sync");

      long size = 0;
      if (result != null) {
          size = (long) result.getCount();
      }

      CountData resultPartial = server.read(CountData.class, sqlPartial.prepared(),
              "Cannot get size of files to sync");
      if (resultPartial != null) {
          size += (long) resultPartial.getCount();
      }

      result = server.read(CountData.class, SQL.GET_WATCHED_FILES_SIZE_TO_SYNC.prepared(),
          "Cannot get size of watched files to sync");
      if (result != null) {
          size += (long) result.getCount();
      }

      result = server.read(CountData.class, SQL.GET_SC_WATCHED_FILES_SIZE_TO_SYNC.prepared(),
          "Cannot get size of watched files to sync");
      if (result != null) {
          size += (long) result.getCount();
      }

      return size;
  }

  /**
   * Only records accessed before the five-minute cutoff qualify, up to numFiles.
   */
  public static List<RemoteFile> getFilesToDeflate(int numFiles) {
    long threshold = minTimeBeforeDeflate();
    return readList(RemoteFile.class, SQL.GET_FILE_TO_DEFLATE.prepared(),
      "cannot get files to deflate", threshold, numFiles);
  }

  public static List<RemoteFile> getStaleInCache(int numFiles) {
    return readList(RemoteFile.class, SQL.GET_FILE_BY_AGE_IN_CACHE.prepared(),
        "Could not get stale files", minTimeBeforeDeflate(), numFiles);
  }

  /**
   * Adds a slash only when parentPath does not already end with one. Example: "/a" and "b" give
   * "/a/b"; "/" and "b" give "/b".
   */
  public static String getRemotePath(String parentPath, String fileName) {
    int lastSlashIndex = parentPath.lastIndexOf("/");
    if ((lastSlashIndex == -1) || (lastSlashIndex != parentPath.length() - 1)) {
      parentPath += "/";
    }

    return parentPath + fileName;
  }

  public static RemoteFile getByPhysicalPath(String fullPath) {
    String remoteFilePath = getRemotePathByPhysicalPath(fullPath);
    return RemoteFile.getByPath(remoteFilePath);
  }

  /**
   * Returns null for paths outside the mounted drive or on other platforms.
   */
  public static String getRemotePathByPhysicalPath(String fullPath) {
    String remoteFilePath = null;

    if (Platform.isMacOS()) {
      // /Volumes/NetworkDriveName/Folder/Folder/Filename.extension
      if (fullPath.indexOf("/Volumes/" + AppSettings.getMountedDrive()) != 0) {
        return null;
      }

      // On macOS the first three parts are the empty lead, "Volumes" and the drive name. Example:
      // "/Volumes/D/x/y" gives "/x/y".
      String[] pathStrings = fullPath.split("/");
      remoteFilePath = "/";
      for (int i = 3; i < pathStrings.length; i++) {
        remoteFilePath = getRemotePath(remoteFilePath, pathStrings[i]);
      }
    } else if (Platform.isWindows()) {
      // <DriveLetter>:\Folder\Folder\Filename.extension
      if (fullPath.indexOf(AppSettings.getMountedDrive()) != 0) {
        return null;
      }

      // Drops the first two characters and turns backslashes into slashes: "X:\a\b" gives "/a/b".
      remoteFilePath = fullPath.substring(2).replace('\\', '/');
    } else if (Platform.isLinux()) {
      // /mountPoint/Folder/Folder/Filename.extension
      if (fullPath.indexOf(AppSettings.getMountedDrive() + "/") != 0) {
        return null;
      }

      // Strips the mount point prefix: with mount "/mnt/d", "/mnt/d/a" gives "/a".
      remoteFilePath = fullPath.substring(AppSettings.getMountedDrive().length());
    }

    return remoteFilePath;
  }

  /**
   * Includes the record itself, then each ancestor up to the root.
   */
  public static boolean getIsAncestorLocalChanged(RemoteFile newFile) {
    if (newFile == null) {
      return false;
    }

    if (newFile.getIsLocalContentOrMetadataChanged()) {
      return true;
    }

    return getIsAncestorLocalChanged(newFile.getParentFile());
  }

  /**
   * Write operations first, then the rename, delete and deflate operation classes, in that order.
   */
  public static void performStartupOps() {
    WriteOperation.performStartupOps();
    TransactionalOperation.performStartupOps(RenameOperation.class, TransactionalOperation.Action.RENAME,
        "On re-running transaction during startup for renames");
    TransactionalOperation.performStartupOps(DeleteOperation.class, TransactionalOperation.Action.DELETE,
        "On re-running transaction during startup for deletes");
    TransactionalOperation.performStartupOps(DeflateOperation.class, TransactionalOperation.Action.DEFLATE,
        "On re-running transaction during startup for deflates");
  }

  /**
   * Both forms use the same character class; the full-match form wraps it in ".*" so any
   * occurrence matches the whole name.
   */
  public static String getInvalidCharsRegex(boolean splitMode) {
      final String separator = "[\\/\\\\:\"*|<>?]";
      if (splitMode) {
          return separator;
      }
      return ".*" + separator +  ".*";
  }

  /**
   * Display form of the characters in getInvalidCharsRegex.
   */
  public static String getInvalidCharsString() {
      return "/ \\ : \" * | < > ?";
  }

  /**
   * Two saved records are equal when their row ids match, so two copies of one row compare equal;
   * otherwise the superclass decides.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof RemoteFile)) {
      return super.equals(obj);
    }

    RemoteFile file = (RemoteFile) obj;
    if (this.existsInDb() && file.existsInDb()) {
      return file.getId() == this.getId();
    } else {
      return super.equals(obj);
    }
  }

  /**
   * Saved records hash by their row id cast to int, matching equals; unsaved ones use the
   * superclass hash.
   */
  public int hashCode() {
    if (this.existsInDb()) {
      return (int) this.getId();
    } else {
      return super.hashCode();
    }
  }
}
