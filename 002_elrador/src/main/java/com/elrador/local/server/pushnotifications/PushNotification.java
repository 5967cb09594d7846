package com.elrador.local.server.pushnotifications;

import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A notification to the cloud that is sent a short while after it is first asked for, so that
 * requests arriving in the meantime go out together in one push.
 */
public abstract class PushNotification {

	private static final Log log = LogFactory.getLog(PushNotification.class);

	/**
	 * Milliseconds between the first request and the push.
	 */
	private static final long PUSH_DELAY = 5000L;

	private boolean scheduled = false;

	public abstract String getName();

	/**
	 * Sends what was gathered since the last push.
	 */
	protected abstract void executePushNotification();

	/**
	 * Schedules one push unless one is already pending.
	 */
	protected void schedulePushNotification() {
		synchronized (this) {
			if (scheduled) {
				return;
			}
			scheduled = true;
		}
		log.debug("scheduling " + getName());
		RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
			@Override
			public void safeRun() {
				synchronized (PushNotification.this) {
					scheduled = false;
				}
				executePushNotification();
			}
		}, PUSH_DELAY);
	}
}
