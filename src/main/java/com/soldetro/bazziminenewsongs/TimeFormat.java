/*
 * Formats playback positions for display.
 */
package com.soldetro.bazziminenewsongs;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds, for example 65000 gives "1:05" and 3600000
     * gives "60:00".
     */
    public static String format(int millisecs) {
        // Integer division drops the milliseconds, so 65999 gives 65 seconds and "1:05"; minutes
        // never roll over into hours.
        int secs = millisecs / 1000;
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }
}
