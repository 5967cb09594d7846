/*
 * Runs a periodic background job and keeps it on a schedule. run() calls the subclass's runTask
 * and logs any failure: server-offline at info level, other errors with the stack trace. A failure
 * also adds one to the try count. In its finally block, run() reports completion to SyncManager
 * and queues the next run. schedule takes the wait from the task's TaskType, from
 * getImmediateDelay for an immediate run, or from an exponential backoff while there are 1 to 7
 * failed tries. Subclasses reset the count with runComplete.
 */
package com.elrador.sync;

import com.elrador.exceptions.ServerOfflineException;
import com.elrador.io.ProgressDispatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SyncTask extends ProgressDispatcher implements Runnable {

    /**
     * Milliseconds. TaskType copies these values when its constants are built, so reassigning
     * these fields later changes no type's delay.
     */
    public static int NORMAL_SYNC_DELAY = 600 * 1000; // 10 min
    public static int LONG_SYNC_DELAY = 60 * 60 * 1000; // 60 min

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Each kind of task has a default wait between runs, in milliseconds, and a flag for whether
     * it reports progress. setDelay changes the shared constant, so it affects every task of that
     * type.
     */
    public static enum TaskType {
        SYNC_METADATA(NORMAL_SYNC_DELAY, true),
        UPLOAD(300 * 1000, true),
        DOWNLOAD(60 * 1000, true),
        DEFLATE(600 * 1000),
        UPLOAD_SHARE(600 * 1000),
        UPLOAD_PLAYLISTS(600 * 1000),
        DOWNLOAD_CHUNK(60 * 60 * 1000),
        SYNC_SINGLE_METADATA(60 * 60 * 1000),
        ANY(600 * 1000),
        SYNC_LOCAL_SERVERS(NORMAL_SYNC_DELAY),
        SYNC_AUTO_UPDATE(LONG_SYNC_DELAY);

        private int delay;
        private boolean hasProgress;

        TaskType(int delay) {
            this(delay, false);
        }

        TaskType(int delay, boolean hasProgress) {
            this.delay = delay;
            this.hasProgress = hasProgress;
        }

        public boolean shouldReport() {
            return hasProgress;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }
    }

    /**
     * Base of the exponential backoff in schedule(boolean).
     */
    private static final int BACKOFF_DELAY = 5;

    protected int numTries;
    protected long completed;
    protected long total;

    public SyncTask() {
        numTries = 0;
        completed = 0;
        total = 0;
    }

    public abstract TaskType getType();

    public abstract void runTask() throws Exception;

    public void run() {
        try {
            runTask();
        } catch (Exception e) {
            if (e instanceof ServerOfflineException) {
                log.info("ServerOffline, could not execute: " + getType());
            } else {
                log.error("Error when executing task: " + getType(), e);
            }
            // Only a failure raises this count, and schedule turns it into a shorter, growing
            // wait; runComplete sets it back to zero.
            numTries++;
        } finally {
            // Scheduling sits in finally, so the task is always queued again, whether runTask
            // succeeds, throws, or the server is offline. The manager drops schedules for a type
            // it still counts as submitted, so the completion is reported first.
            SyncManager.getInstance().taskComplete(this);
            schedule();
        }
    }

    protected void runComplete() {
        numTries = 0;
    }

    protected int getImmediateDelay() {
        return 0;
    }

    public void schedule() {
        schedule(false);
    }

    /**
     * Not all tasks will need to implement these. Needs to return null if
     * not using this.
     */
    public String getStatus() {
        return null;
    }

    /**
     * The console and the tray show the same text.
     */
    public String getStatus(boolean console) {
        return getStatus();
    }

    public long getTimeLeft() {
        return 0;
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }

    public void dispatchProgress(long bytes) {
        dispatchProgress(0L, bytes);
    }

    /**
     * Stores completed as cumulative plus getStartSize and total as the second argument, then
     * passes both on to the listeners.
     */
    @Override
    public void dispatchProgress(long cumulative, long old) {
        completed = cumulative + getStartSize();
        total = old;
        super.dispatchProgress(cumulative, old);
    }

    public void schedule(boolean immediate) {
        TaskType currType = getType();
        // Example with base 5: one failed try waits 5,000 ms, two wait 25,000 and three wait
        // 125,000. Four would give 625,000, but an UPLOAD task is capped at its 300,000. From
        // eight tries on, the plain type delay applies again. An immediate request skips the
        // backoff entirely.
        int delay = currType.getDelay();

        if (immediate) {
            delay = getImmediateDelay();
        } else if (numTries > 0 && numTries < 8) {
            // exponential backoff after tries
            delay = (int) Math.min(1000 * Math.pow(BACKOFF_DELAY, numTries), currType.getDelay());
        }
        SyncManager.getInstance().scheduleTask(currType, delay);

    }
}
