/*
 * Starts the local HTTP server, the shell-extension socket server and the icon overlay server in a
 * temporary home with its own database, then talks to them over loopback. The /actions servlet is
 * reached by HTTP GET with query parameters, and the two socket servers by line-based text. Linked
 * folders are added through the cloud folder watcher, whose state the servers report. Tests share
 * the servers and the home, so each one creates folders under its own names.
 */
package com.elrador.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.CloudFolderWatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's local control servers on loopback: the /actions servlet, the shell-extension
 * cache socket and the icon overlay socket; throwaway home and database, no drive mounted.
 */
class LocalServersTest {
	/**
	 * The temporary home, as a canonical path, under which each test makes its folders.
	 */
	static File home;
	static {
		try {
			home = Files.createTempDirectory("server-test-home").toFile().getCanonicalFile();
			// Set in a static block, so user.home and the preferences root point at the temporary
			// home before @BeforeAll builds anything.
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception, so the failure is wrapped.
			throw new ExceptionInInitializerError(e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Built with no arguments, so no debug host is set and debug actions stay off until a test
		// sets one.
		instance.set(null, c.newInstance((Object) new String[0]));
		DBServer.getInstance().startup();
		AppSettings.setActualComputerName("testbox");
		MainServer.getInstance().startup();
		ShellExtSocketServer.getServer().startup();
		ShellExtIconOverlayServer.getServer().startup();
	}

	@AfterAll
	static void stop() throws Exception {
		// Shuts the servers down in the reverse order of startup.
		ShellExtIconOverlayServer.getServer().shutdown();
		ShellExtSocketServer.getServer().shutdown();
		MainServer.getInstance().shutdown();
	}

	private static String action(String query) throws IOException {
		URL url = new URL("http://127.0.0.1:" + AppSettings.getServerPort("http") + "/actions?" + query);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// A 10-second read timeout makes a server that never answers fail the call instead of
		// blocking it.
		con.setReadTimeout(10000);
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String enc(File f) throws IOException {
		return URLEncoder.encode(f.getPath(), "UTF-8");
	}

	private static File dir(String name) {
		File d = new File(home, name);
		// mkdirs returns false for a folder that already exists, so each name can be made only
		// once per run.
		assertTrue(d.mkdirs());
		return d;
	}

	@Test
	void menuForALocalFolderOffersLinkingOnlyWhereTheCodeAllowsIt() throws Exception {
		File docs = dir("docs");
		// A plain folder in the home gets a separator and the link item.
		assertEquals("{\"menuItems\":[{\"name\":\"-\",\"action\":0,\"type\":\"-\"},"
				+ "{\"name\":\"Link folder to CloudBox\",\"icon\":0,\"action\":7}]}",
				action("action=menuItems&path=" + enc(docs)));
		// a system folder gets the separator only
		assertEquals("{\"menuItems\":[{\"name\":\"-\",\"action\":0,\"type\":\"-\"}]}",
				action("action=menuItems&path=" + enc(home.getParentFile())));
		// two linkable folders at once
		File more = dir("more");
		// With two linkable paths, the item's name gives the count of folders.
		assertTrue(action("action=menuItems&path=" + enc(docs) + "&path=" + enc(more))
				.contains("\"name\":\"Link 2 folders to CloudBox\""));
		// a path that is neither in the drive nor readable
		assertEquals("Unexpected action", action("action=menuItems&path=%2Fno%2Fsuch%2Fdir"));
	}

	@Test
	void debugActionsAnswerOnlyInDebugMode() throws Exception {
		File testDir = new File(AppSettings.getConfigDirectory().getParentFile(), "__Zumo__Fw__Test__");
		// Outside debug mode the action returns an empty body and creates nothing.
		assertEquals("", action("action=testFwPath"));
		assertTrue(!testDir.exists());
		AppSettings.setDebugHost("127.0.0.1:9");
		try {
			// With a debug host set, the action returns the test folder's path and creates that
			// folder beside the config directory.
			assertEquals(testDir.getPath(), action("action=testFwPath"));
			assertTrue(testDir.isDirectory());
			assertEquals(String.valueOf(CloudFolderWatcher.getWatcher().hasFilesToScan()), action("action=isScanning"));
		} finally {
			// Resets the private debugHost field to null, which ends debug mode for the other
			// tests.
			Field f = AppSettings.class.getDeclaredField("debugHost");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	void shellExtensionSocketSendsLinkedFoldersAndUpdates() throws Exception {
		File linked = dir("linked");
		// Linked before connecting, so the first line lists this folder with reset true.
		CloudFolderWatcher.getWatcher().addCloudWatch(linked.getPath());
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), AppSettings.getServerPort("socket"))) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Each message from the server is one line of JSON.
			String first = in.readLine();
			assertTrue(first.contains("\"command\":\"update_fw\"") && first.contains("\"reset\":true")
					&& first.contains(linked.getPath()), first);
			File other = dir("other");
			CloudFolderWatcher.getWatcher().addCloudWatch(other.getPath());
			String update = in.readLine();
			// A folder added while the client is connected arrives as an incremental update with
			// reset false.
			assertTrue(update.contains("\"add\":[\"" + other.getPath() + "\"]") && update.contains("\"reset\":false"), update);
			// Passing false takes the folder out of the caches, which the next line reports under
			// remove.
			ShellExtCacheHandler.updateFWCaches(other.getPath(), false);
			assertTrue(in.readLine().contains("\"remove\":[\"" + other.getPath() + "\"]"));
			// Sends the close command as one line before the socket is closed.
			new PrintWriter(s.getOutputStream(), true).print("{\"command\":\"close\"}\r\n");
		}
	}

	@Test
	void closingTheShellExtensionConnectionsEndsAClientThatSendsNothing() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), AppSettings.getServerPort("socket"))) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Gives the server time to start reading from this client, so closeConnections meets a
			// reader that is waiting.
			Thread.sleep(500); // the handler is reading from the client
			// Runs closeConnections on its own thread, so a hang shows as a thread still alive
			// after 10 seconds rather than blocking the test.
			Thread closer = new Thread(ShellExtCacheHandler::closeConnections);
			closer.start();
			closer.join(10000);
			assertTrue(!closer.isAlive(), "closeConnections hangs");
			String line;
			// Skips lines until the close command; a null line means the connection ended without
			// one.
			while ((line = in.readLine()) != null && !line.contains("\"command\":\"close\"")) {
			}
			assertTrue(line != null, "no close command");
		}
	}

	@Test
	void iconOverlaysAnswerForLinkedAndUnknownPaths() throws Exception {
		File pics = dir("pics");
		// addCloudWatch returns the link, whose folder id names the local RemoteFile record of the
		// folder.
		RemoteFile root = RemoteFile.getById(CloudFolderWatcher.getWatcher().addCloudWatch(pics.getPath()).getFolderId());
		// With no remote id yet, the folder gets no overlay, answered as -1.
		assertEquals("-1", action("action=getIconOverlayIndex&path=" + enc(pics)));
		// once on the server the linked folder carries the linked-folder overlay; an unknown path none
		root.setRemoteId(77);
		// Saving a remote id, 77 here, makes the folder count as on the server, so its overlay
		// becomes 5.
		assertTrue(root.save());
		assertEquals("5", action("action=getIconOverlayIndex&path=" + enc(pics)));
		assertEquals("Unexpected action", action("action=getIconOverlayIndex&path=%2Fnowhere"));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), AppSettings.getServerPort("icon"))) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// The icon socket takes one path per line and answers one index per line in the same
			// order: 5 for the linked folder, -1 for the unknown path.
			out.print(pics.getPath() + "\n/nowhere\n");
			out.flush();
			assertEquals("5", in.readLine());
			assertEquals("-1", in.readLine());
			// "close" makes the server end the connection, so the next read returns null.
			out.print("close\n");
			out.flush();
			assertEquals(null, in.readLine());
		}
	}
}
