package app.user;

import static app.user.LoginHarness.click;
import static app.user.LoginHarness.continueSession;
import static app.user.LoginHarness.continueWithSavedTokens;
import static app.user.LoginHarness.dialogText;
import static app.user.LoginHarness.nextScreen;
import static app.user.LoginHarness.openLoginScreen;
import static app.user.LoginHarness.securePrefs;
import static app.user.LoginHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.microsoft.identity.client.IAuthenticationResult;
import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.calls.UserSession;
import app.tabs.MainTabFragment;
import app.callhistory.MfaFragment;
import app.core.CoreManager;
import app.voicemail.SsoChooseAccountFragment;

/** One test per login job, each from the launcher through the app's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginJobsTest {

    /** Spinners report a selection as a device does (on layout, only when it changed), not on every setSelection. */
    @BeforeClass
    public static void deviceSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void closeScreens() throws Exception {
        LaunchApp.closeAll();
        LoginHarness.endProcess();
    }

    /** The launcher opens the login page, starts the service; consent, then the licence error. */
    @Test
    public void startShowsLoginPageConsentAndLicenceError() throws Exception {
        LaunchApp.startHost();
        CoreManager.destroy();
        Activity front = LaunchApp.launchLauncher();
        assertTrue(front instanceof LoginActivity);
        assertTrue(CoreManager.getCore() != null);
        assertTrue(dialogText(), dialogText().contains("Device registration"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LaunchApp.waitUntil(() -> dialogText().contains("The licence server did not answer."), 15000));
        assertTrue(dialogText().contains("Retry"));
    }

    /** Password login reaches the main tabs with the SIP account on the core. */
    @Test
    public void passwordLoginOpensMainTabs() throws Exception {
        LoginActivity login = openLoginScreen();
        type(login, R.id.UserNameEditText, "1001@demo.example");
        type(login, R.id.PasswordEditText, "alice-1001");
        click(login, R.id.login_button);
        continueSession("fetchTokensWithPassword", login, false);
        Activity main = nextScreen(login);
        assertTrue(main instanceof LinphoneActivity);
        assertTrue(LoginHarness.loggedIn());
        assertEquals("1001m", CoreManager.getCore().getDefaultProxyConfig().getIdentityAddress().getUsername());
    }

    /** A token request that the server never answers ends in the login error, not a hang. */
    @Test
    public void passwordLoginWithoutAnAnswerShowsTheLoginError() throws Exception {
        LoginActivity login = openLoginScreen();
        type(login, R.id.UserNameEditText, "1001@demo.example");
        type(login, R.id.PasswordEditText, "alice-1001");
        click(login, R.id.login_button);
        LoginHarness.dismissAfter(LoginHarness::dialogShowing);
        LoginHarness.sessionBehindLicence();
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            UserSession.instance.apiUrl = "https://localhost:" + closed.getLocalPort() + "/ns-api/";
        }
        LoginHarness.call(UserSession.instance, UserSession.class, "fetchTokensWithPassword", login, false);
        assertTrue(LaunchApp.waitUntil(() -> dialogText().contains(login.getString(R.string.login_error)), 15000));
    }

    /** The login schedules the token refresh at the uiconfig's interval. */
    @Test
    public void passwordLoginSchedulesTheTokenRefresh() throws Exception {
        passwordLogin(openLoginScreen(), "1001@demo.example", "alice-1001");
        WorkManagerImpl work = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> scheduled = work.getWorkInfosForUniqueWork("TokenRefreshWorker").get();
        assertEquals(1, scheduled.size());
        assertEquals(3000000L, (long) java.util.concurrent.CompletableFuture.supplyAsync(() -> work.getWorkDatabase().workSpecDao()
                .getWorkSpec(scheduled.get(0).getId().toString()).intervalDuration).get());
    }

    /** Forgot login and forgot password send their emails through the stand-in. */
    @Test
    public void recoveryPagesSendTheirEmails() throws Exception {
        LoginActivity login = openLoginScreen();
        click(login, R.id.forgot_login_text);
        type(login, R.id.forgot_login_email, "alice@demo.example");
        click(login, R.id.forgot_login_send);
        recoverBehindLicence(login, false);
        assertTrue(LaunchApp.waitUntil(() -> LoginHarness.api.getEmails().size() == 1 && dialogText().contains("Request sent"), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        click(login, R.id.forgot_password_text);
        type(login, R.id.forgot_password_username, "1002@demo.example");
        click(login, R.id.forgot_password_send);
        recoverBehindLicence(login, true);
        assertTrue(LaunchApp.waitUntil(() -> LoginHarness.api.getEmails().size() == 2, 10000));
        assertTrue(LoginHarness.api.getEmails().get(0).toString().contains("alice@demo.example"));
        assertTrue(LoginHarness.api.getEmails().get(1).toString().contains("password_reset_email.php"));
    }

    /** The recovery's licence request fails ("enter a valid host"); behind it the version check runs. */
    private static void recoverBehindLicence(LoginActivity login, boolean password) throws Exception {
        assertTrue(LaunchApp.waitUntil(() -> !LoginHarness.dialogShowing(), 15000));
        ApiManager.apiBaseUrl = "https://localhost:" + LoginHarness.api.getPort();
        LoginHarness.call(null, LoginManager.class, "checkApiVersion", login, password);
    }

    /** A token reply asking for MFA opens the MFA page; the right code completes the login. */
    @Test
    public void mfaCodeCompletesLogin() throws Exception {
        JsonObject user = LoginHarness.seededSubscriber("mfa_vendor");
        LoginActivity login = openLoginScreen();
        type(login, R.id.UserNameEditText, user.get("login").getAsString());
        type(login, R.id.PasswordEditText, user.get("password").getAsString());
        click(login, R.id.login_button);
        continueSession("fetchTokensWithPassword", login, false);
        assertTrue(LaunchApp.waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MfaFragment, 10000));
        type(login, R.id.mfa_code, user.get("mfa_passcode").getAsString());
        click(login, R.id.mfa_verify);
        continueWithSavedTokens(login);
        assertTrue(nextScreen(login) instanceof LinphoneActivity);
        assertEquals(user.get("user").getAsString(), UserSession.getUserName());
    }

    /** Google sign-in naming two subscribers opens the chooser; the one picked logs in. */
    @Test
    public void googleSignInChooserLogsInPickedSubscriber() throws Exception {
        LoginActivity login = openLoginScreen();
        click(login, R.id.googleSSOButton);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // What Google's sign-in returns for the account frontdesk@demo.example (an ID token naming it).
        String idToken = jwt("{\"email\":\"frontdesk@demo.example\"}");
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken, "frontdesk@demo.example", "Front Desk",
                "Front", "Desk", null, 4102444800L, "frontdesk", new HashSet<>());
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", account));
        assertTrue(LaunchApp.waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SsoChooseAccountFragment, 10000));
        List<String> texts = LoginHarness.screenTexts(login);
        assertTrue(texts.toString(), texts.contains("Bob Brown") && texts.contains("Carol Clark"));
        RecyclerView list = login.findViewById(R.id.sso_accounts_rv);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.account_select).performClick();
        click(login, R.id.sso_continue);
        continueWithSavedTokens(login);
        assertTrue(nextScreen(login) instanceof LinphoneActivity);
        assertEquals("1003", UserSession.getUserName());
    }

    /** Microsoft sign-in for an address with one subscriber logs straight in. */
    @Test
    public void microsoftSignInLogsIn() throws Exception {
        LoginActivity login = openLoginScreen();
        click(login, R.id.microsoftSSOButton);
        // What Microsoft's sign-in returns: an access token for alice@demo.example.
        String token = jwt("{\"upn\":\"alice@demo.example\"}");
        IAuthenticationResult result = (IAuthenticationResult) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAuthenticationResult.class}, (p, m, a) -> m.getName().equals("getAccessToken") ? token : null);
        new SignInCallback(new SingleAccountCreatedListener(login.welcomeFragment, false)).onSuccess(result);
        continueWithSavedTokens(login);
        assertTrue(nextScreen(login) instanceof LinphoneActivity);
        assertEquals("1001", UserSession.getUserName());
    }

    /** With the microphone allowed the core's echo canceller is calibrated, then the main screen opens. */
    @Test
    public void echoCalibrationRunsBeforeMainScreen() throws Exception {
        LoginActivity login = openLoginScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoreManager.getCore().setEchoCancellerCalibrationRequired(true);
        final EcCalibratorStatus[] result = new EcCalibratorStatus[1];
        CoreManager.getCore().addListener(new CoreListenerStub() {
            @Override
            public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
                result[0] = status;
            }
        });
        type(login, R.id.UserNameEditText, "1001@demo.example");
        type(login, R.id.PasswordEditText, "alice-1001");
        click(login, R.id.login_button);
        continueSession("fetchTokensWithPassword", login, false);
        assertTrue(nextScreen(login) instanceof LinphoneActivity);
        assertEquals(EcCalibratorStatus.DoneNoEcho, result[0]);
    }

    /** A token the server refuses, with no way to renew it, sends the user back to login, session cleared. */
    @Test
    public void refusedTokenLogsOut() throws Exception {
        LoginActivity login = openLoginScreen();
        type(login, R.id.UserNameEditText, "1001@demo.example");
        type(login, R.id.PasswordEditText, "alice-1001");
        click(login, R.id.login_button);
        continueSession("fetchTokensWithPassword", login, false);
        Activity main = nextScreen(login);
        // The server forgot the tokens and the password was changed elsewhere.
        ApiManager.accessToken = "revoked";
        securePrefs().edit().putString("refreshtoken", "revoked")
                .putString(main.getString(R.string.user_preferences_password), "old-password").commit();
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "subscriber");
        params.put("action", "read");
        AuthTokenManager.sendRequest(main, UserSession.getApiUrl(), params, (r, c, t) -> { }, (e, c, t) -> { }, (r, c, t) -> { });
        assertTrue(LaunchApp.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        assertTrue(LaunchApp.follow(main) instanceof LoginActivity);
        assertFalse(LoginHarness.loggedIn());
        assertNull(securePrefs().getString("accesstoken", null));
    }

    /** More, Log out, then user 1002 logs in: a new main screen with only 1002's tabs and data. */
    @Test
    public void logoutThenAnotherUserGetsOnlyTheirTabsAndData() throws Exception {
        LoginActivity login = openLoginScreen();
        LinphoneActivity first = (LinphoneActivity) passwordLogin(login, "1001@demo.example", "alice-1001");
        first.openMoreMenu();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.more_logout));
        assertTrue(first.isFinishing());

        LinphoneActivity second = (LinphoneActivity) passwordLogin((LoginActivity) LaunchApp.follow(first),
                "1002@demo.example", "bob-1002");
        assertNotSame(first, second);
        assertEquals(5, MainTabFragment.tabLayout.getTabCount()); // contacts, voicemail, chat, history, More
        MainTabFragment.tabLayout.getTabAt(3).select();
        assertTrue(LaunchApp.waitUntil(() -> texts(second).contains("Alice Adams|1001|3 hr. ago"), 15000));
        assertTrue(texts(second).contains("Frank Fisher"));
        assertFalse(texts(second).contains("Dan Diaz")); // 1001's contact
        assertFalse(texts(second).contains("Pat Queue")); // 1001's call
    }

    private static Activity passwordLogin(LoginActivity login, String user, String password) throws Exception {
        type(login, R.id.UserNameEditText, user);
        type(login, R.id.PasswordEditText, password);
        click(login, R.id.login_button);
        continueSession("fetchTokensWithPassword", login, false);
        return nextScreen(login);
    }

    private static String texts(Activity activity) {
        return String.join("|", LoginHarness.screenTexts(activity));
    }

    private static String jwt(String claims) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }
}
