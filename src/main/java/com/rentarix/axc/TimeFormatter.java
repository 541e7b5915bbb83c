/*
 * Turns a millisecond count into minutes and seconds, adding hours from one hour up. Negative
 * input prints as "0:00", and fractions of a second are dropped.
 */
package com.rentarix.axc;

import java.util.Locale;

/**
 * Formats a play time: 75000 ms gives "1:15", 3723000 ms gives "1:02:03".
 */
final class TimeFormatter {

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
