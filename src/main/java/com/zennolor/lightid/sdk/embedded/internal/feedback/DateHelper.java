/*
 * Converts dates to and from UTC ISO-8601 text and a compact fourteen-digit form. formatIso8601
 * writes a "Z" suffix in place of "+00:00", and parseIso8601 turns "Z" back into "+00:00" before
 * parsing, so the two round-trip. Both parsers return null on any failure.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateHelper {
    private DateHelper() {}

    public static Date now() {
        return new Date();
    }

    public static String formatIso8601(Date date) {
        String dateString = DateFormatUtils.format(
                date,
                DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern(),
                TimeZone.getTimeZone("UTC"));

        if (dateString.endsWith("+00:00")) {
            return dateString.substring(0, dateString.length() - 6) + "Z";
        }
        else {
            return dateString;
        }
    }

    /**
     * The pattern has no zone, so the text is read in the device's default time zone; null or
     * malformed input gives null.
     */
    public static Date parseCompact(String dateString) {
        Date date = null;
        try {
            date = DateUtils.parseDate(dateString, "yyyyMMddHHmmss");
        } catch (Exception ignored){}

        return date;
    }

    /**
     * A null input throws inside the try and comes back as null.
     */
    public static Date parseIso8601(String dateString) {
        Date date = null;
        try {
            if (dateString.endsWith("Z")) {
                dateString = dateString.substring(0, dateString.length() - 1) + "+00:00";
            }

            date = DateUtils.parseDate(dateString, DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern());
        } catch (Exception ignored){}

        return date;
    }
}
