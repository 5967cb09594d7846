package com.elrador.io;

import com.elrador.remote.ServerAPI;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Measures the current upload and download speed from the bytes that the transfers report (through
 * SpeedProgressDispatcher) over the last few seconds.
 */
public class SpeedManager {

    private static Log log = LogFactory.getLog(SpeedManager.class);

    /**
     * Speeds are averaged over this many ms.
     */
    private static final long WINDOW = 5000;

    /**
     * The least time between two pings of doCleanPing.
     */
    private static final long PING_INTERVAL = 60 * 1000;

    private static final Deque<long[]> uploadSamples = new ArrayDeque<long[]>();
    private static final Deque<long[]> downloadSamples = new ArrayDeque<long[]>();

    private static long peakUpload;
    private static long peakDownload;

    private static long lastPing;

    static void addBytes(boolean download, long bytes) {
        Deque<long[]> samples = download ? downloadSamples : uploadSamples;
        long now = System.currentTimeMillis();
        synchronized (samples) {
            samples.addLast(new long[] {now, bytes});
            long speed = speed(samples, now);
            // the peaks only count once a full window has been seen
            if (now - samples.peekFirst()[0] >= WINDOW / 2) {
                synchronized (SpeedManager.class) {
                    if (download) {
                        peakDownload = Math.max(peakDownload, speed);
                    } else {
                        peakUpload = Math.max(peakUpload, speed);
                    }
                }
            }
        }
    }

    /**
     * Bytes per second over the window; 0 when idle.
     */
    private static long speed(Deque<long[]> samples, long now) {
        while (!samples.isEmpty() && samples.peekFirst()[0] < now - WINDOW) {
            samples.removeFirst();
        }
        if (samples.isEmpty()) {
            return 0;
        }
        long bytes = 0;
        for (long[] sample : samples) {
            bytes += sample[1];
        }
        long span = Math.max(1000, now - samples.peekFirst()[0]);
        return bytes * 1000 / span;
    }

    public static long currentUploadSpeed() {
        synchronized (uploadSamples) {
            return speed(uploadSamples, System.currentTimeMillis());
        }
    }

    public static long currentDownloadSpeed() {
        synchronized (downloadSamples) {
            return speed(downloadSamples, System.currentTimeMillis());
        }
    }

    /**
     * The highest speed measured so far, in bytes per second; 0 when unknown.
     */
    static synchronized long peakSpeed(boolean download) {
        return download ? peakDownload : peakUpload;
    }

    /**
     * Called while no download streams: pings the server (at most once a minute) for a fresh
     * reading of its state, undisturbed by streaming traffic.
     */
    public static void doCleanPing() {
        long now = System.currentTimeMillis();
        synchronized (SpeedManager.class) {
            if (now - lastPing < PING_INTERVAL) {
                return;
            }
            lastPing = now;
        }
        if (!ServerAPI.getInstance().pingNoThrow()) {
            log.info("Server did not answer the ping");
        }
    }
}
