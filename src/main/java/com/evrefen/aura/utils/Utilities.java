/*
 * Static helper that turns a millisecond count into mm:ss text.
 */
package com.evrefen.aura.utils;

import java.util.Locale;

public class Utilities {

    /** Formats a time in milliseconds as mm:ss. */
    public static String getTimeFormatted(int millis) {
        // Integer division drops the leftover milliseconds, so 125999 ms is 125 s and reads 02:05;
        // minutes are not capped, so an hour reads 60:00, and Locale.US keeps ASCII digits on any
        // device locale.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
