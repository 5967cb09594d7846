/*
 * Loads a native library when the class is initialized and exposes its functions as static native
 * methods taking folder names and a long watcher value. Loading prefers a copy bundled on the
 * classpath, extracted to a uniquely named temp file, and otherwise falls back to
 * java.library.path; the natives work only once that load succeeds.
 */
package com.elrador.folderwatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LinuxFolderWatcher
{

    static {
        // This runs before any native method can be called, so a load failure surfaces as
        // UnsatisfiedLinkError on first use of the class.
        loadLibrary ("zectermonitor");
    }
    public native static boolean init (String pFolderName);
    public native static boolean shutdown ();

    public native static boolean addFolder (String pFolderName, long watcher);
    public native static boolean removeFolder (long watcher);

    /**
     * Copies the bundled native library into the temp directory, if it is on the
     * classpath, and loads it from there.
     *
     * @param libName base name of the native library
     */
    protected static void loadLibrary(String libName) {
        try{
            String mappedLib = System.mapLibraryName(libName);
            String tmpdir = System.getProperty("java.io.tmpdir");
            File fileOut = new File(tmpdir, mappedLib);
            InputStream in = LinuxFolderWatcher.class.getResourceAsStream("/"+mappedLib);
            if(in != null) {
                int dot = mappedLib.lastIndexOf('.');
                // For libzectermonitor.so the prefix becomes libzectermonitor- and the suffix .so,
                // so the temp file keeps its extension.
                String prefix = (dot > 0 ? mappedLib.substring(0, dot) : mappedLib) + "-";
                String suffix = dot > 0 ? mappedLib.substring(dot) : null;
                fileOut = File.createTempFile(prefix, suffix, new File(tmpdir));
                fileOut.deleteOnExit();
                final byte[] b = new byte[4096];
                OutputStream out = new FileOutputStream(fileOut);
                try {
                    int read;
                    while ((read = in.read(b)) != -1)
                    {
                        out.write(b, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            // Without a bundled resource, this loads the library from java.library.path.
            if (in == null) {
                System.loadLibrary(libName);
                return;
            }
            System.load(fileOut.getAbsolutePath());
        }
        catch(Exception e){
            e.printStackTrace();
            // Any exception, including an I/O failure while copying, is rethrown as a link error.
            throw new UnsatisfiedLinkError("Cannot load Linux Folder Watcher JNI dynamic library.");
        }
    }

}
