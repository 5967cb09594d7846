package com.elrador.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A throwaway home (user.home and the preferences root) for the tests of the database and media
 * parts, set before the settings classes load; the first test class of the run that sets one wins.
 */
public final class TestHome {

	private TestHome() {
	}

	public static synchronized File init() {
		if (System.getProperty("elrador.test.home") == null) {
			try {
				String home = Files.createTempDirectory("db-media-home").toString();
				System.setProperty("elrador.test.home", home);
				System.setProperty("user.home", home);
				System.setProperty("java.util.prefs.userRoot", home + "/.java");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return new File(System.getProperty("elrador.test.home"));
	}
}
