package com.elrador.configuration.whitelabel;

/**
 * Colours ("RRGGBB") of the choice boxes on the wizard's pre-media page.
 */
public class SetupPreMediaConfig {

	public static String getChoicesBorderColor() {
		return "A9BFD6";
	}

	public static String getChoicesBackgroundColor() {
		return "F3F7FB";
	}

	public static String getChoicesNumberColor() {
		return "396699";
	}

	public static String getChoicesTypeColor() {
		return "333333";
	}
}
