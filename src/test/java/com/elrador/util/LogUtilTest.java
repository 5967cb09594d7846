/*
 * Checks LogUtil.startup. The existing log becomes the last-log file, and the new log receives
 * commons-logging lines tagged with level, thread and logger name. Debug lines are kept and
 * written as FINE, and a logged exception is followed by its stack trace. The static block keeps
 * all of these files in a temp home.
 */
package com.elrador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.AppSettings;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

/**
 * The log files: at start the previous log becomes the last log, and the program's log lines
 * (commons-logging) go to the new one, with the stack trace of a logged exception.
 */
public class LogUtilTest {
	static {
		try {
			File home = Files.createTempDirectory("core-log-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void startRotatesTheLogAndWritesTheProgramsLines() throws Exception {
		// Set before the log file path is read; with a debug host set, the debug line below is
		// expected to appear.
		AppSettings.setDebugHost("127.0.0.1:1");
		File log = AppSettings.getLogFile();
		log.getParentFile().mkdirs();
		// Content of an earlier run, which startup must move to the last-log file and must not
		// leave in the new one.
		Files.write(log.toPath(), "previous run\n".getBytes());

		LogUtil.getInstance().startup();
		LogFactory.getLog("com.elrador.app.Application").info("Starting for the log test");
		LogFactory.getLog("com.elrador.sync.SyncManager").debug("a debug line, kept in debug mode");
		LogFactory.getLog("com.elrador.db.DBServer").error("a failure", new IllegalStateException("broken"));

		assertEquals("previous run\n", new String(Files.readAllBytes(AppSettings.getLastLogFile().toPath())));
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("INFO [main] com.elrador.app.Application - Starting for the log test"), text);
		assertTrue(text.contains("FINE [main] com.elrador.sync.SyncManager - a debug line"), text);
		// The exception's class and message start the line right after the logged message.
		assertTrue(text.contains("SEVERE [main] com.elrador.db.DBServer - a failure\njava.lang.IllegalStateException: broken"), text);
		assertTrue(!text.contains("previous run"), text);
	}
}
