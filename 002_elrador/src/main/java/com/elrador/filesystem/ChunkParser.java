package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a range of a file to be read (bytesToRead bytes from position) and works out which
 * parts of it are not in the local store yet and must be streamed from the server.
 */
public class ChunkParser {
	private final RemoteFile file;
	private final long position;
	private final long bytesToRead;

	public ChunkParser(RemoteFile file, long position, long bytesToRead) {
		this.file = file;
		this.position = position;
		this.bytesToRead = bytesToRead;
	}

	public RemoteFile getRemoteFile() {
		return file;
	}

	public long getPosition() {
		return position;
	}

	public long getBytesToRead() {
		return bytesToRead;
	}

	/**
	 * The parts of the range to fetch, in order of position, cut at the server size (bytes past it
	 * exist only locally). Without onlyMissing the whole range is one chunk. With onlyMissing,
	 * ranges the local store already holds are left out; when the whole range is held, the next
	 * missing part of the file is given instead (the streamer reads ahead), and the list is empty
	 * only when the store holds all of the server's content.
	 */
	public List<RemoteDataChunk> getRemoteChunks(boolean onlyMissing) {
		List<RemoteDataChunk> chunks = new ArrayList<RemoteDataChunk>();
		// content cut locally (a truncated edit) is not fetched past its new end
		long serverSize = Math.min(file.getServerSize(), file.getLatestSize());
		long end = Math.min(position + bytesToRead, serverSize);
		if (!onlyMissing) {
			if (position < end)
				chunks.add(new RemoteDataChunk(position, end - position));
			return chunks;
		}
		if (StreamingRandomAccessFile.isFullyLocal(file))
			return chunks;

		// the gaps between the present chunks, over the whole server content
		List<long[]> gaps = new ArrayList<long[]>();
		long cursor = 0;
		for (Chunk present : Chunk.getChunksByTypeForFile(file, Chunk.STANDARD)) {
			if (present.getPositionStart() > cursor)
				gaps.add(new long[] { cursor, Math.min(present.getPositionStart(), serverSize) });
			cursor = Math.max(cursor, present.getPositionEnd());
			if (cursor >= serverSize)
				break;
		}
		if (cursor < serverSize)
			gaps.add(new long[] { cursor, serverSize });

		for (long[] gap : gaps) {
			long s = Math.max(gap[0], position), e = Math.min(gap[1], end);
			if (s < e)
				chunks.add(new RemoteDataChunk(s, e - s));
		}
		if (chunks.isEmpty() && !gaps.isEmpty()) {
			long[] next = gaps.get(0);
			for (long[] gap : gaps) {
				if (gap[0] >= end) {
					next = gap;
					break;
				}
			}
			// no more than was asked for, so other reads of the file are not held up
			long size = Math.min(next[1] - next[0], Math.max(bytesToRead, 1));
			if (size > 0)
				chunks.add(new RemoteDataChunk(next[0], size));
		}
		return chunks;
	}
}
