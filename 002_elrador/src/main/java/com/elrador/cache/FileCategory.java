/*
 * Sorts files into five numbered categories by their lowercase extension, using static extension
 * sets. detectCategory takes the text after the last dot and tests the sets in a fixed order:
 * video, music, photo, document, then Other. getFileType maps a stored number back to its
 * constant.
 */
package com.elrador.cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum FileCategory {
    Music(0),
    Other(1),
    Photo(2),
    Document(3),
    Video(4);

    private final int value;
    private FileCategory(int value) { this.value = value; }
    public int getValue() { return value; }

    /**
     * Searches the constants one by one; a number with no match, such as 5 or -1, yields null
     * rather than Other.
     */
    public static FileCategory getFileType(int type) {
        for (FileCategory t : FileCategory.values()) {
              if (t.getValue() == type)
                return t;
        }
        return null;
        }

    public static FileCategory detectCategory(File f) {
        return detectCategory(f.getName());
    }

    public static FileCategory detectCategory(String filename) {
        // A name with no dot gives an empty extension, which no set holds, so it is Other.
        // "Movie.MP4" becomes "mp4", which both the video and music sets contain; the video test
        // runs first, so the result is Video.
        String ext = StringUtils.substringAfterLast(filename, ".").toLowerCase();
        if (VIDEO_FILE_EXTENSIONS.contains(ext))
            return FileCategory.Video;
        else if (MUSIC_FILE_EXTENSIONS.contains(ext))
            return FileCategory.Music;
        else if (PHOTO_FILE_EXTENSIONS.contains(ext))
            return FileCategory.Photo;
        else if (DOCUMENT_FILE_EXTENSIONS.contains(ext))
            return FileCategory.Document;
        else
            return FileCategory.Other;
    }

    private static final Set<String> PHOTO_FILE_EXTENSIONS = new HashSet<String>() {
       {
            add("jpg");
            add("jpeg");
            add("png");
            add("gif");
            add("psd");
            add("bmp");           
       }
    };

    // documents
    private static final Set<String> DOCUMENT_FILE_EXTENSIONS = new HashSet<String>() {
       {
            add("pdf");
            add("doc");
            add("ppt");
            add("xls");
            add("pages");
            add("numbers");
            add("key");             
       }
    };

    /**
     * Must be declared before MUSIC_FILE_EXTENSIONS, because static fields initialise in textual
     * order and the music set copies this set's entries when it is built.
     */
    private static final Set<String> M4A_MUSIC_FILE_EXTENSIONS = new HashSet<String>(){
       {
            add("aac");
            add("m4a");
            add("m4b");
            add("m4p");
            add("mp4");
            add("flac");
            add("wav");
            add("wma");
            add("ogg");
            add("oga");
       }
    };

    private static final Set<String> MUSIC_FILE_EXTENSIONS = new HashSet<String>(){
       {
            add("mp3");
            addAll(M4A_MUSIC_FILE_EXTENSIONS);
       }
    };

    private static final Set<String> VIDEO_FILE_EXTENSIONS = new HashSet<String>() {
       {
            add("avi");
            add("mov");
            add("mpg");
            add("mpeg");
            add("mp4");
            add("m4v");
            add("flv");
            add("wmv");
            add("asf");
            add("mts");
            add("mkv");
            add("vob");
            add("divx");
            add("rm");
            add("rmvb");
            add("3gp");
            add("3gpp");
            add("3g2");
            add("3gp2");
            add("ts");
            add("ogv");
            add("ogm");
            add("f4v");
            add("tp");
       }
    };

    private static final Set<String> DRM_FILE_EXTENSIONS = new HashSet<String>() {
        {
            add("m4p");
        }
     };

    /**
     * Returns the static set itself, so changes a caller makes are seen by later callers.
     * MUSIC_FILE_EXTENSIONS took its own copy during class initialisation and is not affected.
     */
    public static Set<String> getM4aExtensions() {
        return M4A_MUSIC_FILE_EXTENSIONS;
    }

    public static Set<String> getProtectedExtensions() {
        return DRM_FILE_EXTENSIONS;
    }


}
