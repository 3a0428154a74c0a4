/*
 * Shared setup and helpers for tests that drive the app while logged in as 1001. launchLoggedIn
 * clears static singletons, writes the login state and tokens, starts the launcher and then
 * applies the UI config to the live session. The other helpers work against that state: api sends
 * authorised requests to the stub server so tests can compare screens with server data, await
 * polls the app until a condition holds, and texts gathers the visible text of a view tree. Call
 * launchLoggedIn first, since api reads the session's apiUrl and the access token it sets up.
 */
package app.contactcenter;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ApiManager;
import app.auth.SecurePrefs;
import app.calls.Greeting;
import app.calls.UserSession;
import app.core.CoreManager;
import app.ui.AnsweringRuleFragment;
import app.ui.GreetingsFragment;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.SignedIn;

import org.linphone.LinphoneActivity;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.api.ApiStubServer;

/**
 * Test side of the contact-center and settings jobs. The licence check stays in force: the tests
 * start behind it by writing what a password login of 1001@demo.example leaves (flags, SIP account,
 * the session values of the licence reply, the tokens of a password grant at the REST stand-in,
 * the UI config), then launch the app and drive its own screens.
 */
public final class CenterHarness {
    /**
     * Replaced on every launchLoggedIn with the server the host has just started.
     */
    public static ApiStubServer api;

    private CenterHarness() {
    }

    /** Logged in as 1001 with the given UI config (name, value, ...); returns the main screen. */
    public static LinphoneActivity launchLoggedIn(String... uiConfig) throws Exception {
        api = LaunchApp.startHost();
        Application app = RuntimeEnvironment.getApplication();
        // Clears static state a previous test may have left (core, session, fragment singletons,
        // cached greetings), so the new activity starts with none of it.
        CoreManager.destroy();
        UserSession.instance = new UserSession();
        resetStatic(ContactCenterFragment.class, "instance");
        resetStatic(AnsweringRuleFragment.class, "sInstance");
        GreetingsFragment.instance = null;
        Greeting.greetings.clear();
        // Writes the login state for the given name/value pairs and returns the UI-config JSON,
        // which is applied again once the app is running.
        String json = SignedIn.as1001(uiConfig);
        app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.user_preferences_client_id), "mobile-demo")
                .putString(app.getString(R.string.user_preferences_client_secret), "demo-secret-4f9a").commit();
        // With the agent scope, call-center features depend only on the UI-config flags, as
        // UserSessionTest shows.
        UserSession.instance.userScope = "Call Center Agent";
        // The launched app finds these tokens in the encrypted prefs, and api() sends the same
        // access token, so screens and test requests act as one user.
        SecurePrefs.createEncryptedPrefs(app).edit().putString("accesstoken", ApiManager.accessToken)
                .putString("refreshtoken", ApiManager.refreshToken).commit();
        LinphoneActivity main = (LinphoneActivity) LaunchApp.launchLauncher();
        // What the login's UI-config step sets in the session (iframe page, gravatar, portal statuses).
        Method apply = UserSession.class.getDeclaredMethod("applyUiConfig", String.class, boolean.class, Context.class);
        apply.setAccessible(true);
        // Runs on the session the launched activity uses, with the same JSON the login state
        // holds.
        apply.invoke(UserSession.instance, json, false, app);
        // Drains queued main-thread work so the screens reflect the config before the caller looks
        // at them.
        LaunchApp.idle();
        return main;
    }

    /**
     * Clears a private static field by reflection; passing null as the target works only because
     * the field is static.
     */
    private static void resetStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** An ns-api request of the signed-in user at the stand-in (query string); returns the reply text. */
    public static String api(String query) throws Exception {
        // The query is appended after format=json as given, so callers encode it themselves
        // (spaces as %20); the request is a POST with no body.
        HttpsURLConnection c = (HttpsURLConnection) new URL(UserSession.instance.apiUrl + "?format=json&" + query).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + ApiManager.accessToken);
        // Reading the stream sends the request; an error status makes getInputStream throw instead
        // of returning the reply.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Lets the app work (main thread, network replies) until the condition holds, or fails. */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        // Allows up to 15 seconds, and the failure message names what was awaited.
        if (!LaunchApp.waitUntil(condition, 15000)) {
            throw new AssertionError("timed out waiting for: " + what);
        }
    }

    /** The texts of the shown text views under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * A view that is GONE or INVISIBLE is skipped together with its whole subtree, so only shown
     * text is collected, parent before children. Buttons are TextViews, so their labels count too.
     */
    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
