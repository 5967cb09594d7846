/*
 * Runs the local file server component. startup brings up the HTTP interface and requests gateway
 * port mappings. It then registers with the remote server API and uses the returned node data to
 * install the httpz key, start the relay proxy, start the content aggregator and schedule periodic
 * rescans of every top directory. shutdown tears these down step by step, logging rather than
 * propagating each failure. The single instance also listens to the gateway, re-registering when
 * port mappings change, and to application events, retrying startup after wake from sleep.
 */
package com.elrador.local.server;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.http.HttpInterface;
import com.elrador.local.server.http.RelayProxyInterface;
import com.elrador.local.server.metadata.ContentAggregator;
import com.elrador.localgateway.LocalGatewayInterface;
import com.elrador.localgateway.LocalGatewayListener;
import com.elrador.localgateway.PortMapping;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.security.Password;

/**
 * This component is responsible for managing the realtime scanner and the http interface.
 */
public class LocalServer implements StartupComponent, ShutdownComponent, LocalGatewayListener,
        EventListener {

    private static final Log log = LogFactory.getLog(LocalServer.class);

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static LocalServer instance = null;

    /**
     * Cached result of getServerId, built once from the machine UUID and then reused; shutdown
     * reads this field directly.
     */
    private static String serverId = null;

    private final HttpInterface httpInterface;

    private final RelayProxyInterface relayProxyInterface;

    private final LocalGatewayInterface gatewayInterface;

    private final ContentAggregator aggregatorInstance;

    /**
     * Maps a top-directory ID to the handle returned by RunnableManager.registerRunnable; every
     * access is synchronized on the map itself, and at most one scan task is kept per top
     * directory.
     */
    private final Map<Long, Long> periodicScanTasks;

    /**
     * Guarded by the instance monitor; set once the HTTP interface has started and cleared first
     * thing in shutdown, and gateway callbacks check it before re-registering.
     */
    private boolean running = false;

    final private String httpzPrivateKeyPassword;

    /**
     * Filled from the registration response; while it is non-null, shutdown deregisters the
     * server.
     */
    private String authToken;

    /**
     * Drive name taken from the registration response; startup aborts if it stays empty, and
     * shutdown clears it.
     */
    private String driveName;

    private LocalServerFileService lsfService = LocalServerFileService.getInstance();

    /**
     * Created on the first call and reused afterwards.
     */
    public static synchronized LocalServer getInstance() {
        if (instance == null) {
            instance = new LocalServer();
        }
        return instance;
    }

    /**
     * Splits the machine UUID on '-', parses each group as a hexadecimal long and concatenates
     * URLHelper.encode62 of each; in the usual 8-4-4-4-12 layout every group fits in a long, the
     * longest being 48 bits. Not synchronized, so concurrent first calls may each build the same
     * string.
     */
    public static String getServerId() {
        if (serverId == null) {
            serverId = "";
            for (String part : StringUtils.split(MiscSettings.getMachineUUID(), '-')) {
                serverId += URLHelper.encode62(Long.valueOf(part,16));
            }
        }
        return serverId;
    }

    private LocalServer() {
        httpInterface = HttpInterface.getInstance();
        relayProxyInterface = new RelayProxyInterface();
        gatewayInterface = new LocalGatewayInterface();
        aggregatorInstance = ContentAggregator.getAggregator();
        // A fresh 160-bit random value makes the password differ on every construction; its SHA-1
        // hex digest goes through Jetty's Password helper, and the resulting string is what
        // startup passes to ZumoKeystore when adding the httpz key.
        httpzPrivateKeyPassword = Password.obfuscate(
            DigestUtils.shaHex(getServerId() + new BigInteger(160, new SecureRandom()).toString(16)
                + "httpz private key password")
        );
        periodicScanTasks = new HashMap<Long, Long>();

        authToken = null;
        driveName = null;
    }

    public int getHttpPort() {
        return httpInterface.getHttpPort();
    }

    public int getHttpzPort() {
        return httpInterface.getHttpzPort();
    }

    public String getDriveName() {
        return driveName;
    }

    public void restart() throws Exception {
        httpInterface.restart();
    }

    /**
     * Returns null without touching the service when the directory or drive name is missing;
     * replace=true cancels any existing scan task for the same top directory, and
     * quickFirstScan=false delays the first rescan by a full period.
     */
    public LocalServerFile addFolder(File dir, String driveName) {
        if (dir == null || StringUtils.isEmpty(driveName)) {
            return null;
        }

        LocalServerFile root = lsfService.findOrCreateTopDir(dir, driveName, true);
        schedulePeriodicScan(root, false, true);

        return root;
    }

    public boolean removeFolder(LocalServerFile folder) {
        if (folder == null) {
            return true;
        }

        // Keep the current ID around since the folder is deleted from the DB.
        long id = folder.getId();

        // The scan is unscheduled only after the service reports the removal, so a failed removal
        // leaves the periodic rescan in place.
        if (lsfService.removeTopDir(folder)) {
            unschedulePeriodicScan(id);
            return true;
        }

        return false;
    }

    public String getHttpzPrivateKeyPassword() {
        return httpzPrivateKeyPassword;
    }

    public void startup() throws ComponentException {
        // When unauthenticated the component starts as a no-op without error, while an offline
        // main server is a failure the caller sees.
        if (!Authentication.getInstance().isAuthenticated()) {
            log.info("not authenticated");
            return;
        }

        if (ConnectionHandler.isOffline()) {
            throw new ComponentException("main server offline");
        }

        Application.getInstance().addEventListener(this);
        try {
            // Holding the keystore class lock makes keystore creation and removal of any stale
            // httpz key one step against the other locked keystore uses in this class.
            synchronized (ZumoKeystore.class) {
                ZumoKeystore.createKeystore();
                ZumoKeystore.removePrivateKey("httpz");
            }

            log.info("starting up http interface");
            httpInterface.startUp();
            synchronized (this) {
                running = true;
            }

            gatewayInterface.addListener(this);
            // Both the plain and SSL ports are requested before the gateway starts, so the first
            // registration can carry both external mappings.
            gatewayInterface.requestPortMapping(httpInterface.getHttpPort());
            gatewayInterface.requestPortMapping(httpInterface.getHttpzPort());
            gatewayInterface.startup();

            String relayHost = null;
            String sslKey = null;
            String sslCert = null;
            int relayPort = 0;
            // node may be null; every value then stays null or 0, and the empty driveName check
            // below stops the startup.
            Map<String, Object> node = registerLocalServer(gatewayInterface.getPortMappings(),
                gatewayInterface.getLanHosts());

            if (node != null) {
                relayHost = APIHelper.getValue(node, "relay_host", (String) null);
                relayPort = APIHelper.getIntValue(node, "relay_port", -1);
                authToken = APIHelper.getValue(node, "auth_token", (String) null);
                sslKey = APIHelper.getValue(node, "ssl_key", (String) null);
                sslCert = APIHelper.getValue(node, "ssl_cert", (String) null);
                driveName = APIHelper.getValue(node, "drive_name", (String) null);
            }

            // shutdown here undoes the HTTP, gateway and keystore work already done; the method
            // then returns normally instead of throwing.
            if (StringUtils.isEmpty(driveName)) {
                log.error("failed to start local server: driveName is empty");
                shutdown();
                return;
            }

            // The httpz key from the response replaces the one removed above, and restartSsl runs
            // under the same lock so the SSL listener reloads only after the key is stored.
            if (StringUtils.isNotEmpty(sslKey) && StringUtils.isNotEmpty(sslCert)) {
                synchronized (ZumoKeystore.class) {
                    ZumoKeystore.addPrivateKey("httpz", sslKey, sslCert, getHttpzPrivateKeyPassword());
                    httpInterface.restartSsl();
                }
            }

            // relayPort defaults to -1 when the response lacks it, so no relay starts without both
            // a host and a positive port.
            if (StringUtils.isNotEmpty(relayHost) && relayPort > 0) {
                log.info("starting up relay proxy interface, relayHost=" + relayHost + ", relayPort=" + relayPort);
                relayProxyInterface.startUp(relayHost, relayPort, authToken, getServerId(), getHttpPort());
            }

            log.info("starting up content aggregator");
            aggregatorInstance.startup();

            // Existing top directories get a quick first scan after 30 seconds, and replace=false
            // keeps any task already scheduled for them.
            for (LocalServerFile topDir : lsfService.findTopDirs()) {
                schedulePeriodicScan(topDir, true, false);
            }

            ServerSettings.getInstance().updateLocalInstance();
            ServerSettings.getInstance().localServerOnline(getServerId());
            if (AppSettings.getLocalServerPreventSleepEnabled()) {
                NativeHelper.setSleep("LocalServer", true);
            }
            log.info("started local server with server_id=[" + getServerId() + "], " +
                "httpPort=[" + getHttpPort() + "], httpzPort=[" + getHttpzPort() + "]");
        } catch (Exception e) {
            // Release whatever was started so that a later startup begins from a clean state.
            try {
                shutdown();
            } catch (Exception se) {
                log.error("error cleaning up after failed local server startup", se);
            }
            // Keep receiving wake events after a failed startup.
            Application.getInstance().addEventListener(this);
            throw new ComponentException("failed to start local server", e);
        }
    }

    /**
     * Registers a repeating rescan for a top directory, keyed by its ID. The period is 24 hours
     * (86,400,000 ms) for local folders and a quarter of that, 6 hours, for others, then shifted
     * by a random offset; for example a non-local folder drawing 30 gets 6 h minus 90 min, 4.5
     * hours. The first run comes after 30 seconds when quickFirstScan is set, otherwise after one
     * full period.
     */
    private void schedulePeriodicScan(final LocalServerFile topDir, boolean quickFirstScan, boolean replace) {
        if (topDir == null || !topDir.isTopDir()) {
            return;
        }

        synchronized (periodicScanTasks) {
            // unschedulePeriodicScan takes this same monitor again, which Java's reentrant locks
            // allow.
            if (periodicScanTasks.containsKey(topDir.getId())) {
                if (replace) {
                    unschedulePeriodicScan(topDir.getId());
                } else {
                    return;
                }
            }

            long frequency;
            long firstRun;
            firstRun = 30 * 1000;
            frequency = 24 * 60 * 60 * 1000;

            if (!FolderWatcher.isLocal(topDir.getFile().getAbsolutePath())) {
                frequency /= 4;
            }

            int interval = 120;
            // nextInt(240) yields 0 to 239, so the offset runs from -120 to +119 minutes,
            // converted here to milliseconds.
            frequency += (RandomUtils.nextInt(interval * 2) - interval) * 60 * 1000;

            if (!quickFirstScan) {
                firstRun = frequency;
            }

            final long finalFrequency = frequency;
            periodicScanTasks.put(topDir.getId(),
                RunnableManager.getInstance().registerRunnable(new SafeRunnable() {

                    private long lastRun = 0;

                    @Override
                    public void safeRun() {
                        synchronized (this) {
                            // Any trigger sooner than one period after the previous scan is
                            // ignored; lastRun starts at 0, so the first trigger always scans.
                            if (System.currentTimeMillis() - lastRun < finalFrequency) {
                                return;
                            }

                            log.info("Re-scanning " + topDir);
                            lastRun = System.currentTimeMillis();
                            ContentAggregator.getAggregator().addTopDirectory(topDir);
                        }
                    }
                }, frequency, firstRun)
            );
        }
    }

    /**
     * Removes the handle first and then unregisters it; an unknown ID does nothing.
     */
    private void unschedulePeriodicScan(long topDirId) {
        synchronized (periodicScanTasks) {
            Long runnable = periodicScanTasks.remove(topDirId);
            if (runnable != null) {
                RunnableManager.getInstance().unregisterRunnable(runnable);
            }
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public RelayProxyInterface getRelayProxyInterface() {
        return relayProxyInterface;
    }

    /**
     * Each teardown step catches its own exception so one failure does not stop the rest, which
     * lets startup call this after a partial start. The running flag drops first so gateway
     * callbacks arriving during teardown return early.
     */
    public void shutdown() throws ComponentException {

        synchronized (this) {
            running = false;
        }

        Application.getInstance().removeEventListener(this);

        try {
            // Deregistration is attempted only if a registration has returned an auth token.
            if (authToken != null) {
                ServerAPI.getInstance().deregisterLocalServer(getServerId());
            }
        } catch (Exception e) {
            log.error("failed to deregister local server", e);
        }

        try {
            log.info("removing httpz private key from keystore");
            ZumoKeystore.removePrivateKey("httpz");
        } catch (Exception e) {
            log.error("failed to remove httpz private key from keystore", e);
        }

        try {
            log.info("shutting down relay proxy interface");
            relayProxyInterface.shutDown();
        } catch (Exception e) {
            log.error("error shutting down proxy interface", e);
        }

        // Skipped when the HTTP interface never came up, as after a startup that failed early.
        if (httpInterface != null && httpInterface.isRunning()) {
            try {
                log.info("shutting down http interface");
                httpInterface.shutDown();
            } catch (Exception e) {
                log.error("error shutting down proxy interface", e);
            }
        }

        if (aggregatorInstance != null) {
            try {
                aggregatorInstance.shutdown();
            } catch (Exception e) {
                log.error("error shutting down aggregator instance", e);
            }
        }

        if (gatewayInterface != null) {
            try {
                gatewayInterface.removeListener(this);
                gatewayInterface.stop();
            } catch (Exception e) {
                log.error("error stopping gateway interface", e);
            }
        }

        // Cleared so the next startup must obtain both from a fresh registration, and a repeated
        // shutdown does not deregister again.
        authToken = null;
        driveName = null;

        ServerSettings.getInstance().localServerOffline(serverId);
        NativeHelper.setSleep("LocalServer", false);
    }

    /**
     * Re-registers with the changed mappings while running. The relay proxy restarts only when the
     * assigned host differs from the current one, so a new port on the same host does not restart
     * it. Exceptions are logged, not thrown, since this runs as a listener callback.
     */
    public synchronized void onLocalGatewayChange(List<PortMapping> changedPorts, String lan) {
        if (!isRunning()) {
            return;
        }

        try {
            String relayHost = null;
            int relayPort = -1;
            Map<String, Object> node = registerLocalServer(changedPorts, lan);
            if (node != null) {
                relayHost = APIHelper.getValue(node, "relay_host", (String) null);
                relayPort = APIHelper.getIntValue(node, "relay_port", -1);
            }

            if (StringUtils.isNotEmpty(relayHost) && relayPort > 0) {
                if (!relayHost.equals(relayProxyInterface.getRelayHost())) {
                    // The relay host has been reassigned, so the relay proxy interface must be restarted.
                    log.info("restarting relay proxy interface due to re-assignment, relayHost=" + relayHost + ", relayPort=" + relayPort);
                    relayProxyInterface.startUp(relayHost, relayPort, authToken, getServerId(), getHttpPort());
                }
            }
        } catch (Exception e) {
            log.warn("could not re-register the local server after local gateway change", e);
        }
    }

    /**
     * Builds WAN info from the port mappings and registers both LAN and WAN addresses. All
     * mappings must share one external host, else every WAN value is dropped; each mapping's local
     * port decides whether its external port is the HTTP or the SSL one. Example: with httpPort
     * 8080 and httpzPort 8443, mappings 8080 to 52000 and 8443 to 52001 on one host give wanPort
     * "52000" and wanSslPort "52001".
     */
    private Map<String, Object> registerLocalServer(List<PortMapping> portMappings, String lan)
            throws RemoteServerException {

        String wan = null, wanPort = null, wanSslPort = null;
        int httpPort = httpInterface.getHttpPort();
        int httpzPort = httpInterface.getHttpzPort();

        if (portMappings != null) {
            for (PortMapping pm : portMappings) {
                String host = pm.getExternalHost();

                if (wan == null || wan.equals(host)) {
                    wan = host;
                } else {
                    log.error("http and https port mapping external hosts don't match: " + host + " vs " + wan);
                    wan = wanPort = wanSslPort = null;
                    break;
                }

                if (pm.getLocalPort() == httpPort) {
                    wanPort = Integer.toString(pm.getExternalPort());
                } else if (pm.getLocalPort() == httpzPort) {
                    wanSslPort = Integer.toString(pm.getExternalPort());
                }
            }
        }

        // WAN info is sent all or nothing: a missing host or either missing port nulls all three.
        if (StringUtils.isEmpty(wan) || StringUtils.isEmpty(wanPort) || StringUtils.isEmpty(wanSslPort)) {
            wan = wanPort = wanSslPort = null;
        }

        log.info("registering local server with wan_info {hosts => [" + wan + "], port => " + wanPort +
            ", sslPort => " + wanSslPort + "}, lan_info {hosts => [" + lan + "], port => " + httpPort +
            ", sslPort => " + httpzPort + "}");
        return ServerAPI.getInstance().registerLocalServer(
            getServerId(), lan,
            Integer.toString(httpPort), Integer.toString(httpzPort),
            wan, wanPort, wanSslPort);
    }

    /**
     * On wake from sleep, schedules a startup attempt after 5 seconds. A failed attempt
     * reschedules the same task every 5 seconds, counting tries, until startup returns or the
     * application starts shutting down. Other events are ignored.
     */
    public void onApplicationEvent(Application.Event event) {
        switch (event) {
            case WAKE_FROM_SLEEP:
                RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                    private int tries = 0;
                    @Override
                    public void safeRun() {
                        synchronized (this) {
                            if (!Application.getInstance().isShuttingDown()) {
                                try {
                                    tries++;
                                    log.info("restarting local server after wake from sleep (try " + tries + ")");
                                    startup();
                                } catch (Exception e) {
                                    log.warn("failed to restart local server after wake from sleep.  retrying after 5 seconds", e);
                                    RunnableManager.getInstance().scheduleOneTimeTask(this, 5000);
                                }
                            }
                        }
                    }
                }, 5000);
                break;
        }
    }

}
