/*
 * Keeps iTunes playlists in sync with the server through a singleton that stores playlists under
 * states: LOCAL_CHANGED for what was just read from iTunes, SYNCHRONIZED for what the server is
 * known to hold, SERVER_CHANGED for downloaded changes. exportAndDiff reads iTunes when it reports
 * changes, saves each playlist as LOCAL_CHANGED, diffs these against SYNCHRONIZED records into a
 * Changeset of update and delete operations, and uploads it; applyChangesToDB then stores the
 * uploaded records as SYNCHRONIZED. Tracks are compared by remote ids from RemoteIdCache, and
 * uploadPlaylistDiff re-diffs only after the newest uploaded file's remote id has grown. The diff,
 * upload and server-change paths synchronize on the instance around the shared _changeset.
 */
package com.elrador.media.itunes;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.Playlist;
import com.elrador.util.xml.itunes.Playlist.State;
import com.elrador.util.xml.itunes.RemoteIdCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.stringtree.json.JSONWriter;

public class PlaylistManager {
	private Log _log = LogFactory.getLog(getClass());
	
	private static PlaylistManager instance;
	
	// Scan every hour
	private static long SCAN_INTERVAL = 3600000;

	/**
	 * -1 means no periodic scan is registered; any other value is the id handed back by
	 * RunnableManager.
	 */
	private long runnableId = -1;
	
	Changeset _changeset;
	/**
	 * The newest uploaded file's remote id at this pass and at the previous one;
	 * filesHaveBeenUploaded compares the two.
	 */
	private long _currentRemoteIdOfLastFileUploaded = 0L;
	private long _previousRemoteIdOfLastFileUploaded = 0L;

	/**
	 * Synchronized so concurrent first calls share one lazily created instance.
	 */
	public static synchronized PlaylistManager getInstance() {
		if (instance == null)
			instance = new PlaylistManager();

		return instance;
	}

    public void handleImporterRegistration() {
        if (MiscSettings.getSyncPlaylists()) {
            // Already registered, so enabling again does not add a second scan.
            if (runnableId != -1) {
                return;
            }
            
            runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                @Override
                public void safeRun() {
                    exportAndDiff();
                }
            }, SCAN_INTERVAL, false);
        }
        else {
            // Disabling unregisters the scan and resets runnableId so a later enable can register
            // again.
            if (runnableId != -1) {
                RunnableManager.getInstance().unregisterRunnable(runnableId);
                runnableId = -1;
            }
        }
    }

	@SuppressWarnings("unchecked")
	public void updateServerChanges(List<Map<String, Object>> remote_list) {
        synchronized (this) {
            Playlist playlist = null;
    		for (Map<String, Object> remotePlaylist : remote_list) {
                // Entries that findOrCreate cannot resolve come back null and are skipped; each
                // other one is reported as a media event and saved.
                playlist = Playlist.findOrCreate(remotePlaylist, State.SERVER_CHANGED);
                if (playlist == null) {
                    continue;
                }
                
                _log.info("change downloaded for " + playlist.getName());
                APINotification.getInstance().addMediaEvent(playlist.getName(), true);
                playlist.save();
            }
        }
	}
	
	private boolean playlistChanged() throws Exception {
	    return ITunesPlaylistReader.getInstance().hasChanges();
	}
	
	public void exportAndDiff() {
        synchronized (this) {
            try {
                // Nothing is read, diffed or uploaded while iTunes reports no changes.
                if (!playlistChanged()) {
                    return;
                }
                
                ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();

                // delete anything that's left over
                DBServer.getInstance().executeUpdate(SQL.DELETE_PLAYLISTS_BY_STATE.getQuery(),
                        "Could not delete unsynced playlists", Playlist.State.LOCAL_CHANGED);

                long start_time = System.currentTimeMillis();
                ArrayList<HashMap<String, Object>> playlists = reader.getPlaylists();
                long elapsed_time = System.currentTimeMillis() - start_time;
                _log.info("elapsed time in miliseconds (parsing playlist xml): " + elapsed_time);
                // A null result skips both the diff and the upload.
                if (playlists != null) {
                    for (HashMap<String, Object> rawPlaylist : playlists) {
                        Playlist playlist = Playlist.findOrCreate(rawPlaylist, State.LOCAL_CHANGED);
                        if (playlist == null) {
                            continue;
                        }

                        playlist.save();
                    }

                    // Passing true enables the deletion check, which is valid here because this
                    // pass read every playlist from iTunes.
                    diffPlaylists(true);
                    uploadChanges();
                }
            }
            catch (Exception e) {
                // Any exception, including one from hasChanges or the upload, is logged and
                // swallowed, leaving _changeset as it was.
                _log.error("Exception while exporting playlists.  Disabling diffs.", e);
            }
        }
	}
	
	@SuppressWarnings("unchecked")
    protected void diffPlaylists(boolean check_deletions) {
        long start_time = System.currentTimeMillis();
        RemoteIdCache.getInstance().loadCache();

		Changeset pending = _changeset;
		_changeset = new Changeset();

		List<Playlist> remote_playlists = Playlist.getPlaylists(State.SYNCHRONIZED);
		List<Playlist> local_playlists = Playlist.getPlaylists(State.LOCAL_CHANGED);
		
		for (Playlist local_playlist : local_playlists) {
			boolean changed = false;
            boolean all_remote_ids_known = true;
			Playlist remote_playlist = null;

			// Matching uses Playlist's equals through contains and indexOf.
			if (!remote_playlists.contains(local_playlist)) {
				// No synchronized record yet: start a new one for this playlist
				remote_playlist = new Playlist(local_playlist.getName(), local_playlist.getServerID(), State.SYNCHRONIZED);
			}
			else {
				remote_playlist = remote_playlists.get(remote_playlists.indexOf(local_playlist));
			}

			List<Long> local_track_ids = new ArrayList<Long>();
			List<Map<String, Object>> local_tracks = local_playlist.getRawTracks();
			List<Long> remote_tracks = remote_playlist.getTracks();
			
			for (Map<String, Object> local_track : local_tracks) {
                Long remoteId = RemoteIdCache.getInstance().getRemoteId(local_track);

                // A negative id means the track is not yet known on the server; it is left out and
                // the local record is kept so a later diff can retry it.
                if (remoteId < 0) {
                    all_remote_ids_known = false;
                    continue;
				}

				changed |= !remote_tracks.contains(remoteId);
				local_track_ids.add(remoteId);
			}
			
            // Order is ignored but count matters. With remote [5,7,9], local [7,5,9] is unchanged,
            // while local [5,7] is a change because the sizes differ (2 vs 3).
            changed |= local_track_ids.size() != remote_tracks.size();
            // The synchronized record now holds the resolved ids and is what an update operation
            // sends.
            remote_playlist.setTracks(local_track_ids);
			
            if (changed) {
                _changeset.update(remote_playlist, local_playlist);
            }
            // If nothing has changed we no longer need this
			// local playlist record.
            // We also can only delete if we have all the remote_ids.
            else if (all_remote_ids_known) {
				local_playlist.delete();
			}
		}

		// Check for previous removal
		if (check_deletions) {
            // Any synchronized playlist absent from the fresh iTunes read gets a delete operation.
            for (Playlist p : remote_playlists) {
                if (!local_playlists.contains(p)) {
                    _changeset.delete(p);
                }
            }
		} else if (pending != null) {
			// Without a full read, deletions cannot be recomputed, so only the old changeset's
			// delete operations are carried over; its updates are rebuilt from the LOCAL_CHANGED
			// records still stored.
			for (Object op : pending.getOperations()) {
				if (((Hashtable) op).get("operation") == OperationType.DELETE) {
					_changeset.getOperations().add(op);
				}
			}
		}

		// Releases the cache loaded for this diff.
		RemoteIdCache.getInstance().killCache();
		long elapsed_time = System.currentTimeMillis() - start_time;
        _log.info("elapsed time in miliseconds (diffing playlists): " + elapsed_time);
	}
	
    /**
     * If the newest upload id grew, for example from 120 to 135, newly uploaded tracks may now
     * have remote ids, so the diff is rerun before uploading. The finally block then stores 135 as
     * previous even when the upload fails, so the next call with no new uploads only retries the
     * pending changeset.
     */
    public void uploadPlaylistDiff() {
        setCurrentRemoteIdOfLastFileUploaded();
        try {

            if (filesHaveBeenUploaded()) {
                synchronized (this) {
                    diffPlaylists(false);
                }
            }

            synchronized (this) {
                uploadChanges();
            }
        }
        catch (RemoteServerException e) {
            // The changeset is kept, because uploadChanges clears it only after a successful call.
            _log.error("Couldn't connect to server to upload playlist changes.");
        }
        finally {
            setPreviousRemoteIdOfLastFileUploaded();
        }
    }
    
	enum OperationType {
		ADD,
		UPDATE,
		DELETE
	}

	/** 
	 * An inner class that encapsulates a set of operations on
	 * our playlists.
	 */
	private class Changeset {
		/**
		 * Each entry is a Hashtable whose "operation" key holds an OperationType; UPDATE entries
		 * add "new_playlist" and "old_playlist", DELETE entries add "playlist".
		 */
		private ArrayList _operations = new ArrayList();
		
		Changeset() {}

		/**
		 * new_playlist is the SYNCHRONIZED record with resolved track ids; old_playlist is the
		 * LOCAL_CHANGED record it came from.
		 */
		public void update(Playlist new_playlist, Playlist old_playlist) {
			_log.info("creating || updating playlist: " + new_playlist.getName());
		    
		    // If the playlist doesn't exist on the server, and does not contain any tracks,
		    // we don't add it to the Changeset
		    if (!new_playlist.onServer() && new_playlist.getTracks().size() == 0) {
		        return;
		    }

			Hashtable operation = new Hashtable();

			operation.put("new_playlist", new_playlist);
			operation.put("old_playlist", old_playlist);
			operation.put("operation", OperationType.UPDATE);

			_operations.add(operation);
		}

		public void delete(Playlist playlist) {
			_log.info("deleting playlist: " + playlist.getName());
			Hashtable operation = new Hashtable();

			operation.put("playlist", playlist);
			operation.put("operation", OperationType.DELETE);

			_operations.add(operation);
		}

		public ArrayList getOperations() {
			return _operations;
		}

		/**
		 * Builds a JSON array with one map per operation holding operation_type, name and
		 * server_id, plus tracks for updates. It reads the outer _changeset, which is this object
		 * when called from uploadChanges.
		 */
		public String toParams() {
		    ArrayList params = new ArrayList();
			for (Iterator i = _changeset.getOperations().iterator(); i.hasNext();) {
				Hashtable operation = (Hashtable) i.next();
				OperationType operation_type = (OperationType) operation.get("operation");
				
				Hashtable<String, Object> operationMap = new Hashtable<String, Object>();
				
				switch (operation_type) {
				case UPDATE:
					Playlist new_playlist = (Playlist) operation.get("new_playlist");
					
					operationMap.put("operation_type", "update");
					operationMap.put("name", new_playlist.getName());
					operationMap.put("tracks", new_playlist.getTracks());
					operationMap.put("server_id", new_playlist.getServerID());
					
					params.add(operationMap);
					break;

				case DELETE:
					Playlist playlist = (Playlist) operation.get("playlist");
										
					operationMap.put("operation_type", "delete");
					operationMap.put("name", playlist.getName());
					operationMap.put("server_id", playlist.getServerID());
					params.add(operationMap);
					break;
				}
            }
			
			JSONWriter writer = new JSONWriter();
			return writer.write(params);
		}
	}

	/**
	 * _changeset is cleared only after the server call and applyChangesToDB both return; a
	 * RemoteServerException leaves it for a later retry.
	 */
	protected void uploadChanges() throws RemoteServerException {
		// It's possible nothing has changed
		if (null != _changeset && _changeset.getOperations().size() > 0) {
            ServerAPI remote_server = ServerAPI.getInstance();
            Map<String, Object> results = remote_server.uploadPlaylistChangeset(_changeset.toParams());
            applyChangesToDB(results);
            // We're done.
            _changeset = null;
        }
	}

	PlaylistManager() {}
	
    public void setCurrentRemoteIdOfLastFileUploaded() {
        long start_time = System.currentTimeMillis();
        RemoteFile fileRecord = DBServer.getInstance().read(RemoteFile.class, SQL.GET_LATEST_UPLOADED_FILE.prepared(),
                "could not get last uploaded file");

        
        // With no uploaded file found, the current id keeps its earlier value.
        if (fileRecord != null) {
            _currentRemoteIdOfLastFileUploaded = fileRecord.getRemoteId();
        }
        
        long elapsed_time = System.currentTimeMillis() - start_time;
        _log.info("elapsed time in miliseconds (checking for new uploads): " + elapsed_time);
    }
    
    public void setPreviousRemoteIdOfLastFileUploaded() {
        _previousRemoteIdOfLastFileUploaded = _currentRemoteIdOfLastFileUploaded;
    }

    public boolean filesHaveBeenUploaded() {
        // Strictly greater, so an unchanged id means no re-diff.
        return _currentRemoteIdOfLastFileUploaded > _previousRemoteIdOfLastFileUploaded;
    }

	protected void applyChangesToDB(Map<String, Object> results) {
		// Server results are keyed by playlist name; with no playlist_info nothing is applied, yet
		// uploadChanges still clears the changeset afterwards.
		Map<String, Map<String, Object>> playlist_info = (Map<String, Map<String, Object>>) results.get("playlist_info");
		if (playlist_info == null) {
			return;
		}
		
		if (null != _changeset) {
			for (Iterator i = _changeset.getOperations().iterator(); i.hasNext();) {
				Hashtable operation = (Hashtable) i.next();
				OperationType operation_type = (OperationType) operation.get("operation");

				switch (operation_type) {
				case UPDATE:
					Playlist new_playlist = (Playlist) operation.get("new_playlist");
					Playlist old_playlist = (Playlist) operation.get("old_playlist");
					_log.info("Applying operation to db: update " + old_playlist.getName());
					// Falls back to Playlist.NO_ID when the server returned no id for this name.
					long serverID = APIHelper.getLongValue(playlist_info.get(new_playlist.getName()),
                                                           "server_id",
                                                           Playlist.NO_ID);
					new_playlist.setServerID(serverID);
					// The state column stores the enum's ordinal.
					new_playlist.setState(State.SYNCHRONIZED.ordinal());
					new_playlist.save();
					// The local record is removed only if every raw track resolved to a remote id;
					// 10 raw tracks with 8 uploaded keeps it for a later diff.
					if (old_playlist.getRawTracks().size() == new_playlist.getTracks().size())
						old_playlist.delete();
					break;

				case DELETE:
					Playlist playlist = (Playlist) operation.get("playlist");
					_log.info("Applying operation to db: delete " + playlist.getName());
					// Removes the synchronized record, so the playlist is no longer known to be on
					// the server.
					playlist.delete();	
					break;
				}
			}
		}
	}
}
