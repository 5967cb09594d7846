/*
 * Binds four static native methods to a bundled native library, loaded once when the class
 * initializes. The library is copied from the classpath to a temporary file, loaded from there,
 * then the file is deleted.
 */
package com.elrador.folderwatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WindowsFolderWatcher {

    static {
        // If loading fails, the UnsatisfiedLinkError escapes and the class fails to initialize, so
        // no native method becomes callable.
        loadLibrary("WindowsFolderWatcher");
    }

    public static native boolean init(String executable);

    public static native boolean addFolder(String path, long id);

    public static native boolean shutdown();

    public static native boolean removeFolder(long id);

    // Copies the bundled native library from the classpath to a temp file and loads it from there.
    protected static void loadLibrary(String libraryName) {
        File lib = null;
        try
        {
            // Adds the platform's prefix and suffix, e.g. "WindowsFolderWatcher.dll" on Windows.
            String libFileName = System.mapLibraryName(libraryName);
            lib = File.createTempFile(libFileName, ".lib");
            InputStream in = WindowsFolderWatcher.class.getResourceAsStream("/" + libFileName);
            if (in != null)
            {
                byte [] buf = new byte[4096];
                OutputStream out = new FileOutputStream(lib);
                int read;
                // read returns -1 only at end of stream, so the final partial chunk is written
                // too.
                while ((read = in.read(buf)) >= 0)
                {
                    out.write(buf, 0, read);
                }
                in.close();
                out.close();
            }
            else
            {
                // As an Error, this bypasses the catch below, but finally still deletes the temp
                // file.
                throw new UnsatisfiedLinkError("Cannot find required library: " + libraryName);
            }
            System.load(lib.getAbsolutePath());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new UnsatisfiedLinkError("Cannot find required library: " + libraryName);
        }
        finally
        {
            if (lib != null)
            {
                // Runs after System.load; delete's result is ignored.
                lib.delete();
            }
        }
    }
}
