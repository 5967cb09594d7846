/*
 * Exposes three native routines (signature, delta, patch) as static methods that turn a false
 * native result into an IOException, with File overloads forwarding absolute paths to the String
 * versions. The static initializer must load the native library before any native call runs.
 * generateDeltaLocal chains signature then delta through a temporary signature file next to the
 * base file.
 */
package com.mellavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class BDiff {
	static {
		// Extracts the native library from the classpath and loads it
		loadLibrary("BDiffJava");
	}
	private static native boolean _generateSignature(String baseFile, String sigFile);
	private static native boolean _generateDelta(String newFile, String sigFile, String deltaFile);
	private static native boolean _applyPatch(String baseFile, String deltaFile, String newFile);
	public static void generateDeltaLocal(String baseFile, String newFile, String deltaFile) throws IOException {
		// The signature path is the base path plus ".sig", so the base file's directory must be
		// writable.
		String sigName = baseFile + ".sig";
		try {
			generateSignature(baseFile, sigName);
			generateDelta(newFile, sigName, deltaFile);
		} finally {
			File sigFile = new File(sigName);
			sigFile.delete();
		}
	}
	public static void generateDeltaLocal(File baseFile, File newFile, File deltaFile) throws IOException {
		generateDeltaLocal(baseFile.getAbsolutePath(), newFile.getAbsolutePath(), deltaFile.getAbsolutePath());
	}
	public static void generateSignature(File baseFile, File sigFile) throws IOException {
		generateSignature(baseFile.getAbsolutePath(), sigFile.getAbsolutePath());
	}
	public static void generateSignature(String baseFile, String sigFile) throws IOException {
		if(!_generateSignature(baseFile, sigFile)) {
			throw new IOException("Failed to generate signature");
		}
	}
	public static void generateDelta(File newFile, File sigFile, File deltaFile) throws IOException {
		generateDelta(newFile.getAbsolutePath(), sigFile.getAbsolutePath(), deltaFile.getAbsolutePath());
	}
	public static void generateDelta(String newFile, String sigFile, String deltaFile) throws IOException {
		if(!_generateDelta(newFile, sigFile, deltaFile)) {
			throw new IOException("Failed to generate delta");
		}
	}
	public static void applyPatch(File baseFile, File deltaFile, File newFile) throws IOException {
		applyPatch(baseFile.getAbsolutePath(), deltaFile.getAbsolutePath(), newFile.getAbsolutePath());
	}
	public static void applyPatch(String baseFile, String deltaFile, String newFile) throws IOException {
		if(!_applyPatch(baseFile, deltaFile, newFile)) {
			throw new IOException("Patching operation failed");
		}
	}
	public static void loadLibrary(String name) {
		String correctedName = System.mapLibraryName(name);
		InputStream    in = null;
		OutputStream  out = null;

		try {
			in = BDiff.class.getResourceAsStream("/" + correctedName);
			// If the resource is absent, nothing is loaded and no error is raised here; later
			// native calls then throw UnsatisfiedLinkError.
			if(in != null) {
				byte[]    buffer = new byte[4096];
				int    read;

				// Splitting keeps the extension on the temp file, e.g. "libBDiffJava.so" gives
				// prefix "libBDiffJava" and suffix ".so".
				int dot = correctedName.lastIndexOf('.');
				String prefix = dot > 0 ? correctedName.substring(0, dot) : correctedName;
				String suffix = dot > 0 ? correctedName.substring(dot) : null;
				File libFile = Files.createTempFile(prefix, suffix).toFile();
				libFile.deleteOnExit();

				out = new FileOutputStream(libFile);

				while((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				// Closing before System.load ensures every copied byte is written to disk; the
				// second close in finally has no effect.
				in.close();
				out.close();

				System.getProperty("os.name");

				System.load(libFile.getAbsolutePath());
			}
		} catch(Exception e) {
			// Any failure while copying or loading, including the original cause, is reported only
			// as this link error.
			throw new UnsatisfiedLinkError("Cannot find BDiff extension");
		} finally {
			if(out != null) try { out.close(); } catch(IOException ignored) {}
			if(in != null) try { in.close(); } catch(IOException ignored) {}
		}

	}
}
