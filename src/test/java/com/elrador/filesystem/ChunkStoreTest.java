package com.elrador.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The drive's chunked local store (StreamingRandomAccessFile, Chunk, ChunkParser) and the extended
 * attribute callbacks, on a throwaway database; nothing is mounted and no server is asked.
 */
class ChunkStoreTest {
	static {
		try {
			File home = Files.createTempDirectory("drive-test-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static int counter;

	@BeforeAll
	static void startDatabase() throws Exception {
		DBServer.getInstance().startup();
	}

	/** A saved file of the drive that the server holds with serverSize bytes, none of them local. */
	private static RemoteFile serverFile(long serverSize) {
		RemoteFile file = RemoteFile.getByPath(null, "/f" + (++counter) + ".bin", true);
		file.setIsDir(false);
		file.setRemoteId(1000 + counter);
		file.setServerSize(serverSize);
		file.setServerDigest("0123456789abcdef0123456789abcdef");
		assertTrue(file.save());
		return file.reload();
	}

	private static void chunk(RemoteFile file, long start, long end) {
		assertTrue(new Chunk(file.getId(), start, end, Chunk.STANDARD).save());
		file.setIsChunked(true);
		file.save();
	}

	private static String ranges(List<RemoteDataChunk> chunks) {
		StringBuilder b = new StringBuilder();
		for (RemoteDataChunk c : chunks)
			b.append('[').append(c.getVirtualPosition()).append(',').append(c.getVirtualPosition() + c.getSize()).append(')');
		return b.toString();
	}

	@Test
	void readOfAStreamedFileAsksOnlyForTheMissingRanges() {
		RemoteFile file = serverFile(100);
		chunk(file, 10, 30);
		chunk(file, 50, 60);
		assertEquals("[0,10)[30,50)[60,100)", ranges(new ChunkParser(file, 0, 100).getRemoteChunks(true)));
		assertEquals("[30,45)", ranges(new ChunkParser(file, 20, 25).getRemoteChunks(true)));
		// without onlyMissing the asked range, cut at the server's end
		assertEquals("[90,100)", ranges(new ChunkParser(file, 90, 50).getRemoteChunks(false)));
		// a range that is all here points the streamer at the next gap, no larger than the read
		assertEquals("[30,35)", ranges(new ChunkParser(file, 12, 5).getRemoteChunks(true)));
		// past the last present chunk to the end
		assertEquals("[60,100)", ranges(new ChunkParser(file, 55, 45).getRemoteChunks(true)));
	}

	@Test
	void queuedStreamersOfTwoFilesBothWaitAndAMergedHigherPriorityGoesFirst() {
		// no streamer is started, so every one stays queued
		StreamerManager manager = new StreamerManager() {
			protected synchronized void startNextStreamers() {
			}
		};
		try {
			RemoteFile first = serverFile(100);
			manager.fetchFile(first);
			manager.fetchFile(serverFile(100));
			assertEquals(2, manager.queue.size());
			// a drive read of the first file merges into its queued sync streamer and raises it
			manager.fetchFile(first, StreamerThread.Source.FS, 0, 50);
			assertEquals(2, manager.queue.size());
			assertEquals(first, manager.queue.iterator().next().getCurrentFile());
		} finally {
			manager.exec.shutdownNow();
		}
	}

	@Test
	void aFileCutShortOnTheDriveIsNotFetchedPastItsNewEnd() throws IOException {
		RemoteFile file = serverFile(1000);
		StreamingRandomAccessFile handle = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, "rw");
		handle.setSize(100);
		handle.close();
		file = file.reload();
		assertTrue(file.isDeflatedEdit());
		assertEquals(100, file.getLatestSize());
		assertEquals("[0,100)", ranges(new ChunkParser(file, 0, 1000).getRemoteChunks(true)));

		// a download that brings a larger piece of the old content stops at the edit's size
		StreamingRandomAccessFile download = new StreamingRandomAccessFile(file, "rw");
		download.write(new byte[600], 600, 0);
		download.close();
		assertEquals(100, file.getLocalFile().length());
		assertEquals(100, Chunk.getFileSizeFromChunks(file.getId()));
		assertTrue(new ChunkParser(file.reload(), 0, 1000).getRemoteChunks(true).isEmpty());
	}

	@Test
	void writesAreRecordedAsMergedChunksAndReadBack() throws IOException {
		RemoteFile file = serverFile(0);
		file.setServerSize(1000);
		file.save();
		StreamingRandomAccessFile store = new StreamingRandomAccessFile(file, "rw");
		byte[] a = "abcdefghij".getBytes(), b = "0123456789".getBytes();
		store.write(a, 10, 100);
		store.write(b, 10, 110); // touches the first range: one chunk [100,120)
		store.write(a, 5, 200);
		assertTrue(store.commit());
		assertFalse(store.commit()); // nothing new to record
		List<Chunk> chunks = Chunk.getChunksByTypeForFile(file, Chunk.STANDARD);
		assertEquals(2, chunks.size());
		assertEquals(100, chunks.get(0).getPositionStart());
		assertEquals(120, chunks.get(0).getPositionEnd());
		assertEquals(200, chunks.get(1).getPositionStart());
		assertEquals(205, chunks.get(1).getPositionEnd());
		assertEquals(25, file.reload().getLocalSize());

		assertTrue(store.isPresent(100, 120, true));
		assertTrue(store.isPresent(105, 115, false));
		assertFalse(store.isPresent(100, 121, false));
		byte[] out = new byte[20];
		assertEquals(20, store.readWithPosition(out, 100, 20, true));
		assertArrayEquals("abcdefghij0123456789".getBytes(), out);

		// cutting the file drops the chunk past the cut and shortens the one across it
		store.setSize(110);
		chunks = Chunk.getChunksByTypeForFile(file, Chunk.STANDARD);
		assertEquals(1, chunks.size());
		assertEquals(110, chunks.get(0).getPositionEnd());
		store.close();
	}

	@Test
	void anEditOfACachedFileKeepsItsNewSizeWhileOpen() throws IOException {
		RemoteFile file = serverFile(10);
		File local = file.getLocalFile();
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "0123456789".getBytes());
		file.setLocalSize(10);
		file.setLocalDigest(file.getServerDigest());
		file.save();
		assertTrue(file.isCached());

		StreamingRandomAccessFile handle = StreamingRandomAccessFile.createStreamingRandomAccessFile(file, "rw");
		handle.setSize(4);
		RemoteFile live = RemoteFile.getById(file.getId());
		assertTrue(live.isCached());
		assertFalse(live.isDeflatedEdit());
		assertEquals(4, live.getLatestSize());
		handle.write("xy".getBytes(), 2, 4);
		handle.close();
		assertEquals("0123xy", new String(Files.readAllBytes(local.toPath())));
		assertEquals(6, RemoteFile.getById(file.getId()).getLatestSize());
	}

	@Test
	void extendedAttributesAreSplicedAtTheirPosition() {
		RemoteFile file = serverFile(0);
		Map<String, Object> set = new HashMap<String, Object>();
		set.put("key", "user.k");
		set.put("value", "abcdef".getBytes());
		assertEquals(FileSystemCallback.FsStatus.SUCCESS, FileSystemCallback.setExtAttr(file, set, new HashMap<String, Object>()));
		set.put("value", "XY".getBytes());
		set.put("position", 2L);
		assertEquals(FileSystemCallback.FsStatus.SUCCESS, FileSystemCallback.setExtAttr(file, set, new HashMap<String, Object>()));
		// a position past the stored value is refused, nothing is padded
		set.put("position", 7L);
		assertEquals(FileSystemCallback.FsStatus.INTERNAL_ERROR, FileSystemCallback.setExtAttr(file, set, new HashMap<String, Object>()));

		Map<String, Object> list = new HashMap<String, Object>();
		FileSystemCallback.listExtAttr(file, list);
		assertEquals(java.util.Collections.singletonList("user.k"), list.get("attrs"));

		Map<String, Object> get = new HashMap<String, Object>(), out = new HashMap<String, Object>();
		get.put("key", "user.k");
		get.put("position", 1L);
		get.put("size", 3L);
		FileSystemCallback.getExtAttr(file, get, out);
		assertArrayEquals("bXY".getBytes(), (byte[]) out.get("value"));

		// removexattr sends no value
		set.remove("value");
		set.put("position", 0L);
		FileSystemCallback.setExtAttr(file, set, new HashMap<String, Object>());
		out.clear();
		FileSystemCallback.getExtAttr(file, get, out);
		assertNull(out.get("value"));
	}

	@Test
	void fileLockIsReentrantAndReleasedByItsHolderOnly() throws Exception {
		RemoteFile file = serverFile(0);
		FileLock lock = new FileLock(file);
		lock.acquire();
		lock.acquire();
		assertTrue(FileLock.isLocked(RemoteFile.getById(file.getId())));
		final boolean[] got = new boolean[1];
		Thread other = new Thread(() -> {
			FileLock mine = new FileLock(file);
			mine.release(); // not held: nothing happens
			got[0] = true;
		});
		other.start();
		other.join(5000);
		assertTrue(got[0]);
		lock.release();
		assertTrue(FileLock.isLocked(file));
		lock.release();
		assertFalse(FileLock.isLocked(file));
		lock.release(); // an extra release is harmless
	}
}
