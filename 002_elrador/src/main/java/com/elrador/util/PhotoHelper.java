package com.elrador.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.elrador.os.Platform;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.ImageCommand;

public class PhotoHelper
{
    /**
     * The logger name matches this class's fully qualified name.
     */
    private static final Log log = LogFactory.getLog("com.elrador.util.PhotoHelper");
    private static final String GRAPHICS_MAGICK_EXEC = Platform.isWindows() ? "gm.exe" : "gm";
    /**
     * Resolved once, when the class loads. When the gm executable is in one of ResourceHelper's
     * search paths, its folder becomes the search path for every conversion; otherwise this is
     * null and im4java looks for gm on the PATH.
     */
    private static final File GRAPHICS_MAGICK_EXEC_FILE = ResourceHelper.findResource(GRAPHICS_MAGICK_EXEC);
    private static final String GRAPHICS_MAGICK_PATH = GRAPHICS_MAGICK_EXEC_FILE != null ? GRAPHICS_MAGICK_EXEC_FILE.getParent() : null;

    /**
     * Try to align the desired thumbnail resolution with the original image's resolution trying to
     * maintain the same aspect ratio.
     * 
     * The purpose is to avoid requesting a thumbnail at a resolution higher than the image and
     * saving the same image at the same resolution plus overhead.
     * 
     * @param maxResolution the maximum {@link Dimensions} possible (usually the original image's
     *            {@link Dimensions}) of the thumbnail image
     * @param requestedResolution the desired final size of the thumbnail image
     * @return the actual {@link Dimensions} of the thumbnail image given the maximum possible and
     *         the desired resolution, or null if the original is already within the requested size
     */
    public static Dimensions getThumbnailResolution(Dimensions maxResolution, Dimensions requestedResolution)
    {
        // The original image is already smaller than requested
        if (maxResolution.getHeight() <= requestedResolution.getHeight() &&
            maxResolution.getWidth() <= requestedResolution.getWidth())
        {
            // Null here means the caller can keep the original. This also covers the case where
            // the two sizes are exactly equal.
            return null;
        }

        // The largest thumbnail will be limited by the given original resolution
        int maxHeight = Math.min(maxResolution.getHeight(), requestedResolution.getHeight());
        int maxWidth = Math.min(maxResolution.getWidth(), requestedResolution.getWidth());
        // Heights act as divisors here and below, so callers pass non-zero heights.
        double resolutionAspectRatio = (double)maxResolution.getWidth() / (double)maxResolution.getHeight();

        // Keep the closest dimension and scale the other to keep the original aspect ratio
        if (((double)maxWidth / (double)maxHeight) < resolutionAspectRatio)
        {
            // Example: original 4000x3000, requested 800x800. The box is 800x800 and the ratio is
            // 1.333. Since 1.0 < 1.333, the height becomes 800 / 1.333 = 600, giving 800x600. The
            // int cast truncates toward zero.
            maxHeight = (int)((double)maxWidth / resolutionAspectRatio);
        }
        else
        {
            // Example: original 3000x4000, requested 800x800. The ratio is 0.75, so the width
            // becomes 800 * 0.75 = 600, giving 600x800.
            maxWidth = (int)((double)maxHeight * resolutionAspectRatio);
        }

        return new Dimensions(maxWidth, maxHeight);
    }

    /**
     * Creates a thumbnail image for the given file and maximum size.
     * 
     * @param originalImage The original image file.
     * @param maxres The maximum resolution the image should have.
     * 
     * @return The smaller version of the image.
     * @throws IOException Thrown if there is a problem reading or writing the image files.
     */
    public static RenderedImage getThumbnailImage(File originalImage, Dimensions maxres) throws IOException
    {
        // A null file gives a null result. No exception is thrown.
        if (originalImage == null) return null;

        // By default the image is not converted, this can be changed below if the EXIF of a JPEG file
        // has the Orientation tag set.
        ExifOrientation orientation = ExifOrientation.Unknown;

        try
        {
            // A name with no dot yields an empty extension. Such files skip the EXIF path and go
            // straight to gm.
            String extension = StringUtils.substringAfterLast(originalImage.getName(), ".").toLowerCase();

            // TODO: Support other EXIF formats as well.
            if ("jpg".equals(extension) || "jpeg".equals(extension))
            {
                // If this throws, the catch below falls back to a full conversion with orientation
                // Unknown.
                Directory dir = JpegMetadataReader.extractMetadataFromJpegSegmentReader(new JpegSegmentReader(originalImage)).getDirectory(ExifDirectory.class);

                // Orientation is read before the embedded-thumbnail check, so both the EXIF path
                // and the fallback path rotate the image.
                try
                {
                    // Try to get the value and cast as an Integer.
                    if (dir.containsTag(ExifDirectory.TAG_ORIENTATION))
                        orientation = ExifOrientation.getOrientation(dir.getInt(ExifDirectory.TAG_ORIENTATION));
                }
                catch (MetadataException ex)
                {
                    log.warn("Could not get EXIF orientation for: " + originalImage.getAbsolutePath(), ex);
                }

                // The small embedded EXIF thumbnail is only used when both requested sides are at
                // most 150. Larger requests always decode the full file.
                if (maxres.getWidth() <= 150 && maxres.getHeight() <= 150 &&
                    dir.containsTag(ExifDirectory.TAG_THUMBNAIL_DATA))
                {
                    BufferedImage image = null;
                    try
                    {
                        // Extract the plain bytes and then parse as an image.
                        byte[] thumb = dir.getByteArray(ExifDirectory.TAG_THUMBNAIL_DATA);

                        // With no thumbnail bytes, execution falls through to the full-file
                        // conversion below.
                        if (thumb != null)
                        {
                            image = ImageIO.read(new ByteArrayInputStream(thumb));

                            log.debug("Using EXIF Thumbnail for file: " + originalImage + ", size: " + maxres +
                                      ", orientation: " + orientation);

                            // The finally block flushes the decoded thumbnail only after this call
                            // has produced a separate result image from it.
                            if (image != null) return getThumbnailImage(image, maxres, orientation);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure in this block is logged, and the full file is converted
                        // instead.
                        log.warn("Could not get thumbnail from EXIF: " + originalImage.getAbsolutePath(), ex);
                    }
                    finally
                    {
                        if (image != null) image.flush();
                    }
                }
            }
        }
        catch (JpegProcessingException ex)
        {
            log.warn("Could not parse EXIF from: " + originalImage.getAbsolutePath(), ex);
        }

        // This is reached for non-JPEG files, unreadable EXIF, requests above 150, and missing or
        // failed embedded thumbnails.
        return getThumbnailImage(originalImage, maxres, orientation);
    }

    /**
     * Creates a thumbnail image for the given file, maximum size, and {@link ExifOrientation}.
     * 
     * @param originalImage The original image file.
     * @param maxres The maximum resolution the image should have.
     * @param orientation An aspect of the image content relative to the coordinate system. For
     *            example, the image should be flipped or rotated.
     * 
     * @return The smaller version of the image.
     * @throws IOException Thrown if there is a problem reading or writing the image files.
     */
    public static RenderedImage getThumbnailImage(File originalImage, Dimensions maxres, ExifOrientation orientation)
        throws IOException
    {
        if (originalImage == null) return null;

        // The true flag makes im4java run GraphicsMagick instead of ImageMagick.
        ImageCommand commandLine = new ConvertCmd(true);

        // Search the bundled GraphicsMagick location
        commandLine.setSearchPath(GRAPHICS_MAGICK_PATH);

        // The two addImage() placeholders are filled in order by the arguments to run(): input
        // path first, output path second.
        final IMOperation op = new IMOperation();

        // Initial source image
        op.addImage();

        // Resize the image, keep the aspect ratio and do not enlarge if the image is already
        // smaller than the requested max resolution (the ">" flag).
        op.resize(maxres.getWidth(), maxres.getHeight(), ">");

        String extension = StringUtils.substringAfterLast(originalImage.getName(), ".").toLowerCase();

        if ("jpg".equals(extension) || "jpeg".equals(extension))
            op.colorspace("RGB");

        // Orientation operations are appended after the resize, so the rotation applies to the
        // already shrunk image.
        adjustOperationForOrientation(op, orientation);

        // Output to a temporary file with the same extension as the input
        op.addImage();

        File outputTmpFile = null, workingCopyInputFile = null;
        // This may be swapped for a temporary copy below. The original file is never passed to gm
        // in that case.
        File inputFile = originalImage;

        try
        {
            // Keeping the input's extension lets gm pick the output format from the file suffix.
            outputTmpFile = File.createTempFile("photoThumb", "." + extension);

            // gm can fail on file paths with non-ASCII characters on Windows, so the input is
            // copied to a temporary file first.
            if (Platform.isWindows() && !StringUtils.isAsciiPrintable(originalImage.getAbsolutePath()))
            {
                log.info("snapshotting image file " + originalImage + " for resize due to non-ASCII filename");
                workingCopyInputFile = File.createTempFile("photo_input_", "." + extension);
                FileUtility.copy(inputFile, workingCopyInputFile);
                inputFile = workingCopyInputFile;
            }

            // Transform the image using a temporary output file
            commandLine.run(op,
                new Object[] { inputFile.getAbsolutePath(), outputTmpFile.getAbsolutePath() });

            // Open the newly created image
            BufferedImage resultImage = ImageIO.read(outputTmpFile);

            if (resultImage != null) resultImage.flush();

            return resultImage;
        }
        catch (IM4JavaException ex)
        {
            // Conversion failures are logged and end in a null return, not an exception.
            log.info("IM4Java failed on file=" + originalImage, ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            log.info("Interrupted while converting file=" + originalImage, ex);
        }
        finally
        {
            // Both temporary files are removed on every path. On success the image has already
            // been read into memory.
            if (outputTmpFile != null) outputTmpFile.delete();
            if (workingCopyInputFile != null) workingCopyInputFile.delete();
        }

        return null;
    }

    /**
     * Creates a thumbnail image for the given {@link BufferedImage} and maximum size.
     * 
     * This method can be used if the file retrieved via EXIF or any other buffered bytes were read.
     * 
     * @param thumb The thumbnail image.
     * @param maxres The maximum resolution the image should have
     * 
     * @return The smaller version of the image.
     * @throws IOException Thrown if there is a problem reading or writing the image files.
     */
    public static RenderedImage getThumbnailImage(BufferedImage thumb, Dimensions maxres) throws IOException
    {
        return getThumbnailImage(thumb, maxres, ExifOrientation.Unknown);
    }

    /**
     * Creates a thumbnail image for the given {@link BufferedImage}, maximum size, and
     * {@link ExifOrientation}.
     * 
     * This method can be used if the file retrieved via EXIF or any other buffered bytes were read.
     * 
     * @param thumb The thumbnail image.
     * @param maxres The maximum resolution the image should have.
     * @param orientation An aspect of the image content relative to the coordinate system. For
     *            example, the image should be flipped or rotated.
     * 
     * @return the smaller version of the image.
     * @throws IOException Thrown if there is a problem reading or writing the image files.
     */
    public static RenderedImage getThumbnailImage(BufferedImage thumb, Dimensions maxres,
                                                  ExifOrientation orientation) throws IOException
    {
        // im4java accepts the BufferedImage itself in place of an input file path.
        if (thumb == null) return null;

        ImageCommand commandLine = new ConvertCmd(true);

        // Search the bundled GraphicsMagick location
        commandLine.setSearchPath(GRAPHICS_MAGICK_PATH);

        final IMOperation op = new IMOperation();

        // Initial source image
        op.addImage();

        // Resize the image, keep the aspect ratio and do not enlarge if the image is already
        // smaller than the requested max resolution (the ">" flag).
        op.resize(maxres.getWidth(), maxres.getHeight(), ">");

        // Output to a temporary PNG or JPEG file
        File outputTmpFile = null;

        // Images with alpha are written as PNG, everything else as JPEG.
        String extension = thumb.getColorModel().hasAlpha() ? ".png" : ".jpg";

        // The RGB conversion applies only when the output is JPEG. PNG output for images with
        // alpha is left in its own colorspace.
        if (".jpg".equals(extension))
            op.colorspace("RGB");

        adjustOperationForOrientation(op, orientation);

        op.addImage();

        try
        {
            outputTmpFile = File.createTempFile("photoThumb", extension);

            // Transform the image using a temporary output file
            commandLine.run(op, new Object[] { thumb, outputTmpFile.getAbsolutePath() });

            // Open the newly created image
            BufferedImage resultImage = ImageIO.read(outputTmpFile);

            if (resultImage != null) resultImage.flush();

            return resultImage;
        }
        catch (IM4JavaException ex)
        {
            log.info("IM4Java failed on image=" + thumb, ex);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            log.info("Interrupted while converting image=" + thumb, ex);
        }
        finally
        {
            if (outputTmpFile != null) outputTmpFile.delete();
        }

        return null;
    }

    /**
     * Maps the EXIF orientation to gm operations: flop mirrors left-right, and flip mirrors
     * top-bottom. The bounds apply before rotation. For the 90 and 270 cases, a 4000x3000 image
     * with maxres 200x100 is resized to 133x100 and then becomes 100x133.
     */
    private static void adjustOperationForOrientation(IMOperation op, ExifOrientation orientation)
    {
        // Adjust the image based on the EXIF Orientation value.
        switch (orientation)
        {
            // Unknown falls through to TopLeft, so the image is left as it is.
            case Unknown:
                // TODO: What to do on for Unknown values?
            case TopLeft:
                break;
            case TopRight:
                op.flop();
                break;
            case BottomRight:
                op.rotate(180.0);
                break;
            case BottomLeft:
                op.flip();
                break;
            case LeftTop:
                op.flip();
                op.rotate(90.0);
                break;
            case RightTop:
                op.rotate(90.0);
                break;
            case RightBottom:
                op.flip();
                op.rotate(270.0);
                break;
            case LeftBottom:
                op.rotate(270.0);
                break;
        }
    }

    /**
     * Image orientation (aspect of the image content relative to the coordinate system). The value is usually part of
     * the EXIF metadata.
     * 
     * @see ExifDirectory#TAG_ORIENTATION
     */
    public enum ExifOrientation
    {
        /**
         * Values 1 to 8 are the EXIF Orientation tag values. 0 is not an EXIF value and stands for
         * anything unrecognised.
         */
        Unknown(0),
        TopLeft(1),
        TopRight(2),
        BottomRight(3),
        BottomLeft(4),
        LeftTop(5),
        RightTop(6),
        RightBottom(7),
        LeftBottom(8);

        private int value = 0;

        private ExifOrientation(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ExifOrientation getOrientation(int value)
        {
            for (ExifOrientation orientation : values())
                if (orientation.value == value) return orientation;

            // Any value outside 0 to 8 maps to Unknown.
            return Unknown;
        }
    }
}
