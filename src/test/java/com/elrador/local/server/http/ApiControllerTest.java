/*
 * Exercises the local server's HTTP API end to end through the shared harness. It covers listing,
 * info and ranged downloads (direct and through the relay), chunked resumable uploads, folder
 * creation, move and a refused delete, and signature checks. It also covers indexed songs, videos
 * and playlists, audio and video streaming, concurrent transcodes and thumbnails. Most requests go
 * through LocalServerHarness.call, which signs the parameters; upload builds its own signed
 * multipart POST. Each test works on the files the harness made or on its own folders (Up, Made).
 */
package com.elrador.local.server.http;

import static com.elrador.local.server.LocalServerHarness.body;
import static com.elrador.local.server.LocalServerHarness.call;
import static com.elrador.local.server.LocalServerHarness.media;
import static com.elrador.local.server.LocalServerHarness.open;
import static com.elrador.local.server.LocalServerHarness.text;
import static com.elrador.local.server.LocalServerHarness.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerHarness;
import com.elrador.remote.APIClient;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The local server's HTTP API, called as the user's other clients call it (directly and through the relay). */
@Timeout(300)
class ApiControllerTest {

	@BeforeAll
	static void startServer() throws Exception {
		LocalServerHarness.start();
	}

	@Test
	void listInfoAndRangedDownloadDirectAndThroughRelay() throws Exception {
		// The relay route is checked first, before the download loop relies on it.
		assertTrue(text(call("ping", true)).contains(LocalServer.getServerId()));
		String list = text(call("list", false, "path", "/media/Music"));
		assertTrue(list.contains("\"name\":\"one.mp3\"") && list.contains("\"name\":\"two.mp3\""), list);
		// info must report the byte size of the file on disk.
		assertTrue(text(call("info", false, "path", "/media/Music/one.mp3")).contains("\"size\":" + file("Music/one.mp3").length()));
		byte[] all = Files.readAllBytes(file("Music/one.mp3").toPath());
		for (boolean relay : new boolean[] { false, true }) {
			HttpURLConnection c = call("download", relay, "path", "/media/Music/one.mp3");
			// The Range header is inclusive at both ends, so bytes=100-199 is 100 bytes, matched
			// against copyOfRange(all, 100, 200), whose end is exclusive. A 206 status means the
			// range was honoured, both directly and through the relay.
			c.setRequestProperty("Range", "bytes=100-199");
			assertEquals(206, c.getResponseCode());
			assertArrayEquals(Arrays.copyOfRange(all, 100, 200), body(c));
		}
	}

	@Test
	void uploadInChunksResumesAtTheOffset() throws Exception {
		// 70000 seeded random bytes, so a chunk stored at the wrong offset changes the file.
		byte[] data = new byte[70000];
		new java.util.Random(1).nextBytes(data);
		HttpURLConnection c = call("should_update_file", false, "path", "/media/Up/data.bin");
		// For a file that does not exist yet, the server answers 602 with offset 0.
		assertEquals(602, c.getResponseCode());
		assertTrue(text(c).contains("\"offset\":0"));
		// The first chunk is bytes 0 to 29999 at offset 0, not complete. The server then reports
		// offset 30000, where the remaining 40000 bytes resume with complete set.
		assertEquals(200, upload("/media/Up/data.bin", Arrays.copyOfRange(data, 0, 30000), 0, false));
		assertTrue(text(call("should_update_file", false, "path", "/media/Up/data.bin")).contains("\"offset\":30000"));
		assertEquals(200, upload("/media/Up/data.bin", Arrays.copyOfRange(data, 30000, data.length), 30000, true));
		assertArrayEquals(data, Files.readAllBytes(file("Up/data.bin").toPath()));
	}

	@Test
	void foldersMoveAndRefusedDelete() throws Exception {
		// update_folder must create the folder on disk.
		assertEquals(200, call("update_folder", false, "path", "/media/Made").getResponseCode());
		assertTrue(file("Made").isDirectory());
		Files.write(file("Made/a.txt").toPath(), "a".getBytes());
		Thread.sleep(1500);
		String moved = text(call("move", false, "path", "/media/Made/a.txt", "new_path", "/media/Made/b.txt"));
		assertTrue(moved.contains("\"name\":\"b.txt\""), moved);
		assertTrue(file("Made/b.txt").exists() && !file("Made/a.txt").exists());
		// The delete is refused with 403 and the file remains.
		assertEquals(403, call("delete", false, "path", "/media/Made/b.txt").getResponseCode());
		assertTrue(file("Made/b.txt").exists());
	}

	@Test
	void requestsWithoutAValidSignatureAreRefused() throws Exception {
		// The query carries api_key and server_id but no signature fields; sent directly, it gets
		// 403.
		String q = "/api/list?path=/media&api_key=" + APIClient.ZumoCastIPhone.getKey() + "&server_id=" + LocalServer.getServerId();
		assertEquals(403, open(url(false) + q).getResponseCode());
		// Through the relay, an api_sig not computed from these parameters is refused too.
		assertEquals(403, open(url(true) + q + "&api_sig=0123456789abcdef0123456789abcdef").getResponseCode());
		HttpURLConnection signedForOther = call("list", false, "path", "/media");
		// A correctly signed URL whose path is changed afterwards no longer matches its signature.
		String other = signedForOther.getURL().toString().replace("path=%2Fmedia", "path=%2Fmedia%2FMusic");
		assertEquals(403, open(other).getResponseCode());
		// A foreign server_id gets 406, a status distinct from the signature failures.
		assertEquals(406, open(url(false) + "/api/ping?server_id=other").getResponseCode());
	}

	@Test
	void indexedSongsVideosAndPlaylists() throws Exception {
		// The tags written by the harness's ffmpeg calls must appear in the order title, album,
		// artist.
		String songs = text(call("get_changed_songs", false, "mtime", "0", "start_id", "0", "size", "50"));
		assertTrue(songs.contains("\"title\":\"First\",\"album\":\"Tests\",\"artist\":\"Ann\""), songs);
		assertTrue(songs.contains("\"title\":\"Second\",\"album\":\"Tests\",\"artist\":\"Bob\""), songs);
		String progress = text(call("get_scan_progress", false));
		assertTrue(progress.contains("\"done\":true") && progress.contains("\"video\":2"), progress);

		String top = text(call("get_video_nodes", false));
		// Finds the top-level node whose file_info name is Videos. [^}]* keeps the match inside
		// that one file_info object, and group 1 is the node id used as parent_id.
		Matcher folder = Pattern.compile("\\{\"id\":(\\d+),\"file_info\":\\{[^}]*\"name\":\"Videos\"").matcher(top);
		assertTrue(folder.find(), top);
		String videos = text(call("get_video_nodes", false, "parent_id", folder.group(1), "show_ancestor_info", "true"));
		// clip.mp4 must be reported as 160x120 and 3.0 s long, as the harness made it.
		assertTrue(videos.contains("\"height\":120,\"width\":160,\"length\":3.0"), videos);
		String info = text(call("get_media_info", false, "path", "/media/Videos/clip.mp4"));
		assertTrue(info.contains("\"video_info\"") && info.contains("\"can_open\":true"), info);

		String playlists = text(call("get_changed_playlists", false, "mtime", "0", "start_id", "0", "size", "50"));
		// The tracks must be the local_server_file_ids of two.mp3 then one.mp3, the order given in
		// the library file.
		assertTrue(playlists.contains("\"name\":\"Road Trip\",\"deleted\":false,\"tracks\":[" + id("Music/two.mp3") + ","
			+ id("Music/one.mp3") + "]"), playlists);
	}

	@Test
	void streamsTranscodeAudioAndVideo() throws Exception {
		// Requests mp3 at 64 kbit/s through the relay.
		HttpURLConnection c = call("stream", true, "path", "/media/Music/one.mp3", "format", "mp3", "bitrate", "64");
		assertEquals("audio/mpeg", c.getContentType());
		// 3 s at 64 kbit/s is 3 x 8000 = 24000 bytes, and the check allows 20000 to 32000. The 192
		// kbit/s source would be about 72000.
		int size = body(c).length;
		// 3 s at 64 kbit/s; the original is 192 kbit/s
		assertTrue(size > 20000 && size < 32000, "size " + size);

		byte[] flv = body(call("stream", false, "path", "/media/Videos/clip.mp4", "format", "flv"));
		// An FLV stream begins with the ASCII signature FLV.
		assertEquals("FLV", new String(flv, 0, 3, "US-ASCII"));

		// a video over 60 s gets a variant playlist, each variant a playlist of segments
		String variants = text(call("stream", false, "path", "/media/Videos/long.mp4", "format", "m3u8"));
		assertTrue(variants.startsWith("#EXTM3U") && variants.contains("#EXT-X-STREAM-INF"), variants);
		// Follows the chain variant playlist, then segment playlist, then one segment, each time
		// opening the first relative stream? line under /api/.
		String sub = text(open(url(false) + "/api/" + firstStreamLine(variants, "format=m3u8playlist")));
		// #EXT-X-ENDLIST marks a complete playlist, not a live one.
		assertTrue(sub.contains("#EXT-X-ENDLIST"), sub);
		byte[] ts = body(open(url(false) + "/api/" + firstStreamLine(sub, "format=m3u8segment")));
		// MPEG-TS packets are 188 bytes long and each starts with sync byte 0x47, so checking
		// offsets 0 and 188 confirms two packets in a row.
		assertTrue(ts.length > 1000 && ts[0] == 0x47 && ts[188] == 0x47, "not MPEG-TS");
	}

	@Test
	void audioRequestsBeyondTheTranscodingWorkersAllAnswer() throws Exception {
		// six transcodes at once on two workers: queued ones are cancelled to make room
		ExecutorService clients = Executors.newFixedThreadPool(6);
		List<Future<Integer>> answers = new ArrayList<Future<Integer>>();
		// A different bitrate per request, so each one is a separate transcode.
		for (final String bitrate : new String[] { "16", "24", "32", "40", "48", "56" }) {
			answers.add(clients.submit(new Callable<Integer>() {
				public Integer call() throws Exception {
					HttpURLConnection c = LocalServerHarness.call("stream", false, "path", "/media/Music/two.mp3",
						"format", "mp3", "bitrate", bitrate);
					// The body is read in full before the status, so each request runs to its end.
					body(c);
					return c.getResponseCode();
				}
			}));
		}
		for (Future<Integer> answer : answers) {
			int code = answer.get(60, TimeUnit.SECONDS);
			// 200 means a finished stream and 404 a request cancelled to make room. Any other
			// status, or no answer within 60 s, fails the test.
			assertTrue(code == 200 || code == 404, "status " + code);
		}
		clients.shutdown();
	}

	@Test
	void thumbnailsOfAPhotoAndAVideo() throws Exception {
		for (String path : new String[] { "/media/Photos/pic.jpg", "/media/Videos/clip.mp4" }) {
			// Both images must fit in 100x100 and keep their 4:3 shape: 400x300 and 160x120 both
			// scale to 100x75.
			HttpURLConnection c = call("get_thumbnail", false, "path", path, "max_width", "100", "max_height", "100");
			assertEquals(200, c.getResponseCode(), path);
			BufferedImage image = ImageIO.read(c.getInputStream());
			assertTrue(image.getWidth() == 100 && image.getHeight() == 75, path + " " + image.getWidth() + "x" + image.getHeight());
		}
	}

	/** As ServerAPI.updateFile sends it: the parameters signed in the query, only the data in the body. */
	private static int upload(String path, byte[] chunk, long offset, boolean complete) throws IOException {
		// Keys go in the order complete (last chunk only), offset, path, server_id before signing.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (complete) {
			params.put("complete", "true");
		}
		params.put("offset", Long.toString(offset));
		params.put("path", path);
		params.put("server_id", LocalServer.getServerId());
		// Signed for update_file with a different APIClient key than call uses. The signature
		// fields join the query, while the body carries only the file part.
		Authentication.getInstance().addSignature(APIClient.ZumoDriveDesktop.getKey(), null, LocalServer.getServerId(),
			"update_file", params);
		HttpPost post = new HttpPost(url(false) + "/api/update_file?" + APIHelper.formatParams(params));
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// FileBody sends a file, so the chunk is written to part.bin in the temp home. Each call
		// overwrites that file, so uploads must not run concurrently.
		File part = new File(LocalServerHarness.home, "part.bin");
		Files.write(part.toPath(), chunk);
		entity.addPart("file", new FileBody(part));
		post.setEntity(entity);
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The response body is consumed so the connection is released; only the status is
		// returned.
		EntityUtils.toByteArray(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}

	private static String firstStreamLine(String playlist, String with) {
		// Lines starting with stream? are the playlist's relative URLs. With no match, the test
		// fails and shows the whole playlist.
		for (String line : playlist.split("\n")) {
			if (line.startsWith("stream?") && line.contains(with)) {
				return line;
			}
		}
		throw new AssertionError("no " + with + " in " + playlist);
	}

	private static String id(String path) throws IOException {
		// The local_server_file_id from info is the id that playlist tracks refer to.
		Matcher m = Pattern.compile("\"local_server_file_id\":(\\d+)").matcher(text(call("info", false, "path", "/media/" + path)));
		assertTrue(m.find());
		return m.group(1);
	}

	private static File file(String path) {
		// Paths are relative to the harness media folder, which start must have set.
		return new File(media, path);
	}
}
