/*
 * Fixed branding values for the preferences console, returned by static getters that hold no
 * state: colours as six hex digits with no leading '#', and images as resource paths that all
 * begin with "console/".
 */
package com.elrador.configuration.whitelabel;

/**
 * Branding of the preferences console: colours as "RRGGBB", images as resource names.
 */
public class ConsoleConfig {

	/**
	 * The begin and end colours form a pair for the console's gradient, so changing one alters the
	 * blend with the other.
	 */
	public static String getBeginGradientColor() {
		return "5C8BC4";
	}

	public static String getEndGradientColor() {
		return "1F3F66";
	}

	public static String getSelectionColor() {
		return "FFFFFF";
	}

	/**
	 * Alpha (0-255) of the selection highlight.
	 */
	public static int getSelectionAlphaValue() {
		// 64 out of 255 gives the highlight roughly a quarter of full opacity.
		return 64;
	}

	public static String getCornerLogoImage() {
		return "console/corner_logo.png";
	}

	public static String getStatusImage() {
		return "console/status.png";
	}

	public static String getLinkedFolderImage() {
		return "console/linked_folders.png";
	}

	public static String getSettingsImage() {
		return "console/settings.png";
	}

	public static String getMusicPhotosImage() {
		return "console/music_photos.png";
	}

	public static String getAboutImage() {
		return "console/about.png";
	}
}
