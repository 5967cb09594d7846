/*
 * Tests the playlist upload against a cloud process started from a Java source file, and reads its
 * state.json to see what reached the server. Setup builds the program's Application aimed at that
 * process and signs in. It then fills RemoteFile with one row per library track under parentId -7,
 * with remote id 7000 plus the track id, so the manager can map tracks to cloud ids. The tests run
 * in order and share the database and the server state. The first exports, changes and re-exports
 * the library file; the second leaves a playlist waiting for missing tracks and sends it through
 * the sync manager's task.
 */
package com.elrador.media.itunes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.db.TestHome;
import com.elrador.remote.Authentication;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.util.xml.itunes.ITunesLibraryFile;
import com.elrador.util.xml.itunes.Playlist;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The hourly playlist upload against the cloud stand-in (a subprocess): the playlists of the
 * iTunes library whose tracks are music files in the cloud are sent with the files' remote ids
 * and come back with server ids; a changed playlist is sent again, a deleted one as a delete.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PlaylistManagerTest {

	static {
		TestHome.init();
	}

	/**
	 * Cloud process, destroyed after all tests; its output goes to a log file beside its data
	 * directory.
	 */
	private static Process cloud;
	private static File cloudDir, folder, oldFolder;

	@BeforeAll
	public static void start() throws Exception {
		int port = freePort();
		cloudDir = Files.createTempDirectory("playlist-cloud").toFile();
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cloud = new ProcessBuilder(java, "stubs/cloud/CloudStandIn.java", "--port", "" + port, "--push-port", "" + freePort(),
				"--relay-port", "" + freePort(), "--dir", cloudDir.getPath(), "--user", "pl@example.com:secret")
				.redirectErrorStream(true).redirectOutput(new File(cloudDir + ".log")).start();
		// Waits for the process to accept connections, up to 600 tries 100 ms apart, about a
		// minute in all.
		for (int i = 0; i < 600; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Installs an Application built through its private constructor with debug arguments, so
		// the client's requests go to the local process on the chosen port.
		instance.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port }));
		Authentication.getInstance().signin("pl@example.com", "secret");
		assertTrue(Authentication.getInstance().isAuthenticated());

		DBServer db = DBServer.getInstance();
		db.startup();
		// Clears playlists left in the shared test database, so the counts below start from zero.
		db.executeUpdate("DELETE FROM Playlist", "could not empty the playlists");
		// the music files in the cloud, as the metadata sync stores them: remote id 7000 + track id
		for (String[] t : ITunesLibraryFile.TRACKS) {
			int id = Integer.parseInt(t[0]);
			// Takes the last path segment of the track location as the file name, undoing the
			// encoded space and ampersand.
			String name = t[1].substring(t[1].lastIndexOf('/') + 1).replace("%20", " ").replace("&#38;", "&");
			// Tracks whose third field contains "audio" get category 0, the others 4; the size is
			// 1000 plus the track id.
			db.executeUpdate("INSERT INTO RemoteFile (name, parentId, remoteId, serverSize, category, isDeleted, isDir) VALUES (?, ?, ?, ?, ?, 0, 0)",
				"could not add a music file", name, -7, 7000 + id, 1000 + id, t[2].contains("audio") ? 0 : 4);
		}
		// The folder the manager reads the library file from; it is set here and put back after
		// all tests.
		folder = new File(TestHome.init(), "upload/iTunes");
		oldFolder = AppSettings.getITunesFolder();
		AppSettings.setITunesFolder(folder);
	}

	@AfterAll
	public static void stop() {
		// Removes only the rows this class inserted, which are found by their parentId -7.
		DBServer.getInstance().executeUpdate("DELETE FROM RemoteFile WHERE parentId = -7", "could not remove the music files");
		AppSettings.setITunesFolder(oldFolder);
		if (cloud != null) {
			cloud.destroy();
		}
	}

	@Test
	@Order(1)
	public void uploadsChangedAndDeletedPlaylistsAndStoresServerIds() throws Exception {
		File xml = ITunesLibraryFile.writeDefault(folder);
		PlaylistManager manager = PlaylistManager.getInstance();
		// First export: both playlists are new and are uploaded with their tracks as remote ids in
		// playlist order, so Road Trip's tracks 104, 101, 102 become 7104, 7101, 7102.
		manager.exportAndDiff();

		Map<String, List<Object>> server = serverPlaylists();
		assertEquals(2, server.size());
		assertEquals(Arrays.asList(7104L, 7101L, 7102L), server.get("Road Trip").get(1));
		assertEquals(Arrays.asList(7103L, 7105L), server.get("Chill").get(1));
		Map<String, Long> synced = synced();
		assertEquals(2, synced.size());
		// The ids the server assigned are stored on the local playlists, which are now marked
		// synchronized.
		assertEquals(server.get("Chill").get(0), synced.get("Chill"));
		assertEquals(server.get("Road Trip").get(0), synced.get("Road Trip"));
		assertEquals(0, Playlist.getPlaylists(Playlist.State.LOCAL_CHANGED).size());

		// Chill gets a track, Road Trip is removed from the library
		ITunesLibraryFile.write(folder, ITunesLibraryFile.playlist("Library", 1000, "master", 101, 102, 103),
			ITunesLibraryFile.playlist("Chill", 1004, "", 103, 105, 101), ITunesLibraryFile.playlist("Empty List", 1005, ""));
		// Sets the modification time ahead of the clock, so the rewritten file carries a later
		// time than the first one even within the same clock tick.
		xml.setLastModified(System.currentTimeMillis() + 5000);
		manager.exportAndDiff();

		// Road Trip is deleted on the server and Empty List is not sent, so only Chill remains; it
		// keeps its server id and now ends with track 101's id, 7101.
		Map<String, List<Object>> after = serverPlaylists();
		assertEquals(1, after.size());
		assertEquals(Arrays.asList(server.get("Chill").get(0), Arrays.asList(7103L, 7105L, 7101L)), after.get("Chill"));
		Map<String, Long> syncedAfter = synced();
		assertEquals(1, syncedAfter.size());
		assertEquals(synced.get("Chill"), syncedAfter.get("Chill"));

		// unchanged library: nothing is sent
		byte[] before = Files.readAllBytes(new File(cloudDir, "state.json").toPath());
		// Same library content with a newer file time: the state file must stay byte for byte the
		// same, so no request changed it.
		xml.setLastModified(System.currentTimeMillis() + 10000);
		manager.exportAndDiff();
		assertEquals(new String(before, StandardCharsets.UTF_8),
			new String(Files.readAllBytes(new File(cloudDir, "state.json").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * A playlist whose tracks reach the cloud after the export is sent by the sync manager's
	 * playlist task once they are uploaded, with their cloud ids; only while playlist sync is on.
	 */
	@Test
	@Order(2)
	@SuppressWarnings("unchecked")
	public void aPlaylistWaitingForItsTracksIsSentOnceTheyAreUploaded() throws Exception {
		DBServer db = DBServer.getInstance();
		// Drops the cloud rows of tracks 102 and 104, so the new playlist Fresh has no cloud ids
		// for its tracks at export and is held back.
		db.executeUpdate("DELETE FROM RemoteFile WHERE remoteId IN (7102, 7104)", "could not remove two music files");
		File xml = ITunesLibraryFile.write(folder, ITunesLibraryFile.playlist("Library", 1000, "master", 101, 102, 103),
			ITunesLibraryFile.playlist("Chill", 1004, "", 103, 105, 101), ITunesLibraryFile.playlist("Fresh", 1006, "", 104, 102));
		xml.setLastModified(System.currentTimeMillis() + 20000);
		PlaylistManager.getInstance().exportAndDiff();
		assertFalse(serverPlaylists().containsKey("Fresh"));

		// Reads the sync manager's private task map to run the playlist-upload task directly,
		// outside its schedule.
		Field tasks = SyncManager.class.getDeclaredField("tasks");
		tasks.setAccessible(true);
		SyncTask task = ((Map<SyncTask.TaskType, SyncTask>) tasks.get(SyncManager.getInstance())).get(SyncTask.TaskType.UPLOAD_PLAYLISTS);
		// First run, while Fresh's tracks are still missing from the cloud.
		task.run();
		// the two tracks are uploaded
		for (String[] t : new String[][] { ITunesLibraryFile.TRACKS[1], ITunesLibraryFile.TRACKS[3] }) {
			int id = Integer.parseInt(t[0]);
			String name = t[1].substring(t[1].lastIndexOf('/') + 1).replace("%20", " ").replace("&#38;", "&");
			// The uploaded tracks come back with new remote ids, 7200 plus the track id, so track
			// 104 becomes 7304 and track 102 becomes 7302.
			db.executeUpdate("INSERT INTO RemoteFile (name, parentId, remoteId, serverSize, category, isDeleted, isDir) VALUES (?, ?, ?, ?, 0, 0, 0)",
				"could not add a music file", name, -7, 7200 + id, 1000 + id);
		}
		// With playlist sync off, the task still leaves Fresh unsent even though its tracks are
		// now present.
		task.run();
		assertFalse(serverPlaylists().containsKey("Fresh"), "sent with playlist sync off");

		MiscSettings.setSyncPlaylists(true);
		// Once playlist sync is on, the run sends Fresh with the new ids in its own order, 104
		// then 102, while Chill is unchanged.
		task.run();
		assertEquals(Arrays.asList(7304L, 7302L), serverPlaylists().get("Fresh").get(1));
		assertEquals(Arrays.asList(7103L, 7105L, 7101L), serverPlaylists().get("Chill").get(1));
	}

	/**
	 * Gets an unused port by binding port 0, then releases it for the cloud process to take.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Maps each synchronized local playlist's name to its stored server id; the TreeMap keeps the
	 * entries sorted by name.
	 */
	private static Map<String, Long> synced() {
		Map<String, Long> m = new TreeMap<String, Long>();
		for (Playlist p : Playlist.getPlaylists(Playlist.State.SYNCHRONIZED)) {
			m.put(p.getName(), p.getServerID());
		}
		return m;
	}

	/** The account's playlists as the stand-in keeps them in its state file: name to [server id, track ids]. */
	@SuppressWarnings("unchecked")
	private static Map<String, List<Object>> serverPlaylists() throws Exception {
		// Gson reads JSON numbers into a Map as doubles, so ids are turned into longs to compare
		// with the expected Long values.
		String text = new String(Files.readAllBytes(new File(cloudDir, "state.json").toPath()), StandardCharsets.UTF_8);
		Map<String, List<Object>> m = new TreeMap<String, List<Object>>();
		for (Map<String, Object> account : (List<Map<String, Object>>) new Gson().fromJson(text, Map.class).get("accounts")) {
			for (Map.Entry<String, Map<String, Object>> e : ((Map<String, Map<String, Object>>) account.get("playlists")).entrySet()) {
				List<Object> tracks = new ArrayList<Object>();
				for (Object t : (List<Object>) e.getValue().get("tracks")) {
					tracks.add(((Number) t).longValue());
				}
				m.put(e.getKey(), Arrays.asList(((Number) e.getValue().get("server_id")).longValue(), tracks));
			}
		}
		return m;
	}
}
