/*
 * Drives SyncMetadataTask and SyncUploadShareTask against a cloud server subprocess
 * (stubs/cloud/CloudStandIn.java) on a free local port. It plays a second client of the same
 * account through signed HTTP calls, then checks the local RemoteFile records. The static block
 * moves user.home and the preferences root into a fresh temp directory before any program class
 * reads them. start() builds the Application singleton by reflection in debug mode, aimed at that
 * port, then starts the database and signs in. The five tests run in @Order and share the server's
 * state and the local database, so each one builds on the tree the previous one left.
 */
package com.elrador.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.UserSettings;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;
import com.elrador.util.JSONReader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The server change feed applied to the file tree, as the program runs it against the cloud
 * stand-in (a subprocess): what another client adds, moves and deletes shows here after a
 * metadata sync; a move into a folder the feed lists later waits for that folder; a server change
 * to a file changed here waits until the local change is settled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
public class SyncMetadataTaskTest {

	static {
		try {
			// Runs when the class loads, so anything the program derives from user.home or the
			// preferences root lands in this new directory.
			String home = Files.createTempDirectory("sync-home").toString();
			System.setProperty("user.home", home);
			System.setProperty("java.util.prefs.userRoot", home + "/.java");
		} catch (java.io.IOException e) {
			// A failure here aborts class initialisation, so no test runs against the user's real
			// home.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Picked once in start() and reused by startCloud(), so the server restarted in test 5 comes
	 * back on the same port.
	 */
	private static int port;
	private static File dir;
	/**
	 * Replaced on each startCloud() and destroyed in stop().
	 */
	private static Process cloud;

	@BeforeAll
	public static void start() throws Exception {
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the
		// subprocess can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		dir = Files.createTempDirectory("sync-cloud").toFile();
		startCloud();
		// The String[] constructor is not public; the new instance is written straight into the
		// static instance field, so code reading that field finds an Application set up with
		// /debug and the local host:port.
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port }));
		DBServer.getInstance().startup();
		// The tray the program has by now (the file tree asks it to refresh its recent menu); there
		// is no display here, so it is an unbuilt one, whose refreshes do nothing.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object u = unsafe.get(null);
		// allocateInstance creates a SystemTray without running its constructor, so no widgets are
		// built; reflection then puts it into ZumoUI's private tray field.
		Object tray = u.getClass().getMethod("allocateInstance", Class.class).invoke(u, SystemTray.class);
		Field trayField = ZumoUI.class.getDeclaredField("tray");
		trayField.setAccessible(true);
		trayField.set(ZumoUI.getInstance(), tray);
		// Uses the account the subprocess was started with (--user); other() later signs its calls
		// with this session.
		Authentication.getInstance().signin("me@example.com", "secret");
		assertTrue(Authentication.getInstance().isAuthenticated());
	}

	private static void startCloud() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cloud = new ProcessBuilder(java, "stubs/cloud/CloudStandIn.java", "--port", "" + port, "--push-port", "0",
				"--relay-port", "0", "--dir", dir.getPath(), "--user", "me@example.com:secret")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir + ".log")))
				.start();
		// Tries a TCP connect up to 600 times at 100 ms, about a minute; if the server never
		// answers, startCloud returns anyway and the first call fails instead.
		for (int i = 0; i < 600 && !open(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean open() {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@AfterAll
	public static void stop() throws Exception {
		UserSettings.clearAuthSettings();
		DBServer.getInstance().shutdown();
		if (cloud != null) {
			cloud.destroy();
		}
	}

	/** A call of another client of the same account, signed as the program signs its calls. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> other(String api, Object... kv) throws Exception {
		// kv holds alternating names and values; an odd-length kv throws
		// ArrayIndexOutOfBoundsException on its last name.
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		// The signature goes into params, which is why the body is built only after this call.
		Authentication.getInstance().addSignature(null, api, params);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Form body: each key and value URL-encoded as UTF-8, values through toString (so 0
			// becomes "0"), pairs joined with &.
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + api).openConnection();
		// setDoOutput makes HttpURLConnection send the request as a POST carrying the body.
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// Any status other than 200 fails the test, with the api name as its message, before the
		// body is read.
		assertEquals(200, con.getResponseCode(), api);
		InputStream in = con.getInputStream();
		String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return (Map<String, Object>) new JSONReader().read(json);
	}

	/**
	 * Creates a metadata-only record of size 0 at path through the other client, and returns the
	 * server's file_info.id.
	 */
	private static long newFile(String path) throws Exception {
		Map<String, Object> info = (Map<String, Object>) other("should_update_file", "path", path, "metadataOnly", "true",
				"size", 0, "digest", "d41d8cd98f00b204e9800998ecf8427e").get("file_info");
		// Read through Number, so the id comes out the same whichever numeric type the parser
		// chose.
		return ((Number) info.get("id")).longValue();
	}

	private static void sync() throws Exception {
		// The assertions after each sync() depend on runTask having finished its work when it
		// returns.
		SyncMetadataTask task = new SyncMetadataTask();
		task.runTask();
	}

	private static RemoteFile local(String path) {
		// Returns null when no record has that path, which the tests read as "not here".
		return RemoteFile.getByPath(null, path);
	}

	@Test
	@Order(1)
	public void filesAndFoldersAddedElsewhereShowHere() throws Exception {
		other("update_folder", "path", "/docs");
		long id = newFile("/docs/a.txt");
		sync();
		RemoteFile a = local("/docs/a.txt");
		assertNotNull(a);
		assertEquals(id, a.getRemoteId());
		assertTrue(local("/docs").getIsDir());
		assertTrue(SyncInfo.getInstance().getLastSynced() > 0);
	}

	@Test
	@Order(2)
	public void moveIntoAFolderListedLaterWaitsForIt() throws Exception {
		// Carries on from test 1, so a.txt must already be synced.
		long id = local("/docs/a.txt").getRemoteId();
		// the new folder gets a higher id than the file, so the feed lists the moved file first
		other("update_folder", "path", "/later");
		other("should_update_file", "remote_id", id, "path", "/later/b.txt", "metadataOnly", "true", "size", 0,
				"digest", "d41d8cd98f00b204e9800998ecf8427e");
		sync();
		assertNull(local("/docs/a.txt"));
		RemoteFile b = local("/later/b.txt");
		assertNotNull(b);
		assertEquals(id, b.getRemoteId());
		// No delayed FILE entry is left: the file's move waited for /later and was applied in the
		// same run.
		assertEquals(0, DelayedSyncInfo.getCount(DelayedSyncInfo.DelayedType.FILE));
	}

	@Test
	@Order(3)
	public void serverChangeToALocallyChangedFileWaitsUntilItIsSettled() throws Exception {
		RemoteFile b = local("/later/b.txt");
		// The saved flag makes the coming server rename meet a locally changed file.
		b.setIsLocalChanged(true);
		b.save();
		other("should_update_file", "remote_id", b.getRemoteId(), "path", "/later/c.txt", "metadataOnly", "true",
				"size", 0, "digest", "d41d8cd98f00b204e9800998ecf8427e");
		sync();
		assertNotNull(local("/later/b.txt"), "the local change wins for now");
		// The server change is parked as exactly one delayed FILE entry instead of being applied.
		assertEquals(1, DelayedSyncInfo.getCount(DelayedSyncInfo.DelayedType.FILE));

		// as a conflict settled by keeping the server copy leaves it
		b = local("/later/b.txt");
		b.setIsLocalChanged(false);
		b.save();
		sync();
		assertNull(local("/later/b.txt"));
		assertNotNull(local("/later/c.txt"));
		assertEquals(0, DelayedSyncInfo.getCount(DelayedSyncInfo.DelayedType.FILE));
	}

	@Test
	@Order(4)
	public void deletedElsewhereIsDeletedHere() throws Exception {
		other("delete", "path", "/later");
		// a path already gone counts as deleted (a client deletes the old path of what it moved)
		other("delete", "path", "/docs/a.txt");
		sync();
		RemoteFile c = local("/later/c.txt");
		// Either outcome passes: the record is removed, or it is kept with its deleted flag set.
		assertTrue(c == null || c.getIsDeleted());
		assertFalse(local("/docs") == null);
	}

	@Test
	@Order(5)
	public void shareQueuedOfflineIsSentWhenBackOnline() throws Exception {
		long id = newFile("/docs/shared.txt");
		sync();
		RemoteFile f = local("/docs/shared.txt");
		new ShareAction(f.getId(), ShareAction.ShareOp.CREATE_PUBLIC_SHARE, null, 0, false, false, null, null).save();

		// waitFor makes sure the process has exited before the upload runs against the closed
		// port.
		cloud.destroy();
		cloud.waitFor();
		try {
			new SyncUploadShareTask().runTask();
		} catch (Exception offline) {
			// the run stops at the offline server
		}
		assertEquals(1, ShareAction.getAll().size(), "kept while the server is away");

		// Same port and data directory, so the server still knows the file's id; the program is
		// marked online before the retry.
		startCloud();
		com.elrador.remote.ConnectionHandler.setOffline(false);
		new SyncUploadShareTask().runTask();
		assertTrue(ShareAction.getAll().isEmpty());
		// Checks that the share reached the server, not just that the local queue emptied.
		Map<String, Object> info = other("info", "remote_id", id);
		assertFalse(((java.util.List<?>) info.get("shares")).isEmpty(), "the server has the share");
	}
}
