/*
 * Formats the server's timestamps, which are Unix seconds, against the handset clock: the short
 * age of a chat's last message, the time of day of a message, and the time a story has left.
 */
package com.lorvebex.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** "now", "5m", "3h" or "2d"; 0 gives "". A time ahead of the clock counts as now. */
    public static String formatRelative(long unixSeconds) {
        if (unixSeconds <= 0) return "";
        long age = nowSeconds() - unixSeconds;
        if (age < 60) return "now";
        if (age < 3600) return (age / 60) + "m";
        if (age < 86400) return (age / 3600) + "h";
        return (age / 86400) + "d";
    }

    /** Local time of day as "HH:MM"; 0 gives "". */
    public static String formatShortTime(long unixSeconds) {
        if (unixSeconds <= 0) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(unixSeconds * 1000L));
        return twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE));
    }

    /** "5h left", "12m left", or "Expired" once the time has passed; 0 gives "". */
    public static String formatExpiresIn(long expiresAt) {
        if (expiresAt <= 0) return "";
        long left = expiresAt - nowSeconds();
        if (left <= 0) return "Expired";
        if (left < 3600) return ((left + 59) / 60) + "m left";
        return (left / 3600) + "h left";
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
