/*
 * Keeps server-provided connection details in the shared prefs store: the API host, plus the
 * push-server host, port and key. syncFromServer fetches the server info from ServerAPI and writes
 * all four values inside a block synchronized on the class. The synchronized getters use that same
 * monitor, so a reader never sees a half-updated set. syncFromServerPeriodic limits refreshes
 * through lastSyncTime, guarded by SYNC_LOCK.
 */
package com.elrador.configuration;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.Map;

public class ServerSettings extends Settings {
	/**
	 * Minimum gap between periodic syncs, compared against differences of
	 * System.currentTimeMillis: 120000 ms is two minutes.
	 */
	private static final long CACHE_TIME = 120000L;
	private static final Object SYNC_LOCK = new Object();
	/**
	 * Stays -1 until a sync gets a non-null response, so failed fetches are retried at the next
	 * periodic call.
	 */
	private static long lastSyncTime = -1L;

	public static synchronized String getHost() {
		// Falls back to the authenticated domain until a server host has been stored.
		return prefs.get(
				"server.host",
				Authentication.getInstance().domain
		);
	}
	
	/**
	 * Only used by syncFromServer.
	 */
	private static void setHost(String host) {
		if (host != null) {
			prefs.put("server.host", host);
		}
	}

	public static synchronized String getPushServerHost() {
		return prefs.get("push_server.host", null);
	}

	/**
	 * Only used by syncFromServer.
	 */
	private static void setPushServerHost(String host) {
		if (host != null) {
			prefs.put("push_server.host", host);
		}
	}

	public static synchronized int getPushServerPort() {
		return prefs.getInt("push_server.port", -1);
	}

	/**
	 * Only used by syncFromServer.
	 */
	private static void setPushServerPort(int port) {
		// Unlike the other setters, this one writes even a missing value; syncFromServer passes -1
		// when the response has no port.
		prefs.putInt("push_server.port", port);
	}
	
	public static synchronized String getPushServerSecretKey() {
		return prefs.get("push_server.secret_key", null);
	}
	
	/**
	 * Only used by syncFromServer.
	 */
	private static void setPushServerSecretKey(String secretKey) {
		if (secretKey != null) {
			prefs.put("push_server.secret_key", secretKey);
		}
	}

	public static void syncFromServer() {
		Map response = null;
		try {
			ServerAPI server = ServerAPI.getInstance();
			response = server.getServerInfo();
		} catch (IOException e) {
			// A failed fetch returns without touching the stored values or lastSyncTime.
			return;
		}

		if (response != null) {
			synchronized (ServerSettings.class) {
				setHost(APIHelper.getValue(
						response,
						"api_host",
						Authentication.getInstance().domain
				));
				setPushServerHost(APIHelper.getValue(response, "host", null));
				setPushServerPort(APIHelper.getIntValue(response, "port", -1));
				setPushServerSecretKey(APIHelper.getValue(response, "secret_key", null));
			}
			
			// Record the sync time so syncFromServerPeriodic skips requests within CACHE_TIME.
			synchronized (SYNC_LOCK) {
				lastSyncTime = System.currentTimeMillis();
			}
		}
	}

	public static void syncFromServerPeriodic() throws RemoteServerException {
		synchronized (SYNC_LOCK) {
			// Example: last sync at 10,000 ms and now 100,000 gives 90,000, not above 120,000, so
			// the sync is skipped; at 130,001 the gap is 120,001 and a sync runs. SYNC_LOCK is
			// held during the fetch, so concurrent callers wait instead of fetching twice.
			if (lastSyncTime < 0L || System.currentTimeMillis() - lastSyncTime > CACHE_TIME) {
				syncFromServer();
			}
		}
	}
}
