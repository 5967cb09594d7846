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
	 * exist only locally). With onlyMissing, ranges the local store already holds are left out, so
	 * a fully present range gives an empty list; without it the whole range is one chunk.
	 */
	public List<RemoteDataChunk> getRemoteChunks(boolean onlyMissing) {
		List<RemoteDataChunk> chunks = new ArrayList<RemoteDataChunk>();
		long end = Math.min(position + bytesToRead, file.getServerSize());
		if (position >= end)
			return chunks;
		if (!onlyMissing) {
			chunks.add(new RemoteDataChunk(position, end - position));
			return chunks;
		}
		if (StreamingRandomAccessFile.isFullyLocal(file))
			return chunks;

		long cursor = position;
		for (Chunk present : Chunk.getOverlappingChunks(file.getId(), position, end)) {
			if (present.getPositionEnd() <= cursor)
				continue;
			if (present.getPositionStart() >= end)
				break;
			if (present.getPositionStart() > cursor)
				chunks.add(new RemoteDataChunk(cursor, present.getPositionStart() - cursor));
			cursor = Math.max(cursor, present.getPositionEnd());
		}
		if (cursor < end)
			chunks.add(new RemoteDataChunk(cursor, end - cursor));
		return chunks;
	}
}
