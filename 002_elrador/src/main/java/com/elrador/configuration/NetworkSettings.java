/*
 * Static getters and setters for proxy settings on the shared prefs node. Writes land in that
 * node, and Settings.save flushes them to the backing store. Getters never return null: enum
 * values are read back by name, while strings and the port fall back to "" and 0.
 */
package com.elrador.configuration;

/**
 * Proxy settings kept in prefs (keys network.*).
 */
public class NetworkSettings extends Settings {

	/**
	 * Stored by constant name, so renaming a constant makes old stored values fall back to
	 * Automatic.
	 */
	public enum ProxySetting {
		NoProxy,
		Automatic,
		Manual
	}

	private static final String PROXY_SETTING = "network.proxySetting";
	private static final String PROXY_HOST = "network.proxyHost";
	private static final String PROXY_PORT = "network.proxyPort";
	private static final String USERNAME = "network.proxyUsername";
	private static final String PASSWORD = "network.proxyPassword";

	/**
	 * Automatic (the system's settings) when never set.
	 */
	public static ProxySetting getProxySetting() {
		try {
			// An unknown or renamed stored name gives Automatic.
			return ProxySetting.valueOf(prefs.get(PROXY_SETTING, ProxySetting.Automatic.name()));
		} catch (IllegalArgumentException e) {
			return ProxySetting.Automatic;
		}
	}

	public static void setProxySetting(ProxySetting setting) {
		prefs.put(PROXY_SETTING, setting.name());
	}

	public static String getProxyHost() {
		return prefs.get(PROXY_HOST, "");
	}

	public static void setProxyHost(String host) {
		// Preferences.put rejects a null value, so null is stored as "".
		prefs.put(PROXY_HOST, host == null ? "" : host);
	}

	/**
	 * 0 when never set.
	 */
	public static int getProxyPort() {
		// 0 means no port was ever set.
		return prefs.getInt(PROXY_PORT, 0);
	}

	public static void setProxyPort(int port) {
		prefs.putInt(PROXY_PORT, port);
	}

	public static String getUsername() {
		return prefs.get(USERNAME, "");
	}

	public static void setUsername(String username) {
		prefs.put(USERNAME, username == null ? "" : username);
	}

	public static String getPassword() {
		return prefs.get(PASSWORD, "");
	}

	public static void setPassword(String password) {
		// As with the host, null becomes "" before it is stored.
		prefs.put(PASSWORD, password == null ? "" : password);
	}
}
