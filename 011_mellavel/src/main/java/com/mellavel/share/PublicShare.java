package com.mellavel.share;

/**
 * A public link to a file, and for photos the address of the photo page.
 */
public class PublicShare extends Share {
	private static final long serialVersionUID = 1L;

	private final String url;

	private final String photoUrl;

	public PublicShare(String url, String photoUrl) {
		this.url = url;
		this.photoUrl = photoUrl;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasPhotoUrl() {
		return photoUrl != null && photoUrl.length() > 0;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
}
