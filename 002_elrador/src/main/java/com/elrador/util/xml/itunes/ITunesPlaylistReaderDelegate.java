package com.elrador.util.xml.itunes;

import java.io.File;
import java.util.List;

/**
 * Receives the tracks and playlists read from the iTunes library XML for the local server.
 * @see ITunesPlaylistReader#readAndParseItunesXmlForLocalServer(ITunesPlaylistReaderDelegate)
 */
public interface ITunesPlaylistReaderDelegate {
	/**
	 * An audio track with a location.
	 * @param persistentID the track's iTunes persistent id
	 * @param file the track's file
	 * @param trackID the track's id inside the XML, as used by the playlists
	 */
	void saveITunesTrack(String persistentID, File file, long trackID);

	/**
	 * A playlist, with the XML track ids of its items.
	 */
	void saveITunesPlaylist(String name, String persistentID, List<Long> trackIDs);

	/**
	 * Called after a complete parse: drops what was not written since the given time (ms).
	 */
	boolean cleanupITunesCache(long modifiedTimeMs);
}
