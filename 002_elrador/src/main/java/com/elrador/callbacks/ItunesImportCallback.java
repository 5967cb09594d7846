package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

/**
 * "Import new iTunes content": opens the console's iTunes page, where the import is done.
 */
public class ItunesImportCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	public ItunesImportCallback() {
	}

	@Override
	public boolean shouldUseUIThread() {
		return true;
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.ItunesImport;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public void safeRun() {
		ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.iTunes);
	}
}
