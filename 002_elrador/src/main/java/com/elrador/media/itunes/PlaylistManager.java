/*
 * Keeps iTunes playlists in step with a server: it parses the local playlist XML into
 * LOCAL_CHANGED database rows, diffs them against SYNCHRONIZED rows, uploads the resulting update
 * and delete operations, and writes the server's reply back as synchronized rows. A lazily created
 * singleton holds the scheduled task id, the last seen iTunes change timestamp, the pending
 * Changeset and two remote-file ids. exportAndDiff runs the local cycle; uploadPlaylistDiff
 * re-diffs only after a newer uploaded file appears, so pending deletes are kept;
 * updateServerChanges stores server-sent playlists as SERVER_CHANGED rows. All three run inside
 * synchronized(this), so their database and changeset work does not interleave.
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
import com.elrador.util.JSONWriter;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.Playlist;
import com.elrador.util.xml.itunes.RemoteIdCache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlaylistManager {
    private static Log _log = LogFactory.getLog("com.elrador.media.itunes.PlaylistManager");

    private static PlaylistManager instance;
    /**
     * Id of the registered export task, or -1 when none is registered; the constructor sets -1.
     */
    private long runnableId;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    /**
     * Not synchronized; the -1 sentinel makes repeated calls harmless: enabling twice registers
     * one task, and disabling with nothing registered does nothing.
     */
    public void handleImporterRegistration() {
        if (MiscSettings.getSyncPlaylists()) {
            if (runnableId != -1L)
                return;
            runnableId = RunnableManager.getInstance().registerRunnable(
                    new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            // Each run of the task does a full export, diff and upload cycle every
                            // SCAN_INTERVAL.
                            exportAndDiff();
                        }
                    }, SCAN_INTERVAL, false);
        }
        else {
            if (runnableId != -1L) {
                RunnableManager.getInstance().unregisterRunnable(runnableId);
                runnableId = -1L;
            }
        }
    }

    /**
     * findOrCreate may return null for an entry, which is then skipped with no notification or
     * save.
     */
    public void updateServerChanges(List<Map<String, Object>> playlists) {
        synchronized (this) {

            Playlist playlist = null;
            for (Map param : playlists) {
                playlist = Playlist.findOrCreate(param,
                    Playlist.State.SERVER_CHANGED);
                if (playlist != null) {
                    _log.info("change downloaded for " + playlist.getName());
                    APINotification.getInstance().addMediaEvent(playlist.getName(),
                            true);
                    playlist.save();
                }
            }
        }
    }

    /*
     * Returns true if iterating through the playlist xml file would be non-trivial.
     * 
     * @returns true if there is something to export. False if no change has occurred.
     */
    private boolean playlistChanged() throws Exception {
        // iTunesModifiedTimestamp starts at 0, so the first call compares against 0.
        return ITunesPlaylistReader.getInstance().hasChanges(iTunesModifiedTimestamp);
    }

    /**
     * The order is fixed: clear old local rows, parse, store as LOCAL_CHANGED, diff with cleanup,
     * then upload; diffing reads the rows the parse just saved.
     */
    public void exportAndDiff() {
        synchronized (this) {
            try {
                if (!playlistChanged())
                    return;

                ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();
                // Recorded before parsing, so if a later step throws, the stored timestamp has
                // still advanced.
                iTunesModifiedTimestamp = reader.getLastChangeTimestamp();

                // Remove any unsynced playlists from the last export
                DBServer.getInstance().executeUpdate(SQL.DELETE_PLAYLISTS_BY_STATE.getQuery(),
                    "Could not delete unsynced playlists",
                    Playlist.State.LOCAL_CHANGED.ordinal());

                // Removing last run's LOCAL_CHANGED rows first keeps stale rows out of this diff.
                long startTime = System.currentTimeMillis();

                List<Map<String, Object>> rawPlaylists = reader.getZumoDrivePlaylists();

                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;
                _log.info("elapsed time in miliseconds (parsing playlist xml): " + elapsedTime);

                // A null result ends the cycle after the old rows were deleted, with nothing
                // diffed or uploaded.
                if (rawPlaylists == null)
                    return;

                // Yields between long steps give other threads a turn.
                Thread.yield();
                Playlist playlist = null;
                for (Map<String, Object> o : rawPlaylists) {
                    playlist = Playlist.findOrCreate(o,
                        Playlist.State.LOCAL_CHANGED);
                    if (playlist != null)
                        playlist.save();
                }

                Thread.yield();
                // cleanup=true turns every synced playlist absent from this parse into a delete
                // operation.
                diffPlaylists(true);
                uploadChanges();
            } catch (Exception e) {
                // The exception is not rethrown, so the caller sees a normal return and the lock
                // is released.
                _log.error("Exception while exporting playlists.  Disabling diffs.", e);
                return;
            }
        }
    }

    /**
     * Compares each LOCAL_CHANGED playlist with its SYNCHRONIZED match (by equals) and builds a
     * fresh _changeset, dropping any update operations not yet uploaded; without cleanup,
     * pending delete operations are kept.
     */
    protected void diffPlaylists(boolean cleanup) {
        long startTime = System.currentTimeMillis();
        
        // The cache is loaded before any getRemoteId call below and released by killCache at the
        // end.
        RemoteIdCache.getInstance().loadCache();
        // The previous changeset is kept aside so its delete operations can be carried over when
        // cleanup is false.
        Changeset pending = _changeset;
        _changeset = new Changeset();
        List<Playlist> synced = Playlist.getPlaylists(Playlist.State.SYNCHRONIZED);
        List<Playlist> local = Playlist.getPlaylists(Playlist.State.LOCAL_CHANGED);
        Iterator<Playlist> iter = local.iterator();
        while (iter.hasNext()) {
            Playlist localPlaylist = iter.next();
            boolean dirty;        // Has playlist changed?
            boolean resolved;     // Are all tracks resolved?
            dirty = false;
            resolved = true;
            // Get the corresponding synced playlist
            Playlist syncedPlaylist = null;
            // contains and indexOf rely on Playlist.equals; with no match, a new SYNCHRONIZED
            // playlist is built from the local name and server id and used as the synced side.
            if (!synced.contains(localPlaylist))
                syncedPlaylist = new Playlist(localPlaylist.getName(),
                    localPlaylist.getServerID(), Playlist.State.SYNCHRONIZED);
            else
                syncedPlaylist = synced.get(synced.indexOf(localPlaylist));

            // Check whether any tracks have changed, and try to resolve
            // all Remote IDs.
            List rawTrackIDs = localPlaylist.getRawTracks();
            List trackIDs = syncedPlaylist.getTracks();
            List tracks = new ArrayList();
            for (Iterator iterator = rawTrackIDs.iterator(); iterator
                    .hasNext();) {
                // A negative id means the track did not resolve: it is left out of tracks and the
                // playlist counts as unresolved.
                Long remoteId = RemoteIdCache.getInstance().getRemoteId((Map) iterator.next());
                if(remoteId < 0) {
                    resolved = false;
                    continue;
                }
                // Example: synced [5,7] and resolved [5,7,9] gives dirty because 9 is new;
                // resolved [5] has no new ids but sizes 1 and 2 differ, so also dirty. Order is
                // not compared, and [5,5] against [5,7] counts as unchanged.
                if (!trackIDs.contains(remoteId))
                    dirty = true;
                tracks.add(remoteId);
            }
            if (tracks.size() != trackIDs.size())
                dirty = true;

            // The synced object gets the resolved list even when clean; it is the new_playlist
            // carried by any update operation.
            syncedPlaylist.setTracks(tracks);

            // Dirty queues an update; clean and fully resolved removes the local row as nothing is
            // left to send; clean with unresolved tracks keeps the row so a later diff can try
            // again.
            if(dirty)
                _changeset.update(syncedPlaylist, localPlaylist);
            else if (resolved)
                localPlaylist.delete();

            Thread.yield();
        }

        // Check for playlists that need to be deleted
        if (cleanup) {
            // local still holds playlists whose rows were deleted above, since delete() does not
            // remove them from this in-memory list, so they are not treated as deleted.
            Iterator<Playlist> iterator = synced.iterator();
            while (iterator.hasNext()) {
                Playlist syncedPlaylist = iterator.next();
                if (!local.contains(syncedPlaylist))
                    _changeset.delete(syncedPlaylist);
            }
        } else if (pending != null) {
            for (Object op : pending.getOperations()) {
                // Identity comparison works because enum constants are single instances.
                if (((Hashtable) op).get("operation") == OperationType.DELETE)
                    _changeset.getOperations().add(op);
            }
        }

        RemoteIdCache.getInstance().killCache();
        
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        _log.info("elapsed time in miliseconds (diffing playlists): " + elapsedTime);
    }

    public void uploadPlaylistDiff() {
        // Runs outside the lock; it takes the id of the newest uploaded file before deciding
        // whether to re-diff.
        setCurrentRemoteIdOfLastFileUploaded();
        try {
            synchronized (this) {
                if (filesHaveBeenUploaded()) {
                    // Example: previous id 40, current 45 means new files arrived, so tracks that
                    // were unresolved may now resolve and the diff is rebuilt.
                    diffPlaylists(false);
                }
                uploadChanges();
            }
        } catch (RemoteServerException ex) {
            // Only server failures are caught; uploadChanges clears _changeset only after success,
            // so the same changeset is retried on the next call.
            _log.error("Couldn't connect to server to upload playlist changes.");
        } finally {
            // Runs even on failure, so the next call re-diffs only if yet another file has been
            // uploaded since.
            setPreviousRemoteIdOfLastFileUploaded();
        }
    }

    /**
     * A null or empty changeset sends nothing; after the reply is applied the changeset is
     * cleared, and if the upload throws it stays pending.
     */
    protected void uploadChanges() throws RemoteServerException {
        if ((null != _changeset) && (_changeset.getOperations().size() > 0)) {
            applyChangesToDB(ServerAPI.getInstance().uploadPlaylistChangeset(_changeset.toParams()));

            _changeset = null;
        }
    }

    /**
     * Both file ids start at 0, so any positive id read first counts as a new upload.
     */
    PlaylistManager() {
        runnableId = -1L;
        _currentRemoteIdOfLastFileUploaded = 0L;
        _previousRemoteIdOfLastFileUploaded = 0L;
        
    }

    /**
     * Last change timestamp taken from the reader; only exportAndDiff updates it.
     */
    private long iTunesModifiedTimestamp = 0L;
    /**
     * Pending operations; null means nothing waits to be uploaded.
     */
    Changeset _changeset;
    private long _currentRemoteIdOfLastFileUploaded;
    private long _previousRemoteIdOfLastFileUploaded;
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static long SCAN_INTERVAL = 1 * 60 * 60 * 1000;  // This interval is in miliseconds
    
    enum OperationType {
        ADD, UPDATE, DELETE
    }

    /**
     * Each operation is a Hashtable with an "operation" key plus the playlist objects it needs;
     * the inner class reaches the manager's _log and _changeset.
     */
    private class Changeset {
        private ArrayList _operations;

        Changeset() {
            _operations = new ArrayList();
        }

        public void update(Playlist newPlaylist, Playlist oldPlaylist) {
            _log.info("creating || updating playlist: "
                    + newPlaylist.getName());
            // A playlist not on the server and with no resolved tracks yields no operation, so
            // empty new playlists are never sent.
            if ((!newPlaylist.onServer())
                    && (newPlaylist.getTracks().size() == 0))
                return;
            Hashtable operation = new Hashtable();
            operation.put("new_playlist", newPlaylist);
            operation.put("old_playlist", oldPlaylist);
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
         * Iterates the manager's current _changeset rather than this instance's list;
         * uploadChanges calls it on that same object. Each operation becomes a map with
         * operation_type, name and server_id, plus tracks for updates, and the list is written as
         * JSON.
         */
        public String toParams() {
            List<Map<String, Object>> operations = (List<Map<String, Object>>) new ArrayList();
            Iterator iterator = _changeset.getOperations().iterator();
            while (iterator.hasNext()) {
                Hashtable operationParams = (Hashtable) iterator.next();
                OperationType operation = (OperationType) operationParams.get("operation");
                Map<String, Object> params = new Hashtable<String, Object>();
                switch (operation) {
                case DELETE:
                    Playlist playlist = (Playlist) operationParams.get("playlist");
                    params.put("operation_type", "delete");
                    params.put("name", playlist.getName());
                    params.put("server_id", playlist.getServerID());

                    operations.add(params);
                    break;
                case UPDATE:
                    playlist = (Playlist) operationParams.get("new_playlist");
                    params.put("operation_type", "update");
                    params.put("name", playlist.getName());
                    params.put("tracks", playlist.getTracks());
                    params.put("server_id", playlist.getServerID());

                    operations.add(params);
                    break;
                }
            }

            return new JSONWriter().write(operations);
        }
    }

    /**
     * Returns without touching rows when the reply has no playlist_info, leaving _changeset to be
     * cleared by the caller.
     */
    protected void applyChangesToDB(Map<String, Object> results) {
        Map<String, Map<String, Object>> playlistInfo = (Map) results.get("playlist_info");
        if (playlistInfo == null)
            return;

        if (null != _changeset)
            for (Iterator iterator = _changeset.getOperations().iterator(); iterator.hasNext();) {
                Hashtable operationParams = (Hashtable) iterator.next();
                OperationType operation = (OperationType) operationParams.get("operation");
                Playlist playlist;
                Map<String, Object> serverPlaylist_info;
                switch (operation) {
                case DELETE:
                    playlist = (Playlist) operationParams.get("playlist");
                    _log.info("Applying operation to db: " + "delete " + playlist.getName());
                    playlist.delete();
                    break;
                case UPDATE:
                    Playlist newPlaylist = (Playlist) operationParams.get("new_playlist");
                    Playlist oldPlaylist = (Playlist) operationParams.get("old_playlist");    
                    _log.info("Applying operation to db: " + "update " +
                        oldPlaylist.getName());
                    // The server reply is keyed by playlist name; a missing server_id is taken as
                    // -2.
                    serverPlaylist_info = playlistInfo.get(newPlaylist.getName());
                    newPlaylist.setServerID(APIHelper.getLongValue(serverPlaylist_info, "server_id", -2L));
                    newPlaylist.setState(Playlist.State.SYNCHRONIZED.ordinal());
                    newPlaylist.save();
                    // The local row is removed only when every raw track resolved; example: 10 raw
                    // tracks with 8 resolved keeps the local row for a later retry.
                    if (oldPlaylist.getRawTracks().size() == newPlaylist.getTracks().size())
                        oldPlaylist.delete();
                    break;
                }
            }
    }

    public void setCurrentRemoteIdOfLastFileUploaded() {
        long startTime = System.currentTimeMillis();
        RemoteFile remoteFile = DBServer.getInstance().read(
            RemoteFile.class, SQL.GET_LATEST_UPLOADED_FILE.prepared(),
            "could not get last uploaded file");
        // With no uploaded file found, the current id keeps its old value, so
        // filesHaveBeenUploaded stays false.
        if (remoteFile != null)
            _currentRemoteIdOfLastFileUploaded = remoteFile.getRemoteId();

        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        _log.info("elapsed time in miliseconds (checking for new uploads): " + elapsedTime);
    }

    public void setPreviousRemoteIdOfLastFileUploaded() {
        _previousRemoteIdOfLastFileUploaded = _currentRemoteIdOfLastFileUploaded;
    }

    /**
     * Strictly greater, so an unchanged id means no new uploads since the last uploadPlaylistDiff.
     */
    public boolean filesHaveBeenUploaded() {
        return _currentRemoteIdOfLastFileUploaded > _previousRemoteIdOfLastFileUploaded;
    }
}
