// Stand-in for the host's file size formatter, written from this project's calls.
package com.atlassian.core.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FileSize
{
    private static final long KILOBYTE = 1024L;

    private static final long MEGABYTE = KILOBYTE * 1024L;

    private static final long GIGABYTE = MEGABYTE * 1024L;

    private FileSize()
    {
    }

    /** A readable size: bytes below a kilobyte, else kB, MB or GB with up to one decimal. */
    public static String format(long size)
    {
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        if (size < KILOBYTE)
        {
            return size + " bytes";
        }
        if (size < MEGABYTE)
        {
            return format.format((double) size / KILOBYTE) + " kB";
        }
        if (size < GIGABYTE)
        {
            return format.format((double) size / MEGABYTE) + " MB";
        }
        return format.format((double) size / GIGABYTE) + " GB";
    }

    public static String format(Long size)
    {
        return size == null ? "" : format(size.longValue());
    }
}
