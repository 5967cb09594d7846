package com.elrador.sync;

import com.elrador.configuration.MiscSettings;
import com.elrador.media.itunes.PlaylistManager;

/**
 * Sends the iTunes playlist changes that wait for their tracks: once newer files have been
 * uploaded, PlaylistManager diffs the playlists again and uploads what is now resolved. Runs only
 * while playlist sync is on.
 */
public class SyncUploadPlaylistsTask extends SyncTask {

    @Override
    public TaskType getType() {
        return TaskType.UPLOAD_PLAYLISTS;
    }

    @Override
    public void runTask() throws Exception {
        if (MiscSettings.getSyncPlaylists()) {
            PlaylistManager.getInstance().uploadPlaylistDiff();
        }
        runComplete();
    }
}
