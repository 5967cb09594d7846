/*
 * Defines video encoding tiers, each tying encoder bitrate settings and a maximum frame size to an
 * audio tier and a nominal bandwidth, declared from lowest to highest. getRangeFor turns a
 * request's min and max bitrate into an inclusive run of tiers. getAppropriateQuality picks the
 * tier for one bitrate. getDimensions and scaleToTarget fit a source frame into a tier's box or
 * the caller's box. The argument methods emit each tier's settings as command-line option pairs.
 */
package com.elrador.local.server.streaming;

import com.elrador.util.Dimensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public enum StreamingVideoQuality {
    //     BT    B QMAX QMIN   MAX_W  MAX_H    AUDIO                   BANDWIDTH  AUDIO ONLY
    QUALITY_64(     0,    0,   0,   0,     0,     0, StreamingAudioQuality.QUALITY_32,  64000, true),
    /**
     * Bandwidth is in bits per second and the other rates are in kbps; the lowest tier is marked
     * audio-only, and its video fields are all zero.
     */
    QUALITY_128(   35,   25,  48,   2,   240,   160, StreamingAudioQuality.QUALITY_32, 128000, false),
    QUALITY_256(  120,  100,  48,   2,   320,   240, StreamingAudioQuality.QUALITY_48, 256000, false),
    QUALITY_384(  220,  200,  48,   2,   480,   360, StreamingAudioQuality.QUALITY_48, 384000, false),
    QUALITY_512(  320,  290,  48,   2,   480,   360, StreamingAudioQuality.QUALITY_48, 512000, false),
    QUALITY_768(  552,  502,  48,   2,   480,   360, StreamingAudioQuality.QUALITY_64, 768000, false),
    QUALITY_1024( 780,  680,  48,   2,   640,   480, StreamingAudioQuality.QUALITY_128, 1024000, false),
    QUALITY_1280(1020,  930,  48,   2,   640,   480, StreamingAudioQuality.QUALITY_160, 1280000, false),
    QUALITY_1536(1300, 1200,  48,   2,   720,   540, StreamingAudioQuality.QUALITY_192, 1536000, false),
    QUALITY_2048(1800, 1700,  48,   2,   720,   540, StreamingAudioQuality.QUALITY_192, 2048000, false)
    ;

    /**
     * Inclusive range of the eight tiers from QUALITY_256 to QUALITY_2048, leaving out the two
     * lowest.
     */
    public static EnumSet<StreamingVideoQuality> DEFAULT_QUALITIES = EnumSet.range(QUALITY_256, QUALITY_2048);

    private int bt;
    private int b;
    private int qmax;
    private int qmin;
    private int maxWidth;
    private int maxHeight;
    private StreamingAudioQuality audioQuality;
    private int bandwidth;
    private boolean audioOnly;

    StreamingVideoQuality(int bt, int b, int qmax, int qmin,
                        int maxWidth, int maxHeight,
                            StreamingAudioQuality audioQuality,
                        int bandwidth, boolean audioOnly) {
        this.bt = bt;
        this.b = b;
        this.qmax = qmax;
        this.qmin = qmin;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.audioQuality = audioQuality;
        this.bandwidth = bandwidth;
        this.audioOnly = audioOnly;
    }

    /**
     * Get set of StreamingVideoQualities that fall within the given streaming params.
     */
    public static EnumSet<StreamingVideoQuality> getRangeFor(MediaStreamingServiceBase.QualityParams qp)
    {
        int minBitrate = qp.getMinBitRate();
        int maxBitrate = qp.getMaxBitRate();
        EnumSet<StreamingVideoQuality> result;
        // -1 is what getQualityParams stores when min_bitrate or max_bitrate is absent; in that
        // case, or when min is above max, the default range is returned.
        if ( minBitrate == -1 || maxBitrate == -1 || minBitrate > maxBitrate ) {
            result = DEFAULT_QUALITIES;
        } else {
            // EnumSet.range is inclusive and follows declaration order. For example, min 300 and
            // max 1000 map to QUALITY_256 and QUALITY_768, giving four tiers.
            result = EnumSet.range(getAppropriateQuality(minBitrate), getAppropriateQuality(maxBitrate));
        }
        return result;
    }

    /**
     * Fits the source into the target box while keeping its aspect ratio. It never enlarges, then
     * rounds both sides up to even numbers.
     */
    public static Dimensions scaleToTarget(double sourceWidth, double sourceHeight, double targetWidth, double targetHeight)
    {
        int retWidth = 0;
        int retHeight = 0;
        if (sourceWidth <= targetWidth && sourceHeight <= targetHeight) {
            // Source is smaller than max Width and Height
            retWidth = (int)Math.round(sourceWidth);
            retHeight = (int)Math.round(sourceHeight);
        } else if (sourceWidth <= targetWidth && sourceHeight > targetHeight) {
            // Source is taller, calculate appropriate width
            retWidth = (int)Math.round(sourceWidth * (targetHeight / sourceHeight));
            retHeight = (int)Math.round(targetHeight);
        } else if (sourceWidth > targetWidth && sourceHeight <= targetHeight) {
            // Source is wider, calculate appropriate height
            retWidth = (int)Math.round(targetWidth);
            retHeight = (int)Math.round(sourceHeight * (targetWidth / sourceWidth));
        } else if ((sourceWidth / targetWidth) > (sourceHeight / targetHeight)) {
            // Source is wider, calculate appropriate height
            retWidth = (int)Math.round(targetWidth);
            retHeight = (int)Math.round(sourceHeight * (targetWidth / sourceWidth));
        } else {
            // Source is taller, calculate appropriate width
            retWidth = (int)Math.round(sourceWidth * (targetHeight / sourceHeight));
            retHeight = (int)Math.round(targetHeight);
        }

        // Round dimensions up to even values
        if (retWidth % 2 != 0) {
            // For example, 640x480 into 320x200 gives ratios 2 < 2.4, which takes the else branch:
            // the height is 200 and the width is 266.67, which rounds to 267 and becomes 268 here.
            retWidth++;
        }

        if (retHeight % 2 != 0) {
            retHeight++;
        }

        return new Dimensions(retWidth, retHeight);
    }

    /**
     * Returns the highest tier whose name value is at most the bitrate. For example, 300 gives
     * QUALITY_256, anything under 128 gives the audio-only QUALITY_64, and 2048 or above gives
     * QUALITY_2048.
     */
    public static StreamingVideoQuality getAppropriateQuality(int bitrate) {
        if (bitrate < 128) {
            return StreamingVideoQuality.QUALITY_64;
        } else if (bitrate < 256) {
            return StreamingVideoQuality.QUALITY_128;
        } else if (bitrate < 384) {
            return StreamingVideoQuality.QUALITY_256;
        } else if (bitrate < 512) {
            return StreamingVideoQuality.QUALITY_384;
        } else if (bitrate < 768) {
            return StreamingVideoQuality.QUALITY_512;
        } else if (bitrate < 1024) {
            return StreamingVideoQuality.QUALITY_768;
        } else if (bitrate < 1280) {
            return StreamingVideoQuality.QUALITY_1024;
        } else if (bitrate < 1536) {
            return StreamingVideoQuality.QUALITY_1280;
        } else if (bitrate < 2048) {
            return StreamingVideoQuality.QUALITY_1536;
        } else {
            return StreamingVideoQuality.QUALITY_2048;
        }
    }

    /**
     * Get the allowed, scaled dimensions for a video based on maximum dimensions and source
     * dimensions.
     */
    public Dimensions getDimensions(double sourceWidth, double sourceHeight, double maxWidth, double maxHeight) {
        // The caller's limits replace the tier's box when either side is positive and smaller than
        // the tier's side; both caller values then form the target. For example, QUALITY_512 with
        // 320x240 scales into 320x240, while 0x0 keeps 480x360.
        if ((maxWidth > 0 && maxWidth < this.maxWidth) || (maxHeight > 0 && maxHeight < this.maxHeight)) {
            return scaleToTarget(sourceWidth, sourceHeight, maxWidth, maxHeight);
        } else {
            return scaleToTarget(sourceWidth, sourceHeight, this.maxWidth, this.maxHeight);
        }
    }

    public List<String> getVideoQualityArguments() {
        List<String> args = new ArrayList<String>();
        // For example, QUALITY_512 yields -bufsize 512k -b 290k -bt 320k -qmax 48 -qmin 2.
        args.addAll(Arrays.asList("-bufsize", "512k", "-b", b + "k", "-bt", bt + "k", "-qmax", String.valueOf(qmax),
                                  "-qmin", String.valueOf(qmin)));
        return args;
    }

    public List<String> getAudioOnlyArguments() {
        List<String> args = new ArrayList<String>();
        // These options are the same for every tier and do not read any field.
        args.addAll(Arrays.asList("-vn", "-bufsize", "512k"));
        return args;
    }

    public List<String> getAudioQualityArguments() {
        // Delegates to the linked audio tier; for example, QUALITY_1024 uses QUALITY_128 and so
        // emits -ab 128k.
        return audioQuality.getAudioQualityArguments();
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public int getBitrate() {
        // Converts bits per second to kbps by integer division; for example, 512000 gives 512,
        // matching the constant's name.
        return bandwidth / 1000;
    }

    public int getBT() {
        return bt;
    }

    public int getB() {
        return b;
    }

    public int getQMax() {
        return qmax;
    }

    public int getQMin() {
        return qmin;
    }
}
