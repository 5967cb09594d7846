/*
 * Base for music library programs; getSongCount is what MediaProgram.hasAnyMedia checks to see
 * whether an installed program holds songs.
 */
package com.elrador.programs;

import java.util.ArrayList;
import java.util.List;

/**
 * A music library program.
 */
public abstract class MusicProgram extends MediaProgram {

	public static List<MusicProgram> getPrograms() {
		List<MusicProgram> programs = new ArrayList<MusicProgram>();
		// getAllPrograms creates any missing instance, one per Type, so this list follows the
		// order of Type.values().
		for (MediaProgram program : getAllPrograms()) {
			if (program instanceof MusicProgram) {
				programs.add((MusicProgram) program);
			}
		}
		return programs;
	}

	public abstract float getHoursOfPlay();

	public abstract long getPlaylistCount();

	public abstract long getSongCount();
}
