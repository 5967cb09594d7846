/*
 * Reads the library written by ITunesLibraryFile.writeDefault through the shared
 * ITunesPlaylistReader. It checks the counts and song roots, and the playlists from
 * getZumoDrivePlaylists with their tracks in order. It also checks the index that
 * readAndParseItunesXmlForLocalServer hands to an ITunesPlaylistReaderDelegate. writeLibrary
 * points the iTunes folder setting at the written library and restoreFolder puts the earlier value
 * back. One test switches the setting to a second library and restores it in a finally block.
 */
package com.elrador.util.xml.itunes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.db.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The iTunes library file read as the program reads it: counts for the wizard, the two passes
 * that build the playlists to upload, and the local server's index.
 */
@Timeout(60)
public class ITunesPlaylistReaderTest {

	static {
		TestHome.init();
	}

	private static File folder;
	private static File oldFolder;

	@BeforeAll
	public static void writeLibrary() throws Exception {
		// The library is written below the directory TestHome.init() returns.
		folder = new File(TestHome.init(), "reader/iTunes");
		ITunesLibraryFile.writeDefault(folder);
		// Kept so restoreFolder can put the earlier setting back once all tests have run.
		oldFolder = AppSettings.getITunesFolder();
		AppSettings.setITunesFolder(folder);
	}

	@AfterAll
	public static void restoreFolder() {
		AppSettings.setITunesFolder(oldFolder);
	}

	@Test
	public void libraryCountsSongsPlaylistsHoursAndRoots() {
		ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();
		reader.calculateSongCountAndHoursOfPlay();
		// the video is no song; every playlist dict counts, the skipped and the empty ones too
		assertEquals(5, reader.getSongCount());
		assertEquals(6, reader.getPlaylistCount());
		// 3600000 ms of audio is exactly 1.0 hour; adding the video's 1000 ms would exceed the
		// 0.0001 tolerance, so it must not count.
		assertEquals(1.0f, reader.getHoursOfPlay(), 0.0001f);
		// The single root is the iTunes Music folder that the Location URLs point into, as a plain
		// file path.
		assertEquals(Collections.singleton(new File(folder, "iTunes Music").getAbsoluteFile()), reader.getSongRoots());
	}

	@Test
	public void playlistsToUploadSkipGeneratedAndEmptyOnesAndKeepTrackOrder() throws Exception {
		Map<String, List<String>> byName = new TreeMap<String, List<String>>();
		for (Map<String, Object> p : ITunesPlaylistReader.getInstance().getZumoDrivePlaylists()) {
			List<String> tracks = new ArrayList<String>();
			for (Object t : (List<?>) p.get("rawTracks")) {
				Map<?, ?> track = (Map<?, ?>) t;
				// Each track is named by its decoded file name (Night & Day.mp3) plus its size, so
				// both decoding and the 1000 + id sizes are checked.
				tracks.add(track.get("name") + ":" + track.get("size"));
			}
			byName.put((String) p.get("name"), tracks);
		}
		Map<String, List<String>> expected = new TreeMap<String, List<String>>();
		// Only Road Trip and Chill remain, and Road Trip keeps its playlist order 104, 101, 102
		// rather than id order.
		expected.put("Road Trip", list("Night & Day.mp3:1104", "01 Sunrise.mp3:1101", "02 Noon.mp3:1102"));
		expected.put("Chill", list("03 Dusk.mp3:1103", "Rain.mp3:1105"));
		assertEquals(expected, byName);
	}

	@Test
	public void aLastTrackWithoutALocationLeavesThePlaylistsToUpload() throws Exception {
		File other = new File(TestHome.init(), "reader/noLocation");
		File xml = ITunesLibraryFile.writeDefault(other);
		// the last track, the video, has no file behind it
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Removes only the Location line of Clip.m4v, together with its leading tabs and trailing
		// newline.
		Files.write(xml.toPath(), text.replaceFirst("\t*<key>Location</key><string>[^<]*Clip.m4v</string>\n", "").getBytes("UTF-8"));
		AppSettings.setITunesFolder(other);
		try {
			List<String> names = new ArrayList<String>();
			for (Map<String, Object> p : ITunesPlaylistReader.getInstance().getZumoDrivePlaylists())
				names.add((String) p.get("name"));
			Collections.sort(names);
			// Still the same two names, so a track without a location drops none of the playlists.
			assertEquals(list("Chill", "Road Trip"), names);
		} finally {
			// Restored even if the assertion fails, because the other tests read the same setting.
			AppSettings.setITunesFolder(folder);
		}
	}

	@Test
	public void localServerIndexGetsAudioTracksAndEveryPlaylist() throws Exception {
		final Map<String, String> tracks = new TreeMap<String, String>();
		final Map<String, List<Long>> playlists = new HashMap<String, List<Long>>();
		// -1 means cleanupITunesCache was never called; the one-element array lets the anonymous
		// class write the value.
		final long[] cleanup = { -1 };
		ITunesPlaylistReaderDelegate delegate = new ITunesPlaylistReaderDelegate() {
			public boolean cleanupITunesCache(long modifiedTimeMs) {
				cleanup[0] = modifiedTimeMs;
				return true;
			}

			public void saveITunesPlaylist(String name, String persistentID, List<Long> trackIDs) {
				// Keyed by name and persistent id, such as Road Trip/00000000BEEF1003.
				playlists.put(name + "/" + persistentID, trackIDs);
			}

			public void saveITunesTrack(String persistentID, File file, long trackID) {
				tracks.put(persistentID, trackID + " " + file.getName());
			}
		};
		ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();
		assertTrue(reader.readAndParseItunesXmlForLocalServer(delegate));

		assertEquals("0F1E2D3C4B5A6978", reader.getITunesLibraryID());
		// Five tracks, because the video is left out of the index, while all six playlists are
		// saved.
		assertEquals(5, tracks.size());
		assertEquals("104 Night & Day.mp3", tracks.get("A1B2C3D4E5F60104"));
		assertEquals(6, playlists.size());
		assertEquals(list(104L, 101L, 102L), playlists.get("Road Trip/00000000BEEF1003"));
		// The delegate gets the library file's modification time, capped at the current time.
		assertEquals(Math.min(new File(folder, "iTunes Music Library.xml").lastModified(), System.currentTimeMillis()), cleanup[0]);
	}

	@SafeVarargs
	private static <T> List<T> list(T... items) {
		List<T> l = new ArrayList<T>();
		Collections.addAll(l, items);
		return l;
	}
}
