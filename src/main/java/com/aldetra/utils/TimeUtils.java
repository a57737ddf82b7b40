package com.aldetra.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class for conversion date string from UTC format to
 * current system timezone
 */
public class TimeUtils {

    /**
     * @param sourceUtcDateTimeString date and time string in format yyyy-MM-dd'T'HH:mm:ss
     * @return date and time string converted from UTC to system timezone in format dd-MM-yyyy HH:mm
     */
    public static String convertDateStringUTCToLocal(String sourceUtcDateTimeString) {
        SimpleDateFormat vSimpleDataFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        vSimpleDataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This overload returns null rather than throwing, so an unparsable string shows the
        // current time.
        Date vDate = vSimpleDataFormat.parse(sourceUtcDateTimeString, new ParsePosition(0));

        if (vDate == null) {
            vDate = new Date();
        }

        // No zone is set, so output uses the device default zone.
        vSimpleDataFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        return vSimpleDataFormat.format(vDate);
    }
}
