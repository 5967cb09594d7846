/*
 * Brings up, at most once per JVM, a full local-server environment and gives the tests helpers to
 * send signed API requests and inspect the helper processes. startRouter launches the router
 * process and points the gateway properties at it. start calls startRouter, writes media files
 * with ffmpeg and a music-library plist, and launches the cloud process. It then builds the
 * Application instance by reflection, starts the database, signs in, enables the server and adds
 * the media folder, and polls until scanning and the relay connection are done. The public static
 * fields carry ports and directories to the tests. call, url, open, body and text form the request
 * path the tests use.
 */
package com.elrador.local.server;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.remote.APIClient;
import com.elrador.remote.Authentication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts, once per test JVM, what the program starts when a media folder is added: a throwaway
 * home, the cloud stand-in and the stand-in router (subprocesses on free loopback ports), the
 * database, sign-in, then AppSettings.setLocalServerEnabled(true) and FolderWatcher.addFolder
 * as CombinedMediaSelector does. The media folder holds two tagged mp3s, two videos and a photo
 * made with ffmpeg, and an iTunes library file lists the mp3s.
 */
public final class LocalServerHarness {
	/**
	 * home is set by the static initializer. media is assigned only after the folder is added and
	 * also serves as the guard that makes start run once.
	 */
	public static File home, media, cloudDir, cloudLog;
	/**
	 * Ports come from freePort or freeUdp. routerHttp stays 0 until startRouter runs, which is its
	 * guard against a second launch.
	 */
	public static int cloudPort, relayPort, routerHttp;
	/**
	 * Every process launched by start(File, String...); each also gets a shutdown hook that
	 * destroys it.
	 */
	private static final List<Process> processes = new ArrayList<Process>();

	static {
		try {
			home = Files.createTempDirectory("ls-test-home").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// user.home and the preferences root move into a fresh temp directory before any test code
		// reads them, so settings and files the program writes stay out of the real home.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
	}

	private LocalServerHarness() {
	}

	/**
	 * Synchronized, so two test classes starting together launch only one router.
	 */
	public static synchronized void startRouter() throws Exception {
		if (routerHttp != 0) {
			return;
		}
		// SSDP and NAT-PMP use UDP ports and the admin page a TCP port; each port is found by
		// binding port 0 and releasing it.
		int ssdp = freeUdp(), natpmp = freeUdp();
		routerHttp = freePort();
		// The router runs as a single-file Java source program on the current JDK, with its output
		// in router.log under the temp home.
		start(new File(home, "router.log"), "stubs/router/StubRouter.java", "ssdp=" + ssdp, "natpmp=" + natpmp,
			"http=" + routerHttp);
		// Blocks until the HTTP port accepts connections: up to 240 tries, 250 ms apart (60 s),
		// then throws.
		waitFor(routerHttp);
		// Set only after waitFor succeeds, so whatever reads these properties finds the router
		// already listening.
		System.setProperty("elrador.gateway.address", "127.0.0.1");
		System.setProperty("elrador.gateway.ssdpPort", Integer.toString(ssdp));
		System.setProperty("elrador.gateway.natpmpPort", Integer.toString(natpmp));
	}

	public static synchronized void start() throws Exception {
		if (media != null) {
			return;
		}
		startRouter();
		linkPrograms();
		File m = new File(home, "media");
		// Each ffmpeg call synthesizes a file from lavfi sources: here a 3 s and a 2 s tone at 192
		// kbit/s, with the title, artist and album tags the song tests check.
		ffmpeg("-f lavfi -i sine=frequency=440:duration=3 -b:a 192k -metadata title=First -metadata artist=Ann"
			+ " -metadata album=Tests", new File(m, "Music/one.mp3"));
		ffmpeg("-f lavfi -i sine=frequency=660:duration=2 -b:a 192k -metadata title=Second -metadata artist=Bob"
			+ " -metadata album=Tests", new File(m, "Music/two.mp3"));
		// clip.mp4 is 160x120 with sound and lasts 3 s. long.mp4 runs 62 s, long enough for the
		// m3u8 test's variant playlist.
		ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10:duration=3 -f lavfi -i sine=duration=3 -c:v libx264"
			+ " -pix_fmt yuv420p -c:a aac -shortest", new File(m, "Videos/clip.mp4"));
		ffmpeg("-f lavfi -i testsrc=size=64x48:rate=5:duration=62 -c:v libx264 -preset ultrafast -pix_fmt yuv420p",
			new File(m, "Videos/long.mp4"));
		// A single 400x300 frame; its 4:3 shape is why a 100x100 thumbnail request returns 100x75.
		ffmpeg("-f lavfi -i testsrc=size=400x300 -frames:v 1", new File(m, "Photos/pic.jpg"));
		File itunes = new File(home, "itunes");
		itunes.mkdirs();
		// Track template: %1$d is the track id, also reused inside the Persistent ID, and %2$s is
		// the file URI, so ids 101 and 102 point at one.mp3 and two.mp3.
		String track = "<key>%1$d</key><dict><key>Track ID</key><integer>%1$d</integer><key>Kind</key>"
			+ "<string>MPEG audio file</string><key>Persistent ID</key><string>%1$d00000000000</string>"
			+ "<key>Location</key><string>%2$s</string></dict>";
		// The playlist lists track 102 before 101, so the playlist test can check that the order
		// survives (two.mp3, then one.mp3).
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>Library Persistent ID</key><string>ABCDEF0123456789</string><key>Tracks</key><dict>"
			+ String.format(track, 101, new File(m, "Music/one.mp3").toURI())
			+ String.format(track, 102, new File(m, "Music/two.mp3").toURI())
			+ "</dict><key>Playlists</key><array><dict><key>Name</key><string>Road Trip</string>"
			+ "<key>Playlist Persistent ID</key><string>BBBB000000000002</string><key>Playlist Items</key><array>"
			+ "<dict><key>Track ID</key><integer>102</integer></dict><dict><key>Track ID</key><integer>101</integer>"
			+ "</dict></array></dict></array></dict></plist>";
		Files.write(new File(itunes, "iTunes Music Library.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

		cloudPort = freePort();
		relayPort = freePort();
		cloudDir = new File(home, "cloud");
		cloudLog = new File(home, "cloud.log");
		// The cloud process keeps its state under cloudDir, where the tests read state.json. Its
		// request log goes to cloudLog, which cloudLogged scans. --user defines the account signed
		// in below.
		start(cloudLog, "stubs/cloud/CloudStandIn.java", "--port", "" + cloudPort, "--push-port", "" + freePort(),
			"--relay-port", "" + relayPort, "--dir", cloudDir.getPath(), "--user", "me@example.com:secret");
		waitFor(cloudPort);

		// the program as started with "/debug 127.0.0.1:<port>" (its components are not started)
		java.lang.reflect.Constructor<Application> app = Application.class.getDeclaredConstructor(String[].class);
		app.setAccessible(true);
		// The private constructor builds the program with the debug arguments aimed at the cloud
		// port. Storing the result in the static instance field lets later singleton lookups find
		// it.
		java.lang.reflect.Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, app.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + cloudPort }));
		// The order follows the program's own start: library folder, database, sign-in, enabling
		// the server, and adding the folder last, after which indexing is awaited.
		AppSettings.setITunesFolder(itunes);
		DBServer.getInstance().startup();
		Authentication.getInstance().signin("me@example.com", "secret");
		AppSettings.setLocalServerEnabled(true);
		FolderWatcher.getWatcher().addFolder(m, false);
		// From here on, later calls return at once.
		media = m;
		// indexing of the shared folder
		for (int i = 0; i < 240 && !text(call("get_scan_progress", false)).contains("\"music\":2"); i++) {
			// Polls get_scan_progress every 500 ms, up to 240 times (2 minutes), until both mp3s
			// count as music. A timeout is not an error here; the tests' own checks fail instead.
			Thread.sleep(500);
		}
		// Same wait, for the two videos.
		for (int i = 0; i < 240 && !text(call("get_scan_progress", false)).contains("\"video\":2"); i++) {
			Thread.sleep(500);
		}
		// the relay's connection to this server
		for (int i = 0; i < 120 && !text(call("ping", true)).contains(LocalServer.getServerId()); i++) {
			// Up to 60 s for the relay route: a ping through relayPort contains the server id only
			// once the relay reaches this server.
			Thread.sleep(500);
		}
	}

	/** A signed request as a client of this user makes it (ServerAPI, the phone client). */
	public static HttpURLConnection call(String action, boolean relay, String... keyValues) throws IOException {
		// LinkedHashMap keeps the caller's key order. keyValues must hold pairs; an odd count
		// throws ArrayIndexOutOfBoundsException.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		// server_id goes in before signing, so the signature covers it.
		params.put("server_id", LocalServer.getServerId());
		// addSignature adds the signing fields to the same params map for this action and server
		// id. The map is then formatted into the query, so changing any value afterwards
		// invalidates the request.
		Authentication.getInstance().addSignature(APIClient.ZumoCastIPhone.getKey(), null,
			LocalServer.getServerId(), action, params);
		// Only the connection object is created. Nothing is sent until the caller asks for the
		// response, so callers can still set headers such as Range.
		return open(url(relay) + "/api/" + action + "?" + com.elrador.util.APIHelper.formatParams(params));
	}

	public static String url(boolean relay) {
		// The direct port is read from the live server each time, so it follows a restart.
		return "http://127.0.0.1:" + (relay ? relayPort : LocalServer.getInstance().getHttpPort());
	}

	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 120 s to read, enough for transcoding responses.
		c.setConnectTimeout(10000);
		c.setReadTimeout(120000);
		return c;
	}

	public static byte[] body(HttpURLConnection c) throws IOException {
		// getResponseCode sends the request if it has not been sent yet. Statuses of 400 and above
		// are read from the error stream, so the bodies of refused requests can be read too.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public static String text(HttpURLConnection c) throws IOException {
		return new String(body(c), StandardCharsets.UTF_8);
	}

	/** Waits until the cloud stand-in's log holds the text, at most 60 s. */
	public static boolean cloudLogged(String text, int times) throws Exception {
		// 120 reads, 500 ms apart, give the 60 s limit; each read takes the whole log afresh.
		for (int i = 0; i < 120; i++) {
			String log = new String(Files.readAllBytes(cloudLog.toPath()), StandardCharsets.UTF_8);
			// Splitting on the quoted text with limit -1 yields one more piece than there are
			// matches, trailing ones included. For example, "xAyA" split on "A" gives
			// ["x","y",""], which is 2 matches.
			if (log.split(java.util.regex.Pattern.quote(text), -1).length - 1 >= times) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}

	public static String routerState(String query) throws IOException {
		return text(open("http://127.0.0.1:" + routerHttp + "/admin" + (query == null ? "" : "?" + query)));
	}

	/** ffmpeg, ffmpegthumbnailer, gm and the segmenter stand-in, where ResourceHelper looks (build dir). */
	private static void linkPrograms() throws Exception {
		// The build directory is two levels above the classpath resource icon_status.png; the
		// links go there.
		File build = new File(ClassLoader.getSystemResource("icon_status.png").toURI()).getParentFile().getParentFile();
		String[][] links = { { "ffmpeg", "ffmpeg" }, { "thumbnailer", "ffmpegthumbnailer" }, { "gm", "gm" } };
		for (String[] l : links) {
			// Each program is found on PATH and linked under the name expected there, e.g.
			// ffmpegthumbnailer as thumbnailer.
			link(new File(build, l[0]), which(l[1]));
		}
		link(new File(build, "segmenter"), new File("stubs/segmenter/segmenter").getAbsoluteFile());
	}

	private static void link(File link, File target) throws IOException {
		// With NOFOLLOW_LINKS, an existing link counts even if its target is gone, so repeated
		// runs leave earlier links as they are.
		if (!Files.exists(link.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			Files.createSymbolicLink(link.toPath(), target.toPath());
		}
	}

	private static File which(String name) {
		// The first executable match in PATH order wins; with none, setup fails and names the
		// program.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, name).canExecute()) {
				return new File(dir, name);
			}
		}
		throw new IllegalStateException(name + " is not installed");
	}

	private static void ffmpeg(String args, File out) throws Exception {
		out.getParentFile().mkdirs();
		// -y overwrites files from earlier runs and -loglevel error keeps output short. args is
		// split on single spaces, so no argument may itself contain a space.
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
		cmd.addAll(Arrays.asList(args.split(" ")));
		cmd.add(out.getPath());
		// inheritIO shows ffmpeg's errors in the test output; a nonzero exit fails the setup.
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("ffmpeg failed: " + cmd);
		}
	}

	private static void start(File log, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		// The running JDK's java launcher runs the .java source file given first in args directly.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(args));
		// stdout and stderr are merged into the log file, which is what cloudLogged reads for the
		// cloud process.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		processes.add(p);
		// Destroys the process when the test JVM exits, so no helper outlives the run.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				p.destroy();
			}
		});
	}

	private static void waitFor(int port) throws Exception {
		for (int i = 0; i < 240; i++) {
			try {
				// A successful TCP connect is the readiness signal; the socket is closed at once.
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(250);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the OS choose a free port. The socket is closed before returning so
		// the subprocess can bind that port.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	private static int freeUdp() throws IOException {
		// Same as freePort, for UDP.
		DatagramSocket s = new DatagramSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}
}
