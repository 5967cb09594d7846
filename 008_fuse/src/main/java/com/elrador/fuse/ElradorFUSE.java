/*
 * Exposes native mount and unmount calls backed by a library that the static initializer unpacks
 * from the classpath into a temp file and loads, so both calls depend on that load having
 * succeeded.
 */
package com.elrador.fuse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ElradorFUSE {
	public static native void mount(String path);
	public static native void unmount();
	static {
		loadLibrary("zecterfs");
	}
	// Copies the bundled native library into the temp directory and loads it from there.
	protected static void loadLibrary(String lib1) {	
		try
		{
			String lib2 = System.mapLibraryName(lib1);
			int dot = lib2.lastIndexOf('.');
			// For example, "libzecterfs.so" splits into prefix "libzecterfs-" and suffix ".so", so
			// the temp file keeps its extension.
			String prefix = (dot > 0 ? lib2.substring(0, dot) : lib2) + "-";
			String suffix = dot > 0 ? lib2.substring(dot) : null;
			File file = File.createTempFile(prefix, suffix);
			file.deleteOnExit();
			
			InputStream inputStream = ElradorFUSE.class.getResourceAsStream("/" + lib2);
			if (inputStream != null) {
				byte[] buf = new byte[4096];
				int read;
				OutputStream outputStream = new FileOutputStream(file);
				while ((read = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, read);
				}
				inputStream.close();
				outputStream.close();
			}
			else {
				throw new UnsatisfiedLinkError( "Cannot find required library" );
			}
			System.load(file.getAbsolutePath());
		}
		catch ( Exception e)
		{
			e.printStackTrace();
			// Any failure, including I/O errors, is rethrown as a link error, which makes class
			// initialization fail.
			throw new UnsatisfiedLinkError( "Cannot find required library" );
		}
	}
}
