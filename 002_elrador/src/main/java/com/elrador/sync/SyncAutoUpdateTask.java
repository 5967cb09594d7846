/*
 * Asks the server for a client auto-update for the configured flavor and passes the reply to the
 * platform updater, at most once per the task type's delay.
 */
package com.elrador.sync;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.remote.ServerAPI;
import com.elrador.update.AutoUpdater;

public class SyncAutoUpdateTask extends SyncTask {

    private final AutoUpdater updater;

    private long lastRun;

    public SyncAutoUpdateTask() {
        this.updater = AutoUpdater.getForPlatform();
        lastRun = 0;
    }

    @Override
    public TaskType getType() {
        return TaskType.SYNC_AUTO_UPDATE;
    }

    @Override
    public void runTask() throws Exception {
        synchronized (this) {
            // lastRun starts at 0, so the first call always checks. With a delay of 3600000 ms, a
            // call made 1000 ms after the last run does nothing.
            if ((System.currentTimeMillis() - lastRun) > this.getType().getDelay()) {
                log.info("checking for auto update");
                // Set before the download, so even a failing download waits a full delay before
                // the next try.
                lastRun = System.currentTimeMillis();
                updater.downloadIfNeeded(ServerAPI.getInstance().getClientAutoUpdate(
                        GeneralConfig.getFlavor()));
            }
        }
    }
}
