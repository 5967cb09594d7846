package com.elrador.configuration;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.util.LRUCache;

/**
 * Static accessors for transfer speed preferences kept in prefs. Chunk sizes adapt to measured
 * chunk times unless a bandwidth limit above 0 is stored.
 */
public class SpeedSettings extends Settings {
	
	protected static final long DEFAULT_DOWNLOAD_CHUNK_SIZE = 1024 * 1024 * 4; // 4MB
	protected static final long DEFAULT_UPLOAD_CHUNK_SIZE = 1024 * 1024 * 8; // 8 MB
	protected static final long MAX_DOWNLOAD_CHUNK_SIZE = 1024 * 1024 * 64; // 64MB
	protected static final long MAX_UPLOAD_CHUNK_SIZE = 1024 * 1024 * 64; // 64MB
	
	protected static final long MIN_DOWNLOAD_CHUNK_SIZE = 1024 * 512; // 512K
	protected static final long MIN_UPLOAD_CHUNK_SIZE = 1024 * 1024 * 4; // 4MB
	
	protected static final int SECONDS_PER_DOWNLOAD_CHUNK = 10;
	protected static final int SECONDS_PER_UPLOAD_CHUNK = 60;
	
	protected static final int DEFAULT_SCALE_FACTOR = 75;
	protected static final int MINIMUM_SCALE_FACTOR = 0;
	protected static final int MAXIMUM_SCALE_FACTOR = 100;
	
	/**
	 * Fractions of the base download chunk size, tried in turn for each file. With the 4MB default
	 * base they give 512K, 1MB, 2MB, 3MB and 4MB.
	 */
	protected static final double[] CHUNK_MULTIPLIER = new double[] { 0.125,
			0.25, // 1MB
			0.5, // 2MB
			0.75, // 3MB
			1 };
	
	/**
	 * Next CHUNK_MULTIPLIER index per file. A file with no entry starts again at index 0. Capacity
	 * is StreamerManager.NUM_THREADS.
	 */
	protected static LRUCache<RemoteFile, Integer> chunkFactorIndex = new LRUCache<RemoteFile, Integer>(
			StreamerManager.NUM_THREADS);
				
	// ----------- download settings
	
	public static long getMaxDownloadBandwidth () {
		// 0 (the default) means no limit; any value above 0 stops chunk time tuning.
		return prefs.getLong("speed.maxDownloadBandwidth", 0);
	}

	public static void setMaxDownloadBandwidth (long limitBandwidth) {
		setMaxDownloadBandwidth(limitBandwidth, true);
	}
	
	/***
	 * @param limitBandwidth
	 *            limit bandwidth in bytes/second
	 */
	public synchronized static void setMaxDownloadBandwidth (long limitBandwidth, boolean internal) {
		// Calls with internal=true are ignored outside automatic mode; only internal=false always
		// stores the limit.
		if(internal && !getAutomaticMode()) {
			return;
		}
		prefs.putLong("speed.maxDownloadBandwidth", limitBandwidth);
		// Example: 100 KB/s * 10 s = 1,024,000 bytes, which getChunkSize rounds to 1MB.
		long newSize = getChunkSize(limitBandwidth * SECONDS_PER_DOWNLOAD_CHUNK, true);
		setDownloadChunkSize(newSize);
	}
	
	// adjusts downloadChunkSize if the last full chunk took appreciably less
	// or appreciably more time than SECONDS_PER_DOWNLOAD_CHUNK
	public synchronized static void setLastFullChunkDownloadTime (long sec) {
		// do nothing if bandwidth limit has been set
		if(getMaxDownloadBandwidth() > 0) {
			return;
		}
		
		// Doubles when the last chunk took under 5 s and halves when it took over 20 s. The two
		// cases cannot both hold for one value of sec.
		if (getDownloadChunkSize() < MAX_DOWNLOAD_CHUNK_SIZE
				&& SECONDS_PER_DOWNLOAD_CHUNK > 2 * sec) {
			// adjust chunkSize up (for next download)
			setDownloadChunkSize(getDownloadChunkSize() * 2);
		}
				
		if (getDownloadChunkSize() > MIN_DOWNLOAD_CHUNK_SIZE
				&& sec > SECONDS_PER_DOWNLOAD_CHUNK * 2) {
			// adjust chunkSize down (for next download)
			setDownloadChunkSize(getDownloadChunkSize() / 2);
		}
	}
	
	// ------------ upload settings
	
	public static long getMaxUploadBandwidth () {
		return prefs.getLong("speed.maxUploadBandwidth", 0);
	}

	public static void setMaxUploadBandwidth (long limitBandwidth) {
		setMaxUploadBandwidth(limitBandwidth, true);
	}
	
	/***
	 * @param limitBandwidth
	 *            limit bandwidth in bytes/second
	 */
	public synchronized static void setMaxUploadBandwidth (long limitBandwidth, boolean internal) {
		if(internal && !getAutomaticMode()) {
			return;
		}
		prefs.putLong("speed.maxUploadBandwidth", limitBandwidth);
		long newSize = getChunkSize(limitBandwidth * SECONDS_PER_UPLOAD_CHUNK, false);
		setUploadChunkSize(newSize);
	}
	
	// adjusts uploadChunkSize if the last full chunk took appreciably less
	// or appreciably more time than SECONDS_PER_UPLOAD_CHUNK
	public synchronized static void setLastFullChunkUploadTime (long sec) {
		// do nothing if bandwidth limit has been set
		if(getMaxUploadBandwidth() > 0) {
			return;
		}
		
		// Doubles under 30 s and halves over 120 s, for at most one change per call.
		if (getUploadChunkSize() < MAX_UPLOAD_CHUNK_SIZE
				&& SECONDS_PER_UPLOAD_CHUNK > 2 * sec) {
			// adjust chunkSize up (for next upload)
			setUploadChunkSize(getUploadChunkSize() * 2);
		}
		else if (getUploadChunkSize() > MIN_UPLOAD_CHUNK_SIZE
				&& sec > SECONDS_PER_UPLOAD_CHUNK * 2) {
			// adjust chunkSize down (for next upload)
			setUploadChunkSize(getUploadChunkSize() / 2);
		}
	}
			
	// --------- chunk size settings
	
	public static long getDownloadChunkSize() {
		return getDownloadChunkSize(null);
	}

	/**
	 * Each call with a file moves that file one step up CHUNK_MULTIPLIER, so its chunks grow from
	 * 1/8 of base to base. The result is clamped to 512K..64MB. For example, a 2MB base gives 256K
	 * on the first call, which is raised to 512K.
	 */
	public static long getDownloadChunkSize(RemoteFile file) {
		long base = prefs.getLong("speed.downloadChunkSize",
				DEFAULT_DOWNLOAD_CHUNK_SIZE);
		long newSize = base;
		if (file != null) {
			Integer idx = chunkFactorIndex.get(file);
			if (idx == null)
				idx = 0;
			newSize = (long) (base * CHUNK_MULTIPLIER[idx]);
			// check if there is something larger to try next time
			if (idx < CHUNK_MULTIPLIER.length - 1)
				chunkFactorIndex.put(file, idx + 1);
		}
		
		// ensure minimum
		if(newSize < MIN_DOWNLOAD_CHUNK_SIZE) {
			return MIN_DOWNLOAD_CHUNK_SIZE;
		}
		// ensure maximum
		if(newSize > MAX_DOWNLOAD_CHUNK_SIZE) {
			return MAX_DOWNLOAD_CHUNK_SIZE;
		}
		
		return newSize;
	}

	public static void setDownloadChunkSize (long chunkSize) {
		prefs.putLong("speed.downloadChunkSize", chunkSize);
	}
	
	/**
	 * Unlike downloads, this value is returned without clamping.
	 */
	public static long getUploadChunkSize() {
		return prefs.getLong("speed.uploadChunkSize", DEFAULT_UPLOAD_CHUNK_SIZE);
	}
	
	public static void setUploadChunkSize (long chunkSize) {
		prefs.putLong("speed.uploadChunkSize", chunkSize);
	}
	
	/**
	 * Returns the size of the chunks we should try to upload/download.
	 * 
	 * @param bandwidth
	 *            bytes to transfer per chunk
	 */
	private static long getChunkSize(long bandwidth, boolean isDownload) {
		// 0 means unlimited, so the default size is used.
		if (bandwidth == 0)
			return isDownload ? DEFAULT_DOWNLOAD_CHUNK_SIZE : DEFAULT_UPLOAD_CHUNK_SIZE;
		long current = isDownload ? MIN_DOWNLOAD_CHUNK_SIZE : MIN_UPLOAD_CHUNK_SIZE;
		long max = isDownload ? MAX_DOWNLOAD_CHUNK_SIZE : MAX_UPLOAD_CHUNK_SIZE;
		// Doubles from the minimum until it reaches the byte count or the maximum. Example: an
		// upload of 100 KB/s * 60 s = 6,144,000 gives 8MB.
		while (current < bandwidth && current < max)
			current *= 2;
		return current;
	}
	
	public static boolean getAutomaticMode() {
		return prefs.getBoolean("speed.automaticMode", true);
	}

	public static void setAutomaticMode(boolean value) {
		// Stored first so the internal call below is not ignored. Only the download limit is
		// cleared.
		prefs.putBoolean("speed.automaticMode", value);
		if(value) {
			setMaxDownloadBandwidth(0);
		}
	}
	
	public static int getAutomaticScaleFactor() {
		return prefs.getInt("speed.automaticScaleFactor",
				DEFAULT_SCALE_FACTOR);
	}

	public static void setAutomaticScaleFactor(int value) {
		prefs.putInt("speed.automaticScaleFactor", value);
	}
		
	/**
	 * The scale factor range is 0..100; setAutomaticScaleFactor does not enforce it.
	 */
	public static int getMinimumAutomaticScaleFactor() {
		return MINIMUM_SCALE_FACTOR;
	}

	public static int getMaximumAutomaticScaleFactor() {
		return MAXIMUM_SCALE_FACTOR;
	}
}
