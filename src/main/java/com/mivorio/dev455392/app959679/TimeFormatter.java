package com.mivorio.dev455392.app959679;

import java.util.Locale;

/** Formats a time in ms as m:ss; an unknown (negative) time is 0:00. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
