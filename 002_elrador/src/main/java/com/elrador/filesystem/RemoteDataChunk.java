package com.elrador.filesystem;

/**
 * A range of a file's content that has to come from the server: size bytes starting at the
 * virtual position (the offset in the file).
 */
public class RemoteDataChunk {
	private final long virtualPosition;
	private final long size;

	public RemoteDataChunk(long virtualPosition, long size) {
		this.virtualPosition = virtualPosition;
		this.size = size;
	}

	public long getVirtualPosition() {
		return virtualPosition;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "RemoteDataChunk [" + virtualPosition + ", " + (virtualPosition + size) + ")";
	}
}
