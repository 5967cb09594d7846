/*
 * Serves the callbacks of a mounted drive. Each request names a drive and a path, which is
 * resolved to a RemoteFile of that drive's server, and the answer is a map whose "status" holds an
 * HTTP-style code and whose optional "error" usually holds the ordinal of an
 * FsException.ErrorCode. FSCallback dispatches most operations by number, while WriteFileData,
 * ReadFileData and ReadLink are separate entry points keyed by handle or path. OPEN and
 * CREATE_FILE register a StreamingRandomAccessFile in fileCacheByHandle and count it in openFiles,
 * and writes add it to writersByFile, whose pending changes reads, GET_ATTR, SET_EOF and Linux
 * moves commit first. Network IO that WriteFileData cancels stays cancelled until close or
 * releaseHandle finds no writer left, and most changing operations end with forceUpload.
 */
package com.elrador.filesystem;

import com.elrador.analytics.ActivityLogger;
import com.elrador.app.DriveMounter;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.NativeExtAttrs;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ConnectionHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;
import com.elrador.util.FSLogger;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Every member is static, so all mounted drives share the three handle maps and the detector list
 * below.
 */
public class FileSystemCallback {
    /**
     * Used only for the texts of user notifications raised by move, createDirectory and
     * hasBadPath.
     */
    protected static I18n i18n = I18nFactory.getI18n(FileSystemCallback.class, "com.elrador.i18n.Messages");
    /**
     * Prepended to each extended attribute key when stored and stripped again when listed, so a
     * key "color" is kept as "fs.color".
     */
    public static final String XATTR_PREFIX = "fs.";
    public static final String XATTR_PREFIX_ALTER = "fs_";
    /**
     * Access modes arriving as the string parameter of OPEN: "0" reads, "1" writes, "2" reads and
     * writes; both of the last two need a writable file.
     */
    private static final int MODE_READ = 0;
    private static final int MODE_WRITE = 1;
    private static final int MODE_READWRITE = 2;
    /**
     * getIcon shows no state icon until this many milliseconds have passed since the file's
     * creation time.
     */
    private static final int FOLDER_ICON_TIME_DELAY = 10 * 1000; // ms
    /**
     * Handle string to open stream; filled by open and createFile, looked up by reads, writes and
     * setEOF, emptied by close and invalidateCache. Iteration must hold the map's own lock, as
     * invalidateCache and refreshCachedReads do.
     */
    private static Map<String, StreamingRandomAccessFile> fileCacheByHandle = Collections.synchronizedMap(new HashMap<String, StreamingRandomAccessFile>());
    /**
     * Files written through at least one handle, mapped to those handles; an entry is removed as
     * soon as its list becomes empty, so presence of a key means a writer remains and network IO
     * for the file must stay cancelled.
     */
    private static Map<RemoteFile, List<StreamingRandomAccessFile>> writersByFile = Collections.synchronizedMap(new HashMap<RemoteFile, List<StreamingRandomAccessFile>>());
    /**
     * Number of open handles per file; open and createFile add one, close subtracts one, and
     * isFileOpen tests for the key.
     */
    private static Map<RemoteFile, Integer> openFiles = Collections.synchronizedMap(new HashMap<RemoteFile, Integer>());
    /**
     * Detectors told about each successful read through tryTouchList.
     */
    private static List<ActivityDetector> ads = Collections.synchronizedList(new ArrayList<ActivityDetector>());
    private static Log log = LogFactory.getLog("com.elrador.filesystem.FileSystemCallback");

    /**
     * The native side sends the ordinal, so the order of these constants is the wire protocol:
     * GET_SIZES is 0 and SYMLINK is 20. WRITE_FILE_DATA and READ_FILE_DATA have their own entry
     * points and no case in FSCallback's switch.
     */
    public enum OP {
        GET_SIZES, OPEN, CREATE_FILE, CREATE_DIR, DELETE_FILE, MOVE, CLOSE, CAN_DELETE_FILE,
        FORCE_SYNC, LIST, GET_ATTR, SET_ATTR, SET_EOF, LIST_XATTR, GET_XATTR, SET_XATTR,
        GET_ICON, GET_IS_EMPTY, WRITE_FILE_DATA, READ_FILE_DATA, SYMLINK;

        /**
         * Maps a wire number to its constant; 3 gives CREATE_DIR, while -1 or 21 give null.
         */
        public static OP getOP(int op) {
            OP[] ops = OP.values();
            return op >= 0 && op < ops.length ? OP.values()[op] : null;
        }
    }

    /**
     * The numeric code, not the constant, is what addStatus places under "status" for the native
     * side.
     */
    public enum FsStatus {
        NONE(0),
        SUCCESS(200),
        FORBIDDEN(403),
        NOT_FOUND(404),
        INTERNAL_ERROR(500);

        int status;

        FsStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    };

    /**
     * Names of extended attributes kept on a RemoteFile; only SYMLINK is used here, as the key
     * written by symlink and read by ReadLink.
     */
    public enum FsExtAttributesToSync {
        SYMLINK, NONE;

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the lower-casing stable in any default locale, so SYMLINK
            // always becomes "symlink".
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Writes bytesToWrite bytes of buffer at offset through an open handle and reports either all
     * of them or 0 in "bytesWritten". An unknown handle returns NOT_FOUND without "bytesWritten"
     * or a journal entry.
     */
    public static Map<String, Object> WriteFileData(String handle, byte[] buffer, int bytesToWrite, long offset) {
        Map<String, Object> map = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;
        FsException.ErrorCode errorCode = null;
        int bytesWritten = 0;

        FSLogger logger = FSLogger.getLog();

        // The handle must come from an earlier OPEN or CREATE_FILE that has not been closed.
        StreamingRandomAccessFile raf = fileCacheByHandle.get(handle);
        if (raf == null) {
            logger.error("Count not find handle for " + handle);
            return addStatus(map, FsStatus.NOT_FOUND);
        }

        RemoteFile file = raf.getRemoteFile();

        // Journaled before the write and again at the end with the resulting status.
        logger.journal(file, raf.getHandle(), offset, bytesToWrite, OP.WRITE_FILE_DATA, false);

        // keep track of everyone that has been write opened
        synchronized (writersByFile) {
            // The lookup and the creation of the list run under the writersByFile lock so they
            // cannot interleave with close or releaseHandle removing an empty list.
            List<StreamingRandomAccessFile> writers = writersByFile.get(file);
            if (writers == null) {
                    writers = Collections.synchronizedList(new ArrayList<StreamingRandomAccessFile>());
                    writersByFile.put(file, writers);
            }

            // A handle that writes many times is recorded once; close removes it once.
            if (!writers.contains(raf)) {
                    writers.add(raf);
            }
        }

        try {
            // Network transfers of the file stop before the first byte changes; they are resumed
            // by close or releaseHandle only when no writer is left in writersByFile.
            SyncManager.getInstance().cancelNetworkIO(file);
            raf.write(buffer, bytesToWrite, offset);
            raf.getRemoteFile().updateLastModified();
            // Set only after write and updateLastModified succeed, so any exception leaves the
            // count at 0.
            bytesWritten = bytesToWrite;
        } catch (FsException e) {
            if (log.isErrorEnabled()) log.error("Exception caught when writing", e);
            logger.error("Exception caught when writing" + e);
            status = FsStatus.INTERNAL_ERROR;
            // An FsException carries its own errno code; plain IOExceptions and any other
            // exception below are reported as EIO.
            errorCode = e.getErrorCode();
        }
        catch (IOException e) {
            if (log.isErrorEnabled()) log.error("Exception caught when writing", e);
            logger.error("Exception caught when writing", e);
            status = FsStatus.INTERNAL_ERROR;
            errorCode = FsException.ErrorCode.EIO;
        }
        catch (Exception e) {
            if (log.isErrorEnabled()) log.error("Internal error occured while writing", e);
            logger.error("Internal error occured while writing", e);
            status = FsStatus.INTERNAL_ERROR;
            errorCode = FsException.ErrorCode.EIO;
        }

        // Always present once a handle was found, even on failure.
        map.put("bytesWritten", bytesWritten);
        // Only a failed write makes these differ, since the count is either 0 or the full request.
        if (bytesWritten != bytesToWrite) {
            logger.error("Expected to write: " + bytesToWrite + ", written: " + bytesWritten);
        }

        logger.journal(file, OP.WRITE_FILE_DATA, status, false);

        // The ordinal is sent, so the meaning of "error" depends on the declaration order of
        // FsException.ErrorCode.
        if (errorCode != null)
            map.put("error", errorCode.ordinal());
        return addStatus(map, status);
    }

    /**
     * Returns the link target kept in the file's "symlink" extended attribute as "linkPath", with
     * its length in characters as "bytesRead". A null path, "." or "..", or a path with no record
     * gives NOT_FOUND.
     */
    public static Map<String, Object> ReadLink(String drivername, String path, int unused) {
        FsStatus status = FsStatus.SUCCESS;
        Map<String, Object> map = new HashMap<String, Object>();
        RemoteFile file = null;
        String symlinkPath = null;

        if (path == null)
            return addStatus(map, FsStatus.NOT_FOUND);

        // trying to reconstruct entire remote path
        path = FileUtility.getCleanPath(path);

        // "." and ".." never resolve to a record, so they end in NOT_FOUND below.
        boolean specialFile = path.equals(".") || path.equals("..");
        if (!specialFile)
            file = RemoteFile.getByPath(ServerSettings.getInstance().getServerIdForDriveName(drivername), path);

        if (file == null) {
            log.error("Remote File doesn't exist " + path); // can be an error so keep in error log.
            return addStatus(map, FsStatus.NOT_FOUND);
        }

        try {
            // Any exception while reading the attribute is only logged: "linkPath" is left out,
            // "bytesRead" becomes 0 and the status stays SUCCESS.
            symlinkPath = file.getExtendedAttribute(FsExtAttributesToSync.SYMLINK.toString()).toString();
            map.put("linkPath", symlinkPath);
        } catch (Exception e) {
            log.error("ReadLink Error" + e);
        }

        // The count is characters of the target string, so a target of "../a.txt" reports 8.
        if (symlinkPath == null)
            map.put("bytesRead", 0);
        else
            map.put("bytesRead", symlinkPath.length());
        return addStatus(map, status);
    }

    /**
     * Reads up to bytesToRead bytes at offset into buffer through an open handle. Writes made
     * through any handle of the same file are committed first, then the read runs, the activity
     * detectors are told, and a prefetch beyond the read may be queued.
     */
    public static Map<String, Object> ReadFileData(String handle, byte[] buffer, int bytesToRead, long offset) {
        Map<String, Object> map = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;
        FsException.ErrorCode errorCode = null;

        FSLogger logger = FSLogger.getLog();
        RemoteFile file = null;

        try {
            // Reading needs a handle from OPEN or CREATE_FILE; an unknown one returns NOT_FOUND
            // before anything is journaled.
            StreamingRandomAccessFile raf = fileCacheByHandle.get(handle);
            if (raf == null) {
                if (log.isErrorEnabled()) log.error("Could not find read handle for: " + handle);
                logger.error("Could not find read handle for: " + handle);
                return addStatus(map, FsStatus.NOT_FOUND);
            }

            int bytesRead = 0;
            file = raf.getRemoteFile();

            logger.journal(file, raf.getHandle(), offset, bytesToRead, OP.READ_FILE_DATA, false);

            // flush out any pending writes in this file
            commitPendingChanges(file, false);
            // commitPendingChanges above runs with network IO cancelled and resumed around it, so
            // this read sees bytes written through other handles that were not yet committed.
            bytesRead = raf.readWithPosition(buffer, offset, bytesToRead, true);

            // A short read is logged but still succeeds, and "bytesRead" reports the actual count.
            if (bytesRead != bytesToRead) {
                logger.error("bytes-read is : " + bytesRead + " and bytesToRead is: " + bytesToRead);
            }

            map.put("bytesRead", bytesRead);

            //mark the parent folder as active
            tryTouchList(file);

            // The prefetch starts at the end of this read; reading 4096 bytes at offset 8192 asks
            // for data from 12288 onward.
            if (raf.shouldPrefetch(offset + bytesToRead))  {
                SyncManager.getInstance().prefetchFile(file, offset + bytesToRead);
            }

        } catch (ServerTimeoutException e) {
            // Caught before the generic handlers so a server timeout becomes EAGAIN, letting the
            // caller retry, instead of EIO.
            if (log.isWarnEnabled()) log.warn("Server timed out while reading, returning slow link error", e);
            logger.error("Server timed out while reading, returning slow link error", e);
            errorCode = FsException.ErrorCode.EAGAIN;
            status = FsStatus.INTERNAL_ERROR;
        } catch (FsException e) {
            if (log.isErrorEnabled()) log.error("Unexpected error reading file data,", e);
            logger.error("Unexpected error reading file data,", e);
            // FsException keeps its own errno code; the IOException and Exception handlers below
            // report EIO.
            errorCode = e.getErrorCode();
            status = FsStatus.INTERNAL_ERROR;
        } catch (IOException e) {
            errorCode = FsException.ErrorCode.EIO;
            if (log.isErrorEnabled()) log.error("Unexpected exception reading file data", e);
            logger.error("Unexpected error reading file data,", e);
            status = FsStatus.INTERNAL_ERROR;
        } catch (Exception e){
            errorCode = FsException.ErrorCode.EIO;
            if (log.isErrorEnabled()) log.error("Internal error while reading data", e);
            logger.error("Internal error reading file data,", e);
            status = FsStatus.INTERNAL_ERROR;
        }

        if (errorCode != null)
            map.put("error", errorCode.ordinal());
        // Closes the journal entry opened above with the final status.
        logger.journal(file, OP.READ_FILE_DATA, status, false);
        return addStatus(map, status);
    }

    /**
     * Main dispatcher for numbered operations: resolves the drive's server id and the path to a
     * RemoteFile, splits param into a String or a Map, calls the matching method and returns its
     * map with "status" added. A null path or an unmounted drive returns SUCCESS with an otherwise
     * empty map.
     */
    public static Map<String, Object> FSCallback(int op, String drivername, String path, Object param) {
        Map<String, Object> map = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;
        // Reported as SUCCESS, not as an error, and no operation runs.
        if (path == null || !DriveMounter.getInstance().isMounted(drivername))
            return addStatus(map, status);

        try {
            // trying to reconstruct entire remote path
            RemoteFile file = null;
            // Tested on the raw path before cleaning, so only exactly "." or ".." count here.
            boolean specialFile = ".".equals(path) || "..".equals(path);
            String server_id = ServerSettings.getInstance().getServerIdForDriveName(drivername);
            // With an empty server id, except for the one drive name exempted here, the path is
            // neither cleaned nor resolved and every operation runs with a null file; LIST then
            // answers SUCCESS with no children and GET_SIZES answers NOT_FOUND.
            if (StringUtils.isEmpty(server_id) && !"ZumoDrive".equals(drivername)) {
                log.error("server_id is null or empty for driveName=" + drivername);
            } else {
                path = FileUtility.getCleanPath(path);
                // Handle '.' and '..'
                if (!specialFile) {
                    // A null result means no record exists yet, which CREATE_FILE, CREATE_DIR and
                    // SYMLINK treat as the normal case.
                    file = RemoteFile.getByPath(server_id, path);
                }
                // "Loading..." is treated as special only when no real file has that path. It is
                // the placeholder that list() inserts, so it is matched on the path's last name.
                if (file == null)
                    specialFile = "Loading...".equals(new File(path).getName());
            }

            String param_str = null;
            Map<String, Object> param_map = null;
            // A String carries the mode for OPEN, the handle for CLOSE, the target path for MOVE
            // and SYMLINK, or the extra path for GET_ATTR; a Map carries the fields for SET_ATTR,
            // SET_EOF and the xattr operations. Other types leave both null.
            if (param != null) {
                if (param instanceof String) param_str = (String) param;
                else if (param instanceof Map) param_map = (Map<String, Object>) param;
            }

            // An unknown number makes getOP return null, and switching on null throws a
            // NullPointerException that the catch below turns into INTERNAL_ERROR. WRITE_FILE_DATA
            // and READ_FILE_DATA match no case and return SUCCESS.
            switch (OP.getOP(op)) {
            case GET_SIZES:
                status = getSizes(file, map);
                break;
            case OPEN:
                status = open(file, map, param_str);
                break;
            case CREATE_FILE:
                status = createFile(drivername, file, map, path);
                break;
            case CREATE_DIR:
                status = createDirectory(drivername, file, map, path);
                break;
            case DELETE_FILE:
                status = delete(file, map);
                break;
            case MOVE:
                status = move(file, map, param_str);
                break;
            case CLOSE:
                status = close(file, map, param_str);
                break;
            case CAN_DELETE_FILE:
                status = canDelete(file, map);
                break;
            case FORCE_SYNC:
                status = forceSync();
                break;
            case LIST:
                status = list(drivername, file, map);
                break;
            case GET_ATTR:
                // Positional binding: path fills getSpecialAttributes' childName and param_str
                // fills its path parameter.
                status = specialFile ? getSpecialAttributes(drivername, path, param_str, map) :
                                       getAttributes(file, map, path, null);
                break;
            case SET_ATTR:
                status = setAttributes(file, param_map);
                break;
            case SET_EOF:
                status = setEOF(file, param_map);
                break;
            case LIST_XATTR:
                status = listExtAttr(file, map);
                break;
            case GET_XATTR:
                status = getExtAttr(file, param_map, map);
                break;
            case SET_XATTR:
                status = setExtAttr(file, param_map, map);
                break;
            case GET_ICON:
                status = getIcon(file, map);
                break;
            case GET_IS_EMPTY:
                status = getIsEmpty(file, map);
                break;
            case SYMLINK:
                status = symlink(drivername, file, map, path, param_str);
                break;
            }

            // Only runs when a record was resolved, so a NOT_FOUND for a missing file gets an
            // errno here only if the operation set one itself, as getAttributes does.
            if (status != FsStatus.SUCCESS && file != null) {
                log.error("FS operation " + OP.getOP(op) + " not successful on " + file.getName() + " and path " + path + " and status = " + status);
                // An operation's own error code wins; otherwise the status is mapped, so a
                // FORBIDDEN open of a read-only file for writing reports EACCESS.
                if (!map.containsKey("error")) {
                    // Some error codes have an equivalent errno code
                    switch (status) {
                    case FORBIDDEN:
                        map.put("error", FsException.ErrorCode.EACCESS.ordinal());
                        break;
                    case NOT_FOUND:
                        map.put("error", FsException.ErrorCode.ENOENT.ordinal());
                        break;
                    case INTERNAL_ERROR:
                        map.put("error", FsException.ErrorCode.EIO.ordinal());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any escaped exception becomes INTERNAL_ERROR; keys already put into the map are
            // still returned.
            log.error("Error in FSCallback", e);
            status = FsStatus.INTERNAL_ERROR;
        }
        return addStatus(map, status);
    }

    // OP = GET_SIZES
    public static FsStatus getSizes(RemoteFile file, Map<String, Object> map) {
        // Both defaults, 10^12 bytes or 976,562,500 KB, are used only for a server file with no
        // LocalServerInfo.
        long size = 1000000000000L;
        long kb_left = 1000000000000L;
        // Without a record there is nothing to size, and "size" and "kbLeft" are left out.
        if (file == null)
            return FsStatus.NOT_FOUND;

        // Files of a separate server report that server's storage limit and free space; the rest
        // use the account Quota below.
        if (file.hasServerId()) {
            LocalServerInfo lsi = ServerSettings.getInstance().getLocalServerInfoById(file.getServerId());
             if (lsi != null) {
                size = lsi.getStorageLimit();
                kb_left = lsi.getStorageLeft();
             }

            // Bytes become KB by truncating division, so 1500 bytes report 1 KB.
            kb_left = kb_left / 1024;
            size = size / 1024;
            // kbLeft is clamped into [0, size]: a negative free space reports 0, and free space of
            // 3000 KB against a 2000 KB limit reports 2000.
            if (kb_left < 0)
                kb_left = 0;
            else if (kb_left > size)
                // bound kb_left to the quota
                kb_left = size;
            map.put("size", size);
            map.put("kbLeft", kb_left);
            return FsStatus.SUCCESS;
        }

        // A sync is triggered before the quota values are read.
        SyncManager.getInstance().periodicForceSync();
        Quota quota = Quota.getQuota();

        kb_left = quota.getStorageLeft();
        size = quota.getStorageLimit();

        kb_left = kb_left / 1024;
        size = size / 1024;
        if (kb_left < 0)
            kb_left = 0;
        else if (kb_left > size)
            kb_left = size;

        map.put("size", size);
        map.put("kbLeft", kb_left);
        return FsStatus.SUCCESS;
    }

    // OP = OPEN
    public static FsStatus open(RemoteFile file, Map<String, Object> map, String param_str) {
        // Returns a handle for files and only the DIRECTORY type for directories. Offline, a file
        // that is not cached cannot be opened and yields INTERNAL_ERROR, which FSCallback reports
        // as EIO.
        FsException.ErrorCode errorCode = null;
        if (file == null)
            return FsStatus.NOT_FOUND;

        if (ConnectionHandler.isOffline() && !file.isCached())
            return FsStatus.INTERNAL_ERROR;

        FsStatus status = FsStatus.SUCCESS;
        // Directories get no stream and no handle, so no CLOSE is needed for them and the mode
        // string is not parsed.
        if (file.getIsDir()) {
            map.put("type", Constants.FileType.DIRECTORY.ordinal());
            return status;
        }

        // A null or non-numeric mode throws here; FSCallback's catch turns that into
        // INTERNAL_ERROR.
        int mode = Integer.parseInt(param_str);
        boolean mode_write = (mode == MODE_WRITE || mode == MODE_READWRITE);

        // Write or read-write on a file that is not writable returns FORBIDDEN without creating a
        // handle.
        if (status == FsStatus.SUCCESS && mode_write && !file.getIsWritable())
            status = FsStatus.FORBIDDEN;
        if (status == FsStatus.SUCCESS) {
            // Activity and last-access time are skipped only for music files while null mode is
            // on.
            if (!(MiscSettings.getInNullMode() && file.isMusic())) {
                ActivityLogger.getInstance().recordActivity(file);
                file.updateLastAccessedAndSave();
            }
            if (mode != MODE_READ)
                log.debug("opening " + file.getName() + " for writing");

            // on Windows files are always opened read-write
            String openMode = "rw";
            // Elsewhere mode 0 opens "r" and modes 1 and 2 open "rw"; on Windows every open is
            // "rw".
            if (!Platform.isWindows()) {
                openMode = (mode == MODE_READ ? "r" : "rw");
            }

            StreamingRandomAccessFile raf = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, openMode);

            String handle = raf.getHandle();
            // From here the caller owns the handle and must pass it to CLOSE, which removes it and
            // decrements the count added next.
            fileCacheByHandle.put(handle, raf);
            incrementOpenFileCount(file);

            map.put("handle", handle);
            map.put("type", Constants.FileType.FILE.ordinal());
        }

        if (errorCode != null)
            map.put("error", errorCode.ordinal());
        return status;
    }

    // OP = CLOSE
    public static FsStatus close(RemoteFile file, Map<String, Object> map, String param_str) {
        // Closes the handle given as param_str and, when its content changed, saves the file,
        // refreshes the local space figure and asks for an upload. With no record for the path,
        // the stream is still released through its own file and NOT_FOUND is returned.
        FsException.ErrorCode errorCode = null;
        String handle = param_str;
        // The handle is removed before anything else, so a second CLOSE with the same handle finds
        // no stream yet still decrements openFiles and returns SUCCESS.
        StreamingRandomAccessFile raf = fileCacheByHandle.remove(handle);

        // releaseHandle closes the stream and resumes IO for the stream's own file, since the path
        // no longer resolves.
        if (file == null) {
            if (raf != null) {
                removeOpenedFile(raf.getRemoteFile());
                releaseHandle(raf);
            }
            return FsStatus.NOT_FOUND;
        }

        boolean wasContentChanged = false;

        // Decrements the count of the file resolved from the path, which is the same record as the
        // stream's file when the path has not moved.
        removeOpenedFile(file);

        try {
            if (raf != null) {
                // Runs under the writersByFile lock so removing the last writer and removing the
                // empty list happen together, matching WriteFileData's registration.
                synchronized (writersByFile) {
                    List<StreamingRandomAccessFile> writers = writersByFile.get(file);
                    if (writers != null) {
                        writers.remove(raf);
                        if (writers.size() == 0)
                            writersByFile.remove(file);
                    }
                }

                // Read before close and cleared after it, so the flag reflects writes made through
                // this one handle, including the true set by createFile.
                wasContentChanged = raf.getIsContentChanged();
                raf.close();
                raf.setIsContentChanged(false);
            }

            // closeContent comes before save, and the quota cache is expired only after the record
            // is saved.
            if (wasContentChanged) {
                file.closeContent();
                file.save();
                Quota.getQuota().expireLocalSpaceUsedCache();
            }
        } catch (IOException e) {
            log.error("Shouldn't really be here. Error closing file: " + file.getName(), e);
            errorCode = FsException.ErrorCode.EIO;
        } finally {
            // resume network io
            if (!writersByFile.containsKey(file)) {
                // With two writers open, closing the first keeps network IO cancelled; it resumes
                // when the second one closes.
                SyncManager.getInstance().resumeNetworkIO(file);
            }
            // Uploads only changed content of files that are neither ignored nor temporary.
            if (wasContentChanged && !file.shouldIgnore() && !file.isTemp()) {
                SyncManager.getInstance().forceUpload();
            }
        }

        // The finally block has already run, so an IO error still resumes IO but reports
        // INTERNAL_ERROR with EIO.
        if (errorCode != null) {
            map.put("error", errorCode.ordinal());
            return FsStatus.INTERNAL_ERROR;
        }
        return FsStatus.SUCCESS;
    }

    // OP = DELETE_FILE
    public static FsStatus delete(RemoteFile file, Map<String, Object> map) {
        // Deleting a missing record counts as done and returns SUCCESS. A file that is not movable
        // returns FORBIDDEN before any lock or cancel.
        if (file == null)
            return FsStatus.SUCCESS;

        log.info("calling delete on " + file);
        if (!file.getIsMovable()) {
            log.info("File is not deletable. Returning 403. File: " + file.getRemotePath());
            return FsStatus.FORBIDDEN;
        }

        // Network IO and the FileLock are taken in this order and undone in the finally below on
        // every exit after this point.
        SyncManager.getInstance().cancelNetworkIO(file);

        // acquire file lock so that there doesn't have any other operations to this file
        FileLock fileLock = new FileLock(file);
        fileLock.acquire();

        FsStatus status = FsStatus.SUCCESS;
        try {
            // For a watched link only the folder watch is removed; the record stays, SUCCESS is
            // returned from inside the try, and no upload is forced since the code after finally
            // is skipped.
            if (NativeHelper.isWatchedLnk(file)) {
                FolderWatcher.getWatcher().unWatchFolders(file);
                return status;
            }

            boolean doDelete = true;
            // On macOS a folder holding only names like ".fuse_hidden0001" or "._photo.jpg" is
            // still deleted; elsewhere any child blocks the delete with INTERNAL_ERROR.
            if (file.getIsDir() && file.getChildrenCount() != 0) {
                //on macs, leftover .fuse_hidden and ._ files don't block the delete.
                //If the folder contains any other file, block it.
                for (RemoteFile f : file.getChildren()){
                    if (Platform.isMacOS() && (f.getName().startsWith(".fuse_hidden") || f.getName().startsWith("._"))){
                        continue;
                    }
                    else {
                        doDelete = false;
                        break;
                    }
                }
                if (!doDelete) {
                    log.error(file + " has children and cannot be deteled.");
                    status = FsStatus.INTERNAL_ERROR;
                }
            }

            if (doDelete) {
                // The delete result decides the status; a failed delete returns INTERNAL_ERROR and
                // forces no upload.
                boolean success = file.deleteServerTransaction();
                log.info("Deleting file: " + file);
                if (success) {
                    // The parent's modification time is bumped and saved so its listing reflects
                    // the removal.
                    RemoteFile parent = file.getParentFile();
                    parent.updateLastModified();
                    parent.save();
                    Quota.getQuota().expireLocalSpaceUsedCache();
                    status = FsStatus.SUCCESS;
                } else {
                    log.warn("Failed to delete file: " + file);
                    status = FsStatus.INTERNAL_ERROR;
                }
            }
        }
        finally {
            // Lock release comes before resuming network IO.
            fileLock.release();
            SyncManager.getInstance().resumeNetworkIO(file);
        }

        // A FORBIDDEN outcome cannot reach here, so in practice this uploads after a successful
        // delete.
        if (status != FsStatus.INTERNAL_ERROR) {
            SyncManager.getInstance().forceUpload();
        }

        return status;
    }

    // OP = CAN_DELETE
    public static FsStatus canDelete(RemoteFile file, Map<String, Object> map) {
        // Reports in "can_delete" whether the file is movable; the same test delete uses to refuse
        // with FORBIDDEN.
        if (file == null)
            return FsStatus.NOT_FOUND;

        boolean can_delete = file.getIsMovable();
        map.put("can_delete", can_delete);
        return FsStatus.SUCCESS;
    }

    // OP = MOVE
    public static FsStatus move(RemoteFile file, Map<String, Object> map, String param_str) {
        // Moves or renames a file to the path in param_str. Link files on Windows and linked nodes
        // outside the trash are refused with FORBIDDEN, a case-only rename onto a live target on
        // macOS or Linux fails with INTERNAL_ERROR, and a successful rename forces an upload.
        boolean mustUpload = false;
        if (file == null)
            return FsStatus.NOT_FOUND;

        // The same cleaned target path is passed again to renameToFromFS below.
        RemoteFile target = RemoteFile.getByPath(file.getServerId(), FileUtility.getCleanPath(param_str), true);

        // hasBadPath notifies the user only when the target name has unsupported characters; its
        // result is ignored and the status is INTERNAL_ERROR either way.
        if (target == null) {
            hasBadPath(param_str);
            log.error("Error: Cannot create target file. File: " + param_str);
            return FsStatus.INTERNAL_ERROR;
        }

        //disallow moving and renaming of lnk files.
        if (Platform.isWindows() && NativeHelper.isValidLnk(file)) {
            // The user is told why the move was refused; the target is untouched because no
            // network IO has been cancelled yet.
            NotificationManager.notifyUser(i18n.tr("Cannot move file"),
                    i18n.tr("Cannot move {0} to {1}.", file.getName(), target.getName()));
            return FsStatus.FORBIDDEN;
        }

        //if target exists, let us lock it as well
        boolean stopTargetNetworkIO = false;
        // Moving a file onto itself skips this block, so its IO is cancelled only once, further
        // down.
        if (target.existsInDB() && !file.equals(target)) {

            //a rename that only changes the case of the name (e.g. AAA.txt to aaa.txt)
            //fails here while the target is not deleted, leaving the OS to split the move
            //into a remove and a rename.
            if ((Platform.isMacOS() || Platform.isLinux()) &&  !target.getIsDeleted()
                    && !file.getName().equals(target.getName())
                    && file.getName().equalsIgnoreCase(target.getName())) {
                    log.info("rename failed since, and the target isn't deleted and the file != target for file " + file + " and target " + target);
                    return FsStatus.INTERNAL_ERROR;
            }

            // From here on every return must resume the target's network IO, as the two
            // linked-node exits and the finally block do.
            stopTargetNetworkIO = true;
            SyncManager.getInstance().cancelNetworkIO(target);
        }

        if (file.isLinkedNode()) {
            // The lower-cased target path must start with the trash path string as is; any other
            // destination for a linked node is refused.
            if (!param_str.toLowerCase(Locale.ENGLISH).startsWith(FileUtility.MAC_TRASH.getAbsolutePath())) {
                NotificationManager.notifyUser(i18n.tr("Cannot move file"),
                    i18n.tr("Cannot move {0} to {1}.", file.getName(), target.getName()));
                if (stopTargetNetworkIO) {
                    SyncManager.getInstance().resumeNetworkIO(target);
                }
                return FsStatus.FORBIDDEN;
            }

            // A watched folder moved to the trash is only unwatched; no rename and no upload
            // happen.
            if (file.isActualWatchedFolder()) {
                FolderWatcher.getWatcher().unWatchFolders(file);
                if (stopTargetNetworkIO) {
                    SyncManager.getInstance().resumeNetworkIO(target);
                }
                return FsStatus.SUCCESS;
            }
        }

        log.info(String.format("Moving %s to %s", file.getRemotePath(), target.getRemotePath()));

        //stop network transfers for this file.
        SyncManager.getInstance().cancelNetworkIO(file);
        // Starts as INTERNAL_ERROR so that, if renameToFromFS throws, the finally still resumes IO
        // and the exception reaches FSCallback's catch.
        FsStatus status = FsStatus.INTERNAL_ERROR;
        try {
            //first do all the linux gymnastics.
            safeCommitForMove(file);

            // A false result means the rename was refused and is reported as FORBIDDEN.
            if (file.renameToFromFS(target, FileUtility.getCleanPath(param_str))) {
                    mustUpload = true;
                    status = FsStatus.SUCCESS;
            } else {
                log.warn("Moving file " + file.getName() + " to " + param_str + " failed");
                status = FsStatus.FORBIDDEN;
            }
        }
        finally {
            // Both the file's and, when cancelled above, the target's network IO resume whatever
            // the outcome.
            SyncManager.getInstance().resumeNetworkIO(file);
            if (stopTargetNetworkIO) {
                SyncManager.getInstance().resumeNetworkIO(target);
            }

            if (mustUpload) {
                SyncManager.getInstance().forceUpload();
            }
        }

        return status;
    }

    // OP = CREATE_DIR
    public static FsStatus createDirectory(String drivername, RemoteFile file, Map<String, Object> map, String fpath) {
        // Creates a directory at fpath, reusing an existing directory record or resolving a new
        // one. A file of the same name gives FORBIDDEN, as do an unresolvable path, a path inside
        // a watched folder and a failed creation; only success forces an upload.
        boolean mustUpload = false;
        // clean up the fpath
        String path = FileUtility.getCleanPath(fpath);
        String server_id = ServerSettings.getInstance().getServerIdForDriveName(drivername);
        // No record yet: resolve one for the cleaned path.
        if (file == null) {
            if (log.isDebugEnabled()) log.debug("Creating directory: " + path);
            file = RemoteFile.getByPath(server_id, path, true);
        }
        else if (!file.getIsDir()){
            // An existing non-directory at the path blocks the directory.
            log.error(String.format("Error: Cannot create directory Dir: %s, file exists", file.getName()));
            return FsStatus.FORBIDDEN;
        }
        else {
            // An existing directory record is recreated with its remote id set to -1.
            file.setRemoteId(-1L);
        }

        // Still null means the path could not be resolved; hasBadPath tells the user when its name
        // has unsupported characters.
        if (file == null) {
            hasBadPath(path);
            log.error("Error: Cannot create directory: " + path);
            return FsStatus.FORBIDDEN;
        }

        // Inside a watched folder the user is told to create the directory there instead, with a
        // callback that reveals the parent.
        if (file.isWatchedChild() && !file.shouldIgnore()) {
            NotificationManager.notifyUser(i18n.tr("Cannot create file"),
                    i18n.tr("Please create {0} directly from the linked folder. Click here to go there.",file.getName()),
                    new RevealFileCallback(file.getParentFile()));
            return FsStatus.FORBIDDEN;
        }

        // acquire file lock so that there doesn't have any other operations to this file
        FileLock fileLock = new FileLock(file);
        try {
            // Only records already in the database get their IO cancelled and the lock acquired,
            // and they are reloaded under the lock.
            if (file.existsInDB()) {
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();

                // always reload the file from the db, in case something changed in the meantime
                file = file.reload();
                // If the reload finds nothing, the path is resolved afresh.
                if (file == null) {
                    file = RemoteFile.getByPath(server_id, path, true);
                }
            }

            file.setIsDir(true);

            // file.save() should be called after this call
            if (file.createNewFileOrDir()) {
                // The record is saved only after createNewFileOrDir succeeds, as the comment above
                // requires.
                file.save();
                log.info(String.format("Created directory: %s", file.getName()));
                mustUpload = true;
                return FsStatus.SUCCESS;
            }

            return FsStatus.FORBIDDEN;
        } catch (IOException e) {
            // An IOException from creation or saving reports FORBIDDEN, like a refused creation.
            return FsStatus.FORBIDDEN;
        } finally {
            SyncManager.getInstance().resumeNetworkIO(file);
            fileLock.release();
            // The upload runs after IO has been resumed and the lock released.
            if (mustUpload) {
                SyncManager.getInstance().forceUpload();
            }
        }
    }

    // OP = CREATE_FILE
    public static FsStatus createFile(String drivername, RemoteFile file, Map<String, Object> map, String fpath) {
        // clean up the fpath
        String path = FileUtility.getCleanPath(fpath);
        // Creates a regular file at fpath and returns a read-write handle for it in "handle". A
        // directory of the same name or an unresolvable path gives FORBIDDEN; no upload happens
        // here because the handle starts marked as changed and CLOSE uploads it.
        String server_id = ServerSettings.getInstance().getServerIdForDriveName(drivername);
        if (file == null)
            file = RemoteFile.getByPath(server_id, path, true);
        else {
            // A directory at the path blocks the file; an existing file record is reused.
            if (file.getIsDir()) {
                log.error(String.format("Error: Cannot create file. File: %s, directory with same name exists", file.getName()));
                return FsStatus.FORBIDDEN;
            }
        }

        // hasBadPath only notifies the user; the result is FORBIDDEN either way.
        if (file == null) {
            hasBadPath(path);
            log.error("Error: Cannot create file.File: " + fpath);
            return FsStatus.FORBIDDEN;
        }

        // acquire file lock so that there doesn't have any other operations to this file
        FileLock fileLock = new FileLock(file);
        try {
            // Records already in the database are reloaded under the lock with their network IO
            // cancelled; new ones skip both.
            if (file.existsInDB()) {
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();

                // always reload the file from the db, in case something changed in the meantime
                file = file.reload();
                // If the reload finds nothing, the path is resolved afresh.
                if (file == null) {
                    file = RemoteFile.getByPath(server_id, path, true);
                }
            }

            file.setIsDir(false);

            // A file that is a valid link and has a parent is marked with the link-file attribute
            // before it is saved.
            if (file.getParentFile() != null && NativeHelper.isValidLnk(file)) {
                file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_LNK_FILE.toString(), true);
            }

            // file.save() should be called after this call
            if (file.createNewFileOrDir()) {
                file.save();
            }
            else {
                // A refused creation leaves no handle, so no CLOSE will follow.
                return FsStatus.FORBIDDEN;
            }

            // Cancelled again here because the first cancel ran only for existing records; the
            // finally below resumes it when this method returns, and WriteFileData cancels it
            // again for each write.
            SyncManager.getInstance().cancelNetworkIO(file);

            file.updateAncestorDeflatedCount(false);

            // Always read-write, whatever the platform, since the creator expects to write.
            StreamingRandomAccessFile raf = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, "rw");
            String handle = raf.getHandle();
            // Marked changed so CLOSE saves the file and forces an upload even if nothing is
            // written, which sends an empty file.
            raf.setIsContentChanged(true);
            fileCacheByHandle.put(handle, raf);
            incrementOpenFileCount(file);

            // As with open, the caller owns this handle and must close it to drop the openFiles
            // count added above.
            map.put("handle", handle);
            if (log.isInfoEnabled()) log.info("Created new file : " + file.getName() + "(" + file.getId() + ")");
            return FsStatus.SUCCESS;
        } catch (IOException e) {
            log.error("Error creating file", e);
            return FsStatus.FORBIDDEN;
        } finally {
            // Here the lock is released before network IO resumes, the reverse of createDirectory
            // and symlink.
            fileLock.release();
            SyncManager.getInstance().resumeNetworkIO(file);
        }

        //upload will happen in the close op.
    }

    /**
     * Creates a non-directory record at fpath and stores ftarget in its "symlink" extended
     * attribute, which ReadLink returns later. On failure "error" holds a text message rather than
     * an errno ordinal, so FSCallback adds none.
     */
    public static FsStatus symlink(String drivername, RemoteFile file, Map<String, Object> map, String fpath, String ftarget) {
        // clean up the fpath
        String path = FileUtility.getCleanPath(fpath);
        String server_id = ServerSettings.getInstance().getServerIdForDriveName(drivername);
        boolean success = false;
        // An existing non-directory record at the path is reused; a directory blocks the link with
        // FORBIDDEN.
        if (file == null) {
            if (log.isDebugEnabled()) log.debug("Creating symlink: " + path);
            file = RemoteFile.getByPath(server_id, path, true);
        } else if (file.getIsDir()) {
            log.error(String.format("Error: Cannot create symlink: %s, file exists", file.getName()));
            return FsStatus.FORBIDDEN;
        }

        // hasBadPath only notifies the user; the result is FORBIDDEN either way.
        if (file == null) {
            hasBadPath(path);
            log.error("Error: Cannot create symlink: " + path);
            return FsStatus.FORBIDDEN;
        }

        // acquire file lock so that there doesn't have any other operations to this file
        FileLock fileLock = new FileLock(file);
        try {
            // Existing records are reloaded under the lock with network IO cancelled; new ones
            // skip both.
            if (file.existsInDB()) {
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();

                // always reload the file from the db, in case something changed in the meantime
                file = file.reload();
                if (file == null) {
                    file = RemoteFile.getByPath(server_id, path, true);
                }
            }

            file.setIsDir(false);

            // file.save() should be called after this call
            if (file.createNewFileOrDir()) {
                // The target is stored before save so both are persisted together.
                file.setExtendedAttribute(FsExtAttributesToSync.SYMLINK.toString(), ftarget);
                file.save();

                log.info(String.format("Created symlink: %s", file.getName()));
                success = true;
                return FsStatus.SUCCESS;
            }

            map.put("error", "Cannot create symlink");
            return FsStatus.FORBIDDEN;
        } catch (IOException e) {
            map.put("error", "Couldn't create symlink");
            return FsStatus.FORBIDDEN;
        } finally {
            SyncManager.getInstance().resumeNetworkIO(file);
            fileLock.release();
            // Only a successful creation forces an upload, after IO resumes and the lock is
            // released.
            if (success) {
                SyncManager.getInstance().forceUpload();
            }
        }
    }

    // OP = LIST
    public static FsStatus list(String drivername, RemoteFile file, Map<String, Object> map) {
        // Lists the names under "children". A missing record returns SUCCESS without that key, a
        // non-directory returns FORBIDDEN, and a still-loading empty folder lists the "Loading..."
        // placeholder.
        if (file == null) {
            return FsStatus.SUCCESS;
        }

        if (!file.getIsDir()) {
            return FsStatus.FORBIDDEN;
        }

        boolean isLoading = false;
        // Only server-backed folders outside watched folders and not ignored are refreshed;
        // updateWhenDirty reports whether the folder is still loading.
        if (file.hasServerId() && !file.isWatchedChild() && !file.shouldIgnoreRecursive()) {
            // When called back, the OS is asked through NativeHelper.refreshFile to refresh this
            // folder.
            isLoading = file.updateWhenDirty(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // let the OS know the directory changed
                    NativeHelper.refreshFile(file);
                }
            });
        }

        // A null child list returns SUCCESS without a "children" key.
        List<RemoteFile> children = file.getChildren();
        if (children == null) {
            return FsStatus.SUCCESS;
        }

        // On Windows only, we don't query for "." and ".." on the root.
        boolean queryForDots = Platform.isWindows() && !file.isRoot();

        // Capacity for a non-root Windows folder with three children is 5, making room for "." and
        // "..".
        int listSize = children.size();
        if (queryForDots) {
            listSize += 2; // "." and ".."
        }
        List<String> listing = new ArrayList<String>(listSize);
        for (RemoteFile child : children) {
            // Children that belong to another drive are left out of this drive's listing.
            if (drivername.equals(child.getDriveName())) {
                // On Windows, watched folders are skipped and full remote paths are listed;
                // elsewhere bare names are listed and names starting with "._" are hidden.
                if (Platform.isWindows()) {
                    if (child.isActualWatchedFolder()) {
                        continue;
                    }

                    //on windows, we return the remote path
                    listing.add(child.getRemotePath());
                } else {
                    if (!child.getName().startsWith("._"))
                        listing.add(child.getName());
                }
            }
        }

        // The placeholder is matched by name in FSCallback and answered by getSpecialAttributes,
        // so queries on it do not fail.
        if (isLoading && listing.isEmpty()) {
            // if we are still loading this folder and we don't have any children,
            // push in a loading file so that when the client queries the icon or other
            // attributuesm we won't return error
            listing.add("Loading...");
        }

        // Dots go after every child and after the placeholder.
        if (queryForDots) {
            listing.add(".");
            listing.add("..");
        }
        // A listing of a folder that is neither temporary nor ignored also triggers a sync.
        map.put("children", listing);

        // if the list op is triggered by the user, we do an immediate sync
        // so as to accelerate user actions
        if (!file.isTemp() && !file.shouldIgnore()) {
            SyncManager.getInstance().periodicForceSync();
        }
        return FsStatus.SUCCESS;
    }

    // OP = GET_ATTR
    public static FsStatus getAttributes(RemoteFile file, Map<String, Object> map, String path, String new_name) {
        // Fills type, size, times, writability and name for a file. A missing record gets ENOENT
        // and NOT_FOUND; a failed commit of pending writes still returns SUCCESS with attributes
        // and EIO in "error".
        FsException.ErrorCode errorCode = null;
        if (file == null) {
            map.put("error", FsException.ErrorCode.ENOENT.ordinal());
            return FsStatus.NOT_FOUND;
        }

        try {
            // Open writers are committed first so the size and times reported include unwritten
            // data; the record is reloaded only when something was actually committed.
            if (commitPendingChanges(file, false)){
                // if we did commit any change, we just need to reload the file, otherwise
                // the cached file could contain the old stale attributes
                file = file.reload();
            }
        }
        catch (IOException e) {
            log.error("error while commiting writers for file " + file.getName(), e);
            errorCode = FsException.ErrorCode.EIO;
        }

        if (Platform.isLeopardOrGreater()) {
            // log when the queried name differs from the file name
            String tempName = new File(path).getName();
            if (!tempName.equals(file.getName()) && !file.isRoot()) {
                log.info("Temp file is " + tempName + " and file name is " + file.getName());
            }
        }

        Constants.FileType type = Constants.FileType.FILE;
        // Symlinks are reported only off Windows and not for a watched folder of another machine;
        // otherwise a directory is reported as DIRECTORY and anything else as FILE.
        boolean isSymlink = file.getIsSymlink() && !file.isWatchedFolderOfAnotherMachine() && !Platform.isWindows();
        if (isSymlink) {
            type = Constants.FileType.SYMLINK;
        } else if (file.getIsDir()) {
            type = Constants.FileType.DIRECTORY;
        }
        map.put("type", type.ordinal());

        // 0 means unset: with a local time of 0 and a server time of 5000, 5000 is reported, and a
        // creation time of 0 then also reports 5000.
        long modifiedTime = file.getLocalLastModified();
        if (modifiedTime == 0)
            modifiedTime = file.getServerLastModified();

        long creationTime = file.getCreationTime();
        if (creationTime == 0)
            creationTime = modifiedTime;

        // Directories carry no "size" key.
        if (!file.getIsDir())
            map.put("size", file.getLatestSize());

        // Here times are converted to Windows time and a "cached" flag tells whether the content
        // is local.
        if (Platform.isWindows()) {
            // Windows uses 100 nanosecond intervals since 1/1/1601
            map.put("last_modified", FileUtility.unixTimeToWindowsTime(modifiedTime));
            map.put("creation_time", FileUtility.unixTimeToWindowsTime(creationTime));
            map.put("last_accessed", FileUtility.unixTimeToWindowsTime(file.getLastAccessed()));
            // A file counts as cached when it is not deflated.
            map.put("cached", new Boolean(!file.isDeflated()));
        } else {
            // nudge the directory's modified time so the listing gets refreshed
            if (!Platform.isSnowLeopardOrGreater()
                    && file.hasServerId()
                    && file.getIsDir()
                    && !file.isLocalServerRoot()
                    && file.forceLSRefresh()) {
                // The nudge keeps flipping parity: 10000 becomes 11001, and 11001 becomes 10000
                // the next time, so each forced refresh reports a different time.
                if (modifiedTime % 2 == 0) {
                    modifiedTime += 1001;
                } else {
                    modifiedTime -= 1001;
                    Math.max(modifiedTime, 0);
                }
                // The nudged time is saved, so the next call starts from it.
                file.setLocalLastModified(modifiedTime);
                file.save();
            }
            map.put("last_modified", modifiedTime);
            map.put("creation_time", creationTime);
            map.put("last_accessed", file.getLastAccessed());
        }

        // A name passed in, as getSpecialAttributes does, overrides the record's name.
        map.put("writable", file.getIsWritable());
        // on name change, reflect new name immediately
        map.put("name", new_name != null ? new_name : file.getName());

        // if the getAttr op is triggered by the user, we do an immediate sync
        // so as to accelerate user actions
        if (!file.isTemp() && !file.shouldIgnore() && !MiscSettings.getInNullMode()) {
            SyncManager.getInstance().periodicForceSync();
        }

        // errorCode is set only by a failed commit above; the status remains SUCCESS.
        if (errorCode != null)
            map.put("error", errorCode.ordinal());
        return FsStatus.SUCCESS;
    }

    /**
     * Sets the local modified and creation times from "last_modified" and "creation_time" when
     * present and saves the file. A null map returns FORBIDDEN; a map without either key still
     * saves and returns SUCCESS.
     */
    public static FsStatus setAttributes(RemoteFile file, Map<String, Object> map) {
        if (map == null) {
            return FsStatus.FORBIDDEN;
        }

        // Any platform other than macOS and Linux takes the Windows branch.
        if (Platform.isMacOS() || Platform.isLinux()) {
            // On macOS and Linux the times arrive as Unix milliseconds, as getAttributes reports
            // them. On Windows they arrive in Windows time and are converted. Both values must be
            // Longs.
            if (map.containsKey("last_modified"))
                file.setLocalLastModified((Long) map.get("last_modified"));
            if (map.containsKey("creation_time"))
                file.setCreationTime((Long) map.get("creation_time"));
        } else {
            // Windows uses 100 nanosecond intervals since 1/1/1601
            if (map.containsKey("last_modified"))
                file.setLocalLastModified(FileUtility.windowsTimeToUnixTime((Long) map.get("last_modified")));
            if (map.containsKey("creation_time"))
                file.setCreationTime(FileUtility.windowsTimeToUnixTime((Long) map.get("creation_time")));
        }
        if (log.isDebugEnabled()) log.debug("Set attributes of " + file.getName() + " to :" + map.toString());
        // Saved even when no time was changed.
        file.save();
        return FsStatus.SUCCESS;
    }

    // OP = SET_EOF
    public static FsStatus setEOF(RemoteFile file, Map<String, Object> map) {
        // Resizes a file to the Long "size" in the map, through the open stream named by "handle"
        // or through a temporary read-write stream when no handle is given. An unknown handle
        // returns NOT_FOUND; success forces an upload.
        FsStatus status = FsStatus.SUCCESS;
        if (map == null)
            return FsStatus.FORBIDDEN;

        String handle = (String)map.get("handle");
        StreamingRandomAccessFile raf = null;

        // A handle present but no longer open yields a null stream and NOT_FOUND.
        if (handle != null) { // setting eof on an already open file
            raf = fileCacheByHandle.get(handle);
        } else { // internal resize request
            // Opened only for this call and closed in the finally below.
            raf = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, "rw");
        }

        if (raf == null)
            return FsStatus.NOT_FOUND;

        try {
            // Cancelled here and resumed in the finally, so commitPendingChanges is told to skip
            // its own cancel; otherwise its own finally would resume IO before the resize.
            SyncManager.getInstance().cancelNetworkIO(raf.getRemoteFile());
            commitPendingChanges(raf.getRemoteFile(), true);

            // Pending writes of all handles are committed before the size changes.
            raf.setSize((Long)map.get("size"));
        }catch (IOException e) {
            if (log.isErrorEnabled()) log.error("couldn't set eof because", e);
            status = FsStatus.INTERNAL_ERROR;
        } finally {
            // Only the temporary stream is closed; a caller's handle stays open until CLOSE.
            if (handle == null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    log.error("Can't close new SRAF", e);
                    status = FsStatus.INTERNAL_ERROR;
                }
            }
            // Resumes for the stream's file on every exit after the stream was found.
            SyncManager.getInstance().resumeNetworkIO(raf.getRemoteFile());
        }

        // A failed resize or a failed close of the temporary stream forces no upload.
        if (status == FsStatus.SUCCESS) {
            SyncManager.getInstance().forceUpload(true);
        }

        return status;
    }

    /**
     * Lists the file's extended attribute names with the prefix stripped; a file without
     * attributes gets an empty list.
     */
    public static FsStatus listExtAttr(RemoteFile file, Map<String, Object> map) {
        if (file == null) {
            return FsStatus.NOT_FOUND;
        }

        NativeExtAttrs xattrs = NativeExtAttrs.getByFileId(file.getId());
        // Only keys starting with the prefix are returned, so a key "fs.color" is listed as
        // "color".
        List<String> attrs = (xattrs == null) ? new ArrayList<String>() : xattrs.getKeys(XATTR_PREFIX);

        List<String> finalAttrs = new ArrayList<String>();
        // Stripping assumes each returned key starts with the prefix, which getKeys is asked to
        // ensure.
        int prefixLength = XATTR_PREFIX.length();
        for (String attr: attrs) {
            finalAttrs.add(attr.substring(prefixLength));
        }

        map.put("attrs", finalAttrs);
        return FsStatus.SUCCESS;
    }

    /**
     * Returns in "value" a slice of the stored bytes for "key", starting at "position" and at most
     * "size" long. A missing attribute or one that is not a byte array returns SUCCESS without
     * "value".
     */
    public static FsStatus getExtAttr(RemoteFile file, Map<String, Object> map, Map<String, Object> outputMap) {
        if (file == null) {
            return FsStatus.NOT_FOUND;
        }

        NativeExtAttrs xattrs = NativeExtAttrs.getByFileId(file.getId());
        Object value = (xattrs == null) ? null : xattrs.getAttribute(XATTR_PREFIX + map.get("key"));

        // return the bytes starting at position, up to size
        if (value != null && value instanceof byte[]) {
            ByteArrayInputStream in = new ByteArrayInputStream((byte[])value);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Position defaults to 0 when absent.
            long position = APIHelper.getLongValue(map, "position", 0L);
            Long size = (Long)map.get("size");

            // ByteArrayInputStream.skip stops at the end, so a position past the last byte yields
            // an empty result.
            in.skip(position);

            byte[] result = null;
            try {
                // With a 10-byte value, position 4 and size 3 return bytes 4 to 6.
                StreamUtil.copyStream(in, out, size);
                result = out.toByteArray();
                out.close();
                in.close();
            } catch (IOException e) {
                log.error("Could not copy stream", e);
                return FsStatus.INTERNAL_ERROR;
            }
            // Only reached for byte array values, so other stored types are never returned.
            outputMap.put("value", result);
        }

        return FsStatus.SUCCESS;
    }

    /**
     * Stores bytes under the prefixed key, merging them into the existing value at "position". A
     * null key returns NOT_FOUND; a null value is stored without merging.
     */
    public static FsStatus setExtAttr(RemoteFile file, Map<String, Object> map, Map<String, Object> outputMap) {
        if (file == null) {
            return FsStatus.NOT_FOUND;
        }

        String key = (String)map.get("key");
        String keyToStore = XATTR_PREFIX + key;
        Object value = map.get("value");

        // keyToStore was built before this check, but it is not used when the key is null.
        if (key == null)
            return FsStatus.NOT_FOUND;

        // position is the offset in the existing value where the new bytes start
        long position = APIHelper.getLongValue(map, "position", 0L);

        // The record is looked up once and created below only if needed.
        NativeExtAttrs nativeExtAttrs = NativeExtAttrs.getByFileId(file.getId());

        // merge the new bytes into the existing value at position
        if (value != null) {
            log.info("Setting xattr on " + file.getName() + ", " + map.toString());

            ByteArrayInputStream changeBuf = new ByteArrayInputStream((byte[])value);
            ByteArrayOutputStream destBuf = new ByteArrayOutputStream();

            // Only a byte array value can be merged; any other stored value is treated as absent.
            Object existValue = (nativeExtAttrs == null) ? null : nativeExtAttrs.getAttribute(keyToStore);
            ByteArrayInputStream existBuf = null;
            if (existValue != null && existValue instanceof byte[]) {
                existBuf = new ByteArrayInputStream((byte[])existValue);
            }

            // A position beyond the existing data fails: 3 existing bytes with position 5 give
            // INTERNAL_ERROR.
            if (position > 0 && (existBuf == null || existBuf.available() < position)) {
                log.error("Could not write xattr " + keyToStore + ", not enough existing data is present");
                return FsStatus.INTERNAL_ERROR;
            }

            try {
                // copy the bytes up until position
                if (position > 0) {
                    // Keeps the existing bytes before position; with existing "ABCDEFGH" and
                    // position 2 this copies "AB".
                    StreamUtil.copyStream(existBuf, destBuf, Long.valueOf(position));
                }

                // copy the new set of bytes
                long bytesCopied = StreamUtil.copyStream(changeBuf, destBuf);

                // move the exist stream forward as well
                if (existBuf != null) {
                    // Skips as many old bytes as were written, so new "xy" at position 2 yields
                    // "ABxyEFGH"; written at position 0 it yields "xyCDEFGH", keeping the old
                    // tail.
                    existBuf.skip(bytesCopied);

                    // copy the remaining if-any
                    StreamUtil.copyStream(existBuf, destBuf);
                }

                // The merged bytes replace the incoming value and are what gets stored.
                value = destBuf.toByteArray();

                changeBuf.close();
                destBuf.close();

                if (existBuf != null) {
                    existBuf.close();
                }
            } catch (IOException e) {
                log.error("error setting extended attribute", e);
                return FsStatus.INTERNAL_ERROR;
            }
        }

        // A missing record is created only when something is actually stored.
        if (nativeExtAttrs == null) {
            nativeExtAttrs = NativeExtAttrs.findOrCreate(file.getId());
        }

        // Saved straight away, with no upload forced.
        nativeExtAttrs.setAttribute(keyToStore, value);
        nativeExtAttrs.save();

        return FsStatus.SUCCESS;
    }

    /**
     * Reports in "is_empty" whether the record has no children; a null child list counts as empty,
     * and hidden "._" children count as children here.
     */
    public static FsStatus getIsEmpty(RemoteFile file, Map<String, Object> map) {
        if (file == null) {
            return FsStatus.NOT_FOUND;
        }

        List<RemoteFile> children = file.getChildren();
        boolean isEmpty = children == null || children.size() == 0;
        map.put("is_empty", isEmpty);
        return FsStatus.SUCCESS;
    }

    /**
     * Supplies the file's real path and, when applicable, a volume icon for the root or a state
     * icon for other files. A missing record returns SUCCESS with no keys at all.
     */
    public static FsStatus getIcon(RemoteFile file, Map<String, Object> map) {
        if (file == null)
            return FsStatus.SUCCESS;

        // Setting the realPath.
        map.put("realPath", file.getPath());
        // The root gets only a volume icon: its server's icon, or a bundled one when no
        // LocalServerInfo exists.
        if (file.isRoot()) { // if requesting for root icon
            LocalServerInfo lsi = ServerSettings.getInstance().getLocalServerInfoById(file.getServerId());
            File volumeIcon = null;
            if (lsi == null) {
                volumeIcon = ResourceHelper.findResource("drive/zumodrive.icns");
            } else {
                volumeIcon = lsi.getIcon();
            }

            // A missing icon file leaves "volumeIcon" out.
            if (volumeIcon != null) {
                map.put("volumeIcon", volumeIcon.getAbsolutePath());
            }

            return FsStatus.SUCCESS;
        }

        //
        // Do not display any state icons for the first seconds
        // after the file was created.
        //
        if (System.currentTimeMillis() < file.getCreationTime() + FOLDER_ICON_TIME_DELAY) {
            // A file created 9999 ms ago returns only "realPath"; after 10000 ms it can get a
            // state icon.
            return FsStatus.SUCCESS;
        }

        // base on the status of file to generate the corresponding
        // icon path

        String iconName = null;
        // Indices 2 and 3 share the shared icon; any index outside 0 to 5 leaves no icon.
        switch (file.getIconIndex()) {
            case 0: {
                iconName = "download.icns";
                break;
            }
            case 1: {
                iconName = "upload.icns";
                break;
            }
            case 2:
            case 3: {
                iconName = "shared.icns";
                break;
            }
            case 4: {
                iconName = "deflated.icns";
                break;
            }
            case 5: {
                iconName = "fw.icns";
                break;
            }
        }

        // The icon keys are set only when the resource is found, and "isDir" comes with them.
        if (iconName != null) {
            File iconFile = ResourceHelper.findResource(iconName);
            if (iconFile != null) {
                map.put("iconFile", iconFile.getAbsolutePath());
                map.put("isDir", file.getIsDir());
            }
        }

        return FsStatus.SUCCESS;
    }

    /**
     * Triggers a sync and always answers SUCCESS.
     */
    public static FsStatus forceSync() {
        SyncManager.getInstance().periodicForceSync();
        return FsStatus.SUCCESS;
    }

    /**
     * Drops the first open handle found for the file, closes it through releaseHandle and removes
     * the file's open count whatever it was. Other handles of the same file, if any, stay in
     * fileCacheByHandle.
     */
    public static void invalidateCache(RemoteFile file) {
        String handle = null;
        StreamingRandomAccessFile raf = null;
        // Iterating a synchronized map needs its lock; the stream is closed only after the lock is
        // released.
        synchronized (fileCacheByHandle) {
            for (String cachedHandle : fileCacheByHandle.keySet()) {
                if (fileCacheByHandle.get(cachedHandle).getRemoteFile().equals(file)) {
                    handle = cachedHandle;
                    break;
                }
            }

            if (handle != null)
                raf = fileCacheByHandle.remove(handle);
        }
        if (raf != null)
            releaseHandle(raf);
        removeOpenedFile(file, true);
    }

    /**
     * Removes the stream from the file's writers, closes it and resumes network IO for the file
     * once no writer remains. A close error is only logged.
     */
    private static void releaseHandle(StreamingRandomAccessFile raf) {
        RemoteFile file = raf.getRemoteFile();
        synchronized (writersByFile) {
            List<StreamingRandomAccessFile> writers = writersByFile.get(file);
            if (writers != null) {
                writers.remove(raf);
                if (writers.size() == 0)
                    writersByFile.remove(file);
            }
        }
        try {
            raf.close();
        } catch (IOException e) {
            log.error("Error closing handle for: " + file, e);
        } finally {
            if (!writersByFile.containsKey(file)) {
                SyncManager.getInstance().resumeNetworkIO(file);
            }
        }
    }

    /**
     * Invalidates cached reads on every open handle of the file, under the map lock needed for
     * iteration.
     */
    public static void refreshCachedReads(RemoteFile file) {
        synchronized (fileCacheByHandle) {
            for (StreamingRandomAccessFile raf: fileCacheByHandle.values()) {
                if (raf.getRemoteFile().equals(file)) {
                    raf.invalidateCachedRead();
                }
            }
        }
    }

    /**
     * True while at least one handle counted by open or createFile is not yet closed or
     * invalidated.
     */
    public static boolean isFileOpen(RemoteFile file){
        return openFiles.containsKey(file);
    }

    /**
     * Registered detectors are called by tryTouchList on each successful read.
     */
    public static void addActivityDetector(ActivityDetector ad) {
        ads.add(ad);
    }

    public static void removeActivityDetector(ActivityDetector ad) {
        ads.remove(ad);
    }

    /**
     * Tests only the last name of the path, and the whole name must match the invalid-character
     * pattern. On a match the user is told which characters are not supported; callers here ignore
     * the returned flag.
     */
    public static boolean hasBadPath(String path) {
        File f = new File(path);
        Matcher m = NativeHelper.getInvalidCharsRegex().matcher(f.getName());
        boolean badPath = m.matches();
        if (badPath) {
            NotificationManager.notifyUser(i18n.tr("Cannot create file"), i18n.tr("{0} contains characters that are not supported in {1}: {2}", f,  GeneralConfig.getBrandName(), RemoteFile.getInvalidCharsString()));
        }
        return badPath;

    }

    /**
     * Commits pending writes before a move on Linux only; skipCancel is true because move has
     * already cancelled the file's IO. A commit error is logged and the move goes on.
     */
    private static void safeCommitForMove(RemoteFile file) {
        try {
            // on linux, commit any pending writes on this file before it moves
            if (Platform.isLinux()) {
                commitPendingChanges(file, true);
            }
        }
        catch (IOException e) {
            log.error("Error pushing out changes for: " + file, e);
        }
    }

    /**
     * Puts the numeric code under "status", so NOT_FOUND gives 404, and returns the same map.
     */
    private static Map<String, Object> addStatus(Map<String, Object> map, FsStatus status) {
        map.put("status", status.getStatus());
        return map;
    }

    /**
     * Commits every handle of the file that has pending changes and returns true if any commit
     * did. Unless skipCancel is set, network IO is cancelled before committing and resumed in the
     * finally, even if a commit throws.
     */
    private static boolean commitPendingChanges(RemoteFile file, boolean skipCancel) throws IOException {
        // Read outside the writersByFile lock; the list itself is locked while iterating.
        List<StreamingRandomAccessFile> fileWriters = writersByFile.get(file);
        boolean committedChanges = false;
        boolean cancelled = false;
        try {
            if (fileWriters != null) {
                synchronized (fileWriters) {
                    for (StreamingRandomAccessFile writer: fileWriters) {
                        if (writer.getHasPendingChanges()) {
                            // cancel the network io if we have any pending changes
                            if (!skipCancel) {
                                cancelled = true;
                                SyncManager.getInstance().cancelNetworkIO(file);
                            }
                            // |= does not short-circuit, so every pending writer is committed even
                            // after one has returned true.
                            committedChanges |= writer.commit();
                        }
                    }
                }
            }
        }
        finally {
            if (cancelled)
                SyncManager.getInstance().resumeNetworkIO(file);
        }
        return committedChanges;
    }

    /**
     * The read and update happen under the map lock, so two concurrent opens count 1 then 2.
     */
    private static void incrementOpenFileCount(RemoteFile file) {
        synchronized(openFiles) {
            Integer count = openFiles.get(file);
            if (count == null)
                count = new Integer(1);
            else
                count = count + 1;

            openFiles.put(file, count);
        }
    }

    /**
     * Normal close path: removes one count.
     */
    private static void removeOpenedFile(RemoteFile file) {
        removeOpenedFile(file, false);
    }

    /**
     * A count of 3 becomes 2; a count of 1 drops the entry; force drops it at any count; an absent
     * file is left alone.
     */
    private static void removeOpenedFile(RemoteFile file, boolean force) {
        synchronized(openFiles) {
            Integer count = openFiles.get(file);
            if (count != null) {
                count = count - 1;

                if (count > 0 && !force) {
                    openFiles.put(file, count);
                } else {
                    openFiles.remove(file);
                }
            }
        }
    }

    /**
     * Called after each successful read so every registered detector can mark the parent folder as
     * active.
     */
    private static void tryTouchList(RemoteFile file) {
        // mark the parent folder as active
        for (ActivityDetector manager : ads)
            manager.tryTouchList(file);
    }

    /**
     * Answers GET_ATTR for "." and ".." and for the "Loading..." placeholder. Called from
     * FSCallback, childName holds the request path and path holds the GET_ATTR string parameter.
     * The placeholder gets synthetic attributes; any other name is resolved through path and
     * passed to getAttributes, which returns NOT_FOUND with ENOENT when nothing resolves.
     */
    private static FsStatus getSpecialAttributes(String drivername, String childName, String path, Map<String, Object> map) {
        if ("Loading...".equals(new File(childName).getName())) {
            // All three times are now, in Windows time on Windows and in Unix milliseconds
            // elsewhere.
            long now = System.currentTimeMillis();
            if (Platform.isWindows()) {
                now = FileUtility.unixTimeToWindowsTime(now);
            }

            // The placeholder looks like an empty, cached, read-only file.
            map.put("type", Constants.FileType.FILE.ordinal());
            map.put("size", 0);
            map.put("last_modified", now);
            map.put("creation_time", now);
            map.put("last_accessed", now);
            map.put("cached", Boolean.TRUE);
            map.put("writable", Boolean.FALSE);
            // The name is the whole childName string as given.
            map.put("name", childName);
            return FsStatus.SUCCESS;
        } else {
            // Between list/getAttr calls, we can have conflict/child rename events that rename
            // a child or the current file/folder. That means that the path might no longer
            // exist, so don't fail the getAttributes.
            RemoteFile file = RemoteFile.getByPath(ServerSettings.getInstance().getServerIdForDriveName(drivername), FileUtility.getCleanPath(path));
            // ".." may not exist on a watched folder
            if ("..".equals(childName) && file != null) {
                file = file.getParentFile();
            }
            return getAttributes(file, map, path, childName);
        }
    }
}
