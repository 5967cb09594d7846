package com.elrador.filesystem;

import com.elrador.configuration.SpeedSettings;
import com.elrador.exceptions.OperationCanceledException;
import com.elrador.exceptions.QuotaException;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.MiniProgressManager;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.StatusConsolePage;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Downloads the remote chunks of a file range described by a <code>ChunkParser</code>
 * and notifies waiting threads once the requested position has been reached.
 */
public class StreamerThread extends ProgressDispatcher implements Runnable, ProgressListener {

	/**
	 * Maximum number of milliseconds to wait for file transfer to complete
	 */
	public static final long MAX_WAIT_TIME = 45000;
	
	/**
	 * Total attempts per chunk, counting the first one.
	 */
	private static final int NUM_TRIES = 3;
	
	/**
	 * ChunkParser for this stream
	 */
	private ChunkParser cp;
	
	/**
	 * Current priority
	 */
	private int priority;

	/**
	 * Remote chunks to download
	 */
	private List<RemoteDataChunk> chunksToFetch;
	
	/**
	 * Whether or not the operation has completed
	 */
	private boolean isDone;
	
	/**
	 * Whether or not the operation was canceled
	 */
	private boolean isCanceled;
	
	/**
	 * The entity that requested this stream
	 */
	private Source source;
	
    /**
     * Log object
     */
     private Log log = LogFactory.getLog(StreamerThread.class);

     /**
      * True once waiting threads have been notified
      */
     private boolean notified;
     
     /**
      * Controls whether the object is actively dispatching notifications
      */
     private boolean canNotify;

     /**
      * Base chunk size
      */
     private long chunkSize;
     
     /**
      * File position that, once downloaded, causes waiting threads to be notified
      */
     private long positionToNotify;
     
     /**
      * Progress dispatcher for the UI
      */
     private SpeedProgressDispatcher uiProgress;
	/**
	 * C'tor
	 * 
	 * @param cp
	 * @param source
	 * @param priority
	 */
	StreamerThread(ChunkParser cp, Source source, int priority) {
		uiProgress = new SpeedProgressDispatcher(true);
		this.cp = cp;
		this.isDone = false;
		this.notified = false;
		this.priority = priority;
		this.source = source;
		this.isCanceled = false;
		// Waiters are only woken by progress once canNotify is set true.
		this.setCanNotify(false);
		
		// Filesystem requests use a chunk size chosen for the specific file; other sources use the
		// general setting.
		if (source == Source.FS)
			chunkSize = SpeedSettings.getDownloadChunkSize(cp.getRemoteFile());
		else
			chunkSize = SpeedSettings.getDownloadChunkSize();
		
		RemoteFile file = cp.getRemoteFile();
		super.setProgressFrequency(500);
		setCurrentFile(file);
		// Listens to its own progress, so that progressUpdate can wake waiters once
		// positionToNotify is reached.
		super.addProgressListener(this);
		
		uiProgress.setProgressFrequency(200);
		uiProgress.setCurrentFile(file);
		// The UI starts counting from the bytes already on disk, so the speed reflects only newly
		// downloaded data.
		uiProgress.setStartSize(file.getLocalFile().length());
		
		// The progress entry opens at construction, while the streamer may still be waiting in the
		// queue.
		MiniProgressManager.openFileProgress(uiProgress, file);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		ServerAPI server = ServerAPI.getInstance();
        
		try {
			setCurrentFile(cp.getRemoteFile());
			if (ZumoUI.getInstance() != null) {
				StatusConsolePage statusPage = (StatusConsolePage)ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
				statusPage.registerTransferEntry(getUIProgress(), true);
			}
			
			NativeHelper.refreshFile(cp.getRemoteFile());

			chunksToFetch = cp.getRemoteChunks(true);
			// The requested end, not the padded fetch end. For example, position 1000 with 500
			// bytes to read gives 1500.
			positionToNotify = cp.getPosition() + cp.getBytesToRead();
			
			for (RemoteDataChunk chunk : chunksToFetch) {
				int numTries = 1;
				boolean error = false;
				// Zero-size chunks are skipped without any request.
				if (chunk.getSize() != 0) {
					do {
						try {
							// Going offline ends the retries for this chunk at once. The break
							// below then also skips the remaining chunks.
							if (ConnectionHandler.isOffline()) {
								error = true;
								break;
							}
							server.getFile(cp.getRemoteFile(), chunk, this);
							error = false;
						} catch (IOException e) {
							// Quota and cancel errors are not retried
							if (e instanceof QuotaException ||
								e instanceof OperationCanceledException)
								throw (e);
							
							log.error("Attempt #" + numTries + " Error while streaming file " + cp.getRemoteFile(), e);
							error = true;
						}
					} while (error && numTries++ < NUM_TRIES);
					// A chunk that fails every attempt stops the loop without throwing, so the
					// auto-correct check below still runs.
					if (error) break;
				}
			}

			// When there is nothing to read or no remote chunk, the file's metadata is corrected
			// instead.
			if (cp.getBytesToRead() == 0 || 
				chunksToFetch.size() == 0) {
				log.info("AutoCorrecting file with no remote chunks " + cp.getRemoteFile());
				RemoteFile.autoCorrectAndSave(cp.getRemoteFile());
				
			}
			
		} catch (IOException e) {
			log.error("Error while streaming file " + cp.getRemoteFile(), e);
		} catch (Exception e2) {
			log.error("Unexpected error while streaming for file " + cp.getRemoteFile(), e2);
		} finally {
			// Notify clients that stream has fully completed
		    synchronized(this) {
                // Set under the monitor so a waiter in enqueueStreamer sees either isDone or this
                // notifyAll.
                isDone = true;
		    	notifyAll();
		    }
		    
		    // Report completion to the streamer manager
		    StreamerManager.getInstance().reportCompletion(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.elrador.io.ProgressDispatcher#setCurrentFile(com.elrador.file.RemoteFile)
	 */
	@Override
	public synchronized void setCurrentFile(RemoteFile current) {
		super.setCurrentFile(current);
		uiProgress.setCurrentFile(current);
	}
	
	/* (non-Javadoc)
	 * @see com.elrador.io.ProgressDispatcher#dispatchProgress(long, long)
	 */
	@Override
	public synchronized void dispatchProgress(long lastCurrent, long unused) {
		RemoteFile file = getCurrentFile();
		// The second argument is ignored; progress is always measured against the file's server
		// size.
		super.dispatchProgress(lastCurrent, file.getServerSize());
		uiProgress.dispatchProgress(lastCurrent, file.getServerSize());
	}

	/* (non-Javadoc)
	 * @see com.elrador.io.ProgressDispatcher#dispatchComplete()
	 */
	@Override
	public synchronized void dispatchComplete() {
		super.dispatchComplete();
		RemoteFile file = getCurrentFile();
		// Only a fully downloaded file is shown as complete from zero in the UI.
		if (file.getLocalFile().length() == file.getServerSize()) { // only true if fully sync'd
			uiProgress.setStartSize(0);
			uiProgress.dispatchProgress(file.getServerSize(), file.getServerSize());
		}
		uiProgress.dispatchComplete();
	}

	/**
	 * Calls <code>wait()</code> for the current calling thread for up to <code>MAX_WAIT_TIME</code>
	 * @throws InterruptedException
	 */
	public void waitWithTimeout() throws InterruptedException {
		// The caller must hold this object's monitor. A timeout and a notify look the same to the
		// caller.
		wait(MAX_WAIT_TIME);
	}

	public void progressComplete(RemoteFile file) {
		// Wakes waiters but does not set notified, so a later progressUpdate can wake them again.
		if (needToNotify() && canNotify()) {
    		synchronized(this) {
    			notifyAll();
    		}
    	}
	}

	/**
	 * Progress callback; notifies waiting threads once the download has
	 * reached the position to notify.
	 */
	public void progressUpdate(RemoteFile file, long current, long size) {
		if (needToNotify() && canNotify()) {
			// Waiters are woken once per target. After that both flags block further wake-ups
			// until concat resets notified.
			if (current >= getPositionToNotify()) {
	    		synchronized(this) { notifyAll(); }
	    		notified = true;
	    		setCanNotify(false);
			}
		}
	}
	
	/**
	 * Accessor
	 * @return
	 */
	public long getPositionToNotify() {
		return positionToNotify;
	}
		
	/**
	 * Accessor
	 * @return
	 */
	public boolean needToNotify() {
		return !notified;
	}
	
	/**
	 * Signals the streamer to be canceled.
	 */
	public void cancel() {
		// The active request is looked up by file, so any request in flight for this file is
		// aborted.
		HttpRequestBase activeMethod = ServerAPI.getInstance().getActiveMethods().get(cp.getRemoteFile());
		if (activeMethod != null)
			activeMethod.abort();
		
		isCanceled = true;
		// Closes the progress displays even if run() never started.
		dispatchComplete();
		// signal wait()ers to continue
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * Describes whether the operation was canceled or not.
	 * @return
	 */
	public boolean isCanceled() {
		return isCanceled;
	}
	
	/**
	 * Describes whether the operation is completed or not.
	 * @return
	 */
	public boolean isDone() {
		return isDone;
	}
	
	/**
	 * Overrides the method in ProgressDispatcher so that the UI progress
	 * starts from the size already downloaded locally.
	 * 
	 * @param startSize
	 */
	@Override
	public void setStartSize(long startSize) {
		super.setStartSize(startSize);
		// The parameter applies only to this dispatcher. The UI always restarts from the current
		// local file length.
		uiProgress.setStartSize(getCurrentFile().getLocalFile().length());
	}
	
	/**
	 * Sets the priority for this streamer
	 * @param priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Accessor
	 * @return
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return the source
	 */
	public Source getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(Source source) {
		this.source = source;
	}

	/**
	 * Accessor
	 * 
	 * @return start
	 */
	public long getFetchStart() {
		return cp.getPosition();
	}
	
	/**
	 * Accessor
	 * 
	 * @return
	 */
	public long getFetchEnd() {
		// Download at LEAST a chunk size, even if less is requested
		long fetchLen = cp.getBytesToRead() > getChunkSize() ? cp.getBytesToRead() : getChunkSize();
		return getFetchStart() + fetchLen;
	}

	/**
	 * Returns true if this streamer covers the whole range requested by <code>that</code>
	 * for the same file.
	 * 
	 * @param that
	 * @return
	 */
	public boolean contains(StreamerThread that) {
		if (!getCurrentFile().equals(that.getCurrentFile()))
			return false;
		
		// This streamer's padded end is compared against the other's exact requested end. Start 0,
		// chunk size 1000 contains a request at 200 for 300 bytes, because 500 <= 1000.
		boolean isOverlap = this.getFetchStart() <= that.getFetchStart() &&
		                    this.getFetchEnd() >= (that.getFetchStart() + that.cp.getBytesToRead());
		if (isOverlap)
			log.debug(this.toString() + " contains " + that.toString() + " for file " + cp.getRemoteFile());
		return isOverlap;
	}
	
	/**
	 * Concatenates this streamer with <code>that</code>
	 * @param that
	 */
	public void concat(StreamerThread that) {
		// Only the wake-up target moves. The fetched range is unchanged, so this relies on
		// contains() having already confirmed the coverage.
		this.positionToNotify = that.getFetchStart() + that.getChunkParser().getBytesToRead();
		this.notified = false;
	}
	
	/**
	 * Returns chunk parser used to generate this streamer thread
	 * @return
	 */
	public ChunkParser getChunkParser() {
		return cp;
	}
	
	/**
	 * Get a general size for streaming files.
	 * @return the chunkSize
	 */
	public long getChunkSize() {
		return chunkSize;
	}

	public void setCanNotify(boolean canNotify) {
		this.canNotify = canNotify;
	}

	public boolean canNotify() {
		return canNotify;
	}
	
	/**
	 * This progress dispatcher is for use in external classes and updates at a different
	 * frequency. It manages a consistent start point to allow download speed calculations.
	 * @return
	 */
	public ProgressDispatcher getUIProgress() {
		return uiProgress;
	}
	
	@Override
	public String toString() {
		return "StreamerThread: " + getCurrentFile().getName()
			+ " start: " + cp.getPosition()
			+ " and fetching " + getFetchEnd();
	}
	
	/**
	 * The streamer source is the entity requesting this streamer.
	 */
	public enum Source {
		/**
		 * The file is being sync'ed with the mirror
		 */
		SYNC(1),
		/**
		 * The file is being prefetched.
		 */
		PREFETCH(2),
		/**
		 * The priority associated with the Filesytem or virtual drive operations.
		 */
		FS(10); 
		
		private int priority;
		
		/**
		 * Higher numbers are served first in the manager's queue, so FS outranks PREFETCH, which
		 * outranks SYNC.
		 */
		Source(int priority) {
			this.priority = priority;
		}
		
		public int getPriority() {
			return priority;
		}
	}
}
