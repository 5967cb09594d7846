package com.elrador.util;

import com.elrador.ui.ZumoUI;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTUtil
{
    /**
     * Converts an AWT image buffer to SWT image data.
     * 
     * @param bufferedImage the image to convert
     * @return the SWT image data, or null if the color model is neither direct nor indexed
     */
    public static ImageData convertToSWT(BufferedImage bufferedImage)
    {
        // Any other color model, such as a component model, falls through to the null return.
        if (bufferedImage.getColorModel() instanceof DirectColorModel)
        {
            DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();

            PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(),
                colorModel.getBlueMask());

            // The AWT pixel size becomes the SWT depth, for example 24 or 32, so the palette masks
            // fit the pixel values.
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(),
                colorModel.getPixelSize(), palette);

            for (int y = 0; y < data.height; y++)
            {
                for (int x = 0; x < data.width; x++)
                {
                    int rgb = bufferedImage.getRGB(x, y);
                    // getRGB returns packed ARGB. Example: 0x80FF8000 gives red 255, green 128,
                    // blue 0, and alpha 0x80 = 128. The palette then repacks this with the image's
                    // own masks.
                    int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));

                    data.setPixel(x, y, pixel);
                    // Alpha is only copied when the source model carries it. Otherwise SWT treats
                    // every pixel as opaque.
                    if (colorModel.hasAlpha())
                    {
                        data.setAlpha(x, y, (rgb >> 24) & 0xFF);
                    }
                }
            }

            return data;
        }
        else if (bufferedImage.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel colorModel = (IndexColorModel)bufferedImage.getColorModel();

            int size = colorModel.getMapSize();
            byte[] reds = new byte[size];
            byte[] greens = new byte[size];
            byte[] blues = new byte[size];

            colorModel.getReds(reds);
            colorModel.getGreens(greens);
            colorModel.getBlues(blues);

            RGB[] rgbs = new RGB[size];
            for (int i = 0; i < rgbs.length; i++)
                rgbs[i] = new RGB(reds[i] & 0xFF, greens[i] & 0xFF, blues[i] & 0xFF);

            PaletteData palette = new PaletteData(rgbs);
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(),
                colorModel.getPixelSize(), palette);
            // AWT reports -1 when there is no transparent index. SWT reads -1 the same way.
            data.transparentPixel = colorModel.getTransparentPixel();

            WritableRaster raster = bufferedImage.getRaster();
            int[] pixelArray = new int[1];
            for (int y = 0; y < data.height; y++)
            {
                for (int x = 0; x < data.width; x++)
                {
                    // For an indexed raster, the first sample is the palette index. It is copied
                    // unchanged, because both palettes share the same order.
                    raster.getPixel(x, y, pixelArray);
                    data.setPixel(x, y, pixelArray[0]);
                }
            }

            return data;
        }

        return null;
    }

    private static Map<String, String> iconMap;

    public static Image getFileImage(Display display, File file)
    {
        // The map is filled on the first call and then reused.
        if (iconMap == null)
        {
            iconMap = new HashMap<String, String>();

            iconMap.put("Music", "folders/music.png");
            iconMap.put("My Music", "folders/music.png");
            iconMap.put("Pictures", "folders/photo.png");
            iconMap.put("My Pictures", "folders/photo.png");
            iconMap.put("Documents", "folders/document.png");
            iconMap.put("My Documents", "folders/document.png");
            iconMap.put("Movies", "folders/video.png");
            iconMap.put("Videos", "folders/video.png");
            iconMap.put("My Videos", "folders/video.png");
        }

        ZumoUI ui = ZumoUI.getInstance();

        // Returns null when no UI instance exists.
        if (ui == null) return null;

        // Only these exact, case-sensitive folder names get special icons. Every other file gets
        // the generic folder icon.
        if (iconMap.containsKey(file.getName()))
            return ui.getImage(iconMap.get(file.getName()));
        else
            return ui.getImage("folders/folder.png");

    }

    /**
     * Shortens the text length in a text by placing "..." in the middle. This method will keep as
     * much text as possible. It will calculate the maximum length it can use and inject "..." for
     * the rest to fill it up. The reason it keeps portions of the text from the front and back is
     * to keep information that the user will want to see.
     * 
     * @param gc - what is used to determine the width in pixels of the given text and to be shorten
     * @param text - the text to shorten to fit within the width
     * @param width - the maximum number in pixels text
     * 
     * @return the text shortened by including "..." in the middle. If the text already fits, is too
     *         short to be shortened, or the width cannot even hold the "...", the text is returned
     *         unchanged.
     */
    public static String shortenText(GC gc, String text, int width)
    {
        if (text == null) return null;

        // At the right length already, do nothing.
        if (gc.textExtent(text).x <= width) return text;

        int ellipsesWidth = gc.textExtent("...").x;

        // Not even the ellipses fit, leave the text as it is.
        if (width <= ellipsesWidth) return text;

        // count is the number of characters kept at each end of the text. It is searched between 0
        // and half the length.
        int length = text.length();
        int min = 0;
        int requestMax = length / 2;
        int max = requestMax;
        int count = (max + min) / 2 - 1;

        // Texts shorter than 8 characters return here. Example: length 7 gives max 3, so count = 3
        // / 2 - 1 = 0.
        if (count <= 0) return text; // Text is just too short to be shortened

        // Use binary search for the best fit
        while (min < count && count < max)
        {
            int textWidth = gc.textExtent(text.substring(0, count)).x +
                            ellipsesWidth +
                            gc.textExtent(text.substring(length - count, length)).x;

            if (textWidth > width)
            {
                // pull down the maximum
                max = count;
            }
            else if (textWidth < width)
            {
                // push up the minimum
                min = count;
            }
            else
            {
                // Exactly the right size, the text matches the width.
                break;
            }

            // Once max - min is 1, count equals min, which was the last size that fit, and the
            // loop ends.
            count = (max + min) / 2;
        }

        // Completely minimized, leave the text as it is
        if (count == 0) return text;

        return text.substring(0, count) + "..." + text.substring(length - count, length);
    }
}
