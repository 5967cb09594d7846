package com.elrador.app;

import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules repeating and one-time tasks on a shared pool of daemon threads.
 */
public class RunnableManager {
    public static synchronized RunnableManager getInstance() {
        if (instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    private RunnableManager() {
    }

    /**
     * Runs at once and then every `when` milliseconds, which must be positive. Returns the id for
     * unregisterRunnable.
     */
    public long registerRunnable(SafeRunnable runnable, long when, boolean runOnUIThread) {
        return registerRunnable(runnable, when, 0, runOnUIThread);
    }

    public long registerRunnable(SafeRunnable runnable, long when) {
        return registerRunnable(runnable, when, 0, false);
    }

    /**
     * Runs first after `initialDelay` milliseconds, then every `when` milliseconds.
     */
    public long registerRunnable(SafeRunnable runnable, long when, long initialDelay) {
        return registerRunnable(runnable, when, initialDelay, false);
    }

    private synchronized long registerRunnable(SafeRunnable runnable, long when, long initialDelay, boolean runOnUIThread) {
        TaskInfo info = new TaskInfo(runnable, runOnUIThread);
        registered.put(++currentID, getExecutor().scheduleWithFixedDelay(info, initialDelay, when, TimeUnit.MILLISECONDS));
        return currentID;
    }

    /**
     * Runs once after `when` milliseconds. The returned future can be cancelled.
     */
    public Future<?> scheduleOneTimeTask(final SafeRunnable runnable, long when) {
        return scheduleOneTimeTask(runnable, when, false);
    }

    /**
     * Runs once, as soon as a thread is free.
     */
    public Future<?> scheduleOneTimeTask(final SafeRunnable runnable) {
        return scheduleOneTimeTask(runnable, 0, false);
    }

    public Future<?> scheduleOneTimeTask(final SafeRunnable runnable, long when, boolean runOnUIThread) {
        return getExecutor().schedule(new TaskInfo(runnable, runOnUIThread), when, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a runnable that, each time it is run, schedules `runnable` to run once after
     * `when` milliseconds (so the caller, e.g. a menu handler, returns at once).
     */
    public Runnable createDelayedRunnable(final SafeRunnable runnable, final long when) {
        return new Runnable() {
            public void run() {
                scheduleOneTimeTask(runnable, when);
            }
        };
    }

    public void unregisterRunnable(long id) {
        Future<?> future = registered.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    public synchronized void shutdown() {
        // The next schedule call replaces the stopped pool with a new one.
        executor.shutdownNow();
    }

    private synchronized ScheduledExecutorService getExecutor() {
        if (executor.isShutdown()) {
            executor = createExecutor();
        }
        return executor;
    }

    private static ScheduledExecutorService createExecutor() {
        final AtomicInteger count = new AtomicInteger();
        return new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RunnableManager-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static final int POOL_SIZE = 8;

    protected static long currentID = 0;;
    protected ConcurrentHashMap<Long, Future<?>> registered = new ConcurrentHashMap<Long, Future<?>>();;
    protected ScheduledExecutorService executor = createExecutor();

    private static RunnableManager instance = null;;

    private class TaskInfo implements Runnable {
        public TaskInfo(SafeRunnable runnable, boolean isUI) {
            this.runnable = runnable;
            this.isUI = isUI;
        }

        /**
         * UI tasks are posted to the UI thread and skipped once the display is disposed.
         */
        public void run() {
            if (isUI) {
                if (!ZumoUI.getInstance().getDisplay().isDisposed()) {
                    ZumoUI.asyncExec(runnable);
                }
            } else {
                runnable.run();
            }
        }

        public SafeRunnable runnable;
        public boolean isUI;
    }
}
