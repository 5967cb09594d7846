package com.elrador.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.db.DBServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A drive edit of a file whose bytes are not here yet: the main drive keeps no path cache, so each
 * lookup loads its own copy of the row, and a copy's save replays its recorded changes onto the
 * cached instance. The deflated-edit marks set and cleared on such copies must reach the row, or
 * the upload task waits for a download that never clears them. Throwaway database, no drive.
 */
class RemoteFileCopySaveTest {
	static {
		try {
			File home = Files.createTempDirectory("file-test-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final String EDIT = RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString();
	private static final String SIZE = RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString();

	@BeforeAll
	static void startDatabase() throws Exception {
		// the program's Application object, which the sync manager asked after a download joins
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, c.newInstance((Object) new String[0]));
		DBServer.getInstance().startup();
	}

	/** The row as the database holds it, past every cached instance. */
	private static RemoteFile stored(long id) {
		RemoteFile.resetCache();
		return RemoteFile.getById(id);
	}

	@Test
	void deflatedEditMarksOfACopyReachTheRowAndAreClearedAfterTheDownload() {
		RemoteFile file = RemoteFile.getByPath(null, "/cloud.bin", true);
		file.setIsDir(false);
		file.setRemoteId(4242);
		file.setServerSize(307200);
		file.setServerDigest("0123456789abcdef0123456789abcdef");
		assertTrue(file.save());

		// the drive's append: made on one copy while a later lookup holds the cached instance
		RemoteFile writer = RemoteFile.getByPath(null, "/cloud.bin");
		RemoteFile other = RemoteFile.getByPath(null, "/cloud.bin");
		assertNotSame(writer, other);
		assertFalse(writer.isCached());
		writer.setExtendedAttribute(EDIT, Boolean.TRUE);
		writer.setExtendedAttribute(SIZE, 307214L);
		writer.setIsLocalContentChanged(true);
		assertTrue(writer.save());

		RemoteFile row = stored(file.getId());
		assertTrue(row.isDeflatedEdit());
		assertEquals(307214L, row.getLatestSize());
		assertTrue(row.getIsLocalContentChanged());

		// the download of the old bytes ends on another copy: the marks go, so the upload is sent
		RemoteFile downloaded = RemoteFile.getByPath(null, "/cloud.bin");
		RemoteFile.getByPath(null, "/cloud.bin");
		downloaded.setPostDownloadFields();
		assertTrue(downloaded.save());

		row = stored(file.getId());
		assertFalse(row.isDeflatedEdit());
		assertNull(row.getExtendedAttribute(SIZE));
		assertTrue(row.getIsChunkComplete());
		assertTrue(row.getIsLocalContentChanged());
	}
}
