package com.elrador.app;

import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schedules repeating and one-time tasks on a shared daemon timer.
 */
public class RunnableManager {
    public static RunnableManager getInstance() {
        if (instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    private RunnableManager() {
    }

    /**
     * Runs at once and then every `when` milliseconds, which must be positive. Returns the id for
     * unregisterRunnable. If the timer was cancelled, a new daemon timer takes its place.
     */
    public long registerRunnable(SafeRunnable runnable, long when, boolean runOnUIThread) {
        TaskInfo info = new TaskInfo(runnable, runOnUIThread);
        registered.put(++currentID, info);
        try {
            timer.schedule(info, 0, when);
        } catch (IllegalStateException e) {
            timer.cancel();
            timer = new Timer(true);
            timer.schedule(info, 0, when);
        }
        return currentID;
    }

    /**
     * Runs once after `when` milliseconds. The returned task can be cancelled.
     */
    public TimerTask scheduleOneTimeTask(final SafeRunnable runnable, long when) {
        TimerTask task = new TimerTask() {
            public void run() {
                runnable.run();
            }
        };

        try {
            timer.schedule(task, when);
        } catch (IllegalStateException e) {
            timer.cancel();
            timer = new Timer(true);
            timer.schedule(task, when);
        }
        return task;
    }

    public void unregisterRunnable(long id) {
        TaskInfo info = registered.remove(id);
        if (info != null) {
            info.cancel();
        }
    }

    public void shutdown() {
        // The next schedule call replaces the cancelled timer with a new one.
        timer.cancel();
    }

    protected static long currentID = 0;;
    protected ConcurrentHashMap<Long, TaskInfo> registered = new ConcurrentHashMap<Long, TaskInfo>();;
    protected Timer timer = new Timer(true);

    private static RunnableManager instance = null;;

    private class TaskInfo extends TimerTask {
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
