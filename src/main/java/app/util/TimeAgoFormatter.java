/*
 * Parses server timestamps as UTC with a new formatter per call and turns them into relative text
 * through DateUtils. currentTimestamp produces the same format in the other direction.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.yokonetworks.yokomobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Server times ("yyyy-MM-dd HH:mm:ss", UTC) as the chat and history show them. */
public final class TimeAgoFormatter {
    private TimeAgoFormatter() {
    }

    /** "Just now" within a minute, then "5 minutes ago", "2 hours ago", "Yesterday", a date; the text as it is if unreadable. */
    public static String formatTimeAgo(String timestamp, Context context) {
        if (timestamp == null) {
            return "";
        }
        try {
            long time = format().parse(timestamp).getTime();
            long now = System.currentTimeMillis();
            // abs also makes a time less than a minute ahead of the device clock read as just now.
            if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS) {
                return context.getString(R.string.time_just_now);
            }
            // Minute resolution with abbreviated units; DateUtils picks minutes, hours, days or a
            // date from the distance to now.
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } catch (ParseException e) {
            return timestamp;
        }
    }

    /** Now, in the server's format. */
    public static String currentTimestamp(Context context) {
        return format().format(new Date());
    }

    /**
     * Built per call because SimpleDateFormat is not thread-safe; parse and format both use UTC.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
