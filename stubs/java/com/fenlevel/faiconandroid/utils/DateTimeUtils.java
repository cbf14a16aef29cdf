// Stand-in for the faiconandroid library's DateTimeUtils (not served by any registry): relative
// "time ago" text in Portuguese and the elapsed time between two dates as mm:ss.
package com.fenlevel.faiconandroid.utils;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private DateTimeUtils() {
    }

    /**
     * Describes how long ago the date was, e.g. "agora mesmo", "há 5 minutos", "há 1 hora",
     * "ontem" or "há 3 dias". A null date gives "". A future date is measured the same way.
     */
    public static String getTimeAgo(Date date, Context context) {
        if (date == null) {
            return "";
        }
        long diff = Math.abs(System.currentTimeMillis() - date.getTime());

        if (diff < MINUTE) {
            return "agora mesmo";
        } else if (diff < HOUR) {
            long minutes = diff / MINUTE;
            return minutes == 1 ? "há 1 minuto" : "há " + minutes + " minutos";
        } else if (diff < DAY) {
            long hours = diff / HOUR;
            return hours == 1 ? "há 1 hora" : "há " + hours + " horas";
        } else if (diff < 2 * DAY) {
            return "ontem";
        } else {
            return "há " + (diff / DAY) + " dias";
        }
    }

    /**
     * Elapsed time from inicio to fim as "mm:ss"; minutes are not wrapped at 60. Gives "--:--"
     * when either date is null.
     */
    public static String diffInMinutesAndSeconds(Date inicio, Date fim) {
        if (inicio == null || fim == null) {
            return "--:--";
        }
        long totalSeconds = Math.abs(fim.getTime() - inicio.getTime()) / SECOND;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
