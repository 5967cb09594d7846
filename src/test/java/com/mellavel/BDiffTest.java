package com.mellavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diff upload path as ServerAPI.putFile takes it: the signature of the server's copy, a delta
 * of the changed local file against it, and the patch the other side applies to its copy.
 */
public class BDiffTest {

	@TempDir
	Path dir;

	private File write(String name, byte[] data) throws IOException {
		return Files.write(dir.resolve(name), data).toFile();
	}

	@Test
	public void deltaOfAnEditCarriesOnlyTheEditAndPatchesTheOldCopy() throws Exception {
		byte[] base = new byte[300000];
		new Random(7).nextBytes(base);
		byte[] changed = new byte[base.length + 5];
		// five bytes inserted in the middle, the rest as it was
		System.arraycopy(base, 0, changed, 0, 150000);
		System.arraycopy("HELLO".getBytes("US-ASCII"), 0, changed, 150000, 5);
		System.arraycopy(base, 150000, changed, 150005, base.length - 150000);
		File old = write("old", base), now = write("new", changed);
		File sig = dir.resolve("sig").toFile(), delta = dir.resolve("delta").toFile(), out = dir.resolve("out").toFile();

		BDiff.generateSignature(old, sig);
		BDiff.generateDelta(now, sig, delta);
		BDiff.applyPatch(old, delta, out);

		assertArrayEquals(changed, Files.readAllBytes(out.toPath()));
		assertTrue(delta.length() < changed.length / 10, "delta of " + delta.length() + " bytes");
	}

	@Test
	public void emptyBaseGivesAFullDeltaAndMissingFilesFail() throws Exception {
		byte[] data = "a whole new file".getBytes("US-ASCII");
		File old = write("empty", new byte[0]), now = write("new", data);
		File sig = dir.resolve("sig").toFile(), delta = dir.resolve("delta").toFile(), out = dir.resolve("out").toFile();
		BDiff.generateSignature(old, sig);
		BDiff.generateDelta(now, sig, delta);
		BDiff.applyPatch(old, delta, out);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));

		assertThrows(IOException.class, () -> BDiff.generateSignature(dir.resolve("nothing").toFile(), sig));
		assertThrows(IOException.class, () -> BDiff.applyPatch(old, dir.resolve("nothing").toFile(), out));
	}
}
