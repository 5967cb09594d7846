package com.elrador.audio;

/**
 * A byte range of a file, from start (inclusive) to end (exclusive), as the native
 * TagLib.getMP3MetadataSegments / getMP4MetadataSegments report the parts holding metadata.
 */
public class FileSegment {
    private final long start;
    private final long end;

    public FileSegment(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
