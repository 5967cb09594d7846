package com.elrador.audio;

/**
 * Tags and stream properties of an audio file, built by the native TagLib.nativeTag (which sets
 * these fields by name). Text fields are "" when the file has no such tag, numbers 0.
 */
public class AudioMetadata {
    private String title = "";
    private String album = "";
    private String artist = "";
    private String albumArtist = "";
    private String genre = "";
    private int year = 0;
    private int track = 0;
    private int disk = 0;
    /** seconds */
    private int songLength = 0;
    /** kbit/s */
    private int bitrate = 0;
    /** null when the file has no embedded picture */
    private CoverArt coverArt = null;

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getGenre() {
        return genre;
    }

    public int getYear() {
        return year;
    }

    public int getTrack() {
        return track;
    }

    public int getDisk() {
        return disk;
    }

    public int getSongLength() {
        return songLength;
    }

    public int getBitrate() {
        return bitrate;
    }

    public CoverArt getCoverArt() {
        return coverArt;
    }

    public String toString() {
        return "AudioMetadata[" + artist + " / " + album + " / " + track + ". " + title + ", " + songLength + " s, "
            + bitrate + " kbps" + (coverArt != null ? ", cover art" : "") + "]";
    }

    /**
     * An embedded picture (the front cover when the file marks one), as stored in the file.
     */
    public static class CoverArt {
        private final byte[] imageData;

        public CoverArt(byte[] imageData) {
            this.imageData = imageData;
        }

        public byte[] getImageData() {
            return imageData;
        }
    }
}
