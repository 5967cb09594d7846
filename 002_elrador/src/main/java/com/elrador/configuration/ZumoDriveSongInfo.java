package com.elrador.configuration;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.util.ResourceHelper;

import java.io.File;

/**
 * The bundled test song that ITunes imports to learn whether iTunes copies imported files into
 * its own music folder.
 */
public class ZumoDriveSongInfo {

	public static File getTestMp3File() {
		return ResourceHelper.findResource("test.mp3");
	}

	/**
	 * The folder iTunes creates for the song when it copies it.
	 */
	public static String getTestMp3AlbumName() {
		return GeneralConfig.getName() + " Test";
	}

	public static String getTestMp3TrackName() {
		return GeneralConfig.getName() + " Test Song";
	}
}
