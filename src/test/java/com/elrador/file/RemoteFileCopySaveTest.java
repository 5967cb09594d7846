package com.elrador.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.db.DBServer;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.CentralConsolePage;
import com.elrador.ui.console.StatusConsolePage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copies of one row: the main drive keeps no path cache, so each lookup loads its own copy of the
 * row, and a copy's save replays its recorded changes onto the cached instance. A drive edit of a
 * file whose bytes are not here yet: the deflated-edit marks set and cleared on such copies must
 * reach the row, or the upload task waits for a download that never clears them. Files written
 * together: what their close records must stay. Throwaway database, no drive.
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
		// The console and tray the program has by now (a drive write cancels the file's transfers,
		// which updates their status); there is no display here, so they are unbuilt ones.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object u = unsafe.get(null);
		Method allocate = u.getClass().getMethod("allocateInstance", Class.class);
		CentralConsole console = (CentralConsole) allocate.invoke(u, CentralConsole.class);
		HashMap<CentralConsole.Page, CentralConsolePage> pages = new HashMap<CentralConsole.Page, CentralConsolePage>();
		pages.put(CentralConsole.Page.Status, (CentralConsolePage) allocate.invoke(u, StatusConsolePage.class));
		set(CentralConsole.class, console, "_pages", pages);
		set(ZumoUI.class, ZumoUI.getInstance(), "console", console);
		set(ZumoUI.class, ZumoUI.getInstance(), "tray", allocate.invoke(u, SystemTray.class));
	}

	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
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

	@Test
	void aCopySavedAgainReplaysOnlyWhatItChangedSince() {
		RemoteFile file = RemoteFile.getByPath(null, "/twice.bin", true);
		file.setIsDir(false);
		assertTrue(file.save());
		RemoteFile copy = RemoteFile.getByPath(null, "/twice.bin");
		RemoteFile.getByPath(null, "/twice.bin");
		copy.setLocalSize(1);
		assertTrue(copy.save());
		// a later change through the cached instance
		RemoteFile cached = RemoteFile.getById(file.getId());
		cached.setLocalSize(2);
		assertTrue(cached.save());
		copy.setLastAccessed(1234);
		assertTrue(copy.save());
		RemoteFile row = stored(file.getId());
		assertEquals(2, row.getLocalSize());
		assertEquals(1234, row.getLastAccessed());
	}

	/**
	 * Files written into the drive together: each FUSE thread looks the row up again, so lookups
	 * that race the close's saves must not leave a copy read before them as the cached instance,
	 * whose next save (or upload) would put back the size and flags of the empty new file.
	 */
	@Test
	void filesWrittenTogetherKeepTheirCloseTimeSizeAndChanges() throws Exception {
		final int files = 6, size = 300000;
		final AtomicBoolean writing = new AtomicBoolean(true);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < files; i++) {
			final String path = "/together" + i + ".bin";
			threads.add(new Thread() {
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					FileSystemCallback.createFile("ZumoDrive", RemoteFile.getByPath(null, path), map, path);
					String handle = (String) map.get("handle");
					byte[] data = new byte[4096];
					for (int off = 0; off < size; off += data.length)
						FileSystemCallback.WriteFileData(handle, data, Math.min(data.length, size - off), off);
					FileSystemCallback.close(RemoteFile.getByPath(null, path), new HashMap<String, Object>(), handle);
				}
			});
			// the kernel's lookups and time updates of the same file while it is written and closed
			for (int k = 0; k < 2; k++) {
				threads.add(new Thread() {
					public void run() {
						while (writing.get()) {
							RemoteFile f = RemoteFile.getByPath(null, path);
							Map<String, Object> times = new HashMap<String, Object>();
							times.put("last_modified", System.currentTimeMillis());
							if (f != null)
								FileSystemCallback.setAttributes(f, times);
						}
					}
				});
			}
		}
		for (Thread t : threads)
			t.start();
		for (int i = 0; i < threads.size(); i += 3)
			threads.get(i).join();
		writing.set(false);
		for (Thread t : threads)
			t.join();
		for (int i = 0; i < files; i++) {
			// the next save of the cached instance, as the upload makes, writes what it holds
			RemoteFile live = RemoteFile.getByPath(null, "/together" + i + ".bin");
			live.setLastAccessed(System.currentTimeMillis());
			assertTrue(live.save());
			RemoteFile row = stored(live.getId());
			assertEquals(size, row.getLocalSize(), row.getName());
			assertTrue(row.getIsLocalContentChanged(), row.getName());
			assertTrue(row.getIsChunkComplete(), row.getName());
			// computed again before the upload, not the empty file's
			assertEquals("", row.getLocalDigest(), row.getName());
		}
	}
}
