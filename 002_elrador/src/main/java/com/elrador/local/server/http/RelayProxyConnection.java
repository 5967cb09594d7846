package com.elrador.local.server.http;

import com.elrador.configuration.AppSettings;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.SocketClient;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.impl.io.SocketOutputBuffer;
import org.apache.http.params.BasicHttpParams;

/**
 * Socket client that brokers connections between a remote client and a local server through a relay proxy.
 */
public abstract class RelayProxyConnection extends SocketClient {

  private static final Log log = LogFactory.getLog(RelayProxyConnection.class);

  protected final String relayProxyHost;
  protected final int relayProxyPort;
  protected final int readTimeout;
  protected final int offlineTimeout;
  protected String authToken;
  protected SocketInputBuffer inputBuffer;
  protected SocketOutputBuffer outputBuffer;

  private boolean shuttingDown;
  private long firstErrorTime;
  private int errorCount;
  private Thread thread;

  /**
   * @param relayProxyHost
   * @param relayProxyPort
   * @param authToken
   * @param connectTimeout (ms)
   * @param readTimeout    (ms)
   * @param offlineTimeout (ms)
   */
  public RelayProxyConnection(final String relayProxyHost,
                              final int relayProxyPort,
                              final String authToken,
                              final int connectTimeout,
                              final int readTimeout,
                              final int offlineTimeout) {
    super();
    this.relayProxyHost = relayProxyHost;
    this.relayProxyPort = relayProxyPort;
    this.readTimeout = readTimeout;
    this.offlineTimeout = offlineTimeout;
    
    this.authToken = authToken;

    this.shuttingDown = false;
    this.firstErrorTime = -1;
    this.errorCount = 0;
    this.thread = null;

    // use SSL outside debug mode, and in debug mode for hosts of the live relay domain
    if (!AppSettings.isDebugMode() || StringUtils.endsWith(relayProxyHost, ".relayhost.example")) {
      setSocketFactory(SSLSocketFactory.getDefault());
    }
    setConnectTimeout(connectTimeout);
  }

  public void setTestMode() {
    testMode = true;
  }

  private boolean testMode = false;

  private boolean isTestMode() {
    return testMode;
  }

  protected String getThreadName() {
    return getClass().getSimpleName();
  }

  public void startUp() {
    shuttingDown = false;
    firstErrorTime = -1;
    errorCount = 0;

    Runnable runnable = new Runnable() {
      public void run() {
        while (!isShuttingDown()) {
          try {
            go();
          } catch (Exception e) {
            if (!isShuttingDown()) {
              if (errorCount == 0 && !isTestMode()) {
                if ("Broken pipe".equals(e.getMessage())) {
                  log.warn("error in relay proxy thread [" + getThreadName() + "], client disconnected");
                } else {
                  log.error("error in relay proxy thread [" + getThreadName() + "]", e);
                }
              }

              try {
                // Wait for a random number of seconds below 2^(errorCount + 1)
                Thread.sleep(RandomUtils.nextInt(2 << errorCount) * 1000L);
              } catch (InterruptedException ie) {
                // interrupted while sleeping, no retry
                break;
              }
              long timeNow = System.currentTimeMillis();
              if ((errorCount++) == 0) {
                firstErrorTime = timeNow;
              }
              if ((timeNow - firstErrorTime) >= offlineTimeout) {
                // failing for longer than offlineTimeout: shut down and report offline
                try {
                  shutDown();
                } catch (Exception throwawayInShutDown) {
                }
                offline();
              }
            }
          } finally {
            try {
              disconnect();
            } catch (Exception disconnect) {
            }
          }
        }
      }
    };

    if (isTestMode()) {
      runnable.run();

    } else {
      thread = new Thread(runnable, getThreadName());
      thread.setDaemon(true);
      thread.start();
    }
  }

  synchronized boolean isShuttingDown() {
    return shuttingDown;
  }

  public synchronized void shutDown() throws IOException {
    shuttingDown = true;
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
    disconnect();
  }

  public void disconnect() throws IOException {
    try {
      super.disconnect();
    } finally {
      inputBuffer = null;
      outputBuffer = null;
    }
  }

  /**
   * Connects to the relay proxy and sets up the socket buffers.
   *
   * @throws SocketException
   * @throws IOException
   * @throws InterruptedException
   */
  protected void connect() throws SocketException, IOException, InterruptedException {
    // Wait for a random number of seconds below 10
    Thread.sleep(RandomUtils.nextInt(10) * 1000L);
    connect(relayProxyHost, relayProxyPort);
    setSoTimeout(readTimeout);
    setSoLinger(true, 60);
    firstErrorTime = -1;
    errorCount = 0;

    // low level IO on the socket for the application layer
    inputBuffer = getInputBuffer();
    outputBuffer = getOutputBuffer();
  }

  /**
   * @throws java.io.IOException if there is an error obtaining the InputStream
   */
  SocketInputBuffer getInputBuffer() throws IOException {
    BasicHttpParams params = new BasicHttpParams();
    return new SocketInputBuffer(_socket_, -1, params);
  }

  /**
   * @throws java.io.IOException if there is an error obtaining the OutputStream
   */
  SocketOutputBuffer getOutputBuffer() throws IOException {
    BasicHttpParams params = new BasicHttpParams();
    return new SocketOutputBuffer(_socket_, -1, params);
  }

  /**
   * Sends a ping line and expects a pong line in reply.
   *
   * @throws Exception if the reply is not "pong"
   */
  protected void ping() throws Exception {
    outputBuffer.writeLine("ping");
    outputBuffer.flush();

    String inputLine = inputBuffer.readLine();
    if (!"pong".equals(inputLine)) {
      throw new Exception("ping failed");
    }
  }

  /**
   * Runs one relay session; called repeatedly until shutdown.
   */
  protected abstract void go() throws Exception;

  /**
   * Called after the connection has been failing for longer than offlineTimeout.
   */
  @SuppressWarnings({"EmptyMethod"})
  protected void offline() {
    return;
  }

}
