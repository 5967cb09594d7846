package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.PlistHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Counts the audio tracks (Kind containing "audio"), their total play time and the playlists of
 * the iTunes library XML, counted as LocalServerPlaylistHandler counts them, and collects the
 * folders the songs are in. Ends the parse with FinishedProcessingException.
 */
public class SongCountAndHoursOfPlayHandler extends PlistHandler {

	private long songCount = 0;
	private long playlistCount = 0;
	private long millisecondsOfPlay = 0;
	private File musicFolder;
	private final Set<File> songFolders = new HashSet<File>();

	private String kind;
	private String time;
	private String location;

	public long getSongCount() {
		return songCount;
	}

	public long getPlaylistCount() {
		return playlistCount;
	}

	public float getHoursOfPlay() {
		return millisecondsOfPlay / (60.0f * 60.0f * 1000.0f);
	}

	/**
	 * The folders holding songs: the library's "Music Folder" for the songs inside it, else each
	 * song's own folder; a folder inside another root is left out.
	 */
	public Set<File> getSongRoots() {
		Set<File> roots = new HashSet<File>();
		for (File folder : songFolders) {
			roots.add(musicFolder != null && isInside(folder, musicFolder) ? musicFolder : folder);
		}
		for (Iterator<File> it = roots.iterator(); it.hasNext();) {
			File root = it.next();
			for (File other : roots) {
				if (other != root && isInside(root, other)) {
					it.remove();
					break;
				}
			}
		}
		return roots;
	}

	private static boolean isInside(File file, File folder) {
		for (File f = file; f != null; f = f.getParentFile()) {
			if (f.equals(folder)) {
				return true;
			}
		}
		return false;
	}

	private boolean inTrack() {
		return depth() == 3 && "Tracks".equals(containerKey(1));
	}

	@Override
	protected void startContainer(String type, String key) {
		if (inTrack()) {
			kind = null;
			time = null;
			location = null;
		}
	}

	@Override
	protected void value(String key, String type, String text) {
		if (depth() == 1 && "Music Folder".equals(key)) {
			musicFolder = toFile(text);
		} else if (inTrack()) {
			if ("Kind".equals(key)) {
				kind = text;
			} else if ("Total Time".equals(key)) {
				time = text;
			} else if ("Location".equals(key)) {
				location = text;
			}
		}
	}

	@Override
	protected void endContainer(String type, String key) throws FinishedProcessingException {
		if (!"dict".equals(type) || depth() != 2) {
			return;
		}
		if ("Playlists".equals(containerKey(1))) {
			playlistCount++;
		} else if ("Tracks".equals(containerKey(1)) && kind != null && kind.indexOf("audio") >= 0) {
			songCount++;
			try {
				millisecondsOfPlay += Long.parseLong(time);
			} catch (NumberFormatException e) {
				// a stream or a track without a time adds nothing
			}
			File file = location == null ? null : toFile(location);
			if (file != null && file.getParentFile() != null) {
				songFolders.add(file.getParentFile());
			}
		}
	}
}
