/*
 * A notification action that hands launchUrl to the SWT Program launcher on the UI thread. The URL
 * comes from the "launchUrl" attribute or from setLaunchUrl, and getUrl writes it back as a
 * parameter.
 */
package com.elrador.callbacks;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;

/**
 * Opens a web page (set with setLaunchUrl) in the user's browser.
 */
public class OpenWebPageCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	private static final String LAUNCH_URL = "launchUrl";

	private String launchUrl;

	/**
	 * Leaves launchUrl null until setLaunchUrl is called; run before then, the callback does
	 * nothing.
	 */
	public OpenWebPageCallback() {
	}

	public OpenWebPageCallback(Map<String, String> attrs) {
		setLaunchUrl(attrs.get(LAUNCH_URL));
	}

	public void setLaunchUrl(String launchUrl) {
		this.launchUrl = launchUrl;
	}

	@Override
	public boolean shouldUseUIThread() {
		return true;
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenWebPage;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
		return baseUrl() + urlParameter(LAUNCH_URL, launchUrl);
	}

	@Override
	public void safeRun() {
		if (launchUrl == null)
			return;
		// Program.launch returns false when no program accepts the URL. That case is only logged,
		// and the user sees nothing.
		if (!Program.launch(launchUrl)) {
			Log log = LogFactory.getLog(OpenWebPageCallback.class);
			log.warn("No program could open " + launchUrl);
		}
	}
}
