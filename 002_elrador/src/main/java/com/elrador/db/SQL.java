/*
 * Names every SQL statement used against the local database and hands out JDBC prepared statements
 * for them. Each constant holds its query text and an optional row limit; getQuery() turns these
 * into the final text, choosing "LIMIT n" or "TOP n" by asking DBServer. prepared() builds a
 * statement through DBServer on first use and caches it in one static map shared by all constants,
 * so later calls get the same object back. reset() closes and forgets every cached statement,
 * after which prepared() builds fresh ones.
 */
package com.elrador.db;

import com.elrador.filesystem.Chunk;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Constants are used as keys into the statement cache, so each one is prepared at most once until
 * reset() runs.
 */
public enum SQL {
    /**
     * last_insert_rowid() is the SQLite function giving the rowid of the latest successful insert
     * on the same connection, so it must run after the insert it reports on.
     */
    CALL_IDENTITY("select last_insert_rowid()"),
    GET_PLAYLIST_BY_NAME_AND_STATE("SELECT * FROM Playlist where name=? and state=?"),
    GET_PLAYLISTS_BY_STATE("SELECT * FROM Playlist where state=?"),
    /**
     * Returns only three columns, not whole rows, and excludes rows whose remoteId is -1, a filter
     * shared by several queries below.
     */
    GET_FILES_BY_CATEGORY("SELECT serverSize, name, remoteId from RemoteFile where category=? AND remoteId != -1 AND isDeleted=0"),
    DELETE_PLAYLISTS_BY_STATE("DELETE from Playlist where state=?"),
    GET_FILE_BY_ID("SELECT * FROM RemoteFile WHERE id = ?"),
    GET_FILE_BY_PARENT("SELECT * FROM RemoteFile WHERE parentId= ?"),
    GET_FILE_BY_PARENT_AND_SERVER_ID("SELECT * FROM RemoteFile WHERE parentId= ? and serverId=?"),
    /**
     * Needed beside the "serverId=?" form because in SQL a comparison with NULL is never true, so
     * binding null there would match nothing.
     */
    GET_FILE_BY_PARENT_AND_SERVER_ID_IS_NULL("SELECT * FROM RemoteFile WHERE parentId= ? AND serverId is null"),
    GET_CHILD_IDS_BY_PARENT("SELECT id FROM RemoteFile WHERE parentId = ? "),
    GET_FILE_BY_PARENT_AND_NAME("SELECT * FROM RemoteFile where parentId=? AND name=?"),
    GET_LATEST_UPLOADED_FILE("SELECT * FROM RemoteFile where remoteId != -1 AND isDeleted=0 order by id DESC limit 1"),
    /**
     * Binds only one parameter, the name; no size column appears in the condition.
     */
    GET_FILE_BY_NAME_AND_SIZE("SELECT * FROM RemoteFile where remoteId != -1 AND name=? AND isDeleted=0"),
    GET_FILE_BY_PARENT_AND_NAME_UNDELETED("SELECT * FROM RemoteFile where parentId=? AND name=? AND isDeleted=0"),
    GET_FILE_BY_PARENT_AND_DELETED("SELECT * FROM RemoteFile where parentId=? AND isDeleted=?"),
    GET_FILE_BY_REMOTE_ID_AND_DELETED("SELECT * FROM RemoteFile where remoteId=? AND isDeleted=?"),
    GET_FILE_BY_REAL_ID_AND_DELETED("SELECT * FROM RemoteFile where realId=? AND isDeleted=?"),
    /**
     * Built with a limit, so the text starts at "*" and getQuery() prepends SELECT; with LIMIT
     * syntax this becomes "SELECT * FROM RemoteFile WHERE ... LIMIT 1". Rows with an empty or null
     * digest are excluded.
     */
    GET_FILE_BY_LOCAL_DIGEST_AND_SIZE("* FROM RemoteFile WHERE localDigest=? AND localSize=? AND localDigest != '' AND localDigest is NOT NULL AND isDir = 0 AND isChunkComplete=1", 1),
    GET_CHILDREN_COUNT("SELECT COUNT(*) FROM RemoteFile WHERE parentId=?"),
    GET_CHILDREN_COUNT_BY_DELETED("SELECT COUNT(*) FROM RemoteFile WHERE parentId=? AND isDeleted=?"),
    GET_FILE_BY_LOCAL_CHANGED_SPECIAL("SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id <= ?"),
    GET_LOCAL_CHANGED_LINKED_FOLDERS("SELECT * FROM RemoteFile WHERE isDir=1 AND isLocalChanged=1 AND nextUploadTime <= ? AND parentid = ?"),
    /**
     * Keyset paging: parameters are isDir, time cutoff, last id already seen and page size; after
     * a batch ending at id 120 the next call binds 120, so no row is returned twice even if rows
     * change between pages.
     */
    GET_FILE_BY_LOCAL_CHANGED("SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id > ? ORDER BY id LIMIT ?"),
    UPDATE_LOCAL_CHANGED_FILES_BY_SERVER_ID("UPDATE RemoteFile SET nextUploadTime=? where isLocalChanged=1 and serverid=?"),
    /**
     * The quoted alias names the result column COUNT so callers can read it by name; the SUM
     * variants below use the same alias and yield NULL rather than 0 when no row matches.
     */
    GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND nextUploadTime <= ?"),
    GET_NUM_FILES_TO_UPLOAD("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND isDir = 0 AND isDeleted = 0 AND nextUploadTime <= ?"),
    GET_SIZE_TO_UPLOAD("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND nextUploadTime <= ?"),
    /**
     * Sums the growth of each file; a row whose localSize is below serverSize lowers the total, so
     * the result can be smaller than the sum of the positive differences.
     */
    GET_SIZE_LOCALLY_CHANGED("SELECT SUM(localSize - serverSize) FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND owner=? AND localSize < ?"),
    GET_DISK_SPACE_USED("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE watchedAncestorId <= 0"),
    GET_DISK_SPACE_USED_SERVER("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId > 0"),
    GET_DISK_SPACE_USED_LOCAL("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId <= 0 AND isLocalChanged=1"),
    /**
     * First parameter is the new ancestor id and second the one being replaced.
     */
    REMOVE_WATCHED_ANCESTRY("Update remoteFile set watchedAncestorId = ? where watchedAncestorId = ?"),
    GET_SIZE_OF_FILES("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    FLATTEN_CACHE_POLICY("UPDATE RemoteFile SET SyncPriority = ? where category = ?"),
    /**
     * Oldest accessed files come first because of ORDER BY lastAccessed; parameters are the
     * access-time cutoff and the row count.
     */
    GET_FILE_BY_AGE_IN_CACHE("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority<=0 AND remoteId > 0 AND isDir=0 AND watchedAncestorId <= 0 AND lastAccessed < ? ORDER BY lastAccessed LIMIT ?"),
    /**
     * Differs from the age query above by requiring syncPriority strictly below 0 and by having no
     * ORDER BY, so rows come back in no defined order.
     */
    GET_FILE_TO_DEFLATE("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority < 0 AND isDir=0 AND watchedAncestorId <= 0 AND remoteId > 0 AND lastAccessed < ? LIMIT ?"),
    /**
     * Highest syncPriority first; the single parameter is the batch size.
     */
    GET_FILE_TO_SYNC("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"),
    /**
     * Picks files with no server change but incomplete chunks, i.e. downloads that stopped part
     * way.
     */
    GET_FILE_TO_SYNC_PARTIAL("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"),
    GET_WATCHED_FILES_TO_SYNC("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"),
    GET_WATCHED_FILES_TO_SYNC_SC("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isChunkComplete=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"),
    /**
     * Uses exactly the conditions of GET_FILE_TO_SYNC, and the partial count below matches
     * GET_FILE_TO_SYNC_PARTIAL, so counts agree with what those queries can return.
     */
    GET_NUM_FILES_TO_SYNC("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_NUM_FILES_TO_SYNC_PARTIAL("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_NUM_WATCHED_FILES_TO_SYNC("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND remoteId > 0 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_NUM_WATCHED_FILES_TO_SYNC_SC("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_SIZE_TO_SYNC("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_SIZE_TO_SYNC_PARTIAL("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    /**
     * The ALL variants drop the syncPriority>0 condition and any ordering.
     */
    GET_ALL_FILES_TO_SYNC("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"),
    GET_ALL_FILES_TO_SYNC_PARTIAL("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"),
    GET_NUM_ALL_FILES_TO_SYNC("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    GET_NUM_ALL_FILES_TO_SYNC_PARTIAL("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    GET_SIZE_ALL_FILES_TO_SYNC("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    GET_WATCHED_FILES_SIZE_TO_SYNC("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_SC_WATCHED_FILES_SIZE_TO_SYNC("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
    /**
     * Limit 1 makes the query return only the first row of the table.
     */
    GET_VERSION("* FROM Version", 1),
    GET_QUOTA("* FROM Quota", 1),
    /**
     * First parameter is the new parent id, second the old one; the other "change id" updates
     * below take the same new-then-old order.
     */
    UPDATE_FILE_CHANGE_PARENT("update RemoteFile set parentId=? where parentId=?"),
    /**
     * Offset paging: with a page size of 100 the third page binds 100 and 200.
     */
    GET_LOCAL_REMOTEFILES("SELECT * FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0 LIMIT ? OFFSET ?"),
    GET_LOCAL_REMOTEFILES_COUNT("SELECT COUNT(*) FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0"),
    GET_LOCAL_ALLREMOTEFILES("SELECT * FROM RemoteFile LIMIT ? OFFSET ?"),
    GET_LOCAL_ALLREMOTEFILES_COUNT("SELECT COUNT(*) FROM RemoteFile"),
    /**
     * Rows moved off the given ancestor get the fixed value -2 rather than a bound one.
     */
    UPDATE_FILES_CHANGE_ANCESTOR("UPDATE RemoteFile set watchedAncestorId =-2 where watchedAncestorId = ?"),
    /**
     * Takes no parameters; since "!=" with a NULL operand is never true, files with a null local
     * or server digest are not marked.
     */
    RESET_FILES_FOR_UPLOAD("UPDATE RemoteFile set isLocalChanged=1 where isDir=0 and isLocalChanged=0 and isServerChanged=0 and isChunkComplete=1 and localDigest != serverDigest"),
    UPDATE_SPECIAL_FILE_ID("UPDATE RemoteFile set id = ? where id = ?"),
    UPDATE_SHARE_CHANGE_FILE("update shareaction set fileId=? where fileId=?"),
    GET_USER_FILE_PREFS_BY_ID("* FROM UserFilePrefs WHERE fileId = ?", 1),
    GET_ALL_SYMLINKS("SELECT * FROM UserFilePrefs WHERE symlinkPath IS NOT NULL"),
    GET_SYMLINK("* FROM UserFilePrefs WHERE symlinkPath = ?", 1),
    GET_SYMLINK_BY_ID("SELECT * FROM UserFilePrefs WHERE fileId = ? AND symlinkPath IS NOT NULL"),
    GET_TRANSACTIONAL_OPERATIONS_BY_ACTION("SELECT * FROM TransactionalOperation WHERE action=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCID("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourceFileId=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCPATH("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourcePath=?"),
    /**
     * Chunk.STANDARD is pasted into the text as a literal. The first two branches each test
     * whether a chunk spans one point and the third whether it lies inside a range: for points 100
     * and 200 and range 100 to 200, chunk 50-150 matches the first, 150-250 the second and 120-180
     * the third. Results are ordered by start.
     */
    GET_OVERLAPPED_CHUNKS("SELECT * FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD + "' AND ((positionStart <= ? AND positionEnd > ?) OR (positionStart <= ? AND positionEnd > ?) OR (positionStart >= ? AND positionEnd <= ?)) ORDER BY positionStart"),
    /**
     * With limit 1 only the nearest standard chunk starting after the given position is returned.
     */
    GET_NEXT_CHUNK("* FROM Chunk where fileId= ? AND type= '" + Chunk.STANDARD + "' AND positionStart > ? ORDER BY positionStart", 1),
    /**
     * "Last" means highest id, the most recently inserted row, which need not be the chunk with
     * the highest position.
     */
    GET_LAST_CHUNK("* FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD + "' order by id desc", 1),
    GET_CHUNK_BY_ID("SELECT * FROM Chunk where id = ?"),
    GET_CHUNK_BY_POSITIONS("SELECT * FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD + "' AND positionStart = ? and positionEnd = ?"),
    DELETE_ALL_CHUNKS_FOR_FILE("DELETE FROM Chunk where fileId = ?"),
    DELETE_NON_STANDARD_CHUNKS_FOR_FILE("DELETE FROM Chunk where fileId = ? and type != '" + Chunk.STANDARD + "'"),
    DELETE_STANDARD_CHUNKS_FOR_FILE("DELETE FROM Chunk where fileId= ? and type='" + Chunk.STANDARD + "'"),
    /**
     * First parameter is the target file id, second the source; chunks of every type are copied.
     */
    COPY_CHUNKS("INSERT INTO Chunk (fileId, positionStart, positionEnd, realPosition, type) select ?, positionStart, positionEnd, realPosition, type from Chunk where fileId = ?"),
    CHANGE_FILE_ID("UPDATE Chunk set fileId=? where fileId=?"),
    GET_OVERLAPPED_CHUNK("SELECT * from Chunk where fileId = ? AND type = '" + Chunk.STANDARD + "' AND positionStart <= ? AND positionEnd > ?"),
    /**
     * Removes chunks of every type starting past the given position, not only standard ones.
     */
    DELETE_LARGER_CHUNKS_FOR_FILE("DELETE FROM Chunk where fileId = ? and positionStart > ?"),
    /**
     * Returns NULL rather than 0 for a file with no standard chunks.
     */
    GET_FILE_SIZE_FROM_CHUNKS("SELECT SUM(positionEnd-positionStart) FROM Chunk where fileId = ? and type ='" + Chunk.STANDARD + "'"),
    COUNT_ALL_UNACQUIRED_CHUNKS("SELECT count(*) FROM Chunk WHERE type != '" + Chunk.STANDARD + "' AND acquired=0"),
    /**
     * Ordered by fileId so a page keeps a file's unacquired chunks together as far as the limit
     * allows.
     */
    GET_UNACQUIRED_CHUNKS_PAGE("SELECT * FROM Chunk WHERE type != '" + Chunk.STANDARD + "' AND acquired=0 order by fileId LIMIT ?"),
    GET_METADATA_CHUNKS_FOR_FILE("SELECT * FROM Chunk WHERE fileId= ? AND type != '" + Chunk.STANDARD + "'"),
    GET_SIZE_OF_METADATA_CHUNKS_FOR_FILE("SELECT SUM(positionEnd - positionStart) FROM Chunk WHERE fileId=? AND type != '" + Chunk.STANDARD + "'"),
    GET_TYPED_CHUNK_FOR_FILE("SELECT * FROM Chunk WHERE fileId = ? AND type = ? order by positionStart"),
    DELETE_ALL_TRANSACTIONS_BY_ID("DELETE from transactionaloperation where id=? or parentop=?"),
    GET_SPECIAL_FILE_OP_BY_TYPE("SELECT * FROM SpecialFileOp WHERE type=?"),
    GET_SPECIAL_FILE_OP_BY_TYPE_AND_ID("SELECT * FROM SpecialFileOp WHERE fileId=? and type =?"),
    GET_SPECIAL_FILE_OP_BY_ID("Select * from SpecialFileOp WHERE id=?"),
    /**
     * The EXCEPT removes any file that still has an unacquired non-standard chunk, leaving files
     * whose such chunks are all acquired: file 7 with one acquired and one unacquired chunk
     * appears in both halves and is dropped. Bind the same lower file id twice, then the limit,
     * which together with the inner ORDER BY applies to the whole compound select in SQLite.
     */
    GET_ITUNES_FILES_READY_TO_IMPORT("SELECT * FROM RemoteFile WHERE id IN " +
            "(SELECT fileId FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=1 AND fileId > ? " +
            "EXCEPT SELECT fileId FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=0 AND fileId > ? " +
            "ORDER BY fileId LIMIT ?) " +
            "ORDER BY id"),
    /**
     * Counts files with at least one non-standard chunk; the next query narrows this to files with
     * at least one unacquired one.
     */
    GET_ITUNES_NUM_FILES("SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN (SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "')"),
    GET_ITUNES_NUM_FILES_NOT_READY("SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN (SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=0)"),
    GET_WATCHED_FOLDER_INFO_BY_FOLDER_ID("SELECT * FROM WatchedFolderInfo WHERE folderId = ?"),
    GET_WATCHED_FOLDER_INFO_BY_ID("SELECT * FROM WatchedFolderInfo WHERE id = ?"),
    GET_WATCHED_FOLDER_INFO_BY_CACHE_PATH("SELECT * FROM WatchedFolderInfo WHERE cachePath = ?"),
    GET_ALL_WATCHED_FOLDERS("SELECT * FROM WatchedFolderInfo"),
    GET_WATCHED_FOLDERS_PENDING_CANCEL("SELECT * FROM WatchedFolderInfo where pendingCancel=1"),
    GET_WATCHED_FOLDERS_BY_LSWI_ID("SELECT * FROM WatchedFolderInfo WHERE lswid=?"),
    GET_ALL_WATCHED_FOLDER_PATHS("SELECT cachePath FROM WatchedFolderInfo"),
    /**
     * Keyset paging on id for one delayed-info type: parameters are type, last id seen and page
     * size.
     */
    GET_DELAYED_INFO_TO_APPLY("SELECT * FROM DelayedSyncInfo where type = ? and id > ? ORDER BY id LIMIT ?"),
    DELETE_ALL_FROM_DELAYED_INFO("DELETE FROM DelayedSyncInfo"),
    GET_DELAYED_INFO_COUNT("SELECT COUNT(*) FROM DelayedSyncInfo where type = ?"),
    GET_NATIVE_ATTR_BY_FILE_ID("SELECT * FROM NativeExtAttrs WHERE fileId = ?"),
    UPDATE_NATIVE_ATTRS("update NativeExtAttrs set fileId=? where fileId=?"),
    GET_RECENT_FILE_BY_UPDATE_TIME("SELECT * FROM RecentFile ORDER BY lastModified DESC LIMIT ?"),
    GET_RECENT_FILE_BY_FILE_ID("SELECT * FROM RecentFile WHERE fileId=?"),
    GET_LOCAL_SERVER_FILE_BY_ID("SELECT * FROM LocalServerFile where id=?"),
    GET_LOCAL_SERVER_FILE_BY_PARENT_AND_NAME("SELECT * FROM LocalServerFile WHERE parentId=? and name=?"),
    GET_LOCAL_SERVER_FILE_BY_PARENT("SELECT * FROM LocalServerFile WHERE parentId=?"),
    GET_LOCAL_SERVER_WATCH_INFO_BY_FOLDER_ID("SELECT * FROM LocalServerWatchInfo WHERE lsfId = ?"),
    GET_LOCAL_SERVER_WATCH_INFO_BY_ID("SELECT * FROM LocalServerWatchInfo WHERE id = ?"),
    GET_LOCAL_SERVER_WATCH_INFO_BY_CACHE_PATH("SELECT * FROM LocalServerWatchInfo WHERE cachePath = ?"),
    GET_ALL_LOCAL_SERVER_WATCH_INFOS("SELECT * FROM LocalServerWatchInfo"),
    GET_LOCAL_SERVER_MUSIC_FIND_BY_ID("SELECT * FROM LocalServerMusicMetadata WHERE id = ?"),
    GET_LOCAL_SERVER_MUSIC_FIND_BY_LSF("SELECT * FROM LocalServerMusicMetadata WHERE fileId = ?"),
    /**
     * Parameters are the modification cutoff and the last id seen, so callers can page through
     * changes in id order.
     */
    GET_LOCAL_SERVER_MUSIC_CHANGED("SELECT * FROM LocalServerMusicMetadata WHERE lastModified >= ? AND id > ? ORDER BY id"),
    /**
     * Appends to the earlier constant's text; this works because enum constants are constructed in
     * declaration order, so the referenced constant already holds its query.
     */
    GET_LOCAL_SERVER_MUSIC_CHANGED_LIMIT(GET_LOCAL_SERVER_MUSIC_CHANGED.query + " LIMIT ?"),
    GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC("SELECT * FROM LocalServerMusicMetadata WHERE deleted = 0 AND id > ? ORDER BY id"),
    GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC_LIMIT(GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
    /**
     * Tracks come back in album order, by disk then track.
     */
    GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ALBUM_ARTIST("SELECT * FROM LocalServerMusicMetadata WHERE albumArtist = ? AND album = ? ORDER BY disk, track"),
    GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ARTIST("SELECT * FROM LocalServerMusicMetadata WHERE artist = ? AND album = ? ORDER BY disk, track"),
    COUNT_LOCAL_SERVER_MUSIC("SELECT COUNT(*) FROM LocalServerMusicMetadata WHERE deleted = 0"),
    GET_LOCAL_SERVER_VIDEO_FIND_BY_ID("SELECT * FROM LocalServerVideoMetadata WHERE id = ?"),
    GET_LOCAL_SERVER_VIDEO_FIND_BY_LSF("SELECT * FROM LocalServerVideoMetadata WHERE fileId = ?"),
    GET_LOCAL_SERVER_VIDEO_FIND_ROOT_NODES("SELECT * FROM LocalServerVideoMetadata WHERE isRoot = 1"),
    GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES("SELECT LocalServerVideoMetadata.* FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE isRoot = 0 AND parentId = ?"),
    /**
     * Built from the child-node query with results ordered by length descending, then name,
     * keeping at most three rows.
     */
    GET_LOCAL_SERVER_VIDEO_FIND_FIRST_CHILDREN_NODE(GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES.query + "ORDER BY length DESC, name LIMIT 3"),
    GET_LOCAL_SERVER_VIDEO_CHANGED("SELECT * FROM LocalServerVideoMetadata WHERE lastModified >= ? AND id > ? ORDER BY id"),
    GET_LOCAL_SERVER_VIDEO_CHANGED_LIMIT(GET_LOCAL_SERVER_VIDEO_CHANGED.query + " LIMIT ?"),
    COUNT_LOCAL_SERVER_VIDEO("SELECT COUNT(*) FROM LocalServerVideoMetadata WHERE length > 0"),
    /**
     * Counts video entries whose underlying file sits under the given parent, by joining on
     * fileId.
     */
    COUNT_LOCAL_SERVER_VIDEO_CHILDREN("SELECT COUNT(*) FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE parentId = ?"),
    /**
     * Parameters are the new isRoot value and then the parent id whose children are updated.
     */
    UPDATE_LOCAL_SERVER_VIDEO_MARK_CHILD_ROOT("UPDATE LocalServerVideoMetadata SET isRoot = ? WHERE id IN " +
            "(SELECT LocalServerVideoMetadata.id FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE parentId = ?)"),
    /**
     * First of four steps run in order: drop, create, insert, select. The drop comes first because
     * CREATE TEMP TABLE fails when the table already exists.
     */
    CLEANUP_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT("DROP TABLE IF EXISTS VideoParentCount;"),
    /**
     * Groups video entries by their file's parent, counting children and summing isRoot and isDir;
     * the left join sets nodeId to the parent's own video entry id, or NULL when the parent has
     * none.
     */
    PREPARE_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT("CREATE TEMP TABLE VideoParentCount AS SELECT parentId, COUNT() AS childCount, SUM(V.isRoot) AS isRootSum, SUM(LSF.isDir) AS isDirSum, V2.id AS nodeId FROM LocalServerVideoMetadata AS V JOIN LocalServerFile AS LSF ON V.fileID = LSF.id LEFT OUTER JOIN LocalServerVideoMetadata AS V2 ON LSF.parentId = V2.fileId GROUP BY LSF.parentId"),
    /**
     * Adds a zero-count row for each directory video entry not yet present as a nodeId, so empty
     * directories also appear; its fileId fills the parentId column.
     */
    RUN_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT("INSERT INTO VideoParentCount SELECT V.fileId, 0, 0, 0, V.id FROM LocalServerVideoMetadata AS V JOIN LocalServerFile AS LSF ON V.fileId = LSF.id AND LSF.isDir = 1 LEFT "
            + "OUTER JOIN VideoParentCount ON V.id = VideoParentCount.nodeId WHERE VideoParentCount.parentId IS NULL"),
    GET_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT("SELECT * FROM VideoParentCount"),
    GET_ITUNES_PERSISTENT_ID("SELECT * FROM PersistentMusicID WHERE persistentID = ?"),
    GET_ITUNES_PERSISTENT_ID_BY_PATH("SELECT * FROM PersistentMusicID WHERE path = ?"),
    /**
     * When several rows share a track id, the one with the latest lastModified wins.
     */
    GET_ITUNES_PERSISTENT_ID_BY_TRACK("SELECT * FROM PersistentMusicID WHERE trackID = ? ORDER BY lastModified DESC LIMIT 1"),
    DELETE_STALE_ITUNES_PERSISTENT_IDS("DELETE FROM PersistentMusicID WHERE lastModified < ?"),
    GET_LOCAL_SERVER_MUSIC_PLAYLIST_BY_PERSISTENT_ID("SELECT * FROM LocalServerMusicPlaylist WHERE persistentID = ?"),
    GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED("SELECT * FROM LocalServerMusicPlaylist WHERE lastDataModified >= ? AND id > ? ORDER BY id"),
    GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_LIMIT(GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED.query + " LIMIT ?"),
    GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC("SELECT * FROM LocalServerMusicPlaylist WHERE deleted = 0 AND id > ? ORDER BY id"),
    GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC_LIMIT(GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
    /**
     * Marks stale playlists deleted instead of removing them; parameters are the new
     * lastDataModified, the new lastModified and the cutoff, and rows touched at or after the
     * cutoff are kept.
     */
    DELETE_STALE_LOCAL_SERVER_MUSIC_PLAYLISTS("UPDATE LocalServerMusicPlaylist SET deleted = 1, lastDataModified = ?, lastModified = ? WHERE lastModified < ? AND deleted = 0"),
    /**
     * Raising lastDataModified on every live playlist makes the changed-playlist queries, which
     * filter on lastDataModified >= cutoff, return them all again for any cutoff not later than
     * the bound value.
     */
    MARK_LOCAL_SERVER_MUSIC_PLAYLISTS_DIRTY("UPDATE LocalServerMusicPlaylist SET lastDataModified = ? WHERE deleted = 0");

    /*
     * query is the SQL statement in String format.
     * limit is the limit to put on the result of the statement, or NO_LIMIT (-1) for none.
     * When a limit is set, query omits the leading "SELECT", which getQuery() adds together
     * with either a trailing "LIMIT n" or a leading "TOP n", depending on the database.
     */
    private static int NO_LIMIT = -1;
    private String query;
    private int limit;
    /**
     * One statement per constant, shared by all callers and by every constant; reset() locks on
     * this map while it empties it.
     */
    private static Map<SQL, PreparedStatement> statements = new EnumMap<SQL, PreparedStatement>(SQL.class);

    SQL(String query) {
        // Uses the literal -1 because an enum constructor may not read the non-final static
        // NO_LIMIT.
        this(query, -1);
    }

    SQL(String query, int limit) {
        this.query = query;
        this.limit = limit;
    }

    /**
     * On a cache hit the same statement object is returned, so parameters bound by an earlier
     * caller stay set until rebound. A null from DBServer is not cached, so the next call tries
     * again.
     */
    public PreparedStatement prepared() {
        PreparedStatement statement = statements.get(this);
        if (statement != null) {
            return statement;
        }
        // The text, including the LIMIT or TOP choice, is fixed when the statement is first built
        // and stays so until reset().
        statement = DBServer.getInstance().getPreparedStatement(getQuery());
        if (statement != null) {
            statements.put(this, statement);
        }
        return statement;
    }

    /**
     * For GET_VERSION (limit 1) this yields "SELECT * FROM Version LIMIT 1" or "SELECT TOP 1 *
     * FROM Version"; constants without a limit return their text unchanged.
     */
    public String getQuery() {
        if (limit == NO_LIMIT) {
            return query;
        }
        if (DBServer.getInstance().shouldUseLimit()) {
            return "SELECT " + query + " LIMIT " + limit;
        } else {
            return "SELECT TOP " + limit + " " + query;
        }
    }

    /**
     * Exceptions from close() are ignored so that one failing statement does not stop the others
     * from being closed.
     */
    public static void reset() {
        synchronized (statements) {
            for (PreparedStatement statement : statements.values()) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            // Emptying the map after closing makes the next prepared() call on any constant build
            // a new statement instead of returning a closed one.
            statements.clear();
        }
    }
}
