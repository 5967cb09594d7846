package com.elrador.callbacks;

/**
 * A notification with no action: running it does nothing.
 */
public class NullCallback extends NotificationCallback {

	private static final long serialVersionUID = 1L;

	public NullCallback() {
	}

	@Override
	public CallbackType getCallbackType() {
		// Activity has no case in getCallback, so its URL comes back as a NullCallback.
		return CallbackType.Activity;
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
		// nothing to do
	}
}
