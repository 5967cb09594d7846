package com.elrador.sync;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;

import java.util.List;

/**
 * Sends the queued share changes (ShareAction rows) to the server, oldest first. A change whose
 * file is not on the server yet waits for its upload; one the server refuses is tried once more
 * on a later run, then dropped. While the server is offline the queue is kept as it is.
 */
public class SyncUploadShareTask extends SyncTask {

    @Override
    public TaskType getType() {
        return TaskType.UPLOAD_SHARE;
    }

    @Override
    public void runTask() throws Exception {
        if (SyncManager.getInstance().isTransferPausedOrFinished()) {
            return;
        }
        List<ShareAction> actions = ShareAction.getAll();
        if (actions == null || actions.isEmpty()) {
            runComplete();
            return;
        }
        ServerAPI api = ServerAPI.getInstance();
        boolean waiting = false;
        for (ShareAction action : actions) {
            RemoteFile file = RemoteFile.getById(action.getFileId());
            if (file == null || file.getIsDeleted() || action.getShareOp() == null) {
                log.info("Dropping share action " + action.getId() + ": its file is gone");
                action.delete();
                continue;
            }
            if (!file.hasRemoteId()) {
                // sent once the file has been uploaded
                waiting = true;
                continue;
            }
            try {
                switch (action.getShareOp()) {
                case CREATE_USER_SHARE:
                    api.createUserShare(file, action.getUsers(), action.getLevel(),
                            action.getRequireSignin(), action.getAllowShare(),
                            action.getSubject(), action.getMessage());
                    break;
                case CREATE_PUBLIC_SHARE:
                    api.createPublicShare(file);
                    break;
                case REMOVE_USER_SHARE:
                    api.removeUserShare(file, action.getUsers());
                    break;
                case REMOVE_PUBLIC_SHARE:
                    api.removePublicShare(file);
                    break;
                }
                log.info("Sent share action " + action.getShareOp() + " for " + file);
                action.delete();
            } catch (ServerOfflineException e) {
                throw e;
            } catch (RemoteServerException e) {
                if (action.getIsRetry()) {
                    log.error("Share action " + action.getShareOp() + " for " + file + " failed again, dropping it", e);
                    action.delete();
                } else {
                    log.warn("Share action " + action.getShareOp() + " for " + file + " failed, will retry", e);
                    action.setIsRetry(true);
                    action.save();
                    waiting = true;
                }
            }
        }
        if (!waiting) {
            runComplete();
        }
    }
}
