package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Checks every two minutes that each linked folder still exists. A missing folder is reported
 * to the user and its tree is switched out of the watch; a folder that is back is switched in
 * again and rescanned. Both switches go through a WatchAvailabilityOperation.
 */
public class FolderWatcherAvailabilityChecker {
	protected static I18n i18n = I18nFactory.getI18n(FolderWatcherAvailabilityChecker.class,
			"com.elrador.i18n.Messages");

	protected static Log log = LogFactory.getLog(FolderWatcherAvailabilityChecker.class);

	private static long AC_SLEEP_TIME = 120000;

	private static FolderWatcherAvailabilityChecker instance;

	protected volatile boolean isRunning;
	protected Thread availabilityThread;

	public static FolderWatcherAvailabilityChecker getInstance() {
		if (instance == null)
			instance = new FolderWatcherAvailabilityChecker();
		return instance;
	}

	private FolderWatcherAvailabilityChecker() {
		availabilityThread = new Thread(new SafeRunnable() {
			@Override
			public void safeRun() {
				// Errors are logged and the loop continues, checking every 120000 ms with
				// initialCall false, so native watches are not registered again.
				while (isRunning) {
					try {
						handleFolderAvailability(false);
					} catch (Exception e)
					{
						log.error("Error while checking folder availability ", e);
					}
					try {
						Thread.sleep(AC_SLEEP_TIME);
					} catch (InterruptedException e) {
						log.error("Thread interrupted exception", e);
					}
				}
			}
		}, "FolderWatcher Availability");
		// A daemon, so its two-minute sleep never keeps the JVM alive.
		availabilityThread.setDaemon(true);
	}

	public void startUp() {
		if (isRunning)
			return;
		isRunning = true;
		availabilityThread.start();
	}

	public void stop() {
		if (!isRunning)
			return;
		try {
			isRunning = false;
			// Waits at most 1 ms. The thread ends on its own when it next tests isRunning.
			availabilityThread.join(1);
		} catch (Exception ex) {
			log.error("Cannot join threads", ex);
		}
	}

	/**
	 * Handle the use case when a file/folder is watched and you come back
	 * to find it is deleted.
	 */
	void handleFolderAvailability(boolean initialCall) {
		// Same lock as the cloud watcher's unlink and state switches.
		synchronized(CloudFolderWatcher.getWatcher()) {
			List<WatchedFolderInfo> wfis = WatchedFolderInfo.getFolders();
			for (WatchedFolderInfo wfi : wfis) {
				File folder = new File(wfi.getCachePath());
				log.debug("Perform sanity checks on: " + wfi.getCachePath());
				RemoteFile f = RemoteFile.getById(wfi.getFolderId());
				if (null == f) {
					log.info("remotefile correcponding to " + wfi.getCachePath()
							+ " is null.");
					continue;
				}
				if (!folder.exists()) {
					log.info("watched folder " + folder.getAbsolutePath()
							+ " does not exist. Need to handle it.");

					// On startup a missing root is always reported. Later it is reported only
					// while f is still the actual watched folder, so a switched root is not
					// reported every two minutes.
					if(initialCall || f.isActualWatchedFolder()) {
					NotificationManager.notifyUser(
							i18n.tr("Linked folder does not exist"),
							i18n.tr(
									"Linked folder {0} does not exist. Please make sure it is accesible.",
									folder.getName())
									);
					}
					addWatchAvailabilityTransaction(f, -2L);
				} else {

					// if this folders cache does exist, and this is the first time,
					// make sure the folder is being watched
					// (if it doesn't exist, it will be added when the folder resurfaces; a path
					// already added is left as it is)
					if(initialCall || !f.isActualWatchedFolder()) {
							NativeHelper.addFolderUnique(wfi.getCachePath(), wfi.getId());
					}
					boolean needsScan = initialCall;
					// A root present on disk but no longer marked as actual watched folder is
					// restored through the transaction and rescanned.
					if (!f.isActualWatchedFolder()) {
						log.info("watched folder " + folder.getAbsolutePath()
								+ " exists, but " + f
								+ " is not an actual Watched folder");
						addWatchAvailabilityTransaction(f, wfi.getFolderId());
						needsScan = true;
					}
					//scan if needed
					if(needsScan) {
						CloudFolderWatcher.getWatcher().addToScanQueue(RemoteFile.getById(wfi.getFolderId()));
					}
				}
				}
		}
	}

	/*
	 * Use cases: 1) folder exists local but not remote. 2) Folder exists remote
	 * but not local (also check if the remote file is an actual watched file)
	 */
	private boolean addWatchAvailabilityTransaction(RemoteFile f,
			long watchedFolderId) {

		synchronized (CloudFolderWatcher.getWatcher()) {

			boolean returnSuccess = true;

			if (f != null) {
				WatchAvailabilityOperation watchOp = new WatchAvailabilityOperation(
						f, watchedFolderId);
				watchOp.save();
				returnSuccess = watchOp.run( "Failed checking watch availability");
			}
			return returnSuccess;
		}
	}
}
