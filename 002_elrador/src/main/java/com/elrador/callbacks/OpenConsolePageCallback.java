/*
 * A notification action that opens the console on a page named by the "page" URL attribute. getUrl
 * writes that name back as a parameter, and safeRun runs on the UI thread.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

import java.util.Map;

/**
 * Opens the console on a page (a CentralConsole.Page name, parameter "page").
 */
public class OpenConsolePageCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	private static final String PAGE = "page";

	private String page;

	public OpenConsolePageCallback(Map<String, String> attrs) {
		// Null when the attribute is absent, which later means the Status page.
		page = attrs.get(PAGE);
	}

	@Override
	public boolean shouldUseUIThread() {
		return true;
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenConsolePage;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
		return baseUrl() + urlParameter(PAGE, page);
	}

	@Override
	public void safeRun() {
		CentralConsole.Page target = CentralConsole.Page.Status;
		if (page != null) {
			try {
				// valueOf needs the exact constant name. "iTunes" matches, but "itunes" throws and
				// leaves Status as the page.
				target = CentralConsole.Page.valueOf(page);
			} catch (IllegalArgumentException e) {
				// unknown page name: the status page is shown
			}
		}
		ZumoUI.getInstance().getConsole().openTo(target);
	}
}
