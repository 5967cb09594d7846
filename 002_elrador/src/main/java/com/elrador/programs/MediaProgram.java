package com.elrador.programs;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A media program of the host (music or photo library) whose media the program can take in.
 * One instance per Type.
 */
public abstract class MediaProgram {

	public static enum Type {
		iTunes
	}

	private static final Map<Type, MediaProgram> instances = new EnumMap<Type, MediaProgram>(Type.class);

	public static synchronized MediaProgram getInstance(Type type) {
		MediaProgram program = instances.get(type);
		if (program == null) {
			switch (type) {
			case iTunes:
				program = new ITunes();
				break;
			}
			instances.put(type, program);
		}
		return program;
	}

	static List<MediaProgram> getAllPrograms() {
		List<MediaProgram> programs = new ArrayList<MediaProgram>();
		for (Type type : Type.values()) {
			programs.add(getInstance(type));
		}
		return programs;
	}

	public static boolean isInstalled(Type type) {
		return getInstance(type).isInstalled();
	}

	public static boolean areAnyMediaInstalled() {
		for (MediaProgram program : getAllPrograms()) {
			if (program.isInstalled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether an installed program holds any songs or photos.
	 */
	public static boolean hasAnyMedia() {
		for (MediaProgram program : getAllPrograms()) {
			if (!program.isInstalled()) {
				continue;
			}
			if (program instanceof MusicProgram && ((MusicProgram) program).getSongCount() > 0) {
				return true;
			}
			if (program instanceof PhotoProgram && ((PhotoProgram) program).getPhotoCount() > 0) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean isInstalled();

	public abstract String getIconPath();

	public abstract String getProgramName();

	/** The program's media folder */
	public abstract File getRoot();

	/** Whether the program's media is found by scanning folders */
	public abstract boolean doScan();

	public abstract Set<File> getScanRoots();

	/** Folders under the roots that hold no media of this kind */
	public abstract Set<File> getExclusions();

	public abstract String getRootIconPath();

	/** Folders never to take media from */
	public abstract Set<File> getBlacklist();
}
