package com.elrador.io;

import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.SpeedSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps transfers within the bandwidth limits of SpeedSettings (bytes per second, 0 = no limit).
 * Transfers call requestBandwidth for every buffer they move and are held back as long as they run
 * ahead of the limit. In automatic mode the upload limit is set from the fastest upload measured,
 * scaled by the automatic scale factor (100 = no limit); downloads stay unlimited there.
 */
public class ThrottleManager implements StartupComponent, ShutdownComponent {

    private static Log log = LogFactory.getLog(ThrottleManager.class);

    /**
     * How often the automatic upload limit is recomputed, in ms.
     */
    private static final long AUTOMATIC_INTERVAL = 30 * 1000;

    private static ThrottleManager instance;

    /**
     * The time (ms) from which each server and direction may send again.
     */
    private static final Map<String, long[]> nextFree = new HashMap<String, long[]>();

    private static volatile boolean running;

    private Thread automaticThread;

    public static synchronized ThrottleManager getInstance() {
        if (instance == null) {
            instance = new ThrottleManager();
        }
        return instance;
    }

    private ThrottleManager() {
    }

    public synchronized void startup() {
        running = true;
        if (automaticThread != null) {
            return;
        }
        automaticThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        updateAutomaticLimit();
                        Thread.sleep(AUTOMATIC_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        log.error("Could not update the automatic bandwidth limit", e);
                    }
                }
            }
        }, "ThrottleManager");
        automaticThread.setDaemon(true);
        automaticThread.start();
    }

    public synchronized void shutdown() {
        running = false;
        if (automaticThread != null) {
            automaticThread.interrupt();
            automaticThread = null;
        }
    }

    private void updateAutomaticLimit() {
        if (!SpeedSettings.getAutomaticMode()) {
            return;
        }
        int scale = SpeedSettings.getAutomaticScaleFactor();
        long peak = SpeedManager.peakSpeed(false);
        long limit = 0;
        if (scale < SpeedSettings.getMaximumAutomaticScaleFactor() && peak > 0) {
            limit = Math.max(1024, peak * Math.max(scale, 1) / 100);
        }
        if (limit != SpeedSettings.getMaxUploadBandwidth()) {
            log.info("Automatic upload limit: " + limit + " bytes/s");
            // internal: only applies while the automatic mode is on
            SpeedSettings.setMaxUploadBandwidth(limit, true);
        }
    }

    /**
     * Called after (or before) moving bytes; sleeps as long as the transfer is ahead of its limit.
     *
     * @param serverId the server the bytes go to or come from (null for the cloud)
     * @param bytes the number of bytes moved
     * @param download the direction
     */
    public static void requestBandwidth(String serverId, int bytes, boolean download) {
        long limit = download ? SpeedSettings.getMaxDownloadBandwidth()
                : SpeedSettings.getMaxUploadBandwidth();
        if (limit <= 0 || bytes <= 0) {
            return;
        }
        String key = (download ? "down:" : "up:") + serverId;
        long now = System.currentTimeMillis();
        long wait;
        synchronized (nextFree) {
            long[] free = nextFree.get(key);
            if (free == null) {
                free = new long[] {now, 0};
                nextFree.put(key, free);
            }
            // time left unused is not saved up for later bursts
            if (free[0] < now) {
                free[0] = now;
            }
            free[1] += bytes * 1000L;
            free[0] += free[1] / limit;
            free[1] %= limit;
            wait = free[0] - now;
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
