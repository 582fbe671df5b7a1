/*
 * Formats millisecond durations as clock text and converts between playback positions and whole
 * percentages.
 */
package com.bs.musicplayer.util;

public final class TimeUtils {
    /**
     * Minutes are not zero-padded, so 3725000 ms gives 1:2:05 and 65000 ms gives 1:05.
     */
    public static String formatDuration(final long duration) {
        final int sec = (int) (duration / 1000 % 60);
        final int min = (int) (duration / (1000 * 60) % 60);
        final int hour = (int) (duration / (1000 * 60 * 60));
        final StringBuilder builder = new StringBuilder();
        if (hour > 0) {
            builder.append(hour).append(':');
        }
        builder.append(min).append(':');
        if (sec < 10) {
            builder.append('0');
        }
        builder.append(sec);
        return builder.toString();
    }
    /**
     * The duration is cut to whole seconds before the percent is taken, and the result is
     * truncated. Example: 50 percent of 181500 ms gives 90.5, truncated to 90, so the result is
     * 90000.
     */
    private static int positionFromPercent(int percent, int duration) {
        return (int) ((double) percent / 100.0 * (duration / 1000)) * 1000;
    }
    /**
     * Both values are cut to whole seconds first. Example: 90500 of 181000 ms is 90 of 181
     * seconds, 49.7 percent, returned as 49.
     */
    public static int percentage(long current, long duration) {
        current = (int) (current / 1000);
        duration = (int) (duration / 1000);
        return Double.valueOf((double) current / (double) duration * 100.0).intValue();
    }

}
