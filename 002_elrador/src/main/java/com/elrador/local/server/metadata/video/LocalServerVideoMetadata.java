/*
 * Video-category metadata that holds dimensions, duration, frame rate and a comma-separated format
 * string, all filled in one step from FFmpeg probe results by copyVideoMetadata. Every numeric
 * field starts at -1 to mark it unknown, and getInfo and toString report the video values only
 * once length is zero or more.
 */
package com.elrador.local.server.metadata.video;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.metadata.LocalServerAggregatingMetadata;
import com.elrador.local.server.streaming.FFmpegVideoMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;

public class LocalServerVideoMetadata extends LocalServerAggregatingMetadata
{
	/**
	 * Stays -1 until copyVideoMetadata or setWidth supplies a real value; the other numeric fields
	 * use the same sentinel.
	 */
	int width = -1;
	int height = -1;
	double length = -1d;
	double frameRate = -1d;
	String formats = "";

	public LocalServerVideoMetadata()
	{
		super(FileCategory.Video);
	}
	
	public void copyVideoMetadata(FFmpegVideoMetadata metadata)
	{
		width = metadata.getWidth();
		height = metadata.getHeight();
		length = metadata.getDuration();
		frameRate = metadata.getFrameRate();
		formats = metadata.getFormats();	
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getWidth()
	{
		return width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setLength(double length)
	{
		this.length = length;
	}
	
	public double getLength()
	{
		return length;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFormats(String formats)
	{
		this.formats = formats;
	}
	
	public String getFormats()
	{
		return formats;
	}
	
	// derived from formats, not persisted
	@NoColumn
	public List<String> getFormatList()
	{
		// Splits on commas, so "mp4,mov" gives [mp4, mov], while an empty string gives a single
		// empty element; the returned list is fixed-size.
		return Arrays.asList(formats.split(","));
	}
	
	@Override
	public Map<String, Object> getInfo()
	{
		Map<String, Object> info = super.getInfo();
		// A negative length means no probe result was copied, so height and width are left out
		// rather than reported as -1.
		if (length >= 0d)
		{
			info.put("height", Integer.valueOf(height));
			info.put("width", Integer.valueOf(width));
			info.put("length", Double.valueOf(length));
		}
		return info;
	}

	@Override
	public String toString()
	{
		// For example, length 12.5 at 640x480 appends " Length=12.5 Dimensions=640x480".
		if (length >= 0d)
			return super.toString() + " Length=" + length + " Dimensions=" + width + "x" + height;
		return super.toString();
	}
	
}
