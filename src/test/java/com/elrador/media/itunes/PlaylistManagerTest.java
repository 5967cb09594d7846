package com.elrador.media.itunes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.db.TestHome;
import com.elrador.remote.Authentication;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The hourly playlist upload against the cloud stand-in (a subprocess): the playlists of the
 * iTunes library whose tracks are music files in the cloud are sent with the files' remote ids
 * and come back with server ids; a changed playlist is sent again, a deleted one as a delete.
 */
@Timeout(120)
public class PlaylistManagerTest {

	static {
		TestHome.init();
	}

	private static Process cloud;
	private static File cloudDir, folder, oldFolder;

	@BeforeAll
	public static void start() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		cloudDir = Files.createTempDirectory("playlist-cloud").toFile();
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cloud = new ProcessBuilder(java, "stubs/cloud/CloudStandIn.java", "--port", "" + port, "--push-port", "0",
				"--relay-port", "0", "--dir", cloudDir.getPath(), "--user", "pl@example.com:secret").redirectErrorStream(true)
				.redirectOutput(new File(cloudDir + ".log")).start();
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
		instance.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port }));
		Authentication.getInstance().signin("pl@example.com", "secret");
		assertTrue(Authentication.getInstance().isAuthenticated());

		DBServer db = DBServer.getInstance();
		db.startup();
		db.executeUpdate("DELETE FROM Playlist", "could not empty the playlists");
		// the music files in the cloud, as the metadata sync stores them: remote id 7000 + track id
		for (String[] t : ITunesLibraryFile.TRACKS) {
			int id = Integer.parseInt(t[0]);
			String name = t[1].substring(t[1].lastIndexOf('/') + 1).replace("%20", " ").replace("&#38;", "&");
			db.executeUpdate("INSERT INTO RemoteFile (name, parentId, remoteId, serverSize, category, isDeleted, isDir) VALUES (?, ?, ?, ?, ?, 0, 0)",
				"could not add a music file", name, -7, 7000 + id, 1000 + id, t[2].contains("audio") ? 0 : 4);
		}
		folder = new File(TestHome.init(), "upload/iTunes");
		oldFolder = AppSettings.getITunesFolder();
		AppSettings.setITunesFolder(folder);
	}

	@AfterAll
	public static void stop() {
		DBServer.getInstance().executeUpdate("DELETE FROM RemoteFile WHERE parentId = -7", "could not remove the music files");
		AppSettings.setITunesFolder(oldFolder);
		if (cloud != null) {
			cloud.destroy();
		}
	}

	@Test
	public void uploadsChangedAndDeletedPlaylistsAndStoresServerIds() throws Exception {
		File xml = ITunesLibraryFile.writeDefault(folder);
		PlaylistManager manager = PlaylistManager.getInstance();
		manager.exportAndDiff();

		Map<String, String> server = serverPlaylists();
		assertEquals("[7104, 7101, 7102]", tracksOf(server.get("Road Trip")));
		assertEquals("[7103, 7105]", tracksOf(server.get("Chill")));
		assertEquals(2, server.size());
		Map<String, Long> synced = synced();
		assertEquals(2, synced.size());
		assertEquals(serverIdOf(server.get("Chill")), synced.get("Chill").longValue());
		assertEquals(serverIdOf(server.get("Road Trip")), synced.get("Road Trip").longValue());
		assertEquals(0, Playlist.getPlaylists(Playlist.State.LOCAL_CHANGED).size());

		// Chill gets a track, Road Trip is removed from the library
		ITunesLibraryFile.write(folder, ITunesLibraryFile.playlist("Library", 1000, "master", 101, 102, 103),
			ITunesLibraryFile.playlist("Chill", 1004, "", 103, 105, 101), ITunesLibraryFile.playlist("Empty List", 1005, ""));
		xml.setLastModified(System.currentTimeMillis() + 5000);
		manager.exportAndDiff();

		Map<String, String> after = serverPlaylists();
		assertEquals(1, after.size());
		assertEquals("[7103, 7105, 7101]", tracksOf(after.get("Chill")));
		assertEquals(serverIdOf(server.get("Chill")), serverIdOf(after.get("Chill")));
		Map<String, Long> syncedAfter = synced();
		assertEquals(1, syncedAfter.size());
		assertEquals(synced.get("Chill"), syncedAfter.get("Chill"));

		// nothing changed: nothing is sent
		String state = new String(Files.readAllBytes(new File(cloudDir, "state.json").toPath()), StandardCharsets.UTF_8);
		manager.exportAndDiff();
		assertEquals(state, new String(Files.readAllBytes(new File(cloudDir, "state.json").toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, Long> synced() {
		Map<String, Long> m = new TreeMap<String, Long>();
		for (Playlist p : Playlist.getPlaylists(Playlist.State.SYNCHRONIZED)) {
			m.put(p.getName(), p.getServerID());
		}
		return m;
	}

	/** The account's playlists as the stand-in keeps them in its state file: name to its JSON text. */
	private static Map<String, String> serverPlaylists() throws Exception {
		String state = new String(Files.readAllBytes(new File(cloudDir, "state.json").toPath()), StandardCharsets.UTF_8);
		String playlists = state.substring(state.indexOf("\"playlists\":{") + 13);
		Map<String, String> m = new TreeMap<String, String>();
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"([^\"]+)\":(\\{[^}]*\\})").matcher(playlists);
		int end = playlists.indexOf("}}");
		while (matcher.find() && (end < 0 || matcher.start() <= end)) {
			m.put(matcher.group(1), matcher.group(2));
		}
		return m;
	}

	private static String tracksOf(String json) {
		return json.substring(json.indexOf('[')).substring(0, json.substring(json.indexOf('[')).indexOf(']') + 1).replace(",", ", ");
	}

	private static long serverIdOf(String json) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"server_id\":(\\d+)").matcher(json);
		m.find();
		return Long.parseLong(m.group(1));
	}
}
