/*
 * Maps a tree of LocalServerFile records stored in the database onto real files under watched
 * cache directories. Virtual paths are built by walking parent ids up to the root. The first path
 * segment names a top directory, and its watch info supplies the cache path that the rest of the
 * path is resolved against. Lookups by id, path or file pass through refreshFromDisk and
 * refreshOrDelete, which copy disk metadata into the record, feed the content aggregator, push
 * path invalidations and delete records whose files are gone. Uploads call prepareUpdate, then
 * update for each chunk, writing into a sibling " (updating...)" file that is moved into place on
 * the last chunk. The shared topDirsBeingRemoved set hides top directories from lookups while
 * removeTopDir deletes them.
 */
package com.elrador.local.server;

import com.elrador.app.RunnableManager;
import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.LocalServerWatchInfo;
import com.elrador.local.server.metadata.ContentAggregator;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.pushnotifications.PathInvalidatorPushNotification;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton reached through getInstance; findById, findRoot and findChildByName are synchronized
 * on it, so those reads and child inserts run one at a time.
 */
public class LocalServerFileService {
    private static final Log log = LogFactory.getLog( LocalServerFileService.class );
    /**
     * Virtual path of the root record; every path handled by findByPath and getPathWithoutRoot is
     * expected to start with it.
     */
    private static String rootPath = "/";
    private static LocalServerFileService _instance = null;
    /**
     * Ids of top directories in the middle of removeTopDir; while an id is here, findByPath,
     * findTopDirectoryByFile, findTopDirs and refreshOrDelete behave as if it were absent. It is a
     * synchronized set because it is read from methods that are not synchronized.
     */
    private final Set<Long> topDirsBeingRemoved = Collections.synchronizedSet( new HashSet<Long>() );
    /**
     * Cached by findRoot after the first read that returns a record.
     */
    private LocalServerFile root = null;

    /**
     * Matches the temp names made by createTempFile, with or without the numeric suffix, e.g.
     * "a.txt (updating...)" or "a.txt (updating...) 3", so that findChildren and findByPath skip
     * them.
     */
    private static final Pattern UPDATING_FILENAME_PATTERN =
            Pattern.compile( ".+ \\(updating\\.\\.\\.\\)( [0-9]+)?$" );

    public static synchronized LocalServerFileService getInstance() {
        if ( _instance == null ) {
            _instance = new LocalServerFileService();
        }
        return _instance;
    }

    /**
     * Picks a free temp path next to the real file: if "/cache/a.txt (updating...)" exists it
     * tries " 2", then " 3", and so on. The parent directory is created so the later
     * RandomAccessFile open can create the file.
     */
    File createTempFile( final LocalServerFile lsf ) {
        String updatePath = getPathOnDisk( lsf );
        String tempPath = updatePath + " (updating...)";
        File tempFile = new File( tempPath );
        int addNumber = 2;
        while ( tempFile.exists() ) {
            tempFile = new File( tempPath + " " + addNumber++ );
        }
        tempFile.getParentFile().mkdirs();
        return tempFile;
    }

    /**
     * Returns the byte offset the client should resume from. An existing temp path on the record
     * is reused, so an interrupted upload continues at the length already written; otherwise a new
     * temp file is chosen and the record is saved as updating before any data arrives, which stops
     * refreshOrDelete from deleting it while the real file is still missing.
     */
    public long prepareUpdate( final LocalServerFile lsf ) throws IOException {
        File tempFile;
        if ( StringUtils.isNotEmpty( lsf.tempFile ) ) {
            tempFile = new File( lsf.tempFile );
        } else {
            tempFile = createTempFile( lsf );
            lsf.setTempFile( tempFile.getPath() );
            lsf.setIsUpdating( true );
            lsf.save();
        }
        // File.length() is 0 for a file that does not exist yet, so a fresh upload starts at
        // offset 0.
        long offset = tempFile.length();
        log.debug( "prepareUpdate, offset=" + offset + " [" + tempFile + "]" );
        return offset;
    }

    /**
     * Writes the stream into the temp file recorded by prepareUpdate, starting at offset and
     * reading until the stream ends. The real path keeps its old content until a call with hasEnd
     * set moves the temp file over it.
     */
    public void update( final LocalServerFile lsf, final InputStream inputData,
                        final long offset, final boolean hasEnd ) throws IOException {
        File tempFile = new File( lsf.tempFile );
        // Mode "rw" creates the temp file if prepareUpdate only chose its name.
        RandomAccessFile file = new RandomAccessFile( tempFile, "rw" );
        int bytesRead;
        long totalBytes = 0;
        try {
            file.seek( offset );

            final byte[] buffer = new byte[ 4096 ];
            while ( ( bytesRead = inputData.read( buffer ) ) >= 0 ) {
                file.write( buffer, 0, bytesRead );
                totalBytes += bytesRead;
            }
        } finally {
            // Closed in finally so a failing stream does not leave the file handle open; the bytes
            // written so far stay on disk and become the next prepareUpdate offset.
            file.close();
            log.debug( "wrote " + totalBytes + " bytes to " + tempFile + " at offset " + offset );
        }
        // Only the last chunk finishes the upload: the temp file is moved onto the real path, the
        // updating flags are cleared and the record is refreshed from the moved file.
        if ( hasEnd ) {
            File realFile = getFile( lsf );
            realFile.getParentFile().mkdirs();
            FileUtility.move( tempFile, realFile, true );
            lsf.setTempFile( null );
            lsf.setIsUpdating( false );
            refreshOrDelete( false, lsf, true );
            log.debug( "update complete for [" + lsf + "]" );
        }
    }

    /**
     * Returns false when the file cannot be resolved, does not exist, or is hidden on a
     * non-Windows platform, and true otherwise; the root always counts as present. The name,
     * modification time, size, directory flag and writability are compared with the record and
     * overwritten. Any difference clears the digest, saves the record, optionally queues it for
     * aggregation and, for records that are not new, invalidates its path.
     */
    public boolean refreshFromDisk( final boolean isNew, final LocalServerFile lsf,
                                    final boolean doAggregation ) {
        if ( lsf.isRoot() ) {
            return true;
        }

        File file = getFile( lsf );
        if ( file == null || !file.exists() ) {
            log.info( "refresh from disk: file " + file + " does not exist: " + lsf );
            return false;
        } else {
            // Hidden files are reported as missing so that refreshOrDelete drops their records.
            if ( !Platform.isWindows() && file.isHidden() ) {
                log.info( "Refresh from disk: File " + file + " is hidden" );
                return false;
            }
            boolean different = false;

            String name = file.getName();
            // A top directory's disk path is its cache directory, whose name need not match the
            // stored folder name, so the name is left unchanged for top dirs.
            if ( !lsf.isTopDir() ) {
                // Once a difference is found the later comparisons are skipped by
                // short-circuiting, but every field is still assigned.
                different = different || !ObjectUtils.equals( lsf.name, name );
                lsf.name = name;
            }

            long lastModified = file.lastModified();
            different = different || !ObjectUtils.equals( lsf.lastModified, lastModified );
            lsf.lastModified = lastModified;

            long size = file.length();
            different = different || !ObjectUtils.equals( lsf.size, size );
            lsf.size = size;

            boolean newIsDir = file.isDirectory();
            different = different || !ObjectUtils.equals( lsf.isDir, newIsDir );
            lsf.isDir = newIsDir;

            boolean newWritable = file.canWrite();
            different = different || !ObjectUtils.equals( lsf.writable, newWritable );
            lsf.writable = newWritable;

            if ( different ) {
                // the stored digest no longer matches the file
                lsf.digest = null;
                lsf.save();
                if ( doAggregation ) {
                    ContentAggregator.getAggregator().addFile( lsf, isNew );
                }
                // New records push no invalidation of their own path here.
                if ( !isNew ) {
                    PathInvalidatorPushNotification.getInstance().invalidate( getPath( lsf ) );
                }
            }
            return true;
        }
    }

    /**
     * Does nothing if the top dir is already being removed; otherwise asks the folder watcher to
     * drop it on a separate one-time task, so the record stays in the database until that task
     * runs.
     */
    private void scheduleRemoveFolder( final LocalServerFile lsf ) {
        if ( topDirsBeingRemoved.contains( lsf.getId() ) ) {
            return;
        }
        log.info( "scheduling removal of top-dir: " + lsf );
        RunnableManager.getInstance().scheduleOneTimeTask( new SafeRunnable() {
            @Override
            public void safeRun() {
                FolderWatcher.getWatcher().removeFolder( lsf.getFile() );
            }
        } );
    }

    /**
     * Refreshes the lsf from disk, deleting it if appropriate.
     *
     * @return The lsf if it exists; null otherwise
     */
    private LocalServerFile refreshOrDelete( boolean isNew, final LocalServerFile lsf,
                                             boolean doAggregation ) {
        if ( lsf == null ) {
            return null;
        }
        // Refreshing comes first; the branches below only decide what to do when the file is gone.
        boolean deleted = !refreshFromDisk( isNew, lsf, doAggregation );

        // A vanished top directory is not deleted here but handed to the folder watcher, and the
        // caller sees null right away.
        if ( deleted && lsf.isTopDir() ) {
            scheduleRemoveFolder( lsf );
            return null;
        }

        // Records with an upload in progress are kept even though their real file may not exist
        // yet.
        if ( deleted && !lsf.getIsUpdating() ) {
            deleteAllFromDb( lsf );
            return null;
        } else {
            // A record that is still present is hidden if its own id is in topDirsBeingRemoved.
            if ( topDirsBeingRemoved.contains( lsf.getId() ) ) {
                return null;
            }

            return lsf;
        }
    }

    // Walks up the parents all the way to the root on every call.
    String getPath( final LocalServerFile lsf ) {
        // The recursion joins each name onto the parent's path, so root "/", top dir "Docs" and
        // child "a.txt" give "/Docs/a.txt" after FileUtility.getCleanPath. Each call reads every
        // ancestor from the database again.
        if ( lsf == null ) {
            return null;
        } else {
            if ( lsf.isRoot() ) {
                return rootPath;
            } else {
                return FileUtility.getCleanPath(
                        new File( getPath( findParent( lsf ) ), lsf.name ).getPath() );
            }
        }
    }

    public String getPathWithoutRoot( final LocalServerFile lsf ) {
        return getPathWithoutRoot( getPath( lsf ) );
    }

    /**
     * Strips the root prefix, e.g. "/Docs/a.txt" becomes "Docs/a.txt"; the root itself gives "",
     * which is returned as null.
     */
    private String getPathWithoutRoot( String path ) {
        if ( StringUtils.isEmpty( path ) ) {
            return null;
        } else {
            return StringUtils.defaultIfEmpty(
                    StringUtils.substringAfter( path, rootPath ), null );
        }
    }

    /**
     * Drops the top-dir segment and resolves the rest against the top dir's cache path. For
     * "Docs/sub/a.txt", substringBefore gives "Docs", substringAfter gives "/sub/a.txt", the slash
     * is stripped and a cache path of "/home/u/cache" yields "/home/u/cache/sub/a.txt". For the
     * top dir "Docs" alone, substringBefore returns the whole string, relPath becomes "" and the
     * cache directory itself is returned.
     */
    public String getPathOnDisk( final LocalServerFile lsf ) {
        String relPath = getPathWithoutRoot( lsf );
        relPath = StringUtils.substringAfter( relPath, StringUtils.substringBefore( relPath, "/" ) );
        // The root has no path without the root prefix, so it never reaches the watch-info lookup.
        if ( relPath == null ) {
            return null;
        }
        if ( relPath.startsWith( "/" ) ) {
            relPath = relPath.substring( 1 );
        }

        // watchedAncestorId is the id of the top dir that owns the subtree, which is how a watch
        // info is keyed.
        LocalServerWatchInfo info = LocalServerWatchInfo.getByLSFId( lsf.watchedAncestorId );
        String backingDir = info == null ? "" : info.getCachePath();

        if ( StringUtils.isEmpty( backingDir ) ) {
            log.error( "backingDir is empty for " + lsf );
            return null;
        }

        File backingDirFile = new File( backingDir );
        File fileOnDisk = null;
        if ( StringUtils.isEmpty( relPath ) || "/".equals( relPath ) ||
             File.separator.equals( relPath ) ) {
            fileOnDisk = backingDirFile;
        } else {
            fileOnDisk = new File( backingDirFile, relPath );
        }
        return FileUtility.getCleanPath( fileOnDisk.getAbsolutePath() );
    }

    /**
     * Returns null whenever getPathOnDisk could not resolve a disk path, e.g. for the root or a
     * top dir without a cache path.
     */
    File getFile( final LocalServerFile lsf ) {
        String path = getPathOnDisk( lsf );
        if ( !StringUtils.isEmpty( path ) ) {
            return new File( path );
        } else {
            return null;
        }
    }

    public LocalServerFile findParent( final LocalServerFile lsf ) {
        return findById( lsf.parentId, false, false );
    }

    public LocalServerFile findByIdSafe( long id, boolean refresh ) {
        return findByIdSafe( id, refresh, true );
    }

    /**
     * Same as findById, except that the root is also turned into null.
     */
    public LocalServerFile findByIdSafe( long id, boolean refresh, boolean doAggregation ) {
        return safe( findById( id, refresh, doAggregation ) );
    }

    /**
     * @return Returns null if the LSF is null or root, or the LSF otherwise.
     */
    private LocalServerFile safe( LocalServerFile lsf ) {
        if ( lsf == null || lsf.isRoot() ) {
            log.warn( "lsf is null or root: " + lsf );
            return null;
        } else {
            return lsf;
        }
    }

    /**
     * An id of -2 is answered with null without a query. With refresh set, a record whose file has
     * vanished may be deleted or scheduled for removal, and null is returned.
     */
    public synchronized LocalServerFile findById( long id, boolean refresh, boolean doAggregation ) {
        if ( id == -2 ) {
            return null;
        }

        LocalServerFile lsf = DBOps.read( LocalServerFile.class,
                                          SQL.GET_LOCAL_SERVER_FILE_BY_ID.prepared(),
                                          "could not find local server file by id", id );
        if ( lsf == null ) {
            return null;
        }

        if ( refresh ) {
            return refreshOrDelete( false, lsf, doAggregation );
        } else {
            return lsf;
        }
    }

    /**
     * Compute the digest and store it in the digest column.
     */
    public void computeDigest( LocalServerFile lsf ) {
        // A missing file clears the digest; the record is saved in both cases.
        File file = getFile( lsf );
        if ( file != null && file.exists() ) {
            lsf.digest = FileUtility.computeDigest( getFile( lsf ) );
        } else {
            lsf.digest = null;
        }
        lsf.save();
    }

    /**
     * Move the LSF.
     */
    public void move( LocalServerFile lsf, String newPath ) throws IOException {
        // Both parents stay null when the path is unchanged, so handleMove is only reached after a
        // real move.
        LocalServerFile oldParent = null;
        LocalServerFile newParent = null;

        String p = getPath( lsf );
        // Paths that differ only by case are treated as the same, so no move happens.
        if ( !StringUtils.equalsIgnoreCase( p, newPath ) ) {
            long oldParentId = lsf.getParentId();
            // "/Docs/b/c.txt" splits into parent "/Docs/b" and name "c.txt"; missing parent
            // directories are created as records.
            String parentPath = StringUtils.substringBeforeLast( newPath, "/" );
            String filename = StringUtils.substringAfterLast( newPath, "/" );
            newParent = findByPath( parentPath, true, true, true );
            if ( newParent == null ) {
                throw new IOException( "could not find parent " + parentPath + " for " + newPath );
            }

            // The old disk file must be resolved before the parent, name and watched ancestor
            // change, since getFile derives the path from those fields.
            File oldFile = getFile( lsf );
            lsf.setParentId( newParent.getId() );
            lsf.setName( filename );
            // Taking the new parent's watched ancestor makes a move into another top dir resolve
            // against that top dir's cache directory.
            lsf.setWatchedAncestorId( newParent.getWatchedAncestorId() );
            File newFile = getFile( lsf );

            // If only the destination exists, the record is just repointed; an error is logged
            // only when the file exists at neither path.
            if ( oldFile != null && oldFile.exists() ) {
                log.info( "moving from " + p + " to " + newPath + ". " + lsf );
                FileUtility.move( oldFile, newFile );
            } else if ( newFile != null && !newFile.exists() ) {
                log.error( "file doesn't exist at source path " + p + " or dest path " + newPath );
            }
            lsf.save();
            oldParent = findById( oldParentId, true, false );
        }
        refreshOrDelete( false, lsf, true );

        // Compared by reference, so after a path change this holds for any pair of separately read
        // parent records.
        if ( oldParent != newParent ) {
            LocalServerMetadataService.getInstance().handleMove( oldParent, newParent, lsf );
        }
    }

    /**
     * Delete everything in the LSF, from the filesystem and the db.
     */
    public void deleteFromDiskAndDb( LocalServerFile lsf ) {
        // The disk copy goes first, then deleteAllFromDb removes the record and every descendant
        // record.
        File file = getFile( lsf );
        if ( file != null && file.exists() ) {
            FileUtility.delete( file, true );
        }
        deleteAllFromDb( lsf );
    }

    public synchronized LocalServerFile findRoot() {
        if ( root == null ) {
            // The root is the record read with parent id -1.
            root = DBOps.read( LocalServerFile.class,
                               SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                               "could not find local server file root", -1l );
        }
        return root;
    }

    public List<LocalServerFile> findChildren( LocalServerFile lsf, boolean createMissing,
                                               boolean doAggregation ) {
        return findChildren( lsf, createMissing, doAggregation, null );
    }

    /**
     * Merges records from the database with the directory's current listing. Known children are
     * refreshed first (missing ones are deleted), then listed entries without a record, that are
     * not hidden and not upload temp files, are looked up or, with createMissing, created. The
     * filter applies to both groups.
     */
    public List<LocalServerFile> findChildren( LocalServerFile lsf, boolean createMissing,
                                               boolean doAggregation, FileFilter filter ) {
        List<LocalServerFile> children = new LinkedList<LocalServerFile>();
        Set<File> childFiles = new HashSet<File>();

        File[] allChildren = null;
        // The root has no directory of its own, so only its top-dir records from the database are
        // considered.
        if ( lsf.isDir && !lsf.isRoot() ) {
            File originalFile = getFile( lsf );
            if ( originalFile != null ) {
                allChildren = originalFile.listFiles();
            }
        }

        List<LocalServerFile> dbChildren = DBOps.readList( LocalServerFile.class,
                                                           SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                                                           "could not find children",
                                                           lsf.getId() );
        for ( LocalServerFile dbChild : dbChildren ) {
            dbChild = refreshOrDelete( false, dbChild, doAggregation );
            // When lsf is not a directory, its database children are still refreshed but none are
            // returned.
            if ( dbChild != null && lsf.isDir ) {
                File file = getFile( dbChild );
                if ( file != null && ( filter == null || filter.accept( file ) ) ) {
                    children.add( dbChild );
                }
                // Recorded even when the filter rejects the child, so the listing loop does not
                // look the same file up a second time.
                childFiles.add( getFile( dbChild ) );
            }
        }

        if ( allChildren != null ) {
            for ( File file : allChildren ) {
                if ( !childFiles.contains( file ) && !file.isHidden() &&
                     !shouldIgnore( file.getName() ) ) {
                    if ( filter == null || filter.accept( file ) ) {
                        LocalServerFile newChild =
                                findChildByName( lsf, file.getName(), createMissing, false,
                                                 doAggregation );
                        if ( newChild != null ) {
                            children.add( newChild );
                        }
                    }
                }
            }
        }
        return children;
    }

    private boolean shouldIgnore( String filename ) {
        return UPDATING_FILENAME_PATTERN.matcher( filename ).matches();
    }

    /**
     * Reads the child by parent id and name. Missing children are inserted only when
     * createIfAbsent is set and the parent is not the root, since top dirs come from createTopDir;
     * a new child inherits the parent's watched ancestor and is refreshed as new.
     */
    public synchronized LocalServerFile findChildByName( LocalServerFile lsf, String name,
                                                         boolean createIfAbsent,
                                                         boolean doRefreshInsteadOfDelete,
                                                         boolean doAggregation ) {
        LocalServerFile child = DBOps.read( LocalServerFile.class,
                                            SQL.GET_LOCAL_SERVER_FILE_BY_PARENT_AND_NAME.prepared(),
                                            "could not find child", lsf.getId(), name );
        boolean created = false;
        if ( child == null ) { // not yet in db
            // findRoot is read from the database or cache here; a null root would fail at this
            // line.
            if ( createIfAbsent && lsf.getId() != findRoot().getId() ) {
                child = new LocalServerFile( lsf.getId(), name, lsf.watchedAncestorId );
                child.insert();
                created = true;
            }
            if ( child == null ) {
                return null;
            }
        }

        // either only refresh, keeping the LSF even if it is missing on disk,
        // or refresh and delete it when it is gone
        if ( doRefreshInsteadOfDelete ) {
            refreshFromDisk( created, child, doAggregation );
            return child;
        } else {
            return refreshOrDelete( created, child, doAggregation );
        }
    }

    public LocalServerFile findByPathSafe( String path, boolean createMissing, boolean refresh ) {
        return findByPathSafe( path, createMissing, refresh, true );
    }

    public LocalServerFile findByPathSafe( String path, boolean createMissing, boolean refresh,
                                           boolean doAggregation ) {
        LocalServerFile lsf = findByPath( path, createMissing, refresh, doAggregation );
        return safe( lsf );
    }

    public LocalServerFile findByPath( String path, boolean createMissing, boolean refresh ) {
        return findByPath( path, createMissing, refresh, true );
    }

    /**
     * Walks from the root one segment at a time, e.g. "/Docs/a.txt" gives ["Docs", "a.txt"]. The
     * refresh flag is passed as doRefreshInsteadOfDelete, so true keeps records whose files are
     * missing, while false deletes them and stops the walk.
     */
    public LocalServerFile findByPath( String path, boolean createMissing, boolean refresh,
                                       boolean doAggregation ) {
        if ( StringUtils.isEmpty( path ) ) {
            return null;
        } else if ( rootPath.equals( path ) ) {
            return findRoot();
        }

        LocalServerFile childLsf = findRoot();

        // StringUtils.split drops empty segments, so doubled or trailing slashes add no steps.
        String[] elts = StringUtils.split( StringUtils.substringAfter( path, rootPath ), "/" );
        for ( String elt : Arrays.asList( elts ) ) {
            LocalServerFile parentLsf = childLsf;
            childLsf = findChildByName( parentLsf, elt, createMissing,
                                        refresh, doAggregation );
            if ( childLsf != null && topDirsBeingRemoved.contains( childLsf.getId() ) ) {
                return null;
            }

            if ( childLsf == null ) {
                // A missing upload temp name is expected, so no warning is logged for it.
                if ( !shouldIgnore( elt ) && createMissing ) {
                    log.warn( "couldn't find child " + elt + " of " + parentLsf );
                }
                return null;
            }
        }

        return childLsf;
    }

    /**
     * Returns the first top dir whose cache directory is a case-insensitive prefix of the file's
     * path. Both sides end in "/", so "/cache/Docs2/x" does not match a top dir at "/cache/Docs",
     * and a top directory itself matches its own entry.
     */
    public LocalServerFile findTopDirectoryByFile( final File file ) {
        if ( file == null ) {
            return null;
        }
        String filePath = FileUtility.getCleanPath( file.getAbsolutePath() );
        if ( file.isDirectory() && !StringUtils.endsWith( filePath, "/" ) ) {
            // directories are compared with a trailing "/"
            filePath += "/";
        }

        List<LocalServerFile> topDirs = findTopDirs();
        if ( topDirs == null || topDirs.isEmpty() ) {
            return null;
        }

        for ( LocalServerFile lsf : topDirs ) {
            String topDirOnDisk = getPathOnDisk( lsf );
            if ( !StringUtils.endsWith( topDirOnDisk, "/" ) ) {
                topDirOnDisk += "/";
            }
            if ( StringUtils.startsWithIgnoreCase( filePath, topDirOnDisk ) ) {
                if ( topDirsBeingRemoved.contains( lsf.getId() ) ) {
                    return null;
                }

                return lsf;
            }
        }
        return null;
    }

    /**
     * Resolves the file's path below its top dir's cache directory segment by segment; the top
     * directory itself has no segments and returns the top dir. As in findByPath, refresh acts as
     * doRefreshInsteadOfDelete.
     */
    public LocalServerFile findByFile( final File file, boolean createMissing, boolean refresh,
                                       boolean doAggregation ) {
        final LocalServerFile topDir = findTopDirectoryByFile( file );
        if ( topDir == null ) {
            return null;
        }

        String topDirPath = getPathOnDisk( topDir );
        if ( !StringUtils.endsWith( topDirPath, "/" ) ) {
            topDirPath += "/";
        }
        String filePath = FileUtility.getCleanPath( file.getAbsolutePath() );
        if ( file.isDirectory() && !StringUtils.endsWith( filePath, "/" ) ) {
            // directories are compared with a trailing "/"
            filePath += "/";
        }

        LocalServerFile parentLsf = topDir;

        String[] elts = StringUtils.split( StringUtils.substringAfter( filePath, topDirPath ), '/' );
        for ( String elt : elts ) {
            parentLsf = findChildByName( parentLsf, elt, createMissing, refresh, doAggregation );
            if ( parentLsf == null ) {
                return null;
            }
        }

        return parentLsf;
    }

    public boolean hasTopDir( long id ) {
        // Like findById, an id of -2 is answered without a query.
        if ( id == -2 ) {
            return false;
        }
        LocalServerFile root = findById( id, false, false );
        return root != null && root.isTopDir();
    }

    /**
     * Finds or creates the top directory with the given name under the root.
     */
    public LocalServerFile createTopDir( final String folderName ) {
        // The existing record is refreshed without creating anything. The new record is saved
        // twice because its id exists only after the first save, and a top dir's watched ancestor
        // must be its own id for getPathOnDisk to find its watch info.
        LocalServerFile root = findRoot();
        LocalServerFile topDir = findChildByName( root, folderName, false, false, false );
        if ( topDir == null ) {
            topDir = new LocalServerFile( root.getId(), folderName );
            topDir.isDir = true;
            topDir.save();
            topDir.setWatchedAncestorId( topDir.getId() );
            topDir.save();
        }

        return topDir;
    }

    /**
     * The id is marked before deletion so concurrent lookups already treat the top dir as gone,
     * and the finally block unmarks it whether the deletion worked or not. The watch info is
     * deleted only after the database tree is gone.
     */
    public boolean removeTopDir( LocalServerFile topDir ) {
        if ( topDir == null ) {
            return false;
        }
        long id = topDir.getId();
        try {
            topDirsBeingRemoved.add( id );

            if ( topDir == null || !deleteAllFromDb( topDir ) ) {
                return false;
            }

            LocalServerWatchInfo entry = LocalServerWatchInfo.getByLSFId( topDir.getId() );
            if ( entry != null ) {
                entry.delete();
            }

            return true;
        } finally {
            topDirsBeingRemoved.remove( id );
        }
    }

    /**
     * Delete everything in the LSF from the db only.
     */
    public boolean deleteAllFromDb( LocalServerFile lsf ) {
        if ( lsf == null ) {
          return false;
        }
        String parentPath = getPath( findParent( lsf ) );
        if ( deleteAllFromDbHelper( lsf ) ) {
            PathInvalidatorPushNotification.getInstance().invalidate( parentPath );
            return true;
        } else {
            return false;
        }
    }

    private boolean deleteAllFromDbHelper( LocalServerFile lsf ) {
        log.info( "deleting from db: " + lsf );
        // findChildren refreshes the children, so records whose files are already gone are deleted
        // on the way and not returned here.
        List<LocalServerFile> children = findChildren( lsf, false, true );
        boolean ok = true;
        for ( LocalServerFile child : children ) {
            // The recursive call comes before "&& ok", so a failure in one child does not skip its
            // siblings, and lsf.delete() is still attempted afterwards.
            ok = deleteAllFromDbHelper( child ) && ok;
        }

        return lsf.delete() && ok;
    }

    /**
     * Mark the file as new.
     */
    public void markNewFile( File file ) {
        ContentAggregator.getAggregator().addFile( file, true );
    }

    /**
     * Returns the top dirs under the root, leaving out those being removed; it is null if the
     * database read returns null, and empty if there is no root.
     */
    public List<LocalServerFile> findTopDirs() {
        LocalServerFile root = findRoot();
        if ( root != null ) {
            List<LocalServerFile> topDirs = DBOps.readList( LocalServerFile.class,
                                                            SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                                                            "could not find top dirs",
                                                            root.getId() );
            if ( topDirs == null ) {
                return null;
            }

            // i counts the kept entries so it stays aligned with the copy: for [A, B, C] with B
            // being removed, A moves i to 1, B is removed at index 1 leaving [A, C], and C moves i
            // to 2.
            int i = 0;
            List<LocalServerFile> topDirsToShow = new ArrayList<LocalServerFile>( topDirs );
            for ( LocalServerFile topDirDB : topDirs ) {
                if ( topDirsBeingRemoved.contains( topDirDB.getId() ) ) {
                    topDirsToShow.remove( i );
                } else {
                    i++;
                }
            }
            return topDirsToShow;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @param topDirCachePath the path being cached in the workspace
     * @param name desired local name of the local server file that tracks the
     *            cache. Used in creation only.
     * @param createIfMissing true if the top dir should be created if it is
     *            missing; false otherwise.
     * @return the top directory related to the given path
     */
    public LocalServerFile findOrCreateTopDir( final File topDirCachePath, final String name,
                                               final boolean createIfMissing ) {
        LocalServerFile topDir = null;

        LocalServerWatchInfo entry = null;
        File cacheFile = topDirCachePath;
        do {
            entry = LocalServerWatchInfo.getByCachePath( cacheFile.getAbsolutePath() );
            cacheFile = cacheFile.getParentFile();
        } while ( cacheFile != null && entry == null );
        if ( entry == null ) {
            if ( createIfMissing ) {
                topDir = createTopDir( name );
                // A watch info is added only when the top dir has none, so an existing top dir
                // with the same name keeps its own cache path.
                if ( LocalServerWatchInfo.getByLSFId( topDir.getId() ) == null ) {
                    new LocalServerWatchInfo( topDirCachePath.getAbsolutePath(), topDir.getId() ).save();
                }
            }
        } else {
            topDir = findById( entry.getLSFId(), false, true );
        }

        // safe turns a root result into null, as well as a missing or uncreated top dir.
        return safe( topDir );
    }

    /**
     * Adds up total and free disk space once per filesystem root returned by FileUtility.getRoot,
     * so two top dirs on the same drive are not counted twice. With top dirs on C:\a, C:\b and
     * D:\c, only C and D are measured. Values are summed in whatever units NativeHelper returns;
     * with no top dirs both are 0.
     */
    public Map<String, Object> getStorageInfo() {
        final HashSet<File> roots = new HashSet<File>();
        long storageLimit = 0;
        long storageLeft = 0;
        
        final List<LocalServerFile> topDirs = findTopDirs();
        if ( topDirs != null && !topDirs.isEmpty() ) {
            for ( LocalServerFile topDir : topDirs ) {
                File file = getFile( topDir );
                File rootDir = FileUtility.getRoot( file );
                if ( !roots.contains( rootDir ) ) {
                    long fileStorageLimit = NativeHelper.getTotalDiskSpace( file.getAbsolutePath() );
                    storageLimit += fileStorageLimit;
    
                    long fileStorageLeft = NativeHelper.getDiskSpace( file.getAbsolutePath() );
                    storageLeft += fileStorageLeft;

                    roots.add( rootDir );
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put( "storage_limit", storageLimit );
        result.put( "storage_left", storageLeft );
        return result;
    }
}
