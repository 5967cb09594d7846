/*
 * Handles music files for the local server through one shared, lazily created instance. process
 * reads tags with TagLib into the file's music metadata record, flags ".m4p" files as DRM and
 * saves the record. getThumbnail looks for album art across the file and other songs of its album:
 * first from iTunes, through the program interface and then the artwork parser, and then from
 * cover art embedded in files flagged as having art. getAudioMetadata copies files with non-ASCII
 * paths on Windows to a temporary file before tagging and deletes the copy afterwards.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.audio.AudioMetadata;
import com.elrador.audio.TagLib;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.media.itunes.artwork.iTunesArtworkParser;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.util.Dimensions;
import com.elrador.util.FileUtility;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MusicFiletypeHandler implements FiletypeHandlerInterface {

    private static final Log log = LogFactory.getLog(MusicFiletypeHandler.class);

	private static MusicFiletypeHandler instance;

	private final int DIRECTORY_CRITERIA = 1;

	private MusicFiletypeHandler() {}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static FiletypeHandlerInterface getInstance() {
		if (instance == null) {
			instance = new MusicFiletypeHandler();
		}
		return instance;
	}

	public int getDirectoryCriteria() {
		return this.DIRECTORY_CRITERIA;
	}

	public boolean canAggregate() {
		return false;
	}

    public boolean shouldRefreshOnRename() {
        return false;
    }

	public boolean shouldIgnore(File f) {
		File parent = f.getParentFile();
		// Only a folder directly inside an iTunes folder is ignored, matched case-insensitively:
		// ".../Music/iTunes/album artwork" is skipped, but ".../Music/Album Artwork" is not.
		if (parent != null && getITunesDirs().contains(parent)) {
			if ("Album Artwork".equalsIgnoreCase(f.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean process(LocalServerFile lsf) {
		LocalServerMetadataService lsms = LocalServerMetadataService.getInstance();
		LocalServerMetadata meta = lsms.getMetadata(lsf, true);

		// Returns false for missing or non-music metadata and for unreadable tags; otherwise the
		// result is whatever updateMetadata returns.
		if (meta == null || meta.getCategory() != FileCategory.Music) { return false; }

		LocalServerMusicMetadata lsmm = (LocalServerMusicMetadata) meta;

		AudioMetadata tm = getAudioMetadata(lsf);
		if (tm == null) { return false; }
		log.debug("Processing metadata:" + lsmm);
		lsmm.copyAudioMetadata(tm);

		// With no dot the extension is "", so such files are not flagged; "song.M4P" lowers to
		// "m4p" and is. The DRM flag is only ever set here, never cleared.
		String ext = StringUtils.substringAfterLast(lsf.getName(), ".");

		if (ext.toLowerCase().equals("m4p")) {
			lsmm.setDrm(true);
		}

		return lsms.updateMetadata(lsmm);
	}

	public BufferedImage getThumbnail(LocalServerFile lsf) throws IOException {
		LocalServerFileService lsfs = LocalServerFileService.getInstance();
		LocalServerMetadataService lsms = LocalServerMetadataService.getInstance();

		LocalServerMetadata meta = lsf.getMetadata();
		
		if (meta == null || meta.getCategory() != FileCategory.Music)
		{
			return null;
		}

		LocalServerMusicMetadata lsmm = (LocalServerMusicMetadata) meta;

        // Songs are matched on album artist, artist and album. The requested song is put first so
        // it is tried before the others, and it may appear in the list twice.
        List<LocalServerMusicMetadata> related =
            lsms.findMusicAlbum(
                lsmm.getAlbumArtist(),
                lsmm.getArtist(),
                lsmm.getAlbum()
            );
        // Swap an empty result for a new list that can take the entry below.
        if (related.isEmpty()) {
          related = new LinkedList();
        }
        related.add(0, lsmm);
        
		// Try to retrieve the album art from iTunes first. A
        // NullPointerException here means the iTunes data could not be
        // queried.
        try {
            
            // One parser is built and reused for every candidate below.
            iTunesArtworkParser parser = new iTunesArtworkParser(
                lsms.getITunesLibraryID(), getITunesDirs()
            );
            
            for (LocalServerMusicMetadata tmm : related) {
                // All persistent IDs recorded for each related song's file are tried in turn.
                File f = lsfs.findById(tmm.getFileId(), false, false).getFile();
                for(final PersistentMusicID pmidCand : PersistentMusicID.findMusicIDs(f))
                {   
                    try {
                        // Try the iTunes interface first
                        ITunes it = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
                        BufferedImage ofl = it.getArtwork(pmidCand.getPersistentID());

                        if (ofl == null) {
                            // Fall back to the artwork parser.
                            ofl = parser.parseArtwork(pmidCand.getPersistentID());
                        }

                        if (ofl != null) {
                            log.debug("Returning iTunes artwork for metadata: " + tmm);
                            // flush only releases cached resources; the image is still returned
                            // and drawn from its data.
                            ofl.flush();
                            return ofl;
                        }

                    } catch (NullPointerException e) {
                        // Not found in iTunes
                    } catch (ParseException pe) {
                        log.debug("iTunes Album Artwork Parse Exception for metadata: " + tmm, pe);
                    } catch (IOException ioe) {
                        log.debug("iTunes Album Artwork IO Exception for metadata: " + tmm, ioe);
                    }
                }
            }
        } catch (NullPointerException npe) {
            log.debug("Cannot query iTunes Database");
        }

		// Second pass: only songs flagged with album art are read from disk again, because the
		// cover bytes are not kept in the metadata. ImageIO.read returns null for an unrecognised
		// format, and the loop then moves to the next song.
		for (LocalServerMusicMetadata smm : related) {
			if (smm.getHasAlbumArt()) {
				LocalServerFile lsf2 = lsfs.findById(smm.getFileId(), false, false);
				AudioMetadata tm = getAudioMetadata(lsf2);
				if (tm != null && tm.getCoverArt() != null) {
					byte[] image = tm.getCoverArt().getImageData();
					if (image != null) {
						BufferedImage ofl = ImageIO.read(new ByteArrayInputStream(image));
						if (ofl != null) {
							log.debug("Returning embedded artwork for metadata: " + smm);
							ofl.flush();
							return ofl;
						}
					}
				}
			}
		}

		// Null when neither iTunes nor any embedded cover yields an image.
		return null;
	}

	/**
	 * Collects the "iTunes" subfolder of each music folder, keeping only folders that exist; the
	 * set is rebuilt on every call.
	 */
	private static Set<File> getITunesDirs() {
		Set<File> result = new HashSet<File>();
		for (File mf : NativeHelper.getMusicFolder()) {
			File f = new File(mf, "iTunes");
			if (f.exists()) {
				result.add(f);
			}
		}
		return result;
	}

	private AudioMetadata getAudioMetadata(LocalServerFile lsf) {
		File f = lsf.getFile();

		if (f != null && f.exists()) {
			File audioFile = f;
			File tmp = null;
			try {
				if (Platform.isWindows() && !StringUtils.isAsciiPrintable(audioFile.getAbsolutePath())) {
                    try {
                        log.info ("snapshotting music file " + f + " for indexing due to non-ASCII filename");
                        // The copy keeps the source's extension in lower case, e.g. "Ünï.MP3"
                        // becomes "music_taglib_<random>.mp3".
                        tmp = File.createTempFile("music_taglib_", "." + StringUtils.substringAfterLast(f.getName(), ".").toLowerCase());
                        FileUtility.copy(f, tmp);
                        audioFile = tmp;
                    } catch (Exception e) {
                        // without a snapshot the non-ASCII path is not read
                        return null;
                    }
				}

				if (audioFile != f) {
					log.debug("TagLib: " + f + " (" + audioFile + ")");
				} else {
					log.debug("TagLib: " + f);
				}
				return TagLib.tag(audioFile.getAbsolutePath());
			} finally {
				if (tmp != null) {
					tmp.delete();
				}
			}
		}

		// Null when the file is absent or does not exist on disk.
		return null;
	}

	public RenderedImage getThumbnail(LocalServerFile lsf, Dimensions dimensions)
			throws IOException {
		// Sized thumbnails are refused by throwing on every call.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean canResizeThumbnail() {
		return false;
	}

}
