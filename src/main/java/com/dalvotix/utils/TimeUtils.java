/*
 * Formats epoch seconds as local "yyyy-MM-dd HH:mm".
 */
package com.dalvotix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * seconds since the epoch, as local date and time.
     */
    public static String formatTime(long seconds) {
        // Seconds are multiplied by 1000 because Date takes milliseconds; a new formatter on each
        // call keeps calls from sharing one SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }
}
