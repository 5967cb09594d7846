package com.elrador.configuration;

import com.elrador.configuration.whitelabel.GeneralConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Base of the static *Settings classes: one java.util.prefs node per product name
 * (on Linux under ~/.java/.userPrefs/&lt;Name&gt;/prefs.xml).
 */
public abstract class Settings {
	private static Log log = LogFactory.getLog(Settings.class);

	protected static Preferences prefs = Preferences.userRoot().node(GeneralConfig.getName());

	/**
	 * Writes the pending changes to the backing store.
	 */
	public static void save() {
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			log.error("Could not save settings", e);
		}
	}

	/**
	 * Removes every stored setting (uninstall).
	 */
	public static void clearPrefs() {
		try {
			prefs.clear();
			prefs.flush();
		} catch (BackingStoreException e) {
			log.error("Could not clear settings", e);
		}
	}
}
