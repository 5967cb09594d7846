package com.elrador.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

/**
 * Settings saved by one run are read back by the next: a second JVM on the same home reads them.
 */
public class SettingsTest {
	static File home;

	static {
		try {
			home = Files.createTempDirectory("core-settings-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next run (on the home it is given): prints what it reads. */
	public static class Next {
		public static void main(String[] args) {
			System.out.print(AppSettings.getSendDebugInfo() + " " + MiscSettings.getSkipUpdateVersion() + " "
					+ AppSettings.getDownloadedClientVersion() + " " + AppSettings.getUpdateFile() + " "
					+ AppSettings.isInitialized());
		}
	}

	@Test
	public void savedSettingsAreReadBackAfterARestart() throws Exception {
		AppSettings.setSendDebugInfo(false);
		MiscSettings.setSkipUpdateVersion(1.23f);
		AppSettings.setDownloadedClientVersion(1.24f);
		AppSettings.setUpdateFile(null);
		AppSettings.setInitialized();
		Settings.save();

		Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Djava.util.prefs.userRoot=" + new File(home, ".java"), Next.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Scanner out = new Scanner(next.getInputStream()).useDelimiter("\\A");
		String read = out.hasNext() ? out.next() : "";
		next.waitFor();
		// a cleared update file is stored as ""
		assertEquals("false 1.23 1.24  true", read);
	}
}
