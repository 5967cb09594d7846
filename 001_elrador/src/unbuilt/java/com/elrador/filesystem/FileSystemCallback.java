/*
 * Routes filesystem callbacks onto RemoteFile entries and returns each answer as a map holding a
 * numeric "status" and, on failure, an optional "error" ordinal. FSCallback turns an integer
 * opcode into an OP and calls one static handler per operation, while WriteFileData, ReadFileData
 * and ReadLink are called directly. Handles returned by open and createFile key the shared
 * fileCacheByHandle map, and later reads, writes, setEOF and close look them up there.
 * writersByFile records which handles have written to a file, so that reads, attribute queries and
 * truncation commit pending writes first, and close resumes network IO only once no writer is
 * left. openFiles counts opens per file, and mutating handlers cancel network IO for the file
 * before the change and resume it in a finally block.
 */
package com.elrador.filesystem;

import com.elrador.analytics.ActivityLogger;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FsException.ErrorCode;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ConnectionHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;
import com.elrador.util.FSLogger;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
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
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class FileSystemCallback {

	/**
	 * Translator for the user notifications raised by the handlers, loaded from the
	 * com.elrador.i18n.Messages bundle.
	 */
	protected static I18n i18n = I18nFactory.getI18n(
			FileSystemCallback.class, "com.elrador.i18n.Messages");
	
	/**
	 * Prefix added to caller-supplied extended attribute keys: getExtAttr and setExtAttr prepend
	 * it, and listExtAttr asks for keys under it and strips it, so the "symlink" key written by
	 * symlink is stored without it.
	 */
	public static final String XATTR_PREFIX = "fs.";
	
	/**
	 * The constant ordinals are the integer opcodes that FSCallback receives, so reordering or
	 * inserting constants changes which handler a given number reaches.
	 */
	public static enum OP {
		GET_SIZES, OPEN, CREATE_FILE, CREATE_DIR, DELETE_FILE, MOVE, CLOSE,
		CAN_DELETE_FILE, FORCE_SYNC, LIST, GET_ATTR, SET_ATTR, SET_EOF, LIST_XATTR,
		GET_XATTR, SET_XATTR, GET_ICON, GET_IS_EMPTY, WRITE_FILE_DATA,
		READ_FILE_DATA, SYMLINK;
		
		/**
		 * Linear scan by ordinal: 4 gives DELETE_FILE, while -1 or any value of 21 or more gives
		 * null, which FSCallback's switch then fails on.
		 */
		public static OP getOP(int param) {
			for (OP op : OP.values()) {
				if (op.ordinal() == param) {
					return op;
				}
			}
			return null;
		}
		
	}
	
	public static enum FsExtAttributes {
		SYMLINK, NONE;
		
		@Override public String toString() { 
			return this.name().toLowerCase(Locale.ENGLISH); 
		}
	}
	
	/**
	 * HTTP-style codes that addStatus stores under "status" as the plain int from getStatus, for
	 * example 403 for FORBIDDEN.
	 */
	public static enum FsStatus {
		NONE(0),
		SUCCESS(200),
		FORBIDDEN(403),
		NOT_FOUND(404),
		INTERNAL_ERROR(500);
		
		int status;
		FsStatus(int status){
			this.status = status;
		}
		
		public int getStatus() { return status; }
	}
	
	/**
	 * Values of the mode string passed to open, parsed with Integer.parseInt: 0 reads, 1 writes
	 * and 2 does both; open treats both 1 and 2 as write modes.
	 */
	private final static int MODE_READ = 0;
	private final static int MODE_WRITE = 1;
	private final static int MODE_READWRITE = 2;
	
	//When waiting for the download of folder contents, display default icon until FOLDER_ICON_TIME_DELAY has passed.
	private final static int FOLDER_ICON_TIME_DELAY = 10000;
	
	/**
	 * Class-wide commons-logging log; the methods that also take FSLogger.getLog() write to both.
	 */
	private static Log log = LogFactory.getLog(FileSystemCallback.class);
	
	/**
	 * Handle string to open StreamingRandomAccessFile, filled by open and createFile and emptied
	 * by close and invalidateCache. Single get and put calls are synchronized by the wrapper, but
	 * iteration in invalidateCache and refreshCachedReads locks the map itself, as a
	 * synchronizedMap needs.
	 */
	private static Map<String, StreamingRandomAccessFile> fileCacheByHandle = Collections.synchronizedMap(new HashMap<String, StreamingRandomAccessFile>());
	/**
	 * Per file, the handles that have received WriteFileData. Lists are created and emptied under
	 * a lock on this map and removed once empty, so containsKey(file) means some writing handle is
	 * still open.
	 */
	private static Map<RemoteFile, List<StreamingRandomAccessFile>> writersByFile = Collections.synchronizedMap(new HashMap<RemoteFile, List<StreamingRandomAccessFile>>());
	/**
	 * Open count per file, changed only under a lock on this map; an entry is dropped when its
	 * count reaches zero, so presence alone means the file is open.
	 */
	private static Map<RemoteFile, Integer> openFiles = Collections.synchronizedMap(new HashMap<RemoteFile, Integer>());
	/**
	 * Listeners told about every successful read through tryTouchList; they are added and removed
	 * with the two public methods.
	 */
	private static List<ActivityDetector> activityDetectors = Collections.synchronizedList(new ArrayList<ActivityDetector>());
	
	/**
	 * Writes into the cached local copy behind a handle from open or createFile. The handle is
	 * registered as a writer of its file before the write, so later reads and attribute queries
	 * commit its data first. Network IO for the file is cancelled here and stays cancelled until
	 * close or releaseHandle removes the last writer. The result holds "bytesWritten" (all
	 * requested bytes or 0), an optional "error" ordinal and "status".
	 */
	public static Map<String, Object> WriteFileData(String handle, byte[] buf,
			int bytesToWrite, long byteOffset ) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		FsStatus status = FsStatus.SUCCESS;
		ErrorCode errorCode = null;
		int bytesWritten = 0;
		FSLogger log = FSLogger.getLog();
		
		// An unknown or already closed handle gives NOT_FOUND without an "error" key and writes
		// nothing to the journal.
		StreamingRandomAccessFile srFile = fileCacheByHandle.get(handle);
		
		if (null == srFile) {
			log.error("Count not find handle for " + handle);
			return addStatus(result, FsStatus.NOT_FOUND);
		}
		
		RemoteFile remoteFile = srFile.getRemoteFile();
		
		log.journal(remoteFile, srFile.getHandle(), byteOffset, bytesToWrite, OP.WRITE_FILE_DATA, false);
		
		// Get, create and put are done under one lock so two concurrent first writes on the same
		// file cannot each install a separate list.
		synchronized (writersByFile) {
			List<StreamingRandomAccessFile> sList = writersByFile.get(remoteFile);
			if (sList == null){
				sList = Collections.synchronizedList(new ArrayList<StreamingRandomAccessFile>());
				writersByFile.put(remoteFile, sList);
			}
			
			// The same handle can write many times, but it appears once in the list so that close
			// and releaseHandle remove it with a single call.
			if (!sList.contains(srFile)){
				sList.add(srFile);
			}
		}
		
		try {
			//Write to file in cache.
			SyncManager.getInstance().cancelNetworkIO(remoteFile);
			srFile.write(buf, bytesToWrite, byteOffset);
			srFile.getRemoteFile().updateLastModified();
			// The write call gives no byte count, so a write that does not throw counts as
			// complete.
			bytesWritten = bytesToWrite;
		} catch (FsException e) {
			// FsException keeps its own error code, while IOException and any other exception are
			// reported as EIO; each branch sets bytesWritten to 0.
			FileSystemCallback.log.error("Exception caught when writing", e);
			log.error("Exception caught when writing" + e);
			status = FsStatus.INTERNAL_ERROR;
			bytesWritten = 0;
            errorCode = e.getErrorCode();
		} catch (IOException e) {
			FileSystemCallback.log.error("Exception caught when writing", e);
			log.error("Exception caught when writing", e);
			bytesWritten = 0;
			status = FsStatus.INTERNAL_ERROR;
			errorCode = ErrorCode.EIO;
		} catch (Exception e) {
			FileSystemCallback.log.error("Internal error occured while writing", e);
			log.error("Internal error occured while writing", e);
			bytesWritten = 0;
			status = FsStatus.INTERNAL_ERROR;
			errorCode = ErrorCode.EIO;
		}
		
		result.put("bytesWritten", bytesWritten);
		
		// Only a failed write reaches this, because a write that does not throw sets bytesWritten
		// equal to bytesToWrite.
		if (bytesWritten != bytesToWrite) {
			log.error("Expected to write: " + bytesToWrite + ", written: " + bytesWritten);
		}
		
		log.journal(remoteFile, OP.WRITE_FILE_DATA, status, false);
		
		// The caller receives the ErrorCode as its ordinal, so the enum's order is part of the
		// reply format.
		if (errorCode != null) {
		    result.put("error", errorCode.ordinal());
		}
		
		return addStatus(result, status);
	}
	
	/**
	 * Returns the target stored in the file's "symlink" extended attribute as "linkPath", with
	 * "bytesRead" set to its length in characters; a target of "../a.txt" gives 8. A null path,
	 * ".", ".." or a path with no entry gives NOT_FOUND.
	 */
	public static Map<String, Object> ReadLink(String path, int bufferSize) {
		FsStatus status = FsStatus.SUCCESS;
        Map<String, Object> result = new HashMap<String, Object>();
        String linkTarget = null;
        RemoteFile file = null;

        if (path == null) {
            return addStatus(result, FsStatus.NOT_FOUND);
        }
        
        final String _path = FileUtility.getCleanPath(path);

        boolean isDots = _path.equals(".") || _path.equals("..");
        if (!isDots) {
            file = RemoteFile.getByPath(_path);
        }

        if (file == null){
            log.error("Remote File doesn't exist " + _path);
            return addStatus(result, FsStatus.NOT_FOUND);
        }

        // If reading or converting the attribute throws, the exception is only logged: "linkPath"
        // is left out, "bytesRead" is 0 and status stays SUCCESS.
        try {
            linkTarget = file.getExtendedAttribute(
                    FsExtAttributes.SYMLINK.toString()).toString();
            result.put("linkPath", linkTarget);
        } catch (Exception e) {
            log.error("ReadLink Error" + e);
        }
        
        if (linkTarget == null) {
            result.put("bytesRead", 0);
        } else {
            result.put("bytesRead", linkTarget.length());
        }

		return addStatus(result, status);
	}

	/**
	 * Reads from the cached copy behind a handle at readOffset. Pending writes from every writer
	 * handle of the same file are committed first, so a reader sees data written through another
	 * handle. The result holds "bytesRead", an optional "error" ordinal and "status".
	 */
	public static Map<String, Object> ReadFileData(String handle, byte[] buf,
			int readSize, long readOffset ) {
		
        Map<String, Object> result = new HashMap<String, Object>();
		FsStatus status = FsStatus.SUCCESS;
		ErrorCode errorCode = null;
		
		FSLogger log = FSLogger.getLog();
		RemoteFile remoteFile = null;
		
		try {
			StreamingRandomAccessFile srfile = fileCacheByHandle.get(handle);
			// An unknown handle gives NOT_FOUND with no "error" key, and the final journal call is
			// skipped by this early return.
			if (null == srfile) {
				FileSystemCallback.log.error("Could not find read handle for: " + handle);
				log.error("Could not find read handle for: " + handle);
				return addStatus(result, FsStatus.NOT_FOUND);
			}
			
			int bytesRead = 0;
			remoteFile = srfile.getRemoteFile();
			log.journal(remoteFile, srfile.getHandle(), readOffset, readSize, OP.READ_FILE_DATA, false);
			// commitPendingChanges with forceCommit false cancels network IO only around its own
			// commits and resumes it before returning.
			commitPendingChanges(remoteFile, false);
			
			bytesRead = srfile.readWithPosition(buf, readOffset, readSize, true);
	
			// A short read is logged but still reported with its real count, so the caller can see
			// how much of buf was filled.
			if (bytesRead != readSize) {
				log.error("bytes-read is : " + bytesRead + " and bytesToRead is: " + readSize);
			}
			
			result.put("bytesRead", bytesRead);	
			// Tells every registered ActivityDetector that this file was read.
			tryTouchList(remoteFile);
			
			/* If the app is doing a sequential read, start
			 * prefetching */
			if (srfile.shouldPrefetch(readOffset + readSize)) {
				// Prefetch starts where this read ended: a read of 4096 bytes at offset 4096
				// prefetches from 8192 on.
				SyncManager.getInstance().prefetchFile(remoteFile,
						readOffset + readSize);
			}
		} catch (ServerTimeoutException e) {
			// A server timeout becomes ETIMEDOUT, FsException keeps its own code, and IOException
			// or any other exception becomes EIO; every failure gives INTERNAL_ERROR.
			FileSystemCallback.log.warn("Server timed out while reading, returning slow link error", e);
			log.error("Server timed out while reading, returning slow link error", e);
			errorCode = ErrorCode.ETIMEDOUT;
			status = FsStatus.INTERNAL_ERROR;
		} catch (FsException e) {
		    FileSystemCallback.log.error("Unexpected error reading file data," , e);
		    log.error("Unexpected error reading file data," , e);
		    errorCode = e.getErrorCode();
            status = FsStatus.INTERNAL_ERROR;
		} catch (IOException e) {
		    errorCode = ErrorCode.EIO;
			FileSystemCallback.log.error("Unexpected exception reading file data", e);
			log.error("Unexpected error reading file data," , e);
			status = FsStatus.INTERNAL_ERROR;
		} catch (Exception e) {
            errorCode = ErrorCode.EIO;
			FileSystemCallback.log.error("Internal error while reading data", e);
			log.error("Internal error reading file data," , e);
			status = FsStatus.INTERNAL_ERROR;
		}
		
		if (errorCode != null) {
		    result.put("error", errorCode.ordinal());
		}
		
		log.journal(remoteFile, OP.READ_FILE_DATA, status, false);
		return addStatus(result, status);
	}

	//All the callback come in to fsCallback and get back from here!!
	public static Map<String, Object> FSCallback(int opcode,
			String path, Object param) {
	    FSLogger log = FSLogger.getLog();
		Map<String, Object> result = new HashMap<String, Object>();
		FsStatus status = FsStatus.SUCCESS;
		
		// With no path, no handler runs and the reply holds only SUCCESS.
		if (path == null) {
			return addStatus(result, status);
		}
		
		try{
            RemoteFile f = null;
            // "." and ".." are never looked up, so f stays null for them; only GET_ATTR handles
            // that case, by resolving through getSpecialAttributes.
            path = FileUtility.getCleanPath(path);
            boolean isMacSpecial = false;
            isMacSpecial = path.equals(".") || path.equals("..");
            if(!isMacSpecial){
                f = RemoteFile.getByPath(path);
            }
            
            Object mapParams = null;
            String stringParam = null;
            // A String parameter carries the mode for OPEN, the handle for CLOSE, the target path
            // for MOVE and SYMLINK, and the reference path for a special GET_ATTR. A Map carries
            // the arguments for SET_ATTR, SET_EOF, GET_XATTR and SET_XATTR. Any other type is
            // ignored.
            if(param != null){
                if(param instanceof String){
                    stringParam = (String)param;
                }else if(param instanceof Map){
                    mapParams = (Map)param;
                }
            }
            
            log.journal(path, param, OP.getOP(opcode), false);
            
            // An opcode with no OP makes getOP return null, and switching on null throws
            // NullPointerException, which the catch below reports as INTERNAL_ERROR.
            // WRITE_FILE_DATA and READ_FILE_DATA have no case here and leave status at SUCCESS.
            switch (OP.getOP(opcode)) {
                case GET_SIZES:
                    status = getSizes(f, result);
                    break;
                case OPEN:
                    status = open(f, result, stringParam);
                    break;
                case CREATE_FILE:
                	status = createFile(f, result, path);
                   break;
                case CREATE_DIR:
                    status = createDirectory(f, result, path);
                    break;
                case DELETE_FILE:
                    status = delete(f, result);
                    break;
                case MOVE:
                    status = move(f, result, stringParam);
                    break;
                case CLOSE:
                    status = close(f, result, stringParam);
                    break;
                case CAN_DELETE_FILE:
                    status = canDelete(f, result);
                    break;
                case FORCE_SYNC:
                    status = forceSync();
                    break;                
                case LIST:
                    status = list(f, result);
                    break;
                case GET_ATTR:
                	// For "." or "..", stringParam names the path the special entry is relative
                	// to, and the special name itself is reported back as "name".
                	status = isMacSpecial ? getSpecialAttributes(path, stringParam, result) : getAttributes(f, result, path, null);
                    break;
                case SET_ATTR:
                    // The unchecked casts only fail inside the handlers when they read the map; a
                    // ClassCastException there falls through to the INTERNAL_ERROR catch.
                    status = setAttributes(f, (Map<String, Object>)mapParams);
                    break;
                case SET_EOF:
                    status = setEOF(f, (Map<String, Object>)mapParams);
                    break;
                case LIST_XATTR:
                    status = listExtAttr(f, result);
                    break;
                case GET_XATTR:
                    status = getExtAttr(f, (Map<String, Object>)mapParams, result);
                    break;
                case SET_XATTR:
                    status = setExtAttr(f, (Map<String, Object>)mapParams, result);
                    break;
                case GET_ICON:
                    status = getIcon(f, result);
                    break;                
                case GET_IS_EMPTY:
                    status = getIsEmpty(f, result);
                    break;
                case SYMLINK:
                    status = symlink(f, result, path, stringParam);
                    break;               
            }
            
            // A failure that set no "error" of its own gets a default from its status: FORBIDDEN
            // becomes EACCESS, NOT_FOUND becomes ENOENT, INTERNAL_ERROR becomes EIO. This only
            // happens when the path resolved to a file.
            if(status != FsStatus.SUCCESS){
                // When f is null, no default "error" is added; handlers such as getAttributes that
                // must report ENOENT without a file put it themselves.
                if(f != null){
                    FileSystemCallback.log.error("FS operation " + OP.getOP(opcode) + " not successful on " + f.getName() + " and path " + path + " and status = " + status);
                    if(!result.containsKey("error")){
                    	switch(status){
                    		case FORBIDDEN:
                    			result.put("error", ErrorCode.EACCESS.ordinal());
                    			break;
                    		case NOT_FOUND:
                    			result.put("error", ErrorCode.ENOENT.ordinal());
                    			break;
                    		case INTERNAL_ERROR:
                    			result.put("error", ErrorCode.EIO.ordinal());
                    			break;
                    	}
                    }
                }
            }
		} catch (Exception e){
		    // Any exception from a handler, such as NumberFormatException from a bad open mode,
		    // becomes INTERNAL_ERROR, and keys already put into result are still sent back.
		    FileSystemCallback.log.error("Error in FSCallback", e);
			status = FsStatus.INTERNAL_ERROR;
		}
		
		// Journals the final result and status once for every opcode that got past the null-path
		// check, including failures caught above.
		log.journal(path, OP.getOP(opcode), result, status, false);
		return addStatus(result, status);
	}
	
	/**
	 * Reports quota in kilobytes using integer division, then clamps the space left to the range
	 * from 0 to the limit. A limit of 10,485,760 bytes gives "size" 10240; a left value of -2048
	 * bytes gives -2, which becomes 0. Every call also triggers a periodic force sync.
	 */
	public static FsStatus getSizes(RemoteFile file, Map<String, Object> result){
		
		if (null == file) {
			return FsStatus.NOT_FOUND;
		}
		
		SyncManager.getInstance().periodicForceSync();
		
		Quota quota = Quota.getQuota();
		long space_left = quota.getStorageLeft() / 1024L;
		long quotaSizeKB = quota.getStorageLimit() / 1024L;
		
		if (space_left < 0) {
			space_left = 0L;
		} else if (space_left > quotaSizeKB) {
			space_left = quotaSizeKB;
		}
		
		result.put("size", quotaSizeKB);
		result.put("kbLeft", space_left);
		
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Checks access and opens a local streaming copy, returning its handle. Directories only
	 * report their "type" and get no handle. Files opened for writing are refused for watched
	 * children that are not ignored and for non-writable files. On success the handle is stored
	 * and the open count raised, so every successful file open must be paired with a CLOSE
	 * carrying the same handle.
	 */
	public static FsStatus open(RemoteFile file, Map<String, Object> result, String sMode){
		
	    ErrorCode errorCode = null;
	    
		if (null == file) {
			return FsStatus.NOT_FOUND;
		}
		
		// While offline, only files whose content is already cached can be opened; others fail
		// with INTERNAL_ERROR.
		if(ConnectionHandler.isOffline() && !file.isCached()){
            return FsStatus.INTERNAL_ERROR;
        }
		
		FsStatus status = FsStatus.SUCCESS;
		
		//A directory only reports its type
		 if (file.getIsDir()) {
		                result.put("type", Constants.FileType.DIRECTORY.ordinal());
		     return status;
		}
		
		// The mode is parsed only for files; a null or non-numeric mode throws
		// NumberFormatException, which FSCallback reports as INTERNAL_ERROR.
		int iMode = Integer.parseInt(sMode);
		boolean isWriteMode = (iMode == MODE_WRITE) || (iMode == MODE_READWRITE);
		
		//Cannot have edit access for linked files
		if (file.isWatchedChild() && !file.shouldIgnore() && isWriteMode) {
		        // The user is told to edit the file from its linked folder, and the notification
		        // opens that location through RevealFileCallback.
		        status = FsStatus.FORBIDDEN;
		        NotificationManager.notifyUser(
                    i18n.tr("Cannot edit file"),
                    i18n.tr("Please edit {0} directly from the linked folder. Click here to go there.", file.getName()),
                    new RevealFileCallback(file));
		}
		
		if(status == FsStatus.SUCCESS) {
            if(isWriteMode && !file.getIsWritable()){
                status = FsStatus.FORBIDDEN;
            }
		}
		
		if(status == FsStatus.SUCCESS){
            //at this point the requester should already have the permission to view/edit the file.

		    if (!MiscSettings.getInNullMode() || !file.isMusic()) {
                // Activity and last-access time are recorded unless null mode is on and the file
                // is music; both must hold to skip them.
                ActivityLogger.getInstance().recordActivity(file);
                
               /*
                * Updating the last accessed time of the file
                * if it is open.
                */
               file.updateLastAccessedAndSave();
		    }
            
		    if(iMode != MODE_READ){
		        log.debug("opening " + file.getName() + " for writing");
		    }
            
		    String localIOmode;
            // On Windows every handle is opened "rw", even for reading; elsewhere MODE_READ gives
            // "r" and the other modes give "rw".
            if(Platform.isWindows()){
                localIOmode = "rw"; 
            }else{
                localIOmode = iMode == MODE_READ ? "r" : "rw";
            }
            
            StreamingRandomAccessFile srf = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, localIOmode);
            String handle = srf.getHandle();
            fileCacheByHandle.put(handle, srf);
            
		    // Raised only after the handle is stored, so isFileOpen turns true only for an open
		    // that actually produced a handle.
		    incrementOpenFileCount(file);
		    
		    result.put("handle", handle);
		    result.put("type", Constants.FileType.FILE.ordinal());
		}
		
        if (errorCode != null) {
            result.put("error", errorCode.ordinal());
        }
		
		return status;
	}
		
	/**
	 * Releases the handle named by the string parameter. The handle is removed from the cache
	 * first, so it is released even when the path no longer resolves, in which case NOT_FOUND is
	 * returned. The content-changed flag is read before the local copy is closed; if it was set,
	 * the file's content is closed and saved, and the cached local space figure is expired.
	 */
	public static FsStatus close(RemoteFile file, Map<String, Object> result, String handle){
		
	    ErrorCode errorCode = null;
        
	    StreamingRandomAccessFile srf = fileCacheByHandle.remove(handle);
		if (null == file) {
			if (srf != null) {
				removeOpenedFile(srf.getRemoteFile());
				releaseHandle(srf);
			}
			return FsStatus.NOT_FOUND;
		}
		
		boolean contentChanged = false;
		
		// The open count is lowered even when the handle is unknown, so a CLOSE for a bad handle
		// still counts against the file.
		removeOpenedFile(file);
		try{
            if(srf != null){
                // This mirrors releaseHandle: the handle leaves the writer list, and an emptied
                // list is removed so containsKey below can tell whether other writers remain.
                synchronized (writersByFile) {
                	List<StreamingRandomAccessFile> sList = writersByFile.get(file);
                    if (sList != null) {
                        sList.remove(srf);
                        if (sList.size() == 0) {
                            writersByFile.remove(file);
                        }
                    }
                }
                contentChanged = srf.getIsContentChanged();
                srf.close();
                // Clearing the flag after close keeps a reused object from reporting the same
                // change twice.
                srf.setIsContentChanged(false);
            }
        
            if(contentChanged){
                file.closeContent();
                file.save();
                Quota.getQuota().expireLocalSpaceUsedCache();
            }
		}catch(IOException e){
		    log.error("Shouldn't really be here. Error closing file: " + file.getName(), e);
		    errorCode = ErrorCode.EIO;
		}finally{
		    // Network IO, cancelled by WriteFileData, resumes only when no other handle on this
		    // file is still writing.
		    if(!writersByFile.containsKey(file)){
               SyncManager.getInstance().resumeNetworkIO(file);
		    }
		    // An upload is forced only for changed content on files that are neither ignored nor
		    // temporary.
		    if(contentChanged && !file.shouldIgnore() && !file.isTemp()){
               SyncManager.getInstance().forceUpload();
	        }
		}
		
		if (errorCode != null) {
            result.put("error", errorCode.ordinal());
            return FsStatus.INTERNAL_ERROR;
        }
		
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Deletes a file, or a directory with no remaining children, through a server transaction. A
	 * path with no entry counts as already deleted and returns SUCCESS. Immovable entries, watched
	 * children that are not ignored, and linked nodes are refused with FORBIDDEN before any lock
	 * is taken.
	 */
	public static FsStatus delete(RemoteFile file, Map<String, Object> result){
	    FsStatus status = FsStatus.SUCCESS;
	    
	    if (null == file) {
            return FsStatus.SUCCESS;
        }
	    
	    log.info("calling delete on " + file);

        if (!file.getIsMovable()) {
        	log.info("File is not deletable. Returning 403. File: " + file.getRemotePath());
            return FsStatus.FORBIDDEN;
        }
        
        //files in a linked folder are deleted from the linked folder itself
        if (file.isWatchedChild() && !file.shouldIgnore()) {
                NotificationManager.notifyUser(
                    i18n.tr("Cannot delete file"),
                    i18n.tr("Please delete {0} directly from the linked folder. Click here to go there.", file.getName()),
                    new RevealFileCallback(file));
            return FsStatus.FORBIDDEN;
        }
        
        //prevent a linked folder from deletion
        if (file.isLinkedNode()) {
            NotificationManager.notifyUser(
                i18n.tr("Cannot delete folder"),
                i18n.tr("Cannot delete {0}.", file.getName()));
            return FsStatus.FORBIDDEN;
        }
        
        // Network IO is cancelled and a FileLock held for the whole deletion; both are undone in
        // the finally block on every exit after this point.
        SyncManager.getInstance().cancelNetworkIO(file);
        
        FileLock lock = new FileLock(file);
        lock.acquire();
        
        try {
            boolean ok = true;
            
            // On macOS, children whose names start with ".fuse_hidden" or "._" do not block
            // deletion; any other child, on any platform, gives INTERNAL_ERROR. Files inside a
            // directory are not removed here.
            if (file.getIsDir() && file.getChildrenCount() != 0) {
                /* If the only children there are mac hidden files, then
                 * ignore them
                 */
                List<RemoteFile> childList = file.getChildren();
                for (RemoteFile child : childList) {
                    if (Platform.isMacOS()
                            && (child.getName().startsWith(".fuse_hidden") ||
                                child.getName().startsWith("._"))) {
                        continue;
                    }
                    log.info(file + " has children and cannot be deteled.");
                    status = FsStatus.INTERNAL_ERROR;
                    ok = false;
                    break;
                }
            }
                
            if (ok) {
                boolean deleted = file.deleteServerTransaction();
                log.info("Deleting file: " + file);
                
                if (deleted) {
                    //update parent
                    RemoteFile parent = file.getParentFile();
                    // After a successful deletion the parent's modified time is updated and saved,
                    // and the cached local space figure is expired.
                    parent.updateLastModified();
                    parent.save();
                    Quota.getQuota().expireLocalSpaceUsedCache();
                    status = FsStatus.SUCCESS;
                } else {
                    log.warn("Failed to delete file: " + file);
                    status = FsStatus.INTERNAL_ERROR;
                }
            }
        } finally {
            lock.release();
            SyncManager.getInstance().resumeNetworkIO(file);
        }
        
        // Status is SUCCESS or INTERNAL_ERROR at this point, because FORBIDDEN returns earlier, so
        // an upload is forced only after a successful delete.
        if (status != FsStatus.INTERNAL_ERROR) {
            SyncManager.getInstance().forceUpload();
        }
        
        return status;
	}
	
	/**
	 * Reports "can_delete" from the same movable and linked-node checks that delete makes, but not
	 * its watched-child or non-empty-directory checks, so true does not promise that delete will
	 * succeed.
	 */
	public static FsStatus canDelete(RemoteFile file, Map<String, Object> result){
        if (null == file) {
            return FsStatus.NOT_FOUND;
        }

        result.put("can_delete", file.getIsMovable() && !file.isLinkedNode());

        return FsStatus.SUCCESS;
    }
	
	/**
	 * Renames fromFile to the path in "to", creating the target entry when it does not exist. If
	 * the target cannot be created, hasBadPath notifies the user about unsupported characters and
	 * INTERNAL_ERROR is returned.
	 */
	public static FsStatus move(RemoteFile fromFile, Map<String, Object> result, String to){
        if (null == fromFile) {
            return FsStatus.NOT_FOUND;
        }

        boolean moved = false;
        String toPath = to;

        RemoteFile toFile = RemoteFile.getByPath(
                FileUtility.getCleanPath(toPath), true /* createNewIfDne */);
        if (toFile == null) {
            hasBadPath(toPath);
            log.error("Error: Cannot create target file. File: " + toPath);
            return FsStatus.INTERNAL_ERROR;
        }

        boolean toIsDeleted = false;
        // The check is skipped when source and target are the same entry. Otherwise the target's
        // network IO is cancelled and toIsDeleted set, and every later exit must resume that IO,
        // which the two FORBIDDEN branches and the finally block do.
        if (toFile.existsInDb() && !fromFile.equals(toFile)) {
            /* Case insensitivity in OS X: a target that differs from the
             * source only by case is a different, non-deleted entry in our
             * db. Report EIO. For example, moving /foo.txt to /Foo.txt
             */
            if (Platform.isMacOS()
                    && !toFile.getIsDeleted()
                    && !fromFile.getName().equals(toFile.getName())
                    && fromFile.getName().equalsIgnoreCase(toFile.getName())) {
                log.info("rename failed since, and the target isn't deleted "
                        + "and the file != target for file " + fromFile
                        + " and target " + toFile);
                return FsStatus.INTERNAL_ERROR;
            }
            // The name toIsDeleted only records that the target's IO was cancelled; the target's
            // deleted state is not changed here.
            toIsDeleted = true;
            SyncManager.getInstance().cancelNetworkIO(toFile);
        }
        
        //if either files are in a linked folder, we can't do anything
        if ((fromFile.isWatchedChild() && !fromFile.shouldIgnore()) || 
            (toFile.isWatchedChild() && !toFile.shouldIgnore())) {

            // The notification reveals the source when it is the watched child, and otherwise the
            // target's parent folder.
            RemoteFile settingFile = fromFile.isWatchedChild() ? fromFile : toFile.getParentFile(); 
            NotificationManager.notifyUser(
                i18n.tr("Cannot move file"),
                i18n.tr("Please move {0} to {1} directly from the linked folder. Click here to go there.", fromFile.getName(), toFile.getName()),
                new RevealFileCallback(settingFile));
            if (toIsDeleted) {
                SyncManager.getInstance().resumeNetworkIO(toFile);
            }
            return FsStatus.FORBIDDEN;
        }
        
        //prevent a linked folder from being renamed
        if (fromFile.isLinkedNode()) {
            NotificationManager.notifyUser(
                i18n.tr("Cannot move folder"),
                i18n.tr("Cannot move {0} to {1}.", fromFile.getName(), toFile.getName()));
            if (toIsDeleted) {
                SyncManager.getInstance().resumeNetworkIO(toFile);
            }
            return FsStatus.FORBIDDEN;
        }

        log.info(String.format("Moving %s to %s",
                fromFile.getRemotePath(), toFile.getRemotePath()));

        // The source's IO stays cancelled across the commit and the rename and is resumed in the
        // finally block, which runs after either return.
        SyncManager.getInstance().cancelNetworkIO(fromFile);

        try {
            // safeCommitForMove pushes pending writes only on Linux; elsewhere the rename goes
            // ahead without committing open writers.
            safeCommitForMove(fromFile);

            if (fromFile.renameToFromFS(toFile, FileUtility.getCleanPath(to))) {
                moved = true;
                return FsStatus.SUCCESS;
            } else {
                log.warn("Moving file " + fromFile.getName() + " to "
                        + to + " failed");
                return FsStatus.FORBIDDEN;
            }
                
        } finally {  
            SyncManager.getInstance().resumeNetworkIO(fromFile);
            if (toIsDeleted) {
                SyncManager.getInstance().resumeNetworkIO(toFile);
            }
            // An upload is forced only after renameToFromFS reported success.
            if (moved) {
                SyncManager.getInstance().forceUpload();
            }
        }
	}
    
    /**
     * Creates a file entry and stores the link target in its "symlink" extended attribute. An
     * existing directory at the path gives FORBIDDEN; an existing file entry is reloaded and
     * created again. Failures put a plain text message, not an ErrorCode ordinal, under "error".
     */
    public static FsStatus symlink(RemoteFile file, Map<String, Object> result, String path, String target) {
        String _path = FileUtility.getCleanPath(path);
        boolean isCreated = false;
        
        if (null == file) {
            log.debug("Creating symlink: "+_path);
            file = RemoteFile.getByPath(_path, true /* create */);
        } else {
            if (file.getIsDir()) {
                log.error(String.format("Error: Cannot create " +
                        "symlink: %s, file exists", file.getName()));
                return FsStatus.FORBIDDEN;
            }
        }
        
        // getByPath with create set can still return null, and hasBadPath then tells the user
        // whether the name has unsupported characters.
        if (null == file) {
            hasBadPath(_path);
            log.error("Error: Cannot create symlink: " + _path);
            return FsStatus.FORBIDDEN;
        }
        
        if (file.isWatchedChild() && !file.shouldIgnore()) {
                NotificationManager.notifyUser(
                    i18n.tr("Cannot create file"),
                    i18n.tr("Please create {0} directly from the linked folder. Click here to go there.", file.getName()),
                    new RevealFileCallback(file.getParentFile()));
            return FsStatus.FORBIDDEN;
        }
        
        FileLock lock = new FileLock(file);
        try {
            // For an entry already in the database, IO is cancelled and the lock taken before the
            // reload; if reload gives null, the path is looked up again with creation enabled.
            if (file.existsInDb()) {
                SyncManager.getInstance().cancelNetworkIO(file);
                lock.acquire();
                file = file.reload();//file will have a value, if it was in the db.
                if (file == null) {
                    file = RemoteFile.getByPath(_path, true /* create */);
                }
            }
            
            file.setIsDir(false);
            if (file.createNewFileOrDir()) {
                file.setExtendedAttribute(
                    FsExtAttributes.SYMLINK.toString(), target);
                file.save();
                log.info(String.format("Created symlink: %s", file.getName()));
                isCreated = true;
                return FsStatus.SUCCESS;
            } else {
                result.put("error", "Cannot create symlink");
                return FsStatus.FORBIDDEN;
            }
        } catch (IOException e) {
            result.put("error", "Couldn't create symlink");
            return FsStatus.FORBIDDEN;
        } finally {
            // The finally block resumes network IO and releases the lock on every exit, and forces
            // an upload only when the link was created.
            SyncManager.getInstance().resumeNetworkIO(file);
            lock.release();
            if (isCreated) {
                SyncManager.getInstance().forceUpload();
            }
        }
    }
	
	/**
	 * Creates a directory entry with the same reload-and-create steps as createFile and symlink,
	 * but with setIsDir(true). A regular file at the path gives FORBIDDEN; an existing directory
	 * has its remote id set to -1 before being created again. A failed creation or an IOException
	 * gives FORBIDDEN with no "error" key.
	 */
	public static FsStatus createDirectory(RemoteFile directory, Map<String, Object> result, String path) {
		String _path = FileUtility.getCleanPath(path);
		boolean isCreated = false;
		
		if (null == directory) {
		    log.debug("Creating directory: "+_path);
			directory = RemoteFile.getByPath(_path, true /* create */);
		} else {
			if (!directory.getIsDir()) {
				log.error(String.format("Error: Cannot create directory " +
						"Dir: %s, file exists",
						directory.getName()));
				return FsStatus.FORBIDDEN;
			}
			// The remote id is cleared before the reload below; after reload the directory object
			// comes from the database again.
			directory.setRemoteId(-1L);
		}
		
		if (null == directory) {
			hasBadPath(_path);
			log.error("Error: Cannot create directory: " + _path);
			return FsStatus.FORBIDDEN;
		}
		
		if(directory.isWatchedChild() && !directory.shouldIgnore()) {
                NotificationManager.notifyUser(
                    i18n.tr("Cannot create file"),
                    i18n.tr("Please create {0} directly from the linked folder. Click here to go there.", directory.getName()),
                    new RevealFileCallback(directory.getParentFile()));
                
		    return FsStatus.FORBIDDEN;
		}
		
        FileLock lock = new FileLock(directory);
        try {
			if (directory.existsInDb()) {
                SyncManager.getInstance().cancelNetworkIO(directory);
                lock.acquire();
				directory = directory.reload();
				if (directory == null) {
					directory = RemoteFile.getByPath(_path, true /* create */);
				}
			}
			
            directory.setIsDir(true);
            if (directory.createNewFileOrDir()) {
                directory.save();
                log.info(String.format("Created directory: %s",
                        directory.getName()));
                isCreated = true;
				return FsStatus.SUCCESS;
            }
        } catch (IOException e) {
		} finally {
            SyncManager.getInstance().resumeNetworkIO(directory);
            lock.release();
            if (isCreated) {
                SyncManager.getInstance().forceUpload();
            }
        }
        
        // Reached when createNewFileOrDir returns false or an IOException was swallowed by the
        // empty catch.
        return FsStatus.FORBIDDEN;
    }
	
	/**
	 * Creates a regular file and opens it as a new "rw" handle in one call, so the caller receives
	 * a handle as it would from open and must close it. An existing directory with the same name
	 * gives FORBIDDEN.
	 */
	public static FsStatus createFile(RemoteFile file, Map<String, Object> result, String path) {
		String _path = FileUtility.getCleanPath(path);
		if (null == file) {
			file = RemoteFile.getByPath(_path, true /* create */);
		} else {
			if (file.getIsDir()) {
				log.error(String.format("Error: Cannot create file. File: %s," +
						" directory with same name exists", file.getName()));
				return FsStatus.FORBIDDEN;
			}
		}
		
		if (null == file) {
			hasBadPath(_path);
			log.error("Error: Cannot create file.File: " + path);
			return FsStatus.FORBIDDEN;
		}
		
		if(file.isWatchedChild() && !file.shouldIgnore()) {
                NotificationManager.notifyUser(
                        i18n.tr("Cannot create file"),
                        i18n.tr("Please create {0} directly from the linked folder. Click here to go there.", file.getName()),
                        new RevealFileCallback(file.getParentFile()));
		    return FsStatus.FORBIDDEN;
		}
		
		FileLock lock = new FileLock(file);

        try {
			// For an entry already in the database, IO is cancelled and the lock taken before the
			// reload; if reload gives null, the path is looked up again with creation enabled.
			if (file.existsInDb()) {
                SyncManager.getInstance().cancelNetworkIO(file);
                lock.acquire();
				file = file.reload();//file will have a value, if it was in the db.
				if (file == null) {
					file = RemoteFile.getByPath(_path, true /* create */);
				}
			}
			
			file.setIsDir(false);
			if (file.createNewFileOrDir()) {
                file.save();
                // IO is cancelled again after the save, and the finally block resumes it for this
                // file on every exit.
                SyncManager.getInstance().cancelNetworkIO(file);
                file.updateAncestorDeflatedCount(false);
				
				//create new file and put into map
				StreamingRandomAccessFile srFile = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, "rw");
				
				String handle = srFile.getHandle();
				
				//set the flag dirty as the file was created newly and srf was opened for writing
				srFile.setIsContentChanged(true);
                
				fileCacheByHandle.put(handle, srFile);
				
				// Counted like open, so isFileOpen is true until the matching close.
				incrementOpenFileCount(file);
				result.put("handle", handle);
				
				log.info("Created new file : " + file.getName() + "(" + file.getId() + ")");
				
				return FsStatus.SUCCESS;
            }
			
			return FsStatus.FORBIDDEN;
        } catch (IOException e) {
            return FsStatus.FORBIDDEN;
		} finally {
            lock.release();
            SyncManager.getInstance().resumeNetworkIO(file);
        }
	}
	
	/**
	 * Lists a directory's children under "children". A missing entry gives SUCCESS with no list,
	 * and a file gives FORBIDDEN. On Windows each child is listed by its full remote path, and "."
	 * and ".." are added for every directory except the root. Elsewhere children are listed by
	 * name, and names starting with "._" are left out.
	 */
	public static FsStatus list(RemoteFile file, Map<String, Object> result){
		
	    if (null == file) {
            return FsStatus.SUCCESS;
        }
        
	    if (!file.getIsDir()) {
            return FsStatus.FORBIDDEN;
        }
	    
	    List<RemoteFile> childList = file.getChildren();
	    List<String> filenames;
        
	    boolean isWin = Platform.isWindows();
	    // Off Windows, isRoot is forced true only so that the "." and ".." entries are never
	    // added.
	    boolean isRoot = isWin ? file.isRoot() : true;
	    
	    // The capacity is only a hint: a non-root Windows directory with 3 children allocates 5
	    // slots, for the children plus "." and "..".
	    int size = (isWin && !isRoot) ? (childList.size() + 2) : childList.size();
	    
	    
        filenames = new ArrayList<String>(size);
        
        for (RemoteFile child : childList) {
            if(isWin){
                filenames.add(child.getRemotePath());
            } else {
                if (!child.getName().startsWith("._")) {
                    filenames.add(child.getName());
                }
            }
        }
        
        if (isWin && !isRoot) {
            filenames.add(".");  // current dir
            filenames.add(".."); // parent dir
        }
        
	    result.put("children", filenames);
	    
        // Listing a directory that is neither temporary nor ignored also triggers a periodic force
        // sync.
        if (!file.isTemp() && !file.shouldIgnore()) {
            SyncManager.getInstance().periodicForceSync();
        }

	    return FsStatus.SUCCESS;
	}
	
	/**
	 * Fills "type", times, "size" for files, "writable" and "name". A missing entry gives
	 * NOT_FOUND with ENOENT set here, because FSCallback adds no default error when its file is
	 * null. Pending writes are committed first so the size reflects them; a commit failure adds
	 * EIO but status stays SUCCESS.
	 */
	public static FsStatus getAttributes(RemoteFile file, Map<String, Object> result,
	                                     String tmpFileName, String nativeName){
	    
	    ErrorCode errorCode = null;
	    
        if (file == null) {
            result.put("error", ErrorCode.ENOENT.ordinal());
            return FsStatus.NOT_FOUND;
        }
        
        try {
            boolean committed = commitPendingChanges(file, false);
            // The entry is reloaded only if a commit actually happened, so the new size and times
            // are read from the saved state.
            if (committed) {
                file = file.reload();
            }
        } catch (IOException e) {
            log.error("error while commiting writers for file " + file.getName(), e);
            errorCode = ErrorCode.EIO;
        }
	    
	    // On Leopard or later, the caller's path is compared with the stored name only to log a
	    // mismatch; the reply is not changed.
	    if(Platform.isLeopardOrGreater()){
	        File tmpFile = new File(tmpFileName);
	        if(!tmpFile.getName().equals(file.getName())){
	            log.info("Temp file is " + tmpFile.getName() + " and file name is " + file.getName());
	        }
	    }
	    result.put("type", file.getIsDir() ? Constants.FileType.DIRECTORY.ordinal() 
	                : file.getIsSymlink() ? Constants.FileType.SYMLINK.ordinal() : Constants.FileType.FILE.ordinal());
	    // A zero local modified time falls back to the server's, and a zero creation time falls
	    // back to that result, so a new file reports its modified time as its creation time.
	    long last_mod = file.getLocalLastModified();
	    if (last_mod == 0) last_mod = file.getServerLastModified();
	    
	    long creation_time = file.getCreationTime();
	    if (creation_time == 0) creation_time = last_mod;
	    
	    if (!file.getIsDir()) {
            result.put("size", file.getLatestSize());
        }
	    
        // Only Windows converts times to Windows time and adds "cached", which is true when the
        // file is not deflated.
        if (Platform.isWindows()) {
            result.put("last_modified", FileUtility.unixTimeToWindowsTime(last_mod));
            result.put("creation_time", FileUtility.unixTimeToWindowsTime(creation_time));
            result.put("last_accessed", FileUtility.unixTimeToWindowsTime(file.getLastAccessed()));
            result.put("cached", new Boolean(!file.isDeflated()));
        } else {
            result.put("last_modified", last_mod);
            result.put("creation_time", creation_time);
            result.put("last_accessed", file.getLastAccessed());
        }
	    
        result.put("writable", file.getIsWritable());
	    
	    // Report the special name ("." or "..") when one is given.
        result.put("name", nativeName != null ? nativeName : file.getName());

	    // A periodic force sync runs for files that are neither temporary nor ignored, unless null
	    // mode is on.
	    if(!file.isTemp() && !file.shouldIgnore() && !MiscSettings.getInNullMode()){
            SyncManager.getInstance().periodicForceSync();
	    }
	    if (errorCode != null) {
            result.put("error", errorCode.ordinal());
        }
	    return FsStatus.SUCCESS;
	}
	
	/**
	 * Copies "last_modified" and "creation_time" into the entry and saves it. On macOS the values
	 * are stored as given; on other platforms they are converted from Windows time to Unix time.
	 * Each value must be a Long, and a missing map gives FORBIDDEN.
	 */
	public static FsStatus setAttributes(RemoteFile file, Map<String, Object> attrs){
		if (attrs == null) {
			return FsStatus.FORBIDDEN;
		}
		
		if (Platform.isMacOS()) {
			if (attrs.containsKey("last_modified")) {
				file.setLocalLastModified((Long)attrs.get("last_modified"));
			}
			if (attrs.containsKey("creation_time")) {
				file.setCreationTime((Long)attrs.get("creation_time"));
			}
		} else {
			if (attrs.containsKey("last_modified")) {
				file.setLocalLastModified(FileUtility.windowsTimeToUnixTime(
						(Long)attrs.get("last_modified")));
			}
			if (attrs.containsKey("creation_time")) {
				file.setCreationTime(FileUtility.windowsTimeToUnixTime(
						(Long)attrs.get("creation_time")));
			}
		}
    	log.debug("Set attributes of " + file.getName() + " to :" + attrs.toString());

		file.save();
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Truncates or extends a file to params "size", which must be a Long. With a "handle", the
	 * open copy is resized; an unknown handle gives NOT_FOUND. Without one, a temporary "rw" copy
	 * is created for the call and closed in the finally block. A successful resize forces an
	 * upload with the true flag.
	 */
	public static FsStatus setEOF(RemoteFile remoteFile, Map<String, Object> params){
		
		FsStatus status = FsStatus.SUCCESS;
		
	    if (params == null) {
	        return FsStatus.FORBIDDEN;
	    }
	    String handle = (String) params.get("handle");
	    
	    StreamingRandomAccessFile srFile = null;
	    if (handle != null) {
	        srFile = fileCacheByHandle.get(handle);
	    } else {
	    	//if we are here, then handle is null. It means, we are setting eof
	    	//without open
	    	srFile = StreamingRandomAccessFile.createStreamingRandomAccessFile(remoteFile, "rw");
	    }
	    
	    if (null == srFile) {
	        return FsStatus.NOT_FOUND;
	    }
	    
	    try{
            SyncManager.getInstance().cancelNetworkIO(srFile.getRemoteFile());
            // forceCommit true makes commitPendingChanges skip its own cancel and resume, since IO
            // is already cancelled around this whole block.
            commitPendingChanges(srFile.getRemoteFile(), true);
	        srFile.setSize((Long)params.get("size"));
	    } catch(IOException e){
	        log.error("couldn't set eof because", e);
	        status = FsStatus.INTERNAL_ERROR;
	    } finally{
			// Only the temporary copy is closed here; a handle supplied by the caller stays open
			// until its CLOSE.
			if (handle == null) {
				try {
					srFile.close();
				} catch (IOException e) {
					log.error("Can't close new SRAF", e);
					status = FsStatus.INTERNAL_ERROR;
				}
			}
	        SyncManager.getInstance().resumeNetworkIO(srFile.getRemoteFile());
	    }
	    
	    if (status == FsStatus.SUCCESS) {
            SyncManager.getInstance().forceUpload(true);
	    }
	    
	    return status;
	}
	
	/**
	 * Returns the names of "fs." attributes with the prefix removed, so a stored key "fs.color" is
	 * listed as "color"; keys without the prefix, such as "symlink", are not listed.
	 */
	public static FsStatus listExtAttr(RemoteFile file, Map<String, Object> result) {
		if (file == null) {
			return FsStatus.NOT_FOUND;
		}
		List<String> attrNames = file.getExtendedAttributeKeys(XATTR_PREFIX);

        List<String> retVal = new ArrayList<String>();
        int len = XATTR_PREFIX.length();
        for (String attr : attrNames) {
            retVal.add(attr.substring(len));
        }

		result.put("attrs", retVal);
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Returns a slice of a byte[] attribute as "value", starting at "position" (default 0) and
	 * copying at most "size" bytes. For a 10-byte value with position 4 and size 3, bytes 4 to 6
	 * are returned. A missing value or one that is not a byte array gives SUCCESS with no "value"
	 * key.
	 */
	public static FsStatus getExtAttr(RemoteFile file, Map<String, Object> params, Map<String, Object> result) {
		if (file == null) {
			return FsStatus.NOT_FOUND;
		}
		String xAttrName = XATTR_PREFIX + params.get("key");
		Object attrValue = file.getExtendedAttribute(xAttrName);
		
		if (attrValue == null || !(attrValue instanceof byte[])) {
			return FsStatus.SUCCESS;
		}
		
		ByteArrayInputStream existing =
			new ByteArrayInputStream((byte[])attrValue);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		
		long offset = APIHelper.getLongValue(params, "position", 0L);
		Long size = (Long)params.get("size");

		// The skip moves past the first offset bytes so that the copy starts at the requested
		// position.
		existing.skip(offset);
		try {
			StreamUtil.copyStream(existing, bos, size);
			attrValue = bos.toByteArray();
			bos.close();
			existing.close();
		} catch (IOException e) {
			log.error("Could not copy stream", e);
			return FsStatus.INTERNAL_ERROR;
		}
		
		result.put("value", attrValue);
		return FsStatus.SUCCESS;
    }
	
	/**
	 * Writes a byte[] value into an "fs." attribute at "position", keeping the existing bytes on
	 * both sides. A missing "key" gives NOT_FOUND. With no "value", null is stored and saved as
	 * given.
	 */
	public static FsStatus setExtAttr(RemoteFile file, Map<String, Object> params, Map<String, Object> result) {
		if (file == null) {
			return FsStatus.NOT_FOUND;
		}
		String key = (String)params.get("key");
		String xAttrName = XATTR_PREFIX + key;
		Object attrValue = params.get("value");
		
		if (key == null) {
			return FsStatus.NOT_FOUND;
		}
		
		long offset = APIHelper.getLongValue(params, "position", 0L);
		
		if (attrValue != null) {
			//The new value overwrites the existing data from offset on; the rest of the existing data is kept.
			log.info("Setting xattr on " + file.getName() + ", " + params.toString());
			
			ByteArrayInputStream attrValueStream =
				new ByteArrayInputStream((byte[])attrValue);
							
			ByteArrayOutputStream xAttrData = new ByteArrayOutputStream();		
			
			Object existingXAttrValue =
				file.getExtendedAttribute(xAttrName);
			
			ByteArrayInputStream existing = null;
			if (existingXAttrValue != null
					&& existingXAttrValue instanceof byte[]) {
				existing = new ByteArrayInputStream(
						(byte[])existingXAttrValue);
			}
						
			// The position may be at most the existing length: for 10 existing bytes, position 10
			// appends, while position 11, or any position above 0 with no existing byte array,
			// gives INTERNAL_ERROR.
			if (offset > 0
					&& (null == existing || existing.available() < offset)) {
				log.error("Could not write xattr " + xAttrName + ", not " +
						"enough existing data is present");
				return FsStatus.INTERNAL_ERROR;
			}

			// Splice example: 10 existing bytes, position 4, a new value of 3 bytes. Bytes 0 to 3
			// are copied from the old value, then the 3 new bytes, then the skip moves the old
			// stream from 4 to 7 and bytes 7 to 9 follow, giving 10 bytes. A new value that runs
			// past the old end lengthens the result.
			try {
				if (offset > 0) {
					StreamUtil.copyStream(existing, xAttrData, Long.valueOf(offset));
				}
				
				long writeSize = StreamUtil.copyStream(attrValueStream,
						xAttrData);
				
				if (existing != null) {
					existing.skip(writeSize);
					StreamUtil.copyStream(existing, xAttrData);
				}
				
				attrValue = xAttrData.toByteArray();
				attrValueStream.close();
				xAttrData.close();
				
				if (existing != null) {
					existing.close();
				}
			} catch (IOException e) {
				return FsStatus.INTERNAL_ERROR;
			}
		}
		file.setExtendedAttribute(xAttrName, attrValue);
		file.save();
		return FsStatus.SUCCESS;
	}
	
	/**
	 * "is_empty" counts every child, hidden ones included; delete instead ignores some macOS
	 * hidden files, so a directory reported as not empty may still be deletable.
	 */
	public static FsStatus getIsEmpty(RemoteFile file, Map<String, Object> result) {
		if (file == null) {
			return FsStatus.NOT_FOUND;
		}
		List<RemoteFile> children = file.getChildren();
		result.put("is_empty", children == null || children.size() == 0);
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Returns "realPath" for every existing entry, plus an icon file path when one applies. An
	 * entry without a parent gets the volume icon instead; a missing entry gives SUCCESS with no
	 * keys.
	 */
	public static FsStatus getIcon(RemoteFile file, Map<String, Object> result) {
		if (file == null) {
            return FsStatus.SUCCESS;
        }
		
		result.put("realPath", file.getPath());
        if (file.getParentFile() == null) {
            File volumeIcon = ResourceHelper.findResource("volumeIcon.icns");
            if (volumeIcon != null) {
                result.put("volumeIcon", volumeIcon.getAbsolutePath());
            }
            return FsStatus.SUCCESS;
        }
        
        /* Files created less than FOLDER_ICON_TIME_DELAY ago get no
         * specific icon yet.
         */
        if (System.currentTimeMillis() < (file.getCreationTime() + FOLDER_ICON_TIME_DELAY)) {
                // Within FOLDER_ICON_TIME_DELAY of creation no icon is given: an entry created at
                // time t is skipped until t plus 10000 ms.
                return FsStatus.SUCCESS;
        }
        
        // Icon index 0 maps to download, 1 to upload, 2 and 3 to shared, 4 to deflated and 5 to
        // fw; any other index leaves iconName null and returns no icon.
        String iconName = null;
        switch(file.getIconIndex()) {
            case 0:
                iconName = "download.icns";
                break;
            case 1:
                iconName = "upload.icns";
                break;
            case 2:
            case 3:
                iconName = "shared.icns";
                break;
            case 4:
                iconName = "deflated.icns";
                break;
            case 5:
            	iconName = "fw.icns";
            	break;
        }
        
        if (iconName != null) {
            File tmp = ResourceHelper.findResource(iconName);

            if (tmp != null) {
                result.put("iconFile", tmp.getAbsolutePath());                
            }
        }
        
        return FsStatus.SUCCESS;
	}
	
	/**
	 * Lets the caller request the same periodic force sync that getSizes, list and getAttributes
	 * trigger.
	 */
	public static FsStatus forceSync() {
		SyncManager.getInstance().periodicForceSync();
		return FsStatus.SUCCESS;
	}
	
	/**
	 * Drops the cached handle for a file and closes it. The search and removal happen under the
	 * map's lock, and the close happens after the lock is released; only the first matching handle
	 * is removed. The open count entry is then removed whatever its value.
	 */
	public static void invalidateCache(RemoteFile remoteFile) {
		String fileHandle = null;
		StreamingRandomAccessFile srf = null;
		synchronized (fileCacheByHandle){
			for (String handle : fileCacheByHandle.keySet()) {
				if (fileCacheByHandle.get(handle).getRemoteFile().equals(remoteFile)) {
					fileHandle = handle;
					break;
				}
			}
			
			if (fileHandle != null) {
				srf = fileCacheByHandle.remove(fileHandle);
			}
		}
		if (srf != null) {
			releaseHandle(srf);
		}
		
		removeOpenedFile(remoteFile, true);
	}
	
	/**
	 * Removes a handle from the writer list, closes it and resumes the file's network IO if no
	 * writer remains; close errors are logged, and the resume still runs from the finally block.
	 */
	private static void releaseHandle(StreamingRandomAccessFile srf) {
		RemoteFile file = srf.getRemoteFile();
		synchronized (writersByFile) {
			List<StreamingRandomAccessFile> sList = writersByFile.get(file);
			if (sList != null) {
				sList.remove(srf);
				if (sList.size() == 0) {
					writersByFile.remove(file);
				}
			}
		}
		try {
			srf.close();
		} catch (IOException e) {
			log.error("Error closing handle for: " + file.getName(), e);
		} finally {
			if (!writersByFile.containsKey(file)) {
				SyncManager.getInstance().resumeNetworkIO(file);
			}
		}
	}
	
	/**
	 * Invalidates the cached read data of every open handle on the file, so later reads fetch
	 * content again; iteration locks the map as a synchronizedMap requires.
	 */
	public static void refreshCachedReads(RemoteFile remoteFile) {
        synchronized (fileCacheByHandle) {
            for (StreamingRandomAccessFile srAccessFile : fileCacheByHandle.values()) {
                if (srAccessFile.getRemoteFile().equals(remoteFile)) {
                    srAccessFile.invalidateCachedRead();
                }
            }
        }
	}
	
	/**
	 * True while at least one open or createFile handle is counted for the file, since
	 * removeOpenedFile deletes entries at zero.
	 */
	public static boolean isFileOpen(RemoteFile file) {
		return openFiles.containsKey(file);
	}
	
	public static void addActivityDetector(ActivityDetector ad) {
		activityDetectors.add(ad);
	}
	
	public static void removeActivityDetector(ActivityDetector ad) {
		activityDetectors.remove(ad);
	}
	
	/**
	 * Tests only the last path component, with matches() against the platform regex, and notifies
	 * the user listing the unsupported characters. Callers in this class ignore the returned value
	 * and use the call for its notification.
	 */
	public static boolean hasBadPath(String path) {
	    File file = new File(path);
	    Pattern p = NativeHelper.getInvalidCharsRegex();
	    Matcher m = p.matcher(file.getName());

	    boolean matches = m.matches();

	    if (matches) {
            NotificationManager.notifyUser(
                i18n.tr("Cannot create file"),
                i18n.tr("{0} contains characters that are not supported in {1}: {2}",
                        file, GeneralConfig.getBrandName(), RemoteFile.getInvalidCharsString()));
	    }
	    
	    return matches;
	}
	
	/**
	 * Commits pending writes before a rename on Linux only; a commit failure is logged and the
	 * move still goes ahead.
	 */
	private static void safeCommitForMove(RemoteFile file) {
	    if (Platform.isLinux()) {
	        try {
	            commitPendingChanges(file, true);
	        } catch (IOException e) {
	            log.error("Error pushing out changes for: " + file, e);
	        }
	    }
	}
	
	/**
	 * Puts the numeric status code into the same map and returns it, so handlers can end with
	 * return addStatus(result, status).
	 */
	private static Map<String, Object> addStatus(Map<String, Object> argsMap, FsStatus status){
		argsMap.put("status", status.getStatus());
		return argsMap;
	}
	
	/**
	 * Commits every writer handle of the file that has pending changes and returns true if any
	 * commit reported true; a file with no writers gives false. Without forceCommit, network IO is
	 * cancelled before each commit and resumed once in the finally block, even if a commit throws.
	 * The list is locked while iterating because it is a synchronizedList.
	 */
	private static boolean commitPendingChanges(RemoteFile remoteFile, boolean forceCommit) throws IOException {
	    List<StreamingRandomAccessFile> sList = writersByFile.get(remoteFile);
	    boolean committed = false;
	    
	    boolean canceledScheduledUploads = false;
        try {
            if (sList != null) {
                synchronized (sList) {
                    for (StreamingRandomAccessFile srFile : sList) {
                        if (srFile.getHasPendingChanges()) {
                            if (!forceCommit) {
                                canceledScheduledUploads = true;
                                SyncManager.getInstance().cancelNetworkIO(remoteFile);
                            }
                            committed |= srFile.commit();
                        }
                    }
                }
            }
        } finally {
            if (canceledScheduledUploads) {
                SyncManager.getInstance().resumeNetworkIO(remoteFile);
            }
        }
        return committed;
	}
	
	/**
	 * The first open stores 1 and each further open adds one, so two opens without a close leave
	 * 2.
	 */
	private static void incrementOpenFileCount(RemoteFile file) {
	   synchronized(openFiles) {
	        Integer val = openFiles.get(file);
	        if (val == null) {
	            val = new Integer(1);
	        } else {
	            val = val + 1;
	        }
	        
	        openFiles.put(file, val);
	    }
	}
	
	private static void removeOpenedFile(RemoteFile file) {
		removeOpenedFile(file, false);
	}
	
	/**
	 * Lowers the count by one, keeping the entry while it stays above zero unless force is set;
	 * with force, or at zero, the entry is removed. A file with no entry is left alone, so an
	 * extra close cannot make a count negative.
	 */
	private static void removeOpenedFile(RemoteFile file, boolean force) {
		synchronized (openFiles) {
			Integer val = openFiles.get(file);
			if (val != null) {
				val = val - 1;
				if (val > 0 && !force) {
					openFiles.put(file, val);
				} else {
					openFiles.remove(file);
				}
			}
		}
	}
	
	/**
	 * Called after each successful ReadFileData, so every detector sees every read.
	 */
	private static void tryTouchList(RemoteFile remoteFile) {
	    for (ActivityDetector detector : activityDetectors) {
	        detector.tryTouchList(remoteFile);
	    }
	}

	/**
	 * "special" is "." or "..", and "file" is the reference path from the caller. For ".." the
	 * parent of that path is used, and the special name is reported back as "name": special ".."
	 * with file "/a/b" describes "/a" under the name "..". If no entry is found, getAttributes
	 * returns NOT_FOUND with ENOENT.
	 */
	private static FsStatus getSpecialAttributes(String special, String file, Map<String, Object> result) {
		RemoteFile rf = RemoteFile.getByPath(FileUtility.getCleanPath(file));
		if (special.equals("..") && rf != null) {
			rf = rf.getParentFile();
		}
		return getAttributes(rf, result, file, special);
	}
}
