package com.elrador.filesystem;

import com.elrador.app.component.ShutdownComponent;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintains a priority queue of StreamerThreads as well as which ones are currently running.
 */
public class StreamerManager implements ShutdownComponent {
	/**
	 * Read once by the constructor as the pool size and again by every startNextStreamers pass as
	 * the running limit. Changing it after the instance exists changes only that limit, not the
	 * number of pool threads.
	 */
	public static int NUM_THREADS = 3;
	
	/**
	 * Singleton
	 */
	protected static StreamerManager instance;
	
	public static StreamerManager getInstance() {
	    if (instance == null) {
	        instance = new StreamerManager();
	    }
	    return instance;
	}
	
	private Log log = LogFactory.getLog(StreamerManager.class);
	
	/**
	 * Executor to control the number of active streamers
	 */
	protected ExecutorService exec;
	
	/**
	 * Streamers currently waiting to execute
	 */
	protected Set<StreamerThread> queue;
	
	/**
	 * Streamers currently running
	 */
	protected Set<StreamerThread> activeStreamers;
	
	/**
	 * True if the manager should accept new requests
	 */
	private boolean isRunning;
	
	protected StreamerManager() {
		exec = Executors.newFixedThreadPool(NUM_THREADS);
		activeStreamers = Collections.synchronizedSet(new HashSet<StreamerThread>());
		queue = Collections.synchronizedSet(new TreeSet<StreamerThread>(new StreamerComparator()));
		isRunning = true;
	}

	/**
	 * Comparator that sorts <code>StreamerThread</code> objects according to priority
	 *
	 */
	protected class StreamerComparator implements Comparator<StreamerThread> {
		/**
		 * Reversed order, so the highest priority sorts first in the queue. For example, an FS
		 * streamer (10) is started before a SYNC streamer (1).
		 */
		public int compare(StreamerThread o1, StreamerThread o2) {
			int priority1 = o1.getPriority();
			int priority2 = o2.getPriority();
			if (priority1 < priority2)
				return 1;
			else if (priority1 == priority2)
				return o1 == o2 ? 0 : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			else
				return -1;
		}
	}
	
	/**
	* <p>
	*   Delegate method for queuing a streamer.  Typically the streamer will be added to 
	*   the queue, unless an existing streamer already covers the requested range
	*   of the same file, in which case the two are combined.
	* <p>
	* 
	* @param	cp			Chunk Parser describing the range to stream
	* @param	source		Entity requesting the streamer
	* @param	waitFlag	True if the caller should wait for the streamer
	* 						(up to a timeout) before returning
	* 
	*/
	public StreamerThread enqueueStreamer(ChunkParser cp,
			StreamerThread.Source source,
			boolean waitFlag) {
		// Returns null after shutdown, so callers must handle a null streamer.
		if (!isRunning)
			return null;
		
		StreamerThread newStreamer = new StreamerThread(cp, source, source.getPriority());
		StreamerThread overlapStreamer = null;
		boolean isOverlapInQueue = false;
		
		synchronized(this) {
			// PREFETCH requests never merge with another streamer; they are always queued as new
			// streamers.
			if (source != StreamerThread.Source.PREFETCH) {
				// First look in activeStreamers
				overlapStreamer = getOverlapStreamer(activeStreamers, newStreamer);

				// Then check pending queue
				if (overlapStreamer == null) {
					// The flag is set even when the queue has no match, but it is only read when
					// overlapStreamer is non-null.
					overlapStreamer = getOverlapStreamer(queue, newStreamer);
					isOverlapInQueue = true;
				}
			}
		
			// Update/extend the already queued streamer
			if (overlapStreamer != null) {
				if (isOverlapInQueue) {
					// If queued, remove existing streamer before its priority changes
					queue.remove(overlapStreamer);
				}
				// Priority is only ever raised by a merge, never lowered.
				if (newStreamer.getPriority() > overlapStreamer.getPriority()) {
					// Since the current streamer is either queued to be downloaded or 
					// downloading, changing the priority is okay.
					overlapStreamer.setPriority(newStreamer.getPriority());
				}
				log.debug("Combining streamers, old: " + overlapStreamer
						+ "\nnew: " + newStreamer);
				
				// From here on the caller gets the existing streamer back, so any wait below is on
				// the merged streamer.
				overlapStreamer.concat(newStreamer);
				newStreamer = overlapStreamer;
				
				if (isOverlapInQueue) {
					// If queued, re-adding the existing streamer will resort the queue
					queue.add(newStreamer);
				}
				// If active, it is too late
				// to change queue order or to execute the streamer
			}
		}
		
		if (overlapStreamer == null) {
			// The queue is searched before the active set. A higher-priority request cancels the
			// streamer found, but the new one is still queued either way.
			StreamerThread existingStreamer = getStreamer(cp.getRemoteFile());
			if (existingStreamer != null) {
				if (newStreamer.getPriority() > existingStreamer.getPriority()) {
					log.info("Canceling streamer: " + existingStreamer
							+ "\nbecause of: " + newStreamer);
					existingStreamer.cancel();
				}
			}
			queue.add(newStreamer);
		}
		// Runs after the queue changes so that a free slot is filled right away.
		startNextStreamers();

		if (waitFlag) {
			try {
				// isDone is checked under the same monitor that run() uses to set it. A completion
				// that happens between the check and the wait therefore cannot be missed.
				synchronized (newStreamer) {
					if (!newStreamer.isDone()) {
						// Returns on timeout too, so the streamer may still be unfinished when it
						// is returned.
						newStreamer.waitWithTimeout();
					} else {
						log.debug("Not waiting on streamer, already done");
					}
				}
			} catch (InterruptedException e) {
				log.error("Streamer client wait unexpectedly interrupted.", e);
			}
		}
		return newStreamer;
	}
	
	/**
	 * Instantiates a new streamer for the entire file, enqueues it and returns it for progress information.
	 * @param file
	 * @return
	 */
	public StreamerThread fetchFile(RemoteFile file) {
		// The whole file from offset 0, queued as SYNC without waiting.
		return fetchFile(file, StreamerThread.Source.SYNC, 0, file.getLatestSize());
	}
	
	/**
	 * Instantiates a new streamer, enqueues it and returns it for progress information.
	 * @param file	The full remote file object that the streamer will be pulling data for.
	 * @param start	The start position in the file
	 * @param length The length to pull
	 * @return
	 */
	public StreamerThread fetchFile(RemoteFile file, StreamerThread.Source source, long start, long length) {
		return enqueueStreamer(new ChunkParser(file, start, length), source, false);
	}
	
	/**
	 * Called by a streamer when it finishes; removes it from the active set and starts queued streamers
	 * @param stream
	 */
	public void reportCompletion(StreamerThread stream) {
		log.debug("Finished streamer: " + stream);
		// Freeing the slot before startNextStreamers lets a queued streamer take this one's place.
		activeStreamers.remove(stream);
	
		synchronized (stream) {
			stream.dispatchComplete();
		}
		RemoteFile file = stream.getCurrentFile();
		if (file.isCached()) {
			NativeHelper.refreshFile(file);
		}
		startNextStreamers();
	}
	
	/**
	 * Number of streamers currently running
	 * @return
	 */
	public int numCurrentlyStreaming() {
		return activeStreamers.size();
	}
	
	/**
	 * Returns true if a streamer for <code>file</code> is queued or running
	 * @param file
	 * @return
	 */
	public boolean isQueued(RemoteFile file) {
		// A synchronized set must be locked by hand while iterating, or a concurrent add or remove
		// can break the loop.
		synchronized (queue) {
			for (StreamerThread stream : queue) {
				if (stream.getCurrentFile().equals(file))
					return true;
			}
		}
		return isStreaming(file);
	}
	
	/**
	 * Returns true if a streamer for <code>file</code> is currently running
	 * @param file
	 * @return
	 */
	public boolean isStreaming(RemoteFile file) {
		synchronized(activeStreamers) {
			for (StreamerThread stream : activeStreamers) {
				if (stream.getCurrentFile().equals(file))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a streamer associated with file or null if there is none
	 * @param file
	 * @return
	 */
	public StreamerThread getStreamer(RemoteFile file) {
		synchronized (queue) {
			for (StreamerThread stream : queue) {
				if (stream.getCurrentFile().equals(file))
					return stream;
			}
		}
		
		synchronized(activeStreamers) {
			for (StreamerThread stream : activeStreamers) {
				if (stream.getCurrentFile().equals(file))
					return stream;
			}
		}
		return null;
	}
	
	/**
	 * Cancels the queued and running streamers for a file
	 * @param file The file whose streamers will be canceled
	 * @param source Only streamers from this source are canceled; null cancels all
	 */
	public void cancelStreamer(RemoteFile file, StreamerThread.Source source) {
		// remove from wait queue
		synchronized (queue) {
			// Matches are collected first, because removing from the set inside its own for-each
			// loop throws ConcurrentModificationException.
			Set<StreamerThread> toCancel = new HashSet<StreamerThread>();
			for (StreamerThread stream : queue) {
				if (stream.getCurrentFile().equals(file) &&
					(stream.getSource() == source || source == null))
					toCancel.add(stream);
			}
			
			for(StreamerThread stream : toCancel) {
				log.info("Canceling streamer for file: " + file.getName());
				stream.cancel();
				queue.remove(stream);
			}
		}
		
		// abort active stream
		synchronized (activeStreamers) {
			for (StreamerThread stream : activeStreamers) {
				if (stream.getCurrentFile().equals(file) &&
					(stream.getSource() == source || source == null)) {
					log.info("Canceling streamer for file: " + file.getName());
					// Active streamers are only canceled here. They leave the active set through
					// reportCompletion when their run() finishes.
					stream.cancel();
				}
			}
		}
		
		// ask for update of progress status
		SyncManager.getInstance().reportActivity(true, activeStreamers.size() + queue.size());
	}
	
	/**
	 * Starts queued streamers, in queue order, until <code>NUM_THREADS</code> are running.
	 * A queued streamer is skipped while another streamer for the same file is running.
	 */
	protected synchronized void startNextStreamers() {
		if (!isRunning)
			return;
		
		while (activeStreamers.size() < NUM_THREADS) {
			StreamerThread toStart = null;
			synchronized(queue) {
				for (StreamerThread stream : queue) {
					// At most one streamer per file runs at a time. Later queued streamers for
					// other files may start ahead of it.
					if (! isStreaming(stream.getCurrentFile())) {
						toStart = stream;
						break;
					}
				}
			}
			
			if (toStart != null) {
				// Re-entrant, since this method already holds the manager's lock. The move from
				// queue to active set happens under it.
				synchronized (this) {
					queue.remove(toStart);
					activeStreamers.add(toStart);
				}
				log.debug("Starting streamer: " + toStart);
				exec.submit(toStart);
			} else {
				break;
			}
		}
		SyncManager.getInstance().reportActivity(true, activeStreamers.size());
	}
	
	/**
	 * Returns the non-canceled <code>StreamerThread</code> in <code>c</code> that
	 * contains the range of <code>that</code>, or null if there is none
	 * 
	 * @param c
	 * @param that
	 * @return
	 */
	protected StreamerThread getOverlapStreamer(Set<StreamerThread> c, StreamerThread that) {
		synchronized(c) {
			for (StreamerThread stream : c) {
				// Canceled streamers are never reused for a merge.
				if (!stream.isCanceled() && stream.contains(that))
					return stream;
			}
		}
		return null;
	}
	
	/**
	 * Stops accepting requests and cancels connections for uncompleted requests.
	 */
	public void shutdown()  {
		// Cleared first so that enqueueStreamer and startNextStreamers stop taking new work while
		// the existing streamers are canceled.
		isRunning = false;
		synchronized(queue) {
			for (StreamerThread stream : queue) {
				stream.cancel();
			}
		}
		synchronized(activeStreamers) {
			for (StreamerThread stream : activeStreamers) {
				stream.cancel();
			}
		}
		// Does not interrupt running tasks. They end through their canceled HTTP requests.
		exec.shutdown();
	}
}
