package com.elrador.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.SpeedSettings;
import com.elrador.file.RemoteFile;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The speed and progress the status console and tray show come from the transfers' own reports:
 * ServerAPI's upload dispatcher reports each chunk from its resume offset (the start size), and
 * only the bytes moved since the last report count towards the speed. A bandwidth limit holds the
 * transfers back to it.
 */
public class SpeedProgressDispatcherTest {

	static {
		try {
			String home = Files.createTempDirectory("io-home").toString();
			System.setProperty("user.home", home);
			System.setProperty("java.util.prefs.userRoot", home + "/.java");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void uploadSpeedCountsTheBytesSentAcrossChunksAndListenersSeeEachStep() {
		SpeedProgressDispatcher upload = new SpeedProgressDispatcher(false);
		final List<Long> seen = new ArrayList<Long>();
		upload.addProgressListener(new ProgressListener() {
			public void progressUpdate(RemoteFile file, long done, long total) {
				seen.add(done);
			}

			public void progressComplete(RemoteFile file) {
				seen.add(-1L);
			}
		});
		RemoteFile file = new RemoteFile();
		file.setName("big.bin");
		long mb = 1 << 20;

		upload.setCurrentFile(file);
		upload.setStartSize(0);
		upload.dispatchProgress(0, 10 * mb);
		upload.dispatchProgress(2 * mb, 10 * mb);
		// the second chunk resumes at 2 MB: its own count starts at 0 again
		upload.setStartSize(2 * mb);
		upload.dispatchProgress(0, 10 * mb);
		upload.dispatchProgress(3 * mb, 10 * mb);
		upload.dispatchComplete();

		long speed = SpeedManager.currentUploadSpeed();
		// 5 MB within one second (the shortest span counted)
		assertEquals(5 * mb, speed);
		assertEquals(0, SpeedManager.currentDownloadSpeed(), "downloads are counted apart");
		assertEquals(-1L, (long) seen.get(seen.size() - 1));
		assertTrue(seen.contains(5 * mb), "progress is counted from the resume offset: " + seen);

		// after the end of a transfer, the next one's first report adds nothing
		upload.setStartSize(4 * mb);
		upload.dispatchProgress(0, 8 * mb);
		assertEquals(speed, SpeedManager.currentUploadSpeed());
	}

	@Test
	public void aBandwidthLimitHoldsBackBuffersOfLessThanAMillisecondEach() {
		SpeedSettings.setMaxDownloadBandwidth(2000000, false);
		try {
			long start = System.currentTimeMillis();
			// 200 buffers of 1000 bytes at 2,000,000 bytes a second take 100 ms
			for (int i = 0; i < 200; i++)
				ThrottleManager.requestBandwidth(null, 1000, true);
			assertTrue(System.currentTimeMillis() - start >= 90);
		} finally {
			SpeedSettings.setMaxDownloadBandwidth(0, false);
		}
	}
}
