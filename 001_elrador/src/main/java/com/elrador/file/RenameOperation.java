package com.elrador.file;

import com.elrador.filesystem.FileLock;
import com.elrador.transactions.TransactionalOperation;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

/**
 * Shares the TransactionalOperation table with the other operation kinds.
 */
@Table(name="TransactionalOperation")
public class RenameOperation extends TransactionalOperation {

    public static String FROM_FW = "fw";
    public static String FROM_SERVER = "server";
    public static String SERVER_ID = "serverId";

    // this serves as a cache so that we don't have to keep
    // looking for the destination by path
    RemoteFile dest;
    boolean reRun;
    
    /**
     * Used when a persisted operation is loaded. reRun true makes the rename skip the overwrite
     * checks on the destination.
     */
    public RenameOperation() {
        reRun = true;
    }
    
    public RenameOperation(String serverId, long sourceFileId, RemoteFile destFile, String otherPath, boolean fromServer, boolean fromFW) {
        this(sourceFileId, destFile, otherPath, fromServer, fromFW);
        // Kept with the operation so that a replay finds the destination under the same root
        // (none for the main drive).
        if (serverId != null) {
            setProp(SERVER_ID, serverId);
        }
    }

    /**
     * A fresh operation; reRun false enables the destination checks in doOperation.
     */
    public RenameOperation(long sourceFileId, RemoteFile destFile, String otherPath, boolean fromServer, boolean fromFW) {
        super(sourceFileId, Action.RENAME);
        this.dest = destFile;
        this.setDestPath(otherPath);
        this.reRun = false;
        this.setFromServer(fromServer);
        this.setFromFW(fromFW);
    }

    // Rename the source file to the destination. An existing destination is
    // deleted first if possible.
    public void doOperation() throws Exception {

        FileLock destLock = null, srcLock = null;
        Lock xactionFileLock = null;

        // Lock order is the global move lock, then the source, then the destination. The finally
        // block releases them in reverse.
        Lock moveLock = FileLock.getMoveLock();

        try {
            boolean fromServer = false;
            boolean fromFW = false;
            
            fromServer = getFromServer();
            fromFW = getFromFW();
            // A fresh operation saves dest to obtain an id and stores it on the op, so a replay
            // can find the destination through loadDest.
            if (dest != null) {
                // changes to this field don't end up being persisted to the ops without this.
                if (!dest.existsInDB()) {
                    dest.save();
                }
                this.setDestFileId(dest.getId());
                this.save();
            } else {
                loadDest();
            }

            moveLock.lock();
            xactionFileLock = moveLock;
            RemoteFile serverFile = RemoteFile.getById(this.getSourceFileId());
            if (serverFile == null) {
                log.info("Source file with id: "+this.getSourceFileId()+" is null. Move cannot happen");
                throw new IOException("Source file is deleted");
            }
            srcLock = new FileLock(serverFile);
            destLock = new FileLock(dest);
            boolean result = false;

            srcLock.acquire();
            // Reload after locking to see the current state; null means the source was deleted
            // meanwhile.
            RemoteFile reloaded = serverFile.reload();
            
            if (reloaded == null) {
                log.info("Source file with id: "+this.getSourceFileId()+" is null. Move cannot happen");
                throw new IOException("Source file is deleted");
            }
            // Same file, so this is a rename in place: only the last path component is used, and
            // the destination lock is never taken.
            if (reloaded.equals(dest)) {
                // source and destination are the same file, rename it under its parent
                File file = new File(this.destPath);
                result = reloaded.renameToUnderParent(dest, fromServer, fromFW, file.getName());
            } else {
                // lock on the destination
                destLock.acquire();
                dest = dest.reload();

                // The destination row vanished while we waited. Drop its lock, resolve it again
                // through loadDest, and lock the new entry.
                if (dest == null) {
                    destLock.release();
                    // This case should happen when while waiting for the server lock another user overwrites the dest
                    // that we had, ex:
                    // 1. mv TestFolderA\file.txt TestFolderB\file2.txt    (works same for file that doesn't end in .txt)
                    // 2. mv TestFolder.\file2.txt TestFolderA\file.txt
                    log.warn("after reloading dest is null");
                    
                    loadDest();

                    destLock = new FileLock(dest);
                    destLock.acquire();
                    dest = dest.reload();

                    if (dest == null) {
                        throw new IOException("Dest is null after reload");
                    }
                }

                // A server rename onto a live, locally changed file: local changes win, so the
                // source is deleted and nothing is moved. The return still releases the locks
                // through finally.
                if (!reRun && fromServer && !dest.getIsDeleted() && dest.getIsLocalContentOrMetadataChanged()) {
                    log.warn("While renaming to "+dest+" another file with that name already exists and is localChanged");
                    log.info("hard deleting since "+this+" was renamed to from server");
                    reloaded.deleteLocalAndDb();
                    return;
                }

                // Replays and FW renames skip deleting the destination; result stays false but is
                // not treated as an error below.
                if (reRun || fromFW) {
                    // explicitly continue with the rename
                } else if (dest.getIsDir()) {
                    // dest is a directory. If all on the server or no children,
                    // delete all locally and try again
                    if (!dest.shouldIgnoreRecursive() && !dest.getIsDeleted()) {
                        log.error("Cannot move to a folder that already exists and is non empty.");
                        result = false;
                    } else {
                        result = dest.deleteAllFromDb();
                        destLock.release();

                        if (result) {
                            // look the destination up by path again
                            dest = RemoteFile.getByPath(getServerId(), this.getDestPath(), true, fromServer);
                            // Only the -2 id proceeds; any other id is treated as another thread's
                            // entry and fails the move.
                            if (dest.getId() == -2) {
                                dest.save();
                                destLock = new FileLock(dest);
                                destLock.acquire();
                                dest = dest.reload();
                            } else {
                                // some other user created another thing on the same spot
                                log.error("Another dest was created on another thread. Fail this move to "+dest);
                                result = false;
                            }
                        }
                    }
                } else {
                    // can overwrite a non dir
                    result = dest.deleteLocal(fromServer);
                }

                if (!reRun && !fromFW && !result) {
                    log.error(dest+" exists and is not deletable. But trying to rename "
                            +this+" to "+dest);
                    throw new IOException("Could not rename since it destination file exists, but we couldn't delete it for "+dest);
                }

                if (dest != null) {
                    result = reloaded.move(dest, fromServer, fromFW);
                }
            }

            // On failure the destination row is removed unless it is the source itself.
            if (!result) {
                log.error("Error renaming "+reloaded+" to "+dest);

                if (!reloaded.equals(dest)) {
                    dest.deleteAllFromDb();
                }

                throw new IOException("Could not rename "+reloaded+" to "+dest);
            } else {
                log.info("***********successfully renamed to "+dest);
                reloaded.save();
                reloaded.invalidateAllInPath();
            }
        } finally {
            if (destLock != null) {
                destLock.release();
            }
            
            if (srcLock != null) {
                srcLock.release();
            }

            if (xactionFileLock != null) {
                xactionFileLock.unlock();
            }
        }
    }

    /**
     * The flags live in the otherProperties table rather than in columns. A missing key reads as
     * false; a present value must be a Boolean.
     */
    public @NoColumn boolean getFromServer() {
        Hashtable otherProperties = this.getOtherProperties();

        if (otherProperties != null && otherProperties.containsKey(FROM_SERVER)) {
            return ((Boolean)otherProperties.get(FROM_SERVER)).booleanValue();
        } else {
            return false;
        }
    }

    public @NoColumn boolean getFromFW() {
        Hashtable otherProperties = this.getOtherProperties();

        if (otherProperties != null && otherProperties.containsKey(FROM_FW)) {
            return ((Boolean)otherProperties.get(FROM_FW)).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * The server id of the root the paths belong to; null for the main drive.
     */
    public @NoColumn String getServerId() {
        return (String) getProp(SERVER_ID);
    }

    /**
     * Writes the table back so the flag is stored with the operation.
     */
    public void setFromServer(boolean fromServer) {
        Hashtable otherProperties = this.getOtherProperties();

        if (otherProperties == null) {
            otherProperties = new Hashtable();
        }

        otherProperties.put(FROM_SERVER, Boolean.valueOf(fromServer));
        this.setOtherProperties(otherProperties);
    }

    public void setFromFW(boolean fromFW) {
        Hashtable otherProperties = this.getOtherProperties();

        if (otherProperties == null) {
            otherProperties = new Hashtable();
        }

        otherProperties.put(FROM_FW, Boolean.valueOf(fromFW));
        this.setOtherProperties(otherProperties);
    }

    /**
     * Prefers the cached dest, then the stored id, then the stored path, which covers a
     * destination deleted after queuing.
     */
    private void loadDest() {
        if (dest != null) {
            return;
        }

        dest = RemoteFile.getById(getDestFileId());
        // This can happen if the dest was deleted since we queued
        // but we have the path of the new location of the dest.

        if (dest == null && this.getDestPath() != null) {
            dest = RemoteFile.getByPath(getServerId(), this.getDestPath(), true, this.getFromServer());
        }
    }
}
