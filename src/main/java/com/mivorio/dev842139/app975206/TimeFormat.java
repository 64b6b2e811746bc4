package com.mivorio.dev842139.app975206;

import java.util.Locale;

/**
 * Elapsed and total times as the player shows them.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, e.g. 75000 gives 1:15. */
    static String format(int millis) {
        // Negative times show as 0:00; minutes do not roll into hours, so 3600000 gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
