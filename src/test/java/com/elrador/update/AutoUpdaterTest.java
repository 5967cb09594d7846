/*
 * Runs the update check against a cloud server subprocess started with --update-version 1.23 and
 * an --update-file holding a small package written into the temp home. startCloudAndSignIn builds
 * the Application singleton by reflection in debug mode, then starts the database and signs in.
 * The first test waits for SyncAutoUpdateTask to record a downloaded file. It then drives a
 * LinuxUpdater by hand, once with a digest that does not match and once with none. The second test
 * seeds the settings left after a tried update and checks that performUpdate gives up on that
 * version and skips it from then on.
 */
package com.elrador.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.remote.Authentication;
import com.elrador.sync.SyncAutoUpdateTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The auto-update check against the cloud stand-in (offering 1.23): get_client_auto_update, the
 * download under the Linux package name, the digest check, and what the next start does with it.
 */
public class AutoUpdaterTest {
	static File home;
	static Process cloud;
	/**
	 * The bytes the server offers, compared as text with what the program saves.
	 */
	static byte[] pkg = "package 1.23 for the update test".getBytes();

	static {
		try {
			home = Files.createTempDirectory("core-update-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	public static void startCloudAndSignIn() throws Exception {
		// Port 0 lets the OS pick a free port, released at once for the subprocess.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		File update = new File(home, "offered.deb");
		Files.write(update.toPath(), pkg);
		cloud = new ProcessBuilder("java", "stubs/cloud/CloudStandIn.java", "--port", Integer.toString(port),
				"--push-port", "0", "--relay-port", "0", "--dir", new File(home, "cloud").getPath(),
				"--user", "me@example.com:secret", "--update-version", "1.23", "--update-file", update.getPath())
				.redirectErrorStream(true).redirectOutput(new File(home, "cloud.log")).start();
		// Waits up to 60 s, retrying every 200 ms, for the server to accept connections; after
		// that the last connect failure is rethrown.
		long until = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > until)
					throw e;
				Thread.sleep(200);
			}
		}
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field f = Application.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The private static instance becomes a debug Application aimed at the local server.
		f.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port }));
		DBServer.getInstance().startup();
		Authentication.getInstance().signin("me@example.com", "secret");
		assertTrue(Authentication.getInstance().isAuthenticated());
	}

	@AfterAll
	public static void stopCloud() {
		if (cloud != null)
			cloud.destroy();
	}

	@Test
	public void checkDownloadsThePackageAndAMismatchIsDropped() throws Exception {
		// runTask may return before the download is recorded, so the update-file setting is polled
		// for up to 30 s.
		new SyncAutoUpdateTask().runTask();
		long until = System.currentTimeMillis() + 30000;
		while (AppSettings.getUpdateFile() == null || AppSettings.getUpdateFile().isEmpty()) {
			assertTrue(System.currentTimeMillis() < until, "no update downloaded");
			Thread.sleep(100);
		}
		File got = new File(AppSettings.getUpdateFile());
		// The package is saved in the update directory as cloudbox-<version>.deb, and its version
		// is stored as the float 1.23.
		assertEquals(new File(AppSettings.getUpdateDirectory(), "cloudbox-1.23.deb"), got);
		assertEquals(new String(pkg), new String(Files.readAllBytes(got.toPath())));
		assertEquals(1.23f, AppSettings.getDownloadedClientVersion());
		assertEquals(AutoUpdater.UpdateType.UI, AutoUpdater.getForPlatform().getUpdateType());

		// The fields are set as if the server offered 1.24 with this digest. The downloaded bytes
		// do not match it, so downloadAndProcess returns false, keeps no cloudbox-1.24.deb and
		// resets the downloaded version to 0.
		LinuxUpdater other = new LinuxUpdater();
		other.updateVersion = 1.24f;
		other.updateExeDigest = "00000000000000000000000000000000";
		assertFalse(other.downloadAndProcess(false));
		assertFalse(new File(AppSettings.getUpdateDirectory(), "cloudbox-1.24.deb").exists());
		assertEquals(0f, AppSettings.getDownloadedClientVersion());
		// a download the server gave no digest for is dropped the same way
		other.updateExeDigest = null;
		assertFalse(other.downloadAndProcess(false));
		assertFalse(new File(AppSettings.getUpdateDirectory(), "cloudbox-1.24.deb").exists());
	}

	@Test
	public void aTriedUpdateIsOfferedOnceByHandAndThenSkipped() throws Exception {
		// Seeds the state a previous start leaves after trying to install 1.23: the package file,
		// its version and the tried flag.
		File pending = new File(AppSettings.getUpdateDirectory(), "cloudbox-1.23.deb");
		Files.write(pending.toPath(), pkg);
		AppSettings.setUpdateFile(pending.getPath());
		AppSettings.setDownloadedClientVersion(1.23f);
		AppSettings.setTriedUpdate(true);
		// With the tried flag set, performUpdate returns false, records 1.23 as the version to
		// skip and deletes the package. canAutoUpdate then refuses 1.23 but still allows 1.24.
		assertFalse(new LinuxUpdater().performUpdate());
		assertEquals(1.23f, MiscSettings.getSkipUpdateVersion());
		assertFalse(pending.exists());
		assertFalse(com.elrador.os.NativeHelper.canAutoUpdate(1.23f));
		assertTrue(com.elrador.os.NativeHelper.canAutoUpdate(1.24f));
	}
}
