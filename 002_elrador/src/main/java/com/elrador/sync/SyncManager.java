package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.cache.FileCategory;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncTask.TaskType;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.StatusConsolePage;
import com.elrador.util.APINotification;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * SyncManager orchestrates synchronization between this client and the
 * server.  A large part of SyncManager is devoted to orchestrating file IO
 * between the disk and the cloud.  If you change the state of any file, you
 * must call one of the forceX methods of this class to ensure that the
 * modified changes are handled.
 * <p>
 * A number of tasks are scheduled via scheduleTask(..) and spawned by this class
 * to handle IO between the disk and the cloud.  The tasks provide a rough layout
 * between synchronization between the disk and cloud, from uploading and
 * downloading files, to separating out file cleanup.  See each task for a
 * description of what it does.
 */
public class SyncManager extends ProgressDispatcher implements Runnable, StartupComponent,
      ShutdownComponent, ProgressListener, EventListener {

   protected static I18n i18n = I18nFactory.getI18n(SyncManager.class,
            "com.elrador.i18n.Messages");

   protected static final int BATCH_SIZE = 300;

   /**
    * Number of worker threads.
    */
   protected static final int NUM_WORKERS = 3;

   /**
    * Delays in milliseconds
    */
   public static final int MIN_UPLOAD_DELAY = 1000;
   public static final int MID_UPLOAD_DELAY = 4000;
   public static final int MAX_UPLOAD_DELAY = 7500;
   public static final int DOWNLOAD_DELAY = 2500;
   public static final int SLEEP_DELAY = 60000;
   public static final int PUSH_SYNC_LONG_WAIT = 60000;
   public static final int SYNC_LONG_WAIT = 10000;
   public static final int SYNC_SHORT_WAIT = 1000;

   public static final int PREFETCH_BYTES = 512000;

   /**
    * The time of the last upload request.
    */
   private long lastUploadRequest;

   /**
    * Set when a sync has been requested; cleared by resetRequestedSync.
    */
   private boolean requestedSync;

   /**
    * The time before which each task type is not run.
    */
   private Map<SyncTask.TaskType, Long> taskDelay;
   private Map<SyncTask.TaskType, SyncTask> tasks;

   /**
    * While the tasks are executing, the types of executing task gets added here
    * to avoid scheduling duplicates.
    */
   private Set<SyncTask.TaskType> submittedTaskTypes;

   private boolean isRunning;
   private int pauseTransfer;
   private int pauseSync;
   private Thread syncThread;
   private ExecutorService exec;

   /**
    * The set of files that have been canceled
    */
   private Set<RemoteFile> canceledFiles;

   /**
    * The logger of this class.
    */
   private static Log log = LogFactory.getLog(SyncManager.class);

   /**
    * The thread that aborts active requests when transfers are paused
    */
   private Thread abortThread;

   /**
    * The number of active uploads and downloads
    */
   private int numUploaders;
   private int numDownloaders;

   /**
    * The future that sets the sleep state when we are not doing transfers
    */
   private Future<?> allowSleepFuture;

   /**
    * The priority list of the SyncTasks used for progress reporting
    */
   private List<TaskType> priorityList;

   /**
    * The last activity we had. If this flag was set we need to reset status console
    */
   private boolean lastActivity;

   /**
    * The time of last progress update. Used to optimize progress updates.
    */
   private long lastProgressUpdate;

   /**
    * The only exclusive task that can run right now
    */
   private TaskType exclusiveTask;

   private static SyncManager instance;

   public static synchronized SyncManager getInstance() {
      if (instance == null) {
         instance = new SyncManager();
      }
      return instance;
   }

   /**
    * Private constructor for the singleton SyncManager. This should only be invoked by the getInstance
    * method.
    */
   private SyncManager() {
      // The instance is assigned before any task or listener is created. Code reached from this
      // constructor that calls getInstance therefore gets this object instead of building a second
      // one while instance is still null.
      instance = this;
      pauseTransfer = 0;
      pauseSync = 0;
      numUploaders = 0;
      numDownloaders = 0;
      lastProgressUpdate = 0;
      canceledFiles = Collections.synchronizedSet(new HashSet<RemoteFile>());
      taskDelay = Collections.synchronizedMap(new EnumMap<TaskType, Long>(TaskType.class));
      tasks = Collections.synchronizedMap(new EnumMap<TaskType, SyncTask>(TaskType.class));
      submittedTaskTypes = Collections.synchronizedSet(new HashSet<TaskType>());
      lastActivity = false;
      priorityList = Collections.synchronizedList(new ArrayList<TaskType>());

      // Instantiate API notifications in case there are any.
      APINotification.getInstance();

      // addTask schedules every task with a zero delay, so all of them are due on the first pass
      // of run.
      addTask(new SyncUploadTask());
      addTask(new SyncDownloadTask());

      if (!AppSettings.isVirgaApp()) {
         addTask(new SyncMetadataTask());
         addTask(new SyncDownloadChunkTask());
         addTask(new SyncUploadShareTask());
         addTask(new SyncDeflateTask());
      } else {
         addTask(new SyncAutoUpdateTask());
      }
      addTask(new SyncSingleMetadataTask());
      addTask(new SyncUploadPlaylistsTask());

      // Until resetExclusiveTask is called, only SYNC_METADATA can claim exclusivity.
      exclusiveTask = TaskType.SYNC_METADATA;
      abortThread = null;
      lastUploadRequest = System.currentTimeMillis();
      requestedSync = true;

      // The manager starts in the state that allows sleep. Sleep is blocked only once
      // reportActivity sees active transfers.
      NativeHelper.setSleep(SyncManager.class.getSimpleName(), false);

      Application.getInstance().addEventListener(this);

      // The workers are daemon threads at minimum priority, so they never keep the JVM alive and
      // yield to other threads.
      exec = Executors.newFixedThreadPool(NUM_WORKERS,
            new ThreadFactory() {

               public Thread newThread(Runnable runnable) {
                  Thread thread = new Thread(runnable, "SyncTask Worker");
                  thread.setDaemon(true);
                  thread.setPriority(Thread.MIN_PRIORITY);
                  return thread;
               }
            });
   }

   public long getUploadTotal() {
      SyncUploadTask task = (SyncUploadTask) getTask(TaskType.UPLOAD);
      return task.getTotal();
   }
   /**
    * Schedules a metadata sync with the long delay.
    */
   public void periodicForceSync() {
      forceSync(true);
   }

   public void forceSync() {
      forceSync(false);
   }

   public void forceShareUpload() {
      scheduleTask(TaskType.UPLOAD_SHARE, 0);
   }

   public void forceDeflate() {
      scheduleTask(TaskType.DEFLATE, 0);
   }

   /**
    * Schedules SyncDownloadTask to run as soon as possible.
    */
   public void forceDownload() {
      forceDownload(false);
   }

   public void forceDownload(boolean delayTime) {
      scheduleTask(TaskType.DOWNLOAD, delayTime ? DOWNLOAD_DELAY : 0);
   }

   /**
    * Forces SyncUploadTask to run as soon as possible.
    */
   public void forceUpload() {
      forceUpload(false);
   }

   public void forceUpload(boolean delayTime) {
      // The request time is recorded even if the task is already executing and the schedule below
      // is dropped.
      lastUploadRequest = System.currentTimeMillis();
      // Either 1000 ms or 7500 ms. MID_UPLOAD_DELAY is not chosen here.
      int delay = delayTime ? MAX_UPLOAD_DELAY : MIN_UPLOAD_DELAY;
      scheduleTask(TaskType.UPLOAD, delay);
   }

   /**
    * Force the SyncChunkDownloadTask to update the disk chunk cache.
    */
   public void forceDownloadChunks() {
      scheduleTask(TaskType.DOWNLOAD_CHUNK, 0);
   }

   /**
    * Requests a sync and schedules the metadata sync task.
    * @param periodicSync whether to use the long delay instead of the short one
    */
   private void forceSync(boolean periodicSync) {
      // The flag is set before scheduling so that the metadata task sees the request when it runs.
      requestedSync = true;

      // A periodic sync waits 60 s while the push connection is up and 10 s otherwise. A
      // non-periodic sync waits 1 s.
      int longDelay = SYNC_LONG_WAIT;
      if (PushHandler.getHandler().isConnected()) {
         longDelay = PUSH_SYNC_LONG_WAIT;
      }

      int delay = !periodicSync ? SYNC_SHORT_WAIT : longDelay;
      scheduleTask(TaskType.SYNC_METADATA, delay);
   }

   public void forceLocalServerSync() {
      forceLocalServerSync(0);
   }

   public void forceLocalServerSync(int delayMs) {
      scheduleTask(TaskType.SYNC_LOCAL_SERVERS, delayMs);
   }

   public void addMetadataRequest(MetadataRequest request) {
      SyncSingleMetadataTask syncTask =
         (SyncSingleMetadataTask) getTask(TaskType.SYNC_SINGLE_METADATA);
      syncTask.addRequest(request);
      syncTask.schedule(true);
   }

   public void resetDownloads() {
      SyncDownloadTask task = (SyncDownloadTask) tasks.get(TaskType.DOWNLOAD);
      task.resetDownloads();
   }

   /**
    * Sets all files in the tree's priority to SyncPriority.INFLATE
    * @param file tree
    */
   public void inflateTree(RemoteFile file) {
      // Each file's new priority is saved before its icon is refreshed. The download is requested
      // after the whole tree has been marked.
      new RemoteTreeWalker() {

         @Override
         public void processFile(RemoteFile file) {
            file.setSyncPriority(SyncPriority.INFLATE.getPriority());
            log.debug("Marking file " + file + " for inflation");
            file.save();
            
            // update icons in file browser
            NativeHelper.refreshFile(file);
            NativeHelper.removeIcon(file);
         }
      }.walk(file, true, true);
      
      log.debug("Starting download after inflate request");
      forceDownload();
   }

   /**
    * Sets all files in the tree's priority to SyncPriority.ALWAYS_KEEP
    *
    * @param file
    *           tree
    */
   public void syncTree(RemoteFile file) {
      new RemoteTreeWalker() {

         @Override
         public void processFile(RemoteFile file) {
            file.setSyncPriority(SyncPriority.ALWAYS_KEEP.getPriority());
            log.debug("Marking file " + file + " for sync");
            file.save();

            // update icons in file browser
            NativeHelper.refreshFile(file);
            NativeHelper.removeIcon(file);
         }
      }.walk(file, true, true);
      
      log.debug("Starting download after sync request");
      forceDownload();
   }

   /**
    * Resets the sync priority of all files in the tree and schedules a deflate
    * @param file tree
    */
   public void desyncTree(RemoteFile file) {
      new RemoteTreeWalker() {

         @Override
         public void processFile(RemoteFile file) {
            file.resetSyncPriority(true);
            log.debug("Marking file " + file + " for inflation");
            file.save();

            // update icons in file browser
            NativeHelper.refreshFile(file);
            NativeHelper.removeIcon(file);
         }
      }.walk(file, true, true);
      // The deflate is requested only after every file in the tree has been reset and saved.
      forceDeflate();
   }

   /**
    * Cancels the stream for that particular file.
    */
   public void cancelNetworkIO(RemoteFile file) {
      StreamerManager.getInstance().cancelStreamer(file, null);

      Map methods = ServerAPI.getInstance().getActiveMethods();
      synchronized (methods) {
         for (Object f : methods.keySet()) {
            if (f.equals(file)) {
               ((HttpRequestBase) methods.get(file)).abort();
            }
         }
      }

      // The file stays marked, so shouldStopOperation returns true for it until resumeNetworkIO
      // removes it.
      canceledFiles.add(file);
   }

   /**
    * Aborts all active HTTP requests.
    */
   public void cancelAllNetworkIO() {
      Map methods = ServerAPI.getInstance().getActiveMethods();
      synchronized (methods) {
         for (Object meth : methods.values()) {
            ((HttpRequestBase) meth).abort();
         }
      }
   }

   /**
    * Gets the number of bytes left to upload
    */
   public long getUploadBytes() {
      DBServer db = DBServer.getInstance();

      // The current time is passed as the query parameter.
      CountData countData = db.read(
               CountData.class, SQL.GET_SIZE_TO_UPLOAD.prepared(),
               "Error getting upload count", System.currentTimeMillis());

      return countData.getCount();
   }

   /**
    * Returns whether we should stop I/O for a given file.
    * @return boolean flag. True cancels I/O, false continues
    */
   public boolean shouldStopOperation(RemoteFile file) {
      return canceledFiles.contains(file);
   }

   public void resumeAllNetworkIO() {
      forceUpload();
      forceDownload();
   }

   public void resumeNetworkIO(RemoteFile file) {
      canceledFiles.remove(file);
   }

   public void prefetchFile(RemoteFile file, long bytesNeeded) {
      SyncDownloadTask downloadTask = getDownloadTask();
      downloadTask.prefetchFile(file, bytesNeeded);
   }

   public void cancelPrefetchRequest(RemoteFile file) {
      SyncDownloadTask downloadTask = getDownloadTask();
      downloadTask.cancelPrefetchRequest(file);
   }

   /**
    * Returns if the transfer operations are paused or finished
    */
   public boolean isTransferPausedOrFinished() {
      return (pauseTransfer > 0 || Application.getInstance().isShuttingDown());
   }

   /**
    * Returns if the sync operations are paused or finished
    */
   public boolean isSyncPaused() {
      return (pauseSync > 0 || Application.getInstance().isShuttingDown());
   }

   /**
    * Pauses sync operations
    */
   public synchronized void setPauseSync(boolean pause) {
      // Pauses nest as a counter. The resume that brings the count to zero, or an extra resume,
      // triggers a sync. For example, two pauses followed by one resume leave sync paused.
      if (pause) {
         pauseSync++;
      } else {
         --pauseSync;
         if (pauseSync <= 0) {
            pauseSync = 0;
            getInstance().forceSync();
         }
      }
   }

   /**
    * Pauses transfer operations
    */
   public synchronized void setPauseTransfer(boolean pause) {
      // if asked to pause transfers, cancel all outstanding requests
      if (pause && pauseTransfer == 0) {
         // Aborting requests and touching the console happen on a separate thread, so this
         // synchronized method returns without waiting on them.
         SafeRunnable runnable = new SafeRunnable() {
            public void safeRun() {
               try {
                  log.info("Pausing all transfers");

                  Map<RemoteFile, HttpRequestBase> activeMethods =
                     ServerAPI.getInstance().getActiveMethods();
                  synchronized (activeMethods) {
                     for (HttpRequestBase meth : activeMethods.values()) {
                        meth.abort();
                     }
                     // The map is emptied after aborting so that the aborted requests are not
                     // aborted again by later cancels.
                     activeMethods.clear();
                  }

                  StatusConsolePage statusPage = (StatusConsolePage)
                     ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
                  statusPage.setCompleted();
               } finally {
                  // This is reset in finally so that a failure inside the abort still lets a later
                  // pause start a new abort thread.
                  abortThread = null;
               }
            }
         };

         /*
          * Only ever start up one thread to do the aborts. Once it finishes
          * it must reset abortThread to null so that another will be started.
          */
         if (abortThread == null) {
            abortThread = new Thread(runnable, "CancelUploads");
            abortThread.setDaemon(true);
            abortThread.start();
         }
      } else if (!pause && pauseTransfer > 0) {
         // This branch checks the count before it is updated below. It therefore runs on every
         // resume while any pause is outstanding.
         StatusConsolePage statusPage = (StatusConsolePage)
            ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
         statusPage.setCompleted();

         forceUpload();
         forceDownload();
         forceSync();
         log.info("Resuming transfers");
      }

      // Pauses are counted: n pause calls need n resume calls. Extra resumes clamp the count at
      // zero.
      if (pause) {
         pauseTransfer++;
      } else {
         --pauseTransfer;
         if (pauseTransfer < 0) {
            pauseTransfer = 0;
         }
      }
   }

   /**
    * Main loop of SyncManager that handles scheduling sync jobs
    */
   public void run() {
      isRunning = true;

      while (isRunning) {
         // EnumMap iterates in TaskType declaration order, so earlier types are considered first
         // on each pass.
         for (SyncTask.TaskType taskType : tasks.keySet()) {
            // When offline, the rest of the pass is abandoned and retried after the sleep below.
            if (ConnectionHandler.isOffline()) break;

            // if the task type is already running
            if (submittedTaskTypes.contains(taskType)) continue;

            Long delayTime = taskDelay.get(taskType);
            SyncTask task = tasks.get(taskType);

            // A task whose due time is still in the future is skipped. Once it is due, its entry
            // is removed so that it runs once per request.
            if (delayTime != null && delayTime > System.currentTimeMillis()) {
               continue;
            }

            /* Remove the delay once we have checked */
            taskDelay.remove(taskType);

            // like syncmeta data run this one in the current thread
            if (SyncTask.TaskType.SYNC_SINGLE_METADATA == task.getType()) {
               // The single-metadata task runs inline on this thread, and only when it had a
               // pending due time. Every other type with no entry in taskDelay is submitted on
               // each pass once its previous run has completed.
               if (delayTime != null) {
                  task.run();
               }
            } else {
               // The type is marked before submission so the next pass does not submit it twice.
               // If a task never reaches taskComplete, its type is never run again.
               submittedTaskTypes.add(taskType);
               exec.submit(task);
            }

            if (!isRunning) return;
         }

         try {
            // The loop polls once per second, so any scheduled delay is honoured only to within
            // about a second.
            Thread.sleep(SYNC_SHORT_WAIT);
         } catch (InterruptedException e) {
            // ignore this
         }
      }
   }

   /**
    * Starts the sync manager if user is authenticated
    */
   public void startup() {
      // This starts the loop only once and only when authenticated. A call before authentication
      // does nothing, so a later call can still start it.
      if (syncThread == null && Authentication.getInstance().isAuthenticated()) {
         syncThread = new Thread(this, "SyncManager");
         syncThread.setPriority(Thread.MIN_PRIORITY);
         syncThread.setDaemon(true);
         syncThread.start();
      } else {
         return;
      }
   }

   /**
    * Stop all tasks and threads
    */
   public void shutdown() {
      try {
         isRunning = false;

         if (syncThread != null) {
            // This waits at most 1 ms. The loop still ends by itself on its next check of
            // isRunning, after at most one sleep.
            syncThread.join(1);
         }

         syncThread = null;
         // shutdownNow interrupts running workers and discards tasks that have not started.
         exec.shutdownNow();
      }
      catch (Exception ex) {
         log.error("Cannot join threads", ex);
      }
   }

   /**
    * Reports transfer activity to the SyncManager for progress and sleep updates.
    *
    * @param download whether the request is a download or upload request
    * @param listSize the size of the list (number of entries generating upload/download events).
    */
   public void reportActivity(boolean download, int listSize) {
      if (download) {
         numDownloaders = listSize;
      } else {
         numUploaders = listSize;
      }

      // This is true when neither uploads nor downloads are active. In that case sleep is
      // re-allowed after SLEEP_DELAY (60 s). Otherwise sleep is blocked at once and any pending
      // re-allow is cancelled.
      boolean doingTransfers = numDownloaders + numUploaders == 0;

      // Update the timer for getting the computer to sleep if the computer is
      // not doing anything.
      if (doingTransfers && allowSleepFuture == null) {
         // Only one re-allow task is kept pending at a time. It clears allowSleepFuture itself
         // when it runs.
         allowSleepFuture = RunnableManager.getInstance().scheduleOneTimeTask(
               new SafeRunnable() {

                  public void safeRun() {
                     log.info("allowing sleep");
                     NativeHelper.setSleep(SyncManager.class.getSimpleName(), false);
                     allowSleepFuture = null;
                  }
               }, SLEEP_DELAY);

         // Try to update the status console and the system tray just in case
         // someone is looking at it.
         updateStatus(true);
      } else if (!doingTransfers) {
         NativeHelper.setSleep(SyncManager.class.getSimpleName(), true);
         if (allowSleepFuture != null) {
            allowSleepFuture.cancel(false);
            allowSleepFuture = null;
         }

         // Try to update the status console and the system tray just in case
         // someone is looking at it.
         updateStatus(true);
      }
   }

   /**
    * Creates a list of files that were affected by sync action and notifies the user.
    * The operationCode parameter indicates which i18n string to use.
    *
    * @param operationCode a String denoting which i18n string to use.
    * @param fileList List<RemoteFile> a list of RemoteFiles that were affected by the sync operation.
    * @param numShown int the maximum number of file names to show.
    */
   public void notifyUser(String operationCode, List<RemoteFile> fileList,
         int numShown) {

      // An empty list produces no notification.
      if (fileList.size() > 0) {
         StringBuilder fileNames = new StringBuilder("");
         String delim = "";
         int shownCount = 0;
         for (RemoteFile rf : fileList) {
            // At most numShown names are listed. For example, 5 files with numShown 2 give "a, b
            // and 3 more.".
            if (shownCount >= numShown) {
               break;
            }
            fileNames.append(delim).append(rf.getName());
            delim = ", ";
            shownCount++;
         }

         if (fileList.size() - shownCount > 0) {
            fileNames.append(
                  i18n.tr(" and {0} more.", (fileList.size() - shownCount)));
         }

         // Use the first rf to set the OnClick callback.
         RemoteFile rf = fileList.get(0);

         // Only "update" selects the updated title. Any other code gives the new-files title.
         String title = operationCode.equals("update") ?
            i18n.tr("Files updated on {0}", GeneralConfig.getBrandName()) :
            i18n.tr("New files available on {0}", GeneralConfig.getBrandName());
         NotificationManager.notifyUser(title, fileNames.toString(),
               new RevealFileCallback(rf));
      }
   }

   /**
    * Schedules a task with the given delay
    * @param task Type of task
    * @param delay delay in milliseconds, or null for the task type's default
    */
   protected void scheduleTask(SyncTask.TaskType task, Integer delay) {
      scheduleTask(task, delay, false);
   }

   protected boolean shouldSkipTask(SyncTask.TaskType taskType) {
      // These types are never scheduled in the Virga app. This matches the tasks the constructor
      // does not add there.
      return AppSettings.isVirgaApp() &&
         (taskType.equals(SyncTask.TaskType.DEFLATE) ||
         taskType.equals(SyncTask.TaskType.DOWNLOAD_CHUNK) ||
         taskType.equals(SyncTask.TaskType.SYNC_METADATA) ||
         taskType.equals(SyncTask.TaskType.UPLOAD_SHARE));
   }

   /**
    * Schedules a task with the given delay
    * @param task Type of task
    * @param delay delay in milliseconds, or null for the task type's default
    * @param force if true this will override the existing entry in the map
    */
   protected void scheduleTask(SyncTask.TaskType task, Integer delay, boolean force) {
      // Requests for a type that is currently executing are dropped, not queued. The type only
      // becomes schedulable again after taskComplete removes it from submittedTaskTypes.
      if (shouldSkipTask(task)) {
         return;
      } else if (submittedTaskTypes.contains(task)) {
         return;
      }
      long now = System.currentTimeMillis();
      // A null delay falls back to the type's own default, which onApplicationEvent can change at
      // run time.
      long dt = (delay == null) ? task.getDelay() : delay;
      Long current = taskDelay.get(task);
      // Only an earlier due time replaces a pending one, unless force is set. For example, an
      // upload pending at now+7500 that is requested again with 1000 moves to now+1000, but a
      // pending now+1000 is kept when 7500 is requested.
      if (force || current == null || current > now + dt) {
         taskDelay.put(task, now + dt);
      }
   }

   protected void taskComplete(SyncTask task) {
      submittedTaskTypes.remove(task.getType());
   }

   private void addTask(SyncTask task) {
      TaskType type = task.getType();
      tasks.put(type, task);
      scheduleTask(type, 0);
      if (type.shouldReport()) {
         // Reporting types are ranked in the order they are added, so the status display prefers
         // upload over download, and so on.
         priorityList.add(type);
         task.addProgressListener(this);
      }
   }

   private SyncTask getTask(SyncTask.TaskType taskType) {
      return tasks.get(taskType);
   }

   private SyncDownloadTask getDownloadTask() {
      return (SyncDownloadTask) getTask(TaskType.DOWNLOAD);
   }

   protected void resetExclusiveTask() {
      exclusiveTask = TaskType.ANY;
   }

   protected boolean canRunExclusiveTask(TaskType task) {
      // After a reset to ANY, the first caller claims exclusivity and keeps it until the next
      // reset. Any other type is refused.
      if ((exclusiveTask == task) || (exclusiveTask == TaskType.ANY)) {
         exclusiveTask = task;
         return true;
      }

      return false;
   }

   protected boolean hasRequestedSync() {
      return requestedSync;
   }

   protected void resetRequestedSync() {
      requestedSync = false;
   }

   protected long getLastUploadRequest() {
      return lastUploadRequest;
   }

   public void progressComplete(RemoteFile remoteFile) {
      updateStatus(true);
   }

   public void progressUpdate(RemoteFile file, long completed, long total) {
      updateStatus(false);
   }

   public void currentFileChanged(RemoteFile file) {
      updateStatus(false);
   }

   /**
    * Refreshes the currently displayed status console dialog's progress
    * @param force force the refresh
    */
   public void updateStatus(boolean force) {
      // implement a kind of rate limiting for progress updates. we don't need
      // more frequent progress updates than a second
      if (!force && System.currentTimeMillis() - lastProgressUpdate < 1000)
         return;
      else
         lastProgressUpdate = System.currentTimeMillis();

      String name = null;
      long total = 1;
      long bytes = 0;
      long etr = 0;
      boolean active = false;
      String tooltip = null;

      // first priority only shows in console, it doesnt show in system tray
      for (TaskType type : priorityList) {
         SyncTask task = getTask(type);
         if (task == null) continue;

         name = task.getStatus(true);
         tooltip = task.getStatus(false);
         if (name == null) continue;

         active = true;
         bytes = task.getCompleted();
         total = task.getTotal();
         etr = task.getTimeLeft();
         break;
      }

      if (!active && numDownloaders > 0) {
         active = true;
         name = i18n.trn("Streaming {0} file...", "Streaming {0} files...", numDownloaders, new Integer(numDownloaders));
      }

      // do not have to update if not forced and there is no last activity
      // and currently there is no task
      if (!force && !lastActivity && !active) return;

      try {
         StatusConsolePage status = (StatusConsolePage) ZumoUI
                  .getInstance().getConsole().getPage(CentralConsole.Page.Status);

         if (active) {
            // The tray is switched to syncing only on the transition from idle, not on every
            // progress update.
            if (!lastActivity)
               ZumoUI.getInstance().getTray().setSyncing(true);
            status.setProgress(name, bytes, total, etr);
         } else {
            ZumoUI.getInstance().getTray().setSyncing(false);
            status.setCompleted();
         }
         ZumoUI.getInstance().getTray().setStatusText(tooltip);
      } finally {
         // This is recorded in finally so that a UI failure still keeps the next transition check
         // correct.
         lastActivity = active;
      }
   }

   public enum SyncPriority {
      NEVER_KEEP(-5),
      DEFLATE(-1),
      AUTOMATIC(0),
      ALWAYS_KEEP(1),
      INFLATE(10);

      int priority;

      private SyncPriority(int priority) {
         this.priority = priority;
      }

      public int getPriority() {
         return priority;
      }

      /**
       * This returns null for any value that is not one of the five constants, such as 5.
       */
      public static SyncPriority getPriority(int priority) {
         for (SyncPriority priorityEnum : SyncPriority.values()) {
            if (priorityEnum.priority == priority) {
               return priorityEnum;
            }
         }
         return null;
      }

      public static SyncPriority getPriorityForFileCategory(FileCategory category) {
         SyncPriority priority = AUTOMATIC;

         // Policies other than the three listed map to AUTOMATIC.
         switch (CacheSettings.getCachePolicy(category)) {
            case NeverKeep:
               priority = NEVER_KEEP;
               break;
            case Automatic:
               priority = AUTOMATIC;
               break;
            case AlwaysKeep:
               priority = ALWAYS_KEEP;
               break;
            default:
               priority = AUTOMATIC;
               break;
         }

         return priority;
      }

      public static boolean isInflatePriority(RemoteFile file) {
         // This is true for ALWAYS_KEEP (1) and INFLATE (10), the only values above AUTOMATIC (0).
         return file.getSyncPriority() > SyncPriority.AUTOMATIC.getPriority();
      }

      public static boolean isSetToManualInflate(RemoteFile file) {
         return file.getSyncPriority() == SyncPriority.INFLATE.getPriority();
      }

      public static boolean isSetToManualSync(RemoteFile file) {
         return file.getSyncPriority() == SyncPriority.ALWAYS_KEEP.getPriority();
      }

      public static boolean isSetToManualDeflate(RemoteFile file) {
         return file.getSyncPriority() == SyncPriority.DEFLATE.getPriority();
      }
   }

   /**
    * Handles events passed on from Application object. We watch out the
    * connected/disconnected states here and decide if we need to sync or not.
    */
   public void onApplicationEvent(Application.Event event) {
      switch(event) {
         case PUSH_SERVER_CONNECTED:
            // re-sync with local sync servers in a slower interval
            SyncTask.TaskType.SYNC_LOCAL_SERVERS.setDelay(SyncTask.LONG_SYNC_DELAY);
            scheduleTask(SyncTask.TaskType.SYNC_LOCAL_SERVERS, null);
            break;
         case PUSH_SERVER_DISCONNECTED:
            // re-sync with local sync servers in normal intervals
            SyncTask.TaskType.SYNC_LOCAL_SERVERS.setDelay(SyncTask.NORMAL_SYNC_DELAY);
            scheduleTask(SyncTask.TaskType.SYNC_LOCAL_SERVERS, null);
            break;
         // Other events are ignored. On reconnect, all transfer and sync work is requested
         // immediately.
         case CONNECTED:
            forceSync();
            forceUpload();
            forceDownload();
            forceLocalServerSync();
            break;
      }
   }
}
