/*
 * Each pending share change is a database row whose operation is kept as the ShareOp ordinal.
 * getAll reads the rows in ascending id order, and getShareOp turns the stored int back into the
 * enum.
 */
package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;

import java.util.List;

import net.sf.persist.annotations.NoColumn;

/**
 * A share change the user made, queued until SyncUploadShareTask has sent it to the server (so
 * that shares made offline go out once back online). Queue one with save() followed by
 * SyncManager.forceShareUpload().
 */
public class ShareAction extends IdentifiableDatabaseObject {

    private static final String GET_ALL = "SELECT * FROM ShareAction ORDER BY id";

    /**
     * WARNING: stored by ordinal; add new values at the end.
     */
    public static enum ShareOp {
        CREATE_USER_SHARE,
        CREATE_PUBLIC_SHARE,
        REMOVE_USER_SHARE,
        REMOVE_PUBLIC_SHARE
    }

    private long fileId;
    /**
     * This int is the persisted form of the operation. getShareOp derives the enum from it and is
     * not itself a column.
     */
    private int shareOpInternal;
    private int level;
    private String users;
    private String subject;
    private String message;
    private boolean requireSignin;
    private boolean allowShare;
    private boolean isRetry;

    public ShareAction() {
    }

    /**
     * @param users the e-mail addresses, comma separated (user shares)
     */
    public ShareAction(long fileId, ShareOp op, String users, int level, boolean requireSignin,
            boolean allowShare, String subject, String message) {
        this.fileId = fileId;
        // The op is stored by position, so REMOVE_USER_SHARE becomes 2. Reordering or inserting
        // enum values would make rows already saved decode as a different operation.
        this.shareOpInternal = op.ordinal();
        this.users = users;
        this.level = level;
        this.requireSignin = requireSignin;
        this.allowShare = allowShare;
        this.subject = subject;
        this.message = message;
    }

    static List<ShareAction> getAll() {
        // Rows come back sorted by id, so a caller walking this list handles share actions in id
        // order. The message is what gets logged if the read fails.
        return DBServer.getInstance().readList(ShareAction.class, GET_ALL, "Could not read share actions");
    }

    /**
     * Without NoColumn the persistence layer would treat this derived getter as a column of its
     * own.
     */
    @NoColumn
    public ShareOp getShareOp() {
        ShareOp[] ops = ShareOp.values();
        // An out-of-range stored value, such as 4 or -1, matches no operation and yields null, so
        // callers must allow for a null op.
        return (shareOpInternal >= 0 && shareOpInternal < ops.length) ? ops[shareOpInternal] : null;
    }

    public long getFileId() { return fileId; }
    public void setFileId(long fileId) { this.fileId = fileId; }

    public int getShareOpInternal() { return shareOpInternal; }
    public void setShareOpInternal(int shareOpInternal) { this.shareOpInternal = shareOpInternal; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    public String getUsers() { return users; }
    public void setUsers(String users) { this.users = users; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public boolean getRequireSignin() { return requireSignin; }
    public void setRequireSignin(boolean requireSignin) { this.requireSignin = requireSignin; }

    public boolean getAllowShare() { return allowShare; }
    public void setAllowShare(boolean allowShare) { this.allowShare = allowShare; }

    public boolean getIsRetry() { return isRetry; }
    public void setIsRetry(boolean isRetry) { this.isRetry = isRetry; }
}
