/*
 * Lazily created singleton that handles photo files for the metadata layer. It does no per-file
 * processing, never ignores or aggregates files, and asks for a refresh on rename. Thumbnails come
 * either as the full decoded image read straight from disk or as a resized image from PhotoHelper
 * for the requested dimensions.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.util.Dimensions;
import com.elrador.util.PhotoHelper;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PhotoFiletypeHandler implements FiletypeHandlerInterface
{
	private static PhotoFiletypeHandler instance = null;
	
	private static final int DIRECTORY_CRITERIA = 1;
	
	private PhotoFiletypeHandler()
	{

	}
	
	public static FiletypeHandlerInterface getInstance()
	{
		if (instance == null)
			instance = new PhotoFiletypeHandler();
		return instance;
	}

	@Override
	public int getDirectoryCriteria()
	{
		return DIRECTORY_CRITERIA;
	}

	@Override
	public boolean canAggregate()
	{
		return false;
	}

	@Override
	public boolean shouldIgnore(File newFile)
	{
		return false;
	}
	
	@Override
	public boolean shouldRefreshOnRename()
	{
		return true;
	}

	@Override
	public boolean process(LocalServerFile lsfJustAdded)
	{
		// Nothing is read or stored for photos, and the call always reports false.
		return false;
	}
	
	/**
	 * Returns the whole photo at its original size, or null when the file is missing or ImageIO
	 * has no reader able to decode it.
	 */
	public BufferedImage getThumbnail(LocalServerFile file) throws IOException
	{
		File photoF = file.getFile();
		if (photoF != null && photoF.exists())
		{
			BufferedImage bi = ImageIO.read(photoF);
			if (bi != null)
				bi.flush();
			return bi;
		}

		return null;
	}
	
	/**
	 * True here because the sized overload below is implemented, unlike the video handler's.
	 */
	public boolean canResizeThumbnail()
	{
		return true;
	}
	
	@Override
    public RenderedImage getThumbnail(LocalServerFile file, Dimensions dim) throws IOException
	{
		return PhotoHelper.getThumbnailImage(file.getFile(), dim);
	}

}
