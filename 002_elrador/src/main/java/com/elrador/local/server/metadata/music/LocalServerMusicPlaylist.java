/*
 * Persists a playlist keyed by a persistent ID. Its tracks, persistent music IDs, are stored as
 * serialized bytes in playlistRaw, with a lazily deserialized copy cached in playlist. The setters
 * for ID, name, track list and raw bytes bump lastDataModified, in seconds, when they replace an
 * earlier value. getInfo resolves the music IDs to local server file IDs, optionally capped, and
 * reports whether fewer came back than were stored. Deletion is soft.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.AppUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;

public class LocalServerMusicPlaylist extends TimestampedDatabaseObject {
	/**
	 * Cap on resolved tracks used by getInfo(true).
	 */
	private static final int DEFAULT_LSF_PLAYLIST_LIMIT = 1300;
	
	private boolean deleted = false;
	
    /**
     * Loads the playlist row whose persistent ID matches, using the prepared lookup query.
     */
    public static LocalServerMusicPlaylist findPlaylist(String persistentID) {
        return DBOps.read(
            LocalServerMusicPlaylist.class,
            SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_BY_PERSISTENT_ID.prepared(),
            "Could not find playlist",
            persistentID
        );
    }
    
    private String persistentID = null;
    private String name = null;
    private long lastDataModified = 0;
    
    /**
     * Cache of the deserialized playlistRaw; null until first built or after raw bytes replace it.
     */
    List<Long> playlist = null; // of persistent music ids
    
    byte[] playlistRaw = null;
    
    public LocalServerMusicPlaylist() {}
    
    public LocalServerMusicPlaylist(String persistentID, String name, List<Long> playlist) {
        this();
    	
        this.persistentID = persistentID;
        this.name = name;
        setPlaylist(playlist);
    }

    public String getPersistentID() { return persistentID; }
    
    public final void setPersistentID(String persistentID) {
		// The first assignment from null does not bump the timestamp; only changing an existing ID
		// does.
		if (this.persistentID != null && !this.persistentID.equals(persistentID)) {
			this.setLastDataModified(System.currentTimeMillis()/1000);
		}
		this.persistentID = persistentID;
	}
    
    public String getName() { return name; }

    
    public final void setName(String name) {
	    if (this.name != null && !this.name.equals(name)) {
	    	this.setLastDataModified(System.currentTimeMillis()/1000);
	    }
	    this.name = name;
	}

	public long getLastDataModified() {
		return lastDataModified;
	}

	public void setLastDataModified(long lastDataModified) {
		this.lastDataModified = lastDataModified;
	}

	@SuppressWarnings("unchecked")
	@NoColumn
    public List<Long> getPlaylist() {
		// Order: the cached list, else deserialize the raw bytes and cache them, else an immutable
		// empty list that is not stored.
		if (this.playlist != null) {
			return this.playlist;
		}
		if (this.playlistRaw != null) {
			this.playlist = (List<Long>) AppUtil.deserialize(this.playlistRaw);
			return this.playlist;
		}
		return Collections.emptyList();
    }
	
	@NoColumn
	public List<Long> getLocalServerFilePlaylist() {
		return getLocalServerFilePlaylist(0);
	}
	
	@NoColumn
	public List<Long> getLocalServerFilePlaylist(int limit) {
		List<Long> lsids = new LinkedList<Long>();
		for (long musicID : getPlaylist()) {
			// A limit of 0 or less means no cap. Skipped IDs do not count, so with limit 2 the
			// loop can read past the first two IDs until two files resolve.
			if (limit > 0 && lsids.size() >= limit) {
				break;
			}
		
			// When any lookup yields null, the resulting NullPointerException drops that ID and
			// the loop continues.
			try {
				PersistentMusicID pmid = PersistentMusicID.findMusicID(musicID);
            	LocalServerFile lsf = LocalServerFileService.getInstance().findByFile(pmid.getFile(), true, false, true);
				
				lsids.add(lsf.getId());
			} catch (NullPointerException e) {
				// Not found
			}
		}
		return lsids;
	}
    
    @NoColumn
    public final void setPlaylist(List<Long> playlist) {
    	// Compares against the current list, whether cached, deserialized or empty. On a change
    	// the timestamp, cache and serialized bytes are updated together. An equal list changes
    	// nothing, so constructing with an empty list leaves playlistRaw null.
    	if (getPlaylist() == null || !getPlaylist().equals(playlist)) {
    		this.setLastDataModified(System.currentTimeMillis()/1000);
    		this.playlist = playlist;
    		this.playlistRaw = AppUtil.serialize(this.playlist);
    	}
    }
    
    public void setPlaylistRaw(byte[] playlistRaw) {
		// Replacing existing bytes bumps the timestamp even if they are identical.
		if (this.playlistRaw != null) {
			this.setLastDataModified(System.currentTimeMillis()/1000);
		}
		this.playlistRaw = playlistRaw;
		// A cache built from the old bytes is dropped and rebuilt from the new ones; with no
		// cache, deserialization waits for the next getPlaylist.
		if (this.playlist != null) {
			this.playlist = null;
			this.getPlaylist();
		}
	}
    
    public byte[] getPlaylistRaw() {
		return playlistRaw;
	}
    
    public boolean getDeleted() {
    	return this.deleted;
    }

    public void setDeleted(boolean deleted) {
    	this.deleted = deleted;
    }
    
    @NoColumn
    public Map<String, Object> getInfo() { return this.getInfo(false); }
    
    @NoColumn
    public Map<String, Object> getInfo(boolean truncate) {
    	Map<String, Object> info = new LinkedHashMap<String, Object>();
    	
    	info.put("id", this.getId());
		info.put("name", this.getName());
    	info.put("deleted", getDeleted());
    	// Deleted playlists carry only id, name and deleted, with no tracks or truncated keys.
    	if (!this.getDeleted()) {
        	List<Long> tracks = null;
        	if (truncate) {
        		tracks = getLocalServerFilePlaylist(DEFAULT_LSF_PLAYLIST_LIMIT);
        	} else {
        		tracks = getLocalServerFilePlaylist();
        	}
        	// True whenever resolved tracks number fewer than stored IDs. For example, 1500 IDs
        	// truncated to 1300 give true, and so does a short list with one unresolved ID.
        	Boolean truncated = (tracks.size() != getPlaylist().size());
    		info.put("tracks", tracks);
    		info.put("truncated", truncated);
    	}
    	
    	return info;
    }
    
    @Override
    public boolean delete() {
    	// Soft delete: the row stays, marked deleted, through the superclass update.
    	this.setDeleted(true);
		return super.update();
    }
}
