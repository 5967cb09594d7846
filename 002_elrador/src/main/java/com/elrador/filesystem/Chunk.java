package com.elrador.filesystem;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;

import java.util.List;

import net.sf.persist.annotations.NoColumn;

/**
 * One row of the Chunk table: the byte range [positionStart, positionEnd) of a file's content.
 * STANDARD chunks record which ranges of the file's local store hold data (downloaded or
 * written); the store keeps each byte at its own position, so realPosition equals positionStart
 * for them. Other types mark metadata ranges (for example tags) to fetch in batches; acquired is
 * set once their bytes are in the store.
 */
public class Chunk extends IdentifiableDatabaseObject {
	public static String STANDARD = "standard";

	protected long fileId;
	protected long positionStart;
	protected long positionEnd;
	protected long realPosition;
	protected String type;
	protected boolean acquired;

	public Chunk() {
	}

	public Chunk(long fileId, long positionStart, long positionEnd, String type) {
		this.fileId = fileId;
		this.positionStart = positionStart;
		this.positionEnd = positionEnd;
		this.realPosition = positionStart;
		this.type = type;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getPositionStart() {
		return positionStart;
	}

	public void setPositionStart(long positionStart) {
		this.positionStart = positionStart;
	}

	public long getPositionEnd() {
		return positionEnd;
	}

	public void setPositionEnd(long positionEnd) {
		this.positionEnd = positionEnd;
	}

	public long getRealPosition() {
		return realPosition;
	}

	public void setRealPosition(long realPosition) {
		this.realPosition = realPosition;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getAcquired() {
		return acquired;
	}

	public void setAcquired(boolean acquired) {
		this.acquired = acquired;
	}

	/** positionEnd is not part of the chunk, so [0, 10) holds 10 bytes. */
	@NoColumn
	public long getSize() {
		return positionEnd - positionStart;
	}

	@Override
	public String toString() {
		return "Chunk " + type + " of file " + fileId + " [" + positionStart + ", " + positionEnd + ")";
	}

	/** Bytes of the file held in its local store (sum of its STANDARD chunks). */
	public static long getFileSizeFromChunks(long fileId) {
		Long size = DBServer.getInstance().read(long.class, SQL.GET_FILE_SIZE_FROM_CHUNKS.prepared(),
				"Could not sum chunks of file " + fileId, fileId);
		return size == null ? 0 : size;
	}

	public static long getSizeOfMetadataChunksForFile(RemoteFile file) {
		Long size = DBServer.getInstance().read(long.class, SQL.GET_SIZE_OF_METADATA_CHUNKS_FOR_FILE.prepared(),
				"Could not sum metadata chunks of " + file, file.getId());
		return size == null ? 0 : size;
	}

	/** The file's chunks of one type, in order of position. */
	public static List<Chunk> getChunksByTypeForFile(RemoteFile file, String type) {
		return readList(Chunk.class, SQL.GET_TYPED_CHUNK_FOR_FILE.prepared(),
				"Could not read chunks of " + file, file.getId(), type);
	}

	/** The first STANDARD chunk that starts after position, or null. */
	public static Chunk getNextChunk(long fileId, long position) {
		return read(Chunk.class, SQL.GET_NEXT_CHUNK.prepared(),
				"Could not read next chunk of file " + fileId, fileId, position);
	}

	/**
	 * STANDARD chunks that overlap [start, end) or touch it at either end, in order of position.
	 */
	public static List<Chunk> getOverlappingChunks(long fileId, long start, long end) {
		long s = start - 1;
		return readList(Chunk.class, SQL.GET_OVERLAPPED_CHUNKS.prepared(),
				"Could not read chunks of file " + fileId, fileId, s, s, end, end, s, end);
	}

	public static boolean deleteAllChunksForFile(long fileId) {
		return DBServer.getInstance().executeUpdate(SQL.DELETE_ALL_CHUNKS_FOR_FILE.getQuery(),
				"Could not delete chunks of file " + fileId, fileId);
	}

	public static boolean deleteStandardChunksForFile(long fileId) {
		return DBServer.getInstance().executeUpdate(SQL.DELETE_STANDARD_CHUNKS_FOR_FILE.getQuery(),
				"Could not delete chunks of file " + fileId, fileId);
	}

	public static boolean deleteMetadataChunksForFile(long fileId) {
		return DBServer.getInstance().executeUpdate(SQL.DELETE_NON_STANDARD_CHUNKS_FOR_FILE.getQuery(),
				"Could not delete metadata chunks of file " + fileId, fileId);
	}

	/** Drops every chunk that starts after position (used when a file is cut short). */
	public static boolean deleteChunksAfter(long fileId, long position) {
		return DBServer.getInstance().executeUpdate(SQL.DELETE_LARGER_CHUNKS_FOR_FILE.getQuery(),
				"Could not delete chunks of file " + fileId, fileId, position);
	}

	/** Gives the chunks of one file to another, as when content moves with a rename. */
	public static boolean changeFileId(long fromFileId, long toFileId) {
		return DBServer.getInstance().executeUpdate(SQL.CHANGE_FILE_ID.getQuery(),
				"Could not move chunks of file " + fromFileId, toFileId, fromFileId);
	}

	/** Copies the chunks of one file to another, as when content is copied. */
	public static boolean copyChunks(long fromFileId, long toFileId) {
		return DBServer.getInstance().executeUpdate(SQL.COPY_CHUNKS.getQuery(),
				"Could not copy chunks of file " + fromFileId, toFileId, fromFileId);
	}

	public static long getUnacquiredMetadataChunksCount() {
		Long count = DBServer.getInstance().read(long.class, SQL.COUNT_ALL_UNACQUIRED_CHUNKS.prepared(),
				"Could not count unacquired chunks");
		return count == null ? 0 : count;
	}

	/** Up to limit unacquired metadata chunks, ordered by file. */
	public static List<Chunk> getUnacquiredMetadataChunksPage(int limit) {
		return readList(Chunk.class, SQL.GET_UNACQUIRED_CHUNKS_PAGE.prepared(),
				"Could not read unacquired chunks", limit);
	}
}
