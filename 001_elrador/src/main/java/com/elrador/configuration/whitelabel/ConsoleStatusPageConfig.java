package com.elrador.configuration.whitelabel;

/**
 * Colours ("RRGGBB") of the current-transfer box on the console's status page.
 */
public class ConsoleStatusPageConfig {

	public static String getTransferHeaderBackgroundColor() {
		return "D6E3F2";
	}

	public static String getTransferBorderColor() {
		return "A9BFD6";
	}

	public static String getTransferBackgroundColor() {
		return "FFFFFF";
	}
}
