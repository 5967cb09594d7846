/*
 * Keeps the tag fields of one music file's metadata record and exposes them as a map through
 * getInfo. copyAudioMetadata fills the fields from an AudioMetadata reader. updateChecksum derives
 * a digest from those fields, and wasRefreshedFromDisk runs it after clearing the deleted flag.
 * Deletion is soft: delete sets the flag and updates the record instead of removing it. Both
 * insert and delete mark the iTunes playlists dirty with the current time in milliseconds.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.audio.AudioMetadata;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class LocalServerMusicMetadata extends LocalServerMetadata {
	public static final long EARLIEST_SYNC_TIME_ID = 0;

	/**
	 * Start as empty strings so getInfo and the checksum input show "" until set;
	 * copyAudioMetadata and the setters store whatever value they are given, null included.
	 */
	private String title = "",
		album = "",
		artist = "",
		albumArtist = "",
		genre = "",
		checksum = "";

	private int year = 0,
		track = 0,
		disk = 0,
		length = 0,
		bitrate = 0;

	private boolean drm = false,
					hasAlbumArt = false,
					isDeleted = false;

	public LocalServerMusicMetadata() {
		super(FileCategory.Music);
	}

	/**
	 * A null reader leaves every field unchanged. Only tag fields and the album-art flag are
	 * copied; checksum, drm and deleted are untouched, so the checksum is stale until
	 * updateChecksum runs.
	 */
	public void copyAudioMetadata(AudioMetadata tagLib) {
		if (tagLib == null) { return; }

		this.title = tagLib.getTitle();
		this.album = tagLib.getAlbum();
		this.artist = tagLib.getArtist();
		this.albumArtist = tagLib.getAlbumArtist();
		this.genre = tagLib.getGenre();
		this.year = tagLib.getYear();
		this.track = tagLib.getTrack();
		this.disk = tagLib.getDisk();
		this.length = tagLib.getSongLength();
		this.bitrate = tagLib.getBitrate();
		// The flag is recomputed on each copy, so a cover that is missing or has zero image bytes
		// clears it, and a removed cover resets it to false.
		if (tagLib.getCoverArt() != null && tagLib.getCoverArt().getImageData().length != 0) {
			this.hasAlbumArt = true;
		} else {
			this.hasAlbumArt = false;
		}
	}

    public String getTitle() {
    	return this.title;
    }

    public void setTitle(String title) {
    	this.title = title;
    }

    public String getAlbum() {
    	return this.album;
    }

    public void setAlbum(String album) {
    	this.album = album;
    }

    public String getArtist() {
    	return this.artist;
    }

    public void setArtist(String artist) {
    	this.artist = artist;
    }

    public String getAlbumArtist() {
		return this.albumArtist;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}

    public String getGenre() {
    	return this.genre;
    }

    public void setGenre(String genre) {
    	this.genre = genre;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    
    /**
     * Updates the checksum, a SHA-1 hex digest of the tag fields,
     * the song length, the file size and the bitrate.
     */
    public void updateChecksum() {
    	// Fields are joined by colons in a fixed order, e.g. album "A", artist "B", album artist
    	// "", title "T", year 1999, disk 1, track 2, length 180, size 5000, bitrate 320 give
    	// "A:B::T:1999:1:2:180:5000:320". Genre, drm and the art flag do not affect the digest.
    	this.setChecksum(DigestUtils.shaHex(getAlbum() + ":" + getArtist() + ":" + getAlbumArtist() + ":" + getTitle() + ":" + getYear() + ":" + getDisk() + ":" + getTrack() + ":" + getSongLength() + ":" + getFileSize() + ":" + getBitrate()));
    }

    public int getTrack() {
    	return this.track;
    }

    public void setTrack(int track) {
    	this.track = track;
    }

    public int getYear() {
    	return this.year;
    }

    public void setYear(int year) {
    	this.year = year;
    }

    public int getSongLength() {
    	return this.length;
    }

    public void setSongLength(int length) {
    	this.length = length;
    }

	public int getDisk() {
		return disk;
	}

	public void setDisk(int disk) {
		this.disk = disk;
	}

    public int getBitrate() {
    	return this.bitrate;
    }

    public void setBitrate(int bitrate) {
    	this.bitrate = bitrate;
    }

    public boolean getHasAlbumArt() {
    	return this.hasAlbumArt;
    }

    public void setHasAlbumArt(boolean hasAlbumArt) {
    	this.hasAlbumArt = hasAlbumArt;
    }

    public boolean getDrm() {
    	return this.drm;
    }

    public void setDrm(boolean drm) {
    	this.drm = drm;
    }

    public boolean getDeleted() {
    	return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
    	this.isDeleted = isDeleted;
    }

	@SuppressWarnings("unchecked")
	@Override
    public Map<String, Object> getInfo() {
        // Starts from the superclass map and adds music keys to it; bitrate and the album-art flag
        // are not included.
        Map<String, Object> info = super.getInfo();

        info.put("title", this.title);
        info.put("album", this.album);
        info.put("artist", this.artist);
        info.put("album_artist", this.albumArtist);
        info.put("genre", this.genre);
        
        // A track without title or artist gets a checksum made
        // from the server id and the file id instead.
        if (StringUtils.isEmpty(this.title) || StringUtils.isEmpty(this.artist)) {
        	// StringUtils.isEmpty treats null and "" alike, so a null tag also takes this branch;
        	// the stored checksum field itself is left unchanged.
        	info.put("checksum", "Server" + LocalServer.getServerId() + "File" + this.getFileId());
        } else {
        	info.put("checksum", this.checksum);
        }

        info.put("year", this.year);
        info.put("track", this.track);
		info.put("disk", this.disk);
        info.put("length", this.length);
        info.put("drm", this.drm);
        info.put("deleted", this.isDeleted);
        
        return info;
    }
    
    /**
     * Order matters: a file seen on disk again stops being soft-deleted, and its checksum is
     * recomputed from the current fields and file size before the superclass refresh runs.
     */
    public void wasRefreshedFromDisk() {
    	setDeleted(false);
    	updateChecksum();
    	super.wasRefreshedFromDisk();
    }

	@Override
	public boolean insert(boolean gather) {
		// The playlists are marked dirty before the insert and regardless of whether it succeeds.
		LocalServerMetadataService.getInstance().markITunesPlaylistsDirty(System.currentTimeMillis());
		return super.insert(gather);
	}
    
    @Override
    public boolean delete() {
    	// Soft delete: the row is kept with deleted set and written back through update, so
    	// getInfo later reports "deleted" as true.
    	this.setDeleted(true);
		LocalServerMetadataService.getInstance().markITunesPlaylistsDirty(System.currentTimeMillis());
    	return this.update();
    }
    
    public String toString() {
		return super.toString() + " Title=" + this.title + " Artist=" + this.artist + " Album=" + this.album;
	}
}
