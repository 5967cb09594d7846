/*
 * Keeps the settings that the program learns from its servers in one lazily created shared
 * instance. These are API hosts for each action and the push server's host, port and key, stored
 * in a string-keyed map. It also keeps a registry of LocalServerInfo objects by server id, with a
 * reverse index from drive name to server id. syncFromServerPeriodic refreshes the farm list and
 * then asks each farm for settings, each only after its cache time has run out. syncFromServer
 * reads the farms array that syncFarmList fills, so it does nothing until a farm list has been
 * fetched.
 */
package com.elrador.configuration;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.ConnectionInfo;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ServerSettings implements EventListener {
	// translator
	protected static I18n i18n = I18nFactory.getI18n(ServerSettings.class,
			"com.elrador.i18n.Messages");

	private static final Log log = LogFactory
			.getLog("com.elrador.configuration.ServerSettings");

	/**
	 * Five hours in milliseconds (5*60*60*1000 = 18,000,000): the least age of the farm list
	 * before syncFromServerPeriodic fetches it again.
	 */
	private static final long FARM_LIST_CACHE_TIME = 5 * 60 * 60 * 1000L;
	/**
	 * Two hours (7,200,000 ms): the age after which per-farm settings are fetched again.
	 */
	private static final long CACHE_TIME = 2 * 60 * 60 * 1000L;

	private static ServerSettings instance = null;
	/**
	 * Guards both sync timestamps and serializes periodic syncs, so overlapping callers don't both
	 * fetch.
	 */
	private final Object SYNC_LOCK = new Object();

	/**
	 * -1 means never synced, so the first periodic call always fetches.
	 */
	private long lastFarmListSyncTime = -1;
	private long lastSyncTime = -1;

	/**
	 * Stays null until syncFarmList succeeds; each success replaces it whole.
	 */
	private String[] farms = null;
	/**
	 * Keys are "api.<action>.host" and "push_server.*"; getWithDefault treats a missing key and a
	 * null value alike.
	 */
	private Map<String, Object> settings = Collections
			.synchronizedMap(new HashMap<String, Object>());
	private Map<String, String> serverIdsByDriveName = Collections
			.synchronizedMap(new HashMap<String, String>());
	private Map<String, LocalServerInfo> localServers = Collections
			.synchronizedMap(new HashMap<String, LocalServerInfo>());

	/**
	 * @return an instance of a ServerSettings object
	 */
	public static synchronized ServerSettings getInstance() {
		// Checked while holding the class lock, so concurrent first calls create only one
		// instance.
		if (instance == null)
			instance = new ServerSettings();
		return instance;
	}

	/**
	 * Hidden constructor
	 */
	private ServerSettings() {
		// Registers for application events; onApplicationEvent currently ignores CONNECTED and
		// DISCONNECTED.
		Application.getInstance().addEventListener(this);
	}

	private Object getWithDefault(String key, Object defaultValue) {
		Object result = settings.get(key);
		if (result != null)
			return result;
		return defaultValue;
	}

	/**
	 * Null means the call goes to no local server. A file without a server id, or a method that
	 * Authentication rejects, gives null. "list" always uses the file's server. Any other method
	 * uses the file's server unless the file is the top directory of this machine's own local
	 * server.
	 */
	public String chooseServerIdForApiCall(RemoteFile file, String apiMethod) {
		String serverId = file.getServerId();
		if (serverId == null || !Authentication.shouldUseLocalServer(apiMethod)) {
			return null;
		}
		if (apiMethod.equalsIgnoreCase("list")) {
			return serverId;
		}
		if (LocalServer.getServerId().equals(serverId) && file.isLocalServerTopDir()) {
			return null;
		}
		return serverId;
	}

	public ConnectionInfo getLocalServerConnectionInfo(String serverId) {
        LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
        if (serverInfo == null)
                return null;
        // May be null when the entry has no optimal connection.
        return serverInfo.getOptimalConnection();
	}

	public boolean isConnectable(String serverId) {
		ConnectionInfo ci = getLocalServerConnectionInfo(serverId);
		// False both when the id is unknown and when the connection was marked unconnectable, as
		// reportLocalServerConnectionFailure does.
		return ci != null && ci.isConnectable();
	}

	public String getLocalServerDriveName(String serverId) {
		// This machine's own server is answered from LocalServer, even if it has no registry
		// entry.
		if (LocalServer.getServerId().equals(serverId)) {
			return LocalServer.getInstance().getDriveName();
		}

		LocalServerInfo li = getLocalServerInfoById(serverId);
		if (li != null) {
			return li.getDriveName();
		}

		return null;
	}

    public Set<String> getServerIdForHost(String host) {
        Set<String> serverIds = new HashSet<String>();
		Collection<LocalServerInfo> serverInfos = localServers.values();
		// Iteration holds the map's own lock, as Collections.synchronizedMap needs for iterating
		// its views.
		synchronized (localServers) {
			for (LocalServerInfo serverInfo : serverInfos) {
				if (serverInfo.includesHost(host)) {
					serverIds.add(serverInfo.getServerId());
				}
			}
		}
		return serverIds;
    }

	public synchronized String getHost(String action) {
		// With no synced host for this action, the Authentication domain is used.
		return (String) getWithDefault("api." + action + ".host",
				Authentication.getInstance().domain);
	}

	private void setHost(String action, String host) {
		if (null == action)
			return;

		// A null host removes the override, so getHost falls back to the default domain.
		if (null != host)
			settings.put("api." + action + ".host", host);
		else
			settings.remove("api." + action + ".host");
	}

	public synchronized String getPushServerHost() {
		return (String) getWithDefault("push_server.host", null);
	}

	private void setPushServerHost(String host) {
		// A null host is ignored and the earlier value stays.
		if (null != host)
			settings.put("push_server.host", host);
	}

	public synchronized int getPushServerPort() {
		// Returns -1 when unset; the cast unboxes the stored Integer.
		return (Integer) getWithDefault("push_server.port", -1);
	}

	private void setPushServerPort(int port) {
		settings.put("push_server.port", port);
	}

	public synchronized String getPushServerSecretKey() {
		return (String) getWithDefault("push_server.secret_key", null);
	}

	private void setPushServerSecretKey(String key) {
		if (null != key)
			settings.put("push_server.secret_key", key);
	}

	private void syncFarmList() {
		Map<String, Object> serverFarms;
		try {
			serverFarms = ServerAPI.getInstance().getServerFarms();
		} catch (IOException e) {
			// A failed request counts the same as no answer: the old list and timestamp stay, so
			// the next periodic call tries again.
			serverFarms = null;
		}

		if (null == serverFarms)
			return;

		List<Object> serverFarmList = APIHelper.getList(serverFarms, "farms", null);
		
		if (null == serverFarmList)
			return;
		
		// Each entry is cast to String; any other type throws ClassCastException before the
		// timestamp is set.
		farms = new String[serverFarmList.size()];
		for (int index = 0; index < farms.length; index++)
		{
			farms[index] = (String) serverFarmList.get(index);
		}

		// Set only after a list was stored.
		synchronized (SYNC_LOCK) {
			lastFarmListSyncTime = System.currentTimeMillis();
		}
	}

	public void syncFromServer() {
		boolean gotServerSettings = false;
                
		if (farms != null) {
			// Farms are handled in order, so a later farm overwrites hosts and push settings that
			// an earlier farm wrote.
			for (String breeder : farms) {
				Map<String, Object> serverInfo;
				try {
					serverInfo = ServerAPI.getInstance().getServerInfo(breeder);
				} catch (IOException e) {
					serverInfo = null;
				}

				if (null == serverInfo)
					continue;

				String serverHost = APIHelper.getValue(serverInfo, "api_host", null);

				List<Object> actionList = APIHelper.getList(serverInfo, "actions", null);
				if ((actionList != null) && ! actionList.isEmpty()) {
					// only if the server-settings call returned actions, do we
					// update host info for actions
					if ((serverHost != null) && !ServerAPI.getInstance().pingNoThrow(serverHost)) {
						// An API host that fails its ping is dropped, which clears the listed
						// actions' overrides back to the default domain.
						serverHost = null;
					}
					synchronized (this) {
						for (Object action : actionList) {
							setHost((String)action, serverHost);
						}
						// Only a farm that returned actions counts as a successful sync.
						gotServerSettings = true;
					}
				}

				synchronized (this) {
					// Push-server values are read even when no actions came back; any value that
					// is missing leaves the earlier setting as it was.
					serverHost = APIHelper.getValue(serverInfo, "host", null);
					if (serverHost != null) {
						setPushServerHost(serverHost);
					}
					int port = APIHelper.getIntValue(serverInfo, "port", -1);
					if (port != -1) {
						setPushServerPort(port);
					}
					String secret_key = APIHelper.getValue(serverInfo, "secret_key", null);
					if (secret_key != null) {
						setPushServerSecretKey(secret_key);
					}
				}
			}
		}

		// If no farm returned actions, lastSyncTime keeps its old value and the next periodic call
		// retries.
		if (gotServerSettings) {
			synchronized (SYNC_LOCK) {
				lastSyncTime = System.currentTimeMillis();
			}
		}
	}

	public void syncFromServerPeriodic() throws RemoteServerException {
		// The network calls run while SYNC_LOCK is held, so other callers wait. The farm list is
		// refreshed first so that syncFromServer sees the new farms.
		synchronized (SYNC_LOCK) {
			if (lastFarmListSyncTime < 0
					|| System.currentTimeMillis() - lastFarmListSyncTime > FARM_LIST_CACHE_TIME) {
				syncFarmList();
			}

			if (lastSyncTime < 0
					|| System.currentTimeMillis() - lastSyncTime > CACHE_TIME) {
				syncFromServer();
			}
		}
	}

	public synchronized Set<String> getMountedLocalServerIds() {
		Set<String> serverIds = new HashSet<String>();
		Collection<LocalServerInfo> serverInfos = localServers.values();
		synchronized (localServers) {
			// Collects ids whose entry is mounted, under the map lock for iteration.
			for (LocalServerInfo serverInfo : serverInfos) {
				if (serverInfo.isMounted()) {
					serverIds.add(serverInfo.getServerId());
				}
			}
		}
		return serverIds;
	}

	public String getServerIdForDriveName(String driveName) {
		// Null when no registered server has that drive name.
		return serverIdsByDriveName.get(driveName);
	}

	public void reportLocalServerConnectionFailure(String serverId) {
        LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
        if (serverInfo == null)
                return;

        // update the info about this connection
        ConnectionInfo ci = serverInfo.getOptimalConnection();
        if (ci != null)
                ci.setConnectable(false);

        // now that we've blacklisted the connection, reset the optimal
        // connection (note that we no longer use this connection)
        serverInfo.resetToRelayServer();

        // current number of failures
        int numFailures = serverInfo.getNumFailures();

        // do a sync the first time (so we check to see if there are new
        // connections the next local server info fetch)
        // but if the sync fails, trigger a sync after a progressively
        // increasing backoff
        if (numFailures == 0)
                SyncManager.getInstance().forceLocalServerSync();
        else {
                // The failure count is read before connectionFailed runs at the end. One failure
                // gives 3^1*1000 = 3,000 ms, two give 9,000 ms and three give 27,000 ms. For large
                // counts the double-to-int cast clamps at Integer.MAX_VALUE.
                int backoff = (int)(1000 * Math.pow(3, numFailures));
                SyncManager.getInstance().forceLocalServerSync(backoff);
        }

        // note that this connection failed
        serverInfo.connectionFailed();
	}


	// This creates (if necessary) and updates a LocalServerInfo object for
	// the given server, according to the given Map.
	public LocalServerInfo addRemoteLocalServerInfo(Map<String, Object> map) {
		String serverId = APIHelper.getValue(map, "server_id", null);
		// Maps with a missing or empty server_id are ignored and give null.
		if (StringUtils.isEmpty(serverId))
			return null;
		LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
		if (serverInfo == null) {
			serverInfo = new LocalServerInfo();
			// A new entry is registered before updateFromServer fills it, so lookups may briefly
			// see an entry that is not filled yet.
			localServers.put(serverId, serverInfo);
		}
		serverInfo.updateFromServer(map);
		// The drive-name index is only written when the name is non-empty.
		if (StringUtils.isNotEmpty(serverInfo.getDriveName()))
			serverIdsByDriveName.put(serverInfo.getDriveName(), serverId);
		return serverInfo;
	}

	public LocalServerInfo updateLocalInstance() {
		String serverId = LocalServer.getServerId();
		// Same flow as addRemoteLocalServerInfo, but the data comes from this machine's
		// LocalServer.
		if (StringUtils.isEmpty(serverId))
			return null;
		LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
		if (serverInfo == null) {
			serverInfo = new LocalServerInfo();
			localServers.put(serverId, serverInfo);
		}
		serverInfo.updateFromLocalInstance();
		if (StringUtils.isNotEmpty(serverInfo.getDriveName()))
			serverIdsByDriveName.put(serverInfo.getDriveName(), serverId);
		return serverInfo;
	}

	public synchronized void localServerOnline(String serverId) {
		// do nothing for now
	}

	public synchronized void localServerOffline(String serverId) {
		try {
			LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
			if (serverInfo == null) {
				return;
			}
			// if the server that's going offline is our own, and we have a
			// running local server, then it should not be going offline
			if (LocalServer.getServerId().equals(serverInfo.getServerId())
					&& LocalServer.getInstance().isRunning())
				return;

			// Marked unmounted before removal, so anyone still holding the object sees the change.
			serverInfo.setMounted(false);
			localServers.remove(serverId);
			// Drops the reverse index entry together with the registry entry.
			serverIdsByDriveName.remove(serverInfo.getDriveName());
			if (LocalServer.getServerId().equals(serverId)
				&& LocalServer.getInstance().isRunning()) {
					LocalServer.getInstance().shutdown();
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so callers never see a failure here.
			log.error("failed to unmount local server drive", e);
		}
	}

	@Override
	public void onApplicationEvent(Application.Event event) {
		switch (event) {
		case CONNECTED:
			break;
		case DISCONNECTED:
			break;
		}
	}

    public LocalServerInfo getLocalServerInfoById(String serverId) {
        // Plain lookup; null when the id was never registered or was removed by
        // localServerOffline.
        return localServers.get(serverId);
    }
}
