package com.elrador.configuration.whitelabel;

/**
 * Colours ("RRGGBB") of the storage bar on the console's general settings page, from plenty of
 * room (green) to full (red).
 */
public class ConsoleGeneralSettingsPageConfig {

	public static String getStorageGreenColor() {
		return "6DBE45";
	}

	public static String getStorageYellowColor() {
		return "F2D024";
	}

	public static String getStorageOrangeColor() {
		return "F28C24";
	}

	public static String getStorageRedColor() {
		return "D93A2B";
	}
}
