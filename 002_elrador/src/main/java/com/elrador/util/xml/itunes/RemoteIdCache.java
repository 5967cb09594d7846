package com.elrador.util.xml.itunes;

import com.elrador.cache.FileCategory;
import com.elrador.db.AudioFile;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class caches file, remoteId pairs from the database into memory. A
 * caller on the local server will need to get the instance and call
 * loadCache() to get the data in. Once you have finished using this,
 * killCache() needs to be called to free up the memory.
 * 
 * 
 */
public class RemoteIdCache {
	private static RemoteIdCache instance = null;
	private Map<String, Long> _audioFileCache;
	private Log _log = LogFactory.getLog(getClass());

	/**
	 * Singleton
	 * 
	 * @return RemoteIdCache after the singleton is constructed
	 */
	public static synchronized RemoteIdCache getInstance() {
		if (instance == null) {
			instance = new RemoteIdCache();
		}
		return instance;
	}

	/**
	 * The cache starts empty rather than null, so lookups work before loadCache.
	 */
	RemoteIdCache() {
		this._audioFileCache = new HashMap<String, Long>();
	}

	/**
	 * This function reads all the audio files from the db into memory so
	 * checking them later is fast
	 */
	public synchronized void loadCache() {

		// instantiate an empty Hashmap
		this._audioFileCache = new HashMap<String, Long>();

		// Get the list of all audio files
		List<AudioFile> audioFiles = DBServer.getInstance().readList(
				AudioFile.class, SQL.GET_FILES_BY_CATEGORY.prepared(),
				"could not get all audio files", FileCategory.Music.getValue());
		AudioFile audioFile = null;
		Long currentRemoteId = null;
		// Fill them into the hash map
		for (final Iterator<AudioFile> iter = audioFiles.iterator(); iter
				.hasNext();) {
			audioFile = iter.next();

			currentRemoteId = new Long(String.valueOf(audioFile.getRemoteId()));
			// Key is the server size, a separator and the name, e.g. "Song" with size 1234 gives
			// "1234|Song". Files with equal keys keep the last remoteId read.
			this._audioFileCache.put(nameAndSize(audioFile), currentRemoteId);
		}

	}

	/**
	 * This function cleans up the data
	 */
	public synchronized void killCache() {
		// loadCache must run again before getRemoteId, since lookups read this map.
		this._audioFileCache = null;
		System.gc();

	}

	/**
	 * 
	 * @param trackInfo
	 *            is a map returned by the ITunesPlaylistReader
	 * @return remoteId from the database
	 */
	public synchronized Long getRemoteId(Map<String, Object> trackInfo) {

		// Returns -1 when no audio file matches.
		Long remoteId = this._audioFileCache.get(nameAndSize(trackInfo));
		if (null != remoteId)
			return remoteId;
		else
			return new Long(-1);
	}

	public String nameAndSize(Map<String, Object> trackInfo) {
		// Expects "size" as a String. A missing name or size becomes the text "null" in the key.
		return (String) trackInfo.get("size") + "|" + trackInfo.get("name");
	}

	public String nameAndSize(AudioFile audioFile) {
		String sizeString = String.valueOf(audioFile.getServerSize());
		return sizeString + "|" + audioFile.getName();
	}
}
