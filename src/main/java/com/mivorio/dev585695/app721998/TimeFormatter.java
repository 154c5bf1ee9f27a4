/*
 * Turns a millisecond count into a clock-style string, dropping any partial second.
 */
package com.mivorio.dev585695.app721998;

import java.util.Locale;

/** Formats a playback time. */
public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int milliseconds) {
        // Integer division truncates: 3,661,999 ms gives 3661 s, formatted as 1:01:01.
        int seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
