package com.elrador.local.server.streaming;

/**
 * What FFmpeg.getMetadata reads from ffmpeg's probe output. A value ffmpeg did not print keeps its
 * default: -1 for the sizes and the duration (in seconds), 0 for the frame rate, "" for formats.
 */
public class FFmpegVideoMetadata {
	private int width = -1;
	private int height = -1;
	private double frameRate = 0d;
	private double duration = -1d;
	private String formats = "";

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getFormats() {
		return formats;
	}

	public void setFormats(String formats) {
		this.formats = formats;
	}

	/**
	 * True when ffmpeg found no video picture size, as for a file that holds no video stream.
	 */
	public boolean isInvalid() {
		return width <= 0 || height <= 0;
	}

	public String toString() {
		return "FFmpegVideoMetadata[" + width + "x" + height + ", " + frameRate + " fps, " + duration + " s, " + formats + "]";
	}
}
