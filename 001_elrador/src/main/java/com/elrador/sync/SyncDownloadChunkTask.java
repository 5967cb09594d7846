/*
 * Runs one background download of metadata chunks not yet acquired, fetching a page at a time
 * inside a database transaction, reporting progress through the inherited SyncTask members, and
 * calling schedule again when the worker thread ends.
 */
package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.filesystem.Chunk;
import com.elrador.remote.ServerAPI;
import com.elrador.util.SafeRunnable;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Downloads Metadata chunks
 */
public class SyncDownloadChunkTask
    extends SyncTask 
{
    protected static I18n i18n = I18nFactory.getI18n(SyncDownloadChunkTask.class,"com.elrador.i18n.Messages");
    private Thread         downloadChunkThread = null;
    
	@Override
	public TaskType getType() {
        return TaskType.DOWNLOAD_CHUNK;
	}

    public String getStatus() {
        return null;
    }
    
    /**
     * Progress is offset by startSize, so counts from the server call are added to the amount the
     * task began from.
     */
    @Override
    public void dispatchProgress(long progress, long total) {    
        super.dispatchProgress(startSize + progress, total);
    }

    @Override
	public void runTask() throws Exception {
        // A non-null thread means a download is still running, so a repeated call returns without
        // starting a second worker.
        if (downloadChunkThread != null)
            return;

        SafeRunnable task = new SafeRunnable() {
            @Override
            public void safeRun() { 
                try {
                	downloadMetadataChunks();
                    runComplete();

                } catch (Exception e) {
                    log.error("Error in Download Chunk Task", e);
                    // A failure only counts a retry here; the finally block still clears the
                    // thread and calls schedule, so a later run can start.
                    numTries++;
                } finally {
                    downloadChunkThread = null;
                    schedule();
                }
            }
        };
        
        downloadChunkThread = new Thread(task,"SyncDownloadChunk");
        downloadChunkThread.setPriority(Thread.MIN_PRIORITY);
        downloadChunkThread.setDaemon(true);
        downloadChunkThread.start();        
	}
    
    private void downloadMetadataChunks() throws RemoteServerException {
		// The total is taken once before the loop; each pass then asks for the next page of up to
		// 250 still-unacquired chunks.
		total = Chunk.getUnacquiredMetadataChunksCount();
		completed = 0;
    	try {
			while (completed < total) {
				DBServer.getInstance().startTransaction();
				try {
					List <Chunk> chunks = Chunk.getUnacquiredMetadataChunksPage(250);
					if (chunks == null || chunks.size() == 0) {
						return;
					}
					boolean downloaded = ServerAPI.getInstance().getMetadataChunks(chunks, this, total);
					log.info("Downloaded " + chunks.size() + " chunks, success: " + downloaded);
					
					if (!downloaded) {
						return;
					} else {
						// completed grows by total rather than by the page size, so one successful
						// page ends the loop and the check below requests another download round.
						completed += total;
					}
				} finally {
					DBServer.getInstance().finishTransaction();
					Thread.yield();
				}
			}
		
			if (completed > 0) {
				log.info("Scheduling another chunk download");
				SyncManager.getInstance().forceDownloadChunks();
			}
    	} finally {
			// The reset and dispatchComplete run on every exit: an empty page, a failed download
			// or an escaping exception.
			completed = 0;
			total = 0;
			dispatchComplete();
    	}
	}
}
