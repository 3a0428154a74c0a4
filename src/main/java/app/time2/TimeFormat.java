/*
 * Turns durations given in seconds or minutes into clock-style strings, and builds a timestamp
 * string for daily statistics. The duration methods split their input into hours, minutes and
 * seconds and pass them to two helpers that choose among three layouts. getDailyStatsDate reads
 * the session's time zone, shifts the current time through nowMinusHours and formats the result in
 * that zone.
 */
package app.time2;

import android.util.Log;

import app.calls.UserSession;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormat {

    /**
     * Above nine hours all three parts are zero-padded. One to nine hours, or any negative hour
     * count, pads the hour with a space, so 5, 3, 7 gives " 5:03:07". Zero hours drops the hour
     * field, so 0, 3, 7 gives "03:07".
     */
    private static String formatHms(int hours, int minutes, int seconds) {
        if (hours > 9) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else if (hours != 0) {
            return String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Uses the same three layouts as formatHms, for long parts.
     */
    private static String formatHmsLong(long hours, long minutes, long seconds) {
        if (hours > 9) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else if (hours != 0) {
            return String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    public static String getDailyStatsDate(boolean twelveHoursAgo) {
        // Vi bruger userens eller enhedens tidszone
        String timeZoneStr = UserSession.instance.getTimeZoneId();
        // The device zone is used only when the session returns no ID; an ID that
        // TimeZone.getTimeZone does not recognize yields GMT rather than the device zone.
        TimeZone timeZone = timeZoneStr != null ? TimeZone.getTimeZone(timeZoneStr) : TimeZone.getDefault();

        // Log tidszonerne for mere debug-info
        Log.d("TimeFormat", "getDailyStatsDate: " +
                "User timezone: " + UserSession.instance.getTimeZoneId() +
                ", Device timezone: " + TimeZone.getDefault().getDisplayName() +
                ", Using timezone: " + timeZone.getDisplayName());

        // With the flag set the time is twelve hours before now, which can change the date: 08:00
        // becomes 20:00 on the previous day.
        ZonedDateTime now = twelveHoursAgo ?
                nowMinusHours(12, timeZone.toZoneId()) :
                nowMinusHours(0, timeZone.toZoneId());

        // Formatér datoen
        return DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(timeZone.toZoneId())
                .format(now);
    }


    public static ZonedDateTime nowMinusHours(int hours, ZoneId timeZone) {
        return ZonedDateTime.now(timeZone).minusHours(hours);
    }

    public static String formatMinutes(double minutes) {
        // The cast truncates toward zero, so 1.5 minutes gives 90 seconds and "01:30", while 61.25
        // gives 3675 seconds, split into 1 h, 1 min and 15 s as " 1:01:15".
        long totalSeconds = (long) (minutes * 60.0d);
        long hours = totalSeconds / 3600;
        return formatHmsLong(hours, (totalSeconds % 3600) / 60, totalSeconds % 60);
    }

    // Fjerner et afsluttende ".0" og efterfølgende nuller før parsing
    public static int parseLooseInt(String str) {
        // A null argument throws NullPointerException from trim, and the catch below does not
        // handle that.
        try {
            str = str.trim();
            // Only one trailing ".0" is removed, so "7.0" becomes "7".
            if (str.endsWith(".0")) {
                str = str.substring(0, str.length() - 2);
            }
            int end = str.length() - 1;
            for (int index = str.length() - 1; index >= 0; index--) {
                if (str.charAt(index) != '0') {
                    end = index;
                    break;
                }
            }
            end++;
            return Integer.parseInt(str.substring(0, end));
        } catch (NumberFormatException e) {
            // The retry parses the trimmed text without the substring taken above; if that also
            // fails, the NumberFormatException reaches the caller.
            return Integer.parseInt(str);
        }
    }

    public static String formatSeconds(double seconds) {
        // Each part is truncated on its own, so 3725.9 gives 1 h, 2 min and 5 s, formatted as "
        // 1:02:05".
        return formatHms((int) (seconds / 3600.0d), (int) (seconds % 3600.0d / 60.0d), (int) (seconds % 60.0d));
    }

    public static String formatSeconds(int seconds) {
        // Integer division and remainder split the value, so 45 gives 0 h, 0 min and 45 s,
        // formatted as "00:45".
        return formatHms(seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
