/*
 * Holds shared short-style time and date formats and turns millisecond durations into clock-style
 * text, rounded to the nearest second.
 */
package com.eldalix.android.babymonitoralarm.util;

import java.text.DateFormat;

/**
 * some helpers for formatting durations and date times
 */
public class TimeFormatter {

    public static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    public static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public static String formatDuration(long durationMs) {
        return formatDuration(durationMs, false);
    }

    public static String formatDuration(long durationMs, boolean showHours){
        long seconds;
        long minutes;
        long hours = 0;

        // Adding 500 rounds to the nearest second; negative values become 0. For example 3,725,400
        // ms becomes 3,725,900, then 5 seconds and 62 minutes, which is 1 hour 2 minutes, giving
        // "1:02:05".
        durationMs += 500;
        if(durationMs < 0){
            durationMs = 0;
        }

        seconds = durationMs / 1000;
        seconds = seconds % 60;
        minutes = durationMs / 60000;
        if(minutes >= 60){
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        // Hours are only shown when non-zero or forced by showHours; for example 59,600 ms gives
        // "1:00".
        if(hours <= 0 && ! showHours) {
            return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }else{
            return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }
    }

}
