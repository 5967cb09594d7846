package com.elrador.callbacks;

import com.elrador.util.FileUtility;

import java.util.Map;

/**
 * Reveals the mounted drive when the notification is acted on.
 */
public class OpenZDriveCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	public OpenZDriveCallback() {
	}

	/**
	 * The action URL carries no parameters of its own.
	 */
	public OpenZDriveCallback(Map<String, String> attrs) {
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenZDrive;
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
		FileUtility.revealDrive();
	}
}
