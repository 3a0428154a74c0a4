/*
 * Saves and restores state for a process that starts without the UI. reload writes the UserSession
 * as Gson JSON to encrypted preferences. load reads it back when this process has no usable
 * session. Chat notification ids are kept as a JSON map in the plain user preferences. load and
 * its two aliases return a session without installing it; only loadContacts puts one into
 * UserSession.instance before asking the contact loader to fetch.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.calls.Account;
import app.calls.ResidentialChecker;
import app.calls.UserSession;
import app.util.AppLog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.core.TransportType;

/**
 * Brings back, in a process woken by a push or a notification action, what the running app had:
 * the session (a copy that {@link #reload} keeps in the secure preferences after each full load),
 * the contacts, and the ids of the chat notifications shown per conversation.
 */
public final class ConfigLoader {
    private static final String TAG = "ConfigLoader";
    private static final String SAVED_SESSION = "saved_user_session";
    private static final String CHAT_NOTIFICATIONS = "chat_notifications";

    private ConfigLoader() {
    }

    /** The text stored for a transport: its name in lower case ("tls"). */
    public static String transportToString(TransportType transport) {
        // Example: a transport whose enum name is TLS gives "tls"; null stays null.
        return transport == null ? null : transport.name().toLowerCase();
    }

    /** A stored map of key to notification ids; empty for null or unreadable text. */
    public static Map<String, ArrayList<Integer>> deserializeMap(String json) {
        Map<String, ArrayList<Integer>> map = null;
        try {
            // Gson returns null for null text, and a parse error is caught, so both cases end as
            // an empty map.
            map = new Gson().fromJson(json, new TypeToken<HashMap<String, ArrayList<Integer>>>() { }.getType());
        } catch (JsonParseException e) {
            AppLog.error(TAG, "Unreadable notification map: " + e.getMessage());
        }
        return map == null ? new HashMap<>() : map;
    }

    /** The chat notifications shown, per conversation id. */
    public static Map<String, ArrayList<Integer>> loadNotificationMap(Context context) {
        return deserializeMap(userPrefs(context).getString(CHAT_NOTIFICATIONS, null));
    }

    public static void saveNotificationMap(Context context, Map<String, ArrayList<Integer>> map) {
        userPrefs(context).edit().putString(CHAT_NOTIFICATIONS, new Gson().toJson(map)).apply();
    }

    /** Records that the notification with notificationKey's id is shown for the conversation. */
    public static void updateSession(String sessionId, String notificationKey, Context context) {
        // Without both values there is nothing to record, and the stored map is left untouched.
        if (sessionId == null || notificationKey == null) {
            return;
        }
        // The map is read, changed and written back whole on every call.
        Map<String, ArrayList<Integer>> map = loadNotificationMap(context);
        ArrayList<Integer> ids = map.get(sessionId);
        if (ids == null) {
            ids = new ArrayList<>();
            map.put(sessionId, ids);
        }
        // The key is stored as its hashCode, and only once per conversation, so repeating an
        // update for the same key changes nothing.
        if (!ids.contains(notificationKey.hashCode())) {
            ids.add(notificationKey.hashCode());
        }
        saveNotificationMap(context, map);
    }

    /** Keeps a copy of the current session for a later process (after contacts and settings loaded). */
    public static void reload(Context context) {
        if (UserSession.instance == null) {
            return;
        }
        try {
            // The whole session object is serialized. Any failure in creating the encrypted
            // preferences or writing to them is logged, and the previous copy stays.
            SecurePrefs.createEncryptedPrefs(context).edit().putString(SAVED_SESSION, new Gson().toJson(UserSession.instance)).apply();
        } catch (Exception e) {
            AppLog.errorFormatted(TAG, "Session not kept", e);
        }
    }

    /**
     * The session: the live one if this process has logged in, otherwise the copy kept by
     * {@link #reload}, otherwise an empty one.
     */
    public static UserSession load(Context context) {
        UserSession live = UserSession.instance;
        // A live session counts only with a non-empty API root; a blank one falls through to the
        // kept copy.
        if (live != null && live.getApiRoot() != null && !live.getApiRoot().isEmpty()) {
            return live;
        }
        try {
            String json = SecurePrefs.getStringSafe(SecurePrefs.createEncryptedPrefs(context), SAVED_SESSION, null);
            if (json != null) {
                return new Gson().fromJson(json, UserSession.class);
            }
        } catch (Exception e) {
            AppLog.errorFormatted(TAG, "Kept session unreadable", e);
        }
        // An incomplete live session is still returned ahead of a new empty one. The empty one is
        // used only when neither a live session nor a readable copy exists.
        return live != null ? live : new UserSession();
    }

    public static UserSession loadSession(Context context) {
        return load(context);
    }

    public static UserSession loadUserSession(Context context) {
        return load(context);
    }

    /** Loads the directory contacts from the server (the session first), so lookups find names. */
    public static void loadContacts(Context context) {
        if (UserSession.instance == null) {
            // Installs the loaded session so the contact loader and later code see the user and
            // server. An existing instance is never replaced, even if its API root is empty.
            UserSession.instance = load(context);
        }
        Account.getContactLoader().loadContacts(context, ResidentialChecker.getInstance().getResidential());
    }

    public static void loadDefaults(Context context) {
        loadContacts(context);
    }

    private static SharedPreferences userPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
    }
}
