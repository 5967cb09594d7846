package com.elrador.programs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elrador.db.TestHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * iTunes is a Windows program: on Linux every iTunes-only job takes its "not installed" branch.
 */
@Timeout(30)
public class ITunesTest {

	static {
		TestHome.init();
	}

	@Test
	public void iTunesJobsTakeTheirNotInstalledBranch() {
		ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
		assertSame(iTunes, MediaProgram.getInstance(MediaProgram.Type.iTunes));
		assertFalse(iTunes.isInstalled());
		assertFalse(MediaProgram.isInstalled(MediaProgram.Type.iTunes));
		// what the setup wizard sends as has_media, and the programs the media pages list
		assertFalse(MediaProgram.areAnyMediaInstalled() && MediaProgram.hasAnyMedia());
		// album art falls back to the artwork parser
		assertNull(iTunes.getArtwork("A1B2C3D4E5F60101"));
		assertEquals("iTunes", iTunes.getProgramName());
	}
}
