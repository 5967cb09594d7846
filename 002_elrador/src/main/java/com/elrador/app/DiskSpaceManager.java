package com.elrador.app;

import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.ui.UIHelper;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Watches the free space of the disk that holds the cache. Below MIN_FREE_SPACE downloads stop
 * (needToFail) and the user is told; below LOW_FREE_SPACE the user is warned once.
 */
public class DiskSpaceManager {

	private static Log log = LogFactory.getLog(DiskSpaceManager.class);

	protected static I18n i18n = I18nFactory.getI18n(DiskSpaceManager.class, "com.elrador.i18n.Messages");

	/** Below this many free bytes nothing more is written to the cache. */
	private static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

	/** Below this many free bytes the user is warned. */
	private static final long LOW_FREE_SPACE = 1024L * 1024 * 1024;

	private static final long CHECK_PERIOD = 1000L * 60;

	private static DiskSpaceManager instance;

	private volatile boolean needToFail = false;
	private boolean lowSpaceNotified = false;
	private long runnableId = -1;

	public static synchronized DiskSpaceManager getInstance() {
		if (instance == null) {
			instance = new DiskSpaceManager();
		}
		return instance;
	}

	private DiskSpaceManager() {
	}

	/**
	 * Starts the periodic check (once; later calls do nothing).
	 */
	public synchronized void registerFreeSpaceChecker() {
		if (runnableId != -1)
			return;
		runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun() {
				checkFreeSpace();
			}
		}, CHECK_PERIOD);
	}

	/**
	 * True while the cache disk is too full to write to.
	 */
	public boolean needToFail() {
		return needToFail;
	}

	private synchronized void checkFreeSpace() {
		long free = NativeHelper.getDiskSpace(CacheSettings.getUserCacheDir().getAbsolutePath());
		boolean fail = free < MIN_FREE_SPACE;
		if (fail && !needToFail) {
			log.warn("Running low on disk space: " + free + " bytes free");
			NotificationManager.notifyUser(i18n.tr(
					"Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.",
					GeneralConfig.getBrandName(), UIHelper.readableBytes(MIN_FREE_SPACE)));
		} else if (!fail && free < LOW_FREE_SPACE && !lowSpaceNotified) {
			NotificationManager.notifyUser(i18n.tr(
					"You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.",
					GeneralConfig.getBrandName()));
			lowSpaceNotified = true;
		}
		if (free >= LOW_FREE_SPACE)
			lowSpaceNotified = false;
		needToFail = fail;
	}
}
