package com.elrador.io;

import com.elrador.file.RemoteFile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts the upload attempts of each file. A file that is sent again and again within a short time
 * (it keeps failing, or keeps changing while it is sent) gets its next upload pushed back, longer
 * with every further attempt, so it cannot hold up the others.
 */
public class ThresholdingManager {

    private static Log log = LogFactory.getLog(ThresholdingManager.class);

    /**
     * Attempts are counted within this many ms of the first one.
     */
    private static final long WINDOW = 10 * 60 * 1000;

    /**
     * Attempts allowed within the window before uploads are pushed back.
     */
    private static final int THRESHOLD = 3;

    private static final long BASE_DELAY = 30 * 1000;
    private static final long MAX_DELAY = 30 * 60 * 1000;

    /**
     * file id -> {first attempt time, attempts}
     */
    private static final Map<Long, long[]> attempts = new LinkedHashMap<Long, long[]>();

    /**
     * Called after each upload attempt of a file, whatever its outcome. The caller holds the file's
     * lock.
     */
    public static void didUpload(RemoteFile file) {
        if (file == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long count;
        synchronized (attempts) {
            // entries are in order of their first attempt, so the expired ones come first
            Iterator<long[]> it = attempts.values().iterator();
            while (it.hasNext()) {
                if (it.next()[0] < now - WINDOW) {
                    it.remove();
                } else {
                    break;
                }
            }
            long[] entry = attempts.get(file.getId());
            if (entry == null) {
                entry = new long[] {now, 0};
                attempts.put(file.getId(), entry);
            }
            count = ++entry[1];
        }
        if (count <= THRESHOLD) {
            return;
        }
        RemoteFile current = file.reload();
        if (current == null || !current.getIsLocalChanged()) {
            return;
        }
        long delay = Math.min(MAX_DELAY, BASE_DELAY << Math.min(count - THRESHOLD - 1, 10));
        if (current.getNextUploadTime() < now + delay) {
            log.info("Upload of " + current + " tried " + count + " times, next try in " + delay / 1000 + " s");
            current.setNextUploadTime(now + delay);
            current.save();
        }
    }
}
