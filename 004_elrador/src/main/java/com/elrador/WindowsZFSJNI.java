package com.elrador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WindowsZFSJNI {
    static {
        // Runs once, at class initialization. An UnsatisfiedLinkError thrown here makes this class
        // unusable in this JVM, so every native method depends on this load succeeding.
        loadLibrary("WindowsZFSJNI");
    }


    /**
     * Mounts a ZFS dataset using the given drive letter
     *
     * @param zpool the pool of the dataset to be mounted
     * @param zfsname the name of the filesystem to be mounted
     * @param mountPoint the mount point
     * @param options Additional options to pass to the mount call
     * @param driveLetter the drive letter to use
     */
     public static native boolean mountDrive(String zpool, String zfsname, String mountPoint, char driveLetter, String options);

    /**
     * Unmounts a ZFS mounted drive
     *
     * @param driveLetter the drive letter to unmount
     */
    public static native boolean unMountDrive(char driveLetter);

    /**
     * Releases unused files for the device specified by the drive letter
     *
     * @param driveLetter the mounted drive
     */
    public static native boolean releaseUnusedFiles(char driveLetter);

    /**
     * Returns creation time for a given path
     *
     * @param path absolute local path
     */
    public static native long getCreationTime(String path);

    /**
     * Reports an external change of a path on a mounted drive
     *
     * @param driveLetter the mounted drive
     * @param relativePath the changed path, relative to the drive
     * @param action the kind of change
     */
    public static native boolean reportExternalChanges(char driveLetter, String relativePath, int action);

    /**
     * Loads the required JNI library.
     *
     * @param name the name of the library (without operating system specific extension)
     */
    @SuppressWarnings({"CallToThreadDumpStack"})
    protected static void loadLibrary(String name) {
        File temp = null;
        try {
            // copies the native libraries to a temporary file so they can be loaded
            String libName = System.mapLibraryName(name);
            // Each call gets a new unique temp file, so separate processes never share a copy.
            temp = File.createTempFile(libName, ".lib");
            // The leading slash looks up the library at the classpath root, not under the
            // com/elrador package.
            InputStream in = WindowsZFSJNI.class.getResourceAsStream("/" + libName);
            if (in != null) {
                byte[] buf = new byte[4096];
                int len;
                OutputStream out = new FileOutputStream(temp);
                // read returns -1 only at end of stream, so the loop stops there.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            else {
                throw new UnsatisfiedLinkError("Cannot find required library: " + name);
            }

            //load the library
            System.load(temp.getAbsolutePath());
        }
        catch (Exception e) {
            // Checked failures such as I/O errors are rethrown as UnsatisfiedLinkError.
            e.printStackTrace();
            //Cannot find required library
            throw new UnsatisfiedLinkError("Cannot find required library: " + name);
        }
        finally {

            // delete the temporary copy of the library
            if (temp != null) {
                temp.delete();
            }
        }
    }
}
