/*
 * Static accessors over the shared prefs store inherited from Settings. Each getter and setter
 * pair reads and writes one key under the "misc." prefix, and the getter returns a fixed default
 * when the key is absent. Most methods just pass values through. The exceptions are the per-driver
 * audio flag, whose key is built from a format string; setSyncPlaylists, which also notifies
 * PlaylistManager; and getMachineUUID, which creates and stores an identifier on first use.
 */
package com.elrador.configuration;

import com.elrador.media.itunes.PlaylistManager;

import java.util.UUID;

public class MiscSettings extends Settings {
	private static final String NULL_MODE = "misc.inNullMode";
	/**
	 * A format pattern rather than a full key: the driver string is inserted, so driver "x" gives
	 * "misc.x.hasAudio", and each driver keeps its own independent flag.
	 */
	private static final String HAS_AUDIO = "misc.%s.hasAudio";
	private static final String HAS_CRITICAL_ERRORS = "misc.hasCriticalErrors";
	private static final String CRITICAL_ERRORS_LAST_REPORTED = "misc.criticalErrorsLastReported";
	private static final String HAS_DESKTOP = "misc.hasDesktop";
	private static final String ALWAYS_CHUNK = "misc.alwaysChunk";
	private static final String DB_MIGRATED = "misc.DBMigrated";
	private static final String NO_UI = "misc.noUI";
	private static final String DRIVE_TO_MOUNT = "misc.driveToMount";
	private static final String SYNC_PLAYLISTS = "misc.syncPlaylists";
	private static final String SKIP_UPDATE_VERSION = "misc.skipUpdateVersion";
	private static final String MACHINE_UUID = "misc.machineUUID";
	
	public static boolean getInNullMode() {
		return prefs.getBoolean(NULL_MODE, false);
	}

	public static void setInNullMode(boolean value) {
		prefs.putBoolean(NULL_MODE, value);
	}

	public static boolean getHasAudio(String driver) {
		return prefs.getBoolean(String.format(HAS_AUDIO, driver), false);
	}

	public static void setHasAudio(String driver, boolean value) {
		prefs.putBoolean(String.format(HAS_AUDIO, driver), value);
	}
	
	/**
	 * Deletes the key outright, so a later getHasAudio for that driver falls back to the default
	 * false.
	 */
	public static void removeHasAudio(String driver) {
		prefs.remove(String.format(HAS_AUDIO, driver));
	}
	
	public static boolean hasOtherDesktop() {
		return prefs.getBoolean(HAS_DESKTOP, false);
	}

	public static void setHasOtherDesktop(boolean HasOtherDesktop) {
		prefs.putBoolean(HAS_DESKTOP, HasOtherDesktop);
	}

	public static long getTempServerSize() {
		return prefs.getLong("misc.tempServerSize", 0);
	}

	public static void setTempServerSize(long serverSize) {
		prefs.putLong("misc.tempServerSize", serverSize);
	}
	
	public static void setDiskQuota(long quota) {
		prefs.putLong("misc.diskQuota", quota);
	}
	
	public static long getDiskQuota() {
		// The default is 100 shifted left by 30, that is 100 × 1,073,741,824 = 107,374,182,400.
		// The cast to long comes before the shift because the same shift on an int would overflow.
		return prefs.getLong(
				"misc.diskQuota",
				(long) 100 << 30
		);
	}
	
	public static long getTempSpaceLeft() {
		return prefs.getLong("misc.tempSpaceLeft", 0);
	}
	
	public static void setTempSpaceLeft(long tempSpaceLeft) {
		prefs.putLong("misc.tempSpaceLeft", tempSpaceLeft);
	}
	
	public static boolean getHasCriticalErrors() {
		return prefs.getBoolean(HAS_CRITICAL_ERRORS, false);
	}
	
	public static void setHasCriticalErrors(boolean hasErrors) {
		prefs.putBoolean(HAS_CRITICAL_ERRORS, hasErrors);
	}
	
	public static long getLastErrorReportTimeInSec() {
		return prefs.getLong(CRITICAL_ERRORS_LAST_REPORTED, 0);
	}
	
	public static void setLastErrorReportTimeInSec(long seconds) {
		prefs.putLong(CRITICAL_ERRORS_LAST_REPORTED, seconds);
	}
	
	public static boolean getAlwaysChunk() {
		return prefs.getBoolean(ALWAYS_CHUNK, false);
	}
	
	public static void setAlwaysChunk(boolean alwaysChunk) {
		prefs.putBoolean(ALWAYS_CHUNK, alwaysChunk);
	}
	
	public static boolean getDBMigrated() {
		return prefs.getBoolean(DB_MIGRATED, false);
	}
	
	public static void setDBMigrated(boolean dbMigrated) {
		prefs.putBoolean(DB_MIGRATED, dbMigrated);
	}
	
	public static boolean getNoUI() {
		return prefs.getBoolean(NO_UI, false);
	}
	
	public static void setNoUI(boolean noUI) {
		prefs.putBoolean(NO_UI, noUI);
	}
	
	public static String getDriveToMount() {
		// With no stored value the letter "Z" is returned; nothing here checks the format of a
		// value passed to setDriveToMount.
		return prefs.get(DRIVE_TO_MOUNT, "Z");
	}

	public static void setDriveToMount(String driveToMount) {
		prefs.put(DRIVE_TO_MOUNT, driveToMount);
	}
	
	public static void setSyncPlaylists(boolean syncPlaylists) {
		prefs.putBoolean(SYNC_PLAYLISTS, syncPlaylists);
		// The flag is written first, so it is already stored when PlaylistManager's
		// handleImporterRegistration runs.
		PlaylistManager.getInstance().handleImporterRegistration();
	}

	public static boolean getSyncPlaylists() {
		return prefs.getBoolean(SYNC_PLAYLISTS, false);
	}
	
	public static void setSkipUpdateVersion(float version) {
		prefs.putFloat(SKIP_UPDATE_VERSION, version);
	}

	public static float getSkipUpdateVersion() {
		return prefs.getFloat(SKIP_UPDATE_VERSION, 0.0f);
	}
	
	public static String getMachineUUID() {
		// Created lazily: the first call finds no stored value, generates a random UUID and
		// persists it, and later calls return that stored string unchanged.
		String machineUUID = prefs.get(MACHINE_UUID, null);
		if (machineUUID == null) {
			machineUUID = UUID.randomUUID().toString();
			prefs.put(MACHINE_UUID, machineUUID);
		}
		return machineUUID;
	}
}
