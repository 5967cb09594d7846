/*
 * Photo-category metadata record that adds no fields or behaviour beyond fixing its category to
 * Photo.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.metadata.LocalServerMetadata;

public class LocalServerPhotoMetadata extends LocalServerMetadata
{
	public LocalServerPhotoMetadata()
	{
		super(FileCategory.Photo);
	}
	
	@Override
	public String toString()
	{
		return super.toString();
	}
}
