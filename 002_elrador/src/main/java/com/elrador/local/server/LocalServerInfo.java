package com.elrador.local.server;

import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What this client knows about one local server (another machine's, or its own): its id and drive
 * name, the routes to it (LAN and WAN addresses it registered, and the cloud relay), whether its
 * drive is mounted, and its storage figures.
 */
public class LocalServerInfo {
	private static final Log log = LogFactory.getLog(LocalServerInfo.class);

	/**
	 * Storage reported while a server's figures are unknown (bytes), the same as FileSystemCallback
	 * reports for a server without info.
	 */
	private static final long UNKNOWN_STORAGE = 1000000000000L;

	/**
	 * Storage figures are asked for again after this many milliseconds.
	 */
	private static final long STORAGE_CACHE_TIME = 60 * 1000L;

	private String serverId = null;
	private String driveName = null;
	private boolean mounted = false;
	private int numFailures = 0;

	/**
	 * Routes in order of preference: LAN, WAN, relay.
	 */
	private List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
	private ConnectionInfo optimalConnection = null;

	private long storageLimit = UNKNOWN_STORAGE;
	private long storageLeft = UNKNOWN_STORAGE;
	private long storageTime = -1;

	public LocalServerInfo() {}

	/**
	 * Takes the fields of a local server entry from the cloud (get_local_server_info; the same keys
	 * register_local_server sends, plus relay_host/relay_port and optional storage figures). Routes
	 * already known keep their connectable flag, so a route found broken stays unused.
	 */
	public synchronized void updateFromServer(Map<String, Object> map) {
		serverId = APIHelper.getValue(map, "server_id", serverId);
		driveName = APIHelper.getValue(map, "drive_name", driveName);

		List<ConnectionInfo> list = new ArrayList<ConnectionInfo>();
		int lanPort = APIHelper.getIntValue(map, "lan_port", -1);
		int lanSslPort = APIHelper.getIntValue(map, "lan_ssl_port", 0);
		for (String host : getHosts(map.get("lan_hosts"))) {
			if (lanPort > 0) {
				list.add(new ConnectionInfo(ConnectionInfo.Kind.LAN, host, lanPort, lanSslPort));
			}
		}
		int wanPort = APIHelper.getIntValue(map, "wan_port", -1);
		int wanSslPort = APIHelper.getIntValue(map, "wan_ssl_port", 0);
		for (String host : getHosts(map.get("wan_hosts"))) {
			if (wanPort > 0) {
				list.add(new ConnectionInfo(ConnectionInfo.Kind.WAN, host, wanPort, wanSslPort));
			}
		}
		String relayHost = APIHelper.getValue(map, "relay_host", null);
		int relayPort = APIHelper.getIntValue(map, "relay_port", -1);
		if (StringUtils.isNotEmpty(relayHost) && relayPort > 0) {
			list.add(new ConnectionInfo(ConnectionInfo.Kind.RELAY, relayHost, relayPort,
				APIHelper.getIntValue(map, "relay_ssl_port", 0)));
		}
		setConnections(list);

		if (map.get("storage_limit") != null && map.get("storage_left") != null) {
			storageLimit = APIHelper.getLongValue(map, "storage_limit", UNKNOWN_STORAGE);
			storageLeft = APIHelper.getLongValue(map, "storage_left", UNKNOWN_STORAGE);
			storageTime = System.currentTimeMillis();
		}
		log.debug("updated local server info: " + this);
	}

	/**
	 * Fills the info of this machine's own local server: it is reached over the loopback address
	 * at the ports its http interface listens on.
	 */
	public synchronized void updateFromLocalInstance() {
		LocalServer localServer = LocalServer.getInstance();
		serverId = LocalServer.getServerId();
		driveName = localServer.getDriveName();

		List<ConnectionInfo> list = new ArrayList<ConnectionInfo>();
		if (localServer.getHttpPort() > 0) {
			list.add(new ConnectionInfo(ConnectionInfo.Kind.LAN, "127.0.0.1", localServer.getHttpPort(),
				Math.max(localServer.getHttpzPort(), 0)));
		}
		setConnections(list);
		storageTime = -1;
	}

	private void setConnections(List<ConnectionInfo> list) {
		for (ConnectionInfo ci : list) {
			for (ConnectionInfo old : connections) {
				if (ci.sameRoute(old)) {
					ci.setConnectable(old.isConnectable());
				}
			}
		}
		connections = list;
		optimalConnection = null;
	}

	private static List<String> getHosts(Object value) {
		List<String> hosts = new ArrayList<String>();
		if (value instanceof List) {
			for (Object host : (List<?>) value) {
				if (host != null && StringUtils.isNotBlank(host.toString())) {
					hosts.add(host.toString().trim());
				}
			}
		} else if (value != null) {
			for (String host : StringUtils.split(value.toString(), ", ")) {
				hosts.add(host);
			}
		}
		return hosts;
	}

	public synchronized String getServerId() {
		return serverId;
	}

	public synchronized String getDriveName() {
		return driveName;
	}

	public synchronized boolean isMounted() {
		return mounted;
	}

	public synchronized void setMounted(boolean mounted) {
		this.mounted = mounted;
	}

	/**
	 * True when the host is one of this server's routes.
	 */
	public synchronized boolean includesHost(String host) {
		for (ConnectionInfo ci : connections) {
			if (ci.getHost() != null && ci.getHost().equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The route in use: the first connectable one in the order LAN, WAN, relay. Null when there is
	 * none.
	 */
	public synchronized ConnectionInfo getOptimalConnection() {
		if (optimalConnection == null || !optimalConnection.isConnectable()) {
			optimalConnection = null;
			for (ConnectionInfo ci : connections) {
				if (ci.isConnectable()) {
					optimalConnection = ci;
					break;
				}
			}
		}
		return optimalConnection;
	}

	/**
	 * Falls back to the relay route (when there is one) after a direct route failed.
	 */
	public synchronized void resetToRelayServer() {
		optimalConnection = null;
		for (ConnectionInfo ci : connections) {
			if (ci.getKind() == ConnectionInfo.Kind.RELAY) {
				ci.setConnectable(true);
				optimalConnection = ci;
			}
		}
	}

	public synchronized int getNumFailures() {
		return numFailures;
	}

	public synchronized void connectionFailed() {
		numFailures++;
	}

	public long getStorageLimit() {
		refreshStorageInfo();
		synchronized (this) {
			return storageLimit;
		}
	}

	public long getStorageLeft() {
		refreshStorageInfo();
		synchronized (this) {
			return storageLeft;
		}
	}

	/**
	 * Asks the server (or, for this machine's own server, its file service) for its storage
	 * figures when the last answer is older than STORAGE_CACHE_TIME.
	 */
	private void refreshStorageInfo() {
		String id;
		synchronized (this) {
			if (storageTime >= 0 && System.currentTimeMillis() - storageTime < STORAGE_CACHE_TIME) {
				return;
			}
			storageTime = System.currentTimeMillis();
			id = serverId;
		}
		if (id == null) {
			return;
		}
		Map<String, Object> info;
		if (id.equals(LocalServer.getServerId())) {
			info = LocalServerFileService.getInstance().getStorageInfo();
		} else {
			info = ServerAPI.getInstance().getStorageInfo(id);
		}
		if (info != null && info.get("storage_limit") != null) {
			synchronized (this) {
				storageLimit = APIHelper.getLongValue(info, "storage_limit", storageLimit);
				storageLeft = APIHelper.getLongValue(info, "storage_left", storageLeft);
			}
		}
	}

	/**
	 * The icon shown for the server's drive.
	 */
	public File getIcon() {
		return ResourceHelper.findResource("drive/zumodrive.icns");
	}

	public synchronized String toString() {
		return "LocalServerInfo[" + serverId + ", " + driveName + ", mounted=" + mounted + ", " + connections + "]";
	}
}
