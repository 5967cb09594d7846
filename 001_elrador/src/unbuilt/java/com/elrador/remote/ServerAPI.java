/*
 * Handles every HTTP exchange between the desktop client and its storage server. A lazily created
 * singleton owns one Apache HttpClient on a pooled, thread-safe connection manager. Requests are
 * signed through Authentication and sent through executeRequest, which sets timeouts and builds
 * the API URL. Downloads write byte ranges into a StreamingRandomAccessFile under a FileLock.
 * Uploads first ask should_update_file, then send file chunks, a BDiff delta or a batched
 * multipart. activeMethods ties each RemoteFile to its in-flight request, and finishResponse must
 * be called on every response so its pooled connection is released.
 */
package com.elrador.remote;

import com.mellavel.BDiff;
import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SpeedSettings;
import com.elrador.configuration.UserSettings;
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
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds the shared client and auth state for all API calls. Static fields hold the tunables and
 * the response-map keys that several methods share.
 */
public class ServerAPI {
    protected static I18n i18n = I18nFactory.getI18n(ServerAPI.class, "com.elrador.i18n.Messages");

    /**
     * Created on first use by getInstance and dropped by reset. Both methods synchronize on the
     * class, so two threads cannot build two instances at once.
     */
    protected static ServerAPI instance;
    /**
     * The three key constants are written by every addCommonParameters overload. The Map-to-Map
     * overload reads them back, so request maps and server maps must use the same names.
     */
    protected static final String REMOTE_ID = "remote_id";
    protected static final String PATH = "path";
    protected static final String SHARD_KEY = "shard_key";
    /**
     * Same status that putFile's 304 branch handles: when the server already has this content, no
     * data is sent.
     */
    public static final int NO_UPLOAD_NECESSARY = 304;
    /**
     * putFolder treats this status as a silent no-op and returns an empty map instead of throwing.
     */
    public static final int NO_PERMS_OTHER = 403;
    
    /**
     * Key set by getAncestorUploadState when an ancestor must be uploaded first. putFile returns a
     * map holding only this key, and updateMulti adds one such entry per held-back file to
     * file_data.
     */
    public static String NOT_READY = "not_ready";
    /**
     * Carries how many levels up the highest ancestor not yet on the server sits. It is forwarded
     * to the server as an upload parameter and echoed into putFile's result.
     */
    public static String LEVEL = "level";
    
    // milliseconds - parent creation check interval, 10 minutes
    protected static long PARENT_CREATION_INTERVAL = 600000L;

    /**
     * Applied per request as the socket read timeout. It also serves as the connection-pool wait
     * timeout in initializeClient.
     */
    protected static int DEFAULT_HTTP_TIMEOUT = 15000; //ms
    /**
     * Time allowed to establish a connection, set on every request by executeRequest whatever read
     * timeout the caller asked for.
     */
    protected static int DEFAULT_CONNECTION_TIMEOUT = 10000; //ms
    /**
     * Shorter read timeout for ping, so an offline check gives up after 5 s rather than 15 s.
     */
    protected static int PING_TIMEOUT = 5000;

    protected static long DIFF_LIMIT = 20971520; // limit of 20MB per diff
    
    /**
     * Size of every copy and decompression buffer used here: downloads, uploads, gzip and metadata
     * streams.
     */
    public static int BUFFER_SIZE = 10240; //10kb buffer size

    /**
     * Chosen from the current domain at construction. It supplies request signatures, API URLs and
     * the install UUID.
     */
    protected Authentication auth;
    /**
     * Set to false in the constructor. When true, checkOffline reports the server as offline
     * without pinging it.
     */
    protected boolean offlineMode;

    /**
     * Replaced together with client on every initializeClient call. The old manager is shut down
     * first.
     */
    protected ClientConnectionManager connectionManager;
    protected DefaultHttpClient client;
    /**
     * One progress dispatcher is shared by every upload. putFile, uploadChunk and updateMulti
     * reset its start size and call dispatchComplete in their finally blocks.
     */
    protected ProgressDispatcher uploadDispatcher;

    /**
     * Id of the periodic connection-cleaner task; -1 means no task is registered yet.
     */
    protected long connectionCleanerRunnableId;

    /**
     * Synchronized map from a file to its current request. A later put for the same file replaces
     * the earlier entry. updateMulti maps several files to one shared POST.
     */
    protected Map<RemoteFile, HttpRequestBase> activeMethods;

    private Log log = LogFactory.getLog(ServerAPI.class);

    /**
     * Lazily builds the singleton. Construction reads the current domain and builds the HTTP
     * client, so the first call does network setup work.
     */
    public static synchronized ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }
    
        
    /**
     * Drops the shared reference, so the next getInstance builds a fresh client for the
     * then-current domain.
     */
    public static synchronized void reset() {
        instance = null;
    }

    
    public static boolean canDownloadDiff(RemoteFile file) {
        // diff downloads are disabled
        return false;
    }

    /**
     * Set to 500 so upload progress is reported at that frequency rather than on every buffer.
     */
    public ServerAPI() {
        String domain = AppSettings.getCurrentDomain();
        auth = Authentication.getAuthentication(domain);
        offlineMode = false;
        uploadDispatcher = new SpeedProgressDispatcher(false);
        uploadDispatcher.setProgressFrequency(500);

        // Must be -1 before initializeClient runs, so the first build does not try to unregister a
        // cleaner that does not exist.
        connectionCleanerRunnableId = -1;
        
        initializeClient();
    }

    /**
     * Builds or rebuilds the whole HTTP stack: params, scheme registry, connection manager,
     * client, proxy, active-request map and cleaner task. The cleaner task calls it again from a
     * background thread when the server is unreachable. It is synchronized so a rebuild never
     * interleaves with getClient.
     */
    private synchronized void initializeClient() {
        // increase default of 2 connections
        HttpParams params = new BasicHttpParams();
        // Allows five connections per host instead of two. Concurrent chunk downloads and uploads
        // then need not queue for one pooled connection.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(5);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        // In the pooled manager this sets how long a request waits to be given a connection, not
        // the socket timeout.
        ConnManagerParams.setTimeout(params, DEFAULT_HTTP_TIMEOUT );
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslFactory = null;
        SSLContext sslContext = null;
        try {
            // Passing null managers to init makes JSSE use its default key and trust managers. The
            // browser-compatible verifier accepts a wildcard certificate name for any level of
            // subdomain.
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            sslFactory = new SSLSocketFactory(sslContext);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            schemeRegistry.register(
                    new Scheme("https", sslFactory, 443));

        } catch (NoSuchAlgorithmException e) {
            log.error("Could not handle SSL connection, no SSL algorithm found", e);
            Quota.getQuota().setUseSSL(false);
        } catch (KeyManagementException e) {
            log.error("Could not handle SSL connection, cannot initialize SSLContext", e);
            Quota.getQuota().setUseSSL(false);
        }

        // Shutting down the previous manager closes all its connections. Any request still running
        // on them fails with an IOException, which is how a rebuild aborts stalled transfers.
        if (connectionManager != null) {
            connectionManager.shutdown();
            log.info("shutting down connectionManager");
        }
        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        // Client params set here are replaced below by cParams. Only the connection manager built
        // above matters at this point.
        client = new DefaultHttpClient(connectionManager, new BasicHttpParams());

        /*
         * The following code turns off automatic retries on connections
         * for IOExceptions.
         */
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                return false;
            }
        };

        // With retries disabled, a dropped connection reaches executeRequest at once. Its own
        // resync-and-retry and the callers' checkOffline handling then decide what happens.
        client.setHttpRequestRetryHandler(retryHandler);
        BasicHttpParams cParams = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(cParams, "ZumoDrive Desktop");
        HttpClientParams.setAuthenticating(cParams, true);
        HttpClientParams.setRedirecting(cParams, true);

        // setParams replaces the whole parameter object. configureProxy must run afterwards, or a
        // manual proxy set on the old params would be lost.
        client.setParams(cParams);

        configureProxy();

        // A new map on each rebuild. Entries belonging to requests on the old manager are
        // discarded, and their finally blocks then remove keys from the new map harmlessly.
        activeMethods = Collections.synchronizedMap(new HashMap<RemoteFile, HttpRequestBase>());

        // Unregisters the previous cleaner so repeated rebuilds do not stack several periodic
        // tasks on the same manager.
        if (connectionCleanerRunnableId != -1) {
            RunnableManager.getInstance().unregisterRunnable(connectionCleanerRunnableId);
        }

        // Registered to run every 10000, it prunes expired connections and connections idle for 30
        // s. If requests are in flight while ConnectionHandler reports offline, it rebuilds the
        // client on a separate thread, not inside the periodic task itself. The rebuild shuts down
        // the old manager and so aborts those requests.
        connectionCleanerRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                connectionManager.closeExpiredConnections();
                connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);

                if (getActiveMethods().size() > 0) {
                    if (ConnectionHandler.isOffline()) {
                        log.info("No longer connected to server, terminating all connections");
                        new Thread() {
                            @Override
                            public void run() {
                                initializeClient();
                            }
                        }.start();
                    }
                }
            }
        }, 10000, false);
    }

    /**
     * Synchronized so callers see the client most recently assigned by initializeClient, even when
     * a rebuild ran on another thread.
     */
    private synchronized DefaultHttpClient getClient() {
        return client;
    }

    /**
     * Uses getRemotePath(true) as the path and passes the file's remote id and shard key through
     * unchanged.
     */
    private void addCommonParameters(RemoteFile file, Map<String, Object> params) {
        addCommonParameters(file.getRemotePath(true), file.getRemoteId(), file.getShardKey(), params);
    }

    /**
     * Adds each value only when it is non-null. Example: path "/a/b.txt", id 42 and no shard key
     * give {path: "/a/b.txt", remote_id: "42"}.
     */
    private void addCommonParameters(String path, Long remoteId, String shardKey, Map<String, Object> params) {
        if (path != null) {
            params.put(PATH, path);
        }
        if (remoteId != null) {
            params.put(REMOTE_ID, Long.toString(remoteId));
        }
        if (shardKey != null) {
            params.put(SHARD_KEY, shardKey);
        }
    }
    
    /**
     * Copies only path, remote id and shard key from an already built parameter map, treating a
     * remote id of -1 as absent. putFile uses it to derive upload parameters from the
     * should_update_file map without carrying over its signature or other fields.
     */
    private void addCommonParameters(Map<String, Object> source, Map<String, Object> target) {
        if (source == null) {
            return;
        }
        String path = APIHelper.getValue(source, ServerAPI.PATH, null);
        if (path != null) {
            target.put(ServerAPI.PATH, path);
        }
        
        long remoteId = APIHelper.getLongValue(source, ServerAPI.REMOTE_ID, -1);
        if (remoteId != -1) {
            target.put(ServerAPI.REMOTE_ID, Long.toString(remoteId));
        }
        
        String shardKey = APIHelper.getValue(source, ServerAPI.SHARD_KEY, null);

        if (shardKey != null) {
            target.put(ServerAPI.SHARD_KEY, shardKey);
        }
    }

    public ProgressDispatcher getUploadProgress() {
        return uploadDispatcher;
    }

    public Map<RemoteFile, HttpRequestBase> getActiveMethods() {
        return activeMethods;
    }

    /**
     * Wrapper for ping which does not throw an exception.
     * 
     * @return boolean
     */
    public boolean pingNoThrow() {
        // ping throws ServerOfflineException for every kind of failure, so catching that one type
        // is enough to map any failure to false.
        boolean result = true;
        try {
            ping();
        } catch (ServerOfflineException e) {
            result = false;
        }
        return result;
    }

    /**
     * ping server and check if we are able to access it or not.
     *
     * @return long - the round trip time in milliseconds
     * @throws ServerOfflineException if the server did not answer with 200
     */
    public long ping() throws ServerOfflineException {
    	// Sends a GET to the ping function with no parameters and the 5 s timeout. The measured
    	// time includes connection setup. Any non-200 status, DNS failure or I/O error falls
    	// through to the throw below. The finally block releases the response on every path,
    	// including the successful return.
    	HttpResponse resp = null;
        try {
            long startTime = System.currentTimeMillis();
            resp = executeRequest(new HttpGet(), "ping", null, PING_TIMEOUT);
            long endTime = System.currentTimeMillis();

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return endTime - startTime;
            }
        } catch (UnknownHostException e) {
        } catch (IOException e) {
            log.info("Ping failure "+e);
        } finally {
            finishResponse(resp);
        }

        throw new ServerOfflineException(i18n.tr("Cannot connect to server."));
    }

    /**
     * Automatic mode lets NativeHelper set the system proxy for both schemes. Manual mode sets a
     * plain HTTP default proxy and, when a user name is set, credentials scoped to that proxy's
     * host and port. Any other setting adds no proxy. initializeClient calls this after each
     * rebuild so the fresh client gets the current choice.
     */
    public void configureProxy() {
        if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Automatic) {
            NativeHelper.setProxy(client, "http://" + AppSettings.getCurrentDomain(), 80);
            NativeHelper.setProxy(client, "https://" + AppSettings.getCurrentDomain(), 443);
        } else if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Manual) {
            HttpHost proxy = new HttpHost(NetworkSettings.getProxyHost(), NetworkSettings.getProxyPort(), "http");
            HttpParams params = client.getParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            client.setParams(params);

            if (!NetworkSettings.getUsername().equals("")) {
                CredentialsProvider credProvider = new BasicCredentialsProvider();

                credProvider.setCredentials(
                        new AuthScope(NetworkSettings.getProxyHost(), NetworkSettings.getProxyPort()),
                        new UsernamePasswordCredentials(NetworkSettings.getUsername(), NetworkSettings.getPassword()));
                client.setCredentialsProvider(credProvider);
            }
        }
    }

    /**
     * Whole-file convenience form that passes no chunk and no streamer.
     */
    public void getFile(RemoteFile file) throws IOException, RemoteServerException {
        getFile(file, null, null);
    }

    /**
     * Get a file from the server and write it to its local location.
     *
     * @param file
     * @throws IOException
     * @throws RemoteServerException
     * @param chunk
     * @param streamer
     */
    public void getFile(RemoteFile file, RemoteDataChunk chunk, StreamerThread streamer) throws IOException, RemoteServerException {
        // Rejects files above the account's maximum size before any request is made. The user is
        // shown a notice linking to the support page, and a QuotaException follows.
        log.info("Trying to fetch "+file);
        if (!Quota.allowFileSize(file.getLatestSize())) {
            //throw up message
            OpenWebPageCallback callbackFn = new OpenWebPageCallback();
            callbackFn.setLaunchUrl(URLHelper.getPageWithLogin("/support"));

            NotificationManager.notifyUser(i18n.tr("{0} is too large", file.getName()),
                    i18n.tr("Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.",
                            file.getName(),
                            UIHelper.readableBytes(Quota.getQuota().getMaxFileSize())),
                    callbackFn);

            throw new QuotaException(i18n.tr("Large files cannot be read from the server"));
        }

        // content_last_mod is passed as getServerLastModified returns it, without the /1000 the
        // upload paths apply.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("content_last_mod", file.getServerLastModified());
        HttpPost request = null;

        // Exactly one transfer path is chosen, because useChunked is the negation of useDiff.
        boolean useDiff = canDownloadDiff(file);
        boolean useChunked = !useDiff;

        File orgFile = null;
        File sigFile = null;
        File deltaFile = null;
        File tempFile = null;
        
        log.debug("streaming for file "+file+" with streamer "+streamer);
        if (file.getIsChunkComplete()) {
            log.warn("All the chunks were completely written. Fetching again because data is changed on the server");
            
            //Copy the latest local data through the streaming random access file
            //so the patch is applied to a private copy
            if (useDiff) {
                StreamingRandomAccessFile aFile = new StreamingRandomAccessFile(file, "r", true);
                orgFile = File.createTempFile("localUpdate", null);
                aFile.copy(orgFile);
                aFile.close();
            }
        } 
            
        FileLock tmpLock = new FileLock(file);
        
        HttpResponse resp = null;
        try {
            // The chunked path hands all the work, including locking and writing, to
            // getChunkedFile, and from there to getChunk.
            if (useChunked) {
                getChunkedFile(file, chunk, params, streamer);
            } else if (useDiff) {
                sigFile = File.createTempFile("updateSigFile", null);
                BDiff.generateSignature(orgFile, sigFile);
                deltaFile = File.createTempFile("deltaFile", null);
                tempFile = deltaFile;

                auth.addSignature(params);
                request = new HttpPost();
                int unsuccessDownloadCount = 3;              
                int code = 200;
                
                while (unsuccessDownloadCount-- > 0) {
                    MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 
                    mpe.addPart("sig_file", new FileBody(sigFile));
                    request.setEntity(mpe);
                    
                    resp = executeRequest(request, "download", params);
                    code = resp.getStatusLine().getStatusCode();
                    if (code >= 300 && code <= 307) { // got redirect
                        Header loc = resp.getFirstHeader("location");
                        finishResponse(resp);
                        if (loc != null) {
                            String locStr = loc.getValue();
                            request = new HttpPost(locStr);
                        }
                    } else if (code == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {                                       
                    	tmpLock.acquire();
                        try {
                            log.info("Deleting from server since we tried to download the file but the file was not on the server" + file.getName());
                            //delete from db and local should re-create it later if necessary
                            file.deleteLocalAndDb();                            
                            file.save();                           
                        } finally {
                        	tmpLock.release();
                        }
                        throw new FileNotAvailableException(i18n.tr("Server does not have versions for this file"));
                    } else if (code != 200) {
                        throw new RemoteServerException(i18n.tr(
                                "Cannot connect to {0} for download", GeneralConfig.getBrandName()));
                    } else  {
                        break;
                    }
                }

                if (code == 200) {
                    HttpEntity entity = resp.getEntity();             
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    int count; 
                    long totalCount = 0;
                    
                    
                    byte buffer[] = new byte[BUFFER_SIZE];
                    while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, count);
                        totalCount += count;
                        ThrottleManager.requestBandwidth(count, true);
                    }
                    
                    fos.flush();

                    //try to acquire the lock,
                    tmpLock.acquire();
        
                    file = file.reload(); //function checks if file has been deleted
                    if (file != null && !file.getIsLocalContentOrMetadataChanged()) {
                        StreamingRandomAccessFile aFile = new StreamingRandomAccessFile(file, "rw", true);
                        aFile.delete(); //make sure we can apply a patch
                        aFile.close();                     

                        // use bdiff to apply deltaFile onto orgFile and save to the result file
                        File resultFile = file.isWatchedChild() ? file.getTempFile() : file.getLocalFile();

                        BDiff.applyPatch(orgFile, deltaFile, resultFile);
                        
                        file.setLocalSize(resultFile.length());

                        file.finishServerDownload();
                        file.save();

                        NativeHelper.reportExternalChanges(file, Constants.ExternalFsAction.MODIFIED);
                        NativeHelper.refreshFile(file);
                        NativeHelper.removeIcon(file);
                    }

                } else {
                    throw new RemoteServerException(i18n.tr(
                            "There was an error getting the file from {0}.", GeneralConfig.getBrandName()));
                }
            }
        } catch (IOException e) {
            checkOffline();
            throw e;
        } finally {
            // Runs on every exit, so the response is released and every temporary file created
            // above is deleted even when the download fails or is cancelled.
            finishResponse(resp);
            
            tmpLock.release();            
            
            if (orgFile != null) {
                orgFile.delete();
            }
            if (deltaFile != null) {
            	deltaFile.delete();
            }
            if (sigFile != null) {
            	sigFile.delete();
            }
        }
    }

    /**
     * Downloads one byte range of a file into its local storage and keeps the database record
     * consistent afterwards. The finally block always reloads the file under a lock, finishes the
     * download state and reports the change to the OS shell. It then publishes the file to the
     * streamer and clears the active request.
     */
    protected void getChunk(RemoteFile file, long chunkSize, long virtualOffset, Map<String, Object> params, StreamerThread streamer) throws IOException {
        // Signs a copy so the signature does not land in the caller's map, which getChunkedFile
        // may reuse.
        Hashtable<String, Object> newParams = new Hashtable<String, Object>(params);
        
        auth.addSignature(newParams);

        HttpResponse response = null;

        // Progress for this range starts at its offset, so a resumed download reports the position
        // within the whole file.
        streamer.setStartSize(virtualOffset);
        StreamingRandomAccessFile raFile = new StreamingRandomAccessFile(file, "rw");
        // -1 marks an unknown length. The finally block acts only when the server reported exactly
        // 0, not when the request failed before the entity was read.
        long contentLength = -1; //initialize to something else

        try {
            // grab the chunk of interest
            HttpGet apiCall = new HttpGet();
            // The HTTP range end is inclusive. Example: offset 1048576 and size 524288 give
            // "bytes=1048576-1572863".
            apiCall.setHeader("Range", "bytes=" + virtualOffset + "-" + (virtualOffset + chunkSize - 1));
            
            long startTime = System.currentTimeMillis();
            
            // Registered before execute so the request is visible in activeMethods for the whole
            // transfer. The finally block removes it.
            activeMethods.put(file, apiCall);
            response = executeRequest(apiCall, "download", newParams);

            long stopTime = System.currentTimeMillis();
            log.debug("Time taken to get chunk: " + (stopTime-startTime)+"ms");
            
            int responseCode = response.getStatusLine().getStatusCode(); 
                      
            // Both a full 200 body and a 206 partial body are accepted. Either way the bytes are
            // written starting at virtualOffset.
            if (responseCode == 200 || responseCode == 206) {
            	
            } else {
                log.error("There was an error getting the chunk position " + virtualOffset + " size " + chunkSize + " for file " + file + " errorCode: " + responseCode);
                
                // The non-standard 604 status means the server holds no data for the file. The
                // local copy and database row are removed under the file lock, so a later sync can
                // create them again.
                if (responseCode == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {
                    FileLock lock = new FileLock(file);
                    lock.acquire();
                    try {
                        log.info("Deleting from server since we tried to download the file but the file was not on the server" + file.getName());
                        //delete from db and local should re-create it later if necessary
                        file.deleteLocalAndDb();                            
                        file.save();                           
                    } finally {
                        lock.release();                        
                    }                	
                    throw new FileNotAvailableException(i18n.tr("Server does not have versions for this file"));
                } else {
                    // Any other status is reported with its code so callers can tell server errors
                    // apart.
                    throw new RemoteServerException(i18n.tr("Error getting chunk"), responseCode);
                }
            }
            
            HttpEntity entity = response.getEntity();
            
            contentLength = entity.getContentLength();
            
            // A gzip-encoded body, which the compress parameter from getChunkedFile can lead to,
            // is decompressed here. The offsets and byte counts below therefore count uncompressed
            // bytes.
            Header header = response.getFirstHeader("Content-Encoding");
            InputStream in;
            if (header != null && header.getValue().equals("gzip")) {
                in = new GZIPInputStream(entity.getContent(), BUFFER_SIZE);
            } else {
                in = new BufferedInputStream(entity.getContent());
            }
            
            // keep on reading while we still have data from server
            int read = 0;
            long bytesCopied = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            
            // Watched children are written to their temp file instead of their real local file.
            raFile.setWriteToTemp(file.isWatchedChild());
            while (true) {
                // Since && binds tighter than ||, a transfer stops when its streamer is cancelled,
                // or when sync transfers are paused or finished and this streamer comes from sync.
                // Committing first keeps the bytes already written.
                if (streamer.isCanceled() || SyncManager.getInstance().isTransferPausedOrFinished() && streamer.getSource() == StreamerThread.Source.SYNC) {
                	raFile.commit();
                    throw new OperationCanceledException(i18n.tr("Another operation requested for this to stop"));
                }
                
                long startReadingTime = System.currentTimeMillis();
                read = in.read(buffer, 0, buffer.length);
                long endReadingTime = System.currentTimeMillis();
                
                if (read == -1) {
                    break;
                }

                // Writes at the absolute file position. The position advances by exactly the bytes
                // read, so partial reads still land contiguously.
                raFile.write(buffer, read, virtualOffset);
                
                virtualOffset += read;
                bytesCopied += read;

                if (contentLength > 0 && streamer != null) {
                	//check if we need to notify for a quick download. 
                	//We need to do this before we dispatch
                	if (streamer.needToNotify() && virtualOffset >= streamer.getPositionToNotify()) {
	                	//We need to commit before we notify
	                	raFile.commit();
	                	streamer.setCanNotify(true);
                	}

                	// Progress counts only this range's bytes against the entity length; the
                	// streamer's start size adds the offset.
                	streamer.dispatchProgress(bytesCopied, contentLength);
                }

                // Called after every buffer, so ThrottleManager can hold the loop back to the
                // configured download bandwidth.
                ThrottleManager.requestBandwidth(read, true);
            }

        } finally {
        	// Runs after success, cancellation and errors alike. It releases the connection and
        	// closes the file before the database update.
        	finishResponse(response);  
        	
        	if (raFile != null){
        		raFile.close();
        	}

        	// Unconditionally allows notification, so no reader waiting on a position is left
        	// blocked after a failed or short download.
        	streamer.setCanNotify(true);

            // Reloads under the file lock because the record may have been deleted or changed
            // while the range was downloading.
            FileLock lock = new FileLock(file);
            lock.acquire();
			try {					
                RemoteFile reloaded = file.reload();

                if (reloaded == null) {
                    log.error("File has been deleted");
                } else {
                    file = reloaded;
                }
    
                if (reloaded != null) {
                    // An empty body for a file with no local changes drops the stored deflated
                    // size and queues a SELF metadata request, so the record is refreshed from the
                    // server.
                    if (contentLength == 0) {
                    	log.warn("There was nothing returned from the server for: "+file);
                    	if (!file.getIsLocalChanged()) {
                    		file.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString());
                    		file.save();
                    		SyncManager.getInstance().addMetadataRequest(new MetadataRequest(file, MetadataRequest.Type.SELF));
                    	}
                    } 
                    
                    // finishServerDownload reports whether the record changed, and the record is
                    // saved only in that case.
                    if (reloaded.finishServerDownload()) {
                        reloaded.save();
                    }                   
                }
            } finally {
    			lock.release();     			
            }

			// Only cached files are reported to the OS shell as modified, and their overlay icon
			// is removed.
			if (file.isCached()) {
				NativeHelper.reportExternalChanges(file, Constants.ExternalFsAction.MODIFIED);
				NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
			}
			// set only once the file is fully updated, so listeners see the latest version
			streamer.setCurrentFile(file);
			// Removed last, so activeMethods lists the file until its local state has been
			// updated.
			activeMethods.remove(file);            
        }
    }

    /**
     * Works out the byte range for one download and hands it to getChunk. The start is the chunk's
     * virtual position, or 0 without a chunk. The length is capped by the start of the next stored
     * chunk or by the end of the server file. Adding compress changes the caller's map.
     */
    protected void getChunkedFile(RemoteFile file, RemoteDataChunk chunk, Map<String, Object> params, StreamerThread streamer) throws IOException {
        if (file.canCompress()) {
            params.put("compress", "true");
        }

        long virtualOffset = 0;
        if (chunk != null) {
            virtualOffset = chunk.getVirtualPosition();
        }
        
        // A start equal to the server size is allowed; only a start beyond it is rejected.
        if (virtualOffset > file.getServerSize()) {
        	throw new IllegalArgumentException("the position cannot be greater than server size");
        }
        
        //Get the next VPOS that we need to stop at
        //we should never be larger than this value
        long stop = file.getServerSize() - virtualOffset;
        
        // Looks up the next chunk record of this file after the start offset, whose start bounds
        // this download.
        Chunk nextChunk = Chunk.getNextChunk(file.getId(), virtualOffset);
        
        if (nextChunk != null) {
        	stop = nextChunk.getPositionStart() - virtualOffset;
        }
        //use the larger of the requested size and the streamer's chunk size,
        //but never read past the next chunk
        long chunkSize = chunk == null ? file.getServerSize() : chunk.getSize();
        // Example: server size 10 MB, offset 2 MB and the next chunk at 3 MB give stop = 1 MB. A
        // 256 KB request with a 512 KB streamer chunk size grows to 512 KB, which stays under the
        // cap. With no chunk, the whole server size is asked for and then capped.
        // Without a streamer (the one-argument getFile) the download chunk size is the least.
        long streamerChunkSize = streamer != null ? streamer.getChunkSize() : SpeedSettings.getDownloadChunkSize();
        if (chunkSize < streamerChunkSize) {
            chunkSize = streamerChunkSize;
        }
        
        if (chunkSize > stop) {
        	chunkSize = stop;
        }

        // The streamer learns the file before the download starts; getChunk sets it again once the
        // reloaded record is final.
        if (streamer != null) {
            streamer.setCurrentFile(file);
        }
        
        long startTime = System.currentTimeMillis();

        getChunk(file, chunkSize, virtualOffset, params, streamer);

        long stopTime = System.currentTimeMillis();

        //This denotes that we have just done one full chunk download and need to set that time.
        //The time would be for the above call
        if (chunkSize == SpeedSettings.getDownloadChunkSize()) {
            // Elapsed milliseconds divided by 1000 truncate to whole seconds. Example: 12400 ms is
            // recorded as 12.
            SpeedSettings.setLastFullChunkDownloadTime((stopTime - startTime) / 1000);
        }
    }  

    /**
     * Uploads several files in one update_multi request. Each file gets a JSON dataN part and,
     * when its content changed and is not empty, a fileN part holding a snapshot. Files whose
     * ancestors must be uploaded first are left out of the request. They come back as NOT_READY
     * entries in file_data so the caller can queue them again. Returns null when an upload is
     * stopped or when nothing was sent.
     */
    public Map<String, Object> updateMulti(List<RemoteFile> files) throws IOException {
    
        List<RemoteFile> uploadFiles = new ArrayList<RemoteFile>();
        // Files that prepareFileForUpdate rejects, meaning their digest already matches the
        // server's, are dropped from the batch entirely.
        for (RemoteFile filleee : files) {
            boolean metadataOnly = !prepareFileForUpdate(filleee);
            if (metadataOnly) {
                continue;
            } else {
                uploadFiles.add(filleee);
            }
        }
                
                
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> signedParams = new HashMap<String, Object>();

        MultipartEntity multipartEntity = new MultipartEntity();
        JSONWriter writer = new JSONWriter();
        List<File> files2Remove = new ArrayList<File>();
        // A longer 50 s read timeout, since one response covers the whole batch.
        int timeout = 50000;

        HttpPost post;
        
        HttpResponse response = null;
        List<RemoteFile> notReadyFiles = null;

        try {     
            File compressed = null;
            notReadyFiles = new ArrayList<RemoteFile>();
            for (int i = 0; i < uploadFiles.size(); i++) {
                RemoteFile file = uploadFiles.get(i);
                // 1-based part index that pairs fileN with dataN. Example: the third file in
                // uploadFiles uses file3 and data3.
                int j = i + 1;
                File tempFile = null;            
                Map localParams = getUpdateParams(file);

                // if a parent folder has upload before set, don't upload files until
                // touched.
                Map<String, Object> parentUploadState = new HashMap<String, Object>();
                // Starts one level above the file, so LEVEL counts parents: 1 is the direct
                // parent.
                getAncestorUploadState(file.getParentFile(), 1, parentUploadState);

                //an ancestor is not ready for upload yet
                if (APIHelper.getBooleanValue(parentUploadState, NOT_READY, false)) {
                    notReadyFiles.add(file);
                } else {
                    // The local id is sent as context so each file_data entry in the response can
                    // be matched to its file; NOT_READY entries below use the same key.
                    localParams.put("context", file.getId());
                    localParams.put("complete", true);
                    if (parentUploadState.containsKey(ServerAPI.LEVEL)) {
                        localParams.put(ServerAPI.LEVEL, APIHelper.getIntValue(parentUploadState, ServerAPI.LEVEL, 0));
                    }
                    
                    // Zero-size or metadata-only changes send only their JSON part; no file body
                    // is attached.
                    if (file.getLocalSize() > 0 && file.getIsLocalContentChanged()) {
                    	
                    	// Returning here still runs the finally block, which deletes the snapshots
                    	// already made and clears the active requests.
                    	if (SyncManager.getInstance().shouldStopOperation(file)) {
                    		return null;
                    	}
                    	
	                    try {
	                        tempFile = File.createTempFile("chunk", ".chk");
	                        StreamingRandomAccessFile tFile = new StreamingRandomAccessFile(file, "r", true);
	                        // Copies the file through the streaming view into a private temp file.
	                        // Writes made to the file while the request is running do not change
	                        // what is sent.
	                        FileUtility.copyStreamToFile(tFile, 0, file.getLocalSize(), tempFile);
	                        tFile.close();
	                        
	                        //If the files are going to be compressed, simply compress
	                        //them here
	                        if (file.canCompress()) {
	                            compressed = createCompressedFile(file, tempFile);
	                            // A null result means the operation was stopped during
	                            // compression, so the uncompressed snapshot is deleted and the
	                            // whole batch is abandoned.
	                            if (compressed == null) {
	                                tempFile.delete();
	                                return null;
	                            }
	                            //delete the original file and reset it to this so that
	                            //the cleanup code below works
	                            tempFile.delete();
	                            tempFile = compressed;
	                            localParams.put("compress", "true");
	                        }
	                        
	                    } catch (IOException e) {
	                        if (tempFile != null) {
	                            tempFile.delete();
	                        }
	                        throw e;
	                    }
            	        // Recorded so the finally block deletes the snapshot once the request is
            	        // done.
            	        files2Remove.add(tempFile);
                
	                    RemoteFileBody reqBody = new RemoteFileBody(uploadDispatcher, file,
	                            tempFile);
	                    reqBody.setVerboseDispatch(true);
	                    // Progress is measured against the uncompressed local size even when the
	                    // part body is compressed.
	                    reqBody.setTotalSize(file.getLocalSize());
	                    multipartEntity.addPart("file"+j, reqBody);
                    }

                    // The same JSON goes into signedParams and into the multipart. The signature
                    // then covers the exact data parts the server receives.
                    String postString = writer.write(localParams);
                    signedParams.put("data" + j, postString);
                    multipartEntity.addPart("data" + j, new StringBody(postString));
                }
            }

            // Held-back files are removed only after the loop, so the part numbering above follows
            // their positions in uploadFiles.
            for (RemoteFile notReady : notReadyFiles) {
                uploadFiles.remove(notReady);
            }

            params.put("num_files", uploadFiles.size());
            signedParams.put("num_files", uploadFiles.size());
            // Signs num_files and the data parts, then copies only the signature into the URI
            // parameters. The data parts themselves travel in the multipart body.
            auth.addSignature(signedParams);
            APIHelper.copySignature(signedParams, params);
            URL url = auth.getAPIURL("update_multi");
            post = new HttpPost(APIHelper.createURI(url, params));
            post.setEntity(multipartEntity);
            // Every file in the batch is mapped to the same POST. Files not yet on the server get
            // remote id -3, saved before the request is sent.
            for (RemoteFile file : uploadFiles) {
            	if (SyncManager.getInstance().shouldStopOperation(file)) {
            		return null;
            	}
                activeMethods.put(file, post);
                if (!file.isOnServer()) {
                    file.setRemoteId(-3);
                    file.save();
                }
            }
            
            Map<String, Object> ret = null; 
            if (uploadFiles.size() > 0) {
                // No function name is passed, so executeRequest keeps the URI already built here
                // and does not rewrite it.
                response = executeRequest(post, null, null, timeout);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode != 200) {
                    throw new RemoteServerException("Server didn't accept upload", responseCode);
                }
                ret = APIHelper.getResponseMap(response.getEntity().getContent());
            } else if (notReadyFiles.size() > 0) {
                //tell the caller about the not ready files 
                //re-queue them for handling
                ret = new HashMap<String, Object>();
                ret.put("file_data", new ArrayList<Map<String,Object>>());
            }

            if (ret != null) {
            	// Adds one entry per held-back file with its context id and NOT_READY set, so the
            	// caller can queue it again.
            	List<Map<String,Object>> fileDataMap = (List<Map<String,Object>>)ret.get("file_data");
            	if (fileDataMap != null) {
            		for (RemoteFile notReady : notReadyFiles) {
                    	Map<String, Object> notReadyFile = new HashMap<String, Object>(); 
                    	notReadyFile.put("context", notReady.getId());
                    	notReadyFile.put(NOT_READY, true);
                    	fileDataMap.add(notReadyFile);
                    }
            	}
            }
            return ret;

        } finally {
        	// Runs on every exit: releases the connection, ends upload progress, clears the
        	// batch's active entries and deletes every snapshot.
        	finishResponse(response);
            uploadDispatcher.dispatchComplete();
            for (RemoteFile file : uploadFiles) {
                activeMethods.remove(file);
            }
            for (File fileToRemove : files2Remove) {
                fileToRemove.delete();
            }
        }
    }
    
    /**
     * Perform some manipulation on the file to determine the updated state.
     * Decide if it should be uploaded or if just meta data needs to be synced.
     * 
     * @param file - the file to prepare
     * @return boolean - true if the file is ready for upload, false otherwise
     */
    protected boolean prepareFileForUpdate(RemoteFile file) {
        // A local change with no server change, complete chunks and a digest that is missing or
        // differs from the server's is promoted to a content change.
        if ((file.getIsLocalChanged()) && !file.getIsServerChanged()
                && file.getIsChunkComplete() && (file.getLocalDigest() == null || !file.getLocalDigest().equals(file.getServerDigest()))) {
            file.setIsLocalContentChanged(true);
        }

        // Metadata-only means either the metadata changed without the content, or the content
        // changed to an empty file. Example: a rename with no edit is metadata-only.
        boolean metadataOnly = ((file.getIsLocalChanged()) && !file.getIsLocalContentChanged())
            || (file.getIsLocalContentChanged() && (file.getLocalSize() == 0));

        // Computes a digest only when the file is empty or its content changed, and no digest is
        // stored yet.
        if ((file.getLatestSize() == 0 || file.getIsLocalContentChanged()) && (file.getLocalDigest() == null || file.getLocalDigest().length() == 0)) {
            file.computeDigest();
        }

        // Skips the upload only when the digests match, the change is not metadata-only, the file
        // is not deleted and it already exists on the server. Example: an edit that was later
        // reverted gives the same digest, so nothing is sent.
        if ((file.getLocalDigest().equals(file.getServerDigest())) && !metadataOnly && !file.getIsDeleted() && file.isOnServer()) {
            log.info("Tried to upload "+file+" but the digests match. So no need");
            return false;
        } else {
            // Only logs diagnostics; the method still returns true for this case.
            if ((!file.isOnServer()) && (file.getServerDigest() != null) && (file.getServerDigest().equals(""))) {
                log.info(file + "with path: " + file.getRemotePath() + " is not on the server. However it has a serverDigest & size");
                log.info("server size is " + file.getServerSize());
                log.info("Server digest is " + file.getServerDigest());
                log.info("server id is " + file.getRemoteId());
            }
        }
        return true;
    }
    
    /** 
     * this is the parameters we use to do all update calls to the server
     * @param file
     * @return
     */
    protected Map<String, Object> getUpdateParams(RemoteFile file) {
        // Same metadata-only rule as prepareFileForUpdate, repeated here because this method reads
        // only the file's state.
        boolean metadataOnly = ((file.getIsLocalChanged()) && !file.getIsLocalContentChanged())
        	|| (file.getIsLocalContentChanged() && (file.getLocalSize() == 0));
        	Map<String, Object> params = new HashMap<String, Object>();
        	addCommonParameters(file, params);
        	
        	params.put("size", file.getLatestSize()); 

        	String digest = file.getLocalDigest();
        	params.put("digest", digest);
        	// All times are sent as whole seconds: the millisecond values are divided by 1000.
        	params.put("content_last_mod", file.getServerLastModified()/1000);
        	params.put("metadata_only", String.valueOf(metadataOnly));
        	
        	//put in the creation time and last modified time in seconds since epoch
        	params.put("creation_time", file.getCreationTime()/1000);        
        	params.put("last_modified", file.getLocalLastModified()/1000);
        	
        	// Extended attributes are sent as a YAML document in one string parameter.
        	Map extendedAttributes = file.getExtendedAttributes(true); //retrieve with only shallow attributes
        	
        	if (extendedAttributes != null) {
        		params.put("ext_attrs", new Yaml().dump(extendedAttributes));
        	}
        	
        	if (file.getLocalLastModified() - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
        		params.put("source_parent", "true");
        	}
        	
        	return params;
    }            

    /**
     * Put a local file onto the server.
     * If the file already exists on the server, acts as an update operation
     *
     * @param file 
     * @throws RemoteServerException
     * @throws IOException
     */
    public Map<String, Object> putFile(RemoteFile file) throws RemoteServerException, IOException {

        
        // Returns an empty map, not null, so the caller treats a matching digest as success rather
        // than as a cancellation.
        if (!prepareFileForUpdate(file)) {
            return new HashMap<String, Object>();
        }        
        
        // Resets the shared dispatcher to this file at 0 bytes before any request, so progress
        // from an earlier upload does not carry over.
        uploadDispatcher.setCurrentFile(file);
        uploadDispatcher.setStartSize(0);
        uploadDispatcher.dispatchProgress(0, file.getLocalSize());
        
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        
        // if a parent folder has upload before set, don't upload files until
        // touched.
        Map<String, Object> parentUploadState = new HashMap<String, Object>();
        getAncestorUploadState(file.getParentFile(), 1, parentUploadState);
        
        // When an ancestor must be uploaded first, no request is made and the caller gets a map
        // with only NOT_READY set.
        if (APIHelper.getBooleanValue(parentUploadState, NOT_READY, false)) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put(NOT_READY, true);
            return result; 
        }
        
        params.put("content_last_mod", file.getServerLastModified()/1000);            
        String digest = file.getLocalDigest();
        params.put("digest", digest);
        
        boolean metadataOnly = ((file.getIsLocalChanged()) && !file.getIsLocalContentChanged())
        	|| (file.getIsLocalContentChanged() && (file.getLocalSize() == 0));
            
        params.put("metadataOnly", String.valueOf(metadataOnly));

        params.put("size", file.getLatestSize());
        
        if (parentUploadState.containsKey(ServerAPI.LEVEL)) {
            params.put(ServerAPI.LEVEL, APIHelper.getIntValue(parentUploadState, ServerAPI.LEVEL, 0));
        }
        
    	Map extendedAttributes = file.getExtendedAttributes(true); //retrieve with only shallow attributes
    	
    	if (extendedAttributes != null) {
    		params.put("ext_attrs", new Yaml().dump(extendedAttributes));
    	}
        
        // This signature covers only the should_update_file parameters. The upload phase builds
        // new parameters, and uploadChunk signs those separately.
        auth.addSignature(params);

        long offset = 0;
        
        boolean complete = true;
        
        // Checked before any network call, so a stopped sync sends nothing.
        if (SyncManager.getInstance().shouldStopOperation(file)) {
        	return null;
        }
       
        HttpResponse response = null;
        
        File filecopy = null;
        File patchFile = null;
        File deltaFile = null;
        File tmpFileToUplaod = null;
        boolean useBdiff = false;
        List<Map<String, Object>> ancestors = null;
        int level = -1;
        
        try {
            // A POST without an entity, so setURLAndParams sends the signed parameters as the form
            // body.
            HttpPost reqPost = new HttpPost();
            int responseCode = -1;
            try {
                response = executeRequest(reqPost, "should_update_file", params);
            	responseCode = response.getStatusLine().getStatusCode();
            } finally {
                // Runs even if the request throws, so a file new to the server gets remote id -3
                // saved whatever the outcome.
                if (!file.isOnServer()) {
                    file.setRemoteId(-3);
                    file.save();
                }
            }

            //if we wanted a metadata only edit there is no file data to send
            if (metadataOnly) {
                // For metadata-only changes the should_update_file response is itself the result,
                // and no file data follows.
                if (responseCode == 200) {
                    BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());                	
                    return APIHelper.getResponseMap(bis);
                } else {
                    throw new RemoteServerException(i18n.tr(
                            "Error saving your file metadata to {0}.", GeneralConfig.getBrandName()));
                }                    
            }

            //if 200 generate bdiff
            //if 409 or 423 resolve the conflict
            //if 507 the quota is exceeded
            if (responseCode == 200) {
                
                // A 200 body is the signature of the server's copy. The client saves it, snapshots
                // the local file and builds a BDiff delta, which is then sent in one request with
                // diff=1.
                useBdiff = true;
                complete = false;
                
                patchFile = File.createTempFile("bdiffsig", null);

                InputStream is = response.getEntity().getContent();
                if (is == null) {
                    throw new IOException("No stream available to read");
                }
                
                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(patchFile));
                int count;
                try
                {
                    byte buffer[] = new byte[BUFFER_SIZE];
                    // Checks for a stop after each buffer. Returning null here still runs the
                    // outer finally block, which deletes the partial signature file.
                    while ((count = bis.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        bos.write(buffer, 0, count);
                        
                        //The file was cancelled by the user or by the server
                        if (SyncManager.getInstance().shouldStopOperation(file)) {
                        	return null;
                        }

                    }
                } finally {
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    
                    if (bis != null) {
                        bis.close();
                    }
                }

                deltaFile = File.createTempFile("bdiffdelta", null);                
                filecopy = File.createTempFile("filecopy", null);                

                if (SyncManager.getInstance().shouldStopOperation(file)) {
                	return null;
                }
                
                log.debug("Since we weren't cancelled, we should try to apply bdiff");
                
                StreamingRandomAccessFile tFile = new StreamingRandomAccessFile(file, "r", true);
                // Computes the delta from a snapshot, so the patch matches bytes that do not
                // change during generation.
                tFile.copy(filecopy); //copy the file we know is not being written to
                tFile.close();
                
                BDiff.generateDelta(filecopy, patchFile, deltaFile);
                tmpFileToUplaod = deltaFile;

            } else if (responseCode == 507) {                
                throw new QuotaException("Insufficient quota");                
            } else if (responseCode == AdditionalHttpStatus.SUCCESS_FILE_NOT_ON_SERVER.getValue()) {
                //upload the whole local file, starting at the offset the server reports
                tmpFileToUplaod = file.getLocalFile();
                
                Map<String, Object> attributes = APIHelper.getResponseMap(response.getEntity().getContent());
                if (attributes != null) {
	                if (attributes.containsKey("offset")) {   
	                    offset = APIHelper.getLongValue(attributes, "offset", 0);
	                }
	                if (attributes.containsKey("ancestors")) {
	                    ancestors = (List) attributes.get("ancestors");
	                }
	                if (attributes.containsKey(ServerAPI.LEVEL)) {
	                    level = APIHelper.getIntValue(attributes, ServerAPI.LEVEL, -1);
	                }
                }
            } else if (responseCode == 409 || responseCode == 423) {
                //the file also changed on the server, let the user decide how to resolve the conflict
                if (SyncManager.getInstance().shouldStopOperation(file)) {
                	return null;
                }
                final Map<String, Object> info = getInfo(file, 0);
                final ConflictResolutionDialog.ConflictResolutionOption[] result = new ConflictResolutionDialog.ConflictResolutionOption[1];
                final String newPath = renameConflictedFile(file);
                ZumoUI.syncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (ZumoUI.getInstance().getDisplay().isDisposed()) {
                            return;
                        }
                        ConflictResolutionDialog dialog = new ConflictResolutionDialog(ZumoUI.getInstance());
                        dialog.setFile(file);
                        dialog.setLastContributor(APIHelper.getValue(info, "last_contributor", null));
                        dialog.setServerLastModified(APIHelper.getLongValue(info, "content_last_mod", 0) * 1000);
                        dialog.setLastContributorIsMe(APIHelper.getBooleanValue(info, "last_contributor_is_me", false));
                        dialog.setMachineName(APIHelper.getValue(info, "machine_name", null));
                        String[] pathParts = newPath.split("/");
                        dialog.setFileRename(pathParts[pathParts.length - 1]);
                        result[0] = dialog.open();
                    }
                });
                if (result[0] == null) {
                    uploadDispatcher.dispatchComplete();
                    return null;
                }
                switch (result[0]) {
                    // Clears the stored server timestamp and starts putFile again. The new call
                    // does its own should_update_file exchange.
                    case OVERWRITE: {
                        file.setServerLastModified(0);
                        file.save();
                        return putFile(file);
                    }
                    // Copies the local content to the physical path of the conflict name. The file
                    // is then marked server-changed with no local changes, so the server version
                    // is fetched over the original path.
                    case RENAME: {
                        File localFile = new File(file.getPhysicalPath());
                        File renamedFile = new File(RemoteFile.getByPath(newPath, true).getPhysicalPath());
                        if (localFile.exists()) {
                            FileUtility.copy(localFile, renamedFile);
                        }
                        file.setIsLocalChanged(false);
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();
                        return null;
                    }
                    // Discards the local edit by marking the file as changed only on the server;
                    // the next sync downloads the server copy.
                    case DISCARD: {
                        file.setIsLocalChanged(false);
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();
                        return null;
                    }
                    default: {
                        file.setIsLocalChanged(false);
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();
                        return null;
                    }
                }
            } else if (responseCode == 304) {
                if (file.isOnServer() && (file.getServerSize() != 0)) {                    
                    return new HashMap<String, Object>();
                } else {
                	if (SyncManager.getInstance().shouldStopOperation(file)) {
                		return null;
                	}
                    return getInfo(file,0);
                }                
            } else if (responseCode == 403) {  
                // no permission to save into the parent folder
                String message = i18n.tr("You do not have permission to save {0} in {1}", file.getName(), file.getParentFile().getName());
                NotificationManager.notifyUser(i18n.tr("Could not save file"), message);
                return new HashMap<String, Object>();            
            } else {
                throw new RemoteServerException(i18n.tr("Error preparing the file for update"));
            }
        }  catch (IOException e) {
            uploadDispatcher.dispatchComplete();
            throw e;
        } finally {
        	//mark the response done
        	finishResponse(response);
        	
            if (patchFile != null) {
            	patchFile.delete();
            }              
             
            if (filecopy != null) {
                filecopy.delete();
            }
        }

        //We got all the information from the should_update call.
        //Now we can upload the data
        Map<String, Object> localParams = params;
        
        // Upload parameters start from only the path, id and shard key of the should_update_file
        // map, leaving its signature behind. The level, digest, times and source_parent flag are
        // then added.
        Map<String, Object> uploadParams = new Hashtable<String, Object>();
        addCommonParameters(localParams, uploadParams);

        if (parentUploadState.containsKey(ServerAPI.LEVEL)) {
            uploadParams.put(ServerAPI.LEVEL, APIHelper.getIntValue(parentUploadState, ServerAPI.LEVEL, 0));
        }   
        
        uploadParams.put("digest", file.getLocalDigest());
        uploadParams.put("creation_time", file.getCreationTime()/1000);
        uploadParams.put("last_modified", file.getLocalLastModified()/1000);
        
        if (file.getLocalLastModified() - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
            uploadParams.put("source_parent", "true");
        }
        
    	boolean chunked = true;

    	// A delta is always sent as one request, never split into chunks.
    	if (useBdiff) {
    		uploadParams.put("diff", "1");
    		chunked = false;
    	}
        try {
        	Map<String, Object> fileData = null;
            if (chunked) {            	
                // Bytes still to send, measured from the server-reported offset. Example: a 5 MB
                // file, offset 2 MB and 1 MB chunks give chunks starting at 2, 3 and 4 MB, and
                // only the last is flagged complete.
                long removeLeft = tmpFileToUplaod.length() - offset;
                if (file.canCompress()) {
                    uploadParams.put("compress", "true");
                }
                do {
                    long uploadChunkSize = SpeedSettings.getUploadChunkSize();
                    long chunkSize = uploadChunkSize;
                    boolean complete1 = false;
                    // The remainder fits in one chunk, so this pass sends it and marks it as the
                    // last one.
                    if (chunkSize >= removeLeft) {
                        chunkSize = removeLeft;
                        complete1 = true;
                    }

                    File tmpFile = null;
                    File compressed = null;
                    try {
                    	tmpFile = File.createTempFile("chunk", ".chk");
	                	
                        StreamingRandomAccessFile tFile = new StreamingRandomAccessFile(file, "r", true);
	                    // Each chunk is read through the streaming view at the current offset, not
	                    // from tmpFileToUplaod, so a file that is still streaming is read
	                    // correctly.
	                    FileUtility.copyStreamToFile(tFile, offset, chunkSize, tmpFile);
	                    tFile.close();
	                    
	                    //If the files are going to be compressed, simply compress
	                    //them here
	                    File fileToUpload = tmpFile;
	                    if (file.canCompress()) {	                    	
	                        compressed = createCompressedFile(file, fileToUpload);
	                        if (compressed == null) {
	                            // A stop during compression returns null. The inner finally
	                            // deletes the chunk files and the outer finally ends progress.
	                            return null;
	                        }
	                        fileToUpload = compressed;
	                    }
	                    
                        long startTime = System.currentTimeMillis();

	                    // complete is false so the body comes from the chunk file. The offset
	                    // counts uncompressed bytes, while the length is the compressed size when
	                    // compression is used.
	                    fileData = uploadChunk(file, uploadParams, fileToUpload, false, offset, fileToUpload.length(), complete1); 
	                    
	                    long endTime = System.currentTimeMillis();

	                    //Only a full chunk upload tells us whether we have a slow connection
	                    if (chunkSize == uploadChunkSize) {
	                    	SpeedSettings.setLastFullChunkUploadTime((endTime - startTime) / 1000);
	                    }

	                    offset += chunkSize;
	                    removeLeft -= chunkSize;
                    } finally {
                    	if (tmpFile != null) {
                    		tmpFile.delete();
                    	}

                    	if (compressed != null) {
                    		compressed.delete();
                    	}
                    }

                } while (removeLeft > 0);
            } else {
            	// complete was set to false when the delta was built, so the body is read from the
            	// delta file, from offset 0, as the last and only part.
            	fileData = uploadChunk(file, uploadParams, tmpFileToUplaod, complete, 0, tmpFileToUplaod.length(), true);
            }
            
            // The server's final response is enriched with the ancestors and level reported by
            // should_update_file.
            if (fileData != null && ancestors != null && !ancestors.isEmpty()) {
                fileData.put("ancestors", ancestors);
            }
            
            if (fileData != null && level > 0) {
                fileData.put(ServerAPI.LEVEL, level);
            }
            
            return fileData;
            
        } catch (RemoteServerException e) {            
            throw e;        
        } catch(IOException e) {
            checkOffline(); 
            log.error("IOException in putFile", e);
            throw new RemoteServerException("Error uploading file: "+file);
        } catch(Exception e) {
            log.error("Error while generating diff", e);
            throw new RemoteServerException("Unknown exception");
        } finally {
            uploadDispatcher.dispatchComplete();
        	if (deltaFile != null) {
        		deltaFile.delete();
        	}
        }
    }
    
    /**
     * Writes a gzip copy of the whole input to a new temp file, which the caller must delete.
     * Returns null after deleting the partial output if the operation is stopped between buffers.
     */
    protected File createCompressedFile(RemoteFile file, File fileToUpload) throws IOException {
        File compressed = File.createTempFile("compressed", ".gz");
        byte[] fileData = new byte[BUFFER_SIZE];
        GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(compressed), fileData.length);
        RandomAccessFile raf = null;
        
        try {
            raf = new RandomAccessFile(fileToUpload, "r");
            
            // copy all data from origFile into newFile, zipping the data as we go
            int totalBytes = 0;
            long position = 0;
            int length = fileData.length;
            long remaining = fileToUpload.length();
            
            while (remaining > 0) {                
                // The last read is cut to what remains. Example: 25000 bytes with a 10240-byte
                // buffer read 10240, 10240 and then 4520.
                if (fileData.length > remaining) {
                    length = (int) remaining;
                }
                
                int tmpBytes = raf.read(fileData, 0, length);
                
                // A read returning 0 or -1 ends the copy early, and what was compressed so far is
                // kept.
                if (tmpBytes <= 0) {
                    break;
                } else {
                    totalBytes += tmpBytes;
                }
                gos.write(fileData, 0, tmpBytes);
                remaining -= tmpBytes;                
                
                // The file was cancelled by the user or by the server
                if (SyncManager.getInstance().shouldStopOperation(file)) {
                    gos.close();
                    compressed.delete();
                    return null;
                }                
            }            
        } finally {
            
            if (raf != null) {
                raf.close();
            }
            
            if (gos != null) {
                gos.close();
            }
        }
        
        return compressed;
    }

    protected Map<String, Object> uploadChunk(RemoteFile file, Map<String, Object> params, File chunkFile, boolean complete, long offset, long length, boolean lastOne) throws IOException {
        // Progress for this part starts at its offset within the file and is reported against the
        // full local size.
        uploadDispatcher.setStartSize(offset);
        uploadDispatcher.dispatchProgress(0, file.getLocalSize());
        
        // Works on a copy, so offset, complete and signature from one chunk never leak into the
        // shared map that putFile reuses for the next chunk.
        Map<String, Object> localParams = new Hashtable<String, Object>(params);    

        
        // Only the last part carries complete=true; its response body holds the file record that
        // is returned.
        if (lastOne) {
            localParams.put("complete", "true");
        }        

        localParams.put("offset", Long.toString(offset));
        
        // Signs after offset and complete are set, so both are covered by the signature.
        auth.addSignature(localParams);
        
        HttpPost request = new HttpPost();
        
        // when complete is set the body is read from the file itself instead of chunkFile
        RemoteFileBody reqBody = complete ? new RemoteFileBody(uploadDispatcher, file, 0, length) : 
                            new RemoteFileBody(uploadDispatcher, file, chunkFile, 0, length);
        // A delta reports progress against the delta's own size; any other upload reports against
        // the file's latest size.
        reqBody.setTotalSize(localParams.containsKey("diff") ? chunkFile.length() : file.getLatestSize());
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 
        multipartEntity.addPart("file", reqBody);
        
        request.setEntity(multipartEntity);
        
        
        HttpResponse response = null;
        
        int timeout = 500;
        
        try {
            // Registered before the stop check. An early return still passes through the finally
            // block, which removes it.
            activeMethods.put(file, request);
        	if (SyncManager.getInstance().shouldStopOperation(file)) {
            	return null;
            }

            // The multipart entity is already set, so setURLAndParams puts the signed parameters
            // in the URI query.
            response = executeRequest(request, "update_file", localParams);
            
            int resp = response.getStatusLine().getStatusCode();
            if (resp != HttpStatus.SC_OK) {
                log.error("There was an error saving your file back to ZumoDrive: " + file + ", errorCode: " + resp);
                log.error("URL used: " + request.getURI());
                throw new RemoteServerException("Error saving file", resp);
            }
            
            // Parts before the last return null, so putFile's result is always taken from the
            // final part.
            if (lastOne) {
                BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
                return APIHelper.getResponseMap(bis);
            } else {
                return null;
            }
        } finally {
        	finishResponse(response);
            activeMethods.remove(file);
        }
    }
    
    
    
    /**
     * Deletes a file on the server.
     */
    public boolean delete(RemoteFile file) throws RemoteServerException {
        boolean returnValue = false;
        HttpResponse response = null;
        
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            
            // The remote id is passed as null, so the server finds the file by path and shard key
            // alone.
            addCommonParameters((String)file.getRemotePath(), null, (String)file.getShardKey(), params);
            
            // ua_time is added only when the extended attribute exists; -1 marks it as absent.
            long uaTime = APIHelper.getLongValueOf(file.getExtendedAttribute(RemoteFile.ExtAttrKeys.UA_TIME.toString()), -1);

            if (uaTime != -1) {
                params.put("ua_time", uaTime);
            }
            
            auth.addSignature(params);
            
            HttpRequestBase post = new HttpPost();
            activeMethods.put(file, post);
            if (SyncManager.getInstance().shouldStopOperation(file)) {
            	return returnValue;
            }
            response = executeRequest(post, "delete", params);
            
            if (response.getStatusLine().getStatusCode() == 200) {
            
                returnValue = true;
            }
        } catch (IOException e) {
            checkOffline();
            log.error("Error deleting file on remote server",e);
            throw new RemoteServerException(e.getMessage());
        } finally {
        	finishResponse(response);
        	activeMethods.remove(file);
        }

        return returnValue;
    }

    
    


    /**
     * Sends mtime as whole seconds from the millisecond lastMod. A 304 returns null for "unchanged
     * since then" and a 200 returns the parsed map. callAPI sits outside the try, so its own
     * failures propagate directly.
     */
    public Map<String, Object> getInfo(RemoteFile file, long lastMod) throws RemoteServerException {
        Map<String, Object> map = new HashMap<String, Object>();
        addCommonParameters(file, map);
        map.put("mtime", Long.toString(lastMod / 1000));
        RemoteServerException failException = new RemoteServerException("Cannot get file info");
        HttpResponse response = callAPI("info", map);

        try {
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (code == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(response.getEntity().getContent());
            } else {
                throw failException;
            }

        } catch (IOException e) {
            throw failException;
        } finally {
            finishResponse(response);
        }
    }

    /**
     * Same status handling as getInfo, but for the list function. A failure of callAPI itself is
     * thrown from inside the try and passes through unchanged.
     */
    public Map<String, Object> list(RemoteFile file, long lastMod) throws RemoteServerException {
        Map<String, Object> map = new HashMap<String, Object>();
        addCommonParameters(file, map);        
        map.put("mtime", Long.toString(lastMod / 1000));
        HttpResponse response = null;
        try {
			
        	response = callAPI("list", map);
        	
        	int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (code == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(response.getEntity().getContent());
            } else {
                throw new RemoteServerException("Cannot get file info");
            }

        } catch (IOException e) {
            throw new RemoteServerException("Cannot get file info");
        } finally {
            finishResponse(response);
        }
    }

    /**
     * get_server_info is the one function whose I/O failures callAPI does not follow with an
     * offline check.
     */
    public Map<String, Object> getServerInfo() throws RemoteServerException {
        return getAPIResponse("get_server_info", null);
    }

    /**
     * Pages through changes. mtime is passed as given, without the division by 1000 that getInfo
     * applies. Uses a 60 s timeout. A 304 returns null; a 403 raises InvalidTokenException so the
     * caller can tell a rejected token from a general failure.
     */
    public Map<String, Object> getChanged(long lastMod, long startId, String lastSharesPaging, int pageSize) throws RemoteServerException {
        Map<String, Object> map = new Hashtable<String, Object>();
        map.put("mtime", lastMod);
        map.put("start_id", startId);
        map.put("page_size", pageSize);
        if (lastSharesPaging != null) {
            map.put("share_paging", lastSharesPaging);
        }
        RemoteServerException failException = new RemoteServerException("Cannot get file changes");
        HttpResponse response = callAPI("get_changed", map, true, 60000);

        try {
            int code = response.getStatusLine().getStatusCode();
            log.info("get_changed status=" + code);
            if (code == 200) {
                return APIHelper.getResponseMap(response.getEntity().getContent());
            } else if (code == 304) {
                return null;
            } else if (code == 403) {
                throw new InvalidTokenException("Client not authorized");
            } else {
                throw failException;
            }
        } catch (IOException e) {
            log.error("error while getting file changes", e);
            throw failException;
        } finally {
            finishResponse(response);
        }
    }

    public Map<String, Object> getQuota() throws RemoteServerException {
        return getAPIResponse("get_quota", null);
    }

    public Map<String, Object> getSettings() throws RemoteServerException {
        return getAPIResponse("get_settings", null);
    }

    public Map<String, Object> getPlans() throws RemoteServerException {
        return getAPIResponse("get_plans", null);
    }

    /**
     * The response map is discarded; only a non-200 status is reported, as a thrown exception.
     */
    public void sendNotificationAndComment(RemoteFile file, String subject, String message, String emails) throws RemoteServerException {

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("subject", subject);
        params.put("message", message);
        params.put("emails", emails);

        getAPIResponse("send_notification_and_comment", params);
    }


    
    /**
     * Creates or updates a folder record. Unlike the file paths, source_parent here compares
     * against the parent's last local modification, with a 60 s window. Example: 45000 ms after
     * the parent changed is under 60000, so the flag is set. Returns null when stopped and an
     * empty map on 403.
     */
    public Map<String, Object> putFolder(RemoteFile file) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        
        params.put("creation_time", file.getCreationTime()/1000);        
        params.put("last_modified", file.getLocalLastModified()/1000);
    	
    	Map extendedAttributes = file.getExtendedAttributes(true); //retrieve with only shallow attributes
    	
    	if (extendedAttributes != null) {
    		params.put("ext_attrs", new Yaml().dump(extendedAttributes));
    	}
    	
        if (file.getLocalLastModified() - file.getParentFile().getLocalLastModified() < 60*1000) {
            params.put("source_parent", "true");
        }
        
        int responsecode = HttpStatus.SC_OK;
        
        HttpResponse response = null;

        if (SyncManager.getInstance().shouldStopOperation(file)) {
        	return null;
        }
        
        try {

            response = callAPI("update_folder", params);
            responsecode = response.getStatusLine().getStatusCode();           
            if (responsecode == HttpStatus.SC_OK) {                
                return APIHelper.getResponseMap(response.getEntity().getContent());
            } else if (responsecode == NO_PERMS_OTHER) {
                return new HashMap<String, Object>();
            } else {
                throw new RemoteServerException("Server returned failure for: putFile, status:" + responsecode);
            }
        } catch (IOException e) {
            throw new RemoteServerException("Could not get entity " + e.getMessage());
            
        } finally {
        	finishResponse(response);
        }        
    }
    
    public boolean exists(String path, Long remoteId, String shardKey) throws RemoteServerException {
    	Hashtable<String, Object> params = new Hashtable<String, Object>();
    	addCommonParameters(path, remoteId, shardKey, params);
        Map<String, Object> rm = getAPIResponse("exists", params);
        // Reads the server's "exists" flag as a Boolean and unboxes it.
        boolean exists = (Boolean) rm.get("exists");
        return exists;
    }
    
    /**
     * Builds a free conflict name next to the file. Example: "/docs/report.txt" becomes
     * "/docs/report({user} local changes).txt". If that exists, numbered forms from 2 upward are
     * tried until the server reports one free. A name without a dot gets the suffix at the end.
     */
    protected String renameConflictedFile(RemoteFile file) throws RemoteServerException {

        String remotePath = (String) file.getRemotePath(true);
        String parentPath = "";
        if (remotePath.lastIndexOf('/') != -1) {
            parentPath = remotePath.substring(0, remotePath.lastIndexOf('/'));
        }

        // Makes sure the parent path ends in a slash. A root-level path like "/a.txt" yields ""
        // here, which becomes "/".
        if (parentPath.length() == 0 || parentPath.charAt(parentPath.length() - 1) != '/') {
            parentPath += '/';
        }

        String dirName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        int dotPos = dirName.lastIndexOf('.');
        String conflictedPostfix = i18n.tr("({0} local changes)", UserSettings.getUsername() );
        String newDirName;
        if (dotPos == -1) {
            newDirName = dirName + conflictedPostfix;
        } else {
            newDirName = dirName.substring(0, dotPos) + conflictedPostfix + dirName.substring(dotPos);
        }
        String shardKey = (String)file.getShardKey();
        boolean exists = exists(parentPath + newDirName, file.getRemoteId(), shardKey);
        int postfixint = 2;
        // number the name until it no longer exists on the server
        while (exists) {
            conflictedPostfix = i18n.tr("({0} local changes {1})", UserSettings.getUsername(), Integer.valueOf(postfixint));
            if (dotPos == -1) {
                newDirName = dirName + conflictedPostfix;
            } else {
                newDirName = dirName.substring(0, dotPos) + conflictedPostfix + dirName.substring(dotPos);
            }
            // Retries after the first check pass -1 instead of the file's remote id, so only the
            // path and shard key are checked.
            exists = exists(parentPath + newDirName, Long.valueOf(-1L), shardKey);
            postfixint++;
        }
        return parentPath + newDirName;
    }
    
    protected HttpResponse callAPI(String func, Map<String, Object> params) throws RemoteServerException {
        return callAPI(func, params, true);
    }

    protected HttpResponse callAPI(String func, Map<String, Object> params, boolean redirect) throws RemoteServerException {        
    	return callAPI(func, params, redirect, DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * When redirect is true, the parameters are signed in place, creating the map if it is null,
     * so a caller's map gains the signature. Always sends a POST. On an I/O failure the offline
     * check runs first, except for get_server_info, and may throw its own ServerOfflineException
     * instead of the wrapped error.
     */
    protected HttpResponse callAPI(String func, Map<String, Object> params, boolean redirect, int timeout) throws RemoteServerException {
        if (redirect) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            auth.addSignature(params);
        } 
        
        try {
            HttpPost post = new HttpPost();
            return executeRequest(post, func, params, timeout);            
        } catch (IOException e) {
        	if (!("get_server_info".equals(func))) {
        		checkOffline();
        	}
            throw new RemoteServerException(e.getMessage());
        }
    }
    
    /**
     * Returns the parsed body for a 200 and throws for anything else. The response is always
     * released in the finally block.
     */
    protected Map<String, Object> getAPIResponse(String funcName, Map<String, Object> params) throws RemoteServerException {        
        HttpResponse response = null;
        try {
            response = callAPI(funcName, params);

            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (code != 200) {
                throw new RemoteServerException("Server returned failure for: " + funcName + ", statusCode: " + code);
            }
            return APIHelper.getResponseMap(entity.getContent());
        } catch (IOException e) {
            // When RemoteServerException is an IOException, the non-200 error thrown inside the
            // try lands in this catch. This check rethrows it with its status message instead of
            // the generic one.
            if (e instanceof RemoteServerException) {
                throw (RemoteServerException) e;
            }
            throw new RemoteServerException("Couldn't get inputstream for: " + funcName);
        } finally {
            finishResponse(response);
        }
    }
    
     /**
      * Sets the read timeout, connect timeout and stale-connection check on the request's own
      * params. Builds the URL when a function name is given, then executes. Any response, whatever
      * its status, marks the connection online. On an I/O error, functions for which
      * Authentication.shouldBypassProxy is true get one retry after server settings are synced
      * again; all others rethrow.
      */
     public HttpResponse executeRequest(HttpRequestBase uriReq, String func, Map<String, Object> params, int timeout) throws IOException {
        HttpParams p = uriReq.getParams();
        p.setIntParameter("http.socket.timeout", timeout);
        p.setIntParameter("http.connection.timeout", DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setStaleCheckingEnabled(p, true);
        uriReq.setParams(p);
        
        HttpResponse response = null;
        try {
        	
            //if the function name is sent in then set it         
            if (func != null) {
                setURLAndParams(uriReq, func, params);                
            }      
            
            response = getClient().execute(uriReq);
            
		    // if we have a successful request, we are definitely online.
            ConnectionHandler.setOffline(false);
            return response;
        } catch (IOException e) {
        	finishResponse(response);
            // server appears to be offline.  in this case, try re-syncing server settings
            // and retry once
            if (Authentication.shouldBypassProxy(func)) {
                log.debug("this particular server appears offline, resyncing ServerSettings (" + func + ")");
                ServerSettings.syncFromServer();
                // On this second pass a POST already has the entity built on the first pass, so
                // setURLAndParams now also puts the params in the URI. A second failure propagates
                // to the caller.
                setURLAndParams(uriReq, func, params);
                HttpResponse responseAgain = getClient().execute(uriReq);
                ConnectionHandler.setOffline(false);
                return responseAgain;
            } else {
                throw e;
            }
        }
    }    

    public HttpResponse executeRequest(HttpRequestBase uriReq, String func, Map<String, Object> params) throws IOException {
    	return executeRequest(uriReq, func, params, DEFAULT_HTTP_TIMEOUT);
    }
    
    public HttpResponse executeRequest(HttpRequestBase uriReq) throws IOException {              
        return executeRequest(uriReq, null, null, DEFAULT_HTTP_TIMEOUT);
    }
    
    /**
     * An entity-enclosing request with no entity gets its params as the body and a bare URI.
     * Requests that already have a body, and GETs, get the params in the URI query. Example:
     * should_update_file sends a form body, while uploadChunk sends its params in the query.
     */
    protected void setURLAndParams(HttpRequestBase uriReq, String func, Map<String, Object> params) throws UnsupportedEncodingException, RemoteServerException {
    	boolean addParamsToURI = true;
        if (uriReq instanceof HttpEntityEnclosingRequest) {
    		//If a post has no entity yet, send the params as the entity instead of in the URI
    		HttpEntityEnclosingRequest postMethod = (HttpEntityEnclosingRequest)uriReq;
    		
    		if ((postMethod).getEntity() == null) {
    			addParamsToURI = false;
    		
    			HttpEntity entity = APIHelper.convertParamsToEntity(params);
    			// When no entity is produced, the request is left without one.
    			if (entity != null) { 
    				postMethod.setEntity(entity);
    			}
    		}
    	}
    	
    	if (addParamsToURI) {
    		uriReq.setURI(APIHelper.createURI(auth.getAPIURL(func), params));
    	} else {
    		uriReq.setURI(APIHelper.createURI(auth.getAPIURL(func), null));
    	}
    }
  
    
    /**
     * Walks up the parent chain from the given level. The first ancestor with hasUploadBefore sets
     * NOT_READY and stops the walk. Each ancestor not on the server overwrites LEVEL on the way
     * up. Example: parent and grandparent missing, great-grandparent present, gives LEVEL 2.
     */
    private void getAncestorUploadState(RemoteFile file, int level, Map<String, Object> ancestors) {
        if (file == null) {
            return;
        } else if (file.hasUploadBefore()) {
            ancestors.put(ServerAPI.NOT_READY, true);
            return;
        } else if (!file.isOnServer()) {
            // remember the distance to the furthest ancestor not yet on the server
            ancestors.put(ServerAPI.LEVEL, level);
        }
        
        getAncestorUploadState(file.getParentFile(), level+1, ancestors);
    }    
    
    /**
     * Consuming the entity reads it to the end, which returns the connection to the pool. A null
     * response or entity is ignored, and consume errors are only logged.
     */
    public void finishResponse(HttpResponse response) {
    	if (response != null && response.getEntity() != null) {

    		try {
    			HttpEntity ent = response.getEntity();
    			ent.consumeContent();    			
    		} catch (IOException e) {
    			log.warn("Exception while consuming content", e);
    		}
    	}
    }
    
    /**
     * Non-standard statuses used by the server: 602 tells putFile to send the whole file, and 604
     * tells downloads the server has no data for the file.
     */
    protected enum AdditionalHttpStatus {
        SUCCESS_FILE_NOT_ON_SERVER(602), FAIL_FILE_NOT_ON_SERVER(604);

        int value;
        
        AdditionalHttpStatus(int value) {
            this.value = value;
        }
        
        protected int getValue() {
            return this.value;
        }
    }
    
    /**
     * The emails string is sent as the key parameter. Returns true whenever the call did not
     * throw.
     */
    public boolean acceptShare(String emails) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();

        params.put("key", emails);
        
        getAPIResponse("accept_share", params);
        return true;
    }
    
    /**
     * Signed through callAPI; the response body is discarded after the status is received.
     */
    public void autoAccept(String from_email) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("from_email", from_email);
        HttpResponse resp = callAPI("auto_claim", params, true);
        this.finishResponse(resp);
    }
    
    /**
     * Failures are ignored because this only hides a prompt.
     */
    public void hideAutoAccept() {
        try {
            HttpResponse resp = callAPI("hide_auto_claim", null);  
            this.finishResponse(resp);
        } catch (IOException e) {
            
        }
        
    }
    
    /**
     * Updates and saves the file's attributes only on a 200 status; any other status is ignored
     * without an error. The level is sent as a decimal string.
     */
    public void createUserShare(RemoteFile file, String emails, int level, boolean requiresSignIn, boolean allowShare, String subject, String message) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        
        addCommonParameters(file, params);     
        params.put("type", "user");
        params.put("emails", emails);
        params.put("require_signin", Boolean.toString(requiresSignIn));
        params.put("allow_share", Boolean.toString(allowShare));
        params.put("level", Integer.toString(level));
        if (subject != null) {
            params.put("subject", subject);
        }
        if (message != null) {
            params.put("message", message);
        }
        
        HttpResponse response = callAPI("create_share", params);
        try {
            if (response.getStatusLine().getStatusCode() == 200) {
                file.updateAttributesAndSave(APIHelper.getResponseMap(response.getEntity().getContent()), false);
            }
        } catch (IOException e) {
            throw new RemoteServerException(e.getMessage());
        } finally {
            this.finishResponse(response);
        }
    }
    
    public void createPublicShare(RemoteFile file) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);

        params.put("type", "public");
        // Unlike createUserShare, a non-200 status throws through getAPIResponse.
        file.updateAttributesAndSave(getAPIResponse("create_share", params), false);
    }
    
    public void removeUserShare(RemoteFile file, String emails) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);

        params.put("type", "user");
        params.put("emails", emails);
        // The share is removed on the server first; a failure to apply the returned metadata
        // locally is only logged.
        Map response = getAPIResponse("remove_share", params);
        try {
            file.updateAttributesAndSave(response, false);
        } catch (Exception e) {
            // this is only used to update metadata
            log.error("Cannot update info", e);
        }
    }
    

    public void removePublicShare(RemoteFile file) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);

        params.put("type", "public");
        file.updateAttributesAndSave(getAPIResponse("remove_share", params), false);
    }
    
    public Map<String, Object> claimFile(int id) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("id", String.valueOf(id));

        // After a successful claim a full sync is forced, so the claimed file appears locally.
        Map response = getAPIResponse("claim_file", params);
        SyncManager.getInstance().forceSync();

        return response;
    }
    
    /**
     * Returns null on 304 and otherwise parses the body whatever the status; parse failures become
     * RemoteServerException.
     */
    public Map getContacts(long lastModified) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();

        params.put("last_modified", lastModified);
        HttpResponse resp = callAPI("get_contacts", params);
        HttpEntity entity = null;
        try {
            if (resp.getStatusLine().getStatusCode() == 304) {
                return null;
            }

            entity = resp.getEntity();
            try {
                return APIHelper.getResponseMap(entity.getContent());
            } catch (Exception e) {
                throw new RemoteServerException("Could not get contacts" + e.getMessage());
            }
        } finally {
            this.finishResponse(resp);
        }
    }

    public void skipImport() {
        try {
            HttpResponse resp = callAPI("skip_import", null);
            finishResponse(resp);
        } catch (RemoteServerException e) {
            log.error("Skip import failed", e);
        }
    }

    /**
     * Returns the raw response without releasing it, so the caller must read the body and call
     * finishResponse. Sent as a GET, so all params go into the URI.
     */
    public HttpResponse getClientUpdate(String version, boolean includeZip) throws RemoteServerException {
        try {
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            // linux sends its OS version as the platform
            params.put("platform", Platform.isLinux() ? NativeHelper.getOSVersion() : NativeHelper.platform());
            params.put("version", version);
            params.put("os_version",  NativeHelper.getOSVersion());
            params.put("include_zip", includeZip);
            HttpGet getMethod = new HttpGet();
            return executeRequest(getMethod, "get_client_update", params);
        } catch (IOException e) {
            checkOffline();
            throw new RemoteServerException("Could not download client update from ZumoDrive server.");
        }
    }

    /**
     * The caller's map gains the signature, because callAPI signs in place.
     */
    public void updateMachineInfo(Map<String, Object> params) throws RemoteServerException {
        HttpResponse response = callAPI("update_machine", params);
        finishResponse(response);
    }

    /**
     * Offline mode fails at once; otherwise a ping decides. A failed ping marks ConnectionHandler
     * offline and throws. A successful ping returns quietly, so the caller rethrows its own
     * original error.
     */
    public void checkOffline() throws ServerOfflineException {        
        try {
            if (offlineMode) {
                throw new ServerOfflineException("Cannot connect to server");
            } else {
                ping();
            }
        } catch (ServerOfflineException e) {
            ConnectionHandler.setOffline(true);
            throw e;
        } 
    }

    /**
     * A signed POST without an entity, so the change set travels in the form body. Any non-200
     * status or I/O error runs the offline check before being reported.
     */
    public Map<String, Object> uploadPlaylistChangeset(String changeSetStr) throws RemoteServerException {
        Map<String, Object> localParams = new HashMap<String, Object>();
        localParams.put("playlist_changes", changeSetStr);
        auth.addSignature(localParams);
        int timeout = 500;
        HttpResponse response = null;

        
        try {                
            HttpPost post = new HttpPost();
            response = executeRequest(post, "upload_playlist_changes", localParams);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RemoteServerException("Couldn't connect to server");
            }
            
            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
            return APIHelper.getResponseMap(bis);
        } catch (IOException e) {
            checkOffline();
            throw new RemoteServerException("Could not upload playlists to server.");
        } finally {
        	finishResponse(response);
        }
    }

    /*
     * This function gets multiple metadata files for iTunes import in one call.
     *
     */
    public boolean getMetadataChunks(List<Chunk> chunks, ProgressDispatcher progressDispatcher, long totalChunks) throws RemoteServerException{
        boolean retValue = false;

        try {
            int fileCount = 50;
            List<RemoteFile> files = new ArrayList<RemoteFile>();
            List<Chunk> curChunks = new  ArrayList<Chunk>();
            Set<Long> processedFileIds = new HashSet<Long>();
            String orderBy = null;
            long totalChunksDone = 0;

            // go through all the chunks
            long prevFileId = 0;
            for (int i=0; i < chunks.size(); i++) {
                Chunk chunk = chunks.get(i);
                if (chunk.getFileId() != prevFileId) {
                    // new file, if we hit fileCount limit, fetch what we got in another
                    // api call now.
                    if (processedFileIds.size() % fileCount == 0 && processedFileIds.size() > 0) {
                        // call api, process results
                        retValue |= getMetadataChunk(files, curChunks, progressDispatcher, totalChunksDone, totalChunks);
                        // Adds the number of chunk entries in the batch, not the number of
                        // distinct files.
                        totalChunksDone += files.size();
                        // mark these files as imported.
                        for (Long fileId : processedFileIds) {
                            (new ItunesImportFileOp(fileId)).save();
                        }
                        processedFileIds.clear();
                        files.clear();
                        curChunks.clear();
                        // we don't reset prevFileId here since we need the current chunk to
                        // to be processed below.
                    }
                }
                // this chunk needs to be acquired.  put it in the array for getMetadataChunk
                // to get.
                prevFileId = chunk.getFileId();
                RemoteFile file = RemoteFile.getById(prevFileId);

                if (file != null) {

                    files.add(file);
                    curChunks.add(chunk);
                    processedFileIds.add(prevFileId);
                } else {
                    log.warn("Trying to retrieve metadata for deleted fileId: "+prevFileId+", deleting metadata chunks");
                    Chunk.deleteMetadataChunksForFile(prevFileId);
                }
            }
            // Sends whatever is left over after the loop, which is fewer than 50 files or exactly
            // the last full batch.
            if (processedFileIds.size() > 0) {
                // retrieve the last chunks (up to fileCount files)
                retValue |= getMetadataChunk(files, curChunks, progressDispatcher, totalChunksDone, totalChunks);
                for (Long fileId : processedFileIds) {
                    (new ItunesImportFileOp(fileId)).save();
                }
            }

        } catch (IOException e) {
        	log.error("Error occured while reading metadata chunks", e);
            throw new RemoteServerException("cannot get metadata chunks");

        }

        return retValue;
    }

    /**
     * Reads and drops up to count bytes from the stream.
     */
    private void skipFully(InputStream is, long count, byte[] buffer) throws IOException {
        while (count > 0) {
            int read = is.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read == -1) {
                break;
            }
            count -= read;
        }
    }

    /*
     * Downloads the metadata chunks for a batch of files in one call.
     *
     */
    protected boolean getMetadataChunk(List<RemoteFile> files, List<Chunk> chunks, ProgressDispatcher progressDispatcher, long totalChunksDone, long totalChunks) throws IOException{
        boolean retValue = false;

        List<Long> ids = new ArrayList<Long>();
        List<Long> offsets = new ArrayList<Long>();
        List<Long> sizes = new ArrayList<Long>();
        List<String> hashes = new ArrayList<String>();
        for (int i=0; i < files.size(); i++) {
            RemoteFile file = files.get(i);
            Chunk chunk = chunks.get(i);
            ids.add(file.getRemoteId());
            offsets.add(chunk.getPositionStart());
            sizes.add(chunk.getSize());
            hashes.add(file.getServerDigest());
        }

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("ids", ids);
        params.put("offsets", offsets);
        params.put("sizes", sizes);
        params.put("digests", hashes);
        InputStream is = null;

        HttpResponse response = null;
        try {
            // Signed POST with a 60 s timeout, since one response carries every requested range.
            response = callAPI("download_multi", params, true, 60000);
            log.debug("GET_CHUNK:: Fetching metatachunks for "+ids.size()+ " files");

            int responseCode = response.getStatusLine().getStatusCode(); 
                      
            if (responseCode == 200) {
            	
            } else {
                throw new RemoteServerException("Error getting chunk", responseCode);
            }

            is = response.getEntity().getContent();

            byte[] buffer = new byte[BUFFER_SIZE];

            // the stream holds the requested chunks one after another, in request order
            for (int i=0; i < files.size(); i++) {
                StreamingRandomAccessFile fileToWrite = null;
                RemoteFile file = files.get(i);
                Chunk chunk = null;
                log.debug("Fetching metadata for "+file.toString());
                FileLock lock = new FileLock(file); 
                lock.acquire();
                // Reloaded after the lock is taken, so the write decision reflects the current
                // record.
                file = file.reload();
                try {
                    //the file has been deleted
                	if (file == null) {
                		skipFully(is, sizes.get(i), buffer);
                		continue;
                	}
                	
                    // Writes only when the file has no local content change and its server digest
                    // still matches the requested one; otherwise the bytes would belong to another
                    // version and are skipped.
                    if (!file.getIsLocalContentChanged() && file.getServerDigest().equals(hashes.get(i))) {

                        fileToWrite = new StreamingRandomAccessFile(file, "rw");
                        
                        long chunkSize = sizes.get(i);
                        long pos = offsets.get(i);
                        int written = 0;
                        
                        // Reads at most one buffer or the rest of the range. An early end of
                        // stream leaves chunkSize above zero, so the chunk is not marked acquired.
                        while (chunkSize != 0) {
                            long bytes = chunkSize > buffer.length ? buffer.length : chunkSize;
                            int read = is.read(buffer, 0, (int)bytes);
                            
                            if (read == -1) {
                                break;
                            }

                            fileToWrite.write(buffer, read, pos);

                            pos += read;
                            chunkSize -= read;
                            
                            ThrottleManager.requestBandwidth(read, true);

                            if (SyncManager.getInstance().isTransferPausedOrFinished()) {
                                // A pause or finish aborts the whole batch. The finally blocks
                                // still close the file, release the lock and release the response.
                                throw new OperationCanceledException("Another operation requested for this to stop");
                            }
                        }
                        
                        //finished acquiring metadata chunk, mark true
                        if (chunkSize == 0) {
                            // these chunks should already exist
                            chunk = chunks.get(i);
                            chunk.setAcquired(true);
                            chunk.save();
                            retValue = true;
                        }
                    } else {
                        skipFully(is, sizes.get(i), buffer);
                    }
                } finally {
                	if (fileToWrite != null) {                 	
                        fileToWrite.close();
                	}
                    log.debug("Finished writing "+file);
                    lock.release();
                }
            }
            is.close();
        } finally {
            finishResponse(response);
        }

        return retValue;
    }
    
    /** 
     * Pushes a log file up to a server.
     * 
     */
    public void pushLog(File file, String logType) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        
        params.put("log_type", logType);        
        params.put("last_modified", file.lastModified()/1000);                
        auth.addSignature(params);        

        HttpPost post = new HttpPost();

        MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        multiPart.addPart("file", new FileBody(file));
        
        post.setEntity(multiPart);        
        HttpResponse response = null;
        
        try {
            response = executeRequest(post, "push_log", params);
            int resp = response.getStatusLine().getStatusCode();
            if (resp != HttpStatus.SC_OK) {
                throw new RemoteServerException("Couldn't connect to server");
            }
      
        } finally {
        	finishResponse(response);
        }
    }
    
    /**
     * Notifies server that an install is happening.
     * @throws RemoteServerException
     */
    public void reportInstall() throws RemoteServerException {
    	// Identifies the install by UUID; callAPI signs the map, and the response is discarded.
    	HashMap<String, Object> params = new HashMap();
    	auth.addUUID(params);
    	HttpResponse response = callAPI("report_install", params);
    	finishResponse(response);
    }
    
    /**
     * Notifies server that an uninstall is happening.
     * @throws RemoteServerException
     */
    public void reportUninstall() throws RemoteServerException {
    	HashMap<String, Object> params = new HashMap();
    	auth.addUUID(params);
    	HttpResponse response = callAPI("report_uninstall", params);
    	finishResponse(response);
    }

    /** 
     * report activity
     * @throw RemoteServerException
     */
    public void reportActivity(long last_activity, int num_activity) throws RemoteServerException {
    	// Sends the activity time and count with the UUID; callAPI signs the map.
    	Map<String, Object> params = new HashMap();
    	params.put("last_activity", last_activity);
    	params.put("num_activity", num_activity);
    	auth.addUUID(params);
    	HttpResponse response = callAPI("report_activity", params);
    	finishResponse(response);
    }

    /** 
     * get configuration for whitelabels endpoint
     * @throw RemoteServerException
     */
    public Map<String, Object> getConfiguration(String flavor) throws RemoteServerException {
    	// Reports version, flavor, platform and OS version, adding the UUID from
    	// Authentication.getInstance(). getAPIResponse returns the parsed configuration.
    	Hashtable<String, Object> params = new Hashtable<String, Object>();
    	params.put("version", Application.getVersion());
    	params.put("flavor", flavor);
    	params.put("platform", NativeHelper.platform());
        params.put("os_version", NativeHelper.getOSVersion());
    	Authentication.getInstance().addUUID(params);
    	return getAPIResponse("get_configuration", params);
    }
}
