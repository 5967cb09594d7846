/*
 * Serves one pooled data connection to the relay. After registering, it repeatedly parses an HTTP
 * request from the relay stream and forwards it to the local HTTP server through the shared
 * client. The response is streamed back onto the same relay stream. Requests are handled strictly
 * one at a time on the stream, and idle/busy transitions are reported to the owning
 * RelayProxyInterface so it can resize the pool.
 */
package com.elrador.local.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.io.HttpRequestParser;
import org.apache.http.params.BasicHttpParams;
import org.mortbay.io.Buffer;
import org.mortbay.jetty.client.Address;
import org.mortbay.jetty.client.HttpExchange;

public class RelayProxyDataConnection extends RelayProxyConnection {

  private static final int SOCKET_CONNECT_TIMEOUT = 60000;
  private static final int SOCKET_READ_TIMEOUT = 180000;
  private static final int OFFLINE_TIMEOUT = 20000;

  private static final Log log = LogFactory.getLog(RelayProxyDataConnection.class);

  private final RelayProxyInterface relayProxyInterface;

  private boolean isIdle = true;

  public RelayProxyDataConnection(RelayProxyInterface relayProxyInterface) {

    super(
        relayProxyInterface.getRelayHost(),
        relayProxyInterface.getRelayServerPort(),
        relayProxyInterface.getAuthToken(),
        SOCKET_CONNECT_TIMEOUT,
        SOCKET_READ_TIMEOUT,
        OFFLINE_TIMEOUT
    );

    this.relayProxyInterface = relayProxyInterface;

  }

  protected void go() throws Exception {

    connect();

    // The registration line goes out before any request is read, tagging this socket as a data
    // connection for the configured server id and token.
    outputBuffer.writeLine("register server connection: server_id=[" + relayProxyInterface.getServerId() + "] token=[" + relayProxyInterface.getAuthToken() + "]");
    outputBuffer.flush();

    log.info("registered data connection to " + relayProxyInterface.getRelayHost());

    final Address address = new Address("localhost", relayProxyInterface.getHttpPort());

    // One parser is reused for the life of the connection, reading from the inherited input
    // buffer; this works only because each request body is fully consumed before the next parse.
    final HttpRequestParser requestParser = new HttpRequestParser(inputBuffer, null, new DefaultHttpRequestFactory(), new BasicHttpParams());

    while (isRunning()) {

      HttpRequest request;

      try {

        // mark this data connection as idle while it waits for the next request.
        setIdle();

        // A read timeout while waiting is not an error: the connection pings and loops. The
        // continue still runs the outer finally, so each timeout marks the connection busy and
        // then idle again, triggering two pool checks.
        try {

          request = (HttpRequest)requestParser.parse();

        } catch (SocketTimeoutException e) {

          ping();

          continue;

        }
        
      } finally {

        // mark this data connection as busy again since we have either hit an error or we are about to start processing a new request.
        setBusy();
        
      }

      final RequestLine requestLine = request.getRequestLine();

      final ProxiedExchange proxiedExchange = new ProxiedExchange();
      
      final RequestInputStream requestInputStream = new RequestInputStream(request);

      try {

        proxiedExchange.setRequestContentSource(requestInputStream);

        proxiedExchange.setAddress(address);
        proxiedExchange.setMethod(requestLine.getMethod());
        proxiedExchange.setURI(requestLine.getUri());
        proxiedExchange.setVersion(requestLine.getProtocolVersion().toString());

        // All request headers are copied except Connection, which is replaced below with close so
        // the local server does not hold its connection open after the response.
        for (Header header : request.getAllHeaders()) {

          if (!"Connection".equalsIgnoreCase(header.getName())) {

            proxiedExchange.setRequestHeader(header.getName(), header.getValue());

          }

        }

        proxiedExchange.setRequestHeader("Connection", "close");

        relayProxyInterface.getHttpClient().send(proxiedExchange);

        // Blocks until the exchange finishes; by then the response has been written to the relay
        // by the ProxiedExchange callbacks. A recorded error is rethrown, which ends go().
        proxiedExchange.waitForDone();
        
        if (proxiedExchange.error != null) {

          if (proxiedExchange.error instanceof Exception) {

            throw (Exception)proxiedExchange.error;

          } else {

            throw new Exception(proxiedExchange.error);

          }

        }

      } finally {

        requestInputStream.close();
        
      }

    }

  }

  /**
   * Only a real busy-to-idle transition triggers a pool check; failures there are logged so they
   * cannot break the request loop.
   */
  private void setIdle() {

    if (!isIdle) {

      this.isIdle = true;

      try {

        relayProxyInterface.checkDataConnectionPool();

      } catch (Throwable e) {

        log.error("error while checking data connection pool", e);

      }

    }

  }

  private void setBusy() {

    if (isIdle) {

      this.isIdle = false;

      try {

        relayProxyInterface.checkDataConnectionPool();

      } catch (Throwable e) {

        log.error("error while checking data connection pool", e);

      }

    }

  }

  public boolean isIdle() {

    return isRunning() && isIdle;

  }

  public boolean isRunning() {

    return isConnected();

  }

  public void shutDown() throws IOException {

    try {

      relayProxyInterface.removeDataConnection(this);

    } finally {

      super.shutDown();

    }

  }

  protected String getThreadName() {

    return "RelayProxyDataConnection";

  }

  private class ProxiedExchange extends HttpExchange {

    private boolean isChunked = false;

    private boolean sawContentLength = false;

    private int responseStatus = 0;

    public Throwable error = null;

    protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {

      responseStatus = status;

      outputBuffer.writeLine(version + " " + status + " " + reason);

      outputBuffer.flush();

    }

    protected void onResponseHeader(Buffer name, Buffer value) throws IOException {

      if ("Transfer-Encoding".equalsIgnoreCase(name.toString()) && "chunked".equalsIgnoreCase(value.toString())) {

        isChunked = true;

      }

      if ("Content-Length".equalsIgnoreCase(name.toString())) {

        sawContentLength = true;

      }

      outputBuffer.writeLine(name + ": " + value);

    }

    /**
     * With no chunked encoding, no Content-Length and a status other than 204 or 304, the body has
     * no visible end, so chunked framing is added; a 200 response with neither header is re-framed
     * this way.
     */
    protected void onResponseHeaderComplete() throws IOException {

      boolean bodiless = responseStatus == 204 || responseStatus == 304;

      if (!isChunked && !sawContentLength && !bodiless) {

        isChunked = true;

        outputBuffer.writeLine("Transfer-Encoding: chunked");

      }

      outputBuffer.writeLine("");

      outputBuffer.flush();

    }

    protected void onResponseContent(Buffer content) throws IOException {

      if (isChunked) {

        // Chunk size in hex: a 26-byte buffer is announced as 1a, then its bytes follow, then a
        // line ending.
        outputBuffer.writeLine(Integer.toHexString(content.length()));

      }

      outputBuffer.write(content.asArray());

      if (isChunked) {

        outputBuffer.writeLine("");

      }

    }

    protected void onResponseComplete() throws IOException {

      if (isChunked) {

        outputBuffer.writeLine("0\r\n");

      }

      outputBuffer.flush();

    }

    /**
     * The relay stream may hold a partly written response, so the whole data connection is
     * disconnected; the error is kept for go() to rethrow after waitForDone().
     */
    protected void onException(Throwable error) {

      this.error = error;

      try {
        RelayProxyDataConnection.this.disconnect();

      } catch (Exception e) {
      }

    }

  }

  /**
   * Limits reads to the declared body length so the parser still finds the next request at the
   * right place. Without a Content-Length header the length stays 0 and the body reads as empty.
   */
  private class RequestInputStream extends InputStream {

    private int len = 0;
    private int pos = 0;

    public RequestInputStream(HttpRequest request) {
      if (request.containsHeader("Content-Length"))
        len += Integer.valueOf(request.getHeaders("Content-Length")[0].getValue());
    }

    public int read() throws IOException {
      if (pos >= len)
        return -1;
      int c = inputBuffer.read();
      pos++;
      return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (pos >= this.len)
        return -1;
      // The read is capped at the bytes left in the body: with len 100 and pos 90, a request for
      // 64 bytes reads at most 10.
      int actual = inputBuffer.read(b, off, Math.min(len, this.len-pos));
      pos += actual;
      return actual;
    }
    
    /**
     * Consumes any unread part of the request body so the next request
     * can be parsed from the connection.
     */
    public void close() throws IOException {
      if (isConnected()) {
        while (pos < len) {
          read(); 
        }
      }
    }
  }

}
