/*
 * A fixed set of audio encoding tiers, each pairing a bitrate in kbps with a 44100 Hz sample rate
 * and two channels, declared from highest to lowest bitrate. getAppropriateQuality maps a
 * requested bitrate to a tier. getAudioQualityArguments turns a tier into command-line option
 * pairs.
 */
package com.elrador.local.server.streaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum StreamingAudioQuality {
    QUALITY_320(320, 44100, 2),
    QUALITY_256(256, 44100, 2),
    QUALITY_224(224, 44100, 2),
    QUALITY_192(192, 44100, 2),
    QUALITY_160(160, 44100, 2),
    QUALITY_128(128, 44100, 2),
    QUALITY_96(96, 44100, 2),
    QUALITY_80(80, 44100, 2),
    QUALITY_64(64, 44100, 2),
    QUALITY_56(56, 44100, 2),
    QUALITY_48(48, 44100, 2),
    QUALITY_40(40, 44100, 2),
    QUALITY_32(32, 44100, 2),
    QUALITY_24(24, 44100, 2),
    QUALITY_16(16, 44100, 2)
    ;

    private int bitrate;
    private int sampleRate;
    private int channels;

    StreamingAudioQuality(int bitrate, int sampleRate, int channels) {
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }


    public int getBitrate() {
        return this.bitrate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getChannels() {
        return this.channels;
    }

    /**
     * Returns the highest tier whose bitrate does not exceed the request. For example, 200 gives
     * QUALITY_192 and 128 gives QUALITY_128. Anything below 24, including zero and negative
     * values, gives QUALITY_16.
     */
    public static StreamingAudioQuality getAppropriateQuality(int bitrate) {
        if (bitrate >= 320) {
            return StreamingAudioQuality.QUALITY_320;
        } else if (bitrate >= 256) {
            return StreamingAudioQuality.QUALITY_256;
        } else if (bitrate >= 224) {
                return StreamingAudioQuality.QUALITY_224;
        } else if (bitrate >= 192) {
            return StreamingAudioQuality.QUALITY_192;
        } else if (bitrate >= 160) {
            return StreamingAudioQuality.QUALITY_160;
        } else if (bitrate >= 128) {
            return StreamingAudioQuality.QUALITY_128;
        } else if (bitrate >= 96) {
            return StreamingAudioQuality.QUALITY_96;
        } else if (bitrate >= 80) {
            return StreamingAudioQuality.QUALITY_80;
        } else if (bitrate >= 64) {
            return StreamingAudioQuality.QUALITY_64;
        } else if (bitrate >= 56) {
                return StreamingAudioQuality.QUALITY_56;
        } else if (bitrate >= 48) {
                return StreamingAudioQuality.QUALITY_48;
        } else if (bitrate >= 40) {
                return StreamingAudioQuality.QUALITY_40;
        } else if (bitrate >= 32) {
                return StreamingAudioQuality.QUALITY_32;
        } else if (bitrate >= 24) {
                return StreamingAudioQuality.QUALITY_24;
        } else {
                return StreamingAudioQuality.QUALITY_16;
        }
    }


    public List<String> getAudioQualityArguments() {
        List<String> args = new ArrayList<String>();
        // For example, QUALITY_128 yields "-ab", "128k", "-ac", "2", "-ar", "44100". A new list is
        // built on each call, so callers can append to it.
        args.addAll(Arrays.asList("-ab", bitrate + "k", "-ac", String.valueOf(this.channels), "-ar", String.valueOf(this.sampleRate)));
        return args;
    }
}
