/*
 * Notification action that shows the setup wizard, with an empty description and the bare base
 * URL.
 */
package com.elrador.callbacks;

import com.elrador.ui.wizard.setup.SetupWizard;

public class OpenWizardCallback extends NotificationCallback {
	
	private static final long serialVersionUID = 1309784946235125631L;

	@Override
	public CallbackType getCallbackType() {
		return NotificationCallback.CallbackType.OpenWizard;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
        return baseUrl();
	}

	/**
	 * Runs on the calling thread, since shouldUseUIThread is not overridden.
	 */
	@Override
	public void safeRun() {	
		SetupWizard.getWizard().show();
	}
}
