/*
 * Keeps a priority queue of files and directories to index, drained by two daemon worker threads
 * running at minimum priority. Workers expand each directory into child work items and refresh it,
 * and pass each file to FiletypeHandler.handle. An item counts as pending while it is queued or
 * being processed, and the METADATA_INDEX_STARTED and METADATA_INDEX_COMPLETED events mark when
 * that total leaves zero and returns to zero. Per-top-directory counters in rootMap stop a top
 * directory from being queued again while its descendants are pending, and items already in flight
 * are retried after 15 seconds. Separately, findRoots scans the media scan roots for directories
 * that hold enough media of each category.
 */
package com.elrador.local.server.metadata;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scans the content of media files and builds a local cache of this information.
 */
public class ContentAggregator {

    /**
     * Lazily created singleton returned by getAggregator.
     */
    private static ContentAggregator instance = null;
    private Log log = LogFactory.getLog("com.elrador.local.server.metadata.ContentAggregator");
    /**
     * Set by startup and cleared by shutdown; startup returns early while it is true.
     */
    private boolean hasStarted = false;
    /**
     * Worker threads created by startup; shutdown interrupts, joins and removes each one.
     */
    private List<Thread> threadList = Collections.synchronizedList(new LinkedList<Thread>());
    /**
     * Items a worker has taken from contentQueue and not yet finished; size() adds this list's
     * length to the queue's.
     */
    private List<WorkItem> processingList = Collections.synchronizedList(new LinkedList<WorkItem>());

	// used to map work items which have been rescheduled -on 15 sec intervals-
	// this prevents re-scheduling tasks which {have/are about to} be re-scheduled
	private Map<WorkItem, Future<?>> futureProcesses = new HashMap<WorkItem, Future<?>>();

    /**
     * Ordered by WorkItem.compareTo, so plain files are taken before directories.
     */
    private BlockingQueue<WorkItem> contentQueue = new PriorityBlockingQueue<WorkItem>();
	/**
	 * Number of pending work items per top directory. It goes up when an item carrying that topDir
	 * is queued and down when one finishes. addTopDirectory skips a root whose count is above
	 * zero.
	 */
	private Map<LocalServerFile, Integer> rootMap = Collections.synchronizedMap(new HashMap<LocalServerFile, Integer>());

    private LocalServerFileService lsfService = LocalServerFileService.getInstance();

    /**
     * Number of worker threads that startup keeps running.
     */
    private static final int THREAD_COUNT = 2;

    public static ContentAggregator getAggregator() {
        if (instance == null) {
            instance = new ContentAggregator();
        }
        return instance;
    }

    private ContentAggregator() { }

    /**
     * Called by a worker right after taking an item; the start event fires only when the
     * processing list grows from empty to one item.
     */
    private synchronized void startedIndexing(WorkItem item) {
        processingList.add(item);
        if (processingList.size() == 1) {
            log.debug("Started indexing content");
            Application.getInstance().dispatchEvent(Application.Event.METADATA_INDEX_STARTED);
        }
    }

    /**
     * Called from the worker's finally block for each item taken, so each queued item with a
     * topDir releases its root's count once.
     */
    private synchronized void finishedIndexing(WorkItem item) {
        processingList.remove(item);
		if (item.topDir != null) {
			Integer rootCnt = rootMap.get(item.topDir);
			// A missing or non-positive count is logged and clamped to 1, so the decrement below
			// stores 0 and never a negative value.
			if (rootCnt == null || rootCnt < 1) {
                log.warn("RootMap count " + rootCnt + " was bad for " + item);
				rootCnt = 1;
			}
			rootMap.put(item.topDir, --rootCnt);
		}
        // Completion is announced only once both the queue and the processing list are empty.
        if (!isDoingWork()) {
            log.debug("Finished indexing content");
            Application.getInstance().dispatchEvent(Application.Event.METADATA_INDEX_COMPLETED);
        }
    }

    /**
     * Threads are created in a one-time task after the metadata service has started. The loop tops
     * the list up to THREAD_COUNT, so existing threads are not doubled.
     */
    public void startup() {
        if (isStarted()) {
            return;
        }
        hasStarted = true;
        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable(){
            @Override
            public void safeRun() {
                LocalServerMetadataService.getInstance().startup();
                while (threadList.size() != THREAD_COUNT) {
                    Thread thread = new WorkerThread();
                    threadList.add(thread);
                    thread.start();
                }
            }
        });
    }

    /**
     * Clearing hasStarted lets a later startup run again. Each worker stops because the interrupt
     * ends its blocking take or sleep with InterruptedException.
     */
    public void shutdown() {
        log.debug("Shutting down");
        hasStarted = false;

        // copy the list of threads so we don't get a ConcurrentModificationException
        List<Thread> threads = new ArrayList<Thread>(threadList);
        // shutdown and wait for each thread to finish
        for (Thread thread : threads) {
            try {
                thread.interrupt();
                thread.join();
                threadList.remove(thread);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public boolean isStarted() {
        return hasStarted;
    }

    public boolean isDoingWork() {
        return size() != 0;
    }

    public int size() {
        return contentQueue.size() + processingList.size();
    }

    /**
     * Counts media files per category for every file and directory under the scan roots. For each
     * category it keeps the entries whose count reaches that category's directory criterion, and
     * leaves out categories with no such entry. Example: with a criterion of 3, a folder holding
     * three music files reaches count 3 and is returned under Music.
     */
    public Map<FileCategory, Set<File>> findRoots() {
        Map<FileCategory, Map<File, Integer>> rootMap = new EnumMap<FileCategory, Map<File, Integer>>(FileCategory.class);
        for (File scanRoot : NativeHelper.getMediaScanRoots()) {
            scanForRoots(scanRoot, rootMap);
        }

        Map<FileCategory, Set<File>> rootList = new EnumMap<FileCategory, Set<File>>(FileCategory.class);
        for (FileCategory category : rootMap.keySet()) {
            Map<File, Integer> map = rootMap.get(category);
            Set<File> files = new TreeSet<File>();
            log.info("Processing findRoots() for category: " + category);
            for (File file : map.keySet()) {
                int count = map.get(file);
                if (count >= FiletypeHandler.getDirectoryCriteria(category)) {
                    files.add(file);
                }
            }
            if (!files.isEmpty()) {
                rootList.put(category, files);
            }
        }
        return rootList;
    }

    /**
     * Depth-first walk that skips null and hidden entries, recurses into directories that can be
     * listed, and counts each file a handler accepts under its detected category.
     */
    private void scanForRoots(File scanRoot, Map<FileCategory, Map<File, Integer>> rootMap) {
        if (scanRoot == null) {
            return;
        } else if (scanRoot.isHidden()) {
            // ignore hidden
            return;
        } else if (scanRoot.isDirectory() && scanRoot.listFiles() != null) {
            File[] listing = scanRoot.listFiles();
            for (File file : listing) {
                scanForRoots(file, rootMap);
            }
        } else if (scanRoot.isFile() && FiletypeHandler.canHandle(scanRoot)) {
            FileCategory category = FileCategory.detectCategory(scanRoot);
            markCount(rootMap, category, scanRoot);
        }
    }

    /**
     * Adds one to scanRoot's count, creating the category's map on first use, then passes the
     * count upward. A file always adds one to its parent. A directory adds one to its parent only
     * when its own count equals the criterion, so each parent counts a qualifying subdirectory
     * once. Example with criterion 3: three songs put Album at 3, which adds 1 to Artist; a fourth
     * song puts Album at 4 and goes no further.
     */
    private void markCount(Map<FileCategory, Map<File, Integer>> rootMap, FileCategory category, File scanRoot) {
        Map<File, Integer> map = null;
        int init = 0;
        if (rootMap.containsKey(category)) {
            map = rootMap.get(category);
        } else {
            init = 1;
            map = new HashMap<File, Integer>();
        }

        int count = 1;
        if (map.containsKey(scanRoot)) {
            count += map.get(scanRoot);
        }
        map.put(scanRoot, count);

        if (init > 0) {
            rootMap.put(category, map);
        }

        // files always count towards their parent; directories only once they reach the criteria
        if (scanRoot.isFile()) {
            markCount(rootMap, category, scanRoot.getParentFile());
        } else if (count == FiletypeHandler.getDirectoryCriteria(category)) {
            markCount(rootMap, category, scanRoot.getParentFile());
        }
    }

    /**
     * Queues a top directory with itself as topDir, so every item in its subtree is counted
     * against it. While that count is above zero, the directory is still being indexed and is not
     * queued again.
     */
    public void addTopDirectory(LocalServerFile root) {
        if (root == null || !root.isTopDir()) {
            return;
        }
		Integer count = rootMap.get(root);
		if (count == null || count <= 0) {
			// Recursion is on, so the worker descends into every subdirectory.
			addFile(root, true, root);
		} else {
			log.info("Skipping TopDir since it's still in the queue: " + root);
		}
    }

    /**
     * The public entry points pass no topDir, so their items never change rootMap.
     */
    public void addFile(LocalServerFile aggroFile, boolean descendDirectories) {
        addFile(aggroFile, descendDirectories, null);
    }

	/**
	 * A non-directory is queued only when shouldHandle finds its metadata missing, dirty, older
	 * than the file or recorded with a different size.
	 */
	private void addFile(LocalServerFile aggroFile, boolean descendDirectories, LocalServerFile root) {
        if (aggroFile == null
            || (!aggroFile.isDir() && !FiletypeHandler.shouldHandle(aggroFile))) {
            // we have an LSF that we don't want to index -> bail
            return;
        }
        addFile(aggroFile.getFile(), descendDirectories, root);
    }

    public void addFile(File aggroFile, boolean descendDirectories) {
        addFile(aggroFile, descendDirectories, null);
    }
    /**
     * Drops null files, files no handler accepts, ignored paths, symbolic links and anything
     * outside a known top directory before building the work item.
     */
    private void addFile(File aggroFile, boolean descendDirectories, LocalServerFile root) {
        if (aggroFile == null
            || (!aggroFile.isDirectory() && !FiletypeHandler.canHandle(aggroFile))) {
            // we have an file that we don't want to index -> bail
            return;
        }
        if (FiletypeHandler.shouldIgnore(aggroFile)) {
            // for media metadata, we don't look inside certain directories or on certain files
            return;
        } else if (NativeHelper.isSymlink(aggroFile.getPath())) {
            log.info("Skipping symlink: " + aggroFile);
            return;
        } else if (lsfService.findTopDirectoryByFile(aggroFile) == null) {
			log.info("Skipping file without a topdir: " + aggroFile);
			return;
		}
        WorkItem item = new WorkItem(aggroFile, descendDirectories, root);
        addWorkItem(item);
    }

    private void addWorkItem(WorkItem item) {
        // default addWorkItem impl to not a rescheduled task
        addWorkItem(item, false);
    }

    /**
     * Synchronized on the aggregator so the duplicate checks, futureProcesses and the rootMap
     * increment stay consistent. An item already queued is dropped. An item being processed, or
     * already waiting for a retry, gets a new retry 15000 ms later that replaces any earlier
     * pending one. Otherwise the item is queued and its top directory's count goes up.
     */
    private synchronized void addWorkItem(final WorkItem item, boolean rescheduledTask) {
        if (rescheduledTask) {
			// this clean-up gets it out of the task map, thus allowing subsequent work items to be scheduled
			futureProcesses.remove(item);
		}
		// contains relies on WorkItem.equals, so a file matches by path and a directory by path
		// and recurse flag.
		if (contentQueue.contains(item)) {
			// prevent duplicate elements from re-entering processing
			log.info("Skipping duplicate entry: " + item.file);
		} else if (processingList.contains(item) || futureProcesses.containsKey(item)) {
			// we're currently processing this item... queue up a rescheduled task
			if (futureProcesses.containsKey(item)) {
				Future<?> old = futureProcesses.get(item);
				if (!old.isDone()) {
					// cancel(false) lets a retry that is already running finish; only a retry that
					// has not started yet is dropped.
					old.cancel(false);
				}
			}
			Future<?> future = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
				@Override
				public void safeRun() {
					// Passing true removes the item from futureProcesses first; otherwise the item
					// would match its own entry and be rescheduled again and again.
					addWorkItem(item, true);
				}
			}, 15000L);
			futureProcesses.put(item, future);
		} else {
			// Only items that carry a topDir, which all descend from addTopDirectory, are counted.
			if (item.topDir != null) {
				Integer count = rootMap.get(item.topDir);
				if (count == null) {
					count = 0;
				}
				rootMap.put(item.topDir, ++count);
			}
			contentQueue.add(item);
		}
    }

    /**
     * One unit of work: a file to index or a directory to expand, plus whether to recurse and the
     * top directory it is counted against.
     */
    private class WorkItem implements Comparable<WorkItem> {
        protected File file;
		protected LocalServerFile topDir;
        protected boolean recurse;

		public WorkItem(File file, boolean recurse, LocalServerFile topDir) {
            this.file = file;
            this.recurse = recurse;
			this.topDir = topDir;
        }

        @Override
        public String toString() {
            return file != null ? file.toString() : "null";
        }

        /**
         * Puts plain files ahead of directories: a file compared with a directory gives -1, so the
         * priority queue hands out pending files first. Two items of the same kind compare equal.
         */
        public int compareTo(WorkItem wi) {
            boolean thisIsDir = this.file.isDirectory();
            return (thisIsDir == wi.file.isDirectory()) ? 0
                    : (thisIsDir ? 1 : -1);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (this.file == null || !(obj instanceof WorkItem)) {
                // fail-safe
                return (super.equals(obj));
            }
            WorkItem wi = (WorkItem) obj;
            // Directory items differ when their recurse flags differ, so a shallow scan and a
            // recursive scan of the same directory can both be queued. Files compare by path only,
            // and topDir is never compared.
            if (this.file.isDirectory()) {
                return (this.file.equals(wi.file))
                    && (this.recurse == wi.recurse);
            }
            return (this.file.equals(wi.file));
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = (67 * hash) + (this.file != null ? this.file.hashCode() : 0);
            hash = (67 * hash) + (this.recurse ? 1 : 0);
            return hash;
        }
    }

    private class WorkerThread extends Thread {

        /**
         * Accepts subdirectories and files a handler can process. It is used both to list children
         * and to refresh a directory's children.
         */
        FileFilter metadataFilter = new FileFilter() {
            public boolean accept(File pathname) {
               return pathname.isDirectory()
                   || FiletypeHandler.canHandle(pathname);
            }
        };

        /**
         * Daemon threads do not keep the JVM alive, and minimum priority keeps indexing below
         * other threads.
         */
        public WorkerThread() {
            super("ContentAggregator Worker");
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until an item is available; an interrupt here ends the loop and the
                    // thread.
                    final WorkItem item = contentQueue.take();
                    startedIndexing(item);
                    try {
                        if (item.file.isDirectory()) {
                            // only index directories which have a top directory
                            if (lsfService.findTopDirectoryByFile(item.file) != null) {
                                File[] files = item.file.listFiles(metadataFilter);
                                if (files != null) {
                                    for (File file : files) {
                                        // Files are always queued. Subdirectories are queued only
                                        // when this item recurses, and they inherit its recurse
                                        // flag and topDir.
                                        if (item.recurse || file.isFile()) {
                                            addFile(file, item.recurse, item.topDir);
                                        }
                                    }
                                } else {
                                    log.warn("listFiles returned null for item: " + item);
                                }
                                // refresh metadata on a directory
                                LocalServerFile dirFile = lsfService.findByFile(item.file, false, false, false);
                                if (dirFile != null) {
                                    lsfService.findChildren(dirFile, false, false, metadataFilter);
                                }
                                // yield so other tasks have more chance to complete
                                yield();
                            } else {
                                log.info("Skipping directory which doesn't have a top directory: " + item.file);
                            }
                        } else {
                            LocalServerFile lsf = lsfService.findByFile(item.file, true, false, false);
                            // add a file's content
                            if (lsf != null) {
                                // handle checks shouldHandle again before processing, so a file
                                // that was updated in the meantime may be skipped.
                                FiletypeHandler.handle(lsf);
                            }
                            // HACK: slow down the metadata handling
                            Thread.sleep(50);
                        }
                    } catch (Throwable t) {
                        // An interrupt from sleep or from handling is rethrown past the general
                        // handler so the thread exits. Any other failure is logged and the loop
                        // goes on to the next item.
                        if (t instanceof InterruptedException) {
                            throw (InterruptedException) t;
                        }
                        log.error("error processing " + item, t);
                    } finally {
                        // Runs even when the thread exits on interrupt, so the item leaves the
                        // processing list and releases its root count.
                        finishedIndexing(item);
                    }
                }
            } catch (InterruptedException ie) {
                // allow thread to die
            }
        }
    }
}
