package com.elrador.filesystem;

import com.elrador.configuration.SpeedSettings;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ConnectionHandler;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Random access to a file's content in its local store, the cache file at
 * RemoteFile.getLocalFile() (or its temp file). Every byte sits at its own offset in the store.
 * <p>
 * A file is "fully local" when the whole store is its content: new local files, cached files that
 * were never streamed, and files of linked folders. Otherwise the file is chunked: STANDARD rows
 * of the Chunk table say which ranges of the store hold content; reads of other ranges stream
 * them from the server through StreamerManager and wait for them. Writes go straight into the
 * store; the ranges they cover are recorded as chunks, and the file's local size is updated, by
 * commit() (and close()). A write through the drive to a file not fully downloaded is a deflated
 * edit: its size is kept in the FS_DEFLATED_SIZE attribute until the content is complete.
 * <p>
 * As an InputStream it reads the content from the start, which is how uploads and digests read it.
 */
public class StreamingRandomAccessFile extends InputStream {
	private static Log log = LogFactory.getLog(StreamingRandomAccessFile.class);
	private static AtomicLong handleCounter = new AtomicLong();

	private RemoteFile file;
	private final boolean writable;
	/** Never streams: only what the store holds is read. */
	private final boolean localOnly;
	/** Opened for the drive: writes are user edits. */
	private boolean fsHandle;
	private final String handle;
	private boolean writeToTemp;

	private RandomAccessFile raf;
	private File rafFile;
	private boolean rafWritable;

	private boolean isContentChanged;
	private boolean dirty;
	/** Written ranges [start, end) not yet recorded as chunks, sorted and merged. */
	private List<long[]> pendingRanges = new ArrayList<long[]>();
	/** Size the content was cut to since the last commit, or -1. */
	private long truncatedTo = -1;
	/** Chunks read from the database, used only to find ranges that are present. */
	private List<Chunk> cachedChunks;
	/** Position of the InputStream view. */
	private long streamPosition;

	public StreamingRandomAccessFile(RemoteFile file, String mode) {
		this(file, mode, false);
	}

	public StreamingRandomAccessFile(RemoteFile file, String mode, boolean localOnly) {
		this.file = file;
		this.writable = mode != null && mode.indexOf('w') >= 0;
		this.localOnly = localOnly;
		this.handle = Long.toString(handleCounter.incrementAndGet());
	}

	/**
	 * A handle for the drive: writes through it are the user's edits.
	 */
	public static StreamingRandomAccessFile createStreamingRandomAccessFile(RemoteFile file, String mode) {
		StreamingRandomAccessFile sraf = new StreamingRandomAccessFile(file, mode);
		sraf.fsHandle = true;
		return sraf;
	}

	public String getHandle() {
		return handle;
	}

	public RemoteFile getRemoteFile() {
		return file;
	}

	/** Downloads of linked-folder files go to the temp file until they are verified. */
	public void setWriteToTemp(boolean writeToTemp) {
		this.writeToTemp = writeToTemp;
	}

	public boolean getIsContentChanged() {
		return isContentChanged;
	}

	public void setIsContentChanged(boolean isContentChanged) {
		this.isContentChanged = isContentChanged;
	}

	public synchronized boolean getHasPendingChanges() {
		return dirty;
	}

	/**
	 * True when the whole store is the file's content, so no chunk bookkeeping applies.
	 */
	public static boolean isFullyLocal(RemoteFile file) {
		return file.isWatchedChild() || (!file.getIsChunked() && file.isCached());
	}

	protected File getStoreFile() {
		if (writeToTemp) {
			return file.getTempFile();
		}
		return file.getLocalFile();
	}

	/**
	 * Size of the content: the store's length for fully local files, else the file's latest size.
	 */
	protected long getContentSize() {
		if (writeToTemp || isFullyLocal(file)) {
			File store = getStoreFile();
			return store == null ? 0 : store.length();
		}
		return file.getLatestSize();
	}

	/** Opens the store, creating it (and its folders) when writing. Null if it doesn't exist. */
	protected RandomAccessFile openStore(boolean forWrite) throws IOException {
		File store = getStoreFile();
		if (store == null) {
			throw new FsException(FsException.ErrorCode.ENOENT, "No local store for " + file);
		}
		if (raf != null && store.equals(rafFile) && (rafWritable || !forWrite)) {
			return raf;
		}
		closeStore();
		if (forWrite) {
			if (!writable) {
				throw new FsException(FsException.ErrorCode.EACCESS, file + " is open for reading only");
			}
			File parent = store.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		} else if (!store.isFile()) {
			return null;
		}
		raf = new RandomAccessFile(store, forWrite ? "rw" : "r");
		rafFile = store;
		rafWritable = forWrite;
		return raf;
	}

	protected void closeStore() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				log.warn("Could not close store of " + file, e);
			}
			raf = null;
			rafFile = null;
		}
	}

	/**
	 * Writes len bytes of buffer at offset off of the content.
	 */
	public void write(byte[] buffer, int len, long off) throws IOException {
		if (!fsHandle && !writeToTemp && file.existsInDB()) {
			// a download into a deflated edit stops at the edit's size (a cut file is not grown back)
			RemoteFile live = RemoteFile.getById(file.getId());
			if (live != null && live.isDeflatedEdit()) {
				len = (int) Math.max(0, Math.min(len, live.getLatestSize() - off));
			}
		}
		if (len <= 0) {
			return;
		}
		synchronized (this) {
			markLocalEdit();
			boolean chunkMode = !writeToTemp && !isFullyLocal(file);
			if (fsHandle && !file.isCached()) {
				// an edit of a file that is not fully downloaded
				long size = Math.max(file.getLatestSize(), off + len);
				file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString(), Boolean.TRUE);
				file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString(), size);
			}
			RandomAccessFile store = openStore(true);
			store.getChannel().write(ByteBuffer.wrap(buffer, 0, len), off);
			if (chunkMode) {
				addPendingRange(off, off + len);
			}
			dirty = true;
			isContentChanged = true;
		}
	}

	/**
	 * A drive edit of a file whose content is all here marks it locally changed at once, so it
	 * stays cached (RemoteFile.isCached) and its new size is reported before the handle closes.
	 */
	private void markLocalEdit() {
		useLiveFile();
		if (fsHandle && !file.getIsLocalContentChanged() && file.isCached()) {
			file.setIsLocalContentChanged(true);
		}
	}

	/**
	 * A drive handle works on the cached instance of the file's row: changes made on another copy
	 * are saved only as far as their setters are recorded in its property bag.
	 * The deflated-edit marks of the copy used so far move over to the cached instance.
	 */
	private void useLiveFile() {
		RemoteFile live = fsHandle && file.existsInDB() ? RemoteFile.getById(file.getId()) : null;
		if (live == null || live == file) {
			return;
		}
		if (file.isDeflatedEdit()) {
			live.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString(), Boolean.TRUE);
			live.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString(),
					file.getExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString()));
		}
		file = live;
	}

	private void addPendingRange(long start, long end) {
		List<long[]> merged = new ArrayList<long[]>();
		long s = start, e = end;
		int i = 0;
		for (; i < pendingRanges.size(); i++) {
			long[] r = pendingRanges.get(i);
			if (r[1] < s) {
				merged.add(r);
			} else if (r[0] > e) {
				break;
			} else {
				s = Math.min(s, r[0]);
				e = Math.max(e, r[1]);
			}
		}
		merged.add(new long[] { s, e });
		for (; i < pendingRanges.size(); i++) {
			merged.add(pendingRanges.get(i));
		}
		pendingRanges = merged;
	}

	/**
	 * Sets the size of the content. Growing fills with zeros.
	 */
	public void setSize(long size) throws IOException {
		synchronized (this) {
			markLocalEdit();
			long oldSize = getContentSize();
			boolean chunkMode = !writeToTemp && !isFullyLocal(file);
			RandomAccessFile store = openStore(true);
			if (!chunkMode) {
				store.setLength(size);
			} else {
				if (store.length() > size) {
					store.setLength(size);
				}
				if (size < oldSize) {
					truncatedTo = truncatedTo < 0 ? size : Math.min(truncatedTo, size);
					List<long[]> kept = new ArrayList<long[]>();
					for (long[] r : pendingRanges) {
						if (r[0] < size) {
							kept.add(new long[] { r[0], Math.min(r[1], size) });
						}
					}
					pendingRanges = kept;
				} else if (size > oldSize) {
					store.setLength(size);
					addPendingRange(oldSize, size);
				}
				if (fsHandle && !file.isCached()) {
					file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString(), Boolean.TRUE);
					file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString(), size);
				}
			}
			cachedChunks = null;
			dirty = true;
			isContentChanged = true;
		}
		commit();
	}

	/**
	 * Records the written ranges as chunks and saves the file's new local size. Returns whether
	 * there was anything to record.
	 */
	public synchronized boolean commit() throws IOException {
		if (!dirty) {
			return false;
		}
		dirty = false;
		useLiveFile();
		if (writeToTemp) {
			// a linked folder's download: its size is set once the temp file is moved in place
			pendingRanges.clear();
			return true;
		}
		long fileId = file.getId();
		if (truncatedTo >= 0 || !pendingRanges.isEmpty()) {
			if (!file.existsInDB()) {
				file.save();
				fileId = file.getId();
			}
			if (truncatedTo >= 0) {
				Chunk.deleteChunksAfter(fileId, truncatedTo - 1);
				for (Chunk c : Chunk.getOverlappingChunks(fileId, truncatedTo, truncatedTo)) {
					if (c.getPositionStart() < truncatedTo && c.getPositionEnd() > truncatedTo) {
						c.setPositionEnd(truncatedTo);
						c.save();
					}
				}
				truncatedTo = -1;
			}
			for (long[] r : pendingRanges) {
				recordChunk(fileId, r[0], r[1]);
			}
			pendingRanges.clear();
			file.setIsChunked(true);
		}
		cachedChunks = null;
		file.refreshLocalSize();
		file.save();
		return true;
	}

	/** Merges [start, end) with the STANDARD chunks it overlaps or touches into one row. */
	private static void recordChunk(long fileId, long start, long end) {
		long s = start, e = end;
		for (Chunk c : Chunk.getOverlappingChunks(fileId, start, end)) {
			s = Math.min(s, c.getPositionStart());
			e = Math.max(e, c.getPositionEnd());
			c.delete();
		}
		new Chunk(fileId, s, e, Chunk.STANDARD).save();
	}

	/** Whether the store holds [start, end) of the content. */
	protected boolean isPresent(long start, long end, boolean reload) {
		if (start >= end || writeToTemp || isFullyLocal(file)) {
			return true;
		}
		List<Chunk> chunks;
		synchronized (this) {
			if (reload || cachedChunks == null) {
				cachedChunks = Chunk.getChunksByTypeForFile(file, Chunk.STANDARD);
			}
			chunks = cachedChunks;
			List<long[]> ranges = new ArrayList<long[]>();
			if (chunks != null) {
				for (Chunk c : chunks) {
					ranges.add(new long[] { c.getPositionStart(), c.getPositionEnd() });
				}
			}
			ranges.addAll(pendingRanges);
			// walk the ranges until [start, end) is covered
			long cursor = start;
			boolean advanced = true;
			while (cursor < end && advanced) {
				advanced = false;
				for (long[] r : ranges) {
					if (r[0] <= cursor && r[1] > cursor) {
						cursor = r[1];
						advanced = true;
					}
				}
			}
			return cursor >= end;
		}
	}

	/**
	 * Reads up to len bytes of the content at off into buffer and returns how many were read, 0 at
	 * the end. Missing ranges are streamed from the server first; with wait the call waits for them
	 * (up to StreamerThread.MAX_WAIT_TIME, then ServerTimeoutException).
	 */
	public int readWithPosition(byte[] buffer, long off, int len, boolean wait) throws IOException {
		return readAt(buffer, 0, off, len, wait);
	}

	protected int readAt(byte[] buffer, int bufOff, long off, int len, boolean wait) throws IOException {
		long size = getContentSize();
		if (off >= size || len <= 0) {
			return 0;
		}
		len = (int) Math.min(len, size - off);
		if (!localOnly) {
			waitForContent(off, off + len, wait);
		}
		int read = 0;
		synchronized (this) {
			RandomAccessFile store = openStore(false);
			if (store != null) {
				FileChannel channel = store.getChannel();
				while (read < len) {
					int n = channel.read(ByteBuffer.wrap(buffer, bufOff + read, len - read), off + read);
					if (n <= 0) {
						break;
					}
					read += n;
				}
			}
		}
		// holes past the store's end read as zeros (a file grown by setSize)
		for (int i = read; i < len; i++) {
			buffer[bufOff + i] = 0;
		}
		return len;
	}

	/** Streams the missing parts of [start, end) from the server and waits for them. */
	protected void waitForContent(long start, long end, boolean wait) throws IOException {
		if (isPresent(start, end, false)) {
			return;
		}
		long deadline = System.currentTimeMillis() + StreamerThread.MAX_WAIT_TIME;
		int failedStreams = 0;
		while (!isPresent(start, end, true)) {
			if (ConnectionHandler.isOffline()) {
				throw new FsException(FsException.ErrorCode.EIO, "Offline, cannot stream " + file);
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new ServerTimeoutException("Timed out streaming " + file);
			}
			StreamerThread streamer = StreamerManager.getInstance().enqueueStreamer(
					new ChunkParser(file, start, end - start), StreamerThread.Source.FS, wait);
			if (streamer == null) {
				throw new FsException(FsException.ErrorCode.EIO, "Streaming has stopped");
			}
			if (!wait) {
				throw new FsException(FsException.ErrorCode.EAGAIN, "Streaming " + file);
			}
			if ((streamer.isDone() || streamer.isCanceled()) && !isPresent(start, end, true) && ++failedStreams >= 3) {
				throw new FsException(FsException.ErrorCode.EIO, "Could not stream " + file);
			}
		}
	}

	/**
	 * True when reading up to position would soon need data that is not local yet.
	 */
	public boolean shouldPrefetch(long position) {
		if (localOnly || writeToTemp || isFullyLocal(file) || position >= file.getServerSize()) {
			return false;
		}
		long end = Math.min(file.getServerSize(), position + SpeedSettings.getDownloadChunkSize(file));
		return !isPresent(position, end, false) && !StreamerManager.getInstance().isQueued(file);
	}

	/** Forgets what was read about the store, after its content changed behind this handle. */
	public synchronized void invalidateCachedRead() {
		cachedChunks = null;
		closeStore();
	}

	/** Copies the content, as far as the store holds it, to dest. */
	public void copy(File dest) throws IOException {
		long size = getContentSize();
		FileUtility.copyStreamToFile(this, 0, size, dest, false);
	}

	/**
	 * Gives dest this file's content (dest's own store is replaced). The content must be complete.
	 */
	public boolean copyFile(StreamingRandomAccessFile dest) throws IOException {
		long size = getContentSize();
		if (!isPresent(0, size, true)) {
			return false;
		}
		File target = dest.getStoreFile();
		target.getParentFile().mkdirs();
		dest.invalidateCachedRead();
		copy(target);
		RemoteFile destFile = dest.getRemoteFile();
		if (destFile.existsInDB()) {
			Chunk.deleteStandardChunksForFile(destFile.getId());
		}
		destFile.setIsChunked(false);
		destFile.setLocalSize(size);
		destFile.setLocalDigest(file.getLocalDigest());
		destFile.save();
		return true;
	}

	/**
	 * Moves the store (and its chunks) to dest's place, as when the file is renamed.
	 */
	public boolean move(StreamingRandomAccessFile dest) throws IOException {
		invalidateCachedRead();
		dest.invalidateCachedRead();
		File source = getStoreFile();
		File target = dest.getStoreFile();
		if (source == null || target == null) {
			return false;
		}
		if (source.exists() && !source.equals(target)) {
			target.getParentFile().mkdirs();
			FileUtility.move(source, target, true);
		}
		RemoteFile destFile = dest.getRemoteFile();
		if (file.existsInDB() && destFile.existsInDB() && file.getId() != destFile.getId()) {
			Chunk.deleteStandardChunksForFile(destFile.getId());
			Chunk.changeFileId(file.getId(), destFile.getId());
		}
		return true;
	}

	/**
	 * Removes the local content and its chunks. The caller saves the file.
	 */
	public boolean delete() {
		return delete(true, false, false);
	}

	/**
	 * Removes the local content. With removeChunks its chunk rows go too; refuseIfOpen and
	 * refuseIfChanged keep the content of a file open on the drive, or changed locally.
	 */
	public boolean delete(boolean removeChunks, boolean refuseIfOpen, boolean refuseIfChanged) {
		if (refuseIfOpen && FileSystemCallback.isFileOpen(file)) {
			log.info("Not deleting " + file + ", it is open");
			return false;
		}
		if (refuseIfChanged && !file.getIsDir() && file.getIsLocalContentChanged()) {
			log.info("Not deleting " + file + ", it has local changes");
			return false;
		}
		synchronized (this) {
			closeStore();
			pendingRanges.clear();
			dirty = false;
			cachedChunks = null;
		}
		File store = getStoreFile();
		boolean result = store == null || FileUtility.delete(store);
		if (result && removeChunks && file.existsInDB() && !file.getIsDir()) {
			Chunk.deleteStandardChunksForFile(file.getId());
			file.setIsChunked(false);
		}
		return result;
	}

	/**
	 * Frees the local copy of a file kept on the server; it streams again when read.
	 */
	public boolean deflate(boolean noChecks) {
		if (file.getIsDir()) {
			return false;
		}
		if (!delete(true, !noChecks, !noChecks)) {
			return false;
		}
		File temp = file.getTempFile(false);
		if (temp != null && temp.exists()) {
			temp.delete();
		}
		file.resetLocalFileVars();
		file.setIsChunkComplete(false);
		file.save();
		return true;
	}

	/**
	 * Records pending writes and closes the store. A deflated edit whose content is now complete
	 * stops being one.
	 */
	@Override
	public void close() throws IOException {
		commit();
		synchronized (this) {
			if (fsHandle && isContentChanged && file.isDeflatedEdit()) {
				long size = file.getLatestSize();
				if (isPresent(0, Math.min(size, file.getServerSize()), true)) {
					file.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString());
					file.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString());
					file.refreshLocalSize();
					file.save();
				}
			}
			closeStore();
		}
	}

	/* InputStream view: the content from the start */

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : (one[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int n = readAt(b, off, streamPosition, len, true);
		if (n <= 0) {
			return -1;
		}
		streamPosition += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = Math.max(0, Math.min(n, getContentSize() - streamPosition));
		streamPosition += skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, getContentSize() - streamPosition));
	}
}
