/*
 * Runs the API calls against a local stub server. setUp points the static base URL at the stub and
 * writes the preferences a login would leave. It then gets a real refresh token from the stub's
 * token endpoint with a password grant and stores it in encrypted preferences, so a refused call
 * has something to renew with. One test plants an unusable access token and checks that a read
 * still succeeds and the renewed token reaches the static field and storage. The other aims the
 * session at a port with no listener and waits for the picture to be kept.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import app.auth.SecurePrefs;
import app.auth.StatusHolder;
import app.call.AttachmentStore;
import app.calls.UserSession;
import app.json.JsonArray;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;
import com.yokonetworks.yokomobile.SignedIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubs.api.ApiStubServer;
import stubs.keystore.AndroidKeyStoreProvider;

/** The ns-api calls: a refused token is renewed with the refresh token, then the call is retried once; an MMS that fails is kept for a retry. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own port and stub
     * state.
     */
    private ApiStubServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Port 0 lets the stub pick any free port, and getPort reports the port it picked for the
        // base URL.
        server = ApiStubServer.start(0);
        base = "https://localhost:" + server.getPort();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(LinphoneService.class).create();
        // What the licence reply and finishLogin would have stored (test code only).
        ApiManager.apiBaseUrl = base;
        context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.user_preferences_client_id), "mobile-demo")
                .putString(context.getString(R.string.user_preferences_client_secret), "demo-secret-4f9a")
                .putString(context.getString(R.string.user_preferences_username), "1002@demo.example")
                .putString(context.getString(R.string.user_preferences_api_hostname), base + "/ns-api/")
                .commit();
        // The reply is the token JSON, and only its refresh_token is kept for the refresh path.
        String reply = ApiManager.postRequest(base + "/ns-api/oauth2/token/", "grant_type=password&client_id=mobile-demo"
                + "&client_secret=demo-secret-4f9a&username=1002@demo.example&password=bob-1002",
                new StatusHolder(-1), 5000, 5000, false, "test");
        SecurePrefs.createEncryptedPrefs(context).edit()
                .putString("refreshtoken", new JSONObject(reply).getString("refresh_token")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusedTokenIsRefreshedAndTheCallRetried() {
        // The stub never issued this token, so the first domain read is refused and has to go
        // through the refresh-and-retry path.
        ApiManager.accessToken = "expired";

        JsonArray domains = ApiManager.callApi("domain", "read", "domain=demo.example", "test");

        // One domain returned means the retried call produced the result, not the refused one.
        assertEquals(1, domains.length());
        assertNotEquals("expired", ApiManager.accessToken);
        // The renewed token must also be stored under accesstoken, not only held in the static
        // field.
        assertEquals(ApiManager.accessToken, SecurePrefs.createEncryptedPrefs(RuntimeEnvironment.getApplication())
                .getString("accesstoken", null));
    }

    @Test
    public void anMmsThatCannotReachTheServerIsKeptForRetry() throws Exception {
        SignedIn.as1001();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that was free a moment ago
        // and now has no listener, so the upload's connection fails instead of getting an HTTP
        // reply.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UserSession.instance.apiUrl = "https://localhost:" + closedPort + "/ns-api/"; // no answer, so no network response
        Uri picture = Uri.parse("content://media/external/images/7");

        ApiManager.uploadMms("", "1002", "aGk=", "s-7", RuntimeEnvironment.getApplication(), "chat-media", "jpg", picture, "test");

        // The upload finishes off the test thread, so the store is polled for up to ten seconds.
        assertTrue(LaunchApp.waitUntil(() -> AttachmentStore.getInstance().hasAttachmentWithUri(picture), 10000));
    }
}
