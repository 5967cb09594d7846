/*
 * Reads streaming options from HTTP request parameters into quality settings and format lists,
 * decides whether a file can be sent as it is without transcoding, and keeps one process-wide
 * count of transcodes in progress. Each missing or empty parameter falls back to a default
 * constant. getQualityParams(req, isVideo) builds its result from several getIntParam calls.
 * canServeRaw combines those settings with the file's metadata and the caller's format list.
 * startedTranscoding and finishedTranscoding must be called in matching pairs so the events fire
 * on the first start and the last finish.
 */
package com.elrador.local.server.streaming;

import com.elrador.app.Application;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MediaStreamingServiceBase {
    /**
     * Default size limits used when max_width or max_height is absent; canServeRaw also checks
     * file dimensions against them.
     */
    public static final int DEFAULT_WIDTH = 480;
    public static final int DEFAULT_HEIGHT = 320;
    /**
     * Default bitrates in kbps, the unit QualityParams.toString prints; which one applies depends
     * on the isVideo flag.
     */
    public static final int DEFAULT_VIDEO_BITRATE = 512;
    public static final int DEFAULT_AUDIO_BITRATE = 128;
    /**
     * Comma-separated list; getFormatList splits it on commas.
     */
    public static final String DEFAULT_FORMAT = "flv,mp3";

    public static final String BITRATE_PARAM = "bitrate";
    public static final String MIN_BITRATE_PARAM = "min_bitrate";
    public static final String MAX_BITRATE_PARAM = "max_bitrate";
    public static final String MAX_WIDTH_PARAM = "max_width";
    public static final String MAX_HEIGHT_PARAM = "max_height";
    public static final String FORMAT_PARAM = "format";
    public static final String DOWNLOAD_PARAM = "download";

    /**
     * Count shared across the whole class; both methods that change it are static synchronized, so
     * they lock the class and never interleave.
     */
    private static int transcodeCount = 0;

    public synchronized static void startedTranscoding() {
        transcodeCount++;
        // Only the change from 0 to 1 dispatches an event, so overlapping transcodes produce a
        // single started event.
        if (transcodeCount == 1) {
            Application.getInstance().dispatchEvent(Application.Event.TRANSCODING_STARTED);
        }
    }

    public synchronized static void finishedTranscoding() {
        transcodeCount--;
        // Fires only when the count returns to zero, e.g. two starts followed by one finish leave
        // it at 1 and dispatch nothing.
        if (transcodeCount == 0) {
            Application.getInstance().dispatchEvent(Application.Event.TRANSCODING_COMPLETED);
        }
    }

    /**
     * Immutable after construction; a value of -1 for min or max bitrate means the request did not
     * give one.
     */
    protected static class QualityParams {
        private int bitRate;
        private int minBitRate;
        private int maxBitRate;
        private int maxWidth;
        private int maxHeight;

        protected QualityParams(int bitRate, int minBitRate, int maxBitRate, int maxWidth, int maxHeight) {
            this.bitRate = bitRate;
            this.minBitRate = minBitRate;
            this.maxBitRate = maxBitRate;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        protected int getBitRate() {
            return bitRate;
        }

        protected int getMinBitRate() {
            return minBitRate;
        }

        protected int getMaxBitRate() {
            return maxBitRate;
        }

        protected int getMaxWidth() {
            return maxWidth;
        }

        protected int getMaxHeight() {
            return maxHeight;
        }

        public String toString() {
            return "[" + getMaxWidth() + "x" + getMaxHeight() + " at " + getBitRate() + "kbps]";
        }
    }

    /**
     * Gets the quality params for this file.
     */
    public static QualityParams getQualityParams(int bitRate, int minBitRate, int maxBitRate, int maxWidth, int maxHeight) {
        return new QualityParams(bitRate, minBitRate, maxBitRate, maxWidth, maxHeight);
    }

    /**
     * If the parameter is missing or empty, return defaultValue; otherwise parse it as an integer.
     */
    public static int getIntParam(HttpServletRequest req, String param, int defaultValue) {
        String s = req.getParameter(param);
        if(StringUtils.isNotEmpty(s)) {
            // Integer.parseInt throws NumberFormatException on text such as "abc", and this method
            // does not catch it.
            return Integer.parseInt(s);
        }
        return defaultValue;
    }

    public static boolean getBooleanParam(HttpServletRequest req, String param, boolean defaultValue) {
        String s = req.getParameter(param);
        if(StringUtils.isNotEmpty(s)) {
            // Boolean.valueOf returns true only for "true" in any letter case, so any other
            // non-empty value gives false rather than the default.
            return Boolean.valueOf(s);
        }
        return defaultValue;
    }

    /**
     * get the quality params for this service
     */
    public static QualityParams getQualityParams(HttpServletRequest req, boolean isVideo) {
        // With no parameters and isVideo true, the result prints as [480x320 at 512kbps], with min
        // and max bitrate both -1.
        int defaultBr = isVideo ? DEFAULT_VIDEO_BITRATE : DEFAULT_AUDIO_BITRATE;
        int br = getIntParam(req, BITRATE_PARAM, defaultBr);
        int maxBr = getIntParam(req, MAX_BITRATE_PARAM, -1);
        return getQualityParams(br,
                                getIntParam(req, MIN_BITRATE_PARAM, -1),
                                maxBr,
                                getIntParam(req, MAX_WIDTH_PARAM, DEFAULT_WIDTH),
                                getIntParam(req, MAX_HEIGHT_PARAM, DEFAULT_HEIGHT));
    }

    /**
     * Get the list of formats that this service wants to shoot for.
     */
    public static List<String> getFormatList(final HttpServletRequest req) {
        // For example, "mp4,flv" gives ["mp4", "flv"], and a missing value gives ["flv", "mp3"].
        // Items are not trimmed, so "flv, mp3" yields " mp3". Arrays.asList returns a fixed-size
        // list.
        return Arrays.asList(StringUtils.defaultIfEmpty(req.getParameter(FORMAT_PARAM),
                             DEFAULT_FORMAT).split(","));
    }

    /**
     * Whether we can simply serve the file at this point.
     */
    public static boolean canServeRaw(LocalServerFile f, final HttpServletRequest req, final List<String> formatList) {
        // The cast throws ClassCastException if the file's metadata is not video metadata.
        LocalServerVideoMetadata metadata = (LocalServerVideoMetadata) f.getMetadata();
        List fileFormat = metadata.getFormatList();
        int height = metadata.getHeight();
        int width = metadata.getWidth();

        // Uses the video defaults, so the size limit is 480x320 unless the request overrides it.
        QualityParams qualityParams = getQualityParams(req, true);

        // For example, a 640x480 file with no max parameters fails here because 640 > 480.
        if (height > qualityParams.getMaxHeight() || width > qualityParams.getMaxWidth()) {
            return false;
        }

        // Returns true at the first requested format found among the file's formats; an empty
        // format list gives false.
        for (String format : formatList) {
            if (fileFormat.contains(format)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDownload(final HttpServletRequest req) {
        return getBooleanParam(req, DOWNLOAD_PARAM, false);
    }
}
