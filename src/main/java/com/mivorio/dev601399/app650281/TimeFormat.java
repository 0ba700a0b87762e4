/*
 * Stateless helper that turns milliseconds into a clock-style string.
 */
package com.mivorio.dev601399.app650281;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 * Negative values (unknown) give "0:00".
 */
public class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millisecs) {
        if (millisecs < 0) {
            millisecs = 0;
        }
        // Integer division truncates. For example, 3723999 ms gives 3723 s, which is 1 h, 2 min
        // and 3 s, so "1:02:03", and 59999 ms gives "0:59".
        int totalSecs = millisecs / 1000;
        int hours = totalSecs / 3600;
        int minutes = (totalSecs / 60) % 60;
        int seconds = totalSecs % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
