package com.elrador.util;

import com.twmacinta.util.MD5InputStream;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class FileUtility {

	protected static I18n i18n = I18nFactory.getI18n(FileUtility.class, "com.elrador.i18n.Messages");

	private static Log log = LogFactory.getLog(FileUtility.class.getName());

	private static int BUFFER_SIZE = 102400;

	public static File MAC_TRASH = new File(new File("/"), ".trashes");

	// - Public

	public static File[] listDirs(final File file) {
		// Also returns null when the directory cannot be listed.
		if (file == null || !file.exists()) {
			return null;
		}
		final File[] folderList = file.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		return folderList;
	}

	public static void reveal(final RemoteFile file) {

		if (file == null) {
			return;
		}

		// Revealing runs as a scheduled task, not inline.
		RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
			@Override
			public void safeRun() {
				NativeHelper.revealFile(file);
			}
		});
	}

	public static void revealDrive() {
		if (AppSettings.getMountedDrive("ZumoDrive") != null) {
			reveal(RemoteFile.getRemoteRoot(null));
		}
	}

	public static long folderSize(File f) {
		long size = 0;
		// Symlinked directories are not followed, so link cycles cannot recurse forever.
		if (NativeHelper.isSymlink(f.getAbsolutePath())) {
			return 0;
		}

		File[] files = f.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				size += folderSize(file);
			} else {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Compares paths with File.equals, not canonical paths, and a file counts as its own child.
	 */
	public static boolean isChild(File potentialParent, File childDir) {
		File currentDirectory = childDir;
		while (currentDirectory != null) {
			if (currentDirectory.equals(potentialParent)) {
				return true;
			}
			currentDirectory = currentDirectory.getParentFile();
		}
		return false;
	}

	public static boolean delete(File f) {
		return delete(f, false);
	}

	public static boolean delete(File f, boolean saveForRestore) {

		boolean success = true;
		// Check for a symlink before isDirectory so a link to a directory removes only the link
		// and never the target's contents.
		if (NativeHelper.isSymlink(f.getPath())) {
			try {
				NativeHelper.deleteSymlink(f.getPath());
			} catch (IOException e) {
				success = false;
			}
		} else if (f.isDirectory()) {
			success = deleteDir(f, saveForRestore);
		} else {
			if (f.exists()) {
				if (saveForRestore) {
					success = NativeHelper.recycle(f);
				} else {
					success = f.delete();
				}
			} else {
				// A file that is already gone counts as deleted.
				success = true;
			}
		}

		if (!success) {
			log.error("Local file delete failed for " + f, new Exception());
		}
		return success;
	}

	protected static boolean deleteDir(File dir, boolean saveForRestore) {

		// The whole tree goes to the recycle bin in one step. Otherwise children are deleted
		// permanently, stopping at the first failure.
		if (saveForRestore) {
			return NativeHelper.recycle(dir);
		}

		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!delete(child)) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public static void copy(File source, File dest) throws IOException {
		// Symlinks are refused rather than copied as their targets.
		if (NativeHelper.isSymlink(source.getPath())) {
			throw new IOException(i18n.tr("Cannot complete copy.  Cannot copy symlinks."));
		}

		if (source.isDirectory()) {
			copyFiles(source, dest);
		} else if (source.isFile()) {
			copyFile(source, dest);
		}
	}

	/**
	 * Copy directory or file
	 */
	protected static void copyFiles(File sourceFile, File destFile) throws IOException {
		if (Platform.isMacOS()) {
			NativeHelper.copyFiles(sourceFile, destFile);
			return;
		}

		// if dest exists and isn't a dir, trash it
		if (destFile.exists() && !destFile.isDirectory()) {
			destFile.delete();
		}
		// if the dest doesn't exist, create a new dir
		if (!destFile.exists()) {
			destFile.mkdirs();
		}
		// list the source directory's children
		File[] files = sourceFile.listFiles();
		if (files == null) {
			files = new File[0];
		}

		/*
		 * for each child, if it is a dir, make the recursive call to copy it.
		 * Otherwise, copy the file to the desired location.
		 */

		for (int i = 0; i < files.length; i++) {
			File curFile = files[i];

			if (curFile.getName().equals(".") || curFile.getName().equals("..")) {
				continue;
			}

			File childDest = new File(destFile, curFile.getName());

			if (curFile.isDirectory()) {
				copyFiles(curFile, childDest);
			} else {
				// if dest file exists and is a dir, trash it
				if (childDest.exists() && !childDest.isFile()) {
					childDest.delete();
				}
				copyFile(curFile, childDest);
			}
		}
	}

	/**
	 * Copy file
	 */
	protected static void copyFile(File source, File dest) throws IOException {
		FileInputStream is = null;
		FileOutputStream os = null;
		// A missing source is skipped without error.
		if (!source.exists()) {
			return;
		}

		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			copyStream(is, os);
			long modTime = source.lastModified();
			// Negative times are replaced with the current time.
			if (modTime < 0) {
				modTime = System.currentTimeMillis();
			}
			dest.setLastModified(modTime);
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	public static void copyStreamToFile(InputStream is, long skipTo, long numToCopy, File dest) throws IOException {
		copyStreamToFile(is, skipTo, numToCopy, dest, true);
	}

	/**
	 * Note: only closes the input stream if closeStream is true
	 */
	public static void copyStreamToFile(InputStream is, long skipTo, long numToCopy, File dest, boolean closeStream)
			throws IOException {
		FileOutputStream os = null;
		try {
			// An existing dest is overwritten from the start.
			os = new FileOutputStream(dest);
			copyStream(is, skipTo, numToCopy, os);
		} finally {
			if (is != null && closeStream) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		copyStream(is, 0, -1, os);
	}

	/**
	 * numToCopy of -1 copies to end of stream. Example: 250000 copies as 102400, 102400, 45200,
	 * then stops. Neither stream is closed here.
	 */
	public static void copyStream(InputStream is, long skipTo, long numToCopy, OutputStream os) throws IOException {
		byte[] buffer = new byte[FileUtility.BUFFER_SIZE];
		int numRead = 0;
		is.skip(skipTo);

		boolean checkBytesRemaining = (numToCopy != -1);

		// The loop ends only through the break. When a limit is given and reaches 0, toRead
		// becomes 0, the read returns 0, and the loop stops.
		while (numRead != -1 || (checkBytesRemaining && numToCopy > 0)) {
			long toRead = buffer.length;
			if (checkBytesRemaining && toRead > numToCopy) {
				toRead = numToCopy;
			}

			numRead = is.read(buffer, 0, (int) toRead);
			if (numRead <= 0) {
				break; // break if nothing remaining
			}

			numToCopy -= numRead;
			os.write(buffer, 0, numRead);
		}
	}

	public static boolean moveNoThrow(File sourceFile, File destFile) {
		try {
			move(sourceFile, destFile, true);
			return true;
		} catch (IOException e) {
			log.error("error moving " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
		}
		return false;
	}

	/**
	 * @throws IOException
	 *             if the source files are still in use
	 */
	public static void move(File sourceFile, File destFile) throws IOException {
		move(sourceFile, destFile, false);
	}

	/**
	 * @throws IOException
	 *             if the source files are still in use
	 */
	public static void move(File sourceFile, File destFile, boolean ignoreDeleteErrors) throws IOException {

		// Try to see if it's just a change in name or location
		if (sourceFile.renameTo(destFile)) {
			return;
		}

		if (NativeHelper.isSymlink(sourceFile.getPath())) {
			throw new IOException(i18n.tr("Cannot complete move.  Symlinks cannot be moved."));
		}

		// If not, fallback to copy & delete
		if (sourceFile.isDirectory()) {

			destFile.mkdirs();

			File[] files = sourceFile.listFiles();
			if (files == null) {
				files = new File[0];
			}

			// Repeat until the source directory is empty. If a pass removes nothing, something
			// still holds files open, so give up instead of looping forever.
			while (files.length != 0) {
				int startingLength = files.length;
				for (File file : files) {
					// Child moves do not ignore delete errors, so a child that is still open
					// throws here.
					move(file, new File(destFile, file.getName()));
				}
				files = sourceFile.listFiles();
				if (files == null) {
					files = new File[0];
				}
				if (startingLength == files.length) {
					throw new IOException(i18n.tr("Cannot complete move.  Please close all programs."));
				}
			}
		} else {
			copyFile(sourceFile, destFile);
		}

		// throw if the source files are still in use
		if (!FileUtility.delete(sourceFile) && !ignoreDeleteErrors) {
			throw new IOException(i18n.tr("Cannot complete move because {0} is currently open.  Please close all programs.",
					sourceFile.getName()));
		}
	}

	public static String getExtension(File f) {
		if (f.isFile()) {
			return getExtension(f.getName());
		}
		// Directories and missing files have no extension.
		return "";
	}

	public static String getExtension(String name) {
		String lowerCaseExtension = "";
		int lastIndexOfPeriod = name.lastIndexOf(".");
		if (lastIndexOfPeriod != -1) {
			// English locale keeps lowercasing independent of the default locale. "a.tar.gz" gives
			// "gz"; no dot gives "".
			lowerCaseExtension = name.substring(lastIndexOfPeriod + 1).toLowerCase(Locale.ENGLISH);
		}
		return lowerCaseExtension;
	}

	/**
	 * Unit is milliseconds since 1601 UTC, not 100-nanosecond ticks; the result is milliseconds
	 * since 1970 UTC.
	 */
	public static long windowsTimeToUnixTime(long windowsTime) {
		return windowsTime - timeDiff();
	}

	public static long unixTimeToWindowsTime(long unixTime) {
		return unixTime + timeDiff();
	}

	/**
	 * @return the difference between January 1st 1970 UTC and January 1st 1601
	 *         UTC in milliseconds. This is used to calculate conversion between
	 *         windows and unix time.
	 */
	private static long timeDiff() {
		// Calendar months are zero-based, so both dates are really February 1st. Both shift by the
		// same 31 days, so the difference is still 134774 days, which is 11644473600000 ms.
		Calendar c1601 = Calendar.getInstance();
		c1601.clear();
		c1601.setTimeZone(TimeZone.getTimeZone("UTC"));
		c1601.set(1601, 1, 1);

		Calendar c1970 = Calendar.getInstance();
		c1970.clear();
		c1970.setTimeZone(TimeZone.getTimeZone("UTC"));
		c1970.set(1970, 1, 1);
		return c1970.getTimeInMillis() - c1601.getTimeInMillis();
	}

	/**
	 * Returns the "root" of a file, e.g. the mount point, root directory, or
	 * the file itself E.g. /foo/bar/bash -> / /Volumes/foo/bar/bash ->
	 * /Volumes/foo S:\foo\bar ->S:
	 */
	public static File getRoot(File f) {
		return getRoot(f, NativeHelper.getAllRoots());
	}

	/**
	 * Returns the "root" of a file, e.g. the mount point, root directory, or
	 * the file itself E.g. /foo/bar/bash -> / /Volumes/foo/bar/bash ->
	 * /Volumes/foo S:\foo\bar ->S:
	 * 
	 * @param roots
	 *            The list of file roots of the OS
	 */
	private static File getRoot(File f, List<File> roots) {
		if (f == null) {
			return null;
		}
		// The longest matching root wins, so /Volumes/foo beats / for /Volumes/foo/bar.
		File longestRoot = null;
		int longestRootLength = 0;
		for (File root : roots) {
			String absolutePath = root.getAbsolutePath();
			if (FileUtility.isChild(root, f) && absolutePath.length() > longestRootLength) {
				longestRootLength = absolutePath.length();
				longestRoot = root;
			}
		}

		if (longestRoot == null) {
			// We didn't find a mount point so look for the root itself
			File parent = f;
			while (parent.getParentFile() != null) {
				parent = parent.getParentFile();
			}
			longestRoot = parent;
		}
		return longestRoot;
	}

	/**
	 * Determine whether two files are under the same mount point or top level
	 * directory. For example: /Volumes/Disk 1 and /Volumes/Disk 2 would be
	 * false. /Volumes/Disk and /Volumes/Disk/foo/bar/foobar would be true.
	 */
	public static boolean sameRoot(File f, File g) {
		List<File> roots = NativeHelper.getAllRoots();
		return (FileUtility.getRoot(f, roots).equals(FileUtility.getRoot(g, roots)));
	}

	/**
	 * @return The common ancestor for File f and File g. For example:
	 *         /foo/bar/bash and /foo/bar/boo would return /foo/bar.
	 */
	public static File getCommonAncestor(File f, File g) {
		if (!FileUtility.sameRoot(f, g)) {
			return null;
		}
		int fDepth = fileDepth(f);
		int gDepth = fileDepth(g);
		// Lift the deeper file until both sit at the same depth.
		if (fDepth > gDepth) {
			do {
				f = f.getParentFile();
			} while (fileDepth(f) > gDepth);
		} else if (gDepth > fDepth) {
			do {
				g = g.getParentFile();
			} while (fileDepth(g) > fDepth);
		}

		// Once depths match, both climb one level at a time until they are the same.
		while (!f.equals(g)) {
			f = f.getParentFile();
			g = g.getParentFile();
		}

		return f;

	}

	/**
	 * The root has depth 0, /foo has depth 1, /foo/bar has depth 2, and null has depth 0.
	 */
	public static int fileDepth(File f) {
		int depth = 0;
		if (f != null) {
			f = f.getParentFile();
		}
		while (f != null) {
			depth++;
			f = f.getParentFile();
		}
		return depth;
	}

	public static String getCleanPath(String path) {
		// Windows separators become forward slashes; other platforms and null pass through
		// unchanged.
		if (path != null && Platform.isWindows()) {
			return path.replace('\\', '/');
		} else {
			return path;
		}
	}

	/**
	 * @param file
	 *            Zip file to unzip
	 * @param directory
	 *            Directory to extract file to
	 */
	public static boolean unzip(File file, File directory) {

		directory.mkdirs();
		boolean success = true;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			Enumeration zipEnumeration = zipFile.entries();
			BufferedInputStream is = null;
			ZipEntry zipEntry = null;
			// The trailing separator stops /out2 from passing as a child of /out.
			String directoryPath = directory.getCanonicalPath() + File.separator;

			while (zipEnumeration.hasMoreElements()) {
				zipEntry = (ZipEntry) zipEnumeration.nextElement();
				File sourceFile = new File(directory, zipEntry.getName());
				// reject entries that would be extracted outside the target directory
				if (!sourceFile.getCanonicalPath().startsWith(directoryPath)) {
					throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					sourceFile.mkdirs();
					continue;
				}
				is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
				sourceFile.getParentFile().mkdirs();
				// Closes each entry stream. One bad entry aborts the rest, and files already
				// written stay.
				FileUtility.copyStreamToFile(is, 0, -1, sourceFile, true);
			}
		} catch (IOException e) {
			log.error("error reading zip file", e);
			success = false;
		} catch (Exception e) {
			success = false;
			log.error("Error reading zip file " + e);
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e1) {
			}
		}
		return success;
	}

	public static String computeDigest(File localFile) {
		InputStream fin = null;
		try {
			fin = new FileInputStream(localFile);
		} catch (FileNotFoundException e) {
			return null;
		}
		return computeDigest(fin);
	}

	public static String computeDigest(InputStream fin) {
		MD5InputStream md5In = null;
		try {
			md5In = new MD5InputStream(fin);
			byte[] buf = new byte[102400];
			while (md5In.read(buf) != -1) {
			}
			// Hex MD5 of everything read. Null on any failure, and the stream is always closed.
			return md5In.getMD5().asHex();
		} catch (Exception e) {
			log.error("Failed to compute digest. ", e);
		} finally {
			if (md5In != null)
				try {
					md5In.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	public static String getDisplayFileName(File f) {
		String fileName = cleanFileName(f.getName());
		// A root's name is empty, so use its absolute path with slashes replaced.
		if (StringUtils.isEmpty(fileName)) {
			fileName = cleanFileName(StringUtils.replace(f.getAbsolutePath(), "/", "_"));
		}
		if (StringUtils.isEmpty(fileName)) {
			fileName = "Folder";
		}
		return fileName;
	}

	private static String cleanFileName(String fileName) {
		// Spaces are kept even though the invalid set lists them.
		return StringUtils.replaceChars(fileName, StringUtils.replace(RemoteFile.getInvalidCharsString(), " ", ""), null);
	}

}
