package com.landetra.testmanagement.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date values and their text forms in the server's default time zone.
 */
public class DateHelper {
    private static final String ISO_DATE = "yyyy-MM-dd";
    private static final String ISO_DATE_AND_TIME = "yyyy-MM-dd HH:mm:ss";

    public static Date getNow() {
        return new Date();
    }

    /**
     * For example "2024-03-05". SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    public static String toIsoDate(Date date) {
        return new SimpleDateFormat(ISO_DATE).format(date);
    }

    /**
     * For example "2024-03-05 14:07:09".
     */
    public static String toIsoDateAndTime(Date date) {
        return new SimpleDateFormat(ISO_DATE_AND_TIME).format(date);
    }
}
