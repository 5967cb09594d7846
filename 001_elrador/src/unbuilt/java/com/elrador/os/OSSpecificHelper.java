/*
 * Default static platform hooks. The defaults throw UnsupportedOperationException, return empty or
 * neutral values, or do nothing. NativeHelper declares static methods with the same signatures,
 * and calls made through it use those. Several defaults here call back into NativeHelper
 * (setSleepState, registerSleepHandler, cleanupTempDirs, hideFile, getProtectedFolders), so
 * NativeHelper's versions take effect from this code too. Shared work is also done here: starting
 * processes, tray balloons, the protected-folder check, and per-root temporary cache folders, with
 * state kept in static fields.
 */
package com.elrador.os;

import com.elrador.app.RunnableManager;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.ui.OSTray;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.FullStreamReader;
import com.elrador.util.GenericContants;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolTip;

public class OSSpecificHelper {
  /**
   * Maps a filesystem root to the temp folder chosen for it. It is filled by getTempDirUnderRoot
   * and read by cleanupTempDirs.
   */
  protected static Map<File, File> cachedTempDirs = new HashMap<File, File>();
  protected static final String tempCacheDirName = ".zumodrive_temp_cache";
  /**
   * Id of the recurring sleep task registered with RunnableManager, or -1 when no task is
   * registered.
   */
  protected static long sleepRunnable = -1;
  /**
   * The most recent balloon. It is disposed when a newer one replaces it, so only one stays alive.
   */
  private static ToolTip lastToolTip;

  public static void setSleep(boolean enableSleepState) {
    // On sleep command, we set sleep state immediately and then also schedule a recurring call every 30 secs
    // On wake command, we cancel the recurring call and set sleep state to false
    if (enableSleepState) {
      // The -1 check makes repeated sleep commands harmless: a second enable registers no second
      // task.
      if (sleepRunnable == -1) {
        NativeHelper.setSleepState(true);
        sleepRunnable = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
          public void safeRun() {
            NativeHelper.setSleepState(true);
          }
        }, 30000L, false);
      }
    } else {
      if (sleepRunnable != -1) {
        RunnableManager.getInstance().unregisterRunnable(sleepRunnable);
        sleepRunnable = -1;
      }
      // Waking always clears the state, even if no task was registered.
      NativeHelper.setSleepState(false);
    }
  }

  /**
   * Does nothing here. setSleep calls it through NativeHelper, so a NativeHelper that declares its
   * own version takes over.
   */
  public static void setSleepState(boolean enableSleepState) {
    // implemented in OS Specific code
  }

  public static File[] getMusicFolder() {
    return new File[0];
  }

  public static File[] getPhotoFolder() {
    return new File[0];
  }

  public static void mountDrive() throws IOException {
    throw new UnsupportedOperationException();
  }

  public static void handleNativeStartup() {
    // Static calls made through NativeHelper use its method when it declares one, otherwise this
    // class's.
    NativeHelper.registerSleepHandler();
  }

  public static void handleNativeShutdown() {
    // Deletes every folder recorded in cachedTempDirs.
    NativeHelper.cleanupTempDirs();
  }

  public static void unmountDrive() throws IOException {
    throw new UnsupportedOperationException();
  }

  public static String runCommand(String[] commandAndArgs,
      final boolean captureOutput) throws IOException {
    // Throws IOException when the command cannot be started, exits non-zero, or the wait is
    // interrupted.
    Process process = Runtime.getRuntime().exec(commandAndArgs);
    // Both output streams are drained on their own threads while waiting. A child that fills an
    // unread pipe blocks, and waitFor would then never return.
    FullStreamReader errorReader = new FullStreamReader(
        process.getErrorStream());
    FullStreamReader streamReader = new FullStreamReader(
        process.getInputStream());
    errorReader.start();
    streamReader.start();
    int returnValue = 0;
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      // An interrupted wait is logged, the interrupt flag is restored, and an IOException is thrown.
      LogFactory.getLog(OSSpecificHelper.class).error(
          "Error waiting for process", e);
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted waiting for command "
          + Arrays.toString(commandAndArgs));
    }
    returnValue = process.exitValue();
    // The exception message includes what streamReader holds, which is standard output, not the
    // error stream.
    if (returnValue != 0) {
      throw new IOException("Command " + Arrays.toString(commandAndArgs)
          + " exited with non-zero value: " + returnValue
          + "\nReason for exit: " + streamReader.getStreamContents());
    }
    // With captureOutput false the result is null even on success.
    return captureOutput ? streamReader.getStreamContents() : null;
  }

  public static void runCommand(String[] commandAndArgs) throws IOException {
    runCommand(commandAndArgs, false);
  }

  public static void runCommandWithoutWait(String[] commandAndArgs)
      throws IOException {
    // The output streams are drained on their own threads, and the process is not waited for.
    Process process = Runtime.getRuntime().exec(commandAndArgs);
    new FullStreamReader(process.getErrorStream()).start();
    new FullStreamReader(process.getInputStream()).start();
    // Closing the child's standard input gives it end-of-file at once, so a tool that reads input
    // does not wait.
    process.getOutputStream().close();
  }

  public static void restartApplication() {
    throw new UnsupportedOperationException();
  }

  public static void upgradeOps(File currentOps) {
  }

  public static void setRunOnStartup(boolean useAutoStart) {
    throw new UnsupportedOperationException();
  }

  public static void refreshFile(RemoteFile file) {
    throw new UnsupportedOperationException();
  }

  public static void refreshFile(File file) {
    throw new UnsupportedOperationException();
  }

  public static void removeIcon(RemoteFile remoteFile) {

  }

  public static void refreshFolderIcon(File folder) {
  }

  public static void notify(String header, String subText) {
    notify(header, subText, new NullCallback());
  }

  public static void notify(final String header, final String subText,
      final NotificationCallback callback) {
    // SWT widgets may only be used on the UI thread, so the balloon is built inside asyncExec and
    // this method returns at once.
    ZumoUI.asyncExec(new SafeRunnable() {
      public void safeRun() {
        ToolTip tt = new ToolTip(ZumoUI.getInstance().getShell(),
            SWT.BALLOON | SWT.ICON_INFORMATION);
        tt.setText(header);
        tt.setMessage(subText);
        // A click and a default selection both run the callback.
        tt.addSelectionListener(new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
          }

          public void widgetSelected(SelectionEvent e) {
            callback.run();
          }
        });
        // The new balloon is attached to the tray before the previous one is disposed.
        ZumoUI.getInstance().getTray().setToolTip(tt);
        if (lastToolTip != null && !lastToolTip.isDisposed()) {
          lastToolTip.dispose();
        }
        lastToolTip = tt;
        tt.setVisible(true);
      }
    });
  }

  public static void revealFile(RemoteFile file) {
    throw new UnsupportedOperationException();
  }

  public static void revealFile(String path) {
    throw new UnsupportedOperationException();
  }

  public static void hideFile(String filePath) {
    throw new UnsupportedOperationException();
  }

  public static boolean isHiddenFile(String filePath) {
    File f = new File(filePath);
    // Uses java.io's rule. On Unix that is a name starting with '.'.
    return f.isHidden();
  }

  public static void setSystemAttribute(String filePath) {

  }

  public static boolean isSystemFile(String filePath) {
    return false;
  }

  public static String currentPlatform() {
    return "";
  }

  public static long getDiskSpace(String path) {
    throw new UnsupportedOperationException();
  }

  public static long getTotalDiskSpace(String path) {
    throw new UnsupportedOperationException();
  }

  public static int getProcessID() {
    // implemented in platform specific code
    return -1;
  }

  public static boolean isProcessRunning(int pid, String processName) {
    // implemented in platform specific code
    return false;
  }

  public static boolean releaseUnusedFiles() {
    return true;
  }

  public static void reportExternalChanges(RemoteFile file,
      Constants.ExternalFsAction action) {
  }

  public static long getCreationTime(File fil) {
    // implemented in platform specific code
    return 0;
  }

  public static void copyFiles(File src, File dst) throws IOException {
    throw new UnsupportedOperationException();
  }

  public static void installSilently() {
    // do nothing by default
  }

  public static void installUpdate(String updateFile) throws Exception {
    throw new UnsupportedOperationException();
  }

  public static boolean canAutoUpdate(float downloadedVer) {
    return true;
  }

  public static boolean fileExists(File file) {
    return file.exists();
  }

  /** returns drives local to the machine */
  public static List<File> getLocalRoots() {
    throw new UnsupportedOperationException();
  }

  /**
   * returns all local and remote drives
   */
  public static List<File> getAllRoots() {
    throw new UnsupportedOperationException();
  }

  public static File getLargestLocalRoot() {
    return null;
  }

  public static boolean isRemovableDrive(File root) {
    return false;
  }

  public static List<File> getSpecialFolders() {
    throw new UnsupportedOperationException();
  }

  public static String getFolderIconPath(File remoteFile) {
    throw new UnsupportedOperationException();
  }

  public static Map<File, Boolean> getProtectedFolders() {
    throw new UnsupportedOperationException();
  }

  public static boolean isProtectedFolder(File f) {
    Map<File, Boolean> protectedFolders = NativeHelper.getProtectedFolders();

    // Anything FileUtility.isChild places under the user cache folder is protected before the map
    // is checked.
    if (FileUtility.isChild(CacheSettings.getUserCacheDir(), f)) {
      return true;
    }

    // A folder that is itself a key is protected whatever its flag. The flag matters only for its
    // descendants.
    if (protectedFolders.containsKey(f)) {
      return true;
    } else {
      File parent = f.getParentFile();

      // The nearest ancestor that is a key decides. With {/home: true, /home/u: false},
      // /home/u/a/b returns false, while /home/v/c returns true.
      while (parent != null) {
        if (protectedFolders.containsKey(parent))
          return protectedFolders.get(parent);
        parent = parent.getParentFile();
      }
    }

    // A path with no ancestor in the map is unprotected.
    return false;
  }

  public static Set<File> getMediaScanRoots() {
    Set<File> roots = new HashSet<File>();
    String userHome = System.getProperty("user.home");
    // If user.home is not set, the set is empty.
    if (userHome != null) {
      roots.add(new File(userHome));
    }
    return roots;
  }

  public static boolean symlinkSupported(String physicalPath) {
    throw new UnsupportedOperationException();
  }

  public static void createSymlink(String symlink, String physicalPath)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  public static void updateSymlink(String symlink, String physicalPath)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  public static void deleteSymlink(String physicalPath) throws IOException {
    throw new UnsupportedOperationException();
  }

  public static boolean isSymlink(String physicalPath) {
    throw new UnsupportedOperationException();
  }

  public static String resolveSymlink(String physicalPath) throws IOException {
    throw new UnsupportedOperationException();
  }

  public static Point getNotificationStartingCorner(Display d) {
    throw new UnsupportedOperationException();
  }

  public static boolean getNotificationStacksIncreasing() {
    throw new UnsupportedOperationException();
  }

  public static String[] getAvailableDrives() {
    return new String[] {};
  }

  // iTunes stuff
  public static boolean isITunesInstalled() {
    return false;
  }

  public static void openITunes() {
    throw new UnsupportedOperationException();
  }

  public static List<RemoteFile> importFilesIntoITunes(ImportHelper helper,
      List<RemoteFile> remoteFiles, ImportProgressDispatcher dispatch) {
    throw new UnsupportedOperationException();
  }

  public static boolean isITunesOpen() {
    return false;
  }

  public static GenericContants.ITunesCopySettings detectITunesCopyFlag(File configFile)
      throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  public static void registerSleepHandler() {
  }

  public static void deregisterSleepHandler() {
  }

  public static OSTray createOSTray(ZumoUI ui) {
    return new OSTray(ui);
  }

  public static void setProxy(DefaultHttpClient client, String proxyAddr,
      int proxyPort) {
  }

  public static String getOSVersion() {
    // Returns the JVM's os.version by default. NativeHelper's version applies when it is called
    // through NativeHelper.
    return System.getProperty("os.version");
  }

  public static String getLocalConfigDir() {
    return null;
  }

  public static String launcherNameWithExt() {
    return null;
  }

  public static File getTempDirUnderRoot(File path) {
    File root = FileUtility.getRoot(path);
    // Cached per root, so the existence and write checks run once per root in each process.
    File tmpDir = (File) cachedTempDirs.get(root);
    if (tmpDir == null) {
      tmpDir = new File(root, tempCacheDirName);
      if (!tmpDir.exists()) {
        // The result of mkdir is not checked. A failed creation shows up below, because canWrite
        // is false for a missing folder. A newly made folder is hidden through
        // NativeHelper.hideFile.
        tmpDir.mkdir();
        NativeHelper.hideFile(tmpDir.getAbsolutePath());
      }
      // If the root cannot be written to, for example "/" for an ordinary user, the folder goes
      // under the config directory instead. That fallback is cached for the root.
      if (!tmpDir.canWrite()) {
        tmpDir = new File(AppSettings.getConfigDirectory(), tempCacheDirName);
        if (!tmpDir.exists()) {
          tmpDir.mkdir();
        }
      }
      cachedTempDirs.put(root, tmpDir);
    }
    return tmpDir;
  }

  public static void cleanupTempDirs() {
    for (File dir : cachedTempDirs.values()) {
      // Each cached folder is removed with FileUtility.delete. The map entries are left in place.
      FileUtility.delete(dir);
    }
  }
}
