package com.elrador.local.server.metadata.music;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;

import java.io.File;
import java.util.List;

import net.sf.persist.annotations.NoColumn;

/**
 * Links an iTunes track (its persistent id and its track id in the library XML) to the file on
 * disk. Rows are written by the iTunes playlist sync and looked up by playlists and artwork.
 */
public class PersistentMusicID extends TimestampedDatabaseObject {

	public static PersistentMusicID findMusicID(String persistentID) {
		return DBOps.read(
			PersistentMusicID.class,
			SQL.GET_ITUNES_PERSISTENT_ID.prepared(),
			"Could not find persistent music id",
			persistentID
		);
	}

	/**
	 * The most recently written row for the track id.
	 */
	public static PersistentMusicID findMusicID(long trackID) {
		return DBOps.read(
			PersistentMusicID.class,
			SQL.GET_ITUNES_PERSISTENT_ID_BY_TRACK.prepared(),
			"Could not find persistent music id",
			trackID
		);
	}

	public static List<PersistentMusicID> findMusicIDs(File file) {
		return DBOps.readList(
			PersistentMusicID.class,
			SQL.GET_ITUNES_PERSISTENT_ID_BY_PATH.prepared(),
			"Could not find persistent music ids",
			file.getAbsolutePath()
		);
	}

	private String persistentID = null;
	private String path = null;
	private long trackID = 0;

	public PersistentMusicID() {}

	public PersistentMusicID(String persistentID, File file, long trackID) {
		this();
		this.persistentID = persistentID;
		setFile(file);
		this.trackID = trackID;
	}

	public String getPersistentID() {
		return persistentID;
	}

	public void setPersistentID(String persistentID) {
		this.persistentID = persistentID;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getTrackID() {
		return trackID;
	}

	public void setTrackID(long trackID) {
		this.trackID = trackID;
	}

	@NoColumn
	public File getFile() {
		return path == null ? null : new File(path);
	}

	@NoColumn
	public void setFile(File file) {
		this.path = file == null ? null : file.getAbsolutePath();
	}

	public String toString() {
		return "PersistentMusicID[" + getId() + ", " + persistentID + ", " + trackID + ", " + path + "]";
	}
}
