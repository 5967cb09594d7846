package com.elrador.util;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a small file in the config directory (e.g. "port", "socket") that other programs and a
 * second instance read.
 */
public class HelperFileWriter {
	private static Log log = LogFactory.getLog(HelperFileWriter.class);

	private static final long CHECK_PERIOD = 5 * 60 * 1000;

	/**
	 * Replaces &lt;config&gt;/fileName with the content at once, and every five minutes writes it
	 * again if something deleted it. Returns the runnable id (for unregisterRunnable).
	 */
	public static long getFileWriterRunnable(String fileName, final String content) {
		final File file = new File(AppSettings.getConfigDirectory(), fileName);
		file.delete();
		return RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun() {
				if (file.exists()) {
					return;
				}
				try {
					FileWriter fw = new FileWriter(file);
					try {
						fw.write(content);
					} finally {
						fw.close();
					}
				} catch (IOException e) {
					log.error("Cannot write configuration settings to: " + file.getPath(), e);
				}
			}
		}, CHECK_PERIOD, false);
	}
}
