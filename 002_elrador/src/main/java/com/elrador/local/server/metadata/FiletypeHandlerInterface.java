package com.elrador.local.server.metadata;

import com.elrador.local.server.LocalServerFile;
import com.elrador.util.Dimensions;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One handler per file category (music, video, photo); FiletypeHandler picks the handler and
 * forwards to it.
 */
public interface FiletypeHandlerInterface {

	/**
	 * Number of files of this category a directory must exceed to be aggregated.
	 */
	int getDirectoryCriteria();

	boolean canAggregate();

	boolean shouldRefreshOnRename();

	boolean shouldIgnore(File file);

	/**
	 * Generates the metadata of a file; true if the file was processed.
	 */
	boolean process(LocalServerFile lsf);

	/**
	 * Thumbnail at the handler's own size; FiletypeHandler scales it when canResizeThumbnail is
	 * false.
	 */
	BufferedImage getThumbnail(LocalServerFile lsf) throws IOException, TimeoutException;

	RenderedImage getThumbnail(LocalServerFile lsf, Dimensions size) throws IOException, TimeoutException;

	boolean canResizeThumbnail();
}
