package com.elrador.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Native bridge for reading audio tags and metadata segments.
 */
public class TagLib {
    static {
        String libname = "zumotaglib";
        // Load native library at runtime
        // (a library named "libzumotaglib.dylib" or "libzumotaglib.so" or "zumotaglib.dll" located in classpath);
        // will throw an UnsatisfiedLinkError if the zumotaglib is not found anywhere in the classpath
        loadLibrary(libname);
    }

    /**
     * Synchronized so that only one thread at a time enters nativeTag; a null path returns null
     * without reaching native code.
     */
    public static synchronized AudioMetadata tag(String pathToFile) {
        if (pathToFile == null) {
            return null;
        }

        return TagLib.nativeTag(pathToFile);
    }

    private native static AudioMetadata nativeTag(String pathToFile);

    public native static List<FileSegment> getMP3MetadataSegments(String pathToFile);

    public native static List<FileSegment> getMP4MetadataSegments(String pathToFile);

    /**
     * Reads a library from a resource, copies the bytes to a temporary file
     * and loads it. The temporary file is deleted once loading has been attempted.
     *
     * @param libname the library name
     */
    protected static void loadLibrary(String libname) {
        File tempFile = null;

        try {
            // get name of mapped library
            String libBasename = System.mapLibraryName(libname);

            // On Linux the prefix is "libzumotaglib.so", giving a name like
            // libzumotaglib.so123.lib.
            tempFile = File.createTempFile(libBasename, ".lib");     // temporary file

            InputStream in = TagLib.class.getResourceAsStream("/" + libBasename);
            if (in != null) {
                // found resource library: copy bytes to temporary file
                byte[] buf = new byte[4096];
                OutputStream out = new FileOutputStream(tempFile);
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } else {
                throw new UnsatisfiedLinkError("Cannot find required library: " + libname);
            }

            // load the extracted library
            System.load(tempFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O or load failure is rethrown as UnsatisfiedLinkError, so the static
            // initializer fails just as it would for a missing library.
            throw new UnsatisfiedLinkError("Cannot find required library: " + libname);

        } finally {
            // cleanup
            if (tempFile != null) {
                // This runs only after System.load has returned or failed, so a library already
                // loaded into the process stays in use while its file is removed from disk.
                tempFile.delete();
            }
        }
    }
}
