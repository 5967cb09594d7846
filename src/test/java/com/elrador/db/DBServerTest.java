package com.elrador.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.metadata.music.LocalServerMusicPlaylist;
import com.elrador.transactions.TransactionalOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.persist.annotations.Table;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The program's SQLite database as its start and shutdown use it: a first start creates the
 * schema, a later start migrates nothing and finds what an earlier run wrote; transactions roll
 * back as a whole when a statement in them fails, and do not lock out other threads.
 */
@Timeout(60)
public class DBServerTest {

	static {
		TestHome.init();
	}

	/** An operation stored by one run and replayed by the next, as the program's operations are. */
	@Table(name = "TransactionalOperation")
	public static class ReplayedOperation extends TransactionalOperation {
		static final List<String> done = new CopyOnWriteArrayList<String>();

		public ReplayedOperation() {
		}

		ReplayedOperation(String path) {
			super(0, Action.COMPUTER_NAMING);
			setSourcePath(path);
		}

		@Override
		public void doOperation() {
			done.add(getSourcePath());
		}
	}

	private static final DBServer db = DBServer.getInstance();
	private static File dbFile, aside;
	private static boolean wasOpen;

	/** Another test of the run may use the database: it is put aside and given back at the end. */
	@BeforeAll
	public static void putAside() throws Exception {
		wasOpen = db.getConnection() != null;
		db.shutdown();
		dbFile = new File(AppSettings.getDBDirectory(), DBServer.DB_FILE_NAME);
		aside = new File(dbFile.getPath() + ".aside");
		if (dbFile.exists()) {
			assertTrue(dbFile.renameTo(aside));
		}
		db.startup();
	}

	@AfterAll
	public static void giveBack() throws Exception {
		db.shutdown();
		dbFile.delete();
		if (aside.exists()) {
			aside.renameTo(dbFile);
		}
		if (wasOpen) {
			db.startup();
		}
	}

	private static List<String> schema() {
		return db.readList(String.class, "SELECT type || ' ' || name || ' ' || sql FROM sqlite_master ORDER BY name", "no schema");
	}

	@Test
	public void laterStartsMigrateNothingAndReadBackWhatEarlierRunsWrote() throws Exception {
		// first start (putAside): the whole schema and one version row at the latest versions
		List<String> tables = db.readList(String.class, "SELECT name FROM sqlite_master WHERE type='table'", "no tables");
		assertTrue(tables.containsAll(Arrays.asList("RemoteFile", "Quota", "Version", "TransactionalOperation", "Playlist",
			"RecentFile", "LocalServerFile", "PersistentMusicID")), tables.toString());
		assertTrue(db.executeUpdate("UPDATE RemoteFile SET serverId = NULL, lastFetched = 0 WHERE 0", "columns missing"));
		List<Version> versions = db.readList(Version.class, "SELECT * FROM Version", "no version");
		assertEquals(1, versions.size());
		assertEquals(Migration.LATEST_MASTER_VERSION, versions.get(0).getVersion());
		assertEquals(Migration.LATEST_VIRGA_VERSION, versions.get(0).getVirgaVersion());
		List<String> schema = schema();

		// what a run writes: a file tree, the quota, an operation left to replay
		RemoteFile root = RemoteFile.getRemoteRoot(null);
		assertTrue(root.getId() > 0);
		db.executeUpdate("INSERT INTO RemoteFile (name, parentId, remoteId, isDir, isDeleted) VALUES ('docs', ?, 12, 1, 0)", "", root.getId());
		long docs = db.read(long.class, "SELECT id FROM RemoteFile WHERE name = 'docs'", "");
		db.executeUpdate("INSERT INTO RemoteFile (name, parentId, remoteId, serverSize, isDir, isDeleted) VALUES ('a.txt', ?, 13, 6, 0, 0)", "", docs);
		Quota.resetCache();
		Quota quota = Quota.getQuota();
		quota.setStorageLimit(5000);
		quota.setStorageLeft(1234);
		assertTrue(quota.save());
		assertTrue(new ReplayedOperation("/docs/a.txt").save());
		db.shutdown();
		assertNull(db.getConnection());

		db.startup();
		Quota.resetCache();
		assertEquals(schema, schema());
		assertEquals(1, db.readList(Version.class, "SELECT * FROM Version", "no version").size());
		RemoteFile a = RemoteFile.getById(docs).getChildren().get(0);
		assertEquals("a.txt", a.getName());
		assertEquals(6, a.getServerSize());
		assertEquals(13, a.getRemoteId());
		assertEquals(root.getId(), a.getParentFile().getParentId());
		assertEquals(1234, Quota.getQuota().getStorageLeft());
		assertEquals(5000, Quota.getQuota().getStorageLimit());
		TransactionalOperation.performStartupOps(ReplayedOperation.class, TransactionalOperation.Action.COMPUTER_NAMING, "replay");
		assertEquals(Arrays.asList("/docs/a.txt"), ReplayedOperation.done);
		assertEquals(0L, db.read(long.class, "SELECT COUNT(*) FROM TransactionalOperation", "").longValue());
	}

	@Test
	public void aFailedStatementRollsBackTheWholeTransaction() {
		db.startTransaction();
		ReplayedOperation first = new ReplayedOperation("first");
		assertTrue(first.save());
		db.startTransaction();
		assertFalse(db.executeUpdate("INSERT INTO NoSuchTable VALUES (1)", "expected failure"));
		db.finishTransaction();
		ReplayedOperation second = new ReplayedOperation("second");
		assertTrue(second.save());
		db.finishTransaction();
		assertNull(db.read(ReplayedOperation.class, "SELECT * FROM TransactionalOperation WHERE id = ?", "", first.getId()));
		assertNull(db.read(ReplayedOperation.class, "SELECT * FROM TransactionalOperation WHERE id = ?", "", second.getId()));

		// the program goes on: the next write is kept
		ReplayedOperation third = new ReplayedOperation("third");
		assertTrue(third.save());
		assertNotNull(db.read(ReplayedOperation.class, "SELECT * FROM TransactionalOperation WHERE id = ?", "", third.getId()));
		third.delete();
	}

	@Test
	public void aTakenUniqueKeyFailsTheInsertButNotTheTransaction() {
		db.startTransaction();
		assertTrue(new LocalServerMusicPlaylist("UNIQUE-1", "One", new ArrayList<Long>()).insert());
		assertFalse(new LocalServerMusicPlaylist("UNIQUE-1", "Two", new ArrayList<Long>()).insert());
		db.finishTransaction();
		assertEquals("One", LocalServerMusicPlaylist.findPlaylist("UNIQUE-1").getName());
	}

	@Test
	public void otherThreadsUseTheDatabaseWhileATransactionIsOpen() throws Exception {
		final Long[] read = new Long[1];
		db.startTransaction();
		try {
			// as a file system callback does while the transaction's work touches the drive
			Thread other = new Thread() {
				public void run() {
					read[0] = db.read(Long.class, "SELECT COUNT(*) FROM Version", "");
				}
			};
			other.start();
			other.join(10000);
			assertFalse(other.isAlive());
			assertEquals(Long.valueOf(1), read[0]);
		} finally {
			db.finishTransaction();
		}
	}
}
