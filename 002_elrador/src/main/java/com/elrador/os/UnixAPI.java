package com.elrador.os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Unix calls used by the Linux NativeHelper: process ids through libc (JNA), disk space, process
 * names through /proc, and symbolic links through java.nio.
 */
public class UnixAPI {
	private static Log log = LogFactory.getLog(UnixAPI.class);

	interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		int getpid();

		int kill(int pid, int sig);
	}

	/** Free bytes that this user may write on the file system holding path. */
	public static long getFreeDiskSpace(String path) {
		return new File(path).getUsableSpace();
	}

	/** Size in bytes of the file system holding path. */
	public static long getTotalDiskSpace(String path) {
		return new File(path).getTotalSpace();
	}

	public static int getProcessID() {
		return CLibrary.INSTANCE.getpid();
	}

	/**
	 * True when pid is alive and its program is named processName: the short name in
	 * /proc/pid/comm or the base name of its first argument, e.g. "java" for /usr/bin/java.
	 */
	public static boolean isProcessRunning(int pid, String processName) {
		if (pid <= 0)
			return false;
		// signal 0 only checks that the process exists (EPERM still means it exists)
		if (CLibrary.INSTANCE.kill(pid, 0) != 0 && Native.getLastError() != 1 /* EPERM */)
			return false;
		if (processName == null)
			return true;
		try {
			String comm = new String(Files.readAllBytes(Paths.get("/proc", Integer.toString(pid), "comm")), Charset.defaultCharset()).trim();
			if (processName.equals(comm))
				return true;
			byte[] cmdline = Files.readAllBytes(Paths.get("/proc", Integer.toString(pid), "cmdline"));
			int end = 0;
			while (end < cmdline.length && cmdline[end] != 0)
				end++;
			String argv0 = new String(cmdline, 0, end, Charset.defaultCharset());
			return processName.equals(new File(argv0).getName());
		} catch (IOException e) {
			// the process ended meanwhile
			return false;
		}
	}

	public static boolean isSymlink(String path) {
		return Files.isSymbolicLink(Paths.get(path));
	}

	public static void deleteSymlink(String path) throws IOException {
		Path p = Paths.get(path);
		if (!Files.isSymbolicLink(p))
			throw new IOException(path + " is not a symbolic link");
		Files.delete(p);
	}

	/** The target the link names, as stored in the link. */
	public static String resolveSymlink(String path) throws IOException {
		return Files.readSymbolicLink(Paths.get(path)).toString();
	}

	/**
	 * Makes link point at target. An existing link is replaced only with overwrite; anything else
	 * at link's place makes this fail.
	 */
	public static boolean createSymlink(String link, String target, boolean overwrite) {
		Path p = Paths.get(link);
		try {
			if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
				BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				if (!overwrite || !attrs.isSymbolicLink())
					return false;
				Files.delete(p);
			}
			Files.createSymbolicLink(p, Paths.get(target));
			return true;
		} catch (IOException e) {
			log.error("Cannot link " + link + " to " + target, e);
			return false;
		}
	}
}
