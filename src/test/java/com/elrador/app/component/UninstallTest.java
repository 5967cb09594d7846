/*
 * Checks that an /uninstall start clears local data even when the cloud service cannot be reached.
 * The test fills the cache, starts the database and saves a setting, then expects the UNINSTALL
 * start to stop with a ShutdownRequest and leave none of them behind.
 */
package com.elrador.app.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * /uninstall: with the cloud service out of reach, the cache, the database, the config directory
 * and the settings are still cleared and the start stops.
 */
public class UninstallTest {
	static {
		// Home and preferences live in a fresh temporary directory, since this test deletes both.
		try {
			File home = Files.createTempDirectory("core-uninstall-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void uninstallClearsCacheDatabaseAndSettings() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		// The port is taken and released at once, so the debug host points at a port where nothing
		// listens and every call to the service fails.
		closed.close();
		java.lang.reflect.Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		java.lang.reflect.Field f = Application.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port, "/uninstall" }));
		// Starting the database creates the db directory checked below, so its later absence
		// proves it was removed.
		DBServer.getInstance().startup();
		File cached = new File(CacheSettings.getUserCacheDir(), "chunk");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		MiscSettings.setSkipUpdateVersion(1.5f);
		MiscSettings.save();
		File config = AppSettings.getConfigDirectory();
		assertTrue(new File(config, "db").exists());

		final Application.StartMode mode = Application.StartMode.UNINSTALL;
		assertThrows(ShutdownRequest.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				new SpecialStartupHandler(mode).startup();
			}
		});
		assertFalse(cached.exists());
		assertFalse(config.exists());
		// The settings count as cleared when the application's preferences node holds no keys.
		assertEquals(0, Preferences.userRoot().node(AppSettings.getAppName()).keys().length);
	}
}
