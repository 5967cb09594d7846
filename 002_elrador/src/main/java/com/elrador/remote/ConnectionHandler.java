package com.elrador.remote;

import com.elrador.app.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the online/offline state of the connection to the cloud service. A change of state is
 * dispatched as Application.Event.CONNECTED or DISCONNECTED.
 */
public class ConnectionHandler {

	private static Log log = LogFactory.getLog(ConnectionHandler.class);

	private static boolean offline = false;

	public static synchronized boolean isOffline() {
		return offline;
	}

	public static void setOffline(boolean value) {
		synchronized (ConnectionHandler.class) {
			if (offline == value) {
				return;
			}
			offline = value;
		}
		log.info(value ? "Server is offline" : "Server is online again");
		// Dispatched outside the lock: listeners may call back into isOffline.
		Application.getInstance().dispatchEvent(
				value ? Application.Event.DISCONNECTED : Application.Event.CONNECTED);
	}
}
