/*
 * Client side of the sync server's HTTP API, kept as one lazily created instance that owns a
 * pooled Apache HttpClient. Most calls build a parameter map, have Authentication sign it, and
 * pass through callAPI or getAPIResponse into executeRequest, which applies timeouts, sends the
 * request, and for some failures re-resolves servers through ServerSettings and tries once more.
 * File transfers sit on top of this: getFile hands off to getChunkedFile and getChunk for ranged
 * downloads, putFile probes with should_update_file before sending a delta or chunks through
 * uploadChunk, updateMulti batches many uploads, and getMetadataChunks feeds getMetadataChunk.
 * In-flight requests are recorded per file in activeMethods, upload progress goes to one static
 * dispatcher, and every response has to pass through finishResponse so its pooled connection is
 * released.
 */
package com.elrador.remote;

import com.mellavel.BDiff;
import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SpeedSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.FileNotAvailableException;
import com.elrador.exceptions.InvalidTokenException;
import com.elrador.exceptions.OperationCanceledException;
import com.elrador.exceptions.QuotaException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.RemoteDataChunk;
import com.elrador.filesystem.StreamerThread;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.RemoteFileBody;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.io.ThrottleManager;
import com.elrador.media.itunes.ItunesImportFileOp;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ConflictResolutionDialog;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.JSONWriter;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Wrapper class for the server API calls. Implemented as a singleton.
 */
public class ServerAPI {

    /**
     * Translator for every user-facing message here; tr fills {0}, {1} placeholders from its extra
     * arguments in order.
     */
    protected static I18n i18n = I18nFactory.getI18n(ServerAPI.class,
            "com.elrador.i18n.Messages");

    /**
     * Built on the first getInstance call and cleared only by reset, after which the next
     * getInstance constructs a fresh instance with a new connection pool.
     */
    protected static ServerAPI instance;

    /**
     * Parameter keys written by addCommonParameters; the same names appear in the JSON and form
     * bodies, so the server's naming is fixed by these strings.
     */
    protected final static String REMOTE_ID = "remote_id";

    protected final static String PATH = "path";

    protected final static String SHARD_KEY = "shard_key";

    protected final static String SERVER_ID = "server_id";

    /**
     * Sent only by registerLocalServer, always with the value "1.0".
     */
    protected final static String API_VERSION_KEY = "api_version";

    /**
     * Unlike REMOTE_ID, the value under this key is stored as a Long rather than a decimal string.
     */
    protected final static String LOCAL_SERVER_FILE_ID =
            "local_server_file_id";

    // HTTP status code for server not detecting a change
    public static final int NO_UPLOAD_NECESSARY = 304;

    // HTTP status code for server detecting that we do not have permission
    public static final int NO_PERMS_OTHER = 403;

    /**
     * Flag key used both inside the ancestor-state map built by getAncestorUploadState and in the
     * response maps that putFile and updateMulti return for files whose parent folders cannot be
     * uploaded yet.
     */
    public static String NOT_READY = "not_ready";

    /**
     * Key for the depth of the farthest ancestor folder that still lacks a remote id, counted from
     * 1 at the direct parent.
     */
    public static String LEVEL = "level";

    /**
     * Used with matches(), so the whole subject name must be one CN attribute: "CN=srv7" yields
     * group "srv7", while "CN=srv7,O=Org" fails because [^,]+ stops at the comma and the rest is
     * left unmatched.
     */
    private final Pattern X509_CN_SERVERID_PATTERN =
            Pattern.compile("CN=([^,]+)");

    // 10 minute window in which a file is treated as created along with its
    // parent directory.
    protected static long PARENT_CREATION_INTERVAL = 10l * 60 * 1000;

    /**
     * Serves two roles: the wait limit for a free pooled connection in initializeClient, and the
     * socket read timeout used by the executeRequest and callAPI overloads that take no explicit
     * timeout.
     */
    protected static int DEFAULT_HTTP_TIMEOUT = 15000;
    
    /**
     * Connect timeout that executeRequest applies to every request regardless of the read timeout
     * the caller passes.
     */
    protected static int DEFAULT_CONNECTION_TIMEOUT = 10000;

    /**
     * Read timeout in milliseconds for the no-argument and host-only ping overloads.
     */
    public static int PING_TIMEOUT = 5000;

    /**
     * 20971520 bytes equals 20 × 1024 × 1024.
     */
    protected static long DIFF_LIMIT = 20971520l;

    // 10k buffer size
    public static int BUFFER_SIZE = 10240;

    /**
     * Static, so every instance and every upload shares one progress stream; each upload path
     * resets its start size and calls dispatchComplete when it ends so the next file starts from a
     * clean display.
     */
    protected static SpeedProgressDispatcher uploadDispatcher =
            new SpeedProgressDispatcher(false);

    /**
     * Chosen for the current domain at construction; it both signs parameter maps and builds the
     * API URLs that requests are sent to.
     */
    protected Authentication auth;

    /**
     * Starts false; while true, checkOffline throws at once without pinging.
     */
    protected boolean offlineMode;

    /**
     * Replaced on every initializeClient call; the previous manager is shut down first, which
     * closes its pooled connections.
     */
    protected ClientConnectionManager connectionManager;

    /**
     * Read through the synchronized getClient so request threads see the client installed by the
     * latest rebuild.
     */
    protected DefaultHttpClient client;

    /**
     * -1 means no cleaner runnable is registered; otherwise it is the id RunnableManager returned,
     * needed to unregister it on rebuild.
     */
    protected long connectionCleanerRunnableId;

    /**
     * Milliseconds timestamp of the last network-issue notification, used by executeRequest to
     * space notifications at least an hour apart.
     */
    private long lastNetworkNotification;

    /**
     * Counts SSL and socket failures since the last request that got any response; any successful
     * execute resets it to 0.
     */
    private long networkErrorCount;

    /**
     * One entry per file with a request in progress; a later put for the same file replaces the
     * earlier request, and each transfer method removes its entry in a finally block. The cleaner
     * in initializeClient reads its size to decide whether to rebuild the client.
     */
    protected Map<RemoteFile, HttpRequestBase> activeMethods;

    private static Log log = LogFactory
            .getLog("com.elrador.remote.ServerAPI");

    /**
     * Returns the singleton instance.
     */
    public static synchronized ServerAPI getInstance() {
        // Synchronizing the whole method means concurrent first calls still construct only one
        // instance.
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    public static synchronized void reset() {
        // Only drops the reference; the current instance's connection manager and cleaner
        // registration are left as they are.
        ServerAPI.instance = null;
    }

    /**
     * Returns false for every file, so getFile always chooses the chunked download and never the
     * signature-and-patch branch.
     */
    public static boolean canDownloadDiff(RemoteFile file) {
        // Diff downloads are disabled for all platforms
        return false;
    }

    private ServerAPI() {
        // The domain is read once here, so a later domain change takes effect only through reset
        // and a new instance.
        this.auth =
                Authentication.getAuthentication(AppSettings.getCurrentDomain());
        this.offlineMode = false;
        // The dispatcher is static, so each new instance sets this frequency again on the shared
        // object.
        uploadDispatcher.setProgressFrequency(500);
        // Must be -1 before initializeClient runs, because that method unregisters any id other
        // than -1; a field left at its default 0 would be passed to unregisterRunnable.
        this.connectionCleanerRunnableId = -1;
        this.lastNetworkNotification = 0l;
        this.networkErrorCount = 0l;
        // Runs last because it reads connectionManager (null on the first run, so nothing is shut
        // down) and the cleaner id set just above.
        initializeClient();
    }

    /**
     * Rebuilds the whole HTTP stack: pool parameters, plain and SSL schemes, the client and its
     * parameters, the custom httpz scheme, proxy settings, a fresh activeMethods map and the
     * periodic cleaner. Synchronized with getClient so no caller picks up a half-built client; it
     * is called by the constructor and by the cleaner when the app goes offline with requests
     * still registered.
     */
    private synchronized void initializeClient() {

        BasicHttpParams params = new BasicHttpParams();
        // At most 5 pooled connections per route; a sixth concurrent request to the same host
        // waits up to DEFAULT_HTTP_TIMEOUT for one to free up.
        ConnManagerParams.setMaxConnectionsPerRoute(params,
                new ConnPerRouteBean(5));
        ConnManagerParams.setTimeout(params, DEFAULT_HTTP_TIMEOUT);

        // http scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // The scheme registry maps URL schemes to socket factories and default ports; https and
        // httpz are added to it further down.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        // https scheme
        SSLContext sslcontext = null;
        try {
            // Passing null key and trust managers makes the JSSE use its default key managers and
            // the JVM's default trust store.
            sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, null, null);
            SSLSocketFactory factory =
                    new SSLSocketFactory(sslcontext);
            // The browser-compatible verifier accepts a wildcard certificate name for sub-domains
            // at any depth.
            factory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry
                    .register(new Scheme("https", factory, 443));
        } catch (NoSuchAlgorithmException e) {
            log.error(
                    "Could not handle SSL connection, no SSL algorithm found",
                    e);
            // When SSL setup fails no https scheme is registered, and Quota records that SSL
            // cannot be used.
            Quota.getQuota().setUseSSL(false);
        } catch (KeyManagementException e) {
            log.error(
                    "Could not handle SSL connection, cannot initialize SSLContext",
                    e);
            Quota.getQuota().setUseSSL(false);
        }

        // Shutting down the old manager closes its connections, so any request still running on
        // the previous client fails with an IOException.
        if (connectionManager != null) {
            connectionManager.shutdown();
            log.info("shutting down connectionManager");
        }

        // The new manager is built on the same registry that configureHttpzScheme later extends,
        // which is why that call has to come after this assignment.
        connectionManager =
                new ThreadSafeClientConnManager(params, schemeRegistry);

        client = new DefaultHttpClient(connectionManager,
                new BasicHttpParams());

        // Returning false turns off HttpClient's own retries; executeRequest does its own single
        // second attempt for the failures it chooses to retry.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception,
                    int executionCount, HttpContext context) {
                return false;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);

        BasicHttpParams methodParams = new BasicHttpParams();

        // Every request carries this fixed user agent string.
        HttpProtocolParams.setUserAgent(methodParams,
                "ZumoDrive Desktop");

        // Lets the client answer authentication challenges using the credentials provider that
        // configureProxy may install for a manual proxy.
        HttpClientParams.setAuthenticating(methodParams, true);

        // TODO - Should we really be doing this for all commands? I suspect not
        HttpClientParams.setRedirecting(methodParams, true);

        // Replaces the client's parameters wholesale; configureProxy reads this same object back
        // and adds the proxy route to it.
        client.setParams(methodParams);

        try {
            // A failure here is only logged, so http and https keep working and only httpz
            // connections are unavailable.
            configureHttpzScheme();
        } catch (Exception e) {
            log.error("failed to configure httpz scheme", e);
        }

        // Must come after setParams above, because the manual proxy is written into the client's
        // current parameters and would otherwise be overwritten.
        configureProxy();

        // A new map each rebuild, so entries for requests made through the previous client are
        // dropped along with it.
        this.activeMethods = Collections
                .synchronizedMap(new HashMap<RemoteFile, HttpRequestBase>());

        // Periodically remove sockets from connections that haven't been used
        // in a long time
        if (connectionCleanerRunnableId != -1) {
            // Unregistering first keeps repeated rebuilds from stacking up several cleaner
            // runnables.
            RunnableManager.getInstance().unregisterRunnable(
                    connectionCleanerRunnableId);
        }

        connectionCleanerRunnableId =
                RunnableManager.getInstance().registerRunnable(
                        new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                // Closes connections whose keep-alive has expired, then any pooled
                                // connection idle for more than 30 seconds.
                                connectionManager.closeExpiredConnections();
                                connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);

                                // Offline while requests are still registered means those requests
                                // are likely hanging; rebuilding shuts the old manager down, which
                                // closes their sockets.
                                if (getActiveMethods().size() > 0
                                        && ConnectionHandler.isOffline()) {
                                    log
                                            .info("No longer connected to server, terminating all connections");

                                    // The rebuild runs on its own thread so this runnable returns
                                    // at once; initializeClient then unregisters this runnable and
                                    // registers a fresh one.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            initializeClient();
                                        }
                                    }.start();
                                }
                            }
                        }, 10000, false);
    }

    /**
     * Synchronized with initializeClient, so a caller never reads the client field in the middle
     * of a rebuild.
     */
    private synchronized DefaultHttpClient getClient() {
        return client;
    }

    private void addCommonParameters(RemoteFile file,
            Map<String, Object> params) {
        // The path is the form returned by getRemotePath(true); the other four values are taken
        // from the file unchanged.
        this.addCommonParameters(file.getRemotePath(true), file.getRemoteId(),
                file.getShardKey(), file.getServerId(), file
                        .getLocalServerFileId(), params);
    }

    /**
     * Only non-empty strings and non-null numbers are added. Many callers pass a Hashtable, which
     * rejects null values, so these checks also keep those puts from throwing. Example: path
     * "/a/b.txt", remoteId 42 and null for everything else give {path="/a/b.txt", remote_id="42"}.
     */
    private void addCommonParameters(String path, Long remoteId,
            String shardKey, String serverId, Long localServerFileId,
            Map<String, Object> params) {

        if (StringUtils.isNotEmpty(path)) {
            params.put(PATH, path);
        }
        if (remoteId != null) {
            params.put(REMOTE_ID, Long.toString(remoteId));
        }
        if (StringUtils.isNotEmpty(shardKey)) {
            params.put(SHARD_KEY, shardKey);
        }
        if (StringUtils.isNotEmpty(serverId)) {
            params.put(SERVER_ID, serverId);
        }
        if (localServerFileId != null) {
            params.put(LOCAL_SERVER_FILE_ID, localServerFileId);
        }
    }

    /**
     * Exposes the shared static dispatcher that every instance uses.
     */
    public SpeedProgressDispatcher getUploadProgress() {
        return ServerAPI.uploadDispatcher;
    }

    /**
     * Returns the live synchronized map itself; iterating it from outside needs a synchronized
     * block on the map, as Collections.synchronizedMap requires.
     */
    public Map<RemoteFile, HttpRequestBase> getActiveMethods() {
        return activeMethods;
    }

    /**
     * Tries to ping the ZZS server.
     * 
     * @return true if the server was reachable, false if server is unreachable.
     */
    public boolean pingNoThrow() {
        // Pings the default host with no server id, SSL on and PING_TIMEOUT.
        return pingNoThrow(null);
    }

    public boolean pingNoThrow(String pingHost) {
        // ping only ever throws ServerOfflineException, so this returns true exactly when the
        // server answered 200.
        boolean ret = true;
        try {
            ping(pingHost);
        } catch (ServerOfflineException se) {
            ret = false;
        }
        return ret;
    }

    /**
     * Tries to ping the ZZS server
     * 
     * @return ping time in ms
     * @throws ServerOfflineException
     */
    public long ping() throws ServerOfflineException {
        // Same as ping(String) with a null host.
        return ping(null);
    }

    /**
     * Tries to ping the provided server
     * 
     * @return ping time in ms
     * @throws ServerOfflineException
     */
    public long ping(String pingHost) throws ServerOfflineException {
        // No server id and SSL on; the timeout is PING_TIMEOUT (5000 ms).
        return ping(pingHost, null, true, PING_TIMEOUT);
    }

    /**
     * Merge of multiple ping calls
     * 
     * @param pingHost
     *            the host to ping
     * @param pongServerId
     *            the serverId of the server to ping
     * @param sslEnabled
     *            ssl-enabled?
     * @param oTimeout
     *            timeout passed on to executeRequest
     * @return ping time in ms
     */
    public long ping(String pingHost, String pongServerId,
            boolean sslEnabled, int oTimeout)
            throws ServerOfflineException {
        // Times a GET to the ping endpoint. Only a 200 status returns the elapsed time; every
        // other status, an unknown host, an IO error or any other exception falls through to
        // ServerOfflineException. Example: start 1000 and end 1042 return 42.
        HttpResponse response = null;
        try {
            long start = System.currentTimeMillis();

            Map<String, Object> params = null;
            // When a target server id is given it goes both into the query as server_id and into
            // executeRequest, which also adds it as a request header.
            if (pongServerId != null) {
                params = new HashMap<String, Object>();
                params.put("server_id", pongServerId);
            }

            HttpGet httpGet = new HttpGet();
            // The URI is built here, so executeRequest is called with a null apiName and does not
            // rewrite it.
            httpGet.setURI(APIHelper.createURI(auth.getAPIURL(pongServerId, "ping",
                            pingHost, sslEnabled), params));

            // The caller's timeout becomes the socket read timeout; the connect timeout stays at
            // DEFAULT_CONNECTION_TIMEOUT.
            response =
                    executeRequest(httpGet, pongServerId, null, null, params,
                            oTimeout);

            long end = System.currentTimeMillis();

            // The null check guards the case where executeRequest returned without a response.
            if (response != null
                    && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return end - start;

            }
        } catch (UnknownHostException uhe) {

        } catch (IOException e) {
            // UnknownHostException is caught by the empty block above it, so an unresolvable host
            // is reported offline without a log entry; other IO errors are logged here.
            log.error("Ping failure ", e);
        } catch (Exception e) {
            log.error("Ping failure", e);
        } finally {
            // Runs on every path, including the successful return, so the connection goes back to
            // the pool.
            finishResponse(response);
        }
        throw new ServerOfflineException(i18n
                .tr("Cannot connect to server."));
    }

    public void configureProxy() {
        // Automatic delegates proxy discovery to NativeHelper for both the http and https URLs of
        // the current domain; any setting other than Automatic or Manual changes nothing here.
        if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Automatic) {
            NativeHelper.setProxy(client, "http://"
                    + AppSettings.getCurrentDomain(), 80);
            NativeHelper.setProxy(client, "https://"
                    + AppSettings.getCurrentDomain(), 443);
        } else if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Manual) {
            // The proxy itself is reached over plain HTTP; HttpClient tunnels https targets
            // through it with CONNECT.
            HttpHost proxy =
                    new HttpHost(NetworkSettings.getProxyHost(),
                            NetworkSettings.getProxyPort(), "http");
            HttpParams httpParams = client.getParams();

            // Sets the proxy route on the same parameter object installed by initializeClient, so
            // it applies to every later request.
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            client.setParams(httpParams);
            // Credentials are installed only for a non-empty user name, and are scoped to the
            // proxy's host and port so they are not offered to other servers.
            if (!NetworkSettings.getUsername().equals("")) {
                CredentialsProvider credentialsProvider =
                        new BasicCredentialsProvider();
                credentialsProvider
                        .setCredentials(new AuthScope(NetworkSettings
                                .getProxyHost(), NetworkSettings
                                .getProxyPort()),
                                new UsernamePasswordCredentials(
                                        NetworkSettings.getUsername(),
                                        NetworkSettings.getPassword()));
                client.setCredentialsProvider(credentialsProvider);
            }
        }

    }

    /**
     * Adds the embedded certificate to the app keystore, loads that store as a trust store, and
     * registers an "httpz" scheme on port 7800 whose socket factory trusts that store. Its
     * hostname check matches the certificate's CN against the server ids ServerSettings links to
     * the host, not against the host name.
     */
    private void configureHttpzScheme() throws KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException, IOException {
        // Locks on the keystore class so concurrent client rebuilds do not interleave writes to
        // and loads of the keystore.
        synchronized (ZumoKeystore.class) {

            // Registers the embedded certificate string under the same alias that the next check
            // looks up.
            ZumoKeystore
                    .addTrustedCertificate(
                            "Zumo CA", "MIICqDCCAhGgAwIBAgIBATANBgkqhkiG9w0BAQUFADCBkDELMAkGA1UEBhMCVVMxEzARBgNVBAgMCkNhbGlmb3JuaWExEzARBgNVBAcMCkJ1cmxpbmdhbWUxDzANBgNVBAoMBlplY3RlcjEOMAwGA1UECwwFVmlyZ2ExEDAOBgNVBAMMB1p1bW8gQ0ExJDAiBgkqhkiG9w0BCQEWFXN1cHBvcnRAenVtb2RyaXZlLmNvbTAeFw0xMDAyMjMxOTExNTFaFw0yMDAyMjExOTExNTFaMIGQMQswCQYDVQQGEwJVUzETMBEGA1UECAwKQ2FsaWZvcm5pYTETMBEGA1UEBwwKQnVybGluZ2FtZTEPMA0GA1UECgwGWmVjdGVyMQ4wDAYDVQQLDAVWaXJnYTEQMA4GA1UEAwwHWnVtbyBDQTEkMCIGCSqGSIb3DQEJARYVc3VwcG9ydEB6dW1vZHJpdmUuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChmfgkeKAnOsfa1eUpGaB7SqZE0FH9s47ByafSoJfVbWk+CcYe/aocWqm8yZ0cOxa6h3F97VRRienhBhj4hn2wJm1/a7zwu3MkNxWZmrx6PaHl/WCBR7FHQfYkHDzVHBv1b08ILZlThUdvhHAnywRrxWDeQG4BuhoOTk45YY/7lwIDAQABoxAwDjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBAA30w7gxuuew1T6gIGLmhHrhUWKHXVRwsElmxIkwGluGN4ujYVmY2hHrsjEPLGSaGR/kbpzgXK7/VtL77SKl0I9c5hdhksewwEoaNmoVOfzSzytb4UMX1/jiixs3vIMrWP7v/KM/hearAHs4seaS9286QaGUEW4VKsCs/p9TgbEk");
            // The loaded store becomes the trust store for httpz connections only; the https
            // scheme keeps the JVM defaults.
            KeyStore httpzTrustStore = ZumoKeystore.loadKeyStore();
            // A missing alias is only logged; the factory is still built from whatever the store
            // contains, and httpz handshakes then fail if nothing in it vouches for the server.
            if (!httpzTrustStore.containsAlias("Zumo CA")) {
                log
                        .error("trust store does not contain Zumo CA root certificate!");
            }

            // With this constructor the keystore is used as the trust store for verifying server
            // certificates.
            SSLSocketFactory httpzSSLSocketFactory =
                    new SSLSocketFactory(httpzTrustStore);
            httpzSSLSocketFactory
                    .setHostnameVerifier(new X509HostnameVerifier() {

                        // Called with the connected socket; it checks the session and turns a
                        // false result into an IOException that aborts the connection.
                        public void verify(String host, SSLSocket ssl)
                                throws IOException {

                            if (!verify(host, ssl.getSession())) {
                                throw new IOException(
                                        "CN doesn't match server_id");
                            }
                        }

                        // Accepts the peer only when its certificate's subject is exactly one CN
                        // naming a server id that ServerSettings associates with this host.
                        public boolean verify(String hostname,
                                SSLSession session) {
                            // A single host can front several server ids, so the certificate may
                            // name any one of them.
                            Set<String> hostServerIds =
                                    ServerSettings.getInstance()
                                            .getServerIdForHost(hostname);

                            try {
                                // Index 0 of the peer chain is the server's own certificate; its
                                // subject name is what the pattern is matched against.
                                Principal principal =
                                        session.getPeerCertificateChain()[0]
                                                .getSubjectDN();
                                Matcher matcher =
                                        X509_CN_SERVERID_PATTERN
                                                .matcher(principal.getName());
                                // Example: host mapped to {"srv7"} and subject "CN=srv7" returns
                                // true; "CN=srv8" or "CN=srv7,O=Org" returns false.
                                if (!matcher.matches()
                                        || matcher.groupCount() != 1) {
                                    return false;
                                }
                                // Null entries in the set are skipped rather than compared.
                                for (String serverId : hostServerIds) {
                                    if (serverId != null
                                            && serverId.equals(matcher
                                                    .group(1))) {
                                        return true;
                                    }
                                }
                            } catch (SSLPeerUnverifiedException e) {
                                /**
                                 * No peer certificate: turn off ssl for the
                                 * servers behind this host
                                 */
                                for (String serverId : hostServerIds) {
                                    // Each server id behind this host gets its SSL port set to 0
                                    // in its local connection info, one warning per id, and the
                                    // current connection is refused.
                                    log
                                            .warn("got SSLPeerUnverifiedException, turning off ssl for "
                                                    + serverId);
                                    ServerSettings
                                            .getInstance()
                                            .getLocalServerConnectionInfo(
                                                    serverId).setSSLPort(0);
                                }
                                return false;
                            } catch (Exception e) {
                                // Any other failure, such as a missing certificate chain or
                                // subject, is logged and the peer is refused by the return below.
                                log
                                        .error("failed to verify host: " + hostname, e);

                            }
                            return false;
                        }

                        public void verify(String host, X509Certificate cert)
                                throws SSLException {
                            // This and the next overload carry no logic; only the socket and
                            // session overloads above verify anything.
                            throw new IllegalStateException(
                                    "this method not implemented");
                        }

                        public void verify(String host, String[] cns,
                                String[] subjectAlts) throws SSLException {
                            throw new IllegalStateException(
                                    "this method not implemented");
                        }

                    });
            // Registered on the live manager's registry, so httpz URLs resolve to this factory
            // from now on.
            connectionManager.getSchemeRegistry().register(
                    new Scheme("httpz", httpzSSLSocketFactory, 7800));
        }
    }

    /**
     * Downloads the file to its local path.
     * 
     * @param file
     * @throws RemoteServerException
     * @throws IOException
     */
    public void getFile(RemoteFile file) throws IOException,
            RemoteServerException {
        // Downloads from position 0 with no progress streamer, using the chunk size from
        // SpeedSettings.
        getFile(file, null, null);
    }

    /**
     * Downloads a file's server content. Files above the quota size limit are refused with a user
     * notification. Otherwise canDownloadDiff decides between a ranged download through
     * getChunkedFile, which is what always happens, and fetching a binary delta against a
     * signature of the current local copy and patching it into place under the file lock.
     */
    public void getFile(RemoteFile file, RemoteDataChunk dataChunk,
            StreamerThread streamer) throws IOException, RemoteServerException {
        log.info("Trying to fetch " + file);
        // Checked before any request so an oversized file never starts a transfer; the
        // notification links to the support page and the QuotaException stops the caller.
        if (!Quota.allowFileSize(file.getLatestSize())) {
            OpenWebPageCallback callback = new OpenWebPageCallback();
            callback.setLaunchUrl(URLHelper.getPageWithLogin("/support"));
            NotificationManager
                    .notifyUser(i18n.tr("{0} is too large", file
                            .getName()), i18n
                            .tr(
                                    "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.",
                                    file.getName(), UIHelper
                                            .readableBytes(Quota
                                                    .getQuota()
                                                    .getMaxFileSize())),
                            callback);
            throw new QuotaException(i18n
                    .tr("Large files cannot be read from the server"));
        }

        // Picks which server handles the "download" call for this file; the same id is used to
        // sign the parameters.
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "download");

        HttpResponse response = null;
        File tempLocalFile = null;
        File sigFile = null;
        File deltaFile = null;

        // A Hashtable rejects null values, which addCommonParameters already avoids for the
        // identifiers it adds.
        Map<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("content_last_mod", file.getServerLastModified());

        InputStream is = null;
        // Always false, so getChunkedFile is always true and the method returns right after the
        // chunk download below.
        boolean canDownloadDiff = canDownloadDiff(file);
        boolean getChunkedFile = canDownloadDiff ? false : true;
        File oldVersionFile = null;
        log.debug("streaming for file " + file + " with streamer " + streamer);
        // When every chunk is already on disk and a diff download is allowed, the current local
        // copy is saved to a temp file so the delta can be applied to it.
        if (file.getIsChunkComplete()) {
            log
                    .warn("All the chunks were completely written. Fetching again because data is changed on the server");
            if (canDownloadDiff) {
                // Keep a copy of the current local version to patch against
                StreamingRandomAccessFile fileReader =
                        new StreamingRandomAccessFile(file, "r", true);
                oldVersionFile = File.createTempFile("localUpdate", null);
                fileReader.copy(oldVersionFile);
                fileReader.close();
            }
        }
        // Created up front so the finally block can release it; it is acquired only around the
        // database changes below.
        FileLock lock = new FileLock(file);
        int status = 200;
        try {
            // Get the entire file
            if (getChunkedFile) {
                // The early return still runs the finally block, where null temp files and a null
                // response are skipped.
                getChunkedFile(file, dataChunk, params, streamer);
                return;
            }

            // diff download
            sigFile = File.createTempFile("updateSigFile", null);
            // The signature of the old local copy is posted as sig_file so the server can answer
            // with only the bytes that differ.
            BDiff.generateSignature(oldVersionFile, sigFile);

            deltaFile = File.createTempFile("deltaFile", null);

            // The delta is written straight into deltaFile, which the finally block deletes.
            tempLocalFile = deltaFile;

            auth.addSignature(serverId, "download", params);
            // At most 3 attempts, and only 3xx statuses loop; a fresh multipart entity is built
            // each time because the previous one was already sent. A redirect with no location
            // header re-sends the same request, and three redirects in a row leave status at 3xx
            // so the check after the loop throws RemoteServerException with that status.
            int retryCount = 3;
            HttpPost method = new HttpPost();
            while (retryCount-- > 0) {
                MultipartEntity entity =
                        new MultipartEntity(
                                HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("sig_file", new FileBody(sigFile));
                method.setEntity(entity);

                response =
                        executeRequest(method, serverId, "download",
                                params);
                status = response.getStatusLine().getStatusCode();
                if ((status >= 300) && (status <= 307)) {
                    Header location = response.getFirstHeader("location");
                    this.finishResponse(response);
                    if (location != null) {
                        method = new HttpPost(location.getValue());
                    }
                } else if (status == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {
                    // The server reports no versions for this file, so the local copy and its
                    // database record are deleted under the lock before FileNotAvailableException
                    // tells the caller.
                    lock.acquire();
                    try {
                        log
                                .info("Deleting from server since we tried to download the file but the file was not on the server"
                                        + file.getName());
                        file.deleteLocalAndDb();
                        file.save();
                    } finally {
                        lock.release();
                    }
                    throw new FileNotAvailableException(i18n
                            .tr("Server does not have versions for this file"));
                } else if (status == 200) {
                    break;
                } else {
                    throw new RemoteServerException(
                            i18n
                                    .tr(
                                            "Cannot connect to {0} for download",
                                            GeneralConfig
                                                    .getBrandName()));
                }
            }

            // Only reached with 200; any other status left after the loop goes to the exception at
            // the end of this if.
            if (status == 200) {
                // successfully got the file, time to read through it.
                HttpEntity entity = response.getEntity();
                is =
                        new BufferedInputStream(entity.getContent(), BUFFER_SIZE);

                FileOutputStream fos = new FileOutputStream(tempLocalFile);

                int n = 0;
                long currBytes = 0;

                byte buffer[] = new byte[BUFFER_SIZE];

                while (true) {
                    // Checked before every buffer, so app shutdown stops the transfer within one
                    // read.
                    if (Application.getInstance().isShuttingDown()) {
                        throw new RemoteServerException(
                                "Canceling download because of App shutdown");
                    }
                    // Reads at most BUFFER_SIZE bytes per pass; -1 marks the end of the body.
                    n = is.read(buffer, 0, buffer.length);
                    if (n == -1) {
                        break;
                    }
                    fos.write(buffer, 0, n);

                    currBytes += n;

                    // Asks the throttle for bandwidth for the bytes just received, on the file's
                    // server.
                    ThrottleManager.requestBandwidth(file.getServerId(), n,
                            true);
                }

                fos.flush();

                // Held from the reload through the patch so no other user of FileLock can change
                // the file between the check and the write; the finally block releases it.
                lock.acquire();

                RemoteFile originalFile = file.reload();
                // A deleted record or a local edit made during the download wins: the delta is
                // dropped and nothing is written.
                if ((originalFile == null)
                        || originalFile.getIsLocalContentOrMetadataChanged()) {
                    // If there is an update on local file then ignore the
                    // change
                    return;
                }

                StreamingRandomAccessFile outFile =
                        new StreamingRandomAccessFile(originalFile, "rw",
                                true);
                // The current content is cleared through StreamingRandomAccessFile before the
                // patched file is written to the temp file (watched children) or to the real local
                // file.
                outFile.delete();
                outFile.close();

                File dest =
                        originalFile.isWatchedChild() ? originalFile
                                .getTempFile() : originalFile.getLocalFile();

                // Combines the old local copy with the delta into dest.
                BDiff.applyPatch(oldVersionFile, deltaFile, dest);

                // update the sizes
                originalFile.setLocalSize(dest.length());
                // Records the download as finished on the reloaded record and saves it before the
                // native shell is notified.
                originalFile.finishServerDownload();
                originalFile.save();

                // Tells the operating system integration that the file changed, then refreshes and
                // removes its overlay icon.
                NativeHelper.reportExternalChanges(originalFile,
                        Constants.ExternalFsAction.MODIFIED);
                NativeHelper.refreshFile(originalFile);
                NativeHelper.removeIcon(originalFile);

            } else {
                // Reached when the redirect loop ended without a 200.
                throw new RemoteServerException(
                        "Could not download file, status code: " + status, status);
            }

        } catch (IOException io) {
            // check if there's a problem in the network
            checkOffline();
            // checkOffline pings the server; if the ping fails it marks the app offline and throws
            // ServerOfflineException instead, otherwise the original IOException is rethrown.
            throw io;
        } finally {

            // Runs on every exit: releases the connection, releases the lock and deletes any temp
            // files that were created.
            finishResponse(response);

            lock.release();
            if (oldVersionFile != null)
                oldVersionFile.delete();
            if (deltaFile != null)
                deltaFile.delete();
            if (sigFile != null)
                sigFile.delete();
        }
    }

    /**
     * Fetches the byte range [offset, offset + chunkSize - 1] with an HTTP Range header and writes
     * it into the local file at the same positions, reporting progress and honouring cancellation.
     * Afterwards, under the file lock, it reloads the record, handles an empty reply and marks the
     * download finished. Example: offset 1048576 and chunkSize 524288 send
     * "bytes=1048576-1572863".
     */
    protected void getChunk(RemoteFile file, long chunkSize, long offset,
            Map<String, Object> origParams, StreamerThread download)
            throws IOException {
        // Signs a copy so the signature for this call does not end up in the caller's map.
        Hashtable<String, Object> params = new Hashtable<String, Object>(
                origParams);
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "download");

        auth.addSignature(serverId, "download", params);
        InputStream is = null;

        String method = "download";

        // Tells the streamer where this chunk starts so its progress is reported from that
        // position.
        if (download != null) {
            download.setStartSize(offset);
        }

        StreamingRandomAccessFile tmpFile =
                new StreamingRandomAccessFile(file, "rw");
        // Watched children are written to their temp file instead of the real local file.
        tmpFile.setWriteToTemp(file.isWatchedChild());
        HttpResponse response = null;
        // Stays -1 if the request fails before a body arrives, which keeps the empty-reply
        // handling in the finally block from running.
        long contentLength = -1;
        try {
            HttpGet httpGet = new HttpGet();
            httpGet.setHeader("Range", "bytes=" + offset + "-"
                    + (offset + chunkSize - 1));

            long start = System.currentTimeMillis();
            // Registered before the request is sent so other code can find the request for this
            // file while it runs; removed in the finally block.
            activeMethods.put(file, httpGet);

            response =
                    executeRequest(httpGet, serverId, method, params);

            long end = System.currentTimeMillis();
            log.debug("Time taken to get chunk: " + (end - start) + "ms");

            int status = response.getStatusLine().getStatusCode();

            // 200 (whole content) and 206 (partial content) both carry the requested bytes.
            if ((status == 200) || (status == 206)) {
                HttpEntity entity = response.getEntity();

                // This is the length the server declares for the body, which is -1 when unknown;
                // progress below is reported only when it is positive.
                contentLength = entity.getContentLength();

                Header contentEncoding =
                        response.getFirstHeader("Content-Encoding");

                // A gzip-encoded body, which getChunkedFile asks for with compress=true, is
                // inflated while it is read, so the bytes written to disk are always uncompressed.
                if (contentEncoding != null
                        && contentEncoding.getValue().equals("gzip")) {
                    is =
                            new GZIPInputStream(entity.getContent(),
                                    BUFFER_SIZE);
                } else {
                    is = new BufferedInputStream(entity.getContent());
                }
                long currentLength = 0;
                int n;

                byte buffer[] = new byte[BUFFER_SIZE];
                while (true) {
                    // Stops on an explicit cancel, or when sync is paused or finished and the
                    // streamer belongs to sync; bytes already written are committed first so the
                    // partial chunk is not lost.
                    if (download != null && (download.isCanceled()
                            || (SyncManager.getInstance()
                                    .isTransferPausedOrFinished() && download
                                    .getSource() == StreamerThread.Source.SYNC))) {
                        // commit the chunk first before asking it to
                        // go
                        tmpFile.commit();

                        throw new OperationCanceledException(i18n
                                .tr("Another operation requested for this to stop"));
                    }
                    long startTime = System.currentTimeMillis();

                    n = is.read(buffer, 0, buffer.length);
                    long endTime = System.currentTimeMillis();
                    if (n == -1) {
                        break;
                    }

                    // This is the writing of the chunk
                    tmpFile.write(buffer, n, offset);

                    // offset tracks the file position of the next write and advances by the bytes
                    // just written.
                    offset += n;
                    currentLength += n;

                    // When the streamer is waiting for a position, reaching it commits the file
                    // and lets the streamer notify. Example: positionToNotify 65536 and a read
                    // that brings offset to 70000 trigger the commit.
                    if (contentLength > 0 && download != null) {

                        // This gives the last byte to flush
                        if (download.needToNotify()) {
                            long positionToFlush =
                                    download.getPositionToNotify();
                            if (offset >= positionToFlush) {
                                tmpFile.commit();

                                // Flush the file
                                download.setCanNotify(true);
                            }
                        }
                        download.dispatchProgress(currentLength,
                                contentLength);
                    }

                    // Throttles after every buffer against the file's server.
                    ThrottleManager.requestBandwidth(file.getServerId(), n,
                            true);
                }
            } else {
                log.error("There was an error getting the chunk position "
                        + offset + " size " + chunkSize + " for file "
                        + file + " errorCode: " + status);
                // Same handling as in getFile: the server has no versions, so the local copy and
                // record are deleted under the lock.
                if (status == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {
                    FileLock lock = new FileLock(file);
                    lock.acquire();
                    try {
                        log
                                .info("Deleting from server since we tried to download the file but the file was not on the server"
                                        + file.getName());
                        file.deleteLocalAndDb();
                        file.save();
                    } finally {
                        lock.release();
                    }
                    throw new FileNotAvailableException(i18n
                            .tr("Server does not have versions for this file"));
                } else {
                    throw new RemoteServerException(
                            i18n.tr("Error getting chunk"), status);
                }
            }
        } finally {

            // Runs on success and on every failure: releases the connection, closes the file, and
            // allows notification so a streamer waiting for a position is not left blocked.
            finishResponse(response);
            if (tmpFile != null) {
                tmpFile.close();
            }
            if (download != null) {
                download.setCanNotify(true);
            }

            // The record is reloaded under the lock because other threads may have changed or
            // deleted it during the transfer.
            FileLock lock = new FileLock(file);
            lock.acquire();

            try {
                RemoteFile reloadedFile = file.reload();
                if (reloadedFile == null) {
                    log.error("File has been deleted");
                } else {
                    file = reloadedFile;
                }
                if (reloadedFile != null) {
                    // A body of exactly 0 bytes from the server: for a file without local changes
                    // the local size is recomputed, the deflated-size attribute is removed, and a
                    // metadata refresh for the file itself is queued.
                    if (contentLength == 0) {
                        log.warn("There was nothing returned from the server for: "
                                        + file);
                        if (!file.getIsLocalChanged()) {

                            file.refreshLocalSize();

                            // The file isn't locally changed, lets clear out
                            // the deflated size
                            file
                                    .removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE
                                            .toString());
                            file.save();
                            SyncManager
                                    .getInstance()
                                    .addMetadataRequest(
                                            new MetadataRequest(file,
                                                    MetadataRequest.Type.SELF));
                        }
                    }
                    // The record is saved only when finishServerDownload reports a change.
                    if (reloadedFile.finishServerDownload()) {
                        reloadedFile.save();
                    }
                }
            } finally {
                lock.release();
            }
            // Uses the reloaded record when there is one, otherwise the instance that was passed
            // in.
            if (file.isCached()) {
                NativeHelper.reportExternalChanges(file,
                        Constants.ExternalFsAction.MODIFIED);
                NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
            }
            // Hands the streamer the reloaded record so later chunks work on current data.
            if (download != null) {
                download.setCurrentFile(file);
            }
            activeMethods.remove(file);
        }
    }

    /**
     * Gets the next chunk of the file, updating the database as it goes
     * 
     * @param file
     * @param originalDataChunk
     * @param origParams
     * @param downloadThread
     * @throws IOException
     *             this happens when there is a connection failure.
     */
    protected void getChunkedFile(RemoteFile file,
            RemoteDataChunk originalDataChunk, Map<String, Object> origParams,
            StreamerThread downloadThread) throws IOException {
        // Adds compress to the caller's map itself, so the flag stays in that map after this call.
        if (file.canCompress()) {
            origParams.put("compress", "true");
        }

        // Starts at the requested chunk's virtual position, or at 0 when no chunk was given.
        long currentPosition =
                originalDataChunk == null ? 0 : originalDataChunk
                        .getVirtualPosition();

        // A start past the end is refused; a start exactly at the end leaves chunkBytes at 0.
        if (currentPosition > file.getServerSize()) {
            throw new IllegalArgumentException(
                    "the position cannot be greater than server size");
        }

        // Bytes available up to the next chunk or the end of the file
        long maxBytes = file.getServerSize() - currentPosition;

        // The request must not run into the next chunk already stored, so the limit becomes the
        // gap up to its start.
        Chunk nextChunk = Chunk.getNextChunk(file.getId(), currentPosition);
        if (nextChunk != null) {
            maxBytes = nextChunk.getPositionStart() - currentPosition;
        }

        // Picks the request size: the given chunk's size (or the whole server size), raised to at
        // least the configured chunk size, then capped at the gap. Example: chunk at 2000000 of
        // size 4096, chunk size 1048576 and the next stored chunk at 2500000 give 1048576 capped
        // to 500000.
        long chunkBytes =
                originalDataChunk == null ? file.getServerSize()
                        : originalDataChunk.getSize();

        long chunkSize = downloadThread != null ? downloadThread.getChunkSize()
                : SpeedSettings.getDownloadChunkSize();
        chunkBytes = (chunkBytes < chunkSize) ? chunkSize : chunkBytes;

        if (chunkBytes > maxBytes) {
            chunkBytes = maxBytes;
        }

        // Lets the streamer report progress against this file.
        if (downloadThread != null) {
            downloadThread.setCurrentFile(file);
        }

        long start = System.currentTimeMillis();
        // The range starts at currentPosition and spans chunkBytes bytes.
        getChunk(file, chunkBytes, currentPosition, origParams,
                downloadThread);
        long end = System.currentTimeMillis();

        // Only a request of exactly the configured size is timed, in whole seconds by integer
        // division: 2999 ms records 2.
        if (chunkBytes == SpeedSettings.getDownloadChunkSize()) {
            SpeedSettings.setLastFullChunkDownloadTime((end - start) / 1000);
        }
    }

    /**
     * Uploads several files in one update_multi request.
     * 
     * @param originalFiles
     * @return the server's response map
     * @throws IOException
     */
    public Map<String, Object> updateMulti(List<RemoteFile> originalFiles)
            throws IOException {
        // List of files that are actually loaded and saved if the request is
        // successfully sent.
        List<RemoteFile> files = new ArrayList<RemoteFile>();
        // prepareFileForUpdate may compute digests or set the content-changed flag as it decides,
        // and files it rejects are left out of the request entirely.
        for (RemoteFile file : originalFiles) {
            if (!prepareFileForUpdate(file)) {
                continue;
            }
            files.add(file);
        }

        Map<String, Object> queryParams = new HashMap<String, Object>();
        Map<String, Object> parameters = new HashMap<String, Object>();

        // For each file at position n (counted from 1) the form gets a "file<n>" part with content
        // and a "data<n>" part with the JSON description. Example: two files give file1, data1,
        // file2, data2 and num_files 2.
        MultipartEntity entity = new MultipartEntity();
        List<AbstractContentBody> bodies =
                new ArrayList<AbstractContentBody>();

        JSONWriter writer = new JSONWriter();
        // Temp copies of file contents, deleted in the finally block after the request has been
        // sent.
        List<File> tempFiles = new ArrayList<File>();
        // Zero-length placeholder files, also deleted in the finally block.
        List<File> emptyFiles = new ArrayList<File>();
        HttpResponse response = null;
        try {

            List<RemoteFile> doNotUploadFiles = new ArrayList<RemoteFile>();
            for (int i = 0; i < files.size(); i++) {
                RemoteFile file = files.get(i);
                // file_number is indexed from 1, not 0

                int file_number = i + 1;
                File tmpFile = null;
                // Starts from the same description used elsewhere for updates: identifiers, size,
                // digest, times, extended attributes and source_parent.
                Map<String, Object> fileInfoParams = getUpdateParams(file);

                Map<String, Object> ancestorUploadState =
                        new HashMap<String, Object>();

                // The walk starts at the parent, which counts as level 1.
                getAncestorUploadState(file.getParentFile(), 1, ancestorUploadState);

                // A file whose ancestor is not ready is set aside, left out of the request and
                // later reported back with NOT_READY.
                if (APIHelper.getBooleanValue(ancestorUploadState,
                                ServerAPI.NOT_READY, false)) {
                    doNotUploadFiles.add(file);
                    continue;
                }
                // Mark each file part as complete
                fileInfoParams.put("context", file.getId());
                // Each file goes up in one part, so its part is flagged as the complete upload.
                fileInfoParams.put("complete", true);

                // Tells the server how many levels of ancestor folders still have no remote id.
                if (ancestorUploadState.containsKey(ServerAPI.LEVEL)) {
                    fileInfoParams.put(ServerAPI.LEVEL, APIHelper
                            .getIntValue(ancestorUploadState,
                                    ServerAPI.LEVEL, 0));
                }

                // Content is sent only for non-empty, content-changed, non-symlink files;
                // everything else gets an empty placeholder part so each data<n> still has a
                // matching file<n>.
                if ((file.getLocalSize() > 0)
                        && file.getIsLocalContentChanged()
                        && !file.getIsSymlink()) {
                    // Returning null here still runs the finally block, which cleans up what was
                    // created for earlier files.
                    if (SyncManager.getInstance().shouldStopOperation(
                            file)) {
                        return null;
                    }
                    try {
                        tmpFile = File.createTempFile("chunk", ".chk");
                        // The whole local content is copied first, so changes made to the file
                        // during the upload do not reach the request.
                        FileUtility.copyStreamToFile(
                                new StreamingRandomAccessFile(file,
                                        "r", true), 0,
                                file.getLocalSize(), tmpFile);

                        // The gzip copy replaces the plain copy, which is deleted at once; a null
                        // result means the operation was stopped, and the method returns null.
                        if (file.canCompress()) {

                            File newFile =
                                    createCompressedFile(file, tmpFile);
                            tmpFile.delete();
                            if (newFile == null) {
                                return null;
                            }
                            tmpFile = newFile;
                            fileInfoParams.put("compress", "true");
                        }
                    } catch (IOException ioe) {
                        // A copy that failed part way is deleted here because it has not yet been
                        // added to tempFiles.
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                        throw ioe;
                    }
                    tempFiles.add(tmpFile);
                    RemoteFileBody fileBody =
                            new RemoteFileBody(
                                    ServerAPI.uploadDispatcher, file,
                                    tmpFile);
                    fileBody.setVerboseDispatch(true);
                    // Progress is measured against the uncompressed local size even when the body
                    // is compressed.
                    fileBody.setTotalSize(file.getLocalSize());
                    entity.addPart("file" + file_number, fileBody);
                    bodies.add(fileBody);
                } else {

                    // Even if the file is nothing we need to add a dummy
                    // multi part
                    File empty = File.createTempFile("empty", null);
                    emptyFiles.add(empty);
                    FileBody fileBody = new FileBody(empty);
                    bodies.add(fileBody);
                    entity.addPart("file" + file_number, fileBody);
                }

                // The JSON goes both into the signed parameter map and into the form itself; only
                // the resulting signature is copied into the query string.
                String jsonString = writer.write(fileInfoParams);
                parameters.put("data" + file_number, jsonString);

                entity.addPart("data" + file_number,
                        new StringBody(jsonString));
            }
            // Remove the files that we did not handle
            for (RemoteFile file : doNotUploadFiles) {
                files.remove(file);
            }

            // Counted after the not-ready files were removed.
            queryParams.put("num_files", files.size());
            parameters.put("num_files", files.size());
            // Signed without a server id, and the request URL is likewise built for the default
            // server.
            auth.addSignature(null, "update_multi", parameters);
            APIHelper.copySignature(parameters, queryParams);

            HttpPost method =
                    new HttpPost(
                            APIHelper
                                    .createURI(
                                            auth.getAPIURL(null,
                                                    "update_multi"),
                                            queryParams));
            method.setEntity(entity);

            // One last stop check per file before sending; every file is registered against the
            // same POST.
            for (RemoteFile file : files) {
                if (SyncManager.getInstance().shouldStopOperation(
                        file)) {
                    return null;
                }
                activeMethods.put(file, method);
                // Files without a remote id are marked -3 and saved before the request is sent.
                if (!file.hasRemoteId()) {
                    // -3 marks a file whose upload was started before it got
                    // a remote id
                    file.setRemoteId(-3L);
                    file.save();
                }
            }

            Map<String, Object> responseMap = null;

            if (files.size() > 0) {
                // Uses a 50000 ms read timeout and no apiName, so executeRequest keeps the URI and
                // multipart body built here.
                response = executeRequest(method, null, null, null, null, 50000);

                int status = response.getStatusLine().getStatusCode();
                if (status != 200) {
                    throw new RemoteServerException(
                            "Server didn't accept upload", status);
                }
                responseMap =
                        APIHelper.getResponseMap(response.getEntity()
                                .getContent());

            } else if (doNotUploadFiles.size() > 0) {
                // When every file was set aside, a response with an empty file_data list is made
                // up so the not-ready entries below have somewhere to go; with no files at all,
                // null is returned.
                responseMap = new HashMap<String, Object>();
                responseMap.put("file_data",
                        new ArrayList<Map<String, Object>>());

            }

            if (responseMap != null) {
                List<Map<String, Object>> fileInfoList =
                        (List<Map<String, Object>>) responseMap
                                .get("file_data");
                // For the rest of the files that were not updated
                // we put in a not ready response
                if (fileInfoList != null) {
                    // Each set-aside file is reported with its database id as context and
                    // NOT_READY true, the same shape the caller reads for uploaded files.
                    for (RemoteFile file : doNotUploadFiles) {
                        Map<String, Object> notUpdatedInfo =
                                new HashMap<String, Object>();
                        notUpdatedInfo.put("context", file.getId());
                        notUpdatedInfo.put(NOT_READY, true);
                        fileInfoList.add(notUpdatedInfo);
                    }

                }
            }
            return responseMap;

        } finally {
            // Runs on every exit, including the early null returns: disposes part bodies, deletes
            // placeholder and temp files, releases the connection, ends the progress display and
            // unregisters every file.
            for (AbstractContentBody body : bodies) {
                body.dispose();
            }
            for (File file : emptyFiles) {
                file.delete();
            }

            finishResponse(response);
            uploadDispatcher.dispatchComplete();

            for (RemoteFile file : files) {
                activeMethods.remove(file);
            }

            for (File f : tempFiles) {
                f.delete();
            }

        }
    }

    /**
     * Prepares the file for update and returns whether an update should be
     * performed. If this method returns false, then the file is unchanged
     * locally.
     * 
     * @param file
     * @return
     */
    protected boolean prepareFileForUpdate(RemoteFile file) {

        // A file changed locally, unchanged on the server, fully downloaded, yet with a different
        // digest counts as corrupted, so its content is forced to upload.
        if (file.getIsLocalChanged()
                && !file.getIsServerChanged()
                && file.getIsChunkComplete()
                && StringUtils.isNotEmpty(file.getServerDigest())
                && !file.getLocalDigest().equals(file.getServerDigest())) {
            // We got a corruption, and this isn't a local rename
            file.setIsLocalContentChanged(true);
        }

        // A metadata-only change is a local change without a content change, a content change that
        // leaves the file empty, or any symlink. Example: a rename sets isLocalChanged but not
        // isLocalContentChanged, so only metadata is sent.
        boolean isMetadataChange =
                (file.getIsLocalChanged() && !file.getIsLocalContentChanged())
                        || (file.getIsLocalContentChanged() && file
                                .getLocalSize() == 0) || file.getIsSymlink();

        // The digest is computed only when it is still empty and the file is empty or its content
        // changed.
        if (file.getLatestSize() == 0
                || file.getIsLocalContentChanged()) {
            if (StringUtils.isEmpty(file.getLocalDigest())) {
                file.computeDigest();
            }
        }

        // Lets make sure the local digest wasn't already uploaded
        if (file.getLocalDigest().equals(file.getServerDigest())
                && !isMetadataChange && !file.getIsDeleted()
                && file.hasRemoteId()) {
            // Same digest as the server, not a metadata change, not deleted and already known to
            // the server: there is nothing to upload, so false tells the caller to skip the file.
            log
                    .info("Tried to upload "
                            + file
                            + " but the digests match. So no need");
            return false;
        }

        // Only logs the case of a file missing on the server that still has a server digest; it
        // does not change the outcome.
        if (!file.isOnServer()
                && StringUtils.isNotEmpty(file.getServerDigest())) {
            log.info(file + "with path: " + file.getRemotePath(true)
                    + " is not on the server. However it has a serverDigest & size");
            log.info("server size is " + file.getServerSize());
            log.info("Server digest is " + file.getServerDigest());
            log.info("server id is " + file.getRemoteId());

        }

        // Every remaining case needs an update.
        return true;

    }

    /**
     * Builds the description of a file for update_multi. Times are sent in seconds (ms / 1000),
     * extended attributes as a YAML dump, and metadata_only as "true" or "false".
     */
    protected Map<String, Object> getUpdateParams(RemoteFile file) {

        // Same rule as in prepareFileForUpdate, symlinks included.
        boolean isMetadataChange =
                (file.getIsLocalChanged() && !file.getIsLocalContentChanged())
                        || (file.getIsLocalContentChanged() && file
                                .getLocalSize() == 0) || file.getIsSymlink();

        Map<String, Object> fileInfoParams = new HashMap<String, Object>();

        // Add the parameters
        addCommonParameters(file, fileInfoParams);
        fileInfoParams.put("size", file.getLatestSize());
        fileInfoParams.put("digest", file.getLocalDigest());
        fileInfoParams.put("content_last_mod",
                file.getServerLastModified() / 1000);
        fileInfoParams.put("metadata_only", String.valueOf(isMetadataChange));
        fileInfoParams.put("creation_time", file.getCreationTime() / 1000);
        fileInfoParams
                .put("last_modified", file.getLocalLastModified() / 1000);

        // Add the extendedAttributes
        Map<String, Object> extendedAttributes =
                file.getExtendedAttributes(true);
        if (extendedAttributes != null) {
            Yaml yaml = new Yaml();
            String yamlDump = yaml.dump(extendedAttributes);
            fileInfoParams.put("ext_attrs", yamlDump);
        }

        // Treat the file as created along with its parent if it was modified
        // within PARENT_CREATION_INTERVAL of the parent's creation
        if (file.getLocalLastModified()
                - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
            // Set when the file was last modified less than 600000 ms after its parent folder was
            // created. Example: parent created at 1000000 ms and file modified at 1300000 ms
            // differ by 300000, so source_parent is "true"; a negative difference qualifies too.
            // The parent must not be null.
            fileInfoParams.put("source_parent", "true");
        }
        return fileInfoParams;
    }

    /**
     * Uploads a file, either as a diff or in chunks.
     * 
     * @param file
     * @return the server's response map
     * @throws RemoteServerException
     * @throws IOException
     */
    public Map<String, Object> putFile(RemoteFile file)
            throws RemoteServerException, IOException {

        // Uploads one file in two phases. A signed should_update_file probe lets the server
        // choose: send a delta against the signature it returns, upload in chunks from an offset,
        // resolve a conflict, do nothing, or refuse. The second phase then sends the delta or the
        // chunks through uploadChunk. It returns an empty map when there is nothing to do or
        // permission is denied, a NOT_READY map, null when stopped or after conflict handling, or
        // the server's final response map.
        if (!prepareFileForUpdate(file)) {
            return new HashMap<String, Object>();
        }

        // The probe may go to a different server than the later update_file calls, which
        // uploadChunk chooses separately.
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "should_update_file");

        Map<String, Object> fileInfoParams = new HashMap<String, Object>();

        // Add the parameters
        addCommonParameters(file, fileInfoParams);

        Map<String, Object> ancestorUploadState =
                new HashMap<String, Object>();

        getAncestorUploadState(file.getParentFile(), 1, ancestorUploadState);

        // A parent folder that cannot be uploaded yet ends the call before any network request,
        // with only NOT_READY in the result.
        if (APIHelper.getBooleanValue(ancestorUploadState,
                        ServerAPI.NOT_READY, false)) {
            // We don't need to error out here

            Map<String, Object> notReady = new HashMap<String, Object>();
            notReady.put(ServerAPI.NOT_READY, true);

            return notReady;
        }

        fileInfoParams.put("content_last_mod", file
                .getServerLastModified() / 1000);
        fileInfoParams.put("digest", file.getLocalDigest());
        // Unlike prepareFileForUpdate and getUpdateParams, symlinks do not count as metadata-only
        // here.
        boolean isMetadataChange =
                (file.getIsLocalChanged() && !file.getIsLocalContentChanged())
                        || (file.getIsLocalContentChanged() && file
                                .getLocalSize() == 0);
        fileInfoParams.put("metadataOnly", String
                .valueOf(isMetadataChange));
        fileInfoParams.put("size", file.getLatestSize());

        if (ancestorUploadState.containsKey(ServerAPI.LEVEL)) {
            fileInfoParams.put(ServerAPI.LEVEL, APIHelper.getIntValue(
                    ancestorUploadState, ServerAPI.LEVEL, 0));
        }

        // serverId is sent only when the file has one.
        if (file.hasServerId()) {
            fileInfoParams.put("serverId", file.getServerId());
        }

        // Add the extendedAttributes
        Map<String, Object> extendedAttributes =
                file.getExtendedAttributes(true);
        if (extendedAttributes != null) {
            Yaml yaml = new Yaml();
            String yamlDump = yaml.dump(extendedAttributes);
            fileInfoParams.put("ext_attrs", yamlDump);
        }

        // The probe POST has no entity, so setURLAndParams sends these signed parameters as the
        // form body.
        auth.addSignature(serverId, "should_update_file", fileInfoParams);

        Map<String, Object> responseMap = null;
        int status = 0;
        long offset = 0;
        File sourceFile;
        // diff stays true unless the server reports the file missing (602), so a 200 probe leads
        // to a delta upload.
        boolean diff = true;
        boolean chunked = false;

        if (SyncManager.getInstance().shouldStopOperation(file)) {
            return null;
        }

        // Set the properties of the upload dispatcher
        uploadDispatcher.setCurrentFile(file);
        // Resets the shared dispatcher to this file, starting at 0 bytes.
        uploadDispatcher.setStartSize(0);
        uploadDispatcher.dispatchProgress(0, file.getLocalSize());
        HttpResponse response = null;

        File tmpFile = null;
        File sigFile = null;
        File deltaFile = null;
        List<Map<String, Object>> ancestors = null;
        int level = -1;

        try {
            HttpPost method = new HttpPost();
            status = -1;

            try {

                // Registered only for the duration of the probe; the finally block also marks
                // files without a remote id with -3 and saves them.
                activeMethods.put(file, method);
                response = executeRequest(method, serverId,
                        "should_update_file", fileInfoParams);
                status = response.getStatusLine().getStatusCode();
            } finally {
                activeMethods.remove(file);
                if (!file.hasRemoteId()) {
                    // -3 marks a file whose upload was started before it got
                    // a remote id
                    file.setRemoteId(-3L);
                    file.save();
                }
            }

            // For a metadata-only change the probe itself carries the update: 200 returns its
            // parsed body, and any other status is an error.
            if (isMetadataChange) {
                if (status == HttpStatus.SC_OK) {
                    BufferedInputStream bis =
                            new BufferedInputStream(
                                    response.getEntity().getContent());

                    responseMap = APIHelper.getResponseMap(bis);

                    uploadDispatcher.dispatchComplete();
                    return responseMap;
                }
                throw new RemoteServerException(
                        i18n
                                .tr(
                                        "Error saving your file metadata to {0}.",
                                        GeneralConfig.getBrandName()));
            }

            // If the server sent a signature, upload a diff against it
            if (status == HttpStatus.SC_OK) {

                // A 200 probe body is the server's signature of its current version; it is saved,
                // the local file is copied so it cannot change mid-diff, and the delta against the
                // signature becomes the upload source.
                sigFile = File.createTempFile("bdiffsig", null);

                InputStream inputStream =
                        response.getEntity().getContent();

                if (inputStream == null) {
                    throw new IOException("No stream available to read");
                }
                BufferedInputStream in =
                        new BufferedInputStream(inputStream);
                BufferedOutputStream out =
                        new BufferedOutputStream(new FileOutputStream(
                                sigFile));
                int read = -1;

                try {
                    byte[] buffer = new byte[BUFFER_SIZE];

                    // Copies until read returns -1 (or 0), checking for a stop request after every
                    // buffer.
                    while ((read = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        out.write(buffer, 0, read);
                        if (SyncManager.getInstance().shouldStopOperation(
                                file)) {
                            uploadDispatcher.dispatchComplete();
                            return null;
                        }
                    }
                } finally {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }

                // Generate Delta File
                deltaFile = File.createTempFile("bdiffdelta", null);

                // Copy the local file so that it does not change while the
                // delta is generated.
                tmpFile = File.createTempFile("filecopy", null);
                if (SyncManager.getInstance().shouldStopOperation(
                        file)) {
                    // Cancel the upload.
                    uploadDispatcher.dispatchComplete();
                    return null;
                }

                log
                        .debug("Since we weren't cancelled, we should try to apply bdiff");

                StreamingRandomAccessFile reader =
                        new StreamingRandomAccessFile(file, "r", true);
                reader.copy(tmpFile);
                reader.close();

                // BDiff writes into deltaFile only the changes needed to turn the server's version
                // into the local copy.
                BDiff.generateDelta(tmpFile, sigFile, deltaFile);

                sourceFile = deltaFile;
                chunked = false;
                diff = true;
            } else if (status == HttpStatus.SC_INSUFFICIENT_STORAGE) {
                // 507 means the account has no room for the file.
                throw new QuotaException("Insufficient quota");
            } else if (status == AdditionalHttpStatus.SUCCESS_FILE_NOT_ON_SERVER
                    .getValue()) {
                // Upload the file
                chunked = true;
                diff = false;
                sourceFile = file.getLocalFile();

                // 602 (file not on server): upload the local file in chunks, resuming at the
                // offset the server reports; any ancestors and level it returns are added to the
                // final response.
                responseMap = APIHelper.getResponseMap(
                        response.getEntity().getContent());

                if (responseMap != null) {
                    if (responseMap.containsKey("offset")) {
                        offset =
                                APIHelper.getLongValue(responseMap,
                                        "offset", 0L);
                    }
                    if (responseMap.containsKey("ancestors")) {
                        ancestors =
                                (List<Map<String, Object>>) responseMap
                                        .get("ancestors");
                    }
                    if (responseMap.containsKey(ServerAPI.LEVEL)) {
                        level = APIHelper.getIntValue(responseMap,
                                        ServerAPI.LEVEL, -1);
                    }
                }
            } else if (status == HttpStatus.SC_CONFLICT||status==423) {
                //423 = locked.

                if (SyncManager.getInstance().shouldStopOperation(
                        file)) {

                    // Cancel the upload.
                    uploadDispatcher.dispatchComplete();
                    return null;
                }

                // We got a conflict...so lets get more info
                // about this conflict.
                final Map<String, Object> info =
                        getInfo(file, 0);
                // For a conflict (409) or locked file (423), the server info and a free name for a
                // local copy are fetched, then the dialog runs synchronously on the UI thread; the
                // one-element array carries the user's choice out of the runnable.
                final ConflictResolutionDialog.ConflictResolutionOption[] userAction =
                        new ConflictResolutionDialog.ConflictResolutionOption[1];

                // 1) Pick a name for the conflicted copy
                final String newPath =
                        renameConflictedFile(file);

                // 2) Show the dialog to the user
                ZumoUI.syncExec(new SafeRunnable() {

                    public void safeRun() {
                        // If the UI is already disposed, no choice is made and userAction stays
                        // null.
                        if (ZumoUI.getInstance().getDisplay()
                                .isDisposed()) {
                            // The app might have quit
                            return;
                        }
                        final ConflictResolutionDialog dialog =
                                new ConflictResolutionDialog(
                                        ZumoUI.getInstance());
                        dialog.setFile(file);
                        dialog.setLastContributor(APIHelper
                                .getValue(info,
                                        "last_contributor",
                                        null));
                        dialog.setServerLastModified(APIHelper
                                .getLongValue(info,
                                        "content_last_mod",
                                        0)
                                * 1000);
                        dialog.setLastContributorIsMe(APIHelper
                                .getBooleanValue(info,
                                        "last_contributor_is_me",
                                        false));
                        dialog.setMachineName(APIHelper
                                .getValue(info,
                                        "machine_name",
                                        null));

                        // The dialog shows only the last path segment. Example: "/docs/a(user
                        // local changes).txt" shows "a(user local changes).txt".
                        String[] pathInfo =
                                newPath.split("/");
                        String fileRename =
                                pathInfo[pathInfo.length - 1];
                        dialog
                                .setFileRename(fileRename);
                        userAction[0] = dialog.open();
                    }
                });

                // No choice, because the UI is gone or the dialog returned nothing, abandons the
                // upload.
                if (userAction[0] == null) {
                    uploadDispatcher.dispatchComplete();
                    return null;
                }
                switch (userAction[0]) {
                // Overwrite clears the stored server modification time, saves, and probes again
                // from the start; a new conflict would open the dialog again.
                case OVERWRITE:
                    // Clear the server last modified time and try again
                    file
                            .setServerLastModified(0);
                    file.save();
                    // Call ourselves again
                    return putFile(file);
                // Rename copies the local bytes to a record created at the conflicted-copy path,
                // then clears the original's local-change flags and marks it server-changed.
                case RENAME:
                    File oldfile =
                            new File(file
                                    .getPhysicalPath());

                    RemoteFile newfile =
                            RemoteFile
                                    .getByPath(file
                                            .getServerId(),
                                            newPath, true);

                    File newFile =
                            new File(newfile
                                    .getPhysicalPath());

                    if (oldfile.exists()) {
                        FileUtility.copy(oldfile,
                                newFile);
                    }

                    file
                            .setIsLocalChanged(false);
                    file
                            .setIsLocalContentChanged(false);
                    file.setIsServerChanged(true);
                    file.save();

                    // We just want an exit output
                    return null;
                // Discard sets the same flags as rename but keeps no copy of the local bytes.
                case DISCARD:
                    file
                            .setIsLocalChanged(false);
                    file
                            .setIsLocalContentChanged(false);
                    file.setIsServerChanged(true);
                    file.save();
                    return null;

                }
                // Any option not handled above sets the same flags as discard.
                file.setIsLocalChanged(false);
                file.setIsLocalContentChanged(false);
                file.setIsServerChanged(true);
                file.save();

                return null;
            } else if (status == HttpStatus.SC_NOT_MODIFIED) {
                // There wasn't anything required for this client
                // update_file.
                uploadDispatcher.dispatchComplete();
                // 304 means the server needs nothing: a file that has a remote id and a non-zero
                // server size gets an empty map, otherwise the current server info is returned
                // under file_info.
                if (file.hasRemoteId()
                        && file.getServerSize() != 0) {
                    return new HashMap<String, Object>();
                }
                if (SyncManager.getInstance().shouldStopOperation(
                        file)) {
                    return null;
                }
                Map<String, Object> map =
                        new HashMap<String, Object>();
                map.put("file_info",
                        getInfo(file, 0));
                return map;
            } else if (status == HttpStatus.SC_FORBIDDEN) {
                // 403: the user is told they lack permission for the folder, and an empty map
                // stops further handling without an error.
                uploadDispatcher.dispatchComplete();

                String errorMessage =
                        i18n
                                .tr(
                                        "You do not have permission to save {0} in {1}",
                                        file.getName(), file
                                                .getParentFile()
                                                .getName());
                NotificationManager.notifyUser(i18n
                        .tr("Could not save file"), errorMessage);
                return new HashMap<String, Object>();
            } else {
                throw new RemoteServerException(
                        i18n.tr("Error preparing the file for update"));
            }

        } catch (IOException e) {
            // Ends the progress display before the IOException propagates; no offline check is
            // made in this phase.
            uploadDispatcher.dispatchComplete();
            throw e;
        } finally {
            // Deletes the signature and the file copy here; deltaFile is still needed and is
            // deleted in the final finally block.
            finishResponse(response);

            if (sigFile != null) {
                sigFile.delete();
            }

            if (tmpFile != null) {
                tmpFile.delete();
            }

        }

        // actually do the chunked uploading or full uploading of the file

        Map<String, Object> params = new Hashtable<String, Object>();
        // The phase-two parameters are built from scratch: identifiers, level, digest, times and
        // source_parent.
        addCommonParameters(file, params);

        if (ancestorUploadState.containsKey(ServerAPI.LEVEL)) {
            params.put(ServerAPI.LEVEL, APIHelper.getIntValue(
                ancestorUploadState, ServerAPI.LEVEL, 0));
        }

        params.put("digest", file.getLocalDigest());
        params.put("creation_time", file.getCreationTime() / 1000);
        params.put("last_modified",
                file.getLocalLastModified() / 1000);

        // Treat the file as created along with its parent if it was modified
        // within PARENT_CREATION_INTERVAL of the parent's creation
        if (file.getLocalLastModified()
                - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
            params.put("source_parent", "true");
        }

        // A delta goes up whole in a single request at offset 0, marked complete, with diff=1 so
        // uploadChunk sizes progress by the delta length.
        if (diff) {
            params.put("diff", "1");
            chunked = false;
        } else {
            chunked = true;
        }

        try {
            if (chunked) {
                // Bytes left after the offset the server already has. Example: a 5000000-byte
                // file, offset 2000000 and chunk size 1048576 send chunks at 2000000, 3048576 and
                // 4097152, the last one 902848 bytes and marked complete.
                long fileSize = sourceFile.length() - offset;

                if (file.canCompress()) {
                    params.put("compress", "true");
                }

                // The do-while sends at least one request, so an empty remainder still goes up as
                // a single zero-length chunk marked complete.
                do {

                    // Read again on every pass, so a chunk-size change in SpeedSettings applies
                    // from the next chunk.
                    long uploadChunkSize =
                            SpeedSettings.getUploadChunkSize();
                    long thisChunkSize = uploadChunkSize;
                    boolean isComplete = false;

                    // >= makes a remainder exactly equal to the chunk size the last, complete
                    // chunk.
                    if (thisChunkSize >= fileSize) {
                        thisChunkSize = fileSize;
                        isComplete = true;
                    }
                    File myTemp = null;
                    File compressedTemp = null;
                    try {
                        myTemp = File.createTempFile("chunk", ".chk");

                        // Copies just this chunk's range into a temp file.
                        FileUtility.copyStreamToFile(
                                new StreamingRandomAccessFile(file,
                                        "r", true), offset,
                                thisChunkSize, myTemp);

                        boolean readFromFile = false;
                        File updateFile = myTemp;

                        // Each chunk is compressed on its own; null means the operation was
                        // stopped, and the finally block still deletes the temp files.
                        if (file.canCompress()) {
                            compressedTemp =
                                    createCompressedFile(file,
                                            updateFile);
                            if (compressedTemp == null) {
                                return null;
                            }
                            updateFile = compressedTemp;
                        }

                        long start = System.currentTimeMillis();
                        // The body length is that of the possibly compressed file, while offset
                        // stays in uncompressed file positions.
                        responseMap = uploadChunk(file, params, updateFile, readFromFile, offset,
                                        updateFile.length(), isComplete);
                        long end = System.currentTimeMillis();

                        // Only full-size chunks are timed, in whole seconds.
                        if (thisChunkSize == uploadChunkSize) {
                            SpeedSettings
                                    .setLastFullChunkUploadTime((end - start) / 1000);
                        }

                        // Advances by the uncompressed chunk size, matching positions in the local
                        // file.
                        offset += thisChunkSize;
                        fileSize -= thisChunkSize;

                    } finally {
                        if (myTemp != null) {
                            myTemp.delete();
                        }
                        if (compressedTemp != null) {
                            compressedTemp.delete();
                        }
                    }
                } while (fileSize > 0);
            } else {
                // Upload the whole file at once
                responseMap = uploadChunk(file, params, sourceFile, false, 0, sourceFile.length(), true);
            }

            // uploadChunk returns a map only for the complete chunk; the probe's ancestors and
            // level are added to it for the caller.
            if (responseMap != null && ancestors != null
                    && !ancestors.isEmpty()) {
                responseMap.put("ancestors", ancestors);
            }

            if (responseMap != null && level > 0) {
                responseMap.put(ServerAPI.LEVEL, level);
            }

            return responseMap;
        } catch (RemoteServerException re) {
            // RemoteServerException extends IOException (getAPIResponse casts between them), so it
            // is caught first and rethrown unchanged.
            throw re;
        } catch (IOException e) {
            // Other IO failures trigger an offline check and are wrapped with the file in the
            // message.
            checkOffline();
            log.error("IOException in putFile", e);
            throw new RemoteServerException("Error uploading file: "
                    + file);
        } catch (Exception e) {
            // Any other exception, including a failure while building the delta, is wrapped as
            // "Unknown exception".
            log.error("Error while generating diff", e);
            throw new RemoteServerException("Unknown exception");
        } finally {

            // Always ends the progress display and removes the delta file.
            uploadDispatcher.dispatchComplete();

            if (deltaFile != null) {
                deltaFile.delete();
            }

        }

    }

    /**
     * Writes a gzip copy of updateFile to a new temp file, reading at most the remaining length
     * per buffer. A stop request returns null, and the partial output is deleted in the finally
     * block. Example: 25000 bytes with a 10240-byte buffer read 10240, 10240 and 4520.
     */
    protected File createCompressedFile(RemoteFile file, File updateFile)
            throws IOException {
        File newFile = File.createTempFile("compressed", ".gz");

        byte buffer[] = new byte[BUFFER_SIZE];

        // TODO: Need to make sure the CRC calculations
        // are correct for this gzip
        GZIPOutputStream gzipOutStream =
                new GZIPOutputStream(new FileOutputStream(newFile),
                        buffer.length);

        RandomAccessFile inFile = new RandomAccessFile(updateFile, "r");
        boolean stopped = false;

        try {
            int n = 0;

            long myOffset = 0;
            long currentLength = updateFile.length();

            while (currentLength > 0) {

                int bufSize = buffer.length;
                if (bufSize > currentLength) {
                    bufSize = (int) currentLength;
                }

                n = inFile.read(buffer, 0, bufSize);

                // A read of 0 or -1 before the expected length ends the copy with whatever was
                // read.
                if (n <= 0) {
                    break;
                }

                gzipOutStream.write(buffer, 0, n);
                myOffset += n;
                currentLength -= n;

                // Checked after each buffer so a cancel stops compression quickly.
                if (SyncManager.getInstance().shouldStopOperation(
                        file)) {
                    stopped = true;
                    return null;
                }
            }
        } finally {
            if (inFile != null) {
                inFile.close();
            }
            if (gzipOutStream != null) {

                // Closing writes the gzip trailer, so the file is complete only after this line.
                gzipOutStream.close();
            }
            if (stopped) {
                newFile.delete();
            }
        }
        // Returned only when not stopped; the caller owns and deletes the file.
        return newFile;
    }

    /**
     * Helper method to upload a chunk of the file
     * 
     * @param file
     * @param fileInfoParams
     * @param updateFile
     * @param readFromFile
     * @param offset
     * @param length
     *            -- normally this is just updateFile.length()
     * @param isComplete
     * @return the server's response map for the last chunk, otherwise null
     * @throws IOException
     */
    protected Map<String, Object> uploadChunk(RemoteFile file,
            Map<String, Object> fileInfoParams, File updateFile,
            boolean readFromFile, long offset, long length, boolean isComplete)
            throws IOException {

        // Sends one update_file request carrying the given bytes. The shared dispatcher restarts
        // at this chunk's offset, and a zero-progress event shows the move at once.
        uploadDispatcher.setStartSize(offset);
        // also visually let the user know that the offset has changed.
        uploadDispatcher.dispatchProgress(0, file
                .getLocalSize());
        // Works on a copy so the per-chunk complete, offset and signature values do not leak into
        // the caller's map, which is reused for the next chunk.
        Map<String, Object> params =
                new Hashtable<String, Object>(fileInfoParams);

        if (isComplete) {
            params.put("complete", "true");
        }
        params.put("offset", Long.toString(offset));
        // Overwrites the path from the common parameters with getRemotePath() without the true
        // argument.
        params.put("path", file.getRemotePath());

        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "update_file");
        // Each chunk is signed separately, since offset and complete differ from chunk to chunk.
        auth.addSignature(serverId, "update_file", params);

        HttpPost method = new HttpPost();

        RemoteFileBody dataBody = null;
        // Normally the body is bytes 0 to length of the prepared temp file; with readFromFile true
        // it is read from the RemoteFile itself.
        if (!readFromFile) {
            dataBody =
                    new RemoteFileBody(uploadDispatcher, file, updateFile,
                            0, length);

        } else {
            dataBody =
                    new RemoteFileBody(uploadDispatcher, file, 0, length);
        }

        // A diff is measured against the delta's length; a full upload is measured against the
        // file's latest size.
        if (params.containsKey("diff")) {
            dataBody.setTotalSize(updateFile.length());
        } else {
            dataBody.setTotalSize(file.getLatestSize());
        }

        // The multipart body is set before executeRequest, so setURLAndParams puts the signed
        // parameters into the query string.
        MultipartEntity entity =
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("file", dataBody);
        method.setEntity(entity);

        int timeout = 500;

        HttpResponse response = null;
        int status;
        try {

            activeMethods.put(file, method);
            // A stop request returns null before sending; the finally block still unregisters the
            // file and disposes the body.
            if (SyncManager.getInstance().shouldStopOperation(
                    file)) {
                return null;
            }

            // sends request and gets response
            response =
                    executeRequest(method, serverId, "update_file", params);
            status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is logged with the URL and thrown with the status.
            if (status != 200) {
                log
                        .error("There was an error saving your file back to ZumoDrive: "
                                + file + ", errorCode: " + status);
                log.error("URL used: " + method.getURI());

                throw new RemoteServerException("Error saving file", status);
            }

            // Only the final chunk's response carries file data; for earlier chunks the body is
            // drained in finally and null is returned.
            if (isComplete) {
                BufferedInputStream bis =
                        new BufferedInputStream(
                                response.getEntity().getContent());

                return APIHelper.getResponseMap(bis);
            }
        } finally {
            if (dataBody != null) {
                dataBody.dispose();
            }
            finishResponse(response);
            activeMethods.remove(file);
        }

        return null;
    }

    /**
     * Used to get information about a remote file and parent folders
     * 
     * @param file
     * @param lastStamp
     * @return the file info, or null if not modified
     * @throws RemoteServerException
     */
    public Map<String, Object> getInfo(RemoteFile file, long lastStamp)
            throws RemoteServerException {

        // Asks for a file's info. mtime is sent in seconds, e.g. lastStamp 90500 ms sends "90".
        // 304 returns null, 200 returns the parsed map, and any other status or IO error throws
        // the same prepared exception.
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "info");
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        params.put("mtime", Long.toString(lastStamp / 1000));

        RemoteServerException reException =
                new RemoteServerException("Cannot get file info");
        HttpResponse response = null;
        try {
            response = callAPI(serverId, "info", params);

            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (status == HttpStatus.SC_OK) {

                return APIHelper.getResponseMap(
                        response.getEntity().getContent());

            } else {
                throw reException;
            }
        } catch (IOException e) {
            throw reException;
        } finally {
            finishResponse(response);
        }
    }

    /**
     * Used to list a folder
     * 
     * @param file
     * @param lastStamp -- The time stamp for the last full list
     * @return the listing, or null if not modified
     * @throws RemoteServerException
     */
    public Map<String, Object> list(RemoteFile file, long lastStamp)
            throws RemoteServerException {

        // Same request shape as getInfo but for the "list" call; errors carry the status code or
        // IO message.
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "list");
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        params.put("mtime", Long.toString(lastStamp / 1000));

        HttpResponse response = null;
        try {
            response = callAPI(serverId, "list", params);

            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (status == HttpStatus.SC_OK) {

                return APIHelper.getResponseMap(
                        response.getEntity().getContent());

            } else {
                throw new RemoteServerException(
                        "cannot get file info: server returned status code "
                                + status);
            }
        } catch (IOException e) {
            log.error("Error listing " + file, e);
            throw new RemoteServerException("cannot get file info: "
                    + e.getMessage());
        } finally {
            finishResponse(response);
        }
    }

    // Server Farm API for exposing all servers from a farm

    /**
     * 
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> getServerFarms() throws RemoteServerException {
        // Asks the default server with a null parameter map; callAPI creates the map so the
        // signature has somewhere to go.
        return getAPIResponse(null, "get_server_farms", null);
    }

    /**
     * 
     * @param serverId
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> getServerInfo(String serverId)
            throws RemoteServerException {
        // The server id becomes part of the API name, and callAPI skips the offline check for
        // these names when they fail.
        return getAPIResponse(null, "get_server_info_" + serverId, null);
    }

    // Local Server API methods

    public List<Object> getLocalServerInfo() throws RemoteServerException {
        // Returns the list under local_server_infos, or null when the parsed response is null.
        Map<String, Object> response =
                getAPIResponse(null, "get_local_server_info", null);
        if (response == null) {
            return null;
        }
        return (List<Object>) response.get("local_server_infos");
    }

    /**
     * Routed to the given server; any RemoteServerException is swallowed and null is returned.
     */
    public Map<String, Object> getStorageInfo(String serverId) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(ServerAPI.SERVER_ID, serverId);
            return getAPIResponse(serverId, "get_storage_info", params);
        } catch (RemoteServerException rse) {
            // If something goes wrong, just ignore.
        }
        return null;
    }

    /**
     * Sent to the default server with the server id as a parameter; failures and a null response
     * both give null.
     */
    public Map<String, Object> getLocalServerInfo(String serverId) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(ServerAPI.SERVER_ID, serverId);

            Map<String, Object> responseMap =
                    getAPIResponse(null, "get_local_server_info", params);
            if (responseMap == null) {
                return null;
            }
            return (Map<String, Object>) responseMap
                    .get("local_server_info");
        } catch (RemoteServerException rse) {
            // If something goes wrong, just ignore.
        }
        return null;
    }

    public Map<String, Object> registerLocalServer(String serverId,
            String lanHosts, String lanPort, String lanSslPort,
            String wanHosts, String wanPort, String wanSslPort)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ServerAPI.SERVER_ID, serverId);
        params.put(ServerAPI.API_VERSION_KEY, "1.0");

        // The LAN triplet is sent only when all three values are non-null; the WAN triplet below
        // follows the same rule.
        if (lanHosts != null && lanPort != null && lanSslPort != null) {
            params.put("lan_hosts", lanHosts);
            params.put("lan_port", lanPort);
            params.put("lan_ssl_port", lanSslPort);
        }

        if (wanHosts != null && wanPort != null && wanSslPort != null) {
            params.put("wan_hosts", wanHosts);
            params.put("wan_port", wanPort);
            params.put("wan_ssl_port", wanSslPort);
        }

        return getAPIResponse(null, "register_local_server", params);
    }

    public void deregisterLocalServer(String serverId)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ServerAPI.SERVER_ID, serverId);
        // The response body is discarded; only an exception signals failure.
        finishResponse(callAPI(null, "deregister_local_server", params));
    }

    // API for getting files changed on server
    /**
     * 
     * @param lastStamp
     *            The last sequence for files that have been synced
     * @return the changes, or null if nothing changed
     * @throws RemoteServerException
     */
    public Map<String, Object> getChanged(long lastStamp, long minId,
            String sharePaging, int pageSize) throws RemoteServerException {
        // mtime, start_id and page_size drive paging through changes; share_paging is added only
        // when given. A 60000 ms read timeout allows for large pages; 200 returns the map, 304
        // returns null, and 403 raises InvalidTokenException.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("mtime", lastStamp);

        // This is how we are going to keep track of how far we are in page
        // sync mode
        params.put("start_id", minId);
        params.put("page_size", pageSize);

        if (sharePaging != null) {
            params.put("share_paging", sharePaging);
        }

        // Called outside the try, so failures from callAPI propagate without the wrapping below.
        HttpResponse response =
                callAPI(null, "get_changed", params, null, true, 60000);
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(
                        response.getEntity().getContent());
            } else if (status == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (status == HttpStatus.SC_FORBIDDEN) {
                throw new InvalidTokenException("Client not authorized");
            } else {
                throw new RemoteServerException(
                        "Cannot get file changes: server returned status="
                                + status);
            }
        } catch (IOException e) {
            log.error("error while getting file changes", e);
            throw new RemoteServerException("Cannot get file changes: "
                    + e.getMessage());
        } finally {
            finishResponse(response);
        }
    }

    /**
     * 
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> getQuota() throws RemoteServerException {
        return getAPIResponse(null, "get_quota", null);
    }

    // API for pushes
    public void pushInvalidatePaths(String serverId,
            List<String> remotePaths) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(SERVER_ID, serverId);
        // The list goes in as a single parameter; how it is encoded is left to APIHelper.
        params.put("remote_paths", remotePaths);
        getAPIResponse(null, "push_invalidate_paths", params);
    }

    public void pushMetadataUpdates(String serverId,
            List<FileCategory> categories) throws RemoteServerException {
        // Categories are sent by their toString names.
        List<String> categoryStrings = new LinkedList<String>();
        for (FileCategory category : categories) {
            categoryStrings.add(category.toString());
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(SERVER_ID, serverId);
        params.put("categories", categoryStrings);
        getAPIResponse(null, "push_metadata_updates", params);
    }

    public void refreshQuota() throws RemoteServerException {
        getAPIResponse(null, "refresh_quota", null);
    }

    public Map<String, Object> getSettings() throws RemoteServerException {
        return getAPIResponse(null, "get_settings", null);
    }

    public Map<String, Object> getPlans() throws RemoteServerException {
        return getAPIResponse(null, "get_plans", null);
    }

    /**
     * 
     * @param file
     * @param subject
     * @param message
     * @param emails
     * @throws RemoteServerException
     */
    public void sendNotificationAndComment(RemoteFile file,
            String subject, String message, String emails)
            throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        // Always null, so the call goes to the default server.
        String serverId = null;
        addCommonParameters(file, params);
        params.put("subject", subject);
        params.put("message", message);
        params.put("emails", emails);
        getAPIResponse(serverId, "send_notification_and_comment", params);
    }

    /**
     * 
     * @param file
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> putFolder(RemoteFile file)
            throws RemoteServerException {
        // Sends a folder's identifiers, times in seconds and extended attributes. 200 returns the
        // server map, 403 an empty map, other statuses throw, and a stop request returns null
        // before sending.
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "update_folder");
        Hashtable<String, Object> fileInfoParams =
                new Hashtable<String, Object>();

        addCommonParameters(file, fileInfoParams);

        fileInfoParams.put("creation_time", file.getCreationTime() / 1000);
        fileInfoParams
                .put("last_modified", file.getLocalLastModified() / 1000);

        // Add the extendedAttributes
        Map<String, Object> extendedAttributes =
                file.getExtendedAttributes(true);
        if (extendedAttributes != null) {
            Yaml yaml = new Yaml();
            String yamlDump = yaml.dump(extendedAttributes);
            fileInfoParams.put("ext_attrs", yamlDump);
        }

        // A folder counts as created with its parent when its last modification is within 60000 ms
        // of the parent's last modification, a different rule from the 10-minute creation window
        // used for files.
        if ((file.getLocalLastModified() - file
                .getParentFile().getLocalLastModified()) < 60 * 1000) {
            fileInfoParams.put("source_parent", "true");
        }
        if (SyncManager.getInstance().shouldStopOperation(file)) {
            return null;
        }

        int status = 200;
        HttpResponse response = null;
        try {
            response = callAPI(serverId, "update_folder", fileInfoParams);
            status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(
                        response.getEntity().getContent());

            } else if (status == HttpStatus.SC_FORBIDDEN) {
                return new HashMap<String, Object>();
            } else {
                throw new RemoteServerException(
                        "Server returned failure for: putFile, status:"
                                + status);
            }
        } catch (IOException io) {
            throw new RemoteServerException("Could not get entity "
                    + io.getMessage());
        } finally {
            finishResponse(response);
        }
    }

    /**
     * 
     * @param path
     * @param remoteId
     * @param shardKey
     * @return
     * @throws RemoteServerException
     */
    public boolean exists(String path, Long remoteId, String shardKey)
            throws RemoteServerException {

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(path, remoteId, shardKey, null, null, params);
        // Asks the server without a server id; the result is the Boolean under "exists".
        return (Boolean) getAPIResponse(null, "exists", params).get("exists");
    }

    public boolean delete(RemoteFile file) throws RemoteServerException {
        HttpResponse response = null;
        boolean status = false;

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the path, shard key and server id, but no remote id or local server file id.
            addCommonParameters(file.getRemotePath(true),
                    null, file.getShardKey(),
                    file.getServerId(), null, params);
            // ua_time comes from the file's extended attribute, with -1 meaning absent, and is
            // sent only when present.
            long ua_time =
                    APIHelper.getLongValueOf(file
                            .getExtendedAttribute(RemoteFile.ExtAttrKeys.UA_TIME
                                    .toString()), -1);
            if (ua_time != -1) {
                params.put("ua_time", ua_time);
            }

            String serverId =
                    ServerSettings.getInstance().chooseServerIdForApiCall(file,
                            "delete");
            auth.addSignature(serverId, "delete", params);

            HttpPost method = new HttpPost();
            activeMethods.put(file, method);
            // A stop request after registration returns false without sending; the finally block
            // unregisters the file.
            if (SyncManager.getInstance().shouldStopOperation(file)) {
                return status;
            }

            response = executeRequest(method, serverId, "delete", params);
            // True only for 200; other statuses return false without an exception.
            status = (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

        } catch (IOException io) {
            // IO failures check connectivity first, then surface as RemoteServerException.
            checkOffline();
            log.error("Error deleting file on remote server", io);
            throw new RemoteServerException(io.getMessage());
        } finally {
            finishResponse(response);
            activeMethods.remove(file);
        }

        return status;
    }

    /**
     * 
     * @param file
     * @param emails
     * @param level
     * @param requireSignin
     * @param allowShare
     * @param subject
     * @param message
     * @throws RemoteServerException
     */
    public void createUserShare(RemoteFile file,
            String emails, int level, boolean requireSignin,
            boolean allowShare, String subject, String message)
            throws RemoteServerException {
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "create_share");

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "user");
        params.put("emails", emails);
        // Booleans and the level are sent as strings.
        params.put("require_signin", Boolean.toString(requireSignin));
        params.put("allow_share", Boolean.toString(allowShare));
        params.put("level", Integer.toString(level));
        if (subject != null) {
            params.put("subject", subject);
        }
        if (message != null) {
            params.put("message", message);
        }
        HttpResponse response = null;
        try {
            response = callAPI(serverId, "create_share", params);
            // Only a 200 updates and saves the file's attributes; any other status returns without
            // a change or an exception.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                file.updateAttributesAndSave(APIHelper
                        .getResponseMap(response.getEntity().getContent()),
                        false);
            }
        } catch (IOException io) {
            throw new RemoteServerException(io.getMessage());
        } finally {
            finishResponse(response);
        }
    }

    /**
     * 
     * @param file
     * @throws RemoteServerException
     */
    public void createPublicShare(RemoteFile file) throws RemoteServerException {
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "create_share");

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "public");
        // getAPIResponse throws for anything but 200, so attributes are updated only from a
        // successful reply.
        file.updateAttributesAndSave(getAPIResponse(serverId,
                "create_share", params), false);
    }

    /**
     * 
     * @param file
     * @param emails
     * @throws RemoteServerException
     */
    public void removeUserShare(RemoteFile file, String emails)
            throws RemoteServerException {
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "remove_share");

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "user");
        params.put("emails", emails);
        Map<String, Object> responseMap =
                getAPIResponse(serverId, "remove_share", params);
        // Errors while updating local attributes are logged, not thrown, since the share was
        // already removed on the server.
        try {
            file.updateAttributesAndSave(responseMap, false);
        } catch (Exception e) {
            log.error("Cannot update info", e);
        }

    }

    /**
     * 
     * @param file
     * @throws RemoteServerException
     */
    public void removePublicShare(RemoteFile file) throws RemoteServerException {
        String serverId =
                ServerSettings.getInstance().chooseServerIdForApiCall(file,
                        "remove_share");

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "public");
        file.updateAttributesAndSave(getAPIResponse(serverId,
                "remove_share", params), false);
    }

    /**
     * 
     * @param id
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> claimFile(int id) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("id", String.valueOf(id));
        Map<String, Object> ret = getAPIResponse(null, "claim_file", params);
        // A sync is forced only after the claim succeeded, since getAPIResponse throws otherwise.
        SyncManager.getInstance().forceSync();
        return ret;
    }

    /**
     * 
     * @param fromEmail
     * @throws RemoteServerException
     */
    public void autoAccept(String fromEmail) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("from_email", fromEmail);
        finishResponse(callAPI(null, "auto_claim", params, null, true));
    }

    public void hideAutoAccept() {
        // Failures are logged and the response is drained; nothing reaches the caller.
        HttpResponse response = null;
        try {
            response = callAPI(null, "hide_auto_claim", null);

        } catch (IOException e) {
            log.error("callAPI on hide_auto_claim", e);
        } finally {
            finishResponse(response);
        }
    }

    /**
     * 
     * @param key
     * @return
     * @throws RemoteServerException
     */
    public boolean acceptShare(String key) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("key", key);
        getAPIResponse(null, "accept_share", params);
        // Always true when no exception was thrown; the response body is not read.
        return true;
    }

    /**
     * 
     * @param last_modified
     * @return the contacts, or null if not modified
     * @throws RemoteServerException
     */
    public Map getContacts(long last_modified) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("last_modified", last_modified);

        HttpResponse response = null;
        try {
            response = callAPI(null, "get_contacts", params);

            // 304 returns null; every other status is parsed as a body.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            }

            HttpEntity entity = response.getEntity();

            try {
                return APIHelper.getResponseMap(
                        entity.getContent());
            } catch (Exception e) {
                throw new RemoteServerException("Could not get contacts"
                        + e.getMessage());
            }
        } finally {
            finishResponse(response);
        }
    }

    public void skipImport() {
        safeCallAPI(null, "skip_import", null);
    }

    public HttpResponse getClientUpdate(String version, boolean streamBody)
            throws RemoteServerException {
        // Returns the raw response without draining it, so the caller must pass it to
        // finishResponse when done.
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            // On Linux the platform parameter carries the OS version string instead of the
            // platform name.
            String platform =
                    Platform.isLinux() ? NativeHelper.getOSVersion()
                            : NativeHelper.platform();
            params.put("platform", platform);
            params.put("version", version);
            params.put("os_version", NativeHelper.getOSVersion());
            // include_zip asks for the update archive in the body when streamBody is true.
            params.put("include_zip", streamBody);
            params.put("flavor", GeneralConfig.getFlavor());

            return executeRequest(new HttpGet(), null, "get_client_update",
                    params);
        } catch (IOException ioe) {
            checkOffline();
            throw new RemoteServerException(
                    "Could not download client update from ZumoDrive server.");
        }
    }

    public void updateMachineInfo(Map<String, Object> params)
            throws RemoteServerException {
        safeCallAPI(null, "update_machine", params);
    }

    /**
     * Called after a failure to tell network loss from a server-side error. In offline mode it
     * throws at once; otherwise it pings, and a failed ping marks the app offline and rethrows. A
     * successful ping returns normally, so the caller rethrows its own error.
     */
    public void checkOffline() throws ServerOfflineException {
        try {
            if (offlineMode) {

                throw new ServerOfflineException("Cannot connect to server");
            }
            ping();
        } catch (ServerOfflineException se) {
            ConnectionHandler.setOffline(true);
            throw se;
        }
    }

    public Map<String, Object> uploadPlaylistChangeset(String changeset)
            throws RemoteServerException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("playlist_changes", changeset);
        // The POST has no entity, so these signed parameters travel as its form body.
        auth.addSignature(null, "upload_playlist_changes", params);

        int timeout = 500;
        Map<String, Object> response_map = null;
        int status;
        HttpResponse response = null;
        try {
            HttpPost method = new HttpPost();
            response =
                    executeRequest(method, null, "upload_playlist_changes",
                            params);

            status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new RemoteServerException("Couldn't connect to server");
            }
            BufferedInputStream bis =
                    new BufferedInputStream(
                            response.getEntity().getContent());

            response_map = APIHelper.getResponseMap(bis);

            return response_map;

        } catch (IOException e) {
            checkOffline();
            throw new RemoteServerException(
                    "Could not upload playlists to server.");
        } finally {
            finishResponse(response);
        }
    }

    /**
     * Downloads the given metadata chunks from the server in batches
     * 
     * @param chunks
     * @param dispatcher
     * @param globalOffSet
     * @return true if any chunk was acquired
     * @throws RemoteServerException
     */
    public boolean getMetadataChunks(List<Chunk> chunks,
            ProgressDispatcher dispatcher, long globalOffSet)
            throws RemoteServerException {
        // Splits the chunks into requests covering at most 50 distinct files. A batch is sent only
        // at a file boundary, so consecutive chunks of one file stay in the same request. Example:
        // 120 single-chunk files go up as 50, 50 and 20.
        int batchSize = 50;
        List<RemoteFile> fileList = new ArrayList<RemoteFile>();
        List<Chunk> offsetList = new ArrayList<Chunk>();
        // Distinct file ids in the current batch; its size, not the chunk count, decides when a
        // batch is full.
        Set<Long> alreadyGotItems = new HashSet<Long>();

        boolean success = false;
        // Number of entries already sent, passed on as the progress position of the next batch.
        long offset = 0;
        try {
            long currFileId = 0;
            for (int i = 0; i < chunks.size(); i++) {
                Chunk currentDownload = chunks.get(i);

                if (currentDownload.getFileId() == currFileId) {

                } else {
                    // After each flush the set is cleared, so this fires exactly when it holds 50
                    // ids and a new file begins.
                    if ((alreadyGotItems.size() % batchSize == 0)
                            && (alreadyGotItems.size() > 0)) {
                        // we have run out of space in one batch, lets
                        // send the request capped at batchSize files
                        if (getMetadataChunk(fileList, offsetList, dispatcher,
                                offset, globalOffSet)) {
                            success = true;
                        }
                        offset += fileList.size();

                        // An ItunesImportFileOp is saved for each file in the batch just sent.
                        for (Long id : alreadyGotItems) {
                            new ItunesImportFileOp(id).save();
                        }
                        alreadyGotItems.clear();
                        // start over from filename zero
                        fileList.clear();
                        offsetList.clear();
                    }
                }
                currFileId = currentDownload.getFileId();
                RemoteFile file = RemoteFile.getById(currFileId);
                // Check if the metadata record still exists, if it exists,
                // get the rest.
                if (file != null) {
                    // Watched children are marked acquired without downloading anything.
                    if (file.isWatchedChild()) {
                        currentDownload.setAcquired(true);
                        currentDownload.save();
                    } else {
                        fileList.add(file);
                        offsetList.add(currentDownload);
                        alreadyGotItems.add(currFileId);
                    }
                } else {
                    // A chunk whose file record is gone has all of that file's metadata chunks
                    // deleted instead.
                    log
                            .warn("Trying to retrieve metadata for deleted fileId: "
                                    + currFileId
                                    + ", deleting metadata chunks");
                    Chunk.deleteMetadataChunksForFile(currFileId);
                }
            }

            // Sends the final partial batch, if any.
            if (alreadyGotItems.size() > 0) {
                // the remaining files that did not fill a whole batch
                if (getMetadataChunk(fileList, offsetList, dispatcher, offset,
                        globalOffSet)) {
                    success = true;
                }

                for (Long id : alreadyGotItems) {
                    new ItunesImportFileOp(id).save();
                }
            }

        } catch (IOException e) {
            // IO failures from any batch become a RemoteServerException, and batches already sent
            // keep their results.
            log.error("Error occured while reading metadata chunks", e);
            throw new RemoteServerException("cannot get metadata chunks");
        }

        return success;

    }

    public void pushLog(File file, String logType) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("log_type", logType);
        // The log's modification time is sent in seconds.
        params.put("last_modified", file.lastModified() / 1000);
        auth.addSignature(null, "push_log", params);

        HttpPost httpPost = new HttpPost();

        // The multipart body makes setURLAndParams put the signed parameters into the query
        // string.
        MultipartEntity entity =
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        FileBody fileBody = new FileBody(file);

        entity.addPart("file", fileBody);

        httpPost.setEntity(entity);
        HttpResponse response = null;
        try {
            response = executeRequest(httpPost, null, "push_log", params);

            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {

                throw new RemoteServerException("Couldn't connect to server");
            }
        } finally {
            fileBody.dispose();
            finishResponse(response);
        }

    }

    public void reportInstall() throws RemoteServerException {
        // Install, uninstall and activity reports carry the installation's UUID, and their
        // failures are logged only.
        Map<String, Object> params = new HashMap<String, Object>();
        auth.addUUID(params);
        safeCallAPI(null, "report_install", params);
    }

    public void reportUninstall() throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        auth.addUUID(params);
        safeCallAPI(null, "report_uninstall", params);
    }

    public void reportActivity(long last_activity, int num_activity)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("last_activity", last_activity);
        params.put("num_activity", num_activity);
        auth.addUUID(params);

        safeCallAPI(null, "report_activity", params);
    }

    public Map<String, Object> getConfiguration(String flavor)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("version", Application.getVersion());
        params.put("flavor", flavor);
        params.put("platform", NativeHelper.platform());
        params.put("os_version", NativeHelper.getOSVersion());
        // Uses Authentication.getInstance() rather than this instance's auth field to add the
        // UUID.
        Authentication.getInstance().addUUID(params);

        return getAPIResponse(null, "get_configuration", params);
    }

    public Map<String, Object> getClientAutoUpdate(String flavor)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("flavor", flavor);

        return getAPIResponse(null, "get_client_auto_update", params);
    }

    /**
     * Downloads one batch of metadata chunks and writes each of them to its
     * file
     * 
     * @param files
     * @param offsets
     * @param downloadDispatch
     * @param currentProgress
     * @param totalProgress
     * @return true if any chunk was acquired
     * @throws IOException
     */
    protected boolean getMetadataChunk(List<RemoteFile> files,
            List<Chunk> offsets, ProgressDispatcher downloadDispatch,
            long currentProgress, long totalProgress) throws IOException {

        // Requests one batch with parallel lists of remote ids, offsets, sizes and expected
        // digests. The server streams the chunks back to back in the same order, so each entry
        // must consume exactly its size, written or discarded, to keep the stream aligned.
        // Example: sizes [4096, 1000] send the first 4096 bytes to file 0 and the next 1000 to
        // file 1.
        byte[] buffer;

        List<Long> remoteFiles = new ArrayList<Long>();
        List<Long> offsetProgress = new ArrayList<Long>();
        List<Long> chunkLengths = new ArrayList<Long>();
        List<String> digests = new ArrayList<String>();
        int n;

        boolean success = false;

        for (int index = 0; index < files.size(); index++) {
            RemoteFile file = files.get(index);
            Chunk chunk = offsets.get(index);
            // Pass in the file id
            remoteFiles.add(file.getRemoteId());
            // Pass in the offset in the file
            offsetProgress.add(chunk.getPositionStart());
            chunkLengths.add(chunk.getSize());
            // Pass in the acceptable digest
            digests.add(file.getServerDigest());
        }

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("ids", remoteFiles);
        params.put("offsets", offsetProgress);
        params.put("sizes", chunkLengths);
        params.put("digests", digests);

        HttpResponse response = null;
        try {
            // Uses a 60000 ms read timeout, since one response can hold up to 50 files' data.
            response =
                    callAPI(null, "download_multi", params, null, true, 60000);

            log.debug("GET_CHUNK:: Fetching metatachunks for "
                    + remoteFiles.size() + " files");

            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();

                buffer = new byte[BUFFER_SIZE];

                for (int i = 0; i < files.size(); i++) {

                    RemoteFile file = files.get(i);
                    // Now lets write this chunk to the file, make sure we lock
                    // first.
                    log.debug("Fetching metadata for " + file.toString());
                    StreamingRandomAccessFile reader = null;
                    FileLock lock = new FileLock(file);
                    // The lock is held while the record is reloaded and written, and the finally
                    // block releases it, including on the continue below.
                    lock.acquire();
                    RemoteFile currentFile = file.reload();

                    try {
                        if (currentFile == null) {
                            // Bytes for a deleted record are read and dropped so the next file's
                            // data starts in the right place.
                            discardBytes(is, chunkLengths.get(i), buffer);
                            continue;
                        }
                        String writtenDigest = digests.get(i);
                        // Only write if the local content is unchanged and
                        // the server digest still matches the requested one
                        if (!currentFile.getIsLocalContentChanged()
                                && currentFile.getServerDigest().equals(
                                        writtenDigest)) {

                            // Written only when the file has no local content changes and its
                            // server digest still equals the one requested; otherwise the bytes
                            // are discarded.
                            reader =
                                    new StreamingRandomAccessFile(currentFile,
                                            "rw");

                            long contentLen = chunkLengths.get(i);
                            long chunkOffset = offsetProgress.get(i);
                            int BUFFER_SIZE = 0;
                            long contentLen2 = 0;
                            // Reads at most the bytes remaining for this chunk, writes them at the
                            // chunk's position and throttles each buffer.
                            while (contentLen != 0) {

                                BUFFER_SIZE =
                                        (int) ((contentLen > buffer.length) ? buffer.length
                                                : contentLen);
                                n = is.read(buffer, 0, BUFFER_SIZE);

                                if (n == -1) {
                                    break;
                                }

                                contentLen -= n;
                                contentLen2 += n;

                                reader.write(buffer, n, chunkOffset);

                                chunkOffset += n;

                                ThrottleManager.requestBandwidth(
                                        currentFile.getServerId(), n, true);

                                // A pause or end of sync aborts the whole batch, and the remaining
                                // stream is left unread.
                                if (SyncManager.getInstance()
                                        .isTransferPausedOrFinished()) {
                                    throw new OperationCanceledException(
                                            "Another operation requested for this to stop");
                                }
                            }

                            // Signals a chunk complete.
                            if (contentLen == 0) {

                                // Only a chunk received in full is marked acquired; a stream that
                                // ended early leaves it for a later attempt.
                                success = true;
                                Chunk metadataChunk = offsets.get(i);
                                metadataChunk.setAcquired(true);
                                metadataChunk.save();
                            }
                        } else {
                            discardBytes(is, chunkLengths.get(i), buffer);
                        }
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }

                        log.debug("Finished writing "
                                + file.toString());

                        lock.release();

                    }

                }

                // Closed only after every file's bytes were consumed.
                is.close();
            } else {
                throw new RemoteServerException("Error getting chunk", status);
            }
        } finally {
            finishResponse(response);
        }

        return success;
    }

    /**
     * @param serverId
     * @param apiName
     *            name of the API we want to call, such as got_invite
     * @param params
     *            query parameters
     * @return HttpResponse
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String serverId, String apiName,
            Map<String, Object> params) throws RemoteServerException {
        // Signs by default and uses DEFAULT_HTTP_TIMEOUT.
        return callAPI(serverId, apiName, params, null, true);
    }

    /**
     * @param serverId
     * @param apiName
     * @param params
     *            query parameters
     * @param file
     * @param sign
     * @return HttpResponse
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String serverId, String apiName,
            Map<String, Object> params, RemoteFile file, boolean sign)
            throws RemoteServerException {
        return callAPI(serverId, apiName, params, null, sign,
                DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * @param serverId
     * @param apiName
     *            name of the API call, such as got_invite
     * @param params
     *            query parameters
     * @param file
     *            the file that it is operating on
     * @param sign
     *            whether you need to sign or not
     * @param timeout
     *            passed on to executeRequest
     * @return HttpResponse
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String serverId, String apiName,
            Map<String, Object> params, RemoteFile file, boolean sign,
            int timeout) throws RemoteServerException {
        // Signing writes the signature into the caller's map, creating one when none was given.
        if (sign) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }

            auth.addSignature(serverId, apiName, params);
        }

        // Every API call is a POST; with no entity, setURLAndParams puts the parameters in the
        // form body.
        HttpPost method = new HttpPost();
        if (file != null) {
            activeMethods.put(file, method);
        }
        try {
            return executeRequest(method, serverId, null, apiName, params,
                    timeout);
        } catch (IOException io) {

            // A failed call triggers an offline check, except server-info and server-farm lookups;
            // the check can replace the error with ServerOfflineException.
            if (!apiName.startsWith("get_server_info_")
                    && !apiName.equals("get_server_farms")) {
                checkOffline();
            }
            throw new RemoteServerException(io.getMessage());
        } finally {
            if (file != null) {
                activeMethods.remove(file);
            }
        }
    }

    /**
     * A helper method to get a map of the response from an API call
     * 
     * @param serverId
     * @param apiName
     * @param params
     * @return
     * @throws RemoteServerException
     */
    protected Map<String, Object> getAPIResponse(String serverId,
            String apiName, Map<String, Object> params)
            throws RemoteServerException {

        HttpResponse response = null;
        try {
            // callAPI already signed the parameters.
            response = callAPI(serverId, apiName, params);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            if (status == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(
                        entity.getContent());
            } else {
                throw new RemoteServerException(
                        "Server returned failure for: " + apiName
                                + ", statusCode: " + status);
            }

        } catch (IOException io) {
            // The non-200 RemoteServerException thrown above is itself an IOException, so it is
            // passed on unchanged rather than wrapped.
            if (io instanceof RemoteServerException) {
                throw (RemoteServerException) io;
            }
            throw new RemoteServerException("Couldn't get inputstream for: "
                    + apiName);
        } finally {
            finishResponse(response);
        }

    }

    /**
     * executeRequest is a wrapper around HttpClient.execute(). Use this
     * method to pick up various common settings for requests (e.g. timeouts)
     * 
     * @param method
     * @param serverId
     * @param host
     * @param apiName
     * @param params
     * @param connectionTimeout
     * @return A HttpResponse
     * @throws IOException
     */
    public HttpResponse executeRequest(HttpRequestBase method,
            String serverId, String host, String apiName,
            Map<String, Object> params, int connectionTimeout)
            throws IOException {

        // Every request gets the fixed DEFAULT_CONNECTION_TIMEOUT (10 s) as its connect timeout
        // and connectionTimeout as its read timeout. Stale checking is switched on so a pooled
        // connection the server has since closed is detected before it is reused.
        HttpParams httpParams = method.getParams();
        httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);
        method.setParams(httpParams);

        // Tells the server which of its hosted servers the request is meant for.
        if (serverId != null) {
            method.addHeader("X-Elrador-Server_id", serverId);
        }

        HttpResponse response = null;
        try {
            // With a null apiName the caller has already set the URI and any body, and they are
            // sent as they are.
            if (apiName != null) {
                setURLAndParams(method, serverId, host, apiName,
                        params);
            }
            // Any response, whatever its status, clears the offline flag and the error count.
            response = getClient().execute(method);

            // only reset offline mode if we connect to the any server
            ConnectionHandler.setOffline(false);
            networkErrorCount = 0;
            return response;
        } catch (IOException io) {
            finishResponse(response);
            // SSL and socket failures are counted and reported to the user
            // instead of being retried
            if (io instanceof SSLException || io instanceof SocketException) {
                // Example: the tenth consecutive SSL or socket failure notifies the user if the
                // last notice was more than an hour ago; the count is not reset, so later failures
                // notify again once another hour has passed.
                networkErrorCount++;
                // Notify the user after 10 failures, at most once an hour
                if (networkErrorCount >= 10
                        && System.currentTimeMillis() > (lastNetworkNotification + (1l * 60 * 60 * 1000))) {
                    NotificationManager
                            .notifyUserNetworkIssues(i18n
                                    .tr("A secure connection could not be established, please check your network settings.  If this problem persists, please contact support@zumodrive.com "));
                    lastNetworkNotification = System.currentTimeMillis();
                }
                // Rethrown (not retried), so callers never get a null response.
                throw io;
            }

            // A request aimed at a specific server reports that server unreachable, rebuilds its
            // URL (ServerSettings may now choose another route) and tries once more; a second
            // failure propagates.
            if (serverId != null) { // p2s request that failed
                log.warn("local server " + serverId
                        + " is inaccessible, resyncing ServerSettings and trying again ("
                        + apiName + ")");
                ServerSettings.getInstance().reportLocalServerConnectionFailure(
                        serverId);
                // Now update the url and try to send the request again
                setURLAndParams(method, serverId, host, apiName,
                        params);
                response = getClient().execute(method);
                // only reset offline mode if we connect to the any server
                ConnectionHandler.setOffline(false);
                return response;
            } else if (host != null
                    || method.getURI().getHost().equals(StringUtils.substringBefore(
                            Authentication.getInstance().domain, ":"))) {
                // if it's an specific host call or the default ZZS domain,
                // don't retry
                throw io;
            }

            // For other servers, ServerSettings is refreshed from the server, the URL rebuilt when
            // an API name is known, and the request sent once more. The default-domain test above
            // compares the URI host with the domain minus any port, e.g. "host:8443" becomes
            // "host".
            log
                    .warn("this particular server is inaccessible, resyncing ServerSettings and trying again ("
                            + apiName + ")");
            ServerSettings.getInstance().syncFromServer();
            if (apiName != null) {
                setURLAndParams(method, serverId, host, apiName,
                        params);
            }
            response = getClient().execute(method);
            // only reset offline mode if we connect to the any server
            ConnectionHandler.setOffline(false);
            return response;
        }
    }

    public HttpResponse executeRequest(HttpRequestBase method)
            throws IOException {
        return executeRequest(method, (String) null);
    }

    public HttpResponse executeRequest(HttpRequestBase method,
            String serverId) throws IOException {
        // Uses DEFAULT_HTTP_TIMEOUT as the read timeout.
        return executeRequest(method, serverId, null, null, null,
                DEFAULT_HTTP_TIMEOUT);
    }

    public HttpResponse executeRequest(HttpRequestBase method,
            String serverId, String apiName, Map<String, Object> params)
            throws IOException {
        // Same defaults, with the API name and parameters so executeRequest builds the URL.
        return executeRequest(method, serverId, null, apiName, params,
                DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * Sets the request URL for the API call. The parameters go into the
     * entity of an entity request that has none yet, otherwise into the
     * query.
     * 
     * @param method
     * @param serverId
     * @param host
     * @param apiName
     * @param params
     * @throws UnsupportedEncodingException
     * @throws RemoteServerException
     */
    protected void setURLAndParams(HttpRequestBase method,
            String serverId, String host, String apiName,
            Map<String, Object> params) throws UnsupportedEncodingException,
            RemoteServerException {
        // An entity-enclosing request without an entity gets the parameters as its body, and its
        // URI has no query. A GET, or a POST that already carries a body such as a multipart
        // upload, gets them in the query string. On a second attempt in executeRequest the POST
        // already has its entity, so the parameters then also go into the query.
        boolean setQueryParams = true;
        if (method instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest httpEntityEnclosingRequest =
                    (HttpEntityEnclosingRequest) method;
            if (httpEntityEnclosingRequest.getEntity() == null) {
                setQueryParams = false;
                HttpEntity entity = APIHelper.convertParamsToEntity(params);

                if (entity != null) {
                    httpEntityEnclosingRequest.setEntity(entity);
                }
            }
        }
        if (setQueryParams) {
            method.setURI(APIHelper.createURI(auth.getAPIURL(serverId,
                            apiName, host), params));
        } else {
            method.setURI(APIHelper.createURI(auth.getAPIURL(serverId,
                            apiName, host), null));
        }
    }

    /**
     * Picks a remote path for the local copy of a conflicted file that does
     * not exist on the server yet.
     */
    protected String renameConflictedFile(RemoteFile file)
            throws RemoteServerException {
        // Builds a name for the local copy by inserting "(<user> local changes)" before the last
        // dot, then asks the server whether it exists and adds a counter from 2 upwards until a
        // free name is found. Example: "/docs/report.txt" gives "/docs/report(<user> local
        // changes).txt", then "...local changes 2)..." if that is taken.
        String localPath = file.getRemotePath(true);
        String parent = "";
        if (localPath.lastIndexOf('/') != -1) {
            parent =
                    localPath.substring(0, localPath.lastIndexOf('/'));
        }
        // A path with no slash gets parent "/", so "a.txt" becomes "/a(...).txt".
        if ((parent.length() == 0)
                || (parent.charAt(parent.length() - 1) != '/')) {
            parent += '/';
        }
        String rest =
                localPath.substring(localPath.lastIndexOf('/') + 1);
        // A name with no dot gets the suffix at its end; a leading dot such as ".rc" puts it
        // before the dot.
        int dotPos = rest.lastIndexOf('.');
        String append =
                i18n.tr("({0} local changes)",
                        UserSettings.getUsername());

        String newName;
        if (dotPos == -1) {
            newName = rest + append;
        } else {
            newName =
                    (rest.substring(0, dotPos) + append + rest
                            .substring(dotPos));
        }

        String shardKey = file.getShardKey();

        // The first check sends the file's own remote id; the later checks send -1.
        boolean exists = exists(parent + newName, file.getRemoteId(), shardKey);

        int count = 2;

        while (exists) {
            append =
                    i18n.tr("({0} local changes {1})",
                            UserSettings.getUsername(), count);

            if (dotPos == -1) {
                newName = rest + append;
            } else {
                newName =
                        (rest.substring(0, dotPos) + append + rest
                                .substring(dotPos));
            }

            exists = exists(parent + newName, new Long(-1), shardKey);
            count++;
        }
        return parent + newName;
    }

    public void finishResponse(HttpResponse response) {
        // Draining the entity returns its connection to the pool; without this the 5-per-route
        // limit fills up. Null responses and responses without a body are ignored, and errors are
        // only logged.
        if (response != null && response.getEntity() != null) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                log.warn("Exception while consuming content", e);
            }
        }
    }

    /**
     * Walks up the ancestors of the given directory. Puts NOT_READY into
     * params if an ancestor was uploaded before or is ignored, otherwise puts
     * the level of the farthest ancestor without a remote id into LEVEL.
     */
    private void getAncestorUploadState(RemoteFile remoteFile,
            int myLevel, Map<String, Object> params) {
        // Example: the parent and grandparent have no remote id, the great-grandparent has one,
        // and nothing is ignored or was uploaded before; LEVEL is written as 1 and then
        // overwritten with 2, and the walk continues to the root.
        if (remoteFile == null) {
            // This terminates the recursive routine
            return;
        }

        // If for some reason the remote file is ignored we need to
        // treat this as if it isn't ready to upload yet

        if (remoteFile.hasUploadBefore() || remoteFile.shouldIgnore()) {
            // The walk stops at the first such ancestor, and any LEVEL already written stays in
            // the map.
            params.put(ServerAPI.NOT_READY, true);
        } else {
            if (!remoteFile.hasRemoteId()) {
                params.put(ServerAPI.LEVEL, myLevel);
            }

            getAncestorUploadState(remoteFile.getParentFile(),
                            myLevel + 1, params);
        }
    }

    private void safeCallAPI(String serverId, String apiName,
            Map<String, Object> params) {
        // A signed call whose failures are logged and whose response is always drained.
        HttpResponse response = null;
        try {
            response = callAPI(serverId, apiName, params);
        } catch (IOException io) {
            log.error("error calling api: " + apiName, io);
        } finally {
            finishResponse(response);
        }

    }

    /**
     * Reads and drops the given number of bytes from the stream, stopping early at its end.
     */
    private void discardBytes(InputStream is, long length, byte[] buffer)
            throws IOException {
        while (length > 0) {
            // The cast to int cannot overflow, since the minimum is at most the buffer length.
            // Example: 25000 bytes with a 10240-byte buffer read 10240, 10240 and 4520.
            int n = is.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n == -1) {
                return;
            }
            length -= n;
        }
    }

    /**
     * Statuses outside the standard range: putFile's probe treats 602 as "file not on server,
     * upload it", and the download paths treat 604 as "server has no versions", deleting the local
     * copy.
     */
    protected enum AdditionalHttpStatus {
        SUCCESS_FILE_NOT_ON_SERVER(602), FAIL_FILE_NOT_ON_SERVER(604);

        int value;

        private AdditionalHttpStatus(int value) {
            this.value = value;
        }

        protected int getValue() {
            return value;
        }
    }
}
