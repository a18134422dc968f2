package com.ralvimex.drive.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date conversions between the device's packet formats and the app's "yyyy-MM-dd HH:mm:ss". */
public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** A meter packet's "ddMMyyHHmmss" time as "yyyy-MM-dd HH:mm:ss"; unparseable text is returned as it is. */
    public static String formatTimestamp(String time) {
        try {
            // Each call builds its own formatter because SimpleDateFormat keeps state between
            // calls and is not thread-safe.
            SimpleDateFormat in = new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH);
            // Out-of-range fields, such as month 13, are rejected instead of rolled over, so such
            // text comes back unchanged.
            in.setLenient(false);
            // "yy" is read into the century window around the current date, so "311225103000"
            // becomes "2025-12-31 10:30:00".
            return new SimpleDateFormat(DATE_TIME, Locale.ENGLISH).format(in.parse(time));
        } catch (Exception ex) {
            return time;
        }
    }

    /** A picked day as the date fields show it, "dd-MM-yyyy" (as the fuel earnings range does). */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);
    }

    /** The same as formatDate. */
    public static String format(Date date) {
        return formatDate(date);
    }

    /** "yyyy-MM-dd HH:mm:ss" as a Date. */
    public static Date parseDateTime(String time) throws java.text.ParseException {
        return new SimpleDateFormat(DATE_TIME, Locale.ENGLISH).parse(time);
    }
}
