package com.elrador.ui;

import java.text.NumberFormat;

/**
 * Text helpers for the user interface.
 */
public class UIHelper
{
    private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };
    private static final String[] COMPACT_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    public static String readableBytes(long bytes)
    {
        return readableBytes(bytes, 1);
    }

    public static String readableBytes(long bytes, int decimals)
    {
        return readableBytes(bytes, decimals, false);
    }

    /**
     * Formats a byte count in the largest binary unit (1 KB = 1024 bytes) that keeps the number at
     * or above 1, with at most the given number of decimals; for example 1536 gives "1.5 KB".
     * Negative counts keep their sign. With compact set, the short unit follows the number without
     * a space ("1.5KB", "512B"), for narrow columns.
     */
    public static String readableBytes(long bytes, int decimals, boolean compact)
    {
        double value = Math.abs((double) bytes);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }

        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(unit == 0 ? 0 : decimals);
        format.setMinimumFractionDigits(0);
        String number = format.format(bytes < 0 ? -value : value);

        return compact ? number + COMPACT_UNITS[unit] : number + " " + UNITS[unit];
    }
}
