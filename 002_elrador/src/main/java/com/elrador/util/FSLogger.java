/*
 * Singleton that writes the drive's journal through a java.util.logging Logger with its own file
 * handler. The constructor sets the level once from debug mode. Each journal overload maps always
 * to INFO and other entries to FINE, and builds its line only when that level is logged. Errors
 * are logged at SEVERE and so are always written.
 */
package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileSystemCallback;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;

/**
 * The drive's journal, written to &lt;Name&gt;FS.log: one line per file system operation. Entries
 * marked "always" (deletes, moves) are always written; the others (reads, writes) only in debug
 * mode.
 */
public class FSLogger {

	/**
	 * With a count of 1, FileHandler keeps a single file, which it starts afresh when it reaches
	 * this size.
	 */
	private static final int MAX_SIZE = 10 * 1024 * 1024;

	private static FSLogger instance;

	private final Logger logger;

	public static synchronized FSLogger getLog() {
		if (instance == null) {
			instance = new FSLogger();
		}
		return instance;
	}

	private FSLogger() {
		logger = Logger.getLogger("com.elrador.FSJournal");
		// Entries go only to the journal file, not to the handlers of the parent loggers.
		logger.setUseParentHandlers(false);
		// In debug mode FINE lets both kinds of entry through; otherwise only INFO entries, the
		// "always" ones, are written.
		Level level = AppSettings.isDebugMode() ? Level.FINE : Level.INFO;
		logger.setLevel(level);
		try {
			FileHandler handler = new FileHandler(AppSettings.getFSLogFile().getAbsolutePath(), MAX_SIZE, 1, true);
			handler.setFormatter(new LogUtil.LineFormatter());
			handler.setLevel(level);
			logger.addHandler(handler);
		} catch (IOException e) {
			// If the file cannot be opened, the logger has no handler and journal calls still run
			// but write nowhere.
			LogFactory.getLog(FSLogger.class).error("Could not open " + AppSettings.getFSLogFile(), e);
		}
	}

	public void journal(RemoteFile file, FileSystemCallback.OP op, boolean always) {
		Level level = level(always);
		// Checking the level first avoids building the string for entries that would be dropped.
		if (logger.isLoggable(level))
			logger.log(level, op + " " + path(file));
	}

	public void journal(RemoteFile file, String handle, long offset, int bytes, FileSystemCallback.OP op,
			boolean always) {
		Level level = level(always);
		if (logger.isLoggable(level))
			logger.log(level, op + " " + path(file) + " handle=" + handle + " offset=" + offset + " bytes=" + bytes);
	}

	public void journal(RemoteFile file, FileSystemCallback.OP op, FileSystemCallback.FsStatus status,
			boolean always) {
		Level level = level(always);
		if (logger.isLoggable(level))
			logger.log(level, op + " " + path(file) + " -> " + status);
	}

	public void journal(RemoteFile file, RemoteFile dest, FileSystemCallback.OP op,
			FileSystemCallback.FsStatus status, boolean always) {
		Level level = level(always);
		if (logger.isLoggable(level))
			logger.log(level, op + " " + path(file) + " to " + path(dest) + " -> " + status);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	private static Level level(boolean always) {
		return always ? Level.INFO : Level.FINE;
	}

	private static String path(RemoteFile file) {
		// A missing file, such as no destination, is written as "-".
		return file == null ? "-" : file.getRemotePath();
	}
}
