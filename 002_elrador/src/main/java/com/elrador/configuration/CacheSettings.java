package com.elrador.configuration;

import com.elrador.cache.FileCategory;
import com.elrador.util.FileUtility;

import java.io.File;

/**
 * Where the local cache of drive files lives and how files of each category are kept there
 * (keys cache.*).
 */
public class CacheSettings extends Settings {

	/**
	 * How the files of a category are kept in the local cache.
	 */
	public enum CachePolicy {
		Automatic,
		AlwaysKeep,
		NeverKeep
	}

	private static final String USER_CACHE_DIR = "cache.userCacheDir";
	private static final String ALLOW_DEFLATE = "cache.allowDeflate";
	private static final String CACHE_POLICY = "cache.policy.%s";
	private static final String CACHE_DIR_NAME = "cache";

	/**
	 * The cache directory, created when missing. Unless it was moved, it is "cache" under
	 * getDefaultUserCacheDirRoot().
	 */
	public static File getUserCacheDir() {
		String path = prefs.get(USER_CACHE_DIR, null);
		File dir = (path == null) ? new File(getDefaultUserCacheDirRoot(), CACHE_DIR_NAME) : new File(path);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * Records a new cache directory (after CacheDirMover moved the files there).
	 */
	public static void setUserCacheDir(File dir) {
		prefs.put(USER_CACHE_DIR, dir.getAbsolutePath());
	}

	/**
	 * The folder that holds the cache by default: the local (non-roaming) config directory.
	 */
	public static File getDefaultUserCacheDirRoot() {
		return AppSettings.getLocalConfigDirectory();
	}

	/**
	 * Whether cached copies may be dropped (deflated) to free space.
	 */
	public static boolean getAllowDeflate() {
		return prefs.getBoolean(ALLOW_DEFLATE, true);
	}

	public static CachePolicy getCachePolicy(FileCategory category) {
		String value = prefs.get(String.format(CACHE_POLICY, category.name()), CachePolicy.Automatic.name());
		try {
			return CachePolicy.valueOf(value);
		} catch (IllegalArgumentException e) {
			return CachePolicy.Automatic;
		}
	}

	/**
	 * Deletes the cache directory and everything in it.
	 */
	public static void clearCache() {
		FileUtility.delete(getUserCacheDir());
	}
}
