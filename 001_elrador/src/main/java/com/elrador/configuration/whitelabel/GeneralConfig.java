package com.elrador.configuration.whitelabel;

/**
 * Fixed branding values. getFlavor is constant, so isZumo always returns true.
 */
public class GeneralConfig {
	
	public static boolean isZumo () {
		String flavor = getFlavor();
		return flavor.equals("zumo");
	}
	
	public static String getFlavor () {
		return "zumo";
	}
	
	public static String getBrandName () {
		return "CloudBox";
	}
	
	/** The product name without spaces: names the config directory, log, lock and pid files. */
	public static String getName () {
		return "CloudBox";
	}
	
	/** The application name shown in the log at start. */
	public static String getApp () {
		return getBrandName();
	}
	
	public static String getServer () {
		return "www.cloudbox.example";
	}
	
	public static String getCompany() {
		return "Example Software, Inc.";
	}
	
	public static String getTrayIcon() {
		return "icon_status.png";
	}
	
	public static String getTrayIconLarge() {
		return "icon_status_large.png";
	}
	
	public static long getDriveSpace () {
		// 107,374,182,400 bytes. The L suffixes keep the product in long arithmetic, because an
		// int result would overflow.
		return 1024L * 1024L * 1024L * 100L; // 100GB
	}
	
	public static boolean getShowWizardOnStartup() {
		return true;
	}
	
	public static boolean getShowWizardOnOpen() {
		return false;
	}
	
	public static boolean getShowTrayWizard() {
		return false;
	}
}
