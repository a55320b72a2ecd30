/*
 * Turns a playback position in milliseconds into clock-style text.
 */
package com.telsaria.jennieefjfbjhghgfv;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or as h:mm:ss from one hour on: 65000 gives "1:05", 3723000 "1:02:03". */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01". The hour field
        // is not bounded, so 360000000 gives "100:00:00".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
