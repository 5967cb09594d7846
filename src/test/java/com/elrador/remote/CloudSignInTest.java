/*
 * Runs the client against a cloud process started from a Java source file, with its own HTTP, push
 * and relay ports, data directory, one user and a quota. Setup installs the program's Application,
 * pointed at that process by debug arguments, and records every application event in a shared list
 * that later tests poll to wait for connection changes. The ordered tests share one account. They
 * cover a refused sign-in, a good sign-in with quota and settings reads, a signed page URL, a push
 * from a second client, and then the loss and return of the service. Raw HTTP helpers reach the
 * process directly, outside the client's API.
 */
package com.elrador.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.configuration.UserSettings;
import com.elrador.db.TestHome;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.sync.PushHandler;
import com.elrador.util.URLHelper;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The client against the cloud stand-in (stubs/cloud/CloudStandIn.java) run as a subprocess, the
 * way the program joins it after "/debug 127.0.0.1:PORT": sign-in, verification, account reads,
 * pages with login, push and the offline state. The tests run in order on one account.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
public class CloudSignInTest {

	static {
		TestHome.init();
	}

	/**
	 * Chosen once, so a relaunch in the last test comes back on the same ports.
	 */
	private static int port, pushPort, relayPort;
	private static File cloudDir;
	private static Process cloud;
	/**
	 * Filled by the application's listener and polled by the tests; the copy-on-write list allows
	 * adding while another thread runs contains.
	 */
	private static final List<Application.Event> events = new CopyOnWriteArrayList<Application.Event>();

	@BeforeAll
	public static void startCloud() throws Exception {
		port = freePort();
		pushPort = freePort();
		relayPort = freePort();
		cloudDir = Files.createTempDirectory("cloud").toFile();
		cloud = launchCloud();
		// The program's own object, built as main builds it (without starting its components).
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, c.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + port }));
		// Every event is recorded; tests clear the list before they wait for a new one.
		Application.getInstance().addEventListener(new EventListener() {
			public void onApplicationEvent(Application.Event e) {
				events.add(e);
			}
		});
	}

	@AfterAll
	public static void stopCloud() {
		// Shuts the push handler down and clears the sign-in before ending the process.
		PushHandler.getHandler().shutdown();
		UserSettings.clearAuthSettings();
		if (cloud != null) {
			cloud.destroy();
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	private static Process launchCloud() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Output is appended to one log, so the log from before a relaunch is kept.
		Process p = new ProcessBuilder(java, "stubs/cloud/CloudStandIn.java", "--port", "" + port,
				"--push-port", "" + pushPort, "--relay-port", "" + relayPort, "--dir", cloudDir.getPath(),
				"--user", "me@example.com:secret", "--quota", "5000000").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(cloudDir + ".log"))).start();
		// Returns once the HTTP port accepts a connection, trying 600 times 100 ms apart, and
		// gives up with an exception after about a minute.
		for (int i = 0; i < 600; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("cloud stand-in did not start");
	}

	private static String get(String url, int[] status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		status[0] = con.getResponseCode();
		// For statuses of 400 and above the body is on the error stream.
		InputStream in = status[0] < 400 ? con.getInputStream() : con.getErrorStream();
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies until read reports no more bytes, then closes the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	@Order(1)
	public void wrongPasswordIsRefusedAndUnknownTokenNotVerified() {
		Authentication auth = Authentication.getInstance();
		// A wrong password leaves no token. An unknown token then fails verification and leaves
		// the verified flag unset.
		auth.signin("me@example.com", "wrong");
		assertFalse(auth.isAuthenticated());
		auth.setToken("not-a-token");
		assertFalse(auth.verifyAuthentication());
		assertFalse(UserSettings.isVerified());
		UserSettings.clearAuthSettings();
	}

	@Test
	@Order(2)
	public void signInVerifiesAndReadsQuotaAndSettings() throws Exception {
		Authentication auth = Authentication.getInstance();
		auth.signin("me@example.com", "secret");
		assertTrue(auth.isAuthenticated());
		assertEquals("me@example.com", UserSettings.getEmail());
		assertTrue(auth.verifyAuthentication());
		assertTrue(UserSettings.isVerified(), "a verified sign-in lets the push connection start");

		Map<String, Object> quota = ServerAPI.getInstance().getQuota();
		// The limit and the amount left both equal the quota given at launch, because nothing is
		// stored yet.
		assertEquals(5000000L, ((Number) quota.get("storage_limit")).longValue());
		assertEquals(5000000L, ((Number) quota.get("storage_left")).longValue());
		Map<String, Object> settings = ServerAPI.getInstance().getSettings();
		assertEquals("me@example.com", settings.get("email"));
		assertTrue(ServerAPI.getInstance().ping() >= 0);
	}

	@Test
	@Order(3)
	public void pageWithLoginIsAcceptedAndATamperedOneRefused() throws Exception {
		// The page URL keeps the given path and query and appends the login parameters after "&".
		String url = URLHelper.getPageWithLogin("/files/view?path=%2Fa");
		assertTrue(url.startsWith("http://127.0.0.1:" + port + "/files/view?path=%2Fa&"), url);
		int[] status = new int[1];
		assertTrue(get(url, status).contains("Signed in as me@example.com"));
		assertEquals(200, status[0]);
		get(url.replaceAll("token=[0-9a-f]", "token=x"), status);
		// The first hex digit of the token was replaced by x, so the page is refused with 403.
		assertEquals(403, status[0]);
	}

	@Test
	@Order(4)
	public void changeByAnotherClientIsPushed() throws Exception {
		final List<String> logged = new CopyOnWriteArrayList<String>();
		// A handler on the push logger collects messages, so the test can see that a push command
		// was processed.
		Logger pushLog = Logger.getLogger(PushHandler.class.getName());
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		pushLog.addHandler(h);
		try {
			PushHandler.getHandler().startup();
			// Waits up to 20 seconds for the connected event.
			for (int i = 0; i < 200 && !events.contains(Application.Event.PUSH_SERVER_CONNECTED); i++) {
				Thread.sleep(100);
			}
			assertTrue(PushHandler.getHandler().isConnected());
			Thread.sleep(500); // the subscription reaches the service

			// A second client of the same user creates a folder.
			Authentication auth = Authentication.getInstance();
			// Sign-in parameters of a second client of the same user. They are signed through an
			// instance for another domain, so no user secret goes into the signature.
			Map<String, Object> secondClient = new HashMap<String, Object>();
			secondClient.put("email", "me@example.com");
			secondClient.put("password", "secret");
			// Signed as a client with no user secret yet (another domain's instance holds none).
			Authentication.getAuthentication("second.client").addSignature(APIClient.ZumoDriveDesktop.getKey(),
					null, null, "signin", secondClient);
			String body = post("signin", secondClient);
			// Takes the second client's token out of the JSON reply with a regular expression.
			String secondClientToken = body.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
			Map<String, Object> folder = new HashMap<String, Object>();
			folder.put("path", "/pushed");
			folder.put("remote_id", "-1");
			// The folder update is signed with the second client's token, so the service sees a
			// change from another client that the push connection should report here.
			auth.addSignature(APIClient.ZumoDriveDesktop.getKey(), secondClientToken, null, "update_folder", folder);
			assertTrue(post("update_folder", folder).contains("\"path\":\"/pushed\""));

			// Waits up to 10 seconds for the handler to log the pull command.
			for (int i = 0; i < 100 && !logged.contains("Processing push command: PULL"); i++) {
				Thread.sleep(100);
			}
			assertTrue(logged.contains("Processing push command: PULL"), logged.toString());
		} finally {
			// Removes the log handler and stops the push handler even when an assertion fails.
			pushLog.removeHandler(h);
			PushHandler.getHandler().shutdown();
		}
	}

	private static String post(String api, Map<String, Object> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Builds a form body of URL-encoded key=value pairs joined by "&".
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + api)
				.openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// Any status other than 200 fails the test, and the message names the API that was called.
		assertEquals(200, con.getResponseCode(), api);
		return new String(readAll(con.getInputStream()), StandardCharsets.UTF_8);
	}

	@Test
	@Order(5)
	public void offlineWhenTheServiceStopsAndOnlineWhenItReturns() throws Exception {
		// the push thread the last test stopped ends first, so that one thread runs
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("PushHandler")) {
				// Found by thread name; join waits until the earlier thread has ended.
				t.join();
			}
		}
		// Cleared so that only events of this connection are checked.
		events.clear();
		PushHandler.getHandler().startup();
		for (int i = 0; i < 200 && !events.contains(Application.Event.PUSH_SERVER_CONNECTED); i++) {
			Thread.sleep(100);
		}
		assertTrue(events.contains(Application.Event.PUSH_SERVER_CONNECTED));
		events.clear();
		cloud.destroy();
		// waitFor makes sure the process is gone before the disconnect is awaited.
		cloud.waitFor();
		// the push connection's end is seen at once, not at the next heartbeat
		for (int i = 0; i < 100 && !events.contains(Application.Event.PUSH_SERVER_DISCONNECTED); i++) {
			Thread.sleep(100);
		}
		assertTrue(events.contains(Application.Event.PUSH_SERVER_DISCONNECTED));
		// While the service is down, a ping fails but leaves the offline state unchanged, while a
		// failed quota read sets it and fires DISCONNECTED.
		assertThrows(ServerOfflineException.class, () -> ServerAPI.getInstance().ping());
		assertFalse(ConnectionHandler.isOffline(), "a ping alone does not mark the client offline");
		assertThrows(RemoteServerException.class, () -> ServerAPI.getInstance().getQuota());
		assertTrue(ConnectionHandler.isOffline());
		assertTrue(events.contains(Application.Event.DISCONNECTED));

		// Relaunch with the same ports and data directory; the next successful call returns the
		// client to online and fires CONNECTED.
		cloud = launchCloud();
		assertEquals("me@example.com", ServerAPI.getInstance().getSettings().get("email"));
		assertFalse(ConnectionHandler.isOffline());
		assertTrue(events.contains(Application.Event.CONNECTED));
	}
}
