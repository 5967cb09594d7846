/*
 * Holds the control connection for the relay registration: it registers with the server id and
 * token, then reads line commands, logging each, and pings whenever a read times out. When the
 * relay closes the stream the loop ends, and on any exit all data connections are disconnected.
 * offline() shuts this connection down and retries localServer.startup() with randomized backoff
 * until the application begins shutting down.
 */
package com.elrador.local.server.http;

import com.elrador.app.Application;
import com.elrador.local.server.LocalServer;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RelayProxySignalConnection extends RelayProxyConnection {

  private static final Log log = LogFactory.getLog(RelayProxySignalConnection.class);

  private static final int SOCKET_CONNECT_TIMEOUT = 60000;
  private static final int SOCKET_READ_TIMEOUT = 60000;
  private static final int OFFLINE_TIMEOUT = 30000;

  private final LocalServer localServer;

  private final RelayProxyInterface relayProxyInterface;

  public RelayProxySignalConnection(RelayProxyInterface relayProxyInterface, LocalServer localServer) {
    this(relayProxyInterface, localServer, OFFLINE_TIMEOUT);
       
  }

  RelayProxySignalConnection(RelayProxyInterface relayProxyInterface, LocalServer localServer, int offlineTimeOut) {

    super(
        relayProxyInterface.getRelayHost(),
        relayProxyInterface.getRelayServerPort(),
        relayProxyInterface.getAuthToken(),
        SOCKET_CONNECT_TIMEOUT,
        SOCKET_READ_TIMEOUT,
        offlineTimeOut);

    this.relayProxyInterface = relayProxyInterface;
    this.localServer = localServer;

  }

  protected void go() throws Exception {

    connect();

    outputBuffer.writeLine("register signal connection: server_id=[" + relayProxyInterface.getServerId() + "] token=[" + authToken + "]");
    outputBuffer.flush();

    log.info("registered signal connection to " + relayProxyInterface.getRelayHost());

    try {

      while (isRunning()) {

        try {

          final String command = inputBuffer.readLine();

          if (command != null) {

            log.info("received command: " + command);

          } else {

            // A null line means the relay closed the stream; throwing ends the loop through the
            // finally below.
            throw new Exception("signal connection disconnect");

          }

        } catch (SocketTimeoutException e) {

          ping();

        }

      }

    } finally {

      try {

        // Data connections belong to this registration, so they are dropped with it; errors are
        // swallowed so the exception that ended the loop still propagates.
        relayProxyInterface.disconnectDataConnections();

      } catch (Exception e) {
      }

    }

  }

  protected void offline() {

    log.info("relay proxy has gone offline");

    try {

      shutDown();

    } catch (IOException e) {
    }

    if (localServer != null) {

      int tries = 1;

      while (!Application.getInstance().isShuttingDown()) {

        try {

          log.info("restarting local server after relay proxy offline (try " + tries + ")");
          localServer.startup();
          return;

        } catch (Exception e) {

          // Checked again so no sleep starts once shutdown has begun.
          if (!Application.getInstance().isShuttingDown()) {

            // randomized exponential backoff; the shift is capped so the bound stays positive
            final int sleepSeconds = Math.min(RandomUtils.nextInt(1 << (1 + Math.min(tries, 29))) + 5, 5 * 60); // max 5 mins
            // The random bound is 2 to the power tries+1, then 5 is added and the total capped at
            // 300. Try 1 sleeps 5 to 8 seconds and try 3 sleeps 5 to 20. From try 8 (bound 512)
            // the wait can reach the 300-second cap.
            log.warn("failed to restart local server after relay proxy offline; retrying after " + sleepSeconds + " seconds", e);
            try {
              Thread.sleep(sleepSeconds * 1000L);
            } catch (final InterruptedException ie) {
              // ignore this one
            }
          }

          tries++;

        }

      }

    }

  }

  public boolean isRunning() {

    return isConnected();

  }

  public void shutDown() throws IOException {

    try {

      // The interface clears its reference only if it still points at this instance, so shutting
      // down an old connection leaves a newer one in place.
      relayProxyInterface.removeSignalConnection(this);

    } finally {

      super.shutDown();

    }

  }

  protected String getThreadName() {

    return "RelayProxySignalConnection";

  }

}
