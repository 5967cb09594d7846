package com.elrador.util.xml.iphoto;

import com.elrador.util.xml.PlistHandler;

/**
 * Counts the photos (entries of "Master Image List") and albums (entries of "List of Albums") of
 * iPhoto's AlbumData.xml. Ends the parse with FinishedProcessingException.
 */
public class IPhotoXmlHandler extends PlistHandler {

	private long photoCount = 0;
	private long albumCount = 0;

	public long getPhotoCount() {
		return photoCount;
	}

	public long getAlbumCount() {
		return albumCount;
	}

	@Override
	protected void startContainer(String type, String key) {
		if ("dict".equals(type) && depth() == 3) {
			if ("Master Image List".equals(containerKey(1))) {
				photoCount++;
			} else if ("List of Albums".equals(containerKey(1))) {
				albumCount++;
			}
		}
	}

	@Override
	protected void value(String key, String type, String text) {
	}
}
