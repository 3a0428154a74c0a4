/*
 * Uses the same local stub server and stored client settings, but drives
 * AuthTokenManager.sendRequest, which answers through callbacks. signIn gets a refresh token by
 * password grant. The test then sets an unusable access token, sends a subscriber read, and waits
 * for the success callback. That callback must carry the subscriber's data, and the access token
 * must change both in memory and in the encrypted prefs.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.api.ApiManager;

import com.yokonetworks.yokomobile.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiStubServer;
import stubs.keystore.AndroidKeyStoreProvider;

/** Recovery rules of the authenticated request path, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTokenManagerTest {

    private ApiStubServer server;
    private Context context;
    private String base;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = ApiStubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Port 0 in start above lets the server pick a free port, read back here for every request
        // URL.
        base = "https://localhost:" + server.getPort();
        // What the licence reply and finishLogin would have stored (test code only).
        ApiManager.apiBaseUrl = base;
        context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.user_preferences_client_id), "mobile-demo")
                .putString(context.getString(R.string.user_preferences_client_secret), "demo-secret-4f9a")
                .putString(context.getString(R.string.user_preferences_username), "1001@demo.example")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in with the password grant through ApiManager and stores the refresh token. */
    private JSONObject signIn() throws Exception {
        String reply = ApiManager.postRequest(base + "/ns-api/oauth2/token/", "grant_type=password&client_id=mobile-demo"
                + "&client_secret=demo-secret-4f9a&username=1001@demo.example&password=alice-1001",
                new StatusHolder(-1), 5000, 5000, false, "test");
        // The whole reply is returned so the test can compare the first access token with the
        // renewed one.
        JSONObject tokens = new JSONObject(reply);
        // Only the refresh token is saved; that is the one the request path needs for renewal.
        SecurePrefs.createEncryptedPrefs(context).edit().putString("refreshtoken", tokens.getString("refresh_token")).commit();
        return tokens;
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), running the main looper each round so
     * callbacks posted to it are delivered. On timeout it returns quietly and leaves the null for
     * the caller's assertion.
     */
    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 300 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void unauthorisedRequestRefreshesTheTokenAndIsResent() throws Exception {
        JSONObject tokens = signIn();
        ApiManager.accessToken = "expired";
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "subscriber");
        params.put("action", "read");
        params.put("login", "1001@demo.example");
        params.put("format", "json");
        AtomicReference<String> success = new AtomicReference<>();

        // Only the first callback records anything and the other two are ignored, so an error or
        // other outcome shows up as a null after waitFor.
        AuthTokenManager.sendRequest(context, base + "/ns-api/", params,
                (response, code, tag) -> success.set(response), (error, code, tag) -> { }, (response, code, tag) -> { });
        waitFor(success);

        assertNotNull("resent after the refresh", success.get());
        // The reply must contain the subscriber's data the server returns, which shows the resent
        // request completed.
        assertTrue(success.get().contains("Alice"));
        // Compared with the sign-in access token rather than "expired", so passing needs a token
        // from a new refresh, not the earlier one restored.
        assertNotEquals(tokens.getString("access_token"), ApiManager.accessToken);
        SharedPreferences secure = SecurePrefs.createEncryptedPrefs(context);
        assertEquals(ApiManager.accessToken, secure.getString("accesstoken", null));
    }
}
