package com.elrador.ui.iTunes;

/**
 * Progress of putting one server playlist into iTunes: setPlaylistInfo starts the count for a
 * playlist of the given size.
 */
public class PlaylistImportProgressDispatcher extends ImportProgressDispatcher
{
    protected volatile String playlistName;

    public PlaylistImportProgressDispatcher()
    {
        super(0);
    }

    public void setPlaylistInfo(String playlistName, int trackCount)
    {
        this.playlistName = playlistName;
        this.total = trackCount;
        this.finished = 0;
        onProgress(finished, total);
    }
}
