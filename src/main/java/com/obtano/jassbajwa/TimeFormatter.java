package com.obtano.jassbajwa;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss": 83500 gives "1:23".
     */
    static String format(final int millis)
    {
        final int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
