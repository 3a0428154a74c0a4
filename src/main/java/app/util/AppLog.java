/*
 * Every public logging method funnels into one private log routine. That routine writes to Logcat
 * and appends a timestamped copy to a bounded journal. The journal is static and shared by all
 * threads, so every read and write locks on the deque itself. sendLogs copies the lines under that
 * lock, then builds and starts the share chooser outside it.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to {@link android.util.Log} and is kept in a small in-memory
 * journal (the last {@value #JOURNAL_SIZE} lines) that {@link #sendLogs} hands to a mail or share
 * app when the user reports a problem.
 */
public final class AppLog {
    private static final String DEFAULT_TAG = "App";
    /**
     * Capacity of the journal; once it is full, each new line drops the oldest one.
     */
    private static final int JOURNAL_SIZE = 500;
    private static final ArrayDeque<String> journal = new ArrayDeque<>();

    private AppLog() {
    }

    public static void debug(String message) {
        log(Log.DEBUG, DEFAULT_TAG, message, null);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void info(String message) {
        log(Log.INFO, DEFAULT_TAG, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void error(String message) {
        log(Log.ERROR, DEFAULT_TAG, message, null);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    /** An error with the exception's stack trace. */
    public static void errorFormatted(String tag, String message, Throwable error) {
        log(Log.ERROR, tag, message, error);
    }

    /** A condition that should never happen. */
    public static void wtf(String tag, String message) {
        log(Log.ASSERT, tag, message, null);
    }

    /** A plain debug line under the default tag. */
    public static void log(String message) {
        debug(message);
    }

    /**
     * Offers the journal to the user's mail or share app (a chooser), with the subject given; the
     * text starts with the subject, then the lines oldest first.
     */
    public static void sendLogs(Context context, String subject) {
        if (context == null) {
            return;
        }
        // A null subject gives a body that starts with an empty line, followed by the journal.
        StringBuilder text = new StringBuilder(subject == null ? "" : subject).append('\n');
        synchronized (journal) {
            for (String line : journal) {
                text.append(line).append('\n');
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, subject);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static void log(int priority, String tag, String message, Throwable error) {
        // A null tag falls back to "App" for both Logcat and the journal line.
        String safeTag = tag == null ? DEFAULT_TAG : tag;
        // String.valueOf turns a null message into "null"; when there is an exception, its stack
        // trace follows on the next line.
        String text = String.valueOf(message) + (error == null ? "" : '\n' + Log.getStackTraceString(error));
        Log.println(priority, safeTag, text);
        // A new SimpleDateFormat is built per line because that class is not thread-safe. The
        // letter index is the priority minus VERBOSE (2): DEBUG 3 gives 'D', ERROR 6 gives 'E' and
        // ASSERT 7 gives 'A'. The clamps keep any other priority inside the six letters.
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + ' ' + "VDIWEA".charAt(Math.max(0, Math.min(priority, Log.ASSERT) - Log.VERBOSE)) + '/' + safeTag + ": " + text;
        synchronized (journal) {
            // Trimming before adding keeps the size at 500 or less; the 501st line removes the
            // first.
            if (journal.size() == JOURNAL_SIZE) {
                journal.removeFirst();
            }
            journal.addLast(line);
        }
    }
}
