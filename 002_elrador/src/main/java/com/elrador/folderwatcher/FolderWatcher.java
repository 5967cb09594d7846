package com.elrador.folderwatcher;

import com.elrador.app.Application;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Entry point of folder watcher. Different cases of folder watching are handled
 * by the cloud watcher (linked cloud folders) and the local server watcher
 * (local server folders).
 */
public class FolderWatcher implements StartupComponent, ShutdownComponent {

  protected static I18n i18n = I18nFactory.getI18n(FolderWatcher.class,
    "com.elrador.i18n.Messages");

  private static FolderWatcher watcher;

  /**
   * Native watch ids are split into two ranges by this offset, 1024^3 = 1073741824. Cloud watch
   * ids are used as they are and must stay below it. Local server ids are shifted above it, so
   * local server id 5 becomes native id 1073741829.
   */
  private static long LSFW_OFFSET = (long) Math.pow(1024, 3);

  public static FolderWatcher getWatcher() {
    // Creates the single instance on first call, which also creates the cloud and local server
    // watchers.
    if (watcher == null) {
      watcher = new FolderWatcher();
    }
    return watcher;
  }

  protected final BlockingQueue<WatcherEventInfo> events = new LinkedBlockingQueue<WatcherEventInfo>();
  protected final BlockingQueue<WatchedFolderInfo> foldersToRemove = new LinkedBlockingQueue<WatchedFolderInfo>();
  protected boolean isRunning;
  protected Thread listenerThread;
  protected Thread removalThread;
  protected long runnableId = -1;

  protected static Log log = LogFactory
    .getLog("com.elrador.folderwatcher.FolderWatcher");

  private FolderWatcher() {
    // init the watchers
    CloudFolderWatcher.getWatcher();
    LSFolderWatcher.getWatcher();
    // The threads are only created here. startup() starts them.
    listenerThread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        // The flag is read only after take() returns. An interrupt is logged, and the loop goes on
        // while isRunning is still true.
        while (isRunning) {
          try {
            WatcherEventInfo event = events.take();
            handleEvent(event);
          } catch (InterruptedException ex) {
            log.info("taking events is interrupted", ex);
          } catch (Exception ex) {
            log.error("Error while processing events ", ex);
          }
        }
      }
    }, "FolderWatcher Listener");
    // Daemon threads, so these loops never keep the JVM alive on their own.
    listenerThread.setDaemon(true);
    removalThread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        while (isRunning) {
          try {
            WatchedFolderInfo info = foldersToRemove.take();
            removeFolder(info, false);
          } catch (InterruptedException ex) {
            log.info("taking events is interrupted", ex);
          } catch (Exception ex) {
            log.error("Exception while removing folder ", ex);
          }
        }
      }
    }, "FolderWatcher Remover");
    removalThread.setDaemon(true);
  }

  @Override
  public void startup() throws ComponentException {
    if (isRunning) {
      return;
    }
    // Without authentication startup returns silently and isRunning stays false, so a later call
    // can try again.
    if (!Authentication.getInstance().isAuthenticated()) {
      return;
    }
    // A failed native init is only logged. Startup still goes on with the cloud and local server
    // watchers.
    if (!NativeHelper.initNativeWatcher()) {
      log.error("Could not initialize native folder watcher");
    } else {
      log.info("Initialized native watcher");
    }

    // The flag has to be set before the threads start, or both loops would see false and exit at
    // once. Pending removals below run synchronously on this thread before either thread is
    // started.
    isRunning = true;
    // handle all pending transactions & operations
    finishPendingTransactions();
    removePendingWatches();
    removePendingExclusions();
    // init checking thread if watch is available
    FolderWatcherAvailabilityChecker.getInstance().startUp();
    // start watching cloud folders
    if (AppSettings.isFolderLinkingEnabled()) {
      CloudFolderWatcher.getWatcher().startup();
    }
    // continue watching local server folders
    if (AppSettings.getLocalServerEnabled()) {
      LSFolderWatcher.getWatcher().startup();
    }
    // start listening events
    listenerThread.start();
    removalThread.start();
  }

  @Override
  public void shutdown() {
    if (!isRunning) {
      return;
    }
    try {
      isRunning = false;
      CloudFolderWatcher.getWatcher().stop();
      LSFolderWatcher.getWatcher().stop();
      FolderWatcherAvailabilityChecker.getInstance().stop();
      // Each join waits at most one millisecond, so shutdown does not wait for the loops to finish
      // their current item.
      listenerThread.join(1);
      removalThread.join(1);
      NativeHelper.shutdownWatcher();
      log.info("Shutdown native watcher");
    } catch (Exception e) {
      log.error("Cannot shutdown folder watcher properly. ", e);
    }
  }

  private void finishPendingTransactions() {
    TransactionalOperation.performStartupOps(
      WatchAvailabilityOperation.class,
      TransactionalOperation.Action.WATCH_AVAILABLITY,
      "On re-running transaction during startup for watch availability");
  }

  private void removePendingWatches() {
    for (WatchedFolderInfo wfi : WatchedFolderInfo.getFoldersPendingCancel()) {
      removeFolder(wfi, false);
    }
  }

  private void removePendingExclusions() {
    CloudFolderWatcher.getWatcher().removePendingExclusions();
  }

  public void refreshAll() {
    CloudFolderWatcher.getWatcher().refreshAll();
  }

  public static boolean canAddFolderNoThrow(File path) {
    return canAddFolderNoThrow(path, true);
  }

  public static boolean canAddFolderNoThrow(File path, boolean isCloud) {
    try {
      canAddFolder(path, isCloud);
    } catch (FolderWatcherException e) {
      log.warn("cannot watch folder " + path + ":" + e.getMessage());
      return false;
    }
    return true;
  }

  public static void canAddFolder(File path, boolean isCloud)
      throws FolderWatcherException {
    // must be an exists folder
    if (!path.exists() || !path.isDirectory()) {
      log.error("only directories can be added");
      throw new FolderWatcherException(i18n.tr(
        "Please make sure {0} is a valid directory and it exists.",
        path.getName()));
    }
    // must not be symlink
    if (NativeHelper.isSymlink(path.getAbsolutePath())) {
      throw new FolderWatcherException(i18n.tr(
        "{0} is a symlink and cannot be linked to {1}.", path.getName(),
        GeneralConfig.getBrandName()));
    }
    // must not be remote folder.
    if (isCloud && !isLocal(path)) {
      throw new FolderWatcherException(i18n.tr(
        "{0} cannot be linked to {1}.  It may exist on a network drive.",
        path.getName(), GeneralConfig.getBrandName()));
    }
    if (isCloud) {
      CloudFolderWatcher.validateFolder(path);
    } else {
      LSFolderWatcher.validateFolder(path);
    }
  }

  /**
   * Add a folder into watch list
   * 
   * @param dir
   * @param isCloud set true if you want to add a folder to cloud watch list;
   *          false if you want to add a folder to local server watch list.
   * @return if it is succesfully watched
   */
  public boolean addFolder(File dir, boolean isCloud) {
    synchronized (this) {
      // The path is cleaned and stripped of a trailing "/" before being stored, so the same folder
      // gives the same path either way.
      String path = FileUtility.getCleanPath(dir.getAbsolutePath());
      if (StringUtils.endsWith(path, "/")) {
        path = StringUtils.removeEnd(path, "/");
      }
      // path must be directory
      if (!dir.exists() || !dir.isDirectory()) {
        log.error("only directories can be added");
        return false;
      }

      if (isCloud) {
        log.info("Linking folder at path: " + path);
        WatchedFolderInfo info;
        try {
          info = CloudFolderWatcher.getWatcher().addCloudWatch(path);
          // A null result counts as success. It returns without a native watch, FOLDER_LINKED or a
          // forced upload.
          if (info == null) {
            return true;
          }
          if (!safeAddNativeWatch(info)) {
            return false;
          }
        } catch (FolderWatcherException e) {
          log.error("Error adding cloud watch folder", e);
          return false;
        }
      } else {
        log.info("adding local server folder at path: " + path);
        LocalServerWatchInfo info = LSFolderWatcher.getWatcher()
          .addLocalServerWatch(path);
        // watch local files for local server watch
        if (isLocal(dir) && !safeAddNativeWatch(info)) {
          return false;
        }
      }
      Application.getInstance().dispatchEvent(Application.Event.FOLDER_LINKED);
      SyncManager.getInstance().forceUpload();
      return true;
    }
  }

  public static boolean isLocal(String path) {
    return isLocal(new File(path));
  }

  public static boolean isLocal(File file) {
    return NativeHelper.getLocalRoots().contains(FileUtility.getRoot(file));
  }

  // add local server watch info
  protected boolean safeAddNativeWatch(LocalServerWatchInfo info) {
    if (info == null) {
      return false;
    }
    // local server watch ids are shifted by LSFW_OFFSET
    return safeAddNativeWatch(info.getCachePath(),
      transformToWatcherEventInfoId(info.getId()));
  }

  // add cloud watch info
  protected boolean safeAddNativeWatch(WatchedFolderInfo info) {
    // The shortcut is created only after the native watch has been added.
    if (safeAddNativeWatch(info.getCachePath(), info.getId())) {
      NativeHelper
        .createWatchedShortcut(RemoteFile.getById(info.getFolderId()),
          info.getCachePath(), true);
      return true;
    }
    return false;
  }

  protected boolean safeAddNativeWatch(String path, long wid) {
    // Folders that are not on a local root are never given a native watch.
    if (!isLocal(path)) {
      return false;
    }
    if (!NativeHelper.addFolderUnique(path, wid)) {
      log.error("Could not watch folder " + path);
      return false;
    }
    // Refresh right after adding, so the native side picks up the folder's current state.
    NativeHelper.refreshFile(path);
    return true;
  }

  public boolean addExclusion(File watchedPath, File exclusion) {
    return CloudFolderWatcher.getWatcher().addExclusion(watchedPath, exclusion);
  }

  public boolean removeExclusion(File watchedPath, File exclusion) {
    return CloudFolderWatcher.getWatcher().removeExclusion(watchedPath,
      exclusion);
  }

  public boolean removeFolder(File path) {
    log.info("Unwatching folder: " + path);
    // The cloud lookup comes first. The local server lookup is used only when no cloud file is
    // found.
    RemoteFile rf = RemoteFile.getFileUnderWatch(path, false);
    if (rf == null) {
      rf = RemoteFile.getFileUnderLocalServerWatch(path);
    }
    return removeFolder(rf, path, false);
  }

  public void unWatchFolders(RemoteFile file) {
    // if file unit is now the filesystem sibling,
    // get the sibling first
    if (NativeHelper.isWatchedLnk(file)) {
      file.setIsDeleted(true);
      file.save();
      file = NativeHelper.getWatchedSibling(file);
    }

    if (file == null || !file.isLinkedNode()) {
      return;
    }

    log.info("unWatching all under " + file);

    // not the watched folder itself: queue every watched folder for removal
    if (!file.isActualWatchedFolder()) {
      // Every watched folder is queued, not only those under this file.
      for (WatchedFolderInfo info : WatchedFolderInfo.getAllWFIs()) {
        addToUnwatchQueue(info);
      }
    } else {
      unWatchFolder(file);
    }
    Application.getInstance()
      .dispatchEvent(Application.Event.FOLDER_UNLINKED);
  }

  public boolean removeFolder(RemoteFile rf) {
    return removeFolder(rf, null, false);
  }

  public boolean removeFolder(RemoteFile rf, File path, boolean keepFiles) {
    WatchedFolderInfo cloudW = null;
    if (rf != null) {
      cloudW = WatchedFolderInfo.getByFolderId(rf.getId());
    }
    // Fall back to the cache path when there is no file or no match by id. The same applies to the
    // local server lookup below.
    if (cloudW == null && path != null) {
      cloudW = WatchedFolderInfo.getByCachePath(path.getAbsolutePath());
    }

    LocalServerWatchInfo localW = null;
    if (rf != null) {
      localW = LocalServerWatchInfo.getByLSFId(rf.getLocalServerFileId());
    }
    if (localW == null && path != null) {
      localW = LocalServerWatchInfo.getByCachePath(path.getAbsolutePath());
    }

    return removeFolderCore(rf, cloudW, localW, keepFiles);
  }

  protected void unWatchFolder(RemoteFile rf) {
    // if file unit is now the filesystem sibling,
    // get the sibling first
    RemoteFile file = rf;
    if (NativeHelper.isWatchedLnk(rf)) {
      rf.setIsDeleted(true);
      rf.save();
      file = NativeHelper.getWatchedSibling(rf);
    }
    WatchedFolderInfo cloudW = WatchedFolderInfo.getByFolderId(file.getId());
    addToUnwatchQueue(cloudW);
  }

  protected void addToUnwatchQueue(WatchedFolderInfo info) {
    if (info != null) {
      // cancel the watcher if in progress
      CloudFolderWatcher.getWatcher().prepareForCancel(info);
      try {
        foldersToRemove.put(info);
      } catch (InterruptedException e) {
        log.error("error with putting folders to remove", e);
      }
    }
  }

  /**
   * A null info counts as a successful removal.
   */
  private boolean removeFolder(WatchedFolderInfo info, boolean keepFiles) {
    if (info != null) {
      return removeFolderCore(RemoteFile.getById(info.getFolderId()), info,
        null, keepFiles);
    }
    return true;
  }

  private boolean removeFolderCore(RemoteFile rf, WatchedFolderInfo cloudW,
      LocalServerWatchInfo localW, boolean keepFiles) {
    // Uses the same lock as addFolder and switchWatchState, so links, unlinks and state switches
    // never overlap.
    synchronized (this) {

      // prepare stop relative information, ie. runnable
      CloudFolderWatcher.getWatcher().prepareForCancel(cloudW);
      LSFolderWatcher.getWatcher().prepareForCancel(localW);

      // make sure both cloud and local server watcher remove folders
      // succesfully
      boolean success = CloudFolderWatcher.getWatcher().removeFolder(rf,
        cloudW, keepFiles)
          && LSFolderWatcher.getWatcher().removeFolder(rf, localW, keepFiles);
      if (success) {
        Application.getInstance().dispatchEvent(
          Application.Event.FOLDER_UNLINKED);
      }
      return success;
    }
  }

  /**
   * Switch the watch state on both the cloud and the local server watcher.
   */
  public boolean switchWatchState(RemoteFile rf, long watchState) {
    synchronized (this) {
      // As in removeFolderCore, the local server switch is skipped when the cloud switch returns
      // false.
      return CloudFolderWatcher.getWatcher().switchWatchState(rf, watchState)
          && LSFolderWatcher.getWatcher().switchWatchState(rf, watchState);
    }
  }

  public static void ForceScan(long wid) {
    // hand the failure to the watcher owning this watch id
    if (isCloudWatch(wid)) {
      CloudFolderWatcher.getWatcher().onWatcherFail(wid);
    } else {
      LSFolderWatcher.getWatcher().onWatcherFail(wid);
    }
  }

  /**
   * JNI function to notify changes from folder watcher
   * 
   * @param ev native event code
   * @param wid watch id
   * @param path changed path
   * @param optExtra optional extra path
   */
  public static void FWCallback(int ev, long wid, String path, String optExtra) {
    // An event with a null or empty path is dropped and only logged.
    if (StringUtils.isEmpty(path)) {
      log.error("Sanity check for empty path failed. ");
      return;
    }
    // only process for non-empty path
    WatcherEventInfo info = new WatcherEventInfo(ev, wid, path, optExtra);
    getWatcher().addToEventQueue(info);
  }

  public void addToEventQueue(WatcherEventInfo info) {
    try {
      events.put(info);
    } catch (InterruptedException e) {
      log.info("error putting watched info into queue", e);
    }
  }

  protected static boolean isGlobalExclusion(File path) {
    // Anything under the user cache directory counts as a global exclusion.
    return FileUtility.isChild(CacheSettings.getUserCacheDir(), path);
  }

  /**
   * For a given watcher id, we need to assert if it is a cloud watch or local
   * server watch
   */
  private static boolean isCloudWatch(long wid) {
    // Any id at or above the offset counts as a local server watch, so a cloud watch id must never
    // reach 1073741824.
    return wid < LSFW_OFFSET;
  }

  /**
   * Handle fw event based on watcher id info
   */
  private void handleEvent(WatcherEventInfo event) {
    if (isCloudWatch(event.getWId())) {
      CloudFolderWatcher.getWatcher().handleEvent(event);
    } else {
      // reset wid to local server watcher range
      event.setWId(transformToLocalServerWatchInfoId(event.getWId()));
      LSFolderWatcher.getWatcher().handleEvent(event);
    }
  }

  /**
   * Convert a native watch id back to a local server watch info id by
   * subtracting the offset
   */
  static long transformToLocalServerWatchInfoId(long id) {
    return id - LSFW_OFFSET;
  }

  /**
   * For local server watch info id, we need to add a number in order to
   * distinguish from cloud files
   */
  static long transformToWatcherEventInfoId(long id) {
    return id + LSFW_OFFSET;
  }

}
