/*
 * Base for photo library programs; getPhotoCount is what MediaProgram.hasAnyMedia checks to see
 * whether an installed program holds photos.
 */
package com.elrador.programs;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo library program.
 */
public abstract class PhotoProgram extends MediaProgram {

	public static List<PhotoProgram> getPrograms() {
		List<PhotoProgram> programs = new ArrayList<PhotoProgram>();
		// Keeps only the photo programs among the one-per-Type instances, so the returned list may
		// be empty.
		for (MediaProgram program : getAllPrograms()) {
			if (program instanceof PhotoProgram) {
				programs.add((PhotoProgram) program);
			}
		}
		return programs;
	}

	public abstract long getPhotoCount();

	public abstract long getAlbumCount();
}
