/*
 * Singleton reader of call options from the default shared preferences of the service's app
 * context; every read falls back to its default while that context is null.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.linphone.LinphoneService;

/**
 * The call settings kept in the default preferences: vibration on ringing
 * ({@code vibration.enable}, set in the settings sheet), the ringtone ({@code ringtone}, the
 * system one when unset) and video ({@code video.enable}, {@code video.auto_accept}; off unless
 * set).
 */
public final class CallSettings {
    private static final CallSettings instance = new CallSettings();

    private CallSettings() {
    }

    public static CallSettings getInstance() {
        return instance;
    }

    public boolean shouldVibrate() {
        // Vibration is on unless the user turned it off.
        return read("vibration.enable", true);
    }

    /** The ringtone chosen in the settings, or the given default. */
    public String resolveRingtone(String defaultUri) {
        SharedPreferences prefs = prefs();
        String ringtone = prefs == null ? null : prefs.getString("ringtone", null);
        // An empty stored string counts as unset, e.g. "" gives back defaultUri.
        return ringtone == null || ringtone.isEmpty() ? defaultUri : ringtone;
    }

    public boolean isVideoEnabled() {
        return read("video.enable", false);
    }

    /** Whether incoming video is accepted at once. */
    public boolean isAutoAcceptVideo() {
        return read("video.auto_accept", false);
    }

    public boolean isVideoCapable() {
        return isAutoAcceptVideo();
    }

    /**
     * Shared by the boolean getters; the default applies both when the key is missing and when
     * there is no context.
     */
    private boolean read(String key, boolean defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    private static SharedPreferences prefs() {
        // Looked up on every read, so a context that becomes available later is picked up.
        Context context = LinphoneService.getAppContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }
}
