package com.elrador.configuration.whitelabel;

/**
 * Branding of the setup wizard: colours as "RRGGBB", images as resource names.
 */
public class SetupWizardConfig {

	public static String getBackgroundColor() {
		return "FFFFFF";
	}

	public static String getHeaderTextColor() {
		return "396699";
	}

	public static String getHeaderGradientImage() {
		return "wizard/header_gradient.png";
	}

	public static String getHeaderImage() {
		return "wizard/header.png";
	}

	/**
	 * A partner logo shown beside the header; null when the brand has none.
	 */
	public static String getHeaderLogoImage() {
		return null;
	}

	/**
	 * Animated GIF shown while the wizard waits.
	 */
	public static String getSpinnerImage() {
		return "wizard/spinner.gif";
	}
}
