/*
 * Windows implementation of the platform helper that the rest of the application calls through
 * static methods, mostly by forwarding to the native WindowsAPI, WindowsZFSJNI and
 * WindowsFolderWatcher bridges. It covers mounting and unmounting the virtual drive on a free
 * drive letter, shell work such as recycling, revealing, refreshing icons and creating shortcuts,
 * symlinks, disk and root enumeration, proxy lookup, installer launches and the native folder
 * watcher. Drive-letter choice combines the native logical-drive bitmask with a "net use" probe.
 * The class keeps static state: the protected-folder map built at class load, a lazily built
 * folder-icon map and two cached root lists guarded by the class lock.
 */
package com.elrador.os;

import com.elrador.WindowsAPI;
import com.elrador.WindowsZFSJNI;
import com.elrador.app.Application;
import com.elrador.app.DriveMounter;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.folderwatcher.WindowsFolderWatcher;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.jimmc.jshortcut.JShellLink;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class NativeHelper extends OSSpecificHelper {
	
	/**
	 * Suffix Windows gives shortcut files, used to pair a watched folder with its shortcut and
	 * back.
	 */
	private static final String WINDOWS_LNK = ".lnk";
		
	/**
	 * Prefix added to the link path when a symlink is created and stripped from resolved targets,
	 * e.g. "\??\C:\data" resolves to "C:\data".
	 */
	private static final String prefix = "\\??\\";
	
	private static Log log = LogFactory.getLog(NativeHelper.class);
	
	//	paths that are protected and may not be mounted
	private static Map<File, Boolean> protectedFolders = null;
	
	//	specially treated folders, for folder icons
	private static Map<File, String> folderIcons = null;
	
	// invalid characters that are not allowed in windows pathnames
	private static Pattern invalidChars = Pattern.compile(".*[\\/\\\\:\"*|<>?].*", Pattern.DOTALL | Pattern.CANON_EQ);
	
	/**
	 * Root lists reused until they are found null or empty; no other code shown clears them, so
	 * drives added later appear only through getLocalRoots, which always queries afresh.
	 */
	protected static List<File> cachedLocalRoots = null;
	protected static List<File> cachedAllRoots = null;
	
	public static String launcherNameWithExt() {
		return AppSettings.getAppLauncherName() + ".exe";
	}
	
	public static String appNameWithExt() {
		return AppSettings.getAppName() + ".exe";
	}
	
	/**
	 * Startup order: icon overlays are loaded, the inherited sleep handler is registered, the
	 * refresher thread that consumes reportExternalChanges is started, and finally a callback is
	 * installed that shuts the application down when Windows signals shutdown.
	 */
	public static void handleNativeStartup() {
		loadShellExtensions();
		registerSleepHandler();
		NativeFSRefresher.getInstance().start();
		
		//	shut the application down when Windows sends a shutdown message
		WindowsAPI.windowsSignal(new Runnable() {
			public void run() {
				log.info("Windows shutdown message received");
				Application.getInstance().shutdown();
			}
		});
	}
	
	public static void loadShellExtensions() {
		WindowsAPI.loadIconOverlays();
	}
	
	/**
	 * Recycles a file
	 * @param file the dir representing the file to be moved to the recycle bin
	 */
	public static boolean recycle(File file) {
		//	use the windows recycle-bin
		if (WindowsAPI.recycle(file.getAbsolutePath())) {
			return true;
		}
		return FileUtility.delete(file);
	}
	
	/**
	 * Mounts drive associated with local sync dir
	 * Throws IOException if drive cannot be mounted due to it being 
	 * in use by something else.
	 */
	public synchronized static void mountDrive(String driveName, 
		LocalServerInfo serverInfo) throws IOException {
			
		// The loop walks down from the configured letter, e.g. a setting of "F" tries F, E, D, C,
		// B, A in turn. A letter is skipped when driveLetterInUse reports it taken, and a free
		// letter whose native mount fails also moves on. Passing null as the drive name means the
		// letter this drive last used gets no exemption.
		String driverPath = AppSettings.getWindowsDriverPath();
		int drives = getLogicalDrives();
		
		//	try to mount the drive on a letter available. start from the letter
		//	requested. if it is not available, try in reverse
		boolean mounted = false;
		char driveLetter = MiscSettings.getDriveToMount().charAt(0);
		for (char c=driveLetter; c >= 'A'; c--) {
			if (!driveLetterInUse(drives, c, null /* all drives */)) {
				log.info(c + " is opened : bit " + drives);
				
				//	use simple name "ZumoDrive" unless it is white label
				String driveNameArg = 
					"ZumoDrive".equals(driveName) ? GeneralConfig.getBrandName() : driveName;
				
				mounted = WindowsZFSJNI.mountDrive(driverPath, 
					AppSettings.getFSLogFile().getAbsolutePath(), 
					driveName, c, driveNameArg);
			}
			if (mounted) {
				driveLetter = c;
				break;
			}
			
		}

		if (!mounted) {
			throw new IOException("Could not mount drive");
		} else {
			
			// Settings record the letter as "X:" for the mount and "X:\" for the drive path;
			// unmountDrive and getDriveNameFromPhysicalPath read these values back.
			String driveToMount = String.valueOf(driveLetter) + ":";
			AppSettings.setMountedDrive(driveName, driveToMount);
			AppSettings.setDrivePath(driveName, driveToMount + "\\");
		}
		
		/*
		 * Preset drive icons
		 */
		File drivePath = ResourceHelper.findResource("drive/zumodrive.ico");
		if (serverInfo != null) {
			drivePath = serverInfo.getIcon();
		}
		WindowsAPI.setDriveIcon(String.valueOf(driveLetter), drivePath.getAbsolutePath());
	}
	
	/**
	 * Maps a physical path to its drive name through the mounted-drive setting, e.g. "E:\docs"
	 * gives "E", looked up as "E:". A path without a colon is used whole as the letter part, and a
	 * null or empty result returns null.
	 */
	public static String getDriveNameFromPhysicalPath(String path) {
		String driveLetter = StringUtils.substringBefore(path, ":");
		if (StringUtils.isNotEmpty(driveLetter)) {
			return AppSettings.getDriveName(driveLetter+":");
		}
		return null;
	}
	
	/**
	 * Unmount drive associated with sync dir
	 */
	public synchronized static void unmountDrive(String driveName) 
		throws IOException {
			
		// Throws before the icon is removed, so a failed unmount leaves both the drive icon and
		// the settings as they were.
		char driveLetter = AppSettings.getMountedDrive(driveName).charAt(0);
		if (!WindowsZFSJNI.unMountDrive(driveLetter)) {
			log.error("There was an error unmounting the drive.");
			throw new IOException("Unable to unmount drive");
		}
		
		WindowsAPI.unsetDriveIcon(String.valueOf(driveLetter));			
	}
	
	/**
	 * Windows specific implementation for revealing a file in the Windows 
	 * File Explorer.
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static void revealFile(RemoteFile file) {
		// Watched children are revealed at their local file path and everything else at its
		// physical path. Folders open directly through the native call, while files go through
		// "explorer /select," so that the parent window opens with the file highlighted.
		String path = file.isWatchedChild() ? file.getLocalFile().getAbsolutePath() : file.getPhysicalPath();
		if (file.getIsDir()) {
			WindowsAPI.revealFile(path);
		} else {
			// The path is quoted because runCommandWithoutWait joins its arguments with spaces, so
			// an unquoted path containing spaces would be split.
			String[] command = new String[]{"explorer " + "/select," + '"' + path + '"'};
			try {
				runCommandWithoutWait(command);
			} catch (IOException e) {
				log.error("Exception while revealing file", e);
			}
		}
	}
	
	public static void revealFile(File file) {
		revealFile(file.getAbsolutePath());
	}
	
	public static void revealFile(String file) {
		File f = new File(file);
		if(f.isDirectory()) {
			WindowsAPI.revealFile(f.getAbsolutePath());
		} else {
			String[] command = new String[]{"explorer " + "/select," + '"' + f.getAbsolutePath() + '"'};
			try {
				runCommandWithoutWait(command);
			} catch (IOException e) {
				log.error("Exception while revealing file", e);
			}
		}
	}
	
	/**
	 * Windows specific implementation for hiding files.
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static void hideFile(String path) {
		WindowsAPI.hideFile(path);
	}

	public static void setSystemAttribute(String path) {
		WindowsAPI.setSystemAttribute(path);
	}
	
	/**
	 * Windows specific implementation for returning boolean on whether the file 
	 * specified by the path is marked system 
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static boolean isSystemFile(String path) {
		return WindowsAPI.isSystemFile(path);
	}
	
	/**
	 * Windows specific implementation for opening a file.
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static void openFile(String path) {
		// Runs the path itself as the command line, so Windows opens it with whatever handler it
		// associates with the file; failures are only logged.
		try {
			runCommandWithoutWait(new String[] {path});
		} catch (IOException e) {
			log.error("Exception while opening file", e);
			return;
		}
	}
	
	/**
	 * Windows specific implementation for returning a regex pattern containing the invalid characters.
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static Pattern getInvalidCharsRegex() {
		return invalidChars;
	}
	
	public static String platform() {
		return "Windows";
	}
	
	public static void refreshFile(RemoteFile file) {
		// Nothing happens for a null file or when its drive is not mounted; any exception while
		// resolving the path is swallowed.
		if (file == null) return;
		if (!DriveMounter.getInstance().isMounted(file.getDriveName())) return;
		
		try {
			String path = file.isWatchedChild() ? file.getLocalFile().getAbsolutePath() : file.getPhysicalPath(); 
			refreshFile(path);
		} catch (Exception e) {
			// this could happen if the cached directory has been deleted
		}
	}
	
	/**
	 * Null or empty paths are ignored. The overlay caches are updated before the shell is notified
	 * of the item change.
	 */
	public static void refreshFile(String filePath) {
		if (StringUtils.isNotEmpty(filePath)) {
			ShellExtCacheHandler.updateIconOverlayCaches(filePath);
			WindowsAPI.updateItem(filePath);
		}
	}
	
	public static void refreshFile(File file) {
		refreshFile(file.getAbsolutePath());
	}
	/*
	 * Folder Icon creation
	 */
	public static void refreshFolderIcon(File folder) {
		// listFiles returns null for non-directories or on I/O error, and that case is treated as
		// an empty folder. When a desktop.ini is found it is hidden and made read-only, and the
		// folder is marked system, because Windows only applies desktop.ini customisation to
		// folders carrying that attribute; the folder is then refreshed so the icon updates.
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		for (File subfile : files) {
			if(subfile.isFile() && subfile.getName().equals("desktop.ini")) {
				hideFile(subfile.getAbsolutePath());													
				subfile.setReadOnly();
				setSystemAttribute(folder.getAbsolutePath());
				refreshFile(folder);
			}
		}
	}

	/**
	 * Windows specific implementation for returning the number of bytes of 
	 * free disk space on the drive specified by drivePath.
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static long getDiskSpace(String drivePath) {
		return WindowsAPI.getFreeDiskSpace(drivePath);
	}
	
	public static long getTotalDiskSpace(String drivePath) {
		return WindowsAPI.getTotalDiskSpace(drivePath);
	}
	
	public static String getComputerName() {
		return WindowsAPI.getComputerName();
	}
	
	/**
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static void runCommand(String[] command) throws IOException {
		// Wraps the command for the Windows shell, e.g. {"dir", "x"} becomes {"cmd", "/c", "dir",
		// "x"}, so shell built-ins can run, then delegates to the parent implementation.
		int baseOffset = 2;
		String[] commandForWindows = new String[command.length + baseOffset ];
		commandForWindows[0] = "cmd";
		commandForWindows[1] = "/c";
		
		for(int i = 0; i < command.length; i++) {
			commandForWindows[i + baseOffset ] = command[i];
		}
		OSSpecificHelper.runCommand(commandForWindows);
	}
	
	/**
	 * @see com.elrador.os.OSSpecificHelper
	 */
	public static void runCommandWithoutWait(String[] command)
		throws IOException {		
		// Joins the arguments with single spaces into one command line and hands it to the native
		// launcher without waiting for it to finish; any quoting has to be added by the caller.
		boolean firstArg = true;

		StringBuilder sb = new StringBuilder();
		for (String s : command) {
			if (!firstArg){
				sb.append(" ");
			}
			sb.append(s);
			firstArg = false;
		}

		WindowsAPI.launchApplication(sb.toString());
	}
	
	/**
	 * reboot the app
	 */
	public static void restartApplication() {
		try {
			// The reboot flag is saved to settings before the launcher starts, so the new process
			// can read it.
			AppSettings.setIsReboot(true);
			AppSettings.save();
			runCommandWithoutWait(new String[] {"ZumoLauncher.exe"});
		} catch (IOException e) {
			log.error("Could not restart application", e);
		}
	}
	
	public static void setRunOnStartup(boolean runOnStartup) {
		WindowsAPI.setRunOnStartup(runOnStartup, "ZumoLauncher.lnk");
	}
	
	public static int getProcessID() {
		return WindowsAPI.getProcessID();
	}
	
	public static boolean isProcessRunning(int pid, String path) {
		return WindowsAPI.isProcessRunning(pid, path);
	}
	
	public static boolean releaseUnusedFiles() {
		return true;
	}
	
	public static long getCreationTime(File file) {
		return FileUtility.windowsTimeToUnixTime(WindowsZFSJNI.getCreationTime(file.getAbsolutePath()));
	}
	
	public static synchronized List<File> getLocalRoots() {
		return getRoots(false);
	}
	
	/**
	 * Synchronized on the class together with getLocalRoots and getAllRoots, so the cache check
	 * and the fill happen as one step. An empty result is queried again on the next call rather
	 * than kept.
	 */
	public static synchronized List<File> getLocalRootsCached() {
		if (cachedLocalRoots == null || cachedLocalRoots.size() == 0) {
			cachedLocalRoots = getLocalRoots();
		}
		return cachedLocalRoots;
	}
	
	public static synchronized List<File> getAllRoots() {
		if (cachedAllRoots == null || cachedAllRoots.size() == 0) {
			cachedAllRoots = getRoots(true);
		}
		return cachedAllRoots;
	}
	
	private static List<File> getRoots(boolean getAll) {
		List<File> list = new ArrayList<File>();
		// getAll is passed straight to the native call; each returned path string becomes one File
		// in the same order.
		String[] roots = WindowsAPI.getLocalRootPaths(getAll);
		for(String path: roots) {
			list.add(new File(path));
		}
		return list;
	}
	
	public static int getLogicalDrives() {
		return WindowsAPI.getLogicalDrives();
	}
	
	/**
	 * Removable drives and non-writable roots are skipped, and only strictly larger free space
	 * replaces the current pick. Equal sizes therefore keep the earlier root, and null is returned
	 * when no root qualifies or every candidate has zero free space.
	 */
	public static File getLargestLocalRoot() {
		List<File> localRoots = getLocalRoots();
		File largest = null;
		long largestSpace = 0;
		for(File root : localRoots) {
			if(isRemovableDrive(root)) {
				continue;
			}
			long diskSpace = getDiskSpace(root.getAbsolutePath());
			if(diskSpace > largestSpace && root.canWrite()) {
				largestSpace = diskSpace;
				largest = root;
			}
		}
		return largest;
	}
	
	public static boolean isRemovableDrive(File driveName) {
		return WindowsAPI.isRemovableDrive(driveName.getAbsolutePath());
	}
	
	public static List<File> getSpecialFolders() {
		String home = System.getProperty("user.home");
		String[] subfolder = null;
		
		// Vista and later keep these folders directly under the home directory, while older
		// versions nest them inside "My Documents".
		if (Platform.isWindowsVistaOrHigher()) {
			subfolder = new String[2];
			subfolder[0] = "Music";
			subfolder[1] = "Pictures";
		} else {
			subfolder = new String[2];
			subfolder[0] = "My Documents\\My Music";
			subfolder[1] = "My Documents\\My Pictures";
		}
		
		int count = 0;
		List<File> ret = new ArrayList<File>();
		
		for (String s : subfolder) {
			ret.add(new File(home, s));
			count++;
		}

		return ret;
	}
	
	public static String getFolderIconPath(File folder) {
		// The map is built on first use; only an exact match on one of the five home subfolders
		// gets a special icon. Any other folder, including subfolders of those five, gets the
		// generic icon path.
		if (folderIcons == null) {
			folderIcons = new HashMap<File, String>();
			String home = System.getProperty("user.home");
			folderIcons.put(new File(home, "Documents"), "folders/document.png");
			folderIcons.put(new File(home, "Favorites"), "folders/favorite.png");
			folderIcons.put(new File(home, "Music"), "folders/music.png");
			folderIcons.put(new File(home, "Pictures"), "folders/photo.png");
			folderIcons.put(new File(home, "Videos"), "folders/video.png");
		}
		
		if (folderIcons.containsKey(folder)) {
			return folderIcons.get(folder);
		}

		return "folders/folder.png";
	}
	
	/**
	 * Returns the paths that are protected from mounting over.
	 */
	public static Map<File, Boolean> getProtectedFolders() {
		return protectedFolders;
	}
	
	static {
		
		/*
		 * Windows root paths to protect from mounting over:
		 * elrador config dir, root of config dir, windir, program files,
		 * program data, java home dir.
		 */
		protectedFolders = new HashMap<File, Boolean>();
		// The configuration directory is flagged true and each of its ancestors, up to the
		// filesystem root, false; later puts replace earlier values for the same File.
		protectedFolders.put(AppSettings.getConfigDirectory(), true);
		File parent = AppSettings.getConfigDirectory().getParentFile();
		// make all parents non-extendable
		while (parent != null) {
			protectedFolders.put(parent, false);
			parent = parent.getParentFile();
		}
		
		// Environment lookups return null when a variable is unset, and that folder is then
		// skipped.
		String[] subfolders = {"windir", "programfiles"};
		for (String s : subfolders) {
			String path = System.getenv(s);
			if (path != null) {
				protectedFolders.put(new File(path), true);
			}
		}
		
		if (Platform.isWindowsVistaOrHigher()) {
			String path = System.getenv("programdata");
			if (path != null) {
				protectedFolders.put(new File(path), true);
			}
		}

		String javahome = System.getProperty("java.home");
		if (javahome != null) {
			protectedFolders.put(new File(javahome), true);
		}
		
		// other local drives are okay to use
		for (File f : getLocalRoots()) {
			protectedFolders.put(f, false);
		}
	}
	
	/**
	 * Returns an empty set when user.home is unavailable; otherwise the Desktop and document
	 * folders for the running Windows version, under the home directory.
	 */
	public static Set<File> getMediaScanRoots() {
		Set<File> mediaRoots = new HashSet<File>();
		String home = System.getProperty("user.home");
		if (home != null) {
			List<String> subfolders = new ArrayList<String>();
			if (Platform.isWindowsVistaOrHigher()) {
				subfolders.add("Desktop");
				subfolders.add("Documents");
				subfolders.add("Music");
				subfolders.add("Pictures");
				subfolders.add("Videos");
			} else {
				subfolders.add("Desktop");
				subfolders.add("My Documents");
			}
			for (String s : subfolders) {
				mediaRoots.add(new File(home, s));
			}
		}
		return mediaRoots;
	}
	
	public static boolean symlinkSupported(String path) {
		// Keeps the first three characters as the drive root, e.g. "C:\Users\x" gives "C:\"; a
		// path shorter than three characters makes substring throw
		// StringIndexOutOfBoundsException.
		String drive = path.substring(0, 3);
		
		return WindowsAPI.symlinkSupported(drive);
	}
	
	public static void createSymlink(String path, String target) throws IOException {
		createSymlink(path, target, false);
	}
	
	public static void updateSymlink(String path, String target) throws IOException {
		createSymlink(path, target, true);
	}
	
	public static void deleteSymlink(String path) throws IOException {
		boolean i = false;
		
		i = WindowsAPI.deleteSymlink(path);

		if (!i) {
			throw new IOException("There was an error deleting this symlink");
		}
	}
	
	public static boolean isSymlink(String path) {
		return WindowsAPI.isSymlink(path);
	}
	
	public static String resolveSymlink(String path) throws IOException {
		String val = WindowsAPI.resolveSymlink(path);
		
		// A null result from the native call means the path is not a symlink, and that is reported
		// as an IOException.
		if (val == null) {
			throw new IOException("Trying to resolve a path that is not a symlink");
		} 
		// "\??\" prefix is only used for absolute paths
		// but we will resolve it without it
		if (val.startsWith(prefix)) {
			val = val.substring(prefix.length());
		}
		
		return val;
	}
	
	protected static void createSymlink(String path, String target, boolean overwrite) throws IOException {
		boolean i = false;
		
		// Only the link path gets the "\??\" prefix; the target is passed unchanged. With
		// overwrite true, updateSymlink replaces an existing link.
		i = WindowsAPI.createSymlink(prefix + path, target, overwrite);
	
		if (!i) {
			throw new IOException("There was an error creating this symlink");
		}
	}
	
	public static Point getNotificationStartingCorner(Display display) {
		Rectangle bounds = display.getPrimaryMonitor().getClientArea();
		// Bottom-right corner of the primary monitor's usable area, inset by 10 pixels, e.g.
		// bounds (0, 0, 1920, 1040) give (1910, 1030).
		Point startCorner = new Point(bounds.x + bounds.width - 10, bounds.y + bounds.height - 10);
		return startCorner;
	}
	public static boolean getNotificationStacksIncreasing() {
		return false;
	}

	public static void installSilently() {
		try {
			// Does nothing unless the install came from a zip. Otherwise the launcher is started
			// with "/update", this process id, the app name, the update file with "\*" appended,
			// the install directory and the target executable. Each value is quoted because the
			// arguments are joined with spaces.
			if ( !AppSettings.getInstallFromZip()) return;
			runCommandWithoutWait(new String[] { 
				"\"" + AppSettings.getLauncherPath() + "\"" ,
				"/update", 
				String.valueOf(getProcessID()),
				"\"" + AppSettings.getAppName() + "\"",
				"\"" + AppSettings.getUpdateFile().concat("\\*") + "\"",
				"\"" + AppSettings.getAppInstallDir().getAbsolutePath() + "\"",
				"\"" + new File(AppSettings.getAppInstallDir(),
						        appNameWithExt()).getAbsolutePath() + "\""
			});
		} catch (IOException e) {
			log.error("Error installing silently", e);
		}	
	}
	
	public static void installUpdate(String installPath){
		try {
			// The installer always gets "/S"; "/R" is added only when the reboot-on-update setting
			// is on.
			if (AppSettings.getInstallUpdateWithReboot()) {
				runCommandWithoutWait(new String[]{ installPath, "/S" , "/R"});
			} else {
				runCommandWithoutWait(new String[]{ installPath, "/S" });
			}
		} catch (IOException e) {
			log.error("Error running the installer", e);
		}
	}
	
	/**
	 * Both candidate locations are returned regardless of Windows version: the home-level folder
	 * first, then the one under "My Documents". getPhotoFolder follows the same order.
	 */
	public static File[] getMusicFolder() {

		File[] folders = new File[2];
		folders[0] = new File(System.getProperty("user.home"), "Music");
		folders[1] = new File(new File(System.getProperty("user.home"), "My Documents"), "My Music");
		return folders;
	}
	
	public static File[] getPhotoFolder() {
		File[] folders = new File[2];
		folders[0] = new File(System.getProperty("user.home"), "Pictures");
		folders[1] = new File(new File(System.getProperty("user.home"), "My Documents"), "My Pictures");
		return folders;		
	}
	
	public static void setSleepState(boolean sleep) {
		WindowsAPI.setSleepState(sleep);
	}	
	
	public static void reportExternalChanges(RemoteFile rf, Constants.ExternalFsAction action) {
		// Queues the change for the refresher thread started in handleNativeStartup rather than
		// handling it on the caller's thread.
		NativeFSRefresher.getInstance().addItem(rf, action);
	}
	
	/** Folder watcher methods **/
	public static boolean initNativeWatcher() {
		return WindowsFolderWatcher.init(AppSettings.getWatcherLogFile().getAbsolutePath());
	}
	
	public static boolean addFolder(String path, long folderId) {
		return WindowsFolderWatcher.addFolder(path, folderId);
	}
	
	/**
	 * The watcher identifies folders by id alone, so the path argument is not passed on.
	 */
	public static boolean removeFolder(String path, long folderId) {		
		return WindowsFolderWatcher.removeFolder(folderId);
	}
	
	public static boolean shutdownWatcher() {
		return WindowsFolderWatcher.shutdown();
	}
	
	/**
	 * Returns the drive letters from C to Z that are not in use. The letter
	 * currently used by the mounted drive counts as available.
	 */
	public static String[] getAvailableDrives() {
		// Checks C through Z against the native bitmask and the "net use" probe. The literal name
		// passed means the letter currently recorded for that drive counts as free, which lets the
		// letter in use stay selectable.
		int drives = WindowsAPI.getLogicalDrives();
		List<String> available = new ArrayList<String>();
			
		for (char c = 'C'; c <= 'Z'; c++) {
			if (!driveLetterInUse(drives, c, "ZumoDrive")) {
				available.add(String.valueOf(c));	
			}
		}
		
		return available.toArray(new String[]{});
	}
	
	public static String getLocalConfigDir() {
		return WindowsAPI.getLocalAppDataDir();
	}
	
	public static void setProxy(DefaultHttpClient httpclient, String host, int port) {
		log.info("Finding proxy settings for " + host);
		// The list is split on ';' and the first entry with exactly one ':' is applied, e.g.
		// "p1:8080;p2:3128" sets p1 on port 8080. Entries with no port or several colons are
		// skipped, the port parameter is overwritten only when an entry is used, and an empty or
		// null list only logs the native last-error code.
		String proxyList = WindowsAPI.findProxySettings(host);
		log.info("And the proxy list is " + proxyList);
		if (proxyList != null && proxyList.length() != 0) {
			for (String proxy : proxyList.split(";")) {
				if (proxy.length() == 0) continue;
				String[] splittedProxy = proxy.split(":");
				if (splittedProxy.length == 2) {
					port = Integer.parseInt(splittedProxy[1]);
					log.info("Setting proxy " + splittedProxy[0] + " and port " + port);
					HttpHost proxyHost = new HttpHost(splittedProxy[0], port, "http");
					HttpParams params = httpclient.getParams();
					params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
					httpclient.setParams(params);
					break;
				}
			}
		} else {
			long error = WindowsAPI.getLastError();
			log.info("And the error while fetching proxy settings is: " + error);
		}
	}
	
	public static boolean createWatchedShortcut(RemoteFile file, String path, boolean overwrite) {
		if (file == null) return false;
		
		// An existing shortcut makes this return true at once unless overwrite is set, in which
		// case the existing shortcut's delete transaction runs before the new shortcut is written.
		RemoteFile existingShortcut = getWatchedShortcut(file);
		if (existingShortcut != null) {
			if (overwrite) {
				existingShortcut.deleteServerTransaction();
			} else {
				return true;
			}
		}
		
		RemoteFile parent = file.getParentFile();
		try {
			// The shortcut goes into the parent's physical folder under the file's name and points
			// at the given path. Any exception, including a missing parent, is logged and reported
			// as false.
			JShellLink shortcut = new JShellLink(parent.getPhysicalPath(), file.getName());
			shortcut.setPath(path);
			shortcut.save();
			return true;
		} catch (Exception e) {
			log.error("failure in creating shortcut", e);
			return false;
		}
	}
	
	/* -- Utility methods -- */
	
	/**
	 * Returns whether or not a drive letter is in use. Currently also checks
	 * for network mounted drives too.
	 */
	private static boolean driveLetterInUse(int drives, char driveLetter, 
			String driveName) {
		
		//	if there is a drive name to compare to, check if it is the same one
		//	if so, return false because we will reuse that letter
		String oldLetter = null;
		// The assignment inside the condition fetches the letter recorded for the named drive; a
		// match returns false so that drive can keep its own letter.
		if (StringUtils.isNotEmpty(driveName) && 
			StringUtils.isNotEmpty(oldLetter = AppSettings.getMountedDrive(driveName)) && 
			driveLetter == oldLetter.charAt(0)) {
			return false;
		}
		
		//	the bits in "drives" represent the drive letters present
		//	A = 0th bit, B = 1st, C = 2nd etc
		if (((drives >> (driveLetter-'A')) & 1) == 1) {
			return true;
		}
		return isDriveNetUsed(driveLetter);
	}
	
	public static boolean isWatchedLnk(RemoteFile f) {
		// A file counts as a watched shortcut exactly when it carries the shortcut-file extended
		// attribute, whatever the attribute's value.
		String shortcutPath = f.getExtendedAttribute(
				RemoteFile.ExtAttrKeys.FS_LNK_FILE.toString());
		
		return shortcutPath != null;
	}
	
	public static RemoteFile getWatchedShortcut(RemoteFile f) {
		// Only actual watched folders have a shortcut, looked up in the same parent as the folder
		// name plus ".lnk".
		if (!f.isActualWatchedFolder()) return null;
		
		return f.getParentFile().getChildByName(f.getName() + WINDOWS_LNK, false);
	}
	
	public static RemoteFile getWatchedSibling(RemoteFile f) {
		// Reverse of getWatchedShortcut: "Photos.lnk" maps to "Photos", but only when the shortcut
		// sits directly in the watched root; anywhere else the result is null.
		if (!f.getName().endsWith(WINDOWS_LNK)) return null;
		
		int i = f.getName().lastIndexOf(WINDOWS_LNK);
		if (i == -1) return null;
		
		RemoteFile parent = f.getParentFile();
		if (parent != null && 
			parent.equals(RemoteFile.getWatchedRoot())) {
			return parent.getChildByName(f.getName().substring(0, i), true);
		}
		return null;
	}
	
	public static boolean isValidLnk(RemoteFile f) {
		// A shortcut is valid only when the folder it names exists beside it in the watched root.
		return getWatchedSibling(f) != null;
	}
	
	/**
	 * This method should only be called if the drive letter is available.
	 * Tries to use "Net Use" command to check for the availability of the
	 * given path for mounting within windows.
	 */
	private static boolean isDriveNetUsed(char driveLetter) {
		String s = null;
		try {
			// Uses the two-argument runCommand to capture the output of "net use X:". The letter
			// is treated as taken only when the first output line starts with "Local"; empty
			// output, any other first line or any exception counts as free.
			s = runCommand(new String[] {"net", "use", driveLetter + ":"}, true);
			
			String[] lines = s.split("\n");
			if (lines.length == 0) return false;
			
			//	check if the first line of output is local. alternatively, test for the 
			//	presence of the string "\\" (two slashes for escaping)
			if (!lines[0].startsWith("Local")) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static String getIconExtension() {
		return "ico";
	}
}
