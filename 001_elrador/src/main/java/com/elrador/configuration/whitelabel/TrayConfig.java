/*
 * Supplies fixed tray icon resource paths: online and offline icons plus a six-frame spinning
 * sequence, built as a new array on each call.
 */
package com.elrador.configuration.whitelabel;

public class TrayConfig {

	public static String getStatusIcon () {
		return "status/online.png";
	}

	public static String getOfflineStatusIcon () {
		return "status/offline.png";
	}

	public static String[] getStatusSpinningIcons() {
		return new String[] { "status/spin1.png", "status/spin2.png",
				"status/spin3.png", "status/spin4.png", "status/spin5.png",
				"status/spin6.png" };
	}
}
