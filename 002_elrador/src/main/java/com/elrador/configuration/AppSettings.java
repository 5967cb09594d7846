/*
 * Static accessors for the application's stored preferences and per-user directories, built on the
 * prefs store inherited from Settings. The directory getters derive paths from the platform, the
 * configured app name and debug mode; they cache the config and local config directories on first
 * use and create folders as needed. Several setters do more than store a value: they start or stop
 * services, change native startup or sleep behaviour, or schedule a periodic marker-file writer.
 * writePid uses a lock file and the recorded PID to detect a second running instance. The quota
 * methods keep a serialized list of refresh times to limit refreshes per week.
 */
package com.elrador.configuration;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.LocalServer;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.transactions.ComputerNamingOperation;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AppSettings extends Settings {

    protected static I18n i18n = I18nFactory.getI18n(AppSettings.class,
            "com.elrador.i18n.Messages");

    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. didQuotaRefresh drops
     * refresh times older than this before counting them.
     */
    public static long QUOTA_REFRESH_PERIOD = 7 * 24 * 60 * 60 * 1000L;

    /**
     * didQuotaRefresh turns refreshing off only when more than this many times remain in the
     * window, so the fourth refresh within a week is the one that disables it.
     */
    public static long QUOTA_REFRESH_ALLOWED = 3L;

    /**
     * RunnableManager id of the periodic drive-file writer, or -1 when none is registered;
     * setMountedDrive unregisters it before changing the mount.
     */
    private static long driveCheckRunnableId = -1;

    private static Log log = LogFactory.getLog("com.elrador.configuration.AppSettings");

    /**
     * Set by getConfigDirectory on its first call and never reset, so the directory chosen then
     * holds for the rest of the process.
     */
    static private File configDir = null;

    static private File localConfigDir = null;

    static private String debugHost = null;

    /**
     * These fields hold preference key names, not values; each getter shares its key with the
     * matching setter.
     */
    static private String installFromZip = "app.installFromZip";

    static private String appLauncherPath = "app.launcherPath";

    static private String appResourcePath = "app.resourcesPath";

    static private String useUidMountStyle = "app.uidMountStyle";

    static private String mountFailed = "app.mountFailed";

    static private boolean runningDebugger = false;

    /**
     * Passing null still turns debug mode on, using localhost:3000, because isDebugMode only
     * checks that some host has been set.
     */
    static public void setDebugHost(String host) {
        if (host == null)
            host = "localhost:3000";
        debugHost = host;
    }

    static public String getDebugHost() {
        return debugHost;
    }

    static public boolean isDebugMode() {
        return debugHost != null;
    }

    /**
     * @return true if the configured flavor is "virga", false if not.
     */
    static public boolean isVirgaApp() {
        return GeneralConfig.getFlavor().equalsIgnoreCase("virga");
    }

    static public void setRunningDebugger(boolean running) {
        runningDebugger = running;
    }

    static public boolean isRunningDebugger() {
        return runningDebugger;
    }

    /**
     * @return true if folder linking is enabled.
     */
    static public boolean isFolderLinkingEnabled() {
        return true;
    }

    /**
     * @return false if there is no initialized flag, true otherwise. Calling
     *         setInitialized will set the flag.
     */
    static public boolean isInitialized() {
        // Only the key's presence matters; any stored value counts as initialized.
        return prefs.get("app.initialized", null) == null ? false : true;
    }

    /**
     * Sets the "initialized" flag to true. isInitialized() will return true
     * subsequently, unless this is a new install.
     */
    static public void setInitialized() {
        AppSettings.prefs.put("app.initialized", "yes");
    }

    static public void setDeleteWelcome(boolean hasWelcomeTxt) {
        AppSettings.prefs.putBoolean("app.haswelcometxt", hasWelcomeTxt);
    }

    static public boolean getDeleteWelcome() {
        return AppSettings.prefs.getBoolean("app.haswelcometxt", false);
    }

    /**
     * @return name of the application
     */
    static public String getAppName() {
        return GeneralConfig.getName();
    }

    static public boolean getThirdParty() {
        return AppSettings.prefs.getBoolean("app.thirdparty", false);
    }

    static public void setThirdParty(boolean thirdParty) {
        AppSettings.prefs.putBoolean("app.thirdparty", thirdParty);
    }

    static public String getAppLauncherName() {
        return ("zumolauncher");
    }

    static public String getCurrentDomain() {
        // In debug mode the debug host replaces the configured server.
        if (isDebugMode())
            return getDebugHost();
        else
            return GeneralConfig.getServer();
    }

    static public void setCurrentDomain(String domain) {
        AppSettings.prefs.put("app.currentDomain", domain);
    }

    static public synchronized File getConfigDirectory() {
        return getConfigDirectory(isDebugMode());
    }

    /**
     * Once configDir is set, the argument is ignored: a later call with a different isDebug
     * returns the directory picked by the first call.
     */
    static public synchronized File getConfigDirectory(boolean isDebug) {
        if (configDir != null) {
            return configDir;
        }

        String home = System.getProperty("user.home"); // the user's home directory

        // Debug mode uses a hidden folder in the home directory, for example ~/.name, where name
        // is the configured app name.
        if (isDebug) {
            configDir = new File(home, "." + GeneralConfig.getName());
        } else {
            if (Platform.isMacOS()) {
                configDir = new File(new File(new File(home, "Library"),
                        "Application Support"), GeneralConfig.getName());
            } else if (Platform.isLinux()) {
                configDir = new File(new File(new File(home, ".local"), "share"),
                        GeneralConfig.getName());
            } else {
                // On other platforms the APPDATA environment variable is used when set; otherwise
                // the path falls back to Application Data under the home directory.
                String configDirString = System.getenv("appdata"); // the user's
                                                                    // roaming
                                                                    // application
                                                                    // data folder
                if (configDirString == null) {
                    configDir = new File(new File(home, "Application Data"), GeneralConfig.getName());
                } else {
                    configDir = new File(configDirString, GeneralConfig.getName());
                }
            }
        }

        // mkdirs creates any missing parents, and its result is not checked, so a failure shows up
        // only when files are later written here.
        configDir.mkdirs();

        return configDir;
    }

    static public synchronized File getLocalConfigDirectory() {
        if (localConfigDir != null) {
            return localConfigDir;
        }

        // A null or empty native local path makes the local directory the same as the config
        // directory, so the temp and app folders then live under it.
        String localPath = NativeHelper.getLocalConfigDir();
        if (localPath == null || localPath.length() == 0) {
            localConfigDir = getConfigDirectory();
        } else {
            localConfigDir = new File(localPath, GeneralConfig.getName());
        }

        localConfigDir.mkdirs();
        return localConfigDir;
    }

    static public File getUpdateDirectory() {
        File updateDir = new File(getConfigDirectory(), "updates");
        if (updateDir.exists() == false) {
            // create directory
            updateDir.mkdirs();
        }
        return updateDir;
    }

    static public File getAppTempDir() {
        File tempDir = new File(getLocalConfigDirectory(), "temp");
        if (tempDir.exists() == false) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    static public File getAppInstallDir() {
        // make sure directory exists and create if it doesn't
        File appInstallDir = new File(getLocalConfigDirectory(), "app");
        if (appInstallDir.exists() == false) {
            // create directory
            appInstallDir.mkdirs();
        }
        return appInstallDir;
    }

    public static String getWindowsDriverPath() {
        return ResourceHelper.findResource("cbfs.sys").getAbsolutePath();
    }

    static public File getDBDirectory() {
        return new File(new File(getConfigDirectory(), "db"), "data");
    }

    /**
     * The key is built from the protocol, e.g. "http" gives app.server.http.port; 0 means no port
     * is stored.
     */
    static public int getServerPort(String protocol) {
        return AppSettings.prefs.getInt("app.server." + protocol + ".port", 0);
    }

    static public void setServerPort(String protocol, int port) {
        AppSettings.prefs.put("app.server." + protocol + ".port", Integer.toString(port));
    }

    static public String getMountedDrive(String serverId) {
        // Mounts are stored both ways, server id to drive and drive to server id, so either side
        // can be looked up. A null argument returns null without reading prefs.
        return serverId != null ? AppSettings.prefs.get("app.mountedDrive." + serverId, null)
                : null;
    }

    static public String getDriveName(String mountedDrive) {
       return mountedDrive != null ? AppSettings.prefs.get("app.driveName." + mountedDrive, null) : null;
    }

    static public void setMountedDrive(final String serverId, final String mountedDrive) {
        // Any writer left from an earlier call is cancelled first, so repeated calls or an unmount
        // don't leave an old writer running.
        if ( driveCheckRunnableId != -1 ) {
            RunnableManager.getInstance().unregisterRunnable(driveCheckRunnableId);
            driveCheckRunnableId = -1;
        }
        if (mountedDrive != null) {
            AppSettings.prefs.put("app.mountedDrive." + serverId, mountedDrive);
            AppSettings.prefs.put("app.driveName." + mountedDrive, serverId);
            if ( "ZumoDrive".equals(serverId)) {
                // For this one server id, the mounted drive is also recorded in a "drive" file in
                // the config directory. Deleting the file first lets the writer below put in the
                // new value.
                final File driveFile = new File(getConfigDirectory(), "drive");
                driveFile.delete();
                // Registered with 5 × 60 × 1000 = 300,000 ms (five minutes) as its timing
                // argument; write failures are logged and not rethrown.
                driveCheckRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // The writer only recreates the file when it is missing; an existing file
                        // is left as it is.
                        if ( driveFile.exists() ) {
                            return;
                        }
                        try {
                            FileWriter fw = new FileWriter(driveFile);
                            try {
                                fw.write(mountedDrive);
                            } finally {
                                fw.close();
                            }
                        } catch ( IOException e) {
                            log.error ("Cannot write configuration settings to: "+ driveFile.getPath(), e);
                        }
                    }
                }, 5 * 60 * 1000, false);
                // In debug mode the file is also copied into the directory returned by
                // getConfigDirectory(false), but only if it exists at this point; copy errors are
                // ignored.
                if ( isDebugMode() ) {
                    File debugDriveFile = new File(getConfigDirectory(false), "drive");
                    try {
                        debugDriveFile.delete();
                        if ( driveFile.exists() ) {
                            FileUtility.copy(driveFile, debugDriveFile);
                        }
                    } catch (IOException e) {
                        // Whatever, we tried.  Move on.
                    }
                }
            }
        } else {
            // The old drive must be read before its key is removed, because it is needed to clear
            // the reverse drive-to-server entry.
            String previousDrive = getMountedDrive(serverId);
            AppSettings.prefs.remove("app.mountedDrive." + serverId);
            if (previousDrive != null) {
                AppSettings.prefs.remove("app.driveName." + previousDrive);
            }
        }
    }

    static public boolean hasTriedUpdate() {
        return AppSettings.prefs.getBoolean("app.triedUpdate", false);
    }

    static public void setTriedUpdate(boolean tried) {
        AppSettings.prefs.putBoolean("app.triedUpdate", tried);
    }

    static public String getDrivePath(String serverId) {
        return prefs.get("app.drivePath." + serverId, null);
    }

    static public void setDrivePath(String serverId, String drivePath) {
        if (drivePath != null) {
            AppSettings.prefs.put("app.drivePath." + serverId, drivePath);
        } else {
            AppSettings.prefs.remove("app.drivePath." + serverId);
        }
    }

    static public boolean getRunOnStartup() {
        // Defaults to true when nothing has been stored.
        return AppSettings.prefs.getBoolean("app.runOnStartup", true);
    }

    static public void setRunOnStartup(boolean runOnStartup) {
        // The native startup registration changes before the preference is stored.
        NativeHelper.setRunOnStartup(runOnStartup);
        AppSettings.prefs.putBoolean("app.runOnStartup", runOnStartup);
    }

    static public String getComputerName() {
        return getComputerName(true);
    }

    static public String getComputerName(boolean generateIfNull) {
        String name = AppSettings.prefs.get("app.computerName", "");

        // When generateIfNull is set, an empty stored name is replaced by a random UUID. The UUID
        // is returned even if setComputerName throws, because that exception is swallowed.
        if (name.length() == 0 && generateIfNull) {
            // Create a new computer name
            name = UUID.randomUUID().toString();
            try {
                setComputerName(name);
            } catch (Exception e) {
                // it's ok
            }
        }
        return name;
    }

    static public synchronized void setComputerName(String name) throws Exception {
        // Stop here if nothing to change.
        if (name.equals(getComputerName(false))) {
            return;
        }
        // No preference is written here; the name goes through a ComputerNamingOperation, and the
        // stored value changes only through setActualComputerName.
        ComputerNamingOperation op = new ComputerNamingOperation(name);
        op.save();
        op.start();
    }

    static public synchronized void setActualComputerName(String name) {
        AppSettings.prefs.put("app.computerName", name);
    }

    static public File getLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".log");
    }

    static public File getLastLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".last.log");
    }

    static public File getFSLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + "FS.log");
    }

    static public File getWatcherLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + "Watcher.log");
    }

    /**
     * @return null if nobody has set up anything for whether send debug info is allowed; else true/false
     */
    static public Boolean getSendDebugInfo() {
        String debugInfo = AppSettings.prefs.get("app.sendDebugInfo", null);
        return ((debugInfo == null) ? null : Boolean.valueOf(debugInfo));
    }

    static public void setSendDebugInfo(boolean sendDebugInfo) {
        AppSettings.prefs.put("app.sendDebugInfo", Boolean.toString(sendDebugInfo));
    }

    static public float getDownloadedClientVersion() {
        return AppSettings.prefs.getFloat("app.downloadedClientVersion", 0);
    }

    static public void setDownloadedClientVersion(float downloadedClientVersion) {
        AppSettings.prefs.putFloat("app.downloadedClientVersion", downloadedClientVersion);
    }

    static public boolean getInstallUpdateWithReboot() {
        return AppSettings.prefs.getBoolean("app.installUpdateWithReboot", false);
    }

    static public void setInstallUpdateWithReboot(boolean installUpdateWithReboot) {
        AppSettings.prefs.putBoolean("app.installUpdateWithReboot", installUpdateWithReboot);
    }

    static public boolean getInstallFromZip() {
        return AppSettings.prefs.getBoolean(installFromZip, false);
    }

    static public void setInstallFromZip(boolean isZip) {
        AppSettings.prefs.putBoolean(installFromZip, isZip);
    }

    static public String getUpdateFile() {
        return AppSettings.prefs.get("app.updateFile", null);
    }

    static public void setUpdateFile(String updateFile) {
        // null is stored as an empty string, so after clearing, getUpdateFile returns "". It
        // returns null only when the key was never written.
        if (updateFile == null) {
            updateFile = "";
        }
        AppSettings.prefs.put("app.updateFile", updateFile);
    }

    static public boolean isProperShutdown() {
        // True when the app.started flag is false or has never been stored.
        return !AppSettings.prefs.getBoolean("app.started", false);
    }

    /**
     * Checks for another running instance, then records this process's PID. A non-blocking lock on
     * a .lock file in the config directory keeps two starting processes from checking and writing
     * at the same time. The lock is released and the file closed before returning, so it does not
     * guard the whole run.
     */
    static public void writePid() throws ShutdownRequest {
        RandomAccessFile raf = null;
        FileLock lock = null;
        boolean alreadyHasAnotherProcessRunning = false;

        // First Lock
        try {
            raf = new RandomAccessFile(new File(getConfigDirectory(), GeneralConfig.getName() + ".lock"), "rw");
            // tryLock returns null instead of waiting when another process holds the lock.
            lock = raf.getChannel().tryLock();

            if ( lock == null ) {
                throw new ShutdownRequest("Lock not acquired, which mean another process is holding the lock.");
            }

            // A stored PID counts as a running instance if a process with that id runs under
            // either the app name or "java".
            int lastPid = getLastPid();
            if(lastPid != -1)
            {
                alreadyHasAnotherProcessRunning = NativeHelper.isProcessRunning(lastPid , getAppName()) || NativeHelper.isProcessRunning(lastPid, "java");
            }

            if ( alreadyHasAnotherProcessRunning ) {
                throw new ShutdownRequest("Another Process is running");
            }
            // Reached only when no other instance is found; the PID file is overwritten, and write
            // errors are ignored.
            writePidFile();
        }catch (Exception e) {
            // An I/O or other exception while locking, checking or writing is reported as a
            // ShutdownRequest.
            throw new ShutdownRequest("Lock not acquired.");
        }finally
        {
            // The nested finally blocks make sure the file is closed even when releasing the lock
            // fails. An unlock failure throws from here and replaces any exception already in
            // flight.
            try {
                if ( lock != null ) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                        throw new ShutdownRequest("Unlock failed.");
                    }
                }
            } finally {
                if ( raf != null ) {
                    try {
                        raf.close();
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
            FileWriter fw = new FileWriter(pidFile, false);
            try {
                fw.write(Integer.toString(NativeHelper.getProcessID()));
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            // there's nothing we can do.
        }
    }

    static public File getPidFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".pid");
    }

    static public int getLastPid() {
        File pidFile = getPidFile();
        if (pidFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(pidFile));
                String pidString = br.readLine();
                // Only the first line is read: "1234" yields 1234, while an empty file or text
                // that isn't an integer, such as "abc", gives -1.
                return pidString == null ? -1 : Integer.valueOf(Integer.parseInt(pidString));
            } catch (IOException | NumberFormatException e) {
                return -1;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        // Also -1 when no PID file exists, which writePid treats as no earlier instance.
        return -1;
    }

    // Is this a reboot or just an update? We need to categorize it as one or
    // the other.
    static public boolean getIsReboot() {
        return AppSettings.prefs.getBoolean("app.isReboot", false);
    }

    static public void setIsReboot(boolean isReboot) {
        AppSettings.prefs.putBoolean("app.isReboot", isReboot);
    }

    static public void setLauncherPath(String launcherPath) {
        prefs.put(appLauncherPath, launcherPath);
    }

    static public String getLauncherPath() {
        return prefs.get(appLauncherPath, NativeHelper.launcherNameWithExt());
    }

    static public String getResourcePath() {
        return prefs.get(appResourcePath, null);
    }

    static public void setResourcePath(String resourcePath) {
        prefs.put(appResourcePath, resourcePath);
    }

    static public void setUseUidMountStyle(boolean usePath) {
        prefs.putBoolean(useUidMountStyle, usePath);
    }

    static public boolean getUseUidMountStyle() {
        return prefs.getBoolean(useUidMountStyle, false);
    }

    public static boolean getLocalServerEnabled() {
        // Without a stored value, the default follows isVirgaApp.
        return prefs.getBoolean("app.localserver.enabled", isVirgaApp());
    }

    public static synchronized void setLocalServerEnabled(boolean enabled) {
        // The preference is stored before the start or stop is attempted. It keeps the new value
        // even when the component call fails, and only a log entry records the failure.
        prefs.putBoolean("app.localserver.enabled", enabled);

        try {
            if (enabled) {
                // Enabling starts the folder watcher before the local server.
                FolderWatcher.getWatcher().startup();
                LocalServer.getInstance().startup();
            } else {
                // Disabling shuts down only the local server; the folder watcher is left as it
                // was.
                LocalServer.getInstance().shutdown();
            }
        } catch (ComponentException e) {
            log.error("failed to start/stop local server", e);
        }
    }

    public static synchronized void setITunesFolder(File folder) {
        // Passing null removes the stored path, so getITunesFolder falls back to the default
        // search.
        if (folder != null) {
            prefs.put("app.itunes.folder", folder.getAbsolutePath());
        } else {
            prefs.remove("app.itunes.folder");
        }
    }

    public static File getITunesFolder() {
        String path = prefs.get("app.itunes.folder", null);
        if (path != null) {
            return new File(path);
        }
        // With no stored path the default lookup is used, which can return null.
        return getDefaultITunesFolder();
    }

    private static final String[] ITUNES_XML_FILES = {"iTunes Music Library.xml", "iTunes Library.xml"};

    public static File getDefaultITunesFolder() {
        // Returns the first music folder, in the order NativeHelper gives them, that has the named
        // subfolder; null when none does.
        for (File musicFolder : NativeHelper.getMusicFolder()) {
            File folder = new File(musicFolder, "iTunes");
            if (folder.exists()) {
                return folder;
            }
        }
        return null;
    }

    public static File getITunesXML() {
        File folder = AppSettings.getITunesFolder();
        if (folder == null || !folder.exists()) {
            return null;
        }
        // The candidate file names are tried in array order, and the first existing file wins; a
        // missing folder or no match gives null.
        for (String filename : ITUNES_XML_FILES) {
            File xml = new File(folder, filename);
            if (xml.exists()) {
                return xml;
            }
        }
        return null;
    }

    public static boolean getITunesArtworkEnabled() {
        return prefs.getBoolean("app.itunes.artwork.enabled", true);
    }

    public static synchronized void setITunesArtworkEnabled(boolean enabled) {
        prefs.putBoolean("app.itunes.artwork.enabled", enabled);
    }

    public static boolean getLocalServerPreventSleepEnabled() {
        return prefs.getBoolean("app.localserver.sleepcontrol.enabled", true);
    }

    public static void setLocalServerPreventSleepEnabled(boolean enabled) {
        prefs.putBoolean("app.localserver.sleepcontrol.enabled", enabled);
        // Besides storing the flag, passes the change to NativeHelper.setSleep under the
        // "LocalServer" tag.
        NativeHelper.setSleep("LocalServer", enabled);
    }

    public static void setMountFail(int mountFail) {
        prefs.putInt(mountFailed, mountFail);
    }

    public static int getMountFail() {
        return prefs.getInt(mountFailed, 0);
    }

    public static boolean allowQuotaRefresh() {
        return prefs.getBoolean("app.allowQuotaRefresh", true);
    }

    public static void didQuotaRefresh(long date) {
        // Appends the new time to the stored list, drops entries older than one week before now,
        // turns refreshing off when more than QUOTA_REFRESH_ALLOWED remain, and saves the pruned
        // list. E.g. refreshes on days 0, 1 and 2 plus another on day 3 leave four entries; 4 > 3,
        // so allowQuotaRefresh becomes false. This method never sets it back to true.
        List<Long> refreshTimes = getRefreshTimesInternal();
        refreshTimes.add(date);

        List<Long> elimi = new ArrayList<Long>();
        for (Long time : refreshTimes) {
            // The cutoff is measured from the current clock, not from date, so a date passed in
            // from more than a week ago is pruned at once.
            if (time < System.currentTimeMillis() - QUOTA_REFRESH_PERIOD) {
                elimi.add(time);
            }
        }
        refreshTimes.removeAll(elimi);
        if (refreshTimes.size() > QUOTA_REFRESH_ALLOWED) {
            prefs.putBoolean("app.allowQuotaRefresh", false);
        }
        setRefreshTimesInternal(refreshTimes);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> getRefreshTimesInternal() {
        byte[] bytes = prefs.getByteArray("app.refreshTimes", null);
        // An empty ArrayList is passed to deserialize as its fallback value.
        return (List<Long>) AppUtil.deserialize(bytes, new ArrayList<Long>());
    }

    private static void setRefreshTimesInternal(List<Long> refreshTimes) {
        byte[] bytes = AppUtil.serialize(refreshTimes);
        // When serialization yields null, the stored list is left unchanged.
        if (bytes != null) {
            prefs.putByteArray("app.refreshTimes", bytes);
        }
    }

    public static void setHttpPort(int port) {
        prefs.putInt("app.httpPort", port);
    }

    public static int getHttpPort() {
        // -1 marks an unset port here, unlike getServerPort, whose default is 0.
        return prefs.getInt("app.httpPort", -1);
    }

    public static void setHttpzPort(int port) {
        prefs.putInt("app.httpzPort", port);
    }

    public static int getHttpzPort() {
        return prefs.getInt("app.httpzPort", -1);
    }
}
