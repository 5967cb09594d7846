/*
 * Supplies the default, platform-neutral OS behaviour: sleep prevention, running external
 * commands, tray balloon notifications, per-volume temp cache folders, protected-folder checks and
 * watched-folder bookkeeping, while most other operations return neutral values or throw
 * UnsupportedOperationException. Several methods go through NativeHelper instead of calling their
 * siblings here, so setSleep, startup, shutdown, isProtectedFolder and getTempDirUnderRoot take
 * whatever NativeHelper provides. The static state falls into pairs: sleepBlockers with
 * sleepRunnable, notifyMap with notifyRunnable, plus cachedTempDirs and uniqueWatchedPaths.
 * setSleep must be called with the same caller ID to release a block it added.
 */
package com.elrador.os;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.local.server.LocalServerInfo;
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
import java.util.Collections;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;

public class OSSpecificHelper {
    /**
     * Maps a volume root to the temp folder chosen for it; cleanupTempDirs iterates it under the
     * map's own lock.
     */
    protected static Map<File, File> cachedTempDirs = Collections.synchronizedMap(new HashMap());
    /**
     * Maps each shown balloon to the time in milliseconds after which the cleanup task disposes
     * it.
     */
    protected static Map<ToolTip, Long> notifyMap = Collections.synchronizedMap(new HashMap<ToolTip, Long>());
    protected static final String tempCacheDirName = ".zumodrive_temp_cache";
    /**
     * Handle from RunnableManager for the 30 second keep-awake task, or -1 while no caller is
     * blocking sleep.
     */
    protected static long sleepRunnable = -1;
    /**
     * Plain HashSet, guarded only by setSleep being synchronized.
     */
    protected static Set<String> sleepBlockers = new HashSet<String>();
    /**
     * Set by the first notify call and never reset, so the cleanup task is registered at most once
     * through that check.
     */
    protected static long notifyRunnable = -1;
    /**
     * Folder names already handed to NativeHelper.addFolder, keyed by name only and not by refNum.
     */
    protected static Set<String> uniqueWatchedPaths = Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * Uses the sleep api of the current OS to prevent or allow sleep mode.
     * @param sleepPrevent Prevent sleep (true) or clear sleep prevention (false).
     */
    public static synchronized void setSleep(String callerID, boolean sleepPrevent) {
        // Works as a reference count keyed by caller ID: if A and B both prevent sleep and A
        // clears, B is still in the set and sleep stays blocked; only when B clears is the task
        // removed and sleep allowed. Adding the same ID twice counts once, so a single clear
        // releases it.
        if(sleepPrevent) {
            sleepBlockers.add(callerID);
            // Only the first blocker starts the repeating task; later blockers just join the set.
            if(sleepRunnable == -1) {
                NativeHelper.setSleepState(true); //Have to set initially, if an action happens quickly and never hits the repeating runnable
                // Re-asserts sleep prevention every 1000*30 ms for as long as any blocker remains.
                sleepRunnable = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        NativeHelper.setSleepState(true);
                    }
                }, 1000*30, false);
            }
        } else {
            // remove returns false for an ID that never blocked, so a stray clear never
            // unregisters the task or allows sleep.
            if(sleepBlockers.remove(callerID) && sleepBlockers.isEmpty()) {
                if(sleepRunnable != -1) RunnableManager.getInstance().unregisterRunnable(sleepRunnable);
                sleepRunnable = -1;
                NativeHelper.setSleepState(false);
            }
        }
    }
    
    //DO NOT call this method directly, it is handled internally by setSleep()
    public static void setSleepState(boolean preventSleep) {
        //Default is do nothing
    }
    
    /**
     * No music folders are known by default, so callers get an empty array rather than null.
     */
    public static File[] getMusicFolder() {
        return new File[0];
    }

    public static File[] getPhotoFolder() {
        return new File[0];
    }

    /**
     * Mounting is not available by default; any call fails.
     */
    public static void mountDrive(String path, LocalServerInfo serverInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static String getDriveNameFromPhysicalPath(String path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Routed through NativeHelper so the sleep handler registration matches the rest of the native
     * calls.
     */
    public static void handleNativeStartup() {
        NativeHelper.registerSleepHandler();
    }
    
    /**
     * Deletes the temp cache folders recorded by getTempDirUnderRoot.
     */
    public static void handleNativeShutdown() {
        NativeHelper.cleanupTempDirs();
    }

    public static void unmountDrive(String path) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Starts the command, drains both output streams while it runs, blocks until it exits, and
     * returns standard output only when asked and the exit code is 0.
     */
    public static String runCommand(String[] cmd, boolean getOutput) throws IOException {           
        Process p = null;

        p = Runtime.getRuntime().exec(cmd);
        // The readers are started before waitFor because a child that fills its output pipe would
        // block forever if nobody read it, and waitFor would never return.
        FullStreamReader errorReader = new FullStreamReader(p.getErrorStream());
        FullStreamReader outputReader = new FullStreamReader(p.getInputStream());
        errorReader.start();
        outputReader.start();

        try {
            p.waitFor();
        } catch(InterruptedException ex) {
            LogFactory.getLog(OSSpecificHelper.class).error("Error waiting for process", ex);
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for command " + Arrays.toString(cmd), ex);
        }

        if(p.exitValue() != 0) {
            // The exception message includes what was read from the process's standard output.
            throw new IOException("Command " + Arrays.toString(cmd) + " exited with non-zero value: " + p.exitValue() + "\nReason for exit: " + outputReader.getStreamContents());
        } else if(getOutput) {
            return outputReader.getStreamContents();
        } else {
            return null;
        }
    }
    
    /**
     * Runs the command and discards its output; a non-zero exit still throws.
     */
    public static void runCommand(String[] cmd) throws IOException {
        runCommand(cmd, false);
    }
    
    /**
     * Returns right after launch: streams are drained on background threads, stdin is closed so
     * the child sees end of input, and the exit code is never checked.
     */
    public static void runCommandWithoutWait(String[] cmd) throws IOException {   
        Process p = Runtime.getRuntime().exec(cmd);
        new FullStreamReader(p.getErrorStream()).start();
        new FullStreamReader(p.getInputStream()).start();
        p.getOutputStream().close();
    }

    public static void restartApplication() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * No upgrade steps are needed by default.
     */
    public static void upgradeOps(File tempDir) {}

    public static void setRunOnStartup(boolean run) {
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
    
    /**
     * Passes a NullCallback so the balloon still has a handler when clicked.
     */
    public static void notify(String title, String message) {
        notify(title, message, new NullCallback());
    }

    /**
     * The balloon is built on the UI thread through ZumoUI.asyncExec, attached to the tray and
     * recorded with a 10 second expiry; both a click and default selection run the callback.
     */
    public static void notify(final String title, final String message, final NotificationCallback callback) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                ToolTip tip = new ToolTip(ZumoUI.getInstance().getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
                tip.setText(title);
                tip.setMessage(message);
                tip.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent arg0) {
                        widgetSelected(arg0);
                    }

                    public void widgetSelected(SelectionEvent arg0) {
                        callback.run();
                    }
                });
                ZumoUI.getInstance().getTray().setToolTip(tip);
                // Example: a balloon shown at time t expires at t+10000; since the cleanup task
                // runs on a 10*1000 ms period, it may stay up until nearly t+20000.
                notifyMap.put(tip, System.currentTimeMillis() + 10000);
                tip.setVisible(true);
            }
        });
        
        // The expiry task is shared by all notifications and stays registered after they are gone.
        if(notifyRunnable == -1) {
            notifyRunnable = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Holding notifyMap's lock keeps notify from adding entries mid-pass, and
                    // iterating a copy of the keys lets the loop remove entries safely.
                    synchronized(notifyMap) {
                        for(ToolTip tip : new HashSet<ToolTip>(notifyMap.keySet())) {
                            if(notifyMap.get(tip) < System.currentTimeMillis()) {
                                if(!tip.isDisposed()) tip.dispose();
                                notifyMap.remove(tip);
                            }
                        }
                    }
                }
            }, 10*1000, true);
        }
    }

    public static void revealFile(RemoteFile file) {
        throw new UnsupportedOperationException();
    }

    public static void revealFile(String path) {
        throw new UnsupportedOperationException();
    }
    
    public static void hideFile(String path) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Uses java.io.File.isHidden, which depends on the host's own idea of a hidden file.
     */
    public static boolean isHiddenFile(String path) {
        File file = new File(path);
        return file.isHidden();
    }
    
    public static void setSystemAttribute(String path) {        
        //Default behavior is do nothing
    }
    
    public static boolean isSystemFile(String path) {
        //Default case is always FALSE
        return false;
    }
    
    /**
     * An empty string marks the default, unspecified platform.
     */
    public static String currentPlatform() {
        return "";
    }

    public static long getDiskSpace(String path) {
        throw new UnsupportedOperationException();
    }
    
    public static long getTotalDiskSpace(String path) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * -1 means no process ID is available by default.
     */
    public static int getProcessID() {
        return -1;
    }
    
    public static boolean isProcessRunning(int elradorProcessID, String iconPath) {
        return false;
    }
    
    /**
     * Reports success, as there is nothing to release by default.
     */
    public static boolean releaseUnusedFiles() {        
        return true;
    }
    
    public static void reportExternalChanges(RemoteFile file, Constants.ExternalFsAction action) {        
    }
    
    /**
     * 0 stands for an unknown creation time.
     */
    public static long getCreationTime(File localFile) {
        return 0;
    }

    public static void copyFiles(File src, File dst) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public static void installSilently() {
        //default do nothing
    }

    public static void installUpdate(String installerPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Allows auto-update for any version by default.
     */
    public static boolean canAutoUpdate(float updateVer) {
        return true;
    }
    
    public static boolean fileExists(File f) {
        return f.exists();
    }
    
    public static List<File> getLocalRoots() {
        throw new UnsupportedOperationException();
    }
    
    public static List<File> getAllRoots() {
        throw new UnsupportedOperationException();
    }

    /**
     * No largest root is known by default, so callers must handle null.
     */
    public static File getLargestLocalRoot() {
        return null;
    }
    
    public static boolean isRemovableDrive(File f) {
        return false;
    }

    public static List<File> getSpecialFolders() {
        throw new UnsupportedOperationException();
    }
    
    public static String getFolderIconPath(File folder) {
        throw new UnsupportedOperationException();
    }
    
    public static Map<File, Boolean> getProtectedFolders() {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks run in order: anything under the user cache dir is protected; an exact key match is
     * protected whatever its value; otherwise the nearest ancestor in the map decides with its
     * Boolean. Example: with {/home -> false, / -> true}, /home/a/docs stops at /home and returns
     * false, while /home itself returns true.
     */
    public static boolean isProtectedFolder(File fld) {
        Map<File, Boolean> protectedFolders = NativeHelper.getProtectedFolders();
        if(FileUtility.isChild(CacheSettings.getUserCacheDir(), fld)) return true;
        if(protectedFolders.containsKey(fld)) return true;
        File parent = fld.getParentFile();
        while(parent != null) {
            if(protectedFolders.containsKey(parent)) return protectedFolders.get(parent);
            parent = parent.getParentFile();
        }
        return false;
    }    
    
    /**
     * The user's home folder is the only default scan root; the set is empty if user.home is not
     * set.
     */
    public static Set<File> getMediaScanRoots() {
        Set<File> result = new HashSet<File>();
        String rootLocation = System.getProperty("user.home");
        if(rootLocation != null) result.add(new File(rootLocation));
        return result;
    }

    public static boolean symlinkSupported(String path) {
        throw new UnsupportedOperationException();
    }
    
    public static void createSymlink(String srcPath, String tgtPath) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public static void updateSymlink(String srcPath, String tgtPath) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public static void deleteSymlink(String tgtPath) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public static boolean isSymlink(String path) {
        throw new UnsupportedOperationException();
    }
    
    public static String resolveSymlink(String path) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public static Point getNotificationStartingCorner(Display display) {
        throw new UnsupportedOperationException();
    }
    
    public static boolean getNotificationStacksIncreasing() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * No drives are listed by default.
     */
    public static String[] getAvailableDrives() {
        return new String[0];
    }
    
    /**
     * iTunes is treated as not installed by default.
     */
    public static boolean isITunesInstalled() {
        return false;
    }
    
    public static void openITunes() {
        throw new UnsupportedOperationException();
    }
    
    public static List<RemoteFile> importFilesIntoITunes(ImportHelper helper, List<RemoteFile> files, ImportProgressDispatcher dispatcher) {
        throw new UnsupportedOperationException();
    }
    
    public static boolean isITunesOpen() {
        return false;
    }

    public static GenericContants.ITunesCopySettings detectITunesCopyFlag(File localFile) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public static void registerSleepHandler() {
        //Default do nothing
    }
    public static void deregisterSleepHandler() {
        //Default do nothing
    }
    
    /**
     * Uses the generic tray implementation.
     */
    public static OSTray createOSTray(ZumoUI ui) {
        return new OSTray(ui);
    }
    
    public static void setProxy(DefaultHttpClient httpClient, String host, int port) {
        //Default case do nothing
    }
    
    /**
     * Reads the JVM's os.version property, which may be null.
     */
    public static String getOSVersion() {
        return System.getProperty("os.version");
    }
    
    /**
     * No local config dir is defined by default; callers must handle null.
     */
    public static String getLocalConfigDir() {
        return null;
    }

    public static String launcherNameWithExt() {
        return null;
    }
    
    /**
     * Returns null once the application is shutting down; otherwise it creates a hidden cache
     * folder at the path's root and falls back to one under the config directory when the root
     * copy is not writable. The mkdir result is not checked, but a folder that failed to be
     * created also fails canWrite and takes the fallback. The choice is cached per root, so on a
     * read-only volume every later call reuses the config-dir folder without checking again.
     */
    public static File getTempDirUnderRoot(File path) {
        //Death knell, return nothing if shutting down
        if(Application.getInstance().isShuttingDown()) return null;
        
        //Normal operation
        File root = FileUtility.getRoot(path);
        File tempDir = cachedTempDirs.get(root);
        if(tempDir == null) {
            tempDir = new File(root, tempCacheDirName);
            if(!tempDir.exists()) {
                tempDir.mkdir();
                NativeHelper.hideFile(tempDir.getAbsolutePath());
            }
            
            if(!tempDir.canWrite()) {
                tempDir = new File(AppSettings.getConfigDirectory(), tempCacheDirName);
                if(!tempDir.exists()) tempDir.mkdir();
            }
            cachedTempDirs.put(root, tempDir);
        }
        
        return tempDir;
    }
    
    /**
     * Deletes the file outright with java.io.File.delete and returns its result.
     */
    public static boolean recycle(File f) {
        return f.delete();
    }
    
    public static void cleanupTempDirs() {
        // Iterating a synchronized map's view needs a manual lock on the map itself.
        synchronized(cachedTempDirs) {
            for(File tempDir: cachedTempDirs.values()) {
                try {
                    FileUtility.delete(tempDir);
                } catch(Exception exc) {}
            }
        }
    }
    
    /**
     * Passes false as the third argument to the native shortcut call.
     */
    public static boolean createWatchedShortcut(RemoteFile sourceFile, String shortcutName) {
        return NativeHelper.createWatchedShortcut(sourceFile, shortcutName, false);
    }
    
    public static synchronized boolean addFolderUnique(String folderName, long refNum) {
        boolean result = true;
        // A name already recorded returns true without calling NativeHelper, even if a different
        // refNum is passed.
        if(!uniqueWatchedPaths.contains(folderName)) {
            result = NativeHelper.addFolder(folderName, refNum);
            // The path is recorded only when the native add succeeds, so a failed add is tried
            // again later.
            if(result) uniqueWatchedPaths.add(folderName);
        }
        return result;
    }
    
    /**
     * The record is dropped whatever the native result, so a later addFolderUnique for the same
     * name calls NativeHelper.addFolder again.
     */
    public static synchronized boolean removeFolderUnique(String folderName, long refNum) {
        boolean result = NativeHelper.removeFolder(folderName, refNum);
        uniqueWatchedPaths.remove(folderName);
        return result;
    }
    
    public static void addToShellCache(String path) {
        //Default do nothing
    }
    
    /**
     * Reports success, as there is nothing to reinstall by default.
     */
    public static boolean reinstallFileSystem() {
        return true;
    }
    
    public static boolean isDriveMounted() {
        return true;
    }
    
    /**
     * Icons are looked up with the png extension by default.
     */
    public static String getIconExtension() {
        return "png";
    }
    
    /**
     * No extra tree indentation gap by default.
     */
    public static int getSWTTreeGapDepth(Tree tree, int depth) {
        return 0;
    }
    
    public static int getSWTCheckboxColumnWidth() {
        return 0;
    }
    
    /**
     * Delegates to ZumoUI.forceActive for the given shell.
     */
    public static void forceShellActive(Shell s) {
        ZumoUI.forceActive(s);
    }
}
