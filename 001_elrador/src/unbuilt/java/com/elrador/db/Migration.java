/*
 * Brings an SQLite database schema up to date, either by creating every table from one
 * semicolon-separated script or by replaying an ordered list of change entries from the stored
 * schema version onward. The position in that list is the version: a database at version N has had
 * entries 0 through N-1 applied. runMigrations applies entries N onward, then statements that run
 * on every start, then any Java code attached to those entries, and finally saves the version as
 * the list length. A progress dialog opens only when a pending entry asks for it, and its
 * reference sits in a static field shared with the UI callbacks.
 */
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
	 * Set by the UI runnable in runMigrations, then read by the progress updates and by the
	 * closing runnable in its finally block; null until a run needs the dialog.
	 */
	private static MigrationDialog md = null;
	
	
	private static final String baseChanges = 
		"CREATE TABLE RemoteFile (" +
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
		"CREATE UNIQUE INDEX parentid_name ON RemoteFile (parentId, name);" +
		"CREATE INDEX is_local_changed ON RemoteFile (isLocalChanged, nextUploadTime);" +
		"CREATE INDEX local_digest_size ON RemoteFile (localDigest, localSize);" +
		"CREATE INDEX get_by_remoteId ON RemoteFile (remoteId);" +
		"CREATE INDEX real_id ON RemoteFile (realId);" +
		"CREATE INDEX files_to_upload on RemoteFile (isDir, isLocalChanged, parentId, name);" +
		"CREATE INDEX file_categories on RemoteFile (category);" +
		"CREATE INDEX deflate on RemoteFile (deflatedCount, syncPriority, isDir, isLocalChanged, lastAccessed);" +
		"CREATE INDEX sync on RemoteFile (syncPriority, isDir, isLocalChanged, isServerChanged, isChunkComplete);" +
		"CREATE TABLE SyncInfo (id          INTEGER PRIMARY KEY AUTOINCREMENT," +
			"lastSynced  INTEGER DEFAULT 0 NOT NULL," +
			"lastSyncedActivities INTEGER DEFAULT 0 NOT NULL);" +
		"CREATE TABLE ShareAction (id              INTEGER PRIMARY KEY AUTOINCREMENT," +
			"fileId          INTEGER NOT NULL," +
			"shareOpInternal INTEGER DEFAULT 0 NOT NULL," +
			"level           INTEGER," +
			"users           TEXT," +
			"subject         TEXT," +
			"message         TEXT," +
			"requireSignin   INTEGER," +
			"allowShare      INTEGER," +
			"isRetry         INTEGER);" +
		"CREATE TABLE NotificationHistoryItem (" +
			"id              INTEGER PRIMARY KEY AUTOINCREMENT," +
			"creationTime    INTEGER NOT NULL," +
			"type            INTEGER," +
			"viewed          INTEGER DEFAULT 0 NOT NULL," +
			"callback        BLOB," +
			"remoteId        TEXT);" +
		"CREATE INDEX creation_time ON NotificationHistoryItem (creationTime);" +
		"CREATE INDEX remote_id ON NotificationHistoryItem (remoteId);" +
		"CREATE TABLE Version (id        INTEGER PRIMARY KEY AUTOINCREMENT," +
			"version   INTEGER DEFAULT 0 NOT NULL);" +
		"CREATE TABLE Quota (id                  INTEGER PRIMARY KEY AUTOINCREMENT," +
			"maxSharedFolders    INTEGER DEFAULT 0 NOT NULL," +
			"sharedFolders       INTEGER DEFAULT 0 NOT NULL," +
			"maxFileSize         INTEGER DEFAULT 0 NOT NULL," +
			"activityTracking    INTEGER DEFAULT 0 NOT NULL," +
			"useSSL              INTEGER DEFAULT 0 NOT NULL," +
			"storageLimit        INTEGER," +
			"storageLeft         INTEGER);" +
		"CREATE TABLE FileConflictManager (remoteFileRemoteId     INTEGER," +
			"isFileOpen             INTEGER," +
			"handleLastModified     INTEGER," +
			"remoteFileDataInternal BLOB," +
			"primary key (remoteFileRemoteId));" +
		"CREATE INDEX get_by_fcm_ready ON FileConflictManager (isFileOpen, handleLastModified, remoteFileDataInternal);" +
		"CREATE TABLE UserFilePrefs (" +
			"fileId      INTEGER NOT NULL," +
			"keepSynced  INTEGER DEFAULT 0," +
			"symlinkPath TEXT," +
			"PRIMARY KEY (fileId));" +
		"CREATE INDEX user_file_prefs_symlink_path ON UserFilePrefs (symlinkPath);" +
		"CREATE TABLE Chunk (id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"fileId        INTEGER," +
			"positionStart INTEGER," +
			"positionEnd   INTEGER," +
			"realPosition  INTEGER ," +
			"type          TEXT," +
			"acquired      INTEGER);" +
		"CREATE UNIQUE INDEX virtual_pointer_with_type ON Chunk (fileId, type, positionStart, positionEnd);" +
		"CREATE INDEX unacquired_chunks on Chunk (acquired, type);" +
		
		"PRAGMA default_cache_size = 1500;" +
		"PRAGMA cache_size = 1500;" +
		
		"CREATE TABLE TransactionalOperation (" +
			"id            INTEGER PRIMARY KEY AUTOINCREMENT," +
			"action        INTEGER," +
			"sourceFileId  INTEGER," +
			"sourcePath    TEXT," +
			"destFileId    INTEGER," +
			"destPath      TEXT," +
			"parentOp      INTEGER," +
			"lastModified  INTEGER," +
			"otherPropertiesInternal BLOB);" +
		"CREATE INDEX action ON TransactionalOperation (action);" +
		"CREATE INDEX parentOp ON TransactionalOperation (parentOp);"+

		"CREATE TABLE SpecialFileOp (" +
		"id     INTEGER PRIMARY KEY AUTOINCREMENT," +
		"fileId INTEGER," +
		"type   INTEGER);" +
		"CREATE INDEX type ON SpecialFileOp (type);";
	
	/**
	 * Make sure you DON'T EVER remove any of the entries of this array, or the whole upgrade mechanism
	 * will fall to pieces
	 * To make a change,
	 * - update the Migration.baseChanges so that it is correct.  The initial DB setup uses this
	 * - add a new change to the end of this array with the instructions to update an existing
	 *   database.
	 */
	private static final SQLChanges[] sqlChanges = {
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE (isLocalContentChanged=0 AND isLocalChanged=0) AND remoteid <= 0;", false, new CodeMigrator() {
			// Runs the first entry's migration code in a database transaction, when the stored
			// version is 0 or unset. On macOS it switches the stored app setting to the UID mount
			// style and saves the settings at once; on other platforms it does nothing.
			public void safeRun() {	
				if(Platform.isMacOS()){
					AppSettings.setUseUidMountStyle(true);
					AppSettings.save();
				}
			}					
		}, false),
		new SQLChanges("CREATE TABLE DelayedSyncInfo(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"delayedDataInternal BLOB," +
				"type INTEGER);" +
				"CREATE INDEX DelayedType " +
				"ON DelayedSyncInfo (type);",false), 

		new SQLChanges("UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isLocalContentChanged=0 AND isLocalChanged=0 AND remoteid <= 0;", false),
		new SQLChanges("DROP INDEX is_local_changed;" +
						"DROP INDEX files_to_upload;" +
						"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
						false),

		new SQLChanges("CREATE TABLE WatchedFolderInfo (" +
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
						false),
		new SQLChanges(	"CREATE INDEX size_name ON RemoteFile (serversize, name, isDeleted, remoteid);" +
		"CREATE TABLE Playlist (id INTEGER PRIMARY KEY, name TEXT, state INTEGER, internalTracks BLOB, internalRawTracks BLOB, serverid INTEGER);", 
		false),
		
		new SQLChanges("ALTER TABLE SpecialFileOp ADD additionalInfoInternal BLOB;", false),
		
		new SQLChanges("DROP INDEX is_local_changed;" +
						"DROP INDEX files_to_upload;" +
						"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
						false),	
		new SQLChanges("ALTER TABLE Playlist ADD deleted INTEGER default 0;", false),
		new SQLChanges("DELETE FROM Playlist;", false),
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;", false),
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;", false),
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1 WHERE isDir=1 AND isLocalChanged=0 AND remoteid <= 0;", false),
	};
	
	
	/**
	 * SQL that will be run each time. Should only be used on non persistent SQL.
	 */
	private static final SQLChanges[] constantSQLChanges = {
		new SQLChanges("PRAGMA synchronous = 0;", false),
	};
	
	/**
	 * Equals the number of entries in sqlChanges, 13 here, and is the version written after a run.
	 * Adding an entry raises it by one, so a database saved at the old value runs only the new
	 * entry.
	 */
	public static int LATEST_VERSION = sqlChanges.length;
			
	public static Log log = LogFactory.getLog(Migration.class);

	/**
	 * Initial setup of the DB
	 * i.e., when first installing.
	 */
	public static void runInitialSetup() {
		// Splitting drops the trailing empty string after the final semicolon, so each element
		// here is a non-empty statement.
		final String[] changes = baseChanges.split("\\;");
		
		for (int i=0; i<changes.length; i++) {
			try {
				// Each statement gets its own PreparedStatement, closed in the finally block even
				// when execute fails.
				PreparedStatement stmt = DBServer.getInstance().getConnection().prepareStatement(changes[i]);
				try {
					stmt.execute();
				} finally {
					stmt.close();
				}
			} catch(SQLException e) {
				// A failing statement is logged and skipped, so the remaining tables and indexes
				// are still created.
				log.error("Could not run base change: " + changes[i], e);
			}
		}
		
	}
	
	
	/**
	 * Run any necessary changes to the DB.
	 * This should be run after every DB start, as there may be constant SQL statements to run.
	 * @return true if the remote data needs to be refetched
	 */
	public static boolean runMigrations(){
		
		// Holds the schema version stored in the database, or Version.NO_VERSION when none has
		// been saved yet; each later step takes its range of entries from it.
		final Version version = Version.getCurrentVersion();
		// Only an existing database with a pending entry whose needUI flag is set opens the
		// dialog; a database without a stored version never does.
		boolean needToShowUI = needToShowUI(version);
		int currentIndex = 0;
		long totalMigrations = 0;
		if (needToShowUI) {
			// md is used right after this call to report progress, so the dialog must exist by the
			// time syncExec returns.
			ZumoUI.syncExec(new SafeRunnable() {
				public void safeRun() {
					md = new MigrationDialog();
					md.open();
				}
			});
		}
		// Do any necessary SQL migrations
		final String changes = getSQL(version);
		// The pending entries and the constant statements were joined into one string, so they are
		// split back into single statements here. A statement that fails does not stop the ones
		// after it.
		final String [] statements = changes.split("\\;");
		
		try {
			totalMigrations = statements.length;
								
			for (final String statement : statements) {
				try {
					if (needToShowUI) {
						// progress counts the statements already run, so the bar shows completed
						// work: with 10 statements, before the fourth one it is 3/10, which is 30%
						// of MigrationDialog.MAX_PROGRESS.
						long progress = currentIndex++;
						float fraction = (float) progress / totalMigrations;
						int selection = (int)(fraction * MigrationDialog.MAX_PROGRESS);
						md.setSelection(selection);
					}
					// Two semicolons in a row give an empty string here, which is skipped rather
					// than prepared.
					if (statement.length() != 0) {
						PreparedStatement s = DBServer.getInstance().getConnection().prepareStatement(statement);
						try {
							s.execute();
						} finally {
							s.close();
						}
					}
				} catch(SQLException e) {
					log.error("Error executing sql statement: " + statement, e);
				}
			}
			// The loop stops one step short of full, so the bar is set to MAX_PROGRESS once every
			// statement has been tried.
			if (needToShowUI) {
				md.setSelection(MigrationDialog.MAX_PROGRESS);			
			}
		
			//find out if we need to refetch the data
			boolean refetch = needReloadData(version);
      
			// Resetting the last sync time to 0 makes the next sync start from scratch, which is
			// how the remote data gets fetched again.
			if (refetch) {
				SyncInfo syncInfo = SyncInfo.getInstance();
				syncInfo.setLastSynced(0L);
				syncInfo.save();
			}
        
			// Do any required code-level migrations
			runCode(version,md);
                      
			// Set the version
			version.setVersion(Migration.LATEST_VERSION);
			// The version is saved last, so if runCode throws, the old version stays stored and
			// the same entries are applied again on the next start. A failed save is only logged
			// and has the same effect.
			if(!version.save())
				log.error("Could not save version info");
        
			return refetch;	
		} finally {
			// Runs whether the migration finished or threw; the close is queued with asyncExec, so
			// this thread does not wait for the UI thread.
			if(md != null){
				// Make sure the migration dialog is closed no matter what happens.
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						md.close();
					}
				});
			}
		}
	}
	
	/**
	 * Get the sql to run to bring the DB up-to-date
	 */
	private static String getSQL(Version version) {
		// A database with no stored version starts from entry 0. Example: stored version 10 with
		// 13 entries gives entries 10, 11 and 12, followed by the constant statements.
		final int currentVersion = (version.getVersion() == Version.NO_VERSION) ? 0 : version.getVersion();
		final StringBuilder builder = new StringBuilder();
		for (int i = currentVersion; i < LATEST_VERSION; i++) {
			builder.append(sqlChanges[i].getChanges());
		}
		
		//tack on any constant SQL statements
		for (int i = 0; i < constantSQLChanges.length; i++) {
			builder.append(constantSQLChanges[i].getChanges());
		}
		
		return builder.toString();
	}
	
	/**
	 * See if we need to refetch the data, based on the difference between versions.
	 * @param version
	 * @return true if we should refetch all data, false otherwise.
	 */
	private static boolean needReloadData(Version version) {
		// If this is a first-time setup, then there's no data to refetch.
		if (version.getVersion() == Version.NO_VERSION) {
			return false;
		}

		// Looks only at entries not yet applied; the first one with refetchData set makes the
		// answer true.
		for (int i=version.getVersion(); i< LATEST_VERSION; i++) {
			if (sqlChanges[i].getRefetchData()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs the Java code of each pending entry in list order, each in its own transaction that is
	 * finished even if the code throws. When a dialog is present, its title is set to the
	 * migrator's title, and it is registered as the migrator's progress listener only while that
	 * migrator runs. The md parameter hides the static field of the same name.
	 */
	private static void runCode(Version version,MigrationDialog md){
		int currentVersion = version.getVersion();
		if(currentVersion == Version.NO_VERSION){
			currentVersion = 0;
		}
		for(int i=currentVersion; i < LATEST_VERSION; i++){
			CodeMigrator c = sqlChanges[i].getCode();
			if(c != null){
				if(md!= null){
					md.setText(c.getMigrationTitle());
					c.addProgressListener(md);
				}
				
				DBServer.getInstance().startTransaction();
				try {
					c.run();
				} finally {
					DBServer.getInstance().finishTransaction();
				}

				if(md != null){
					c.removeProgressListener(md);
				}
			}
		}
	}	
	
	/**
	 * Returns false for a database with no stored version; otherwise true if any entry from the
	 * stored version onward has needUI set.
	 */
	private static boolean needToShowUI(Version version) {
		if (version.getVersion() == Version.NO_VERSION) {
			return false;
		}
		
		for(int i = version.getVersion(); i< LATEST_VERSION; i++){
			if(sqlChanges[i].getNeedUI()){
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * One entry of the change list: the SQL to apply, whether remote data must be refetched
	 * afterwards, optional Java code that runs after all the SQL, and whether a progress dialog is
	 * shown.
	 */
	private static class SQLChanges {
		/** SQL code to run for this change **/
		protected String changes;
		/** True if any remote data will need to be refetched after applying this version **/
		protected boolean refetchData;
		/** Java code to run for this change **/
		protected CodeMigrator code;
		/** True if the UI should be displayed **/
		protected boolean needUI;
		
		/**
		 * For SQL-only entries: no migration code and no dialog.
		 */
		public SQLChanges(String changes, boolean refetchData) {
			this(changes, refetchData, null, false);
		}
		
		public SQLChanges(String changes, boolean refetchData, CodeMigrator code, boolean needUI) {
			super();
			
			// null becomes an empty string, so getSQL appends nothing for it instead of the text
			// "null" that StringBuilder.append would add.
			this.changes = (changes == null) ? "" : changes;
			this.refetchData = refetchData;
			this.code = code;
			this.needUI = needUI;
		}
		
		
		public String getChanges() {
			return changes;
		}
		
		public boolean getRefetchData() {
			return refetchData;
		}

		public CodeMigrator getCode() {
			return code;
		}
		public boolean getNeedUI() {
			return needUI;
		}
	}

}
