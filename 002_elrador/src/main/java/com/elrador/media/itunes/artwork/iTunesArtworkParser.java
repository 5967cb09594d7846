package com.elrador.media.itunes.artwork;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the album artwork iTunes caches for a track: the file
 * "Album Artwork/{Cache,Download}/LIB/a/b/c/LIB-TRACK.itc" of an iTunes folder, where LIB is the
 * library's persistent id, TRACK the track's, and a, b, c the values of TRACK's last three hex
 * digits (last first) as two decimal digits. An .itc file is a sequence of atoms (4-byte
 * big-endian size, 4-byte type); each "item" atom holds one picture (PNG or JPEG) after its own
 * header, whose length is the item's third 4-byte word. The largest picture is returned.
 */
public class iTunesArtworkParser {
	private static final Log log = LogFactory.getLog(iTunesArtworkParser.class);

	private static final String[] ARTWORK_DIRS = { "Cache", "Download" };

	private final String libraryId;
	private final Set<File> iTunesDirs;

	public iTunesArtworkParser(String libraryId, Set<File> iTunesDirs) {
		this.libraryId = libraryId;
		this.iTunesDirs = iTunesDirs;
	}

	/**
	 * @return the artwork, or null when iTunes has none cached for the track
	 * @throws ParseException when the artwork file is not a readable .itc file
	 */
	public BufferedImage parseArtwork(String persistentId) throws ParseException, IOException {
		File itc = findArtworkFile(persistentId);
		if (itc == null) {
			return null;
		}
		log.debug("reading iTunes artwork " + itc);
		return parse(Files.readAllBytes(itc.toPath()));
	}

	private File findArtworkFile(String persistentId) {
		if (libraryId == null || persistentId == null || persistentId.length() < 3 || iTunesDirs == null) {
			return null;
		}
		String id = persistentId.toUpperCase();
		String library = libraryId.toUpperCase();
		StringBuilder subdirs = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			int digit = Character.digit(id.charAt(id.length() - i), 16);
			if (digit < 0) {
				return null;
			}
			subdirs.append(String.format("%02d", digit)).append(File.separator);
		}
		for (File iTunesDir : iTunesDirs) {
			for (String dir : ARTWORK_DIRS) {
				File itc = new File(new File(new File(new File(iTunesDir, "Album Artwork"), dir), library),
					subdirs + library + "-" + id + ".itc");
				if (itc.isFile()) {
					return itc;
				}
			}
		}
		return null;
	}

	private static BufferedImage parse(byte[] data) throws ParseException, IOException {
		BufferedImage best = null;
		int offset = 0;
		while (offset + 8 <= data.length) {
			long size = readInt(data, offset);
			if (size < 8 || offset + size > data.length) {
				throw new ParseException("bad atom size " + size, offset);
			}
			if ("item".equals(new String(data, offset + 4, 4, "ISO-8859-1")) && size >= 12) {
				BufferedImage image = readItem(data, offset, (int) size);
				if (image != null && (best == null || image.getWidth() * image.getHeight() > best.getWidth() * best.getHeight())) {
					best = image;
				}
			}
			offset += size;
		}
		if (best == null) {
			throw new ParseException("no readable picture in artwork file", 0);
		}
		return best;
	}

	/**
	 * The picture starts after the item's header; when that does not decode, at the first PNG or
	 * JPEG signature in the item.
	 */
	private static BufferedImage readItem(byte[] data, int offset, int size) throws IOException {
		long headerLength = readInt(data, offset + 8);
		if (headerLength > 0 && headerLength < size) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset + (int) headerLength, size - (int) headerLength));
			if (image != null) {
				return image;
			}
		}
		for (int i = offset + 12; i + 4 <= offset + size; i++) {
			boolean png = (data[i] & 0xff) == 0x89 && data[i + 1] == 'P' && data[i + 2] == 'N' && data[i + 3] == 'G';
			boolean jpeg = (data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff;
			if (png || jpeg) {
				return ImageIO.read(new ByteArrayInputStream(data, i, offset + size - i));
			}
		}
		return null;
	}

	private static long readInt(byte[] data, int offset) {
		return ((long) (data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
			| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
}
