/*
 * Generates a library plist for the playlist reader tests. write lays out the header, one dict per
 * row of TRACKS and one dict per playlist array built by playlist(). musicFolderUrl builds the
 * file URL that every Location starts with. writeDefault chooses the playlists the tests rely on.
 */
package com.elrador.util.xml.itunes;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * Writes an iTunes library XML the way iTunes lays it out (DOCTYPE, one key and value a line,
 * tab indents). Tracks 101-105 are audio files of 4, 5, 6, 30 and 15 minutes (one hour in all)
 * under "Music Folder", 106 is a video. Sizes are 1000 + id.
 */
public class ITunesLibraryFile {

	/**
	 * Columns: id, location under the music folder (URL-encoded, with &#38; as the escaped
	 * ampersand), kind, and play time in ms. The five audio rows add up to 3600000 ms, which is
	 * one hour.
	 */
	public static final String[][] TRACKS = {
		{ "101", "Artist%20A/Album%20X/01%20Sunrise.mp3", "MPEG audio file", "240000" },
		{ "102", "Artist%20A/Album%20X/02%20Noon.mp3", "MPEG audio file", "300000" },
		{ "103", "Artist%20A/Album%20X/03%20Dusk.mp3", "MPEG audio file", "360000" },
		{ "104", "Artist%20B/Night%20&#38;%20Day.mp3", "MPEG audio file", "1800000" },
		{ "105", "Artist%20B/Rain.mp3", "AAC audio file", "900000" },
		{ "106", "Artist%20B/Clip.m4v", "MPEG-4 video file", "1000" } };

	/** A playlist: name, playlist id, kind ("master", "smart" or ""), then its track ids (none: no items key). */
	public static String[] playlist(String name, int id, String kind, int... tracks) {
		// Three fixed slots, then the track ids as strings; playlist("Chill", 1004, "", 103, 105)
		// gives {"Chill", "1004", "", "103", "105"}.
		String[] p = new String[3 + tracks.length];
		p[0] = name;
		p[1] = Integer.toString(id);
		p[2] = kind;
		for (int i = 0; i < tracks.length; i++) {
			p[3 + i] = Integer.toString(tracks[i]);
		}
		return p;
	}

	public static String musicFolderUrl(File folder) {
		return "file://localhost" + folder.getAbsolutePath().replace(" ", "%20") + "/iTunes%20Music/";
	}

	/** Writes "iTunes Music Library.xml" into folder. */
	public static File write(File folder, String[]... playlists) throws IOException {
		folder.mkdirs();
		File xml = new File(folder, "iTunes Music Library.xml");
		// Files.newBufferedWriter writes UTF-8, which matches the encoding the header declares.
		PrintWriter o = new PrintWriter(Files.newBufferedWriter(xml.toPath()));
		o.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		o.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		o.println("<plist version=\"1.0\">\n<dict>");
		o.println("\t<key>Major Version</key><integer>1</integer>");
		o.println("\t<key>Music Folder</key><string>" + musicFolderUrl(folder) + "</string>");
		o.println("\t<key>Library Persistent ID</key><string>0F1E2D3C4B5A6978</string>");
		o.println("\t<key>Tracks</key>\n\t<dict>");
		for (String[] t : TRACKS) {
			o.println("\t\t<key>" + t[0] + "</key>\n\t\t<dict>");
			o.println("\t\t\t<key>Track ID</key><integer>" + t[0] + "</integer>");
			o.println("\t\t\t<key>Kind</key><string>" + t[2] + "</string>");
			// For track 104 this gives 1104, the size the reader test expects.
			o.println("\t\t\t<key>Size</key><integer>" + (1000 + Integer.parseInt(t[0])) + "</integer>");
			o.println("\t\t\t<key>Total Time</key><integer>" + t[3] + "</integer>");
			// A fixed prefix plus the track id keeps each persistent id distinct.
			o.println("\t\t\t<key>Persistent ID</key><string>A1B2C3D4E5F60" + t[0] + "</string>");
			o.println("\t\t\t<key>Track Type</key><string>File</string>");
			o.println("\t\t\t<key>Location</key><string>" + musicFolderUrl(folder) + t[1] + "</string>");
			o.println("\t\t</dict>");
		}
		o.println("\t</dict>\n\t<key>Playlists</key>\n\t<array>");
		for (String[] p : playlists) {
			o.println("\t\t<dict>\n\t\t\t<key>Name</key><string>" + p[0] + "</string>");
			// Only the master playlist gets the Master flag, and only smart ones get the Smart
			// Info block below.
			if (p[2].equals("master")) {
				o.println("\t\t\t<key>Master</key><true/>");
			}
			o.println("\t\t\t<key>Playlist ID</key><integer>" + p[1] + "</integer>");
			o.println("\t\t\t<key>Playlist Persistent ID</key><string>00000000BEEF" + p[1] + "</string>");
			if (p[2].equals("smart")) {
				o.println("\t\t\t<key>Smart Info</key>\n\t\t\t<data>\n\t\t\tAQEAAwAAAAIAAAAZ\n\t\t\t</data>");
			}
			o.println("\t\t\t<key>All Items</key><true/>");
			// A playlist with no track ids gets no Playlist Items key at all, as with Empty List.
			if (p.length > 3) {
				o.println("\t\t\t<key>Playlist Items</key>\n\t\t\t<array>");
				for (int i = 3; i < p.length; i++) {
					o.println("\t\t\t\t<dict>\n\t\t\t\t\t<key>Track ID</key><integer>" + p[i] + "</integer>\n\t\t\t\t</dict>");
				}
				o.println("\t\t\t</array>");
			}
			o.println("\t\t</dict>");
		}
		o.println("\t</array>\n</dict>\n</plist>");
		o.close();
		return xml;
	}

	/** The library the tests use: three playlists the code skips, two it syncs, one empty. */
	public static File writeDefault(File folder) throws IOException {
		// Library holds all six tracks and Music the five audio ones, while Recently Added is
		// smart. Road Trip lists 104 before 101 and 102, Chill holds two tracks, and Empty List
		// has none.
		return write(folder, playlist("Library", 1000, "master", 101, 102, 103, 104, 105, 106),
			playlist("Music", 1001, "", 101, 102, 103, 104, 105), playlist("Recently Added", 1002, "smart", 105),
			playlist("Road Trip", 1003, "", 104, 101, 102), playlist("Chill", 1004, "", 103, 105),
			playlist("Empty List", 1005, ""));
	}
}
