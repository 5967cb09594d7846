package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.music.MusicFiletypeHandler;
import com.elrador.local.server.metadata.photo.PhotoFiletypeHandler;
import com.elrador.local.server.metadata.video.VideoFiletypeHandler;
import com.elrador.util.Dimensions;
import com.elrador.util.PhotoHelper;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handlers are chosen by FileCategory. Other has no handler, so every query on it answers false,
 * null or -1.
 */
public abstract class FiletypeHandler {

    protected static final Log log = LogFactory.getLog("com.elrador.local.server.metadata.FiletypeHandler");

    /**
     * Tells whether the FiletypeHandler can handle producing LocalServerMetadata for a LocalServerFile.
     */
    public static boolean canHandle(LocalServerFile lsf) {
        if (lsf == null) {
            return false;
        }
        return (getHandler(lsf) != null);
    }

    public static boolean canHandle(File file) {
        if (file == null) {
            return false;
        }
        return (getHandler(file) != null);
    }

    public static boolean canHandle(FileCategory category) {
        if (category == null) {
            return false;
        }
        return (getHandler(category) != null);
    }

    public static boolean canAggregate(LocalServerFile lsf) {
        if (canHandle(lsf)) {
            return getHandler(lsf).canAggregate();
        }
        return false;
    }

    public static boolean canAggregate(File file) {
        if (canHandle(file)) {
            return getHandler(file).canAggregate();
        }
        return false;
    }

    public static boolean canAggregate(FileCategory category) {
        if (canHandle(category)) {
            return getHandler(category).canAggregate();
        }
        return false;
    }

    public static boolean shouldRefreshOnRename(LocalServerFile lsf) {
        if (canHandle(lsf)) {
            return getHandler(lsf).shouldRefreshOnRename();
        }
        return false;
    }

    public static boolean shouldRefreshOnRename(File file) {
        if (canHandle(file)) {
            return getHandler(file).shouldRefreshOnRename();
        }
        return false;
    }

    public static boolean shouldRefreshOnRename(FileCategory category) {
        if (canHandle(category)) {
            return getHandler(category).shouldRefreshOnRename();
        }
        return false;
    }

    /**
     * Tells whether the passed file should be ignored by this and all file type
     * handlers (e.g., ignoring the application's config directory).
     */
    public static boolean shouldIgnore(File f) {
        if (f == null) {
            return true;
        }
        // Let's query the handler registered at this file
        FiletypeHandlerInterface h = getHandler(f);
        if (h != null) {
            return h.shouldIgnore(f);
        }
        // Now, let's explicitly ignore certain directories
        if (f.isDirectory()) {
            if (f.equals(AppSettings.getConfigDirectory())) {
                return true;
            }
            FileCategory[] cats = FileCategory.values();
            for (FileCategory cat : cats) {
                FiletypeHandlerInterface fth = getHandler(cat);
                if (fth != null && fth.shouldIgnore(f)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shouldIgnore(LocalServerFile lsf) {
        if (lsf == null) {
            return true;
        }
        return shouldIgnore(lsf.getFile());
    }

    /**
     * Tells whether the passed LocalServerFile's metadata should be refreshed
     * from disk -- this can be used to "touch" many files and have those be the
     * only files queued.
     */
    public static boolean shouldHandle(LocalServerFile lsf) {
        if (canHandle(lsf)) {
            boolean shouldHandleFile = false;
            LocalServerMetadataService metaService = LocalServerMetadataService.getInstance();
            LocalServerMetadata lsm = metaService.getMetadata(lsf, false);
            if (lsm == null) {
                // we should always handle a file if there's no metadata
                shouldHandleFile = true;
            } else if (lsm.getDirty()
                || (lsm.getLastFileModified() < lsf.getLastModified())
                || (lsm.getFileSize() != lsf.getSize())) {
                // process dirty or outdated metadata
                shouldHandleFile = true;
            }
            return shouldHandleFile;
        }
        return false;
    }

    /**
     * Example with criteria 3: without childIsRoot, a count of 4 aggregates and 3 does not, since
     * the test is strictly greater. findRoots instead keeps counts of 3 or more. With childIsRoot,
     * any count of 1 or more aggregates.
     */
    public static boolean shouldAggregate(FileCategory type, long count, boolean childIsRoot) {
        FiletypeHandlerInterface h = getHandler(type);
        if (h == null) {
            // unknown handler
            return false;
        } else if (!h.canAggregate()) {
            // no aggregation
            return false;
        } else if ((childIsRoot && count > 0) || count > h.getDirectoryCriteria()) {
            // aggregation tripped (any non zero subtree with a direct child or
            // a non direct-child which crosses an album/artist threshold)
            return true;
        }
        return false;
    }

    /**
     * Generate LocalServerMetadata content (e.g., audio tags for a song) for a
     * LocalServerFile.
     *
     * @param lsf
     *            LocalServerFile to generate content for.
     * @return true if the file was processed and false if otherwise.
     */
    public static boolean handle(LocalServerFile lsf) {
        // Returns false without calling the handler when the metadata is still current.
        if (shouldHandle(lsf)) {
            FiletypeHandlerInterface h = getHandler(lsf);
            if (h != null) {
                return h.process(lsf);
            }
        }
        return false;
    }

    public static RenderedImage getThumbnail(final LocalServerFile lsf, Dimensions size)
        throws IOException, TimeoutException {

        // lsf must be non-null here, since its file type is read before the other overload checks
        // for null.
        return getThumbnail(lsf, lsf.getFileType(), size);
    }

    public static RenderedImage getThumbnail(LocalServerFile lsf, FileCategory type,
        Dimensions size) throws IOException, TimeoutException {

        FiletypeHandlerInterface h = getHandler(type);
        if (lsf == null || h == null) {
            return null;
        }

        if (h.canResizeThumbnail()) {
            return h.getThumbnail(lsf, size);
        } else {
            // the handler can't resize, so scale its thumbnail to the requested size
            return PhotoHelper.getThumbnailImage(h.getThumbnail(lsf), size);
        }
    }

    /**
     * Returns -1 when the category has no handler.
     */
    public static int getDirectoryCriteria(FileCategory type) {
        if (canHandle(type)) {
            return getHandler(type).getDirectoryCriteria();
        }
        return -1;
    }

    ///////
    // Private methods
    ///////
    private static FiletypeHandlerInterface getHandler(LocalServerFile lsf) {
        return getHandler(lsf.getFile());
    }

    private static FiletypeHandlerInterface getHandler(File f) {
        return getHandler(FileCategory.detectCategory(f));
    }

    /**
     * A null type throws here; the public canHandle(FileCategory) checks for null before calling.
     */
    private static FiletypeHandlerInterface getHandler(FileCategory type) {
        switch (type) {
        case Music:
            return MusicFiletypeHandler.getInstance();
        case Video:
            return VideoFiletypeHandler.getInstance();
        case Photo:
            return PhotoFiletypeHandler.getInstance();
        case Other:
        default:
            return null;
        }
    }
}
