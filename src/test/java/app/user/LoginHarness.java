package app.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.Screenshots;

import org.linphone.core.TransportType;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.core.CoreManager;
import stubs.api.ApiStubServer;

/**
 * Test side of the login jobs. The licence check stays in force: its request fails here and the
 * app shows its own error. The tests start behind it: they write what a licence reply would have
 * written (client id and secret of the stand-in's client, the API host = the REST stand-in on
 * localhost) and call the step that follows the licence reply in each flow.
 */
final class LoginHarness {
    static final String CLIENT_ID = "mobile-demo";
    static final String CLIENT_SECRET = "demo-secret-4f9a";
    static ApiStubServer api;

    private LoginHarness() {
    }

    /** Fresh session state, consent given, licence values in the preferences; returns the login screen. */
    static LoginActivity launchLoginScreen() throws Exception {
        api = LaunchApp.startHost();
        CoreManager.destroy();
        UserSession.instance = new UserSession();
        ApiManager.accessToken = null;
        ApiManager.refreshToken = null;
        ApiManager.apiBaseUrl = null;
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean("accepted_mlp_dialog", true)
                .putString(app.getString(R.string.user_preferences_client_id), CLIENT_ID)
                .putString(app.getString(R.string.user_preferences_client_secret), CLIENT_SECRET)
                .putString("api_hostname", apiUrl())
                .apply();
        return (LoginActivity) LaunchApp.launchLauncher();
    }

    /** As {@link #launchLoginScreen}, once the user has closed the error of the page's licence request. */
    static LoginActivity openLoginScreen() throws Exception {
        LoginActivity login = launchLoginScreen();
        dismissAfter(LoginHarness::dialogShowing);
        return login;
    }

    /**
     * What the end of the process clears between tests: the app's one Volley queue (its requests
     * still in flight would answer into the next test's session) and the requests parked for resending.
     */
    static void endProcess() throws Exception {
        Field queue = AuthTokenManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        Field pending = AuthTokenManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
    }

    /** The first subscriber of the stand-in's seed data that has the given field (e.g. "mfa_vendor"). */
    static JsonObject seededSubscriber(String field) throws Exception {
        Path file = Paths.get(System.getProperty("api.data", "stubs/api-server/data.json"));
        try (Reader in = Files.exists(file) ? Files.newBufferedReader(file)
                : new InputStreamReader(LoginHarness.class.getResourceAsStream("/data.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("subscribers")) {
                if (e.getAsJsonObject().has(field)) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("the stand-in's data has no subscriber with " + field);
    }

    static String apiUrl() {
        return "https://localhost:" + api.getPort() + "/ns-api/";
    }

    /** What the licence reply (UserSession.saveServerConfig) puts into the session that was just made. */
    static void sessionBehindLicence() {
        UserSession s = UserSession.instance;
        s.clientId = CLIENT_ID;
        s.clientSecret = CLIENT_SECRET;
        s.apiHostname = "localhost:" + api.getPort();
        s.apiUrl = apiUrl();
        s.srvRecord = "localhost";
        s.srvHost = "localhost";
        s.transport = TransportType.Tcp;
        ApiManager.apiBaseUrl = "https://localhost:" + api.getPort();
    }

    /**
     * The session's licence request fails and the app shows its login error; the user closes it
     * and the test calls the session's next step (a private method of UserSession).
     */
    static void continueSession(String step, Object... args) throws Exception {
        dismissAfter(LoginHarness::dialogShowing);
        sessionBehindLicence();
        call(UserSession.instance, UserSession.class, step, args);
    }

    /** As {@link #continueSession}, for a session started from tokens the app stored (SSO, MFA). */
    static void continueWithSavedTokens(LoginActivity login) throws Exception {
        dismissAfter(LoginHarness::dialogShowing);
        sessionBehindLicence();
        call(UserSession.instance, UserSession.class, "checkSavedTokens", login, true,
                securePrefs().getString("accesstoken", null), securePrefs().getString("refreshtoken", null), null);
    }

    static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        LaunchApp.idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        LaunchApp.idle();
    }

    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Texts of the latest dialog while it shows, else "". */
    static String dialogText() {
        if (!dialogShowing()) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits for the condition, then closes the latest dialog as the user would. */
    static void dismissAfter(java.util.function.BooleanSupplier condition) throws Exception {
        if (!LaunchApp.waitUntil(condition, 15000)) {
            throw new AssertionError("the app showed no dialog");
        }
        ShadowDialog.getLatestDialog().dismiss();
        LaunchApp.idle();
    }

    /** Waits until the login screen hands over and returns the screen that comes next. */
    static Activity nextScreen(Activity from) throws Exception {
        if (!LaunchApp.waitUntil(from::isFinishing, 20000)) {
            throw new AssertionError(from.getClass().getSimpleName() + " did not hand over; dialog: " + dialogText());
        }
        return LaunchApp.follow(from);
    }

    static SharedPreferences securePrefs() {
        return SecurePrefs.createEncryptedPrefs(RuntimeEnvironment.getApplication());
    }

    static boolean loggedIn() {
        Context app = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("logged_in", false)
                && app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getBoolean("loggedin", false);
    }

    static List<String> screenTexts(Activity activity) {
        return Screenshots.visibleTexts(activity);
    }
}
