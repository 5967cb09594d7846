package com.elrador.configuration.whitelabel;

/**
 * Branding of the wizard's no-connection page.
 */
public class SetupNoConnectionConfig {

	public static String getDescriptionImage() {
		return "wizard/no_connection.png";
	}
}
