package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-file lock that keeps drive operations, downloads, uploads and renames of one file apart. It
 * is re-entrant per thread, so a holder may lock the same file again further down. release()
 * without a matching acquire() on this instance does nothing, so it is safe in finally blocks.
 */
public class FileLock {
	/** Saved files are keyed by id (one row, many RemoteFile copies), unsaved ones by identity. */
	private static final Map<Object, Entry> locks = new HashMap<Object, Entry>();
	private static final Lock moveLock = new ReentrantLock();

	private static class Entry {
		final ReentrantLock lock = new ReentrantLock();
		int users;
	}

	private final Object key;
	private Entry entry;
	private int holds;

	public FileLock(RemoteFile file) {
		key = keyOf(file);
	}

	private static Object keyOf(RemoteFile file) {
		if (file == null)
			return null;
		return file.existsInDB() ? (Object) Long.valueOf(file.getId()) : file;
	}

	public void acquire() {
		if (key == null)
			return;
		Entry e;
		synchronized (locks) {
			// the same instance may acquire again; it keeps using its first entry
			e = entry != null ? entry : locks.get(key);
			if (e == null) {
				e = new Entry();
				locks.put(key, e);
			}
			if (entry == null)
				e.users++;
			entry = e;
		}
		e.lock.lock();
		holds++;
	}

	public void release() {
		if (entry == null || holds == 0 || !entry.lock.isHeldByCurrentThread())
			return;
		entry.lock.unlock();
		holds--;
		if (holds == 0) {
			synchronized (locks) {
				if (--entry.users == 0 && locks.get(key) == entry)
					locks.remove(key);
			}
			entry = null;
		}
	}

	/** True while any thread holds the file's lock. */
	public static boolean isLocked(RemoteFile file) {
		Object k = keyOf(file);
		if (k == null)
			return false;
		synchronized (locks) {
			Entry e = locks.get(k);
			return e != null && e.lock.isLocked();
		}
	}

	/**
	 * Forgets the lock of a file whose rows are gone, so a later file that gets the same id starts
	 * with a fresh lock. Current holders still release their own lock.
	 */
	public static void forceUnlock(RemoteFile file) {
		Object k = keyOf(file);
		if (k == null)
			return;
		synchronized (locks) {
			locks.remove(k);
		}
	}

	/** The global lock that serializes rename transactions. */
	public static Lock getMoveLock() {
		return moveLock;
	}
}
