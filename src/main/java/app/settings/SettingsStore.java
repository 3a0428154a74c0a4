/*
 * Singleton cache from a trimmed destination string to a display name, backed by a private
 * preference file holding the map as JSON. The first getInstance call with a context loads the
 * stored map; resolve looks up the cache, otherwise matches a contact or formats the number, and
 * answers the listener at once on the calling thread; save and clear write the file.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.calls.Contact;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The names shown for answering-rule destinations: a destination (number, extension or SIP
 * address) is shown as the matching contact's name, otherwise as the formatted number. Names
 * found are kept, and {@link #save()} stores them for the next start.
 */
public final class SettingsStore {
    private static final String PREFS = "answering_rule_destinations";
    private static SettingsStore instance;

    private final Map<String, String> names = new HashMap<>();
    private Context context;

    private SettingsStore() {
    }

    /** The store; a non-null context is kept and the stored names are read the first time. */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore();
        }
        if (context != null && instance.context == null) {
            instance.context = context.getApplicationContext();
            Map<String, String> saved = new Gson().fromJson(instance.prefs().getString(PREFS, "{}"),
                    new TypeToken<HashMap<String, String>>() { }.getType());
            // Names found before a context arrived win over stored ones: stored entries are
            // overlaid with the in-memory ones, then copied back.
            saved.putAll(instance.names);
            instance.names.putAll(saved);
        }
        return instance;
    }

    /** Gives the listener the display name of a destination. */
    public void resolve(String destination, SettingsListener listener) {
        String key = destination == null ? "" : destination.trim();
        String name = names.get(key);
        if (name == null) {
            // Strips a leading sip: or sips: scheme, with or without '<', and everything from '@'
            // or '>' onward; e.g. "<sip:1001@host>" gives "1001".
            String user = key.replaceFirst("^<?sips?:", "").replaceAll("[@>].*$", "");
            Contact contact = user.isEmpty() ? null : ContactUtility.findContact(user);
            // Without a context the contact's name cannot be read, so the formatted number is
            // used.
            name = contact != null && context != null ? contact.getDisplayName(context) : PhoneFormatter.format(user);
            // Only contact matches are cached, so a number with no contact is looked up again on
            // each call.
            if (contact != null) {
                names.put(key, name);
            }
        }
        listener.onResult(name);
    }

    /** Stores the names found so far. */
    public void save() {
        if (context != null) {
            // Written asynchronously with apply; without a context nothing is written.
            prefs().edit().putString(PREFS, new Gson().toJson(names)).apply();
        }
    }

    /** Forgets every name, stored ones too (logout). */
    public void clear() {
        names.clear();
        if (context != null) {
            prefs().edit().remove(PREFS).apply();
        }
    }

    private SharedPreferences prefs() {
        // Requires a context; every caller checks it first.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Receives a destination's display name. */
    public interface SettingsListener {
        void onResult(String name);
    }
}
