package com.elrador.configuration.whitelabel;

/**
 * Branding of the console's About page.
 */
public class ConsoleAboutPageConfig {

	public static String getLogoImage() {
		return "console/about_logo.png";
	}
}
