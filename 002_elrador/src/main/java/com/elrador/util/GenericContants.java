package com.elrador.util;

/**
 * Values shared by the media parts.
 */
public class GenericContants {
	/**
	 * Whether iTunes copies the files it imports into its own music folder (NOT_FOUND when it
	 * could not be learned).
	 */
	public enum ITunesCopySettings {
		NOT_FOUND, COPY, NOT_COPY
	}
}
