package com.elrador.local.server;

/**
 * One way to reach a local server: a LAN or WAN address it registered, or the cloud relay.
 * An SSL port of 0 means the route has no TLS (httpz) port.
 */
public class ConnectionInfo {

	public enum Kind { LAN, WAN, RELAY }

	private final Kind kind;
	private final String host;
	private final int port;
	private int sslPort;
	private boolean connectable = true;

	public ConnectionInfo(Kind kind, String host, int port, int sslPort) {
		this.kind = kind;
		this.host = host;
		this.port = port;
		this.sslPort = sslPort;
	}

	public Kind getKind() {
		return kind;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getSSLPort() {
		return sslPort;
	}

	public void setSSLPort(int sslPort) {
		this.sslPort = sslPort;
	}

	public boolean isConnectable() {
		return connectable;
	}

	public void setConnectable(boolean connectable) {
		this.connectable = connectable;
	}

	/**
	 * True when both name the same route (kind, host and port).
	 */
	boolean sameRoute(ConnectionInfo other) {
		return other != null && kind == other.kind && port == other.port
			&& (host == null ? other.host == null : host.equals(other.host));
	}

	public String toString() {
		return kind + " " + host + ":" + port + (sslPort > 0 ? " (ssl " + sslPort + ")" : "")
			+ (connectable ? "" : " [not connectable]");
	}
}
