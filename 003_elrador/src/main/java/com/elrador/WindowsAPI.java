/*
 * Loads a native library named WindowsAPI and exposes its functions to Java as static methods,
 * covering drives, files, symlinks, processes, startup settings and system information. A static
 * initializer runs the loader once, when the class is first initialized, so every native method is
 * linked before any of them can be called. The loader copies the library out of the classpath into
 * a temporary file, loads it from there, then deletes the temporary copy.
 */
package com.elrador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WindowsAPI
{
   public static final int ITUNES   = 1;

   /***************************************************************************
    * Core library functionality
    **************************************************************************/
   public static native void    loadIconOverlays();
   public static native void updateItem(String path);
   public static native void setDriveName(String location, String name);
   public static native void unsetDriveName(String location);
   public static native void setDriveIcon(String location, String iconpath);
   public static native void unsetDriveIcon(String location);
   public static native void setRunOnStartup(boolean set, String regname);
   public static native void hideFile(String file);
   public static native void setSystemAttribute(String file);
   public static native boolean isSystemFile(String file);
   public static native boolean isProcessRunning(int argc, String basename);
   public static native int getProcessID();
   public static native long getFreeDiskSpace(String location);
   public static native long getTotalDiskSpace(String location);
   public static native int getLogicalDrives();
   public static native String getComputerName();
   public static native String[] getLocalRootPaths(boolean removeable);
   public static native boolean isRemovableDrive(String drive);
   public static native boolean isLocalDrive(String drive);
   public static native boolean pathExists(String path);
   public static native boolean symlinkSupported(String path);
   public static native boolean createSymlink(String lpath, String lname, boolean directory);
   public static native boolean deleteSymlink(String lpath);
   public static native boolean isSymlink(String path);
   public static native String resolveSymlink(String lpath);
   public static native boolean isSpecialFolder(String path);
   public static native String getLocalAppDataDir();
   public static native boolean isITunesInstalled();
   public static native boolean isPicasaInstalled();
   public static native String getWindowsPhotoGalleryPaths();
   public static native String getSpecialFolderPaths(int csidl);
   public static native void setSleepState(boolean set);
   public static native boolean is64bit();
   public static native void revealFile(String path);
   public static native String pathToItunesExe();
   public static native String findProxySettings(String url);
   public static native void launchApplication(String path);
   public static native long getLastError();
   public static native void windowsSignal(Runnable handler);
   public static native boolean recycle(String path);
   public static native boolean isAppRunning(int type);

   static { 
     // If this throws, the error propagates out of class initialization and the class cannot be
     // used afterwards.
     loadLibrary("WindowsAPI");
   }

   /***************************************************************************
    * Support
    **************************************************************************/
   protected static void loadLibrary(String library)
   {
      File tmp = null;

      try {
         // Adds the platform's library prefix and suffix, so on Windows "WindowsAPI" becomes
         // "WindowsAPI.dll", which is also the resource name looked up below.
         String name = System.mapLibraryName(library);
         // System.load needs a real file path, so the packaged library is copied to a file in the
         // default temporary directory.
         tmp = File.createTempFile(name, ".lib");
         // The leading slash resolves the name from the classpath root rather than relative to the
         // com/elrador package.
         InputStream in = WindowsAPI.class.getResourceAsStream("/" + name);
         if (in != null) {
            byte[] buf = new byte[4096];
            int read;
            OutputStream out = new FileOutputStream(tmp);
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
            while ((read = in.read(buf)) >= 0) {
               out.write(buf, 0, read);
            }
            in.close();
            out.close();
         }
         else {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it skips the catch
            // below and propagates directly; the finally block still deletes the temporary file.
            throw new UnsatisfiedLinkError("Cannot find required library: " + library);
         }
         System.load(tmp.getAbsolutePath());
      }
      catch (Exception ex) {
         ex.printStackTrace();
         // Any exception from creating, copying or loading is printed and turned into the same
         // link error, so callers see one failure type.
         throw new UnsatisfiedLinkError("Cannot find required library: " + library);
      }
      finally {
         // tmp is still null only when createTempFile itself failed.
         if (tmp != null) {
            tmp.delete();
         }
      }
   }
}
