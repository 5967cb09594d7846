/*
 * Tests local-folder linking on a throwaway home that the static block sets before any settings
 * class loads, with the program's Application object built by reflection and the database started
 * once for the whole class. The folder helper creates folders with files under home, and refusal
 * turns the FolderWatcherException from canAddFolder into its message, or null when the folder is
 * accepted. The tests link folders through CloudFolderWatcher and check the records that
 * WatchedFolderInfo and RemoteFile then hold. They also add and remove exclusions, and drive
 * LinuxFolderWatcher from init to shutdown, reading its events from FolderWatcher's queue through
 * expect. All tests share one home and one database.
 */
package com.elrador.folderwatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Linking local folders: the rules a folder must pass, the watch records, exclusions and the
 * native inotify watcher's events; on a throwaway home and database, with no drive mounted.
 */
class FolderWatcherTest {
	static File home;
	static {
		try {
			// Canonical, so that paths built from home match the path strings the code records and
			// compares, even when the temp directory sits behind a symlink.
			home = Files.createTempDirectory("fw-test-home").toFile().getCanonicalFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The program's own object, built as main builds it (its components are not started).
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, c.newInstance((Object) new String[0]));
		DBServer.getInstance().startup();
		// This name becomes a segment of the remote path, as in "/Linked Folders/testbox/docs"
		// below.
		AppSettings.setActualComputerName("testbox");
	}

	private static File folder(String path, String... files) throws IOException {
		File dir = new File(home, path);
		// mkdirs fails on an existing directory, and home outlives each test, so every test must
		// use folder names of its own.
		assertTrue(dir.mkdirs());
		for (String f : files) {
			File file = new File(dir, f);
			// Creating the parent lets a name such as "sub/b.txt" put its file in a subfolder;
			// each file's content is its own name.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), f.getBytes());
		}
		return dir;
	}

	private static String refusal(File dir) {
		try {
			FolderWatcher.canAddFolder(dir, true);
			return null;
		} catch (FolderWatcherException e) {
			return e.getMessage();
		}
	}

	@Test
	void linkingAFolderRecordsItUnderTheComputersLinkedFolders() throws Exception {
		File dir = folder("docs", "a.txt", "sub/b.txt");
		assertNull(refusal(dir));
		// Null would mean the link was not recorded; the returned record ties the local path to
		// the remote folder through getFolderId.
		WatchedFolderInfo wfi = CloudFolderWatcher.getWatcher().addCloudWatch(dir.getPath());
		assertNotNull(wfi);
		assertEquals(wfi.getId(), WatchedFolderInfo.getByCachePath(dir.getPath()).getId());
		RemoteFile root = RemoteFile.getById(wfi.getFolderId());
		assertEquals("/Linked Folders/testbox/docs", root.getRemotePath());
		assertEquals(dir.getPath(), root.getExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER.toString()));
		assertTrue(root.isActualWatchedFolder());
		assertTrue(WatchedFolderInfo.getCachePaths().contains(dir.getPath()));
		// linking it again is refused
		assertEquals("docs is already linked to CloudBox.", refusal(dir));
		// the local path finds the linked folder's record
		assertEquals(root.getId(), RemoteFile.getFileUnderWatch(dir, false).getId());
	}

	@Test
	void foldersTheCodeRefusesAreRefusedWithTheirMessage() throws Exception {
		File linked = folder("photos", "inner/p.jpg");
		assertNotNull(CloudFolderWatcher.getWatcher().addCloudWatch(linked.getPath()));

		// Made directly under home rather than with folder, so it can already exist without
		// failing the test.
		File drive = new File(home, "ZumoDrive");
		drive.mkdirs();
		assertEquals("ZumoDrive is a system directory and cannot be linked to CloudBox.", refusal(drive));
		// the parent of home (like /home) and everything under it, but home itself too
		assertEquals(home.getParentFile().getName() + " is a system directory and cannot be linked to CloudBox.",
				refusal(home.getParentFile()));
		assertEquals(home.getName() + " is a system directory and cannot be linked to CloudBox.", refusal(home));
		assertEquals("inner is a subfolder of photos, which is already linked to CloudBox.",
				refusal(new File(linked, "inner")));
		assertEquals("Please make sure p.jpg is a valid directory and it exists.",
				refusal(new File(linked, "inner/p.jpg")));
		File link = new File(home, "link");
		// The target is a real folder made by the helper, so the symlink check is what refuses the
		// link, not a missing directory.
		Files.createSymbolicLink(link.toPath(), folder("target").toPath());
		assertEquals("link is a symlink and cannot be linked to CloudBox.", refusal(link));
		// the menu helper answers the same without throwing
		assertFalse(FolderWatcher.canAddFolderNoThrow(drive));
		assertTrue(FolderWatcher.canAddFolderNoThrow(folder("music")));
	}

	@Test
	void anExclusionKeepsASubfolderOutUntilItIsRemoved() throws Exception {
		File dir = folder("work", "keep.txt", "tmp/t.txt");
		File tmp = new File(dir, "tmp");
		WatchedFolderInfo wfi = CloudFolderWatcher.getWatcher().addCloudWatch(dir.getPath());
		assertNotNull(wfi);

		assertTrue(FolderWatcher.getWatcher().addExclusion(dir, tmp));
		assertTrue(WatchedFolderInfo.getByCachePath(dir.getPath()).isFileExcluded(tmp));
		assertTrue(WatchedFolderInfo.isFileExcluded(wfi.getFolderId(), new File(tmp, "t.txt")));
		assertFalse(WatchedFolderInfo.isFileExcluded(wfi.getFolderId(), new File(dir, "keep.txt")));
		assertNotNull(ExclusionFileOp.findOp(wfi.getFolderId(), tmp));
		// an excluded subfolder may be linked on its own
		assertNull(refusal(tmp));

		// After removal the subfolder's exclusion record is gone, while the subfolder still
		// resolves to a file under the watch.
		assertTrue(FolderWatcher.getWatcher().removeExclusion(dir, tmp));
		assertFalse(WatchedFolderInfo.getByCachePath(dir.getPath()).isFileExcluded(tmp));
		assertNull(ExclusionFileOp.findOp(wfi.getFolderId(), tmp));
		assertNotNull(RemoteFile.getFileUnderWatch(tmp, false));
		// only folders that are linked take exclusions
		assertFalse(FolderWatcher.getWatcher().addExclusion(new File(home, "nowhere"), tmp));
	}

	@Test
	void theNativeWatcherReportsChangesInsideALinkedFolder() throws Exception {
		File dir = folder("watched");
		// before init it refuses instead of touching the uninitialised JNI state
		assertFalse(LinuxFolderWatcher.addFolder(dir.getPath(), 7));
		assertTrue(LinuxFolderWatcher.init(new File(home, "watcher.log").getPath()));
		try {
			// Watch id 7 comes back as the second field of each event string that expect compares.
			assertTrue(LinuxFolderWatcher.addFolder(dir.getPath(), 7));
			Files.write(new File(dir, "n.txt").toPath(), "x".getBytes());
			expect("1 7 n.txt null");
			assertTrue(new File(dir, "n.txt").renameTo(new File(dir, "m.txt")));
			expect("6 7 n.txt m.txt");
			assertTrue(new File(dir, "m.txt").delete());
			expect("2 7 m.txt null");
			// new subfolders are watched too
			assertTrue(new File(dir, "sub").mkdir());
			expect("1 7 sub null");
			// Gives the watcher time to start watching the new subfolder before a file is written
			// into it.
			Thread.sleep(200);
			Files.write(new File(dir, "sub/deep.txt").toPath(), "y".getBytes());
			expect("1 7 sub/deep.txt null");
			assertTrue(LinuxFolderWatcher.removeFolder(7));
			// Waits for events already in flight, then clears the queue, so the one-second poll
			// sees only what the removed watch might still report.
			Thread.sleep(300);
			FolderWatcher.getWatcher().events.clear();
			Files.write(new File(dir, "late.txt").toPath(), "z".getBytes());
			assertNull(FolderWatcher.getWatcher().events.poll(1, TimeUnit.SECONDS));
		} finally {
			LinuxFolderWatcher.shutdown();
		}
	}

	/** Waits for the event (code wid path extra), skipping the edits that come with writes. */
	private static void expect(String wanted) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		// A ten-second deadline; the 200 ms poll lets the loop recheck it even when no event
		// comes.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			WatcherEventInfo e = FolderWatcher.getWatcher().events.poll(200, TimeUnit.MILLISECONDS);
			if (e == null)
				continue;
			// Builds the same four-field form as the wanted string; a null extra prints as "null".
			String s = e.getEvent() + " " + e.getWId() + " " + e.getPathFromWatchDir() + " " + e.getAdditionalParam();
			if (s.equals(wanted))
				return;
			seen.add(s);
		}
		// Lists every event that arrived without matching, in order, to show what the watcher
		// reported instead.
		throw new AssertionError("no event " + wanted + ", got " + seen);
	}
}
