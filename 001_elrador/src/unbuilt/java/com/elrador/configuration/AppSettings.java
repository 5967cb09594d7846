/*
 * Application-wide settings and file locations. Flags and paths live in the shared prefs store
 * from Settings, and the configuration directories are resolved lazily and cached; the log, pid,
 * lock, update, temp and database paths are derived from them. Debug mode is switched on by
 * setDebugHost and changes the current domain and, on first resolution, the configuration
 * directory. writePid takes a file lock in the configuration directory, checks the pid recorded by
 * the previous run and writes the current pid. setMountedDrive and setComputerName also start a
 * scheduled task or a saved naming operation instead of only storing a value.
 */
package com.elrador.configuration;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.transactions.ComputerNamingOperation;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AppSettings extends Settings {
	protected static I18n i18n = I18nFactory.getI18n(AppSettings.class, "com.elrador.i18n.Messages");

	/**
	 * Id of the runnable scheduled by setMountedDrive, or -1 when none is registered; it is kept
	 * so a later call can unregister it first.
	 */
	private static long driveCheckRunnableId = -1;
	private static Log log = LogFactory.getLog(AppSettings.class);

	/*START: THIS IS FOR DEBUGGING ****************************************************************/
	
	private static File configDir = null;
	/**
	 * Cached result of getLocalConfigDirectory, null until first resolved; configDir plays the
	 * same role for getConfigDirectory.
	 */
	private static File localConfigDir = null;
	/**
	 * Null means normal mode. Any non-null value set through setDebugHost turns isDebugMode on and
	 * replaces the configured server in getCurrentDomain.
	 */
	private static String debugHost = null;
	/**
	 * Preference key names kept in fields; the accessors below read these fields on each call.
	 */
	private static String installFromZip = "app.installFromZip";
	private static String appLauncherPath = "app.launcherPath";
	private static String appResourcePath = "app.resourcesPath";
	private static String useUidMountStyle = "app.uidMountStyle";
	
	public static void setDebugHost(String debugHost) {
		// Passing null still enables debug mode, because null is replaced by the local address
		// before it is stored; this method never sets debugHost back to null.
		if (debugHost == null) {
			// Fall back to a local development server.
			debugHost = "localhost:3000";
		}
		AppSettings.debugHost = debugHost;
	}

	public static String getDebugHost() {
		return debugHost;
	}

	public static boolean isDebugMode() {
		return debugHost != null;
	}

	public static boolean isFolderLinkingEnabled() {
		return true;
	}
	/*END: THIS IS FOR DEBUGGING ****************************************************************/
	
	public static boolean isInitialized() {
		// Any stored value counts as initialized; setInitialized writes "yes", but this check only
		// tests whether the key is present.
		return prefs.get("app.initialized", null) != null ? true : false;
	}

	public static void setInitialized() {
		prefs.put("app.initialized", "yes");
	}

	public static void setDeleteWelcome(boolean isNew) {
		prefs.putBoolean("app.haswelcometxt", isNew);
	}

	public static boolean getDeleteWelcome() {
		return prefs.getBoolean("app.haswelcometxt", false);
	}

	public static String getAppName() {
		return "zumodrive";
	}
	
	public static boolean getThirdParty() {
		return prefs.getBoolean("app.thirdparty", false);
	}

	public static void setThirdParty(boolean thirdparty) {
		prefs.putBoolean("app.thirdparty", thirdparty);
	}
	
	public static String getAppLauncherName() {
		return "zumolauncher";
	}
	
	public static String getCurrentDomain() {
		// In debug mode the debug host is returned in place of the configured server, for example
		// "localhost:3000" after setDebugHost(null).
		return isDebugMode() ? getDebugHost() : GeneralConfig.getServer();
	}

	public static void setCurrentDomain(String domain) {
		prefs.put("app.currentDomain", domain);
	}
	
	public static synchronized File getConfigDirectory() {
		// Passes the debug flag as it is at this call, but only the first resolution uses it,
		// because the result is then cached.
		return getConfigDirectory(isDebugMode());
	}

	public static synchronized File getConfigDirectory(boolean isDebug) {
		// Once configDir is set, every call returns it whatever isDebug is, so the first caller
		// decides between the debug folder and the platform folder.
		if (configDir != null) {
			return configDir;
		}

		String home = System.getProperty("user.home");
		if (isDebug) {
			configDir = new File(home, ".zumodrive");
		} else if (Platform.isMacOS()) {
			configDir = new File(new File(new File(home, "Library"), "Application Support"), "ZumoDrive");
		} else if (Platform.isLinux()) {
			configDir = new File(new File(new File(home, ".local"), "share"), "ZumoDrive");
		} else {
			// On the remaining platforms the "appdata" environment variable is preferred; when it
			// is unset, "Application Data" under the home directory is used.
			String localAppDataDir = System.getenv("appdata");
			if (localAppDataDir == null) {
				configDir = new File(new File(home, "Application Data"), "ZumoDrive");
			} else {
				configDir = new File(localAppDataDir, "ZumoDrive");
			}
		}

		// The result of mkdirs is not checked; the cached File is returned whether or not creation
		// succeeded.
		configDir.mkdirs();
		return configDir;
	}

	public static synchronized File getLocalConfigDirectory() {
		if (localConfigDir != null) {
			return localConfigDir;
		}
		String localAppDataDir = NativeHelper.getLocalConfigDir();
		// A null or empty answer from NativeHelper falls back to getConfigDirectory(), and the
		// local and regular config directories are then the same folder.
		if (localAppDataDir == null || localAppDataDir.length() == 0) {
			localConfigDir = AppSettings.getConfigDirectory();
		} else {
			localConfigDir = new File(localAppDataDir, "ZumoDrive");
		}
		localConfigDir.mkdirs();
		return localConfigDir;
	}

	public static File getUpdateDirectory() {
		File f = new File(AppSettings.getConfigDirectory(), "updates");
		// The folder is created on demand at each call, so callers can write into the returned
		// directory directly.
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
	
	public static File getAppTempDir() {
		// The temp and install folders sit under the local config directory; updates, logs, the
		// pid file and the database use the regular one.
		File f = new File(AppSettings.getLocalConfigDirectory(), "temp");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
	
	public static File getAppInstallDir() {
		File f = new File(AppSettings.getLocalConfigDirectory(), "app");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	public static String getWindowsDriverPath() {
		File driverFile = ResourceHelper.findResource("cbfs.sys");
		String driverPath = driverFile.getAbsolutePath();
		return driverPath;
	}
	
	public static File getDBDirectory() {
		// Builds the path db/data under the config directory; unlike the helpers above, it does
		// not create the folder.
		return new File(new File(getConfigDirectory(), "db"), "data");
	}

	public static int getServerPort(String website) {
		return prefs.getInt("app.server." + website + ".port", 0);
	}

	public static void setServerPort(String website, int port) {
		// The port is stored with put as a decimal string and read back through getInt. The key
		// embeds the website, so website "a" gives "app.server.a.port", and 0 is returned when
		// nothing is stored.
		prefs.put("app.server." + website + ".port", Integer.toString(port));
	}

	public static String getMountedDrive() {
		return prefs.get("app.mountedDrive", null);
	}
	
	public static void setMountedDrive(final String mountedDrive) {
		// Any check scheduled by an earlier call is cancelled first, so a writer for the old
		// letter does not keep running after the value changes.
		if (driveCheckRunnableId != -1) {
			RunnableManager.getInstance().unregisterRunnable(driveCheckRunnableId);
			driveCheckRunnableId = -1;
		}

		final File driveFile = new File(getConfigDirectory(), "drive");
		// The old drive file is removed before anything else. With null it stays absent; otherwise
		// the scheduled task recreates it with the new letter.
		driveFile.delete();
		if (mountedDrive != null) {
			prefs.put("app.mountedDrive", mountedDrive);
			
			// The file is written by a registered task rather than inline. The task returns early
			// while the file exists, so it writes the letter once after each deletion. The
			// arguments 300*1000 and false are interpreted by RunnableManager.
			driveCheckRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
				@Override
				public void safeRun() {
					if (driveFile.exists()) {
						return;
					}

					try {
						FileWriter writer = new FileWriter(driveFile);
						writer.write(mountedDrive);
						writer.close();
					} catch (IOException e) {
						log.error("Cannot write configuration settings to: " + driveFile.getPath(), e);
					}
				}
			}, 300*1000, false);
		} else {
			prefs.remove("app.mountedDrive");
		}

		if (AppSettings.isDebugMode()) {
			// In debug mode, mirror the drive file into the regular (non-debug) config directory.
			File svnConfigDir = new File(getConfigDirectory(false), "drive");
			try {
				svnConfigDir.delete();
				if (driveFile.exists()) {
					FileUtility.copy(driveFile, svnConfigDir);
				}
			} catch (IOException e) {
				// ignore errors due to the file not existing
			}
			
		}
	}

	public static boolean hasTriedUpdate() {
		return prefs.getBoolean("app.triedUpdate", false);
	}
	
	public static void setTriedUpdate(boolean triedUpdate) {
		prefs.putBoolean("app.triedUpdate", triedUpdate);
	}
	
	public static String getDrivePath() {
		return prefs.get("app.drivePath", null);
	}
	
	public static void setDrivePath(String path) {
		// Null removes the key, so getDrivePath returns null again rather than an empty or old
		// path.
		if (path != null) {
			prefs.put("app.drivePath", path);
		} else {
			prefs.remove("app.drivePath");
		}
	}
	
	public static boolean getRunOnStartup() {
		return prefs.getBoolean("app.runOnStartup", true);
	}

	public static void setRunOnStartup(boolean runOnStartup) {
		// The native startup registration changes before the preference, so the stored flag is
		// written only if the native call returns normally.
		NativeHelper.setRunOnStartup(runOnStartup);
		prefs.putBoolean("app.runOnStartup", runOnStartup);
	}

	public static String getComputerName() {
		return getComputerName(true);
	}
	
	public static String getComputerName(boolean globallyUnique) {
		String name = prefs.get("app.computerName", "");
		// Only the globally unique form invents a name: when the stored name is empty it generates
		// a random UUID and starts renaming to it. This method does not store the UUID itself; it
		// returns it to the caller even if naming fails.
		if (name.length() == 0 && globallyUnique) {
			name = UUID.randomUUID().toString();

			// Initial naming may fail, but getComputerName should still return a globally unique ID.
			try {
				// Any exception from the naming operation is swallowed here, so the UUID is still
				// returned and app.computerName is left unchanged by this method.
				setComputerName(name);
			} catch (Exception e) {
				// Ignore naming error. Retry next time.
			}
		}
		return name;
	}
	
	/*
	 * Renames the computer through a saved ComputerNamingOperation.
	 */
	public synchronized static void setComputerName(String name) throws Exception {
		// Compares against getComputerName(false), so an empty stored name cannot trigger UUID
		// generation and recurse back into this method; setting the current name again does
		// nothing.
		if (name.equals(getComputerName(false))) {
			return;
		}
		
		// The operation is saved before it is started, and an exception from either step
		// propagates to the caller.
		ComputerNamingOperation op = new ComputerNamingOperation(name);
		op.save();
		op.start();
	}
	
	/*
	 * Stores the computer name directly; setComputerName runs the naming operation instead.
	 */
	public synchronized static void setActualComputerName(String name) {
		prefs.put("app.computerName", name);
	}
	
	public static File getLogFile() {
		return new File(getConfigDirectory(), "zumodrive.log");
	}

	public static File getLastLogFile() {
		return new File(getConfigDirectory(), "zumodrive.last.log");
	}

	public static File getFSLogFile() {
		return new File(getConfigDirectory(), "zumodriveFS.log");
	}

	public static File getWatcherLogFile() {
		return new File(getConfigDirectory(), "zumodriveWatcher.log");
	}

	public static Boolean getSendDebugInfo() {
		// Three states: null when no choice was ever stored, otherwise the parsed Boolean.
		// Boolean.valueOf yields false for any text other than "true", ignoring case.
		String value = prefs.get("app.sendDebugInfo", null);
		return value == null ? null : Boolean.valueOf(value);
	}

	public static void setSendDebugInfo(boolean sendDebugInfo) {
		prefs.put("app.sendDebugInfo", Boolean.toString(sendDebugInfo));
	}
	
	public static float getDownloadedClientVersion() {
		return prefs.getFloat("app.downloadedClientVersion", 0.0f);
	}

	public static void setDownloadedClientVersion(float version) {
		prefs.putFloat("app.downloadedClientVersion", version);
	}
	
	public static boolean getInstallUpdateWithReboot() {
		return prefs.getBoolean("app.installUpdateWithReboot", false);
	}
	
	public static void setInstallUpdateWithReboot(boolean value) {
		prefs.putBoolean("app.installUpdateWithReboot", value);
	}
	
	public static boolean getInstallFromZip() {
		return prefs.getBoolean(installFromZip, false);
	}
	
	public static void setInstallFromZip(boolean value) {
		prefs.putBoolean(installFromZip, value);
	}
	
	public static String getUpdateFile() {
		return prefs.get("app.updateFile", null);
	}

	public static void setUpdateFile(String file) {
		// Null is stored as an empty string, so after clearing getUpdateFile returns "" rather
		// than null; only a key that was never set gives null.
		if (file == null) {
			file = "";
		}
		
		prefs.put("app.updateFile", file);
	}
	
	public static boolean isProperShutdown() {
		// True unless app.started is stored as true; no method in this class writes that key.
		return !prefs.getBoolean("app.started", false) ? true : false;
	}
	
	public static void writePid() throws ShutdownRequest {
		FileChannel lockChannel = null;
		FileLock lock = null;
		boolean runningProcess = false;

		try {
			// The lock file sits in the config directory, and tryLock returns null without
			// blocking when another process already holds the lock.
			RandomAccessFile lockFile = new RandomAccessFile(new File(getConfigDirectory(), "zumodrive.lock"), "rw");
			lockChannel = lockFile.getChannel();
			lock = lockChannel.tryLock();
			if (lock == null) {
				throw new ShutdownRequest("Lock not acquired, which mean another process is holding the lock.");
			}

			// Now we have the lock so we can proceed safely.
			int pid = getLastPid();
			if (pid != -1) {
				// The previous pid counts as live if a process with that id runs under either the
				// application name or "java", so both launch forms are detected.
				runningProcess = (NativeHelper.isProcessRunning(pid, getAppName()) || NativeHelper
						.isProcessRunning(pid, "java")) ? true : false;
			}

			if (runningProcess) {
				throw new ShutdownRequest("Another Process is running");
			}

			// The pid is written while the lock is still held, so two processes inside writePid
			// cannot both pass the check and record their own pid.
			writePidFile();
		} catch (Exception e) {
			// Every exception from the try block, including the two ShutdownRequests above, leaves
			// as a ShutdownRequest with this one message.
			throw new ShutdownRequest("Lock not acquired.");
		} finally {
			try {
				if (lock != null) {
					try {
						// The lock is released and the channel closed on every path; a failed
						// release becomes a ShutdownRequest, and the nested finally still closes
						// the channel.
						lock.release();
					} catch (IOException e) {
						throw new ShutdownRequest("Unlock failed.");
					}
				}
			} finally {
				if (lockChannel != null) {
					try {
						lockChannel.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}

		}
	}
	
	private static void writePidFile() {
		File pidFile = getPidFile();

		try {
			// With append false the file is overwritten and holds only the current pid; IO errors
			// are swallowed, so startup continues without a pid file.
			FileWriter pidWriter = new FileWriter(pidFile, false);
			pidWriter.write(Integer.toString(NativeHelper.getProcessID()));
			pidWriter.close();
		} catch (IOException e) {
			// ignore errors
		}
	}

	public static File getPidFile() {
		return new File(getConfigDirectory(), "zumodrive.pid");
	}

	public static int getLastPid() {
		File pidFile = getPidFile();
		// Returns -1 for a missing file, an empty file, a read error or a non-numeric first line.
		// For example "4321" gives 4321, while "abc" or "4321 " with a trailing space gives -1.
		if (pidFile.exists()) {
			BufferedReader pidReader = null;
			try {
				pidReader = new BufferedReader(new FileReader(pidFile));
				String pidString = pidReader.readLine();
				if (pidString == null) {
					return -1;
				}

				return Integer.valueOf(Integer.parseInt(pidString));
			} catch (IOException e) {
				// ignore
			} catch (NumberFormatException nfe) {
				// ignore
			} finally {
				if (pidReader != null) {
					try {
						pidReader.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		return -1;
	}
	
	public static boolean getIsReboot() {
		return prefs.getBoolean("app.isReboot", false);
	}
	
	public static void setIsReboot(boolean value) {
		prefs.putBoolean("app.isReboot", value);
	}
	
	public static void setLauncherPath(String launcherPath) {
		prefs.put(appLauncherPath, launcherPath);
	}

	public static String getLauncherPath() {
		// Without a stored path, the default comes from NativeHelper.launcherNameWithExt() at each
		// call.
		return prefs.get(appLauncherPath, NativeHelper.launcherNameWithExt());
	}
	
	public static String getResourcePath() {
		return prefs.get(appResourcePath, null);
	}
	
	public static void setResourcePath(String resourcePath) {
		prefs.put(appResourcePath, resourcePath);
	}
	
	public static void setUseUidMountStyle(boolean value) {
		prefs.putBoolean(useUidMountStyle, value);
	}
	
	public static boolean getUseUidMountStyle() {
		return prefs.getBoolean(useUidMountStyle, false);
	}
}
