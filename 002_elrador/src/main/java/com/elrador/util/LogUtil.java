package com.elrador.util;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the program's log (commons-logging over java.util.logging) to &lt;Name&gt;.log in the
 * config directory. At start the previous log becomes &lt;Name&gt;.last.log. When an earlier run
 * recorded critical errors and the user allowed sending debug info, that log is pushed to the
 * server (push_log), at most once a day.
 */
public class LogUtil implements StartupComponent {

	private static final long REPORT_DELAY = 60 * 1000L;
	private static final long REPORT_INTERVAL_SEC = 24 * 60 * 60;

	private static LogUtil instance;

	private static Log log = LogFactory.getLog(LogUtil.class);

	private Handler fileHandler;

	/** Held for the life of the process by the instance that owns the log. */
	private FileLock logLock;

	public static synchronized LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}
		return instance;
	}

	private LogUtil() {
	}

	public synchronized void startup() throws ComponentException {
		if (fileHandler != null)
			return;

		File logFile = AppSettings.getLogFile();
		File lastLogFile = AppSettings.getLastLogFile();
		// Only the instance that holds the lock on the log rotates it; a second instance (which
		// stops at the single-instance check) appends to the running one's log instead.
		boolean owner = !isLockedByOther(logFile);
		if (owner && logFile.exists()) {
			lastLogFile.delete();
			logFile.renameTo(lastLogFile);
		}

		Level level = AppSettings.isDebugMode() ? Level.FINE : Level.INFO;
		try {
			FileOutputStream out = new FileOutputStream(logFile, true);
			if (owner) {
				logLock = out.getChannel().tryLock();
			}
			fileHandler = new StreamHandler(out, new LineFormatter()) {
				@Override
				public synchronized void publish(LogRecord record) {
					super.publish(record);
					flush();
				}
			};
		} catch (IOException e) {
			throw new ComponentException("Could not open the log file " + logFile, e);
		}
		fileHandler.setLevel(level);
		Logger root = Logger.getLogger("");
		root.addHandler(fileHandler);
		Logger.getLogger("com.elrador").setLevel(level);

		if (MiscSettings.getHasCriticalErrors() && Boolean.TRUE.equals(AppSettings.getSendDebugInfo())) {
			RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
				@Override
				public void safeRun() {
					reportCriticalErrors();
				}
			}, REPORT_DELAY);
		}
	}

	private static boolean isLockedByOther(File logFile) {
		if (!logFile.exists())
			return false;
		try {
			RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
			try {
				FileLock lock = raf.getChannel().tryLock();
				if (lock == null)
					return true;
				lock.release();
				return false;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private void reportCriticalErrors() {
		long now = System.currentTimeMillis() / 1000;
		if (now - MiscSettings.getLastErrorReportTimeInSec() < REPORT_INTERVAL_SEC)
			return;
		File lastLog = AppSettings.getLastLogFile();
		if (!lastLog.exists() || !Authentication.getInstance().isAuthenticated())
			return;
		try {
			ServerAPI.getInstance().pushLog(lastLog, "critical");
			MiscSettings.setHasCriticalErrors(false);
			MiscSettings.setLastErrorReportTimeInSec(now);
			MiscSettings.save();
			log.info("Sent log of critical errors");
		} catch (IOException e) {
			log.warn("Could not send log of critical errors: " + e.getMessage());
		}
	}

	/**
	 * One line per record: time, level, thread, logger, message; then the stack trace if any.
	 */
	static class LineFormatter extends Formatter {
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

		@Override
		public synchronized String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ');
			sb.append(record.getLevel().getName()).append(" [");
			sb.append(Thread.currentThread().getName()).append("] ");
			sb.append(record.getLoggerName()).append(" - ");
			sb.append(formatMessage(record)).append('\n');
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(sw));
				sb.append(sw);
			}
			return sb.toString();
		}
	}
}
