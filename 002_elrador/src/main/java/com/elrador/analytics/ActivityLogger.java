package com.elrador.analytics;

import com.elrador.app.RunnableManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts the files the user opens on the drive and reports the count and the time of the last
 * one to the server (report_activity) once an hour.
 */
public class ActivityLogger {

	private static Log log = LogFactory.getLog(ActivityLogger.class);

	private static final long REPORT_PERIOD = 1000L * 60 * 60;

	private static ActivityLogger instance;

	private long lastActivity = 0;
	private int numActivity = 0;
	private long reportRunnableId = -1;

	public static synchronized ActivityLogger getInstance() {
		if (instance == null) {
			instance = new ActivityLogger();
		}
		return instance;
	}

	private ActivityLogger() {
	}

	/**
	 * Counts one opening of the file. The first call starts the hourly report.
	 */
	public synchronized void recordActivity(RemoteFile file) {
		lastActivity = System.currentTimeMillis();
		numActivity++;
		if (reportRunnableId == -1) {
			reportRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
				@Override
				public void safeRun() {
					report();
				}
			}, REPORT_PERIOD, REPORT_PERIOD);
		}
	}

	/**
	 * Sends what was counted since the last report. On failure the count is kept for the next try.
	 */
	private void report() {
		long last;
		int num;
		synchronized (this) {
			last = lastActivity;
			num = numActivity;
		}
		if (num == 0 || !Authentication.getInstance().isAuthenticated())
			return;
		try {
			ServerAPI.getInstance().reportActivity(last, num);
			synchronized (this) {
				numActivity -= num;
			}
		} catch (RemoteServerException e) {
			log.info("Could not report activity: " + e.getMessage());
		}
	}
}
