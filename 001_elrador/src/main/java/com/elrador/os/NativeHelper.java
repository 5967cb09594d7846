/*
 * Linux versions of the platform hooks declared in OSSpecificHelper. Each is a static method that
 * hides the base method with the same signature, and callers reach it through NativeHelper.
 * Mounting goes through AppSettings and ElradorFUSE and records the mount point in mountPath,
 * which unmounting and path-to-drive lookup then read. Disk roots come from parsing df output. The
 * static initializer combines them with the home folder to build the protectedFolders map that the
 * base isProtectedFolder walks. External tools are started with the inherited runCommand helpers,
 * and several hooks are empty or return fixed values.
 */
package com.elrador.os;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.LinuxFolderWatcher;
import com.elrador.fuse.ElradorFUSE;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class NativeHelper extends OSSpecificHelper {
  /**
   * Matches any name that contains a forward slash or a backslash, for example "a/b" or "a\b" but
   * not "ab". DOTALL lets .* cross line breaks, so a slash after a newline is still found.
   */
  private static Pattern invalidChars = Pattern.compile(".*[\\\\\\/].*",
                                                        Pattern.CANON_EQ
                                                        | Pattern.DOTALL);
  /**
   * Set by the first mountDrive call and not reset afterwards, so later mounts reuse that first
   * path whatever driveName they pass.
   */
  private static File mountPath = null;
  /**
   * Maps folder to flag. A folder that is a key is always protected. For a descendant, the nearest
   * ancestor that is a key decides: true protects the whole subtree, and false stops the walk with
   * "unprotected".
   */
  protected static Map<File, Boolean> protectedFolders = null;

  static {
    protectedFolders = new HashMap<File, Boolean>();
    String userHome = System.getProperty("user.home");
    if (userHome != null) {
      // The named folder under home and everything inside it are protected.
      String[] recursiveToProtect = { "ZumoDrive" };
      for (String p : recursiveToProtect) {
        protectedFolders.put(new File(userHome, p), true);
      }
      File home = new File(userHome);
      if (home != null) {
        // Home is protected itself, but its false flag ends the ancestor walk. A file such as
        // ~/docs/x is therefore unprotected. Without this entry the walk would go on to home's
        // parent, which is mapped to true.
        protectedFolders.put(home, false);
        if (home.getParentFile() != null) {
          // Home's parent, for example /home, is protected together with its subtree, which
          // includes other folders beside the user's home.
          protectedFolders.put(home.getParentFile(), true);
        }
      }

      // These puts come last, so a local root that equals one of the folders above is overwritten
      // with false. getLocalRoots starts a df process during class loading. If df fails, only "/"
      // is added.
      List<File> localFiles = getLocalRoots();
      for (File local : localFiles) {
        protectedFolders.put(local, false);
      }
    }
  }

  /**
   * The mount point is fixed once per process at ~/<drive name>, e.g. ~/ZumoDrive. The drive path
   * is the same path with a trailing slash, e.g. /home/u/ZumoDrive/. The native side names the
   * drive after the mount point's last component. serverInfo only carries a drive icon, which
   * Linux does not use.
   */
  public static void mountDrive(String driveName, LocalServerInfo serverInfo) throws IOException {
    // Only the first call chooses the path, from user.home and the driveName given at that time.
    if (mountPath == null) {
      File userHome = new File(System.getProperty("user.home"));
      mountPath = new File(userHome, driveName);
    }

    // Both settings are written before the folder is created and mounted, so they are stored even
    // if a later step throws.
    AppSettings.setMountedDrive(driveName, mountPath.getAbsolutePath());
    AppSettings.setDrivePath(driveName, mountPath.getAbsolutePath() + "/");

    // A FUSE mount point has to be an existing directory, so a missing folder is created together
    // with any missing parents.
    if (!mountPath.exists())
      mountPath.mkdirs();

    ElradorFUSE.mount(mountPath.getAbsolutePath());
  }

  public static void unmountDrive(String driveName) throws IOException {
    // fusermount -u unmounts a FUSE filesystem as the user. -z makes it lazy: it detaches now and
    // finishes once busy files are closed. runCommand throws IOException on a non-zero exit, which
    // skips the folder removal below.
    runCommand(new String[] { "fusermount", "-uz",
        AppSettings.getMountedDrive(driveName) });
    // File.delete removes only an empty directory, so the folder stays if it holds anything after
    // the detach.
    if (mountPath != null && mountPath.exists()) {
      mountPath.delete();
    }
  }

  /**
   * The name of the drive mounted at the start of path, or null for a path outside the drive.
   */
  public static String getDriveNameFromPhysicalPath(String path) {
    if (mountPath == null || path == null)
      return null;
    String mount = mountPath.getAbsolutePath();
    // The "/" check keeps a sibling with the same prefix out. With mount /home/u/Drive,
    // /home/u/Drive/x matches but /home/u/Drive2/x does not.
    if (path.equals(mount) || path.startsWith(mount + "/"))
      return AppSettings.getDriveName(mount);
    return null;
  }

  public static void revealFile(RemoteFile file) {
    String path = file.getPhysicalPath();
    revealFile(path);
  }

  public static void revealFile(String path) {
    File f = new File(path);
    // A file is revealed by opening the folder that contains it, because the file manager is given
    // a folder path.
    if (!f.isDirectory())
      path = f.getParent();

    String command[] = new String[2];
    command[0] = "nautilus";
    command[1] = path;
    // Launch failures, such as the tool not being installed, are swallowed. Nothing opens and the
    // caller sees no error.
    try {
      runCommandWithoutWait(command);
    } catch (IOException e) {

    }
  }

  public static void hideFile(String path) {
  }

  public static void setSystemAttribute(String path) {
  }

  public static boolean isSystemFile(String path) {
    return false;
  }

  // FIXME this should do what the name implies
  public static void openFile(String path) {
  }

  public static Pattern getInvalidCharsRegex() {
    return invalidChars;
  }

  public static String platform() {
    return "Linux";
  }

  public static void refreshFile(String path) {
    // noop on linux
  }

  public static void refreshFile(File file) {
    // noop on linux
  }

  public static void refreshFile(RemoteFile file) {
    // Folders are skipped. Only files get their timestamp rewritten.
    if (!file.getIsDir()) {
      final File f = new File(file.getPhysicalPath());
      // Off the caller's thread: the drive's callbacks for f may wait on locks the caller holds.
      com.elrador.app.RunnableManager.getInstance().scheduleOneTimeTask(new com.elrador.util.SafeRunnable() { public void safeRun() {
      // Checked again on the worker thread because the file may have changed between scheduling
      // and running. Hidden files are left alone. Writing back the current time leaves content and
      // time unchanged but still updates the file's attributes, which watchers of the folder can
      // notice.
      if (!f.isDirectory() && !f.isHidden()) {
        f.setLastModified(f.lastModified());
      }
      } });
    }
  }

  public static long getDiskSpace(String path) {
    // A null path reports zero free bytes and never reaches the native call.
    if (path == null)
      return 0;

    return UnixAPI.getFreeDiskSpace(path);
  }

  public static long getTotalDiskSpace(String path) {
    return UnixAPI.getTotalDiskSpace(path);
  }

  /**
   * HOSTNAME when it is exported to this process's environment, else the local host name.
   */
  public static String getComputerName() {
    String name = System.getenv("HOSTNAME");
    if (name == null || name.length() == 0) {
      try {
        // If the lookup fails the result is null. UnknownHostException is an IOException, so this
        // catch covers it.
        name = InetAddress.getLocalHost().getHostName();
      } catch (IOException e) {
        name = null;
      }
    }
    return name;
  }

  public static void restartApplication() {
    try {
      // The flag is saved to disk before the launcher starts. This process keeps running, and
      // errors from saving or launching are ignored.
      AppSettings.setIsReboot(true);
      AppSettings.save();
      String commands[] = new String[1];
      commands[0] = "/usr/bin/ZumoDrive";
      runCommandWithoutWait(commands);
    } catch (IOException e) {

    }
  }

  public static void setRunOnStartup(boolean useAutostart) {
    // Autostart depends only on whether this marker file exists. createNewFile leaves an existing
    // marker as it is, so disabling twice does no harm.
    File f = new File(AppSettings.getConfigDirectory(), "no_autostart");
    if (useAutostart) {
      FileUtility.delete(f);
    } else {
      try {
        // the marker file disables autostart
        f.createNewFile();
      } catch (Exception e) {
      }
    }
  }

  public static int getProcessID() {
    return UnixAPI.getProcessID();
  }

  public static boolean isProcessRunning(int pid, String processName) {
    // -1 is what the base getProcessID returns when no id is known. That value is answered false
    // without the native call.
    if (pid == -1)
      return false;
    return UnixAPI.isProcessRunning(pid, processName);
  }

  public static long getCreationTime(File fil) {
    // birth time is not available here, use the modification time instead
    return fil.lastModified();
  }

  private static void addSignal(String signame) {
    // sun.misc.Signal is a JDK-internal API. Its constructor throws IllegalArgumentException for a
    // signal name the platform does not know. Installing a handler replaces the JVM's default
    // action for that signal.
    Signal sig = new Signal(signame);
    Signal.handle(sig, new SignalHandler() {
      // ABRT, TERM and INT all shut the components down in order and end with status 0 (the
      // application has no shutdown hooks, so System.exit would skip that).
      public void handle(Signal signal) {
        Application.getInstance().shutdown();
      }
    });
  }

  public static void handleNativeStartup() {
    // The shared startup calls NativeHelper.registerSleepHandler. This class declares none, so the
    // base class's empty one runs.
    OSSpecificHelper.handleNativeStartup();
    // add signal handler to exit gracefully
    addSignal("ABRT");
    addSignal("TERM");
    addSignal("INT");
  }

  public static List<File> getAllRoots() {
    List<File> roots = new ArrayList<File>();
    String root = "/";
    File rootFile = new File(root);
    // "/" is added first so the list holds it even when df fails or lists nothing else.
    roots.add(rootFile);

    String commandOut = "";
    try {
      // df -P prints a header and then one line per filesystem in POSIX format. Each -x leaves out
      // one filesystem type.
      String[] commands = { "df", "-P", "-x", "tmpfs", "-x", "fuse.zecterfs" };
      // The drive's own mount is left out: df would wait on its callbacks, which may wait on the caller.
      commandOut = runCommand(commands, true);
    } catch (IOException e) {
    }

    // If the output is empty, lines has a single empty entry, both column indices are -1 and the
    // loop does not run.
    String lines[] = commandOut.split("\n");
    // Columns are found by their header text. The mount point is read from the "Mounted on" offset
    // to the end of the line, so a mount point that contains spaces stays whole.
    int filesystemCol = lines[0].indexOf("Filesystem");
    int mountedCol = lines[0].indexOf("Mounted on");

    for (int i = 1; i < lines.length; ++i) {
      String line = lines[i];
      String filesystem = line.substring(filesystemCol);
      // Only rows whose source begins with "/" are kept. For example, /dev/sda1 passes and a row
      // whose source is a plain word is skipped.
      if (!filesystem.startsWith("/"))
        continue;
      String mounted = line.substring(mountedCol);
      File f = new File(mounted);
      // Mount points that do not exist as paths are skipped. File.equals compares paths, so a
      // repeated mount point, or "/" again, is added only once.
      if (!f.exists())
        continue;
      if (!roots.contains(f)) {
        roots.add(f);
      }
    }

    return roots;
  }

  /** uses df to find /dev filesystems, excluding tmpfs and iso9660 */
  public static List<File> getLocalRoots() {
    List<File> roots = new ArrayList<File>();
    String root = "/";
    File rootFile = new File(root);
    roots.add(rootFile);

    String commandOut = "";
    try {
      // This method is called from the static initializer, so any field of this class it used
      // would have to be initialized above the static block.
      String[] commands = { "df", "-P", "-x", "tmpfs", "-x", "iso9660", "-x", "fuse.zecterfs" };
      commandOut = runCommand(commands, true);
    } catch (IOException e) {
    }

    String lines[] = commandOut.split("\n");
    int mountedCol = lines[0].indexOf("Mounted on");

    int filesystemCol = lines[0].indexOf("Filesystem");

    for (int i = 1; i < lines.length; ++i) {
      String line = lines[i];
      String filesystem = line.substring(filesystemCol);
      // Stricter than getAllRoots. /dev/sda1 or /dev/mapper/vg-root pass, while a source such as
      // server:/export is skipped.
      if (!filesystem.startsWith("/dev"))
        continue;
      String mounted = line.substring(mountedCol);
      File f = new File(mounted);
      if (!f.exists())
        continue;
      if (!roots.contains(f)) {
        roots.add(f);
      }
    }

    return roots;
  }

  public static List<File> getSpecialFolders() {
    return new ArrayList<File>();
  }

  public static String getFolderIconPath(File remoteFile) {
    return "folders/folder.png";
  }

  public static Map<File, Boolean> getProtectedFolders() {
    return protectedFolders;
  }

  public static boolean symlinkSupported(String physicalPath) {
    return true;
  }

  public static void createSymlink(String symlink, String physicalPath)
      throws IOException {
    // The create and update methods differ only in the overwrite flag they pass to the native
    // call.
    createSymlink(symlink, physicalPath, false);
  }

  public static void updateSymlink(String symlink, String physicalPath)
      throws IOException {
    createSymlink(symlink, physicalPath, true);
  }

  public static void deleteSymlink(String physicalPath) throws IOException {
    UnixAPI.deleteSymlink(physicalPath);
  }

  public static boolean isSymlink(String physicalPath) {
    return UnixAPI.isSymlink(physicalPath);
  }

  public static String resolveSymlink(String physicalPath) throws IOException{
    return UnixAPI.resolveSymlink(physicalPath);
  }
  
  protected static void createSymlink(String symlink, String physicalPath,
      boolean overwrite) throws IOException {
    // A false result from the native call becomes an IOException that names both paths, so callers
    // handle failure as an exception, not as a return value.
    if (!UnixAPI.createSymlink(symlink, physicalPath, overwrite)) {
      throw new IOException("Cannot create link from " + symlink + " to " + physicalPath);
    }
  }

  public static File translateMovePath(File f) {
    return translateMovePath(f, false);
  }
  
  public static File translateMovePath(File f, boolean quiet) {
    // No translation is done here: every file, quiet or not, gives null.
    return null;
  }

  public static Point getNotificationStartingCorner(Display d) {
    // x is the client area's right edge minus 10 and y is its top plus 10. A 1920-wide area at
    // (0, 0) gives (1910, 10).
    Rectangle r = d.getPrimaryMonitor().getClientArea();
    // top right corner of the primary monitor
    return new Point(r.x + r.width - 10, r.y + 10);
  }

  public static boolean getNotificationStacksIncreasing() {
    return true;
  }

  public static void installUpdate(String updateFile) {
    File updateToInstall = new File(updateFile);
    // A missing update file ends the call quietly, without the manual-install message below.
    if (!updateToInstall.exists())
      return;
    String[] cmds = null;

    // The gksudo check is done once and used as a fallback in both branches.
    boolean exists = toolExists("gksudo");
    // The package type depends on ".deb" or ".rpm" appearing anywhere after the first character,
    // not only at the end. /tmp/u.deb takes this branch. For .deb the order is gdebi-gtk, then
    // gksudo dpkg -i, then gpk-install-local-file.
    if (updateFile.indexOf(".deb") > 0) {
      if (toolExists("gdebi-gtk")) {
        cmds = new String[] { "gdebi-gtk", updateFile };
      } else if (exists) {
        cmds = new String[] { "gksudo", "dpkg", "-i", updateFile };
      } else if (toolExists("gpk-install-local-file")) {
        cmds = new String[] { "gpk-install-local-file", updateFile };
      }
    } else if (updateFile.indexOf(".rpm") > 0) {
      // For .rpm, gpk-install-local-file comes before gksudo rpm -U.
      if (toolExists("gpk-install-local-file")) {
        cmds = new String[] { "gpk-install-local-file", updateFile };
      } else if (exists) {
        cmds = new String[] { "gksudo", "rpm", "-U", updateFile };
      }
    }

    // Reached when the name matches neither type or no installer tool was found. The folder
    // holding AppSettings' update file is opened and the user is warned.
    if (cmds == null) {
      // set the version of this auto update to be skipped if its done manually
      MiscSettings.setSkipUpdateVersion(AppSettings.getDownloadedClientVersion());
      MiscSettings.save();
      I18n i18n = I18nFactory.getI18n(Application.class, "com.elrador.i18n.Messages");

      revealFile(AppSettings.getUpdateFile());
      ZumoUI.getInstance().showMessage(i18n.tr("Please install the update manually"), i18n.tr("AutoUpdate failed"),
          SWT.ICON_WARNING);
      return;
    }
    try {
      // The installer runs detached. Its exit status is not checked and launch errors are ignored.
      runCommandWithoutWait(cmds);
    } catch (IOException e) {

    }

  }

  public static boolean canAutoUpdate(float downloadedVersion) {
    // True only for a version above the stored skip version. With skip 2.5, version 2.5 is refused
    // and 2.6 is allowed.
    return (MiscSettings.getSkipUpdateVersion() < downloadedVersion);
  }

  private static boolean toolExists(String toolname) {
    // Only /usr/bin and the filesystem root are searched, not PATH. A tool that exists only in
    // /usr/local/bin counts as absent.
    File dirsToCheck[] = new File[2];
    dirsToCheck[0] = new File("/usr/bin");
    dirsToCheck[1] = new File("/");
    for (File d : dirsToCheck) {
      File f = new File(d, toolname);
      if (f.exists())
        return true;
    }
    return false;
  }
  
  public static String getOSVersion() {
    File pkgFormat = ResourceHelper.findResource("package_format");
    String ver = "";
    if (pkgFormat != null) {
      BufferedReader reader = null;
      try {
        // Returns the first line's text before its first ':'. A line without ':' is returned
        // whole. An empty file makes readLine return null, and the split then throws, which gives
        // "unknown".
        reader = new BufferedReader(new FileReader(pkgFormat));
        String line = reader.readLine();
        String[] fields = line.split(":");
        ver = fields[0];
      } catch (Exception e) {
        ver = "unknown";
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
          }
        }
      }
    } else {
      ver = "unknown";
    }
    return ver;
  }
  
  public static boolean initNativeWatcher() {
    return LinuxFolderWatcher.init(AppSettings.getWatcherLogFile().getAbsolutePath());
  }
  
  public static boolean addFolder(String path, long watchId) {
    return LinuxFolderWatcher.addFolder(path, watchId);
  }
  
  public static boolean removeFolder(String path, long watchId) {
    // Only watchId identifies the folder to stop watching. path is not passed on.
    return LinuxFolderWatcher.removeFolder(watchId);
  }
  
  public static boolean shutdownWatcher() {
    return LinuxFolderWatcher.shutdown();
  }

  /**
   * Linked folders show up in the drive as folders themselves, so Linux makes no shortcut files.
   */
  public static boolean createWatchedShortcut(RemoteFile file, String path, boolean overwrite) {
    return false;
  }

  /** No shortcut files exist on Linux (see createWatchedShortcut). */
  public static boolean isWatchedLnk(RemoteFile f) {
    return false;
  }

  public static RemoteFile getWatchedSibling(RemoteFile f) {
    return null;
  }

  public static boolean isValidLnk(RemoteFile f) {
    return false;
  }

  /** The user's music folder, ~/Music, whether or not it exists. */
  public static File[] getMusicFolder() {
    return new File[] { new File(System.getProperty("user.home"), "Music") };
  }

  /** The user's pictures folder, ~/Pictures, whether or not it exists. */
  public static File[] getPhotoFolder() {
    return new File[] { new File(System.getProperty("user.home"), "Pictures") };
  }
}
