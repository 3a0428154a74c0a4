/*
 * Stores two JSON values in the user preferences file: a list of call ids already notified, and a
 * map from number to notification ids. Both methods are synchronized on the class. A
 * read-modify-write of either value therefore never interleaves with another call from this
 * process.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Keeps, in the user preferences, which calls already got a missed-call notification and the
 * missed-call notifications per number ({@code missed_call_notifications}: number to message ids,
 * which the call history reads for its badge and clears).
 */
public final class CallNotificationTracker {
    private static final String TAG = "CallNotificationTracker";
    private static final String NOTIFIED_IDS = "missed_call_notified_ids";
    private static final String MISSED = "missed_call_notifications";
    /**
     * Cap on remembered call ids. Older ones fall off, so a much older call id would count as new
     * again.
     */
    private static final int KEPT_IDS = 100;

    private CallNotificationTracker() {
    }

    /** True if this call was notified before; otherwise remembers it (the last 100) and returns false. */
    public static synchronized boolean wasNotified(Context context, String callId) {
        SharedPreferences prefs = prefs(context);
        // A missing key reads as "[]", an empty list.
        ArrayList<String> ids = new Gson().fromJson(prefs.getString(NOTIFIED_IDS, "[]"), new TypeToken<ArrayList<String>>() { }.getType());
        if (ids.contains(callId)) {
            return true;
        }
        ids.add(callId);
        // Keeps the newest 100 in order: with 101 ids, subList(1, 101) drops the oldest. The set
        // also removes any repeats.
        LinkedHashSet<String> kept = new LinkedHashSet<>(ids.subList(Math.max(0, ids.size() - KEPT_IDS), ids.size()));
        prefs.edit().putString(NOTIFIED_IDS, new Gson().toJson(kept)).apply();
        return false;
    }

    /** Adds a missed-call notification for a number; returns how many that number now has. */
    public static synchronized int incrementMissedCount(Context context, String number, int messageId) {
        SharedPreferences prefs = prefs(context);
        // An absent or unreadable value gives an empty map, so counting starts fresh.
        Map<String, ArrayList<Integer>> missed = ConfigLoader.deserializeMap(prefs.getString(MISSED, null));
        ArrayList<Integer> ids = missed.get(number);
        if (ids == null) {
            ids = new ArrayList<>();
            missed.put(number, ids);
        }
        // Ids are appended without a duplicate check, so the same message id twice counts twice.
        // For example, [7] plus 9 gives [7, 9] and returns 2.
        ids.add(messageId);
        // apply writes in the background, but the in-memory preferences already hold the new value
        // for the next call.
        prefs.edit().putString(MISSED, new Gson().toJson(missed)).apply();
        AppLog.debug(TAG, ids.size() + " missed calls notified for " + number);
        return ids.size();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
    }
}
