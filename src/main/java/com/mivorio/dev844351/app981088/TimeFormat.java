package com.mivorio.dev844351.app981088;

import java.util.Locale;

/** Track times for the time labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss below one hour ("0:00", "4:05"), h:mm:ss from one hour ("1:02:03"). */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
