package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.os.Platform;
import com.elrador.sync.SyncInfo;
import com.elrador.ui.MigrationDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Migration {
	/**
	 * Base schema for runInitialSetup, held as one string and split on every ";". Because of that
	 * split, no statement here may contain a semicolon inside a literal. Each CREATE uses IF NOT
	 * EXISTS, so running it against an existing database leaves existing tables and indexes
	 * untouched. The NOCASE collation on RemoteFile.name, together with the unique parentid_name
	 * index, makes names unique within a parent regardless of letter case: "a.txt" and "A.TXT"
	 * cannot share a parentId.
	 */
	private static final String baseChanges =
		"CREATE TABLE IF NOT EXISTS RemoteFile(" +
			"id            INTEGER PRIMARY KEY AUTOINCREMENT," +
			"name          TEXT COLLATE NOCASE NOT NULL," +
			"parentId      INTEGER NOT NULL," +
			"remoteId      INTEGER," +
			"serverDigest  TEXT," +
			"localDigest         TEXT," +
			"localSize           INTEGER," +
			"serverSize          INTEGER," +
			"localLastModified   INTEGER," +
			"serverLastModified  INTEGER," +
			"isLocalChanged      INTEGER," +
			"isServerChanged     INTEGER," +
			"isDeleted     INTEGER," +
			"isWritable    INTEGER," +
			"isMovable     INTEGER," +
			"owner         TEXT," +
			"lastContributor     TEXT," +
			"isDir         INTEGER," +
			"isLinked      INTEGER," +
			"previewType   INTEGER," +
			"otherProperties     BLOB," +
			"sharesInternal      BLOB," +
			"canShare      INTEGER," +
			"realId        INTEGER," +
			"syncPriority  INTEGER DEFAULT 0," +
			"lastAccessed  INTEGER DEFAULT 0," +
			"creationTime  INTEGER DEFAULT 0," +
			"isLocalContentChanged INTEGER," +
			"isChunkComplete       INTEGER DEFAULT 0," +
			"embeddable    INTEGER DEFAULT 0," +
			"category      INTEGER," +
			"deflatedCount INTEGER DEFAULT 0," +
			"nextUploadTime INTEGER DEFAULT 0," +
			"uploadBefore  INTEGER DEFAULT -2," +
			"uploadAfter   INTEGER DEFAULT -2," +
			"isChunked     INTEGER DEFAULT 0);" +
		"CREATE UNIQUE INDEX IF NOT EXISTS parentid_name ON RemoteFile (parentId, name);" +
		"CREATE INDEX IF NOT EXISTS is_local_changed ON RemoteFile (isLocalChanged, nextUploadTime);" +
		"CREATE INDEX IF NOT EXISTS local_digest_size ON RemoteFile (localDigest, localSize);" +
		"CREATE INDEX IF NOT EXISTS get_by_remoteId ON RemoteFile (remoteId);" +
		"CREATE INDEX IF NOT EXISTS real_id ON RemoteFile (realId);" +
		"CREATE INDEX IF NOT EXISTS files_to_upload on RemoteFile (isDir, isLocalChanged, parentId, name);" +
		"CREATE INDEX IF NOT EXISTS file_categories on RemoteFile (category);" +
		"CREATE INDEX IF NOT EXISTS deflate on RemoteFile (deflatedCount, syncPriority, isDir, isLocalChanged, lastAccessed);" +
		"CREATE INDEX IF NOT EXISTS sync on RemoteFile (syncPriority, isDir, isLocalChanged, isServerChanged, isChunkComplete);" +

		"CREATE TABLE IF NOT EXISTS SyncInfo (" +
			"id          INTEGER PRIMARY KEY AUTOINCREMENT," +
			"lastSynced  INTEGER DEFAULT 0 NOT NULL," +
			"lastSyncedActivities INTEGER DEFAULT 0 NOT NULL);" +

		"CREATE TABLE IF NOT EXISTS ShareAction (" +
			"id              INTEGER PRIMARY KEY AUTOINCREMENT," +
			"fileId          INTEGER NOT NULL," +
			"shareOpInternal INTEGER DEFAULT 0 NOT NULL," +
			"level           INTEGER," +
			"users           TEXT," +
			"subject         TEXT," +
			"message         TEXT," +
			"requireSignin   INTEGER," +
			"allowShare      INTEGER," +
			"isRetry         INTEGER);" +

		"CREATE TABLE IF NOT EXISTS NotificationHistoryItem (" +
			"id              INTEGER PRIMARY KEY AUTOINCREMENT," +
			"creationTime    INTEGER NOT NULL," +
			"type            INTEGER," +
			"viewed          INTEGER DEFAULT 0 NOT NULL," +
			"callback        BLOB," +
			"remoteId        TEXT);" +
		"CREATE INDEX IF NOT EXISTS creation_time ON NotificationHistoryItem (creationTime);" +
		"CREATE INDEX IF NOT EXISTS remote_id ON NotificationHistoryItem (remoteId);" +

		"CREATE TABLE IF NOT EXISTS Version (" +
			"id        INTEGER PRIMARY KEY AUTOINCREMENT," +
			"version   INTEGER DEFAULT 0 NOT NULL);" +

		"CREATE TABLE IF NOT EXISTS Quota (" +
			"id                  INTEGER PRIMARY KEY AUTOINCREMENT," +
			"maxSharedFolders    INTEGER DEFAULT 0 NOT NULL," +
			"sharedFolders       INTEGER DEFAULT 0 NOT NULL," +
			"maxFileSize         INTEGER DEFAULT 0 NOT NULL," +
			"activityTracking    INTEGER DEFAULT 0 NOT NULL," + 
			"useSSL              INTEGER DEFAULT 0 NOT NULL," + 
			"storageLimit        INTEGER," +
			"storageLeft         INTEGER);" +

		"CREATE TABLE IF NOT EXISTS FileConflictManager (" +
			"remoteFileRemoteId     INTEGER," +
			"isFileOpen             INTEGER," +
			"handleLastModified     INTEGER," +
			"remoteFileDataInternal BLOB," +
			"primary key (remoteFileRemoteId));" +
		
		"CREATE INDEX IF NOT EXISTS get_by_fcm_ready ON FileConflictManager (isFileOpen, handleLastModified, remoteFileDataInternal);" +

		"CREATE TABLE IF NOT EXISTS UserFilePrefs (" +
			"fileId      INTEGER NOT NULL," +
			"keepSynced  INTEGER DEFAULT 0," +
			"symlinkPath TEXT," +
			"PRIMARY KEY (fileId));" +

		"CREATE INDEX IF NOT EXISTS user_file_prefs_symlink_path ON UserFilePrefs (symlinkPath);" +
		
		"CREATE TABLE IF NOT EXISTS Chunk (" +
				"id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"fileId        INTEGER," +
				"positionStart INTEGER," +
				"positionEnd   INTEGER," +
				"realPosition  INTEGER ," +
				"type          TEXT," +
				"acquired      INTEGER);" +
		
		"CREATE UNIQUE INDEX IF NOT EXISTS virtual_pointer_with_type ON Chunk (fileId, type, positionStart, positionEnd);" +
		"CREATE INDEX IF NOT EXISTS unacquired_chunks on Chunk (acquired, type);" +
		
		"PRAGMA default_cache_size = 1500;" +
   		"PRAGMA cache_size = 1500;" +
		
		"CREATE TABLE IF NOT EXISTS TransactionalOperation (" +
				"id            INTEGER PRIMARY KEY AUTOINCREMENT," +
				"action        INTEGER," +
				"sourceFileId  INTEGER," +
				"sourcePath    TEXT," +
				"destFileId    INTEGER," +
				"destPath      TEXT," +
				"parentOp      INTEGER," +
				"lastModified  INTEGER," +
				"otherPropertiesInternal BLOB);" +
		
		"CREATE INDEX IF NOT EXISTS action ON TransactionalOperation (action);" +
		"CREATE INDEX IF NOT EXISTS parentOp ON TransactionalOperation (parentOp);" +
				
		"CREATE TABLE IF NOT EXISTS SpecialFileOp (" +
				"id     INTEGER PRIMARY KEY AUTOINCREMENT," +
				"fileId INTEGER," +
				"type   INTEGER);" +
		
		"CREATE INDEX IF NOT EXISTS type ON SpecialFileOp (type);";				

	/**
	 * Master migrations. An entry's index is the version it upgrades from, so a database at
	 * version v gets entries v through length-1 and afterwards stores the array length. Example: a
	 * stored 14 with the 17 entries shown runs entries 14, 15 and 16, then saves 17. Entries may
	 * therefore only be appended, because inserting or reordering shifts which ones an existing
	 * database skips. Statements without IF NOT EXISTS, such as ALTER TABLE ADD, throw if the
	 * object already exists, and runMigrations only logs that. The last entry adds the
	 * Version.virgaVersion column.
	 */
	private static final SQLChanges[] masterSqlChanges = new SQLChanges[] {
		new SQLChanges (
			"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE (isLocalContentChanged=0 AND isLocalChanged=0) AND remoteid <= 0;",
			false,
			new CodeMigrator() {

				@Override
				public void safeRun() {
					// Runs only when the migration starts below master version 1, which includes a
					// database with no version. It runs after all pending SQL, inside the
					// transaction opened by runCode(CodeMigrator). On macOS only, it turns on the
					// UID mount style setting and persists it at once with AppSettings.save().
					if (Platform.isMacOS()) {
						AppSettings.setUseUidMountStyle(true);
						AppSettings.save();
					}
				}
			},
			false
		),
		
		new SQLChanges (
				"CREATE TABLE DelayedSyncInfo(" +
						"id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"delayedDataInternal BLOB," +
						"type INTEGER);" +
						"CREATE INDEX DelayedType ON DelayedSyncInfo (type);",
				false
		),	
		
		new SQLChanges (
				"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isLocalContentChanged=0 AND isLocalChanged=0 AND remoteid <= 0;",
				false
			),
		
		
		new SQLChanges(
				"DROP INDEX IF EXISTS is_local_changed;" +
				"DROP INDEX IF EXISTS files_to_upload;" +
				"DROP INDEX IF EXISTS all_files_to_upload;" +
				"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
				false
		),
		
		new SQLChanges(
			"CREATE TABLE WatchedFolderInfo (" +
				"id              INTEGER PRIMARY KEY," +
				"folderId        INTEGER," +
				"cachePath       TEXT," +
				"lastScanTime    INTEGER," +
				"pendingCancel   INTEGER," +
				"excludedPathsInternal   BLOB," +
				"CONSTRAINT unique_folder_id  UNIQUE (folderId));" +						

			"CREATE INDEX  wfiByfolderID ON WatchedFolderInfo (folderId);" +
			"CREATE INDEX  wfiByCachePath ON WatchedFolderInfo (cachePath);" +
			
			"ALTER TABLE RemoteFile ADD watchedAncestorId INTEGER DEFAULT -2 ;" +
			"CREATE INDEX fileByWatchedId ON RemoteFile (watchedAncestorId);",

			false
		),
		
		new SQLChanges(
				"CREATE INDEX size_name ON RemoteFile (serversize, name, isDeleted, remoteid);" +
				"CREATE TABLE Playlist (id INTEGER PRIMARY KEY, name TEXT, state INTEGER, internalTracks BLOB, internalRawTracks BLOB, serverid INTEGER);",
				false
		),
		
		new SQLChanges(
				"ALTER TABLE SpecialFileOp ADD additionalInfoInternal BLOB;",
				false
		),
		
		new SQLChanges(
				"DROP INDEX IF EXISTS is_local_changed;" +
				"DROP INDEX IF EXISTS files_to_upload;" +
				"DROP INDEX IF EXISTS all_files_to_upload;" +
				"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
				false
		),
	
		new SQLChanges(
				"ALTER TABLE Playlist ADD deleted INTEGER default 0;",
				false
		),
		
		new SQLChanges(
				"DELETE FROM Playlist;",
				false
		),
		
		new SQLChanges(
				"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;",
				false
		),


		new SQLChanges(
				"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;",
				false
		),				
	
		new SQLChanges(
				"UPDATE remotefile SET isLocalChanged=1 WHERE isDir=1 AND isLocalChanged=0 AND remoteid <= 0;",
				false
		),	

		new SQLChanges(
				"CREATE TABLE IF NOT EXISTS NativeExtAttrs (" +
					"id     INTEGER PRIMARY KEY AUTOINCREMENT," +
					"fileId INTEGER, " +
					"extAttrInternal   BLOB" +
					");",
				false
		),	

		new SQLChanges(
			"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalChanged=0 AND isDeleted=0 AND remoteId=-3;",
			false
		),
		
		new SQLChanges(
			"DROP TABLE IF EXISTS NotificationHistoryItem;" +
			"CREATE TABLE IF NOT EXISTS RecentFile (" +
				"id	INTEGER PRIMARY KEY AUTOINCREMENT," +
				"fileId INTEGER," +
				"lastModified INTEGER" +
			");" +
			"CREATE INDEX recent_file_index_on_file_id on RecentFile (fileId);" +
			"CREATE INDEX recent_file_index_on_last_modified on RecentFile (lastModified);",
			false
		),

		new SQLChanges(
			"ALTER TABLE Version ADD virgaVersion INTEGER DEFAULT 0;"
		),
				
		//Add changes above this line
	};
	
	
	/**
	 * Second migration list, numbered separately through Version.getVirgaVersion, with the same
	 * append-only rule. Entries that are just ";" still occupy an index, which keeps the positions
	 * of later entries fixed; they yield only empty pieces, which runMigrations skips. The
	 * LocalServerFile INSERT adds a directory row with id 0 and parentId -1. The timestamp in the
	 * LocalServerMusicMetadata placeholder row is computed once, when this class is initialized,
	 * in seconds: 1,700,000,000,000 ms becomes 1,700,000,000. NO_VERSION is not mapped to 0 for
	 * this list.
	 */
	private static final SQLChanges[] virgaSqlChanges = new SQLChanges[] {
		new SQLChanges (
				"ALTER TABLE RemoteFile ADD serverId INTEGER;" +
				"CREATE TABLE IF NOT EXISTS LocalServerFile (" +
				"	id INTEGER PRIMARY KEY, " +

				"	name TEXT, " +
				"	parentId INTEGER, " +
				"	lastModified INTEGER, " +
				"	size INTEGER, " +
				"	digest TEXT, " +
				"	isDir INTEGER, " +
				"	writable INTEGER, " +
				"	tempFile TEXT, " +
				"	isUpdating INTEGER, " +

				"	watchedAncestorId INTEGER, " +

				"CONSTRAINT LSF_parentID_name UNIQUE(parentId, name)" +
				"); " +

				"INSERT INTO LocalServerFile VALUES (0, null, -1, 0, 0, null, 1, 0, null, 0, -2);" +

				"CREATE TABLE IF NOT EXISTS LocalServerWatchInfo (" +
				"id              INTEGER PRIMARY KEY," +  //internal sqlite id for the row
				"lsfId        INTEGER," + 		         //LocalServerFile.id of the watched folder
				"cachePath       TEXT," +                  //path relative to the cache, i.e. receive_sync
				"CONSTRAINT unique_folder_id  UNIQUE (lsfId)" +
				");",
				false
			), 
			
		new SQLChanges (
			"ALTER TABLE RemoteFile ADD lastFetched INTEGER;",
			false
		),

		new SQLChanges (
			"CREATE TABLE IF NOT EXISTS LocalServerMusicMetadata (" +
			"id               INTEGER PRIMARY KEY," +
			"fileID           INTEGER," + 		// Local SQLITE file id
			"lastModified     INTEGER," +		// Timestamp this was last modified in the database
			"lastFileModified INTEGER," +		// File modified date
			"deleted          BOOLEAN," +		// This is true if this file has been deleted off the disk
			"title            TEXT," +
			"album            TEXT," +
			"artist           TEXT," +
			"albumArtist      TEXT," +
			"genre            TEXT," +
			"year             INTEGER," +
			"track            INTEGER," +
			"disk             INTEGER," +
			"songLength       INTEGER," +
			"hasAlbumArt      BOOLEAN," +
			"drm              BOOLEAN," +
			"CONSTRAINT LSMusicMetadata_unique_fid UNIQUE (fileID)" +
			");"
		),

		new SQLChanges (
			"CREATE INDEX IF NOT EXISTS lsf_music_last_modified ON LocalServerMusicMetadata (lastModified);"
		),
		
		new SQLChanges (
			"CREATE INDEX IF NOT EXISTS lsf_music_deleted ON LocalServerMusicMetadata(deleted);"
		),
		
		new SQLChanges (
			"CREATE INDEX uploaded_files_with_server_id on RemoteFile (isLocalChanged, serverid);"
		),
		
		new SQLChanges (
			";"
		),

		new SQLChanges (
			"ALTER TABLE LocalServerMusicMetadata ADD bitrate INTEGER;"
		),

		new SQLChanges (
			"CREATE TABLE IF NOT EXISTS LocalServerVideoMetadata (" +
			"id               INTEGER PRIMARY KEY," +
			"fileID           INTEGER," + 		// Local SQLITE file id
			"lastModified     INTEGER," +		// Timestamp this was last modified in the database
			"lastFileModified INTEGER," +		// File modified date
			"isRoot           BOOLEAN," +		// Is this file the root of a hierarchy (i.e. m4v and captions)
			"width            INTEGER," +		// Movie width
			"height           INTEGER," +		// Movie height
			"length           DOUBLE," +			// Movie length
			"CONSTRAINT lsf_video_unique_fid UNIQUE (fileID)" +
			");" +
			
			"CREATE INDEX IF NOT EXISTS lsf_video_last_modified ON LocalServerVideoMetadata (lastModified);" +
			"CREATE INDEX IF NOT EXISTS lsf_video_length ON LocalServerVideoMetadata (length);" +
			"CREATE INDEX IF NOT EXISTS lsf_video_is_root ON LocalServerVideoMetadata (isRoot);"
			
		),

		new SQLChanges (
				
			"ALTER TABLE LocalServerVideoMetadata ADD frameRate DOUBLE;" +
			"ALTER TABLE LocalServerVideoMetadata ADD formats TEXT;" + // List of formats that we support for this movie
			
			"DELETE from LocalServerVideoMetadata;"
		),
		
		new SQLChanges (
			"CREATE TABLE IF NOT EXISTS LocalServerMusicPlaylist (" +
			"id               INTEGER PRIMARY KEY," +
			"lastModified     INTEGER," +		// Timestamp this was last modified in the database
			"persistentID     TEXT," +
			"name             TEXT," +
			"deleted          BOOLEAN," +		// This is true if this playlist has been deleted off the disk
			"playlistRaw      BLOB," +			// Serialized playlist object.
			"CONSTRAINT lsf_playlist_id UNIQUE (persistentID)" +	
			");" +
			"CREATE TABLE IF NOT EXISTS PersistentMusicID (" +
			"id               INTEGER PRIMARY KEY," +
			"lastModified     INTEGER," +		// Timestamp this was last modified in the database
			"persistentID     TEXT," +
			"path             TEXT," +
			"trackID          INTEGER," +
			"CONSTRAINT itunes_music_id UNIQUE (persistentID)" +
			");" +
			"CREATE INDEX IF NOT EXISTS lsf_playlist_last_modified ON LocalServerMusicPlaylist (lastModified);" +			
			"CREATE INDEX IF NOT EXISTS itunes_id_last_modified ON PersistentMusicID (lastModified);" +
			"CREATE INDEX IF NOT EXISTS itunes_id_track_id ON PersistentMusicID (trackID);" +
			"CREATE INDEX IF NOT EXISTS itunes_id_path ON PersistentMusicID (path);" 
		),

		new SQLChanges(
				"CREATE INDEX IF NOT EXISTS lsf_music_compilation_album ON LocalServerMusicMetadata (albumArtist, album);" +
				"CREATE INDEX IF NOT EXISTS lsf_music_album ON LocalServerMusicMetadata (artist, album);"
		),
			
		new SQLChanges(
			";"
		),
		
		new SQLChanges(
			"ALTER TABLE LocalServerMusicMetadata ADD fileSize INTEGER;" +
			"ALTER TABLE LocalServerVideoMetadata ADD fileSize INTEGER;"
		), 
		
		new SQLChanges(
			//Add a junk entry in the table so we check for dirty items without having to store the column
			//in the LocalServerFile table to do comparison.
			"INSERT INTO LocalServerMusicMetadata (id, lastModified) VALUES(\'0\',\'" + (System.currentTimeMillis() / 1000) + "\');"
		),
		
		new SQLChanges(
			//Clear the playlist data so it is fetched again.
			"DELETE FROM LocalServerMusicPlaylist;" +
			"ALTER TABLE LocalServerMusicPlaylist ADD lastDataModified INTEGER;" //This is the last modified date of the playlist file
		),
		
		new SQLChanges (
			";"	
		),
					
		new SQLChanges(
			"ALTER TABLE LocalServerMusicMetadata ADD dirty BOOLEAN;" +
			"ALTER TABLE LocalServerVideoMetadata ADD dirty BOOLEAN;" +
			"ALTER TABLE LocalServerMusicMetadata ADD checksum TEXT;"
		),
		
		new SQLChanges(
			"UPDATE LocalServerVideoMetadata SET dirty = 1 WHERE length >= 0;"	
		),
		
		new SQLChanges(
			";"
		),
		
		new SQLChanges(
			"UPDATE LocalServerMusicMetadata SET dirty = 1 WHERE id != '0' AND deleted = 0;" //Do not dirty up the first track as it's used for computing when tracks have changed.
		),
		
	};
	
	private static final SQLChanges[] constantSQLChanges = new SQLChanges[] {
		new SQLChanges ("PRAGMA synchronous = 0;", false),
		
		new SQLChanges ("PRAGMA locking_mode = EXCLUSIVE;", false)
	};
	
	/**
	 * Assigned in the runnable that runMigrations passes to ZumoUI.syncExec, only when
	 * needToShowUI returns true. runCode(CodeMigrator) reads this field directly to report
	 * migrator progress.
	 */
	private static MigrationDialog migrationDialog = null;
		
	/**
	 * Equal to the number of master entries. runMigrations saves it as the new version, so it is
	 * also the index where the next start's loops begin.
	 */
	public static int LATEST_MASTER_VERSION = masterSqlChanges.length;
	/**
	 * Counterpart for the second list, saved through setVirgaVersion.
	 */
	public static int LATEST_VIRGA_VERSION = virgaSqlChanges.length;
	
	public static Log log = LogFactory.getLog("com.elrador.db.Migration");
	
	//This should only be run when the DB is empty
	public static void runInitialSetup() {
		// String.split drops trailing empty strings, so the final ";" of baseChanges produces no
		// empty statement.
		for (String toRun : baseChanges.split("\\;")) {
			try {
				// A failure in any one statement is caught below and logged, so the remaining base
				// statements still run.
				PreparedStatement ps = (DBServer.getInstance().getConnection().prepareStatement(toRun));	
				try {
					ps.execute();
				} finally {
					// Closing in finally releases the statement even when execute throws.
					ps.close();
				}
			} catch (SQLException e1) {
				log.error("Could not run base change: " + toRun, e1);
			}
		}
	}
	
	/**
	 * The order is: open the dialog, execute all pending SQL, reset the sync time if needed, run
	 * the code migrators, then save the versions. Migrators therefore see the finished schema.
	 * Returns true when a pending entry had refetchData set, by which point lastSynced has already
	 * been reset to 0 here.
	 */
	public static boolean runMigrations() {
		Version version = Version.getCurrentVersion();
	
		// Returns false for a database with no version, so a fresh database never shows the dialog
		// even though every master entry runs.
		boolean showUI = Migration.needToShowUI(version);
		if (showUI) {
			ZumoUI.syncExec(new SafeRunnable(){
				@Override public void safeRun()  {
					migrationDialog = new MigrationDialog();
					migrationDialog.open();
				}
			});
		}
		
		// Statement boundaries come only from semicolons, not from entry boundaries. An entry
		// whose text did not end in ";" would merge with the next entry's first statement.
		String[] allSqlChanges = Migration.getSQL(version).split("\\;");
		try {
			long numChanges = allSqlChanges.length;
			long currentChange = 0;
			for(String toRun:allSqlChanges) {
				try {
					if (showUI) {
						// Progress is computed before the empty-piece check, so blank pieces still
						// advance the bar. The arithmetic is long with truncating division: with 8
						// pieces, index 2 gives 2 * MAX_PROGRESS / 8, a quarter of the maximum.
						// The maximum itself is set after the loop.
						migrationDialog.setSelection((int) (currentChange++ * MigrationDialog.MAX_PROGRESS / numChanges));
					}
					
					// Empty pieces come from entries that are just ";" and from adjacent
					// semicolons. They are skipped rather than prepared.
					if (toRun.length() == 0) {
						continue;
					}
					
					PreparedStatement ps = (DBServer.getInstance().getConnection().prepareStatement(toRun));
					try {
						ps.execute();
					} finally {
						ps.close();
					}
				} catch (SQLException e) {
					// The statement is logged and skipped. Because the versions are still advanced
					// below, it is not attempted again on a later start.
					log.error("Error executing sql statement: " + toRun, e);
				}
			}
	
			if (showUI) {
				migrationDialog.setSelection(MigrationDialog.MAX_PROGRESS);
			}
			
			// Uses the versions read before migrating, because version is not changed until after
			// runCode.
			boolean refetchData = Migration.needReloadData(version);
			if (refetchData) {
				SyncInfo sync = SyncInfo.getInstance();
				// The stored last-sync time becomes 0 and is saved before the new versions are
				// written.
				sync.setLastSynced(0L);
				sync.save();
			}
			
			// Passes the pre-migration version, so the same pending ranges select which code
			// migrators run.
			Migration.runCode(version, migrationDialog);
			
			// Set to the latest version even if some statements failed above.
			version.setVersion(LATEST_MASTER_VERSION);
			version.setVirgaVersion(LATEST_VIRGA_VERSION);
			
			// A failed save is only logged; the method still returns refetchData.
			if (!version.save()) {
				log.error("Could not save version info");
			}
			
			return refetchData;
		} finally {
			// Runs even if the statement loop or a migrator throws, so an opened dialog gets its
			// close queued through ZumoUI.asyncExec.
			if (migrationDialog != null) {
				ZumoUI.asyncExec(new SafeRunnable(){
					@Override public void safeRun()  {	
						migrationDialog.close();
					}
				});
			}
			
		}
	}
	
	private static String getSQL(Version version) {
		int currentVersion = version.getVersion();
		if (currentVersion == Version.NO_VERSION) {
			currentVersion = 0;
		}
		int currentVirgaVersion = version.getVirgaVersion();
		
		StringBuilder toRun = new StringBuilder();
		
		for (int i=currentVersion; i<LATEST_MASTER_VERSION; i++) {
			toRun.append(masterSqlChanges[i].getChanges());
		}
		
		// The virga entries run in every flavour: RemoteFile.serverId and lastFetched and the
		// local-server tables they create are used by all of them.
		for (int i=currentVirgaVersion; i<LATEST_VIRGA_VERSION; i++) {
			toRun.append(virgaSqlChanges[i].getChanges());
		}
		
		for (int i=0; i<constantSQLChanges.length; i++) {
			toRun.append(constantSQLChanges[i].getChanges());
		}
		
		return toRun.toString();
	}
	
	/**
	 * Scans the same pending ranges as getSQL and stops at the first entry with refetchData set. A
	 * database with no version returns false. With the entries shown, every refetchData is false.
	 */
	private static boolean needReloadData(Version version) {
		int currentVersion = version.getVersion();
		if (currentVersion == Version.NO_VERSION) {
			return false;
		}

		for (int i=currentVersion; i<LATEST_MASTER_VERSION; i++) {
			if (masterSqlChanges[i].getRefetchData()) {
				return true;
			}
		}

		int currentVirgaVersion = version.getVirgaVersion();
		for (int i=currentVirgaVersion; i<LATEST_VIRGA_VERSION; i++) {
			if (virgaSqlChanges[i].getRefetchData()) {
				return true;
			}
		}

		return false;	
	}
	
	/**
	 * Runs the code migrators of every pending entry in index order, master first, then virga.
	 * Entries without code are skipped in runCode(CodeMigrator).
	 */
	private static void runCode(Version version, MigrationDialog dialog) {
		// Mapping NO_VERSION to 0 means a database with no version also runs the macOS migrator of
		// master entry 0.
		int currentVersion = version.getVersion();
		if (currentVersion == Version.NO_VERSION) {
			currentVersion = 0;
		}
		int currentVirgaVersion = version.getVirgaVersion();

		for (int i=currentVersion; i<LATEST_MASTER_VERSION; i++) {
			Migration.runCode(masterSqlChanges[i].getCode());
		}

		for (int i=currentVirgaVersion; i<LATEST_VIRGA_VERSION; i++) {
			Migration.runCode(virgaSqlChanges[i].getCode());
		}
	}
	
	/**
	 * Each migrator runs inside its own DB transaction, opened before code.run() and finished in
	 * the finally block even if run throws. When the dialog exists, it shows the migrator's title
	 * and listens for its progress during the run.
	 */
	private static void runCode(CodeMigrator code) {
		if (code != null) {
			if (migrationDialog != null) {
				migrationDialog.setText(code.getMigrationTitle());
				code.addProgressListener(migrationDialog);
			}
			DBServer.getInstance().startTransaction();
			try {
				code.run();
			} finally {
				DBServer.getInstance().finishTransaction();
			}
			if (migrationDialog != null) {
				code.removeProgressListener(migrationDialog);
			}
		}
	}

	/**
	 * Any pending entry with needUI set triggers the dialog. With the entries shown, none sets it,
	 * so this returns false.
	 */
	private static boolean needToShowUI(Version version) {
		int currentVersion = version.getVersion();
		if (currentVersion == Version.NO_VERSION) {
			return false;
		}
		int currentVirgaVersion = version.getVirgaVersion();
		
		for (int i=currentVersion; i<LATEST_MASTER_VERSION; i++) {
			if (masterSqlChanges[i].getNeedUI()) {
				return true;
			}
		}
		
		for (int i=currentVirgaVersion; i<LATEST_VIRGA_VERSION; i++) {
			if (virgaSqlChanges[i].getNeedUI()) {
				return true;
			}
		}
		
		return false;	
	}
	
	/**
	 * One migration step: SQL text, a re-fetch flag, an optional CodeMigrator and a dialog flag.
	 * The shorter constructors default to no re-fetch, no code and no dialog.
	 */
	private static class SQLChanges {

		/**
		 * Semicolon-separated statements. Each should end with ";" because getSQL joins entries
		 * with no separator.
		 */
		protected String changes;
		
		//Set this to true if you make changes that require the data in the files to be re-fetched.
		protected boolean refetchData;
		
		//Anything that you need to run for a migration can be done here
		protected CodeMigrator code;
		
		//Set this to true to show the migration dialog while migrating
		protected boolean needUI;
		
		public SQLChanges(String changes)
		{
			this(changes, false, null, false);
		}

		public SQLChanges(String changes, boolean refetchData)
		{
			this(changes, refetchData, null, false);
		}
	
		public SQLChanges(String changes, boolean refetchData, CodeMigrator code, boolean needUI) {
			// Null becomes an empty string, because appending null to a StringBuilder in getSQL
			// would add the text "null".
			this.changes = changes == null ? "" : changes;
			this.refetchData = refetchData;
			this.code = code;
			this.needUI = needUI;
		}
		
		public String getChanges() {
			return this.changes;
		}
		
		public boolean getRefetchData() {
			return this.refetchData;
		}
		
		public CodeMigrator getCode() {
			return this.code;
		}
		
		public boolean getNeedUI() {
			return this.needUI;
		}
	}
}
