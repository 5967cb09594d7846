package com.elrador.local.server.http;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.streaming.AudioTranscodingService;
import com.elrador.local.server.streaming.M3U8TranscodingSession;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.MimeTypes;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.resource.FileResource;
import org.mortbay.resource.Resource;
import org.mortbay.servlet.GzipFilter;
import org.mortbay.servlet.MultiPartFilter;
import org.mortbay.servlet.ThrottlingFilter;
import org.mortbay.thread.concurrent.ThreadPool;

public class HttpInterface {

  private static final Log log = LogFactory.getLog(HttpInterface.class);

  /**
   * With the random offset below 3000, the first pair in a scan lies between 7799/7800 and
   * 10798/10799.
   */
  public static final int PORT_RANGE_START = 7799;
  public static final int PORT_RANGE = 3000;
  public static final int MAX_POOL_SIZE = 30;

  /**
   * Shared source of the random part of download tokens.
   */
  private static final SecureRandom tokenRandom = new SecureRandom();

  private Server server;
  private int httpPort;
  private int httpzPort;

  private LocalServerFileService lsfService = LocalServerFileService.getInstance();
  /**
   * Maps download tokens to paths on disk. It is filled and emptied on different request threads,
   * hence the concurrent map.
   */
  private Map<String, String> authorizedDownloads = new ConcurrentHashMap<String, String>();

  private static HttpInterface instance = null;

  /**
   * Created lazily; synchronized so two concurrent first calls cannot create two instances.
   */
  public static synchronized HttpInterface getInstance() {
    if (instance == null) {
      instance = new HttpInterface();
    }
    return instance;
  }

  private HttpInterface() {
  }

  public void forwardToStaticFileServlet(HttpServletRequest request, HttpServletResponse response, LocalServerFile lsf) throws IOException, ServletException {
    // The token is the SHA-1 hex of the file id, the current time and a random long. So two
    // downloads of the same file in the same millisecond still get different tokens.
    final String digestData = "token_" + lsf.getId() + System.currentTimeMillis() + tokenRandom.nextLong();
    String token = DigestUtils.shaHex(digestData);

    authorizedDownloads.put(token, lsfService.getPathOnDisk(lsf));
    request.getRequestDispatcher("/files/" + token).forward(request, response);
  }

  private void init() throws Exception {
    // Server(port) also creates the plain HTTP connector. Each call builds a whole new server, so
    // a retry never reuses a half-started one.
    server = new Server(httpPort);

    // Stopping waits up to 1000 ms for active requests, and the server is also stopped when the
    // JVM exits.
    server.setGracefulShutdown(1000);
    server.setStopAtShutdown(true);

    // Keeps 2 core threads and grows to 30; extra threads die after 30 s idle. The
    // SynchronousQueue holds no tasks, so a request is accepted only while a thread can take it.
    ThreadPool threadPool = new ThreadPool(2, MAX_POOL_SIZE, 30L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
      public Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable, "HttpInterface Worker");
        // Daemon workers do not keep the JVM alive.
        t.setDaemon(true);
        return t;
      }
    });

    server.setThreadPool(threadPool);

    // The TLS connector reads the keystore file with its store password and uses a separate
    // password for the private key.
    final SslSelectChannelConnector connector = new SslSelectChannelConnector();
    connector.setPort(httpzPort);
    connector.setKeystore(ZumoKeystore.getKeystoreFile().getAbsolutePath());
    connector.setPassword(ZumoKeystore.getKeystorePassword());
    connector.setKeyPassword(LocalServer.getInstance().getHttpzPrivateKeyPassword());
    server.addConnector(connector);

    Context context = new Context(server, "/");

    // Adds extensions missing from Jetty's default table; files served from this context get their
    // Content-Type by suffix from here.
    MimeTypes mimeTypes = new MimeTypes();
    mimeTypes.addMimeMapping("mp4", "video/mp4");
    mimeTypes.addMimeMapping("m4v", "video/x-m4v");
    mimeTypes.addMimeMapping("mov", "video/quicktime");
    mimeTypes.addMimeMapping("aac", "audio/mp4");
    mimeTypes.addMimeMapping("m4a", "audio/mp4");
    mimeTypes.addMimeMapping("m4b", "audio/mp4");
    mimeTypes.addMimeMapping("m4p", "audio/mp4");
    mimeTypes.addMimeMapping("manifest", "application/manifest");
    mimeTypes.addMimeMapping("xaml", "application/xaml+xml");
    mimeTypes.addMimeMapping("application", "application/x-ms-application");
    mimeTypes.addMimeMapping("deploy", "application/octet-stream");
    mimeTypes.addMimeMapping("xbap", "application/x-ms-xbap");

    mimeTypes.addMimeMapping("docm", "application/vnd.ms-word.document.macroEnabled.12");
    mimeTypes.addMimeMapping("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    mimeTypes.addMimeMapping("dotm", "application/vnd.ms-word.template.macroEnabled.12");
    mimeTypes.addMimeMapping("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
    mimeTypes.addMimeMapping("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
    mimeTypes.addMimeMapping("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
    mimeTypes.addMimeMapping("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
    mimeTypes.addMimeMapping("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
    mimeTypes.addMimeMapping("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
    mimeTypes.addMimeMapping("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
    mimeTypes.addMimeMapping("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    mimeTypes.addMimeMapping("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    mimeTypes.addMimeMapping("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
    mimeTypes.addMimeMapping("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
    context.setMimeTypes(mimeTypes);

    final Controller apiController = new ApiController();
    context.addServlet(new ServletHolder(apiController), "/api/*");
    context.addFilter(new FilterHolder(apiController.getQoSFilter()), "/api/*", Handler.REQUEST | Handler.FORWARD | Handler.INCLUDE | Handler.ERROR);

    FilterHolder gzipFilter = new FilterHolder(PatchedGzipFilter.class);
    // Only text/javascript is compressed, the type Controller.send uses.
    gzipFilter.setInitParameter("mimeTypes", "text/javascript");
    context.addFilter(gzipFilter, "/api/*", Handler.REQUEST | Handler.FORWARD | Handler.INCLUDE | Handler.ERROR);

    FilterHolder throttlingFilter = new FilterHolder(ThrottlingFilter.class);
    // Caps get_thumbnail requests at the filter's maximum of 5.
    throttlingFilter.setInitParameter("maximum", "5");
    context.addFilter(throttlingFilter, "/api/get_thumbnail", Handler.REQUEST | Handler.FORWARD | Handler.INCLUDE | Handler.ERROR);

    FilterHolder multipartFilter = new FilterHolder(MultiPartFilter.class);
    // Parses multipart uploads to update_file; deleteFiles removes the temporary upload files
    // after the request.
    multipartFilter.setInitParameter("deleteFiles", Boolean.TRUE.toString());
    context.addFilter(multipartFilter, "/api/update_file", Handler.REQUEST | Handler.FORWARD | Handler.INCLUDE | Handler.ERROR);


    ServletHolder audiostreamServlet = new ServletHolder(AudioTranscodingService.getInstance().getServlet());
    // Byte-range requests are accepted and gzip is off for the audio stream.
    audiostreamServlet.setInitParameter("acceptRanges", Boolean.TRUE.toString());
    audiostreamServlet.setInitParameter("gzip", Boolean.FALSE.toString());
    context.addServlet(audiostreamServlet, "/audiostream/*");

    HttpServlet crossdomainServlet = new HttpServlet() {
      public void service(ServletRequest servletRequest,
                          ServletResponse servletResponse)
                          throws ServletException, IOException {
        // The policy allows any domain, over plain or secure connections, to read from this
        // server.
        String crossdomain = 
          "<?xml version=\"1.0\"?>\n" +
          "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n" +
          "<cross-domain-policy>\n" +
          "<allow-access-from domain=\"*\" secure=\"false\"/>\n" +
          "</cross-domain-policy>";
        servletResponse.setContentType("text/xml");
        servletResponse.getWriter().write(crossdomain);
      }
    };
    context.addServlet(new ServletHolder(crossdomainServlet), "/crossdomain.xml");

    ServletHolder staticFileServlet = new ServletHolder(new DefaultServlet() {
      @Override
      public Resource getResource(String s) {
        try {
          // each download token is valid for a single request
          String filename = authorizedDownloads.remove(StringUtils.substringAfter(s, "/files/"));
          // Unknown or already used tokens return null, which DefaultServlet answers as not found.
          if (!StringUtils.isNotEmpty(filename)) {
            return null;
          }
          File file = new File(filename);
          return new FileResource(file.toURI().toURL());
        } catch (Exception e) {
          log.error("file servlet failed to get resource: " + s, e);
          return null;
        }
      }
    });
    staticFileServlet.setInitParameter("acceptRanges", Boolean.TRUE.toString());
    // aliases lets the servlet serve files whose real path differs from the requested one, such as
    // through symbolic links.
    staticFileServlet.setInitParameter("aliases", Boolean.TRUE.toString());
    staticFileServlet.setInitParameter("gzip", Boolean.FALSE.toString());
    context.addServlet(staticFileServlet, "/files/*");
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getHttpzPort() {
    return httpzPort;
  }

  /**
   * Does nothing if already running. Outside the debugger, it first tries the saved ports.
   */
  public void startUp() throws Exception {
    if (isRunning()) {
      return;
    }
    if (AppSettings.isRunningDebugger()) {
      httpPort = PORT_RANGE_START;
      httpzPort = httpPort + 1;
    } else {
      httpPort = AppSettings.getHttpPort();
      httpzPort = AppSettings.getHttpzPort();
    }
    
    // If either saved port is zero or negative, startUp skips straight to the scan.
    if (httpPort > 0 && httpzPort > 0) {
      // attempt to use last used ports
      try {
        initAndStart();
        log.debug("using same ports as last time: http=" + httpPort + ", httpz=" + httpzPort);
        return;
      } catch(Exception e) {
        // port is taken, or ports don't bind, try again with new ports below
        stopFailedServer();
      }
    }
    
    // select new ports and try
    int start = PORT_RANGE_START;
    if (!AppSettings.isRunningDebugger()) {
      // Under the debugger the scan always starts at 7799; otherwise it starts at a random offset.
      start += RandomUtils.nextInt(PORT_RANGE);
    }
    int attempts = 25;
    // Pairs overlap: with start 8000 the attempts are 8000/8001, 8001/8002 and so on up to
    // 8024/8025, 25 in all.
    for (int i = 0; i < attempts; i++) {
      try {
        httpPort = start + i;
        httpzPort = start + i + 1;
        initAndStart();
        log.debug("using new ports: http=" + httpPort + ", httpz=" + httpzPort);
        // save last used ports
        try {
          // Only newly chosen ports are saved; a failed save is just logged, and the server keeps
          // running.
          AppSettings.setHttpPort(httpPort);
          AppSettings.setHttpzPort(httpzPort);
          AppSettings.save();
        } catch(Exception e) {
          log.warn("error while saving ports to AppSettings", e);
        }
        return;
      } catch (BindException e) {
        // port is taken, try again
        stopFailedServer();
      } catch (org.mortbay.util.MultiException me) {
        // ports do not bind as expected
        for (Object o : me.getThrowables()) {
          // Retries only if every nested throwable is a BindException. The first other one is
          // thrown out of startUp, as is any exception type this loop does not catch.
          if (!(o instanceof java.net.BindException)) {
            if (o instanceof Exception) {
              throw (Exception) o;
            } else {
              throw new Exception((Throwable) o);
            }
          }
        }
        // port is taken, try again
        stopFailedServer();
      }
    }
    // Reached after all 25 pairs failed to bind.
    throw new Exception("could not find open ports");
  }
  
  /**
   * start() is where the ports bind, so bind failures surface here.
   */
  private void initAndStart() throws Exception {
    init();
    server.start();
  }

  /**
   * Stops a partly started server and clears the field so isRunning reports false; errors while
   * stopping are only logged.
   */
  private void stopFailedServer() {
    if (server != null) {
      try {
        server.stop();
      } catch (Exception e) {
        log.warn("error while stopping http interface", e);
      }
    }
    server = null;
  }
  
  /**
   * Transcoding sessions are stopped only if server.stop succeeds, while finally clears the field
   * in both cases.
   */
  public void shutDown() throws Exception {
    try {
      server.stop();
      M3U8TranscodingSession.stopAll();
    } finally {
      server = null;
    }
  }

  /**
   * Rebuilds the server on the ports already chosen; startUp's port selection is not repeated.
   */
  public void restart() throws Exception {
    // BindExceptions can occur, causing the restart to fail
    int attempts = 5;
    for (int i = 0; i < attempts; i++) {
      try {
        shutDown();
        initAndStart();
        return;
      } catch (BindException e) {
        // Waits a random 0 to 2^(i+1)-1 seconds: up to 1 s after the first failure, up to 31 s
        // after the fifth.
        int wait = RandomUtils.nextInt(2 << i);
        log.warn("error while restarting http interface, retrying after " + wait + " seconds", e);
        Thread.sleep(1000 * wait);
        // port is taken, try again
      } catch (org.mortbay.util.MultiException me) {
          // ports do not bind as expected
          for (Object o : me.getThrowables()) {
            // Same rule as in startUp: anything other than a bind failure aborts the restart.
            if (!(o instanceof java.net.BindException)) {
              if (o instanceof Exception) {
                throw (Exception) o;
              } else {
                throw new Exception((Throwable) o);
              }
            }
          }
        int wait = RandomUtils.nextInt(2 << i);
        log.warn("error while restarting http interface, retrying after " + wait + " seconds", me);
        Thread.sleep(1000 * wait);
        // port is taken, try again
      }
    }
    // Reached after five failed attempts.
    throw new Exception("failed to restart HttpInterface: could not re-bind ports");
  }

  public boolean isRunning() {
    // False before startUp, after shutDown or a failed start, and whenever Jetty reports the
    // server as not running.
    return server != null && server.isRunning();
  }

  public void restartSsl() throws Exception {
    // Only SSL connectors are cycled; the plain HTTP connector keeps serving.
    Connector[] connectors = server.getConnectors();
    for (Connector connector : connectors) {
      if (connector instanceof SslSelectChannelConnector) {
        // stop and start the SSL connector several times so it reloads its keystore
        int attempts = 5;
        // The loop has no early exit, so all five stop/start cycles run. A failed cycle waits a
        // random 0 to 2^(i+1)-1 seconds before the next.
        for (int i = 0; i < attempts; i++) {
          try {
            connector.stop();
            connector.start();
          } catch (Exception e) {
            // Catches BindException as well
            int wait = RandomUtils.nextInt(2 << i);
            log.warn("error while restarting ssl connector, retrying after " + wait + " seconds", e);
            Thread.sleep(1000 * wait);
          }
        }
        // Only the state after the last cycle counts; failure is logged, not thrown.
        if (!connector.isRunning()) {
          log.error("failed to restart ssl connector, the httpz port stays unavailable");
        }
      }
    }
  }

  /**
   * GzipFilter that leaves the "download" and "stream" actions uncompressed
   * and gzips all other requests as usual.
   */
  public static class PatchedGzipFilter extends GzipFilter {
    /**
     * getAction is Controller's static method, so /api/download and /api/stream pass to the chain
     * uncompressed.
     */
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
        throws IOException, ServletException {
      String action = ApiController.getAction(request);
      if ("download".equals(action) || "stream".equals(action)) {
        chain.doFilter(request, response);
      } else {
        super.doFilter(request, response, chain);
      }
    }
  }

}
