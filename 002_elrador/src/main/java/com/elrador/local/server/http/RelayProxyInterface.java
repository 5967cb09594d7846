package com.elrador.local.server.http;

import com.elrador.local.server.LocalServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.client.HttpClient;
import org.mortbay.thread.concurrent.ThreadPool;

public class RelayProxyInterface {

  private static final int MIN_RELAY_PROXY_CONNECTIONS = 4;
  private static final int MAX_RELAY_PROXY_CONNECTIONS = 30;
  private static final int MIN_IDLE_COUNT = 2;

  private static final Log log = LogFactory.getLog(RelayProxyInterface.class);

  private HttpClient httpClient = null;

  private RelayProxySignalConnection signalConnection = null;
  private List<RelayProxyDataConnection> relayProxyDataConnections = null;

  private String relayHost;
  private int relayServerPort;
  private String authToken;
  private String serverId;
  private int httpPort;

  private boolean startingUp;
  private boolean shuttingDown;

  /**
   * Get class-internal http client.
   * @return
   */
  HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Start up the relay proxy interface, connecting to the relay proxy server.
   * 
   * @param relayHost hostname of relay proxy server
   * @param relayServerPort port number of relay proxy server
   * @param authToken auth token to authenticate with the relay proxy server
   * @param serverId id of server to register for
   * @throws Exception
   */
  public void startUp(
      final String relayHost,
      final int relayServerPort,
      final String authToken,
      final String serverId,
      final int httpPort) throws Exception {

    // Shutdown existing connection instead of try and swap it around.
    if (isRunning() || httpClient != null || relayProxyDataConnections != null) {
      shutDown();
    }
    try {

      startingUp = true;
      shuttingDown = false;

      this.relayHost = relayHost;
      this.relayServerPort = relayServerPort;
      this.authToken = authToken;
      this.serverId = serverId;
      this.httpPort = httpPort;
      this.httpClient = new HttpClient();
      httpClient.setConnectorType(2);
      // Core of 3 and at most 33 daemon threads, idle ones dropped after 30 seconds. A
      // SynchronousQueue hands tasks straight to a thread and never queues them.
      httpClient.setThreadPool(new ThreadPool(3, 33, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        public Thread newThread(final Runnable runnable) {
          final Thread thread = new Thread(runnable, "RelayProxyInterface Worker");
          thread.setDaemon(true);
          return thread;
        }
      }));
      httpClient.start();

      signalConnection = new RelayProxySignalConnection(this, LocalServer.getInstance());
      signalConnection.startUp();

      // create data connections

      relayProxyDataConnections = new LinkedList<RelayProxyDataConnection>();

      // Without a host, a positive port and a token, no data connections are created. The signal
      // connection is still started.
      if (relayHost != null && relayServerPort > 0 && authToken != null) {

        for (int x = 0; x < MIN_RELAY_PROXY_CONNECTIONS; x++) {

          addDataConnection();

        }

      }

    } finally {

      startingUp = false;

    }

  }

  /**
   * Return whether this interface is currently running or not.
   *
   * @return true if currently running, otherwise false
   */
  public boolean isRunning() {

    // Running depends only on the signal connection, not on any data connection.
    return signalConnection != null && signalConnection.isRunning();

  }

  /**
   * Get relay host.
   *
   * @return relay host
   */
  public String getRelayHost() {

    return relayHost;

  }

  /**
   * Get relay port.
   *
   * @return relay port
   */
  public int getRelayServerPort() {

    return relayServerPort;

  }

  /**
   * Get auth token for interface.
   *
   * @return auth token for interface
   */
  String getAuthToken() {

    return authToken;

  }

  /**
   * Get server id for interface.
   *
   * @return server id for interface
   */
  String getServerId() {

    return serverId;

  }

  /**
   * Get the Local Server HTTP port.
   *
   * @return the Local Server HTTP port
   */
  int getHttpPort() {

    return httpPort;

  }

  /**
   * Check the current configuration of the data connection pool. Check the current idle count and add or remove a connection as needed.
   *
   * @throws IOException
   */
  synchronized void checkDataConnectionPool() throws IOException {

    // Changes are suppressed during startUp and shutDown, when connections change state in bulk.
    // Each call adds or removes at most one connection.
    if (!startingUp && !shuttingDown && isRunning()) {

      final int idleCount = getIdleCount();

      // With MIN_IDLE_COUNT 2: one idle connection adds one, up to 30 in total. Three idle
      // connections with more than 4 in the pool removes one.
      if (idleCount < MIN_IDLE_COUNT) {

        addDataConnection();

      } else if (idleCount > MIN_IDLE_COUNT && relayProxyDataConnections.size() > MIN_RELAY_PROXY_CONNECTIONS) {

        removeIdleDataConnection();

      }

    }

  }

  /**
   * Remove a data connection from the pool.
   *
   * @param relayProxyDataConnection
   */
  synchronized void removeDataConnection(RelayProxyDataConnection relayProxyDataConnection) {

    relayProxyDataConnections.remove(relayProxyDataConnection);

  }

  synchronized void removeSignalConnection(final RelayProxySignalConnection signalConnection) {

    if (this.signalConnection == signalConnection) {

      this.signalConnection = null;

    }

  }

  /**
   * Return the total number of active, idle data connections.
   *
   * @return the total number of active, idle data connections
   */
  private int getIdleCount() {

    // Callers hold this object's lock, and the list is only walked under it.
    int idleCount = 0;

    for (RelayProxyDataConnection relayProxyDataConnection : relayProxyDataConnections) {

      if (relayProxyDataConnection.isIdle()) {

        idleCount++;

      }

    }

    return idleCount;

  }

  /**
   * Add a data connection to the pool.
   */
  private void addDataConnection() {

    if (relayProxyDataConnections.size() < MAX_RELAY_PROXY_CONNECTIONS) {

      log.info("adding data connection");

      final RelayProxyDataConnection relayProxyDataConnection = new RelayProxyDataConnection(this);
      // The connection is added before startUp() so the pool count includes it immediately. The
      // pool is capped at MAX_RELAY_PROXY_CONNECTIONS.
      relayProxyDataConnections.add(relayProxyDataConnection);
      relayProxyDataConnection.startUp();

    }

  }

  /**
   * Shut down the first idle data connection in the pool.
   *
   * @throws IOException
   */
  private void removeIdleDataConnection() throws IOException {

    for (RelayProxyDataConnection relayProxyDataConnection: relayProxyDataConnections) {

      if (relayProxyDataConnection.isIdle()) {

        log.info("removing idle data connection");

        // shutDown() removes this entry from the list being iterated. Returning at once keeps the
        // loop from continuing over the changed list.
        relayProxyDataConnection.shutDown();

        return;

      }

    }

  }

  /**
   * Disconnect all data connections. Called from the signal connection when the control connection associated with the relay proxy interface disconnects.
   */
  public synchronized void disconnectDataConnections() {

    if (relayProxyDataConnections != null) {

      for (RelayProxyDataConnection relayProxyDataConnection : relayProxyDataConnections) {

        try {

          if (relayProxyDataConnection.isRunning()) {

            // This only disconnects sockets. Entries stay in the list here.
            relayProxyDataConnection.disconnect();

          }

        } catch (Exception e) {

          log.error("error disconnecting relay proxy data connection", e);

        }

      }

    }

  }

  public synchronized void shutDown() {
    try {
      shuttingDown = true;
      if (relayProxyDataConnections != null) {

        // A copy is iterated because each connection's shutDown() calls removeDataConnection(),
        // which edits the list. The lock is reentrant, so the same thread can do that.
        for (RelayProxyDataConnection relayProxyDataConnection : new ArrayList<RelayProxyDataConnection>(relayProxyDataConnections)) {

          try {

            relayProxyDataConnection.shutDown();

          } catch (Exception e) {

            log.error("error shutting down relay proxy data connection", e);

          }

        }

      }

      if (signalConnection != null) {

        try {

          signalConnection.shutDown();

        } catch (Exception e) {

          log.error("error shutting down relay proxy signal connection", e);

        }

      }

      if (httpClient != null) {

        try {

          httpClient.stop();

        } catch (Exception e) {

          log.error("error shutting down relay proxy HttpClient", e);

        }

      }

    } finally {

      // Cleared so pool checks resume after a later startUp.
      shuttingDown = false;

    }

  }

}
