/*
 * Puts the Robolectric app into the state a password sign-in leaves and talks to the local HTTPS
 * API host with plain form POSTs. as1001 writes the sign-in flags into two preference files and
 * the SIP account into SecurePrefs, and fills the static fields of UserSession and ApiManager. It
 * then fetches a live token pair through grant and post. token and rest use the same post path,
 * and every URL is built from the port of LaunchApp.startHost(), so all these values hold only for
 * the host it returns.
 */
package com.yokonetworks.yokomobile;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.api.ApiManager;
import app.auth.SecurePrefs;
import app.calls.UserSession;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test side of a signed-in user. The licence check stays in force: tests start behind it by writing
 * what a password login of 1001@demo.example leaves, then launch the app. Also sends requests to
 * the REST stand-in as another client of it would.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * Writes the login's state: flags, SIP account, the session values of the licence reply, the
     * tokens of a password grant at the stand-in and the UI config (name, value, ...), whose JSON
     * it returns.
     */
    public static String as1001(String... uiConfig) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written to the default preferences and again, under both spellings, to the
        // user preferences file. commit() is synchronous, so the values are stored before the app
        // is launched and reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("logged_in", true).commit();
        app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean("loggedin", true).putBoolean("logged_in", true).commit();
        SecurePrefs.createEncryptedPrefs(app).edit().putString("linphone_username", "1001")
                .putString("linphone_domain", "demo.example").putString("linphone_password", "k7Qm2Lx9Pa").commit();
        UserSession s = UserSession.instance;
        s.clientId = "mobile-demo";
        s.clientSecret = "demo-secret-4f9a";
        s.apiHostname = "localhost:" + LaunchApp.startHost().getPort();
        s.apiUrl = apiUrl();
        s.username = "1001@demo.example";
        s.domain = "demo.example";
        // userName is written by reflection and is kept apart from the username field above: it
        // gets only the extension, not the full login.
        Field userName = UserSession.class.getDeclaredField("userName");
        userName.setAccessible(true);
        userName.set(s, "1001");
        ApiManager.apiBaseUrl = "https://localhost:" + LaunchApp.startHost().getPort();
        // The "@" is pre-encoded as "%40" because grant pastes the user into the form body
        // unchanged. The pair is issued by the host itself, so later bearer calls from the app are
        // accepted.
        JSONObject token = grant("1001%40demo.example", "alice-1001");
        ApiManager.accessToken = token.getString("access_token");
        ApiManager.refreshToken = token.getString("refresh_token");
        StringBuilder json = new StringBuilder("[");
        // uiConfig is read as name/value pairs. For example, ("a","1","b","2") gives
        // [{"config_name":"a","config_value":"1"},{"config_name":"b","config_value":"2"}], no
        // arguments give "[]", and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < uiConfig.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"config_name\":\"").append(uiConfig[i])
                    .append("\",\"config_value\":\"").append(uiConfig[i + 1]).append("\"}");
        }
        SecurePrefs.saveUiConfigs(json.append("]").toString(), app);
        // The "]" was already appended on the save line, so the returned JSON is the same text
        // that was saved.
        return json.toString();
    }

    /** The access token of a password grant at the stand-in (user URL-encoded). */
    public static String token(String user, String password) throws Exception {
        return grant(user, password).getString("access_token");
    }

    private static JSONObject grant(String user, String password) throws Exception {
        // The form is built by concatenation with no encoding, so callers must pass the user and
        // password already URL-encoded. An HTTP error status makes getInputStream throw inside
        // post, so a rejected grant throws rather than returning JSON.
        return new JSONObject(post(apiUrl() + "oauth2/token/", null, "grant_type=password&username=" + user
                + "&password=" + password + "&client_id=mobile-demo&client_secret=demo-secret-4f9a"));
    }

    /** A REST read at the stand-in as the token's user; "" when it fails. */
    public static String rest(String bearer, String query) {
        try {
            // Only "/" is percent-encoded, as "%2F"; every other character is sent as given. For
            // example, "object=a/b" becomes "object=a%2Fb". Any exception, including an error
            // status, is turned into "".
            return post(apiUrl() + "?" + query.replace("/", URLEncoder.encode("/", "UTF-8")), bearer, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Always a form-encoded POST; a null bearer leaves out the Authorization header. Writing the
     * body before reading sends the request, and getInputStream throws on an error status.
     */
    public static String post(String url, String bearer, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The trailing "/" lets grant append "oauth2/token/" below "/ns-api/".
     */
    private static String apiUrl() throws Exception {
        return "https://localhost:" + LaunchApp.startHost().getPort() + "/ns-api/";
    }
}
