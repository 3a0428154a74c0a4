/*
 * Runs the login assistant screen, swapping one fragment at a time into a single container for
 * sign-in, login and password recovery, subscriber choice, MFA and echo canceller calibration. A
 * password login reads stored values in onLoginClicked, checks them in attemptLogin and builds a
 * UserSession; finishLogin then saves the session data, clears SIP accounts and calls
 * configureLinphoneAccount, which adds a default proxy config and hands over to
 * proceedAfterCoreCheck. That step either runs calibration, after a record-audio permission
 * request if needed, or opens LinphoneActivity and finishes. The recovery send buttons show a
 * progress dialog and call LoginManager.logIn, and sendRecoveryRequest routes the outcome to
 * handlers that post an email request on a background executor. onResume and onPause attach and
 * detach the static instance, the core listener and the network callback, and currentPage decides
 * what back navigation does.
 */
package com.lanralin.snapmobileandroid.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.snackbar.Snackbar;
import com.yokonetworks.yokomobile.R;

import app.voicemail.SsoChooseAccountFragment;
import app.voicemail.SubscriberFragment;

import app.callhistory.MfaFragment;

import app.user.AssistantPage;
import app.user.EchoCancellerCalibrationFragment;
import app.user.ForgotLoginFragment;
import app.user.ForgotPasswordFragment;
import app.user.LoginFragment;
import app.user.LoginManager;

import app.calls.UserSession;

import app.auth.AuthTokenManager;
import app.auth.ConfigLoader;
import app.auth.SecurePrefs;

import app.api.ApiManager;

import app.network.NetworkStateCallback;

import app.util.AppLog;

import app.json.JsonResponse;

import app.core.CoreManager;

import app.manager.CallManager;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.AccountCreator;
import org.linphone.core.AccountCreatorListener;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.fragments.StatusFragment;

import app.base.BaseActivity;

/**
 * Login assistant activity hosting the login, recovery and echo canceller calibration fragments.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, AccountCreatorListener {
    /**
     * Set true in onCreate and false when openLinphoneActivity finishes the screen; unlike
     * isActive, it is not tied to the resume/pause cycle.
     */
    public boolean active = false;
    /**
     * Assigned in onResume and cleared in onPause, so getInstance returns null while the activity
     * is paused or gone.
     */
    private static LoginActivity instance;
    /**
     * The LoginFragment created in onCreate; recovery pages and back navigation return to this
     * same object, and callbacks null-check it before use.
     */
    public LoginFragment welcomeFragment;
    /**
     * Set when the forgot-login page opens; handleForgotLogin's background task reads its fields,
     * so that page must have been shown first.
     */
    private ForgotLoginFragment forgotLoginFragment;
    /**
     * Set when the forgot-password page opens; handleForgotPassword's background task reads its
     * client id and username.
     */
    private ForgotPasswordFragment forgotPasswordFragment;
    private SharedPreferences preferences;
    private CallManager callManager;
    private AccountCreator accountCreator;
    private boolean echoCancellerEnabled;
    /**
     * Both page fields start as LOGIN in onCreate; onBackPressed compares them to choose between
     * leaving the app and returning to the login page.
     */
    private AssistantPage currentPage;
    private AssistantPage defaultPage;
    private ImageView backButton;
    private LinearLayout topBar;
    /**
     * While true, the core listener's first Ok registration state clears it and continues through
     * proceedAfterCoreCheck.
     */
    private boolean registrationPending;
    /**
     * Built in onCreate, added to the core in onResume and removed in onPause, so it only receives
     * events while the activity is in the foreground.
     */
    private CoreListenerStub coreListener;
    private StatusFragment statusFragment;
    /**
     * Created in onResume when null, then unregistered and set to null in onPause; hasNetwork
     * depends on it being present.
     */
    private NetworkStateCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * Shown, non-cancelable, by both recovery send handlers and dismissed only by
     * handleForgotLogin or handleForgotPassword.
     */
    private ProgressDialog progressDialog;
    private AlertDialog errorDialog;
    /**
     * Kept by showAndRememberFragment so that showWelcomeOrSaved(true) can show the same account
     * chooser again.
     */
    private SsoChooseAccountFragment savedFragment;
    /**
     * Holds the latest recovery confirmation so showPasswordUpdateUnavailable can dismiss it
     * before showing its own dialog.
     */
    private AlertDialog messageDialog;
    /**
     * username, password and serverName are filled by onLoginClicked and checked, in that order,
     * by attemptLogin.
     */
    private String username;
    private String password;
    private String serverName;
    /**
     * Set when onIsAccountExist reports any status other than AccountExistWithAlias; nothing in
     * this class sets it back, so every later back press is ignored.
     */
    private boolean blockBack = false;
    /**
     * failedTokenRefresh and forbiddenLogin come from launch intent extras in onCreate and are
     * only read through their getters.
     */
    private boolean failedTokenRefresh = false;
    private boolean forbiddenLogin = false;

    /**
     * Dismisses a still-visible recovery message first so two dialogs are not stacked; the OK
     * listener is empty because the dialog closes itself when a button is tapped.
     */
    private void showPasswordUpdateUnavailable() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.password_update_api_unavailable_title));
        alertDialogBuilder.setMessage(getResources().getString(R.string.password_update_api_unavailable_message));
        alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.show();
    }


    /**
     * Request code 201 links this request to the branch in onRequestPermissionsResult that either
     * restarts calibration or opens the main activity.
     */
    private void requestRecordAudioPermission() {
       checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, 201);

    }

    /**
     * Asks only when the permission is missing; if it is already granted, nothing is requested and
     * no result callback follows.
     */
    private void checkAndRequestPermission(String permission, int result) {
        int permissionGranted = getPackageManager().checkPermission(permission, getPackageName());
        AppLog.info("[Permission] " + permission + " is " + (permissionGranted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            AppLog.info("[Permission] Asking for " + permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, result);
        }
    }

    /**
     * Shown by finishLogin for a legacy API version. Closing it in any way calls
     * finishLogin(false), which skips this check on the second pass and completes the login.
     */
    private void showApiTooLowDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.api_too_low);

        alertDialogBuilder.setMessage(R.string.api_too_low_incoming_push);
        alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishLogin(false);
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Dismisses the progress dialog first. On success it shows either the unavailable notice or a
     * confirmation whose OK returns to the login page, and in both cases it still submits the
     * email request; on failure it only shows the invalid-host snackbar.
     */
    private void handleForgotLogin(boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (success) {
            if (!LoginManager.apiSupportsPsu()) {
                showPasswordUpdateUnavailable();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.request_sent);
                alertDialogBuilder.setMessage(getString(R.string.forgot_login_sent));
                alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showFragment(welcomeFragment);
                        currentPage = AssistantPage.LOGIN;
                    }
                });
                messageDialog = alertDialogBuilder.show();
            }

            //Send the Forgot Login info the the server
            LinphoneActivity.executor.submit(new Runnable() {
                @Override
                public void run() {
                    String clientId = forgotLoginFragment.getClientId();
                    String email = forgotLoginFragment.getEmail();
                    String username = forgotLoginFragment.getUsername();
                    String from = getResources().getString(R.string.password_recovery_email);

                    // The two request bodies differ only in the user parameter, which is added
                    // when the username field is not exactly empty; an empty username sends just
                    // the recipient email and client id.
                    String requestBody = "";
                    if ("".equals(username)) {
                        requestBody = "sender=" + from + "&subject=Your%20Login%20Recovery&template=forgotten_username_email.php&recipient=" + email + "&client_id=" + clientId;
                    } else {
                        requestBody = "sender=" + from + "&subject=Your%20Login%20Recovery&template=forgotten_username_email.php&recipient=" + email + "&user=" + username + "&client_id=" + clientId;
                    }
                    // The reply from the email create call is not used here; confirming to the
                    // user happens earlier, through the dialog.
                    ApiManager.requestJson("email", "create", requestBody, AuthTokenManager.getUserAgent(LoginActivity.this));
                }
            });

        } else {
            showSnackbar(getString(R.string.enter_valid_host));
        }
    }

    private void handleForgotPassword(boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (success) {
            if (!LoginManager.apiSupportsPsu()) {
                showPasswordUpdateUnavailable();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.forgot_password);
                alertDialogBuilder.setMessage(getString(R.string.forgot_password_sent));
                alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showFragment(welcomeFragment);
                        currentPage = AssistantPage.LOGIN;
                    }
                });
                messageDialog = alertDialogBuilder.show();
            }

            //Send the Forgot Password info to the server
            LinphoneActivity.executor.submit(new Runnable() {
                @Override
                public void run() {
                    String clientId = forgotPasswordFragment.getClientId();
                    String username = forgotPasswordFragment.getUsername();
                    // Same email create call as forgot-login, using the password reset template
                    // and the username from the forgot-password page; the reply is ignored.
                    ApiManager.requestJson("email", "create", "sender=" + LoginActivity.this.getResources().getString(R.string.password_recovery_email) + "&subject=Your%20Password%20Security&template=password_reset_email.php&username=" + username + "&client_id=" + clientId, AuthTokenManager.getUserAgent(LoginActivity.this));
                }
            });
        } else {
            showSnackbar(getString(R.string.enter_valid_host));
        }
    }

    /**
     * Adds the message after the standard connectivity text and shrinks only the message to 75
     * percent. For example, a prefix "A" and a message "B" give "A\n\nB"; indexOf returns 3, the
     * end is 4, and only "B" is smaller. indexOf finds the first match, so if the message also
     * appears inside the prefix, the smaller size lands there instead.
     */
    private Spanned buildDetailSpan(String message) {
        String fullMessage = getString(R.string.connectivity_error_message) + "\n\n" + message;

        int startIndex = fullMessage.indexOf(message);
        int endIndex = startIndex + message.length();
        SpannableString msgSpan = new SpannableString(fullMessage);
        msgSpan.setSpan(new RelativeSizeSpan((float) 0.75), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return msgSpan;
    }

    /**
     * Clears the call manager's accounts and the session caches, starts LinphoneActivity with
     * isNewProxyConfig set, and finishes this screen. Calibration, permission denial and
     * successful remote provisioning all lead here.
     */
    private void openLinphoneActivity() {
        callManager.clearAccounts();
        UserSession.resetCaches();
        startActivity(new Intent().setClass(this, LinphoneActivity.class).putExtra("isNewProxyConfig", true));
        active=false;
        finish();
    }

    /**
     * Looks views up in the assistant layout, so it must run after setContentView; a resource flag
     * can hide the whole top bar.
     */
    private void initTopBar() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        topBar = (LinearLayout) findViewById(R.id.topbar);
        if (getResources().getBoolean(R.bool.assistant_hide_top_bar)) {
            topBar.setVisibility(View.GONE);
        }
    }

    public static LoginActivity getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null;
    }

    private void returnToMain() {
        openLinphoneActivity();
    }

    /**
     * Checks the record-audio permission again each time. When it is granted, it shows an
     * auto-starting calibration page and shows but disables the back button so calibration cannot
     * be left; otherwise it asks for the permission and waits for onRequestPermissionsResult.
     */
    private void startEchoCancellerCalibration() {
        int permissionGranted = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        AppLog.info("[Permission] Record audio permission is " + (permissionGranted == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
            EchoCancellerCalibrationFragment fragment = new EchoCancellerCalibrationFragment();
            fragment.setAutoStart(true);
            showFragment(fragment);

            currentPage = AssistantPage.ECHO_CANCELLER_CALIBRATION;

            backButton.setVisibility(View.VISIBLE);
            backButton.setEnabled(false);
        } else {
            requestRecordAudioPermission();
        }
    }

    /**
     * Hides the keyboard, then replaces the container's content. No back stack entry is added, so
     * back navigation depends only on currentPage; commit is asynchronous, so the new fragment is
     * attached later.
     */
    public void showFragment(Fragment fragment) {
        hideKeyboard();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Posts the id token to the API's oauth2/token/ path. Because the path is appended with no
     * separator, getApiUrl must end with a slash. isGoogle on the login page chooses "google" or
     * "office" as the auth type.
     */
    public void requestOAuthToken(String token) {
        String token_path = (UserSession.getApiUrl() + "oauth2/token/");

        String auth_type = welcomeFragment.isGoogle ? "google" : "office";

        LoginManager.requestIdTokenLogin(this,
                token_path,
                auth_type,
                LoginFragment.clientId,
                LoginFragment.clientSecret,
                welcomeFragment.accessToken,
                token,
                new AuthTokenManager.SuccessCallback() {
                    @Override
                    public void onSuccess(String response, int requestCode, Object extra) {
                        // A successful reply is parsed and handed to the login page's
                        // single-subscriber handling; parse or handling exceptions are only
                        // printed.
                        try {
                            JsonResponse JSON = new JsonResponse(response);
                            welcomeFragment.handleSingleSubscriber(JSON, LoginActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, int requestCode, Object extra) {
                        // A failure that has no error object or no network response returns
                        // silently; otherwise only a log line is written, and the user sees
                        // nothing from this callback.
                        if (error == null) return;
                        if (error.networkResponse == null) return;

                        if (error.networkResponse.headers != null) {
                            AppLog.error("Volley Error getSsoSubscribersTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                        } else if (error.getMessage() != null) {
                            AppLog.error("Volley error getSsoSubscribersTask", error.getMessage());
                        }
                    }
                },
                new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(NetworkResponse volleyResponse, int requestCode, Object extra) {
                    }
                });
    }

    /**
     * Packs the subscriber flag, the raw response and the provider flag under the keys that
     * SubscriberFragment reads from its arguments.
     */
    public void showSubscriberFragment(boolean single, String response, boolean google) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("subscriber", single);
        bundle.putString("token", response);
        bundle.putBoolean("isGoogle", google);
        Fragment fragment = new SubscriberFragment();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }


    /**
     * Clears the login-in-progress flag and removes the password from the plain preferences, and
     * the hostname and password from the encrypted preferences, so neither store keeps the
     * rejected values. A failure in the encrypted store is only printed.
     */
    public void showLoginError(boolean autoLogin, boolean passwordAuth) {
        LoginFragment.loginInProgress = false;
        String idSharedPrefs = getString(R.string.user_preferences_file_key);
        SharedPreferences settings = getSharedPreferences(idSharedPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getString(R.string.user_preferences_password), null);
        editor.apply();

        try {
            SecurePrefs.createEncryptedPrefs(this)
                    .edit()
                    .putString(getString(R.string.user_preferences_hostname), null)
                    .putString(getString(R.string.user_preferences_password), null)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Default title and message; the config check below may replace both.
        String errorTitle = getString(R.string.login_error);
        String errorMessage = getString(R.string.user_username_password_exception);
        // A subscriber-level MOBILE_ANDROID_ENABLED=false switches to the "access denied" title and the disabled message
        if (!UserSession.getUiConfigBoolean("MOBILE_ANDROID_ENABLED", true, this)) {
            errorMessage = UserSession.getUiConfigValue("MOBILE_ANDROID_DISABLED_ERROR_MESSAGE", null, this);
            if (errorMessage == null)
                errorMessage = getResources().getString(R.string.android_disabled_error_message);

            errorTitle = getResources().getString(R.string.access_denied);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(errorTitle);
        // errorMessage is only shown when passwordAuth is true. Otherwise only the title and the
        // connectivity text tell the user about the failure.
        if (passwordAuth)
            builder.setMessage(buildDetailSpan(errorMessage));
        else
            builder.setMessage(getString(R.string.connectivity_error_message));
        // The positive button sends the app logs with a fixed note; the negative button only
        // cancels the dialog.
        builder.setPositiveButton(R.string.send_logs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppLog.sendLogs(LoginActivity.this, "Logs sent from login process");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        // No dialog is shown while the activity is finishing; errorDialog keeps the last one shown
        // so onDestroy can dismiss it.
        if (!isFinishing()) {
            errorDialog = builder.show();
        }

        // The form replaces the splash image only when autoLogin is false and both views exist
        // in the current layout.
        if (!autoLogin && findViewById(R.id.loginLayout) != null && findViewById(R.id.splash_image) != null) {
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        }

        // The splash is hidden through the login page in every case, including auto-login.
        if (welcomeFragment != null) {
            welcomeFragment.hideSplashScreen();
        }
    }


    /**
     * With done true and a legacy API version, it stops at the too-low dialog, which calls back
     * with false. Any other call saves the session, configures the SIP account and asks the login
     * page to save credentials.
     */
    public void finishLogin(boolean done) {
        LoginFragment.loginInProgress = false;
        AppLog.debug("finishLoginBoolean", done + "");
        if (UserSession.isLegacyApiVersion() && done) {
            showApiTooLowDialog();
            return;
        }

        AppLog.info("AssistantActivity", "User called finishLogin");


        String idSharedPrefs = getString(R.string.user_preferences_file_key);
        SharedPreferences settings = getSharedPreferences(idSharedPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Copies the session's API root, server, domain, username and client pair into the plain
        // preferences; the password is removed there and written only to the encrypted store
        // below.
        editor.putString(getString(R.string.user_preferences_api_hostname), UserSession.instance.getApiRoot());
        editor.putString(getString(R.string.user_preferences_hostname), UserSession.getServerName());
        editor.putString(getString(R.string.user_preferences_domain), UserSession.getDomain());
        editor.putString(getString(R.string.user_preferences_username), UserSession.getUsername());
        editor.remove(getString(R.string.user_preferences_password));
        editor.putString(getString(R.string.user_preferences_client_id), UserSession.getClientId());
        editor.putString(getString(R.string.user_preferences_client_secret), UserSession.getClientSecret());
        long currentTime;
        // Example: a current time of 1,000,000 s gives a stored refresh time of 1,003,600 s.
        currentTime = System.currentTimeMillis() / 1000; // time in s since the epoch
        currentTime += 3600; // refresh one hour from now
        editor.putLong(getString(R.string.user_preferences_refresh_time), currentTime);
        // The logged-in flag is written under two keys in this file and again in the default
        // preferences file, so each store shows the login.
        editor.putBoolean("loggedin", true);
        editor.putBoolean(getString(R.string.user_preferences_chat_enabled), UserSession.isChatEnabled(this));

        editor.putBoolean("logged_in", true);

        editor.apply();

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putBoolean("logged_in", true);
        prefs.apply();

        try {
            // Stores the hostname typed on the login page and the session password; a failure here
            // is printed and does not stop the rest of the login.
            SecurePrefs.createEncryptedPrefs(this)
                    .edit()
                    .putString(getString(R.string.user_preferences_hostname), LoginFragment.hostname)
                    .putString(getString(R.string.user_preferences_password), UserSession.getPassword())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SIP accounts are cleared before the new account is configured. If the core is missing,
        // configureLinphoneAccount returns before proceedAfterCoreCheck, and this screen stays
        // open.
        LoginManager.clearSipAccounts();
        // postfix becomes the identity user, getUserName() the authentication user id, and the dial
        // prefix is always empty.
        configureLinphoneAccount(
                UserSession.instance.postfix,
                UserSession.getUserName(),
                UserSession.instance.authKey,
                UserSession.instance.subscriberName,
                "",
                UserSession.instance.aorHost,
                UserSession.instance.transport);

        // Runs after configureLinphoneAccount, which may already have called finish; finish does
        // not stop this method, so credential saving still happens.
        if (welcomeFragment != null) {

            try {
                welcomeFragment.saveCredentials();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The password flag routes the recovery result to the forgot-password handler or to the
     * forgot-login handler.
     */
    public void sendRecoveryRequest(boolean success, boolean password) {
        if (password) {
            handleForgotPassword(success);
        } else {
            handleForgotLogin(success);
        }
    }

    /**
     * Configures the SIP account, makes it the default proxy config and stores its settings.
     * @param username The account username, used in the identity address.
     * @param userId The user id used for authentication.
     * @param authKey The account password.
     * @param displayName The display name of the identity address.
     * @param prefix The prefix for outbound calls.
     * @param domainName The domain name used by the account.
     * @param transportType The transport used in the server address.
     */
    public void configureLinphoneAccount(String username, String userId, String authKey, String displayName, String prefix, String domainName, TransportType transportType) {
        // The password is masked in the log line; all other account fields are logged as they are.
        AppLog.debug("GenericLogin", "Username: " + username + ", UserID: " + userId + ", Password: ***" + ", DisplayName: " + displayName + ", Prefix: " + prefix + ", Domain: " + domainName);

        Core core = CoreManager.getCore();
        // Without a core, nothing is added or stored and proceedAfterCoreCheck is not reached.
        if (core == null) return;

        // Auth info is created from username, user id, password and domain, with the ha1 and realm
        // arguments left null.
        AuthInfo authInfo = Factory.instance().createAuthInfo(username, userId, authKey, null, null, domainName);
        core.addAuthInfo(authInfo);
        ProxyConfig proxyConfig = core.createProxyConfig();
        String identity = "sip:" + username + "@" + domainName;
        Address address = Factory.instance().createAddress(identity);
        // If the identity string cannot be parsed, createAddress gives null, and the proxy config
        // is still added without an identity address.
        if (address != null) {
            address.setDisplayName(displayName);
            // The identity's transport comes from UserSession.instance.transport, while the server
            // address uses the transportType argument; finishLogin passes that same session value.
            address.setTransport(UserSession.instance.transport);
            proxyConfig.setIdentityAddress(address);
        }

        String serverAddr;

        AppLog.debug("Proxy srv and port", "Srv Record: " + UserSession.instance.srvHost + ", Port: " + UserSession.instance.srvPort);

        // With a port, host h, port 5061 and TLS give "<sip:h:5061;transport=tls>". With a null or
        // empty port, the result is "<sip:h;transport=tls>". The same string is used as the route.
        if (UserSession.instance.srvPort != null && !UserSession.instance.srvPort.equals("")) {
            serverAddr = "<sip:" + UserSession.instance.srvHost + ":" + UserSession.instance.srvPort + ";transport=" + transportType.name().toLowerCase() + ">";
        } else {
            serverAddr = "<sip:" + UserSession.instance.srvHost + ";transport=" + transportType.name().toLowerCase() + ">";
        }

        proxyConfig.setServerAddr(serverAddr);
        proxyConfig.setRoute(serverAddr);
        proxyConfig.setDialPrefix(prefix);

        // DNS SRV is turned on first and turned off again only when a port is known and no UI
        // config was applied; otherwise it stays on.
        core.enableDnsSrv(true);
        if (UserSession.instance.srvPort != null && !UserSession.instance.srvPort.equals("") && !UserSession.instance.uiConfigApplied) {
            // Turn off SRV lookup when a port is known and no UI config was applied
            core.enableDnsSrv(false);
        }

        // The new config is added and made the default, so calls and registration use it.
        core.addProxyConfig(proxyConfig);
        core.setDefaultProxyConfig(proxyConfig);

        // Saves each account value to the encrypted store with its own apply. If the store cannot
        // be created, nothing is saved, but the flow still continues to proceedAfterCoreCheck.
        try {
            SharedPreferences sharedPrefs;
            sharedPrefs = SecurePrefs.createEncryptedPrefs(this);
            sharedPrefs.edit().putString("linphone_username", username).apply();
            sharedPrefs.edit().putString("linphone_user_id", userId).apply();
            sharedPrefs.edit().putString("linphone_password", authKey).apply();
            sharedPrefs.edit().putString("linphone_domain", domainName).apply();
            sharedPrefs.edit().putString("linphone_display_name", displayName).apply();
            sharedPrefs.edit().putString("linphone_prefix", prefix).apply();
            sharedPrefs.edit().putString("linphone_transport", ConfigLoader.transportToString(transportType)).apply();
            sharedPrefs.edit().putString("linphone_port", UserSession.instance.srvPort).apply();
            sharedPrefs.edit().putString("linphone_srv", UserSession.instance.srvHost).apply();
            sharedPrefs.edit().putBoolean("linphone_using_config", UserSession.instance.uiConfigApplied).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This may start calibration or finish the activity by opening LinphoneActivity.
        proceedAfterCoreCheck();
    }

    /**
     * Valid only between onResume and onPause, while networkCallback is set.
     */
    public boolean hasNetwork() {
        return !networkCallback.isLost();
    }

    /** Called by NetworkStateCallback off the main thread; the login page shows or clears its offline notice. */
    public void setNetworkAvailable(final boolean available) {
        // Fragment views must be changed on the main thread; the isAdded check skips the update
        // when the login page is not attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (welcomeFragment != null && welcomeFragment.isAdded()) {
                    welcomeFragment.onNetworkStateChanged(available);
                }
            }
        });
    }

    /**
     * Passing false shows a fresh LoginFragment that is not stored in welcomeFragment. Passing
     * true shows the fragment kept by showAndRememberFragment, so that must have been called
     * first.
     */
    public void showWelcomeOrSaved(boolean saved) {
        if (!saved) {
            showFragment(new LoginFragment());
        } else {
            showFragment(savedFragment);
        }
    }

    /**
     * Does nothing when no view has focus or the input service is unavailable.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = getCurrentFocus();
        if (imm != null && currentFocusedView != null) {
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Like the false branch of showWelcomeOrSaved, this shows a new LoginFragment and leaves
     * welcomeFragment unchanged.
     */
    public void showWelcome() {
        showFragment(new LoginFragment());
    }

    public boolean isForbiddenLogin() {
        return forbiddenLogin;
    }

    /**
     * Skipping calibration follows the same exit path as finishing it: accounts cleared, then the
     * main activity.
     */
    public void skipEchoCalibration() {
        returnToMain();
    }

    /**
     * The server name is saved before any check, so it is stored even when the check fails. The
     * checks run in order: username, then password, then server name. The first empty or null
     * value shows its own snackbar, brings back the form and stops.
     */
    public void attemptLogin() {
        AppLog.info("AssistantActivity", "login");
        preferences.edit().putString("servername", serverName).apply();

        if (username == null || username.length() == 0) {
            showSnackbar(getString(R.string.error_login));
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
            return;
        } else if (password == null || password.length() == 0) {
            showSnackbar(getString(R.string.error_password));
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
            return;

        } else if (serverName == null || serverName.length() == 0) {
            showSnackbar(getString(R.string.error_servername));
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
            return;
        }
        if (welcomeFragment != null) {
            welcomeFragment.showLoginForm();
        }
        try {
            AppLog.info("AssistantActivity", "Clearing user's phone data. (Call History, Voicemails, Contacts, Answering Rules)");
            // The form is swapped for the splash image before the session is built, and the catch
            // block swaps them back if construction throws.
            findViewById(R.id.loginLayout).setVisibility(View.GONE);
            findViewById(R.id.splash_image).setVisibility(View.VISIBLE);
            AppLog.info("AssistantActivity", "Creating new user");
            // The new UserSession is not stored here; its constructor gets this activity as an
            // argument.
            new UserSession(username, password, serverName, null, null, this, false, true);
        } catch (Exception e) {
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
            AppLog.error("AssistantActivity", "Login exception in LoginActivity: ");
            AppLog.error("AssistantActivity", e.getMessage());
        }
    }

    public void setRegistrationEnabled(boolean enabled) {
        if (welcomeFragment != null) {
            welcomeFragment.setRegistrationEnabled(enabled);
        }
    }

    /**
     * Stores the server object's client id and secret only when both are present and preferences
     * exists; a partial pair is ignored, and parse errors are printed.
     */
    public void storeClientCredentials(JsonResponse JSON) {
        try {
            JsonResponse server_ob = JSON.getJsonObject("server");
            String new_client_id = server_ob.has("client_id") ? server_ob.getString("client_id") : null;
            String new_client_secret = server_ob.has("client_secret") ? server_ob.getString("client_secret") : null;
            if (null != preferences && null != new_client_id && null != new_client_secret) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.user_preferences_client_id), new_client_id);
                editor.putString(getString(R.string.user_preferences_client_secret), new_client_secret);
                editor.apply();
                AppLog.debug("LoginActivity", "SharedPrefs -- ID: " + new_client_id + ", Secret: ***");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoginLayout() {
        findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_image).setVisibility(View.GONE);
    }

    public boolean isFailedTokenRefresh() {
        return failedTokenRefresh;
    }

    /**
     * The snackbar is attached to the login root layout; any failure to build or show it is
     * printed and ignored.
     */
    public void showSnackbar(String msg) {
        try {
            Snackbar.make(findViewById(R.id.login_root_layout), msg, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers the account chooser before showing it so showWelcomeOrSaved(true) can bring it
     * back.
     */
    public void showAndRememberFragment(SsoChooseAccountFragment incomingFragment) {
        savedFragment = incomingFragment;
        showFragment(incomingFragment);
    }

    /**
     * A response without mfa_vendor sends the user back to login and shows nothing. Otherwise the
     * bundle gets the client id, the session secret, a provider flag that is true only for vendor
     * "google", the access token, the full JSON and the login name. If any read throws partway,
     * MfaFragment still opens with the values added before that point.
     */
    public void handleMfaResponse(JsonResponse JSON) {
        AppLog.debug("MFA return", "MFA response received");
        Bundle bundle = new Bundle();
        try {
            if (JSON.has("mfa_vendor")) {
                bundle.putString("clientID", JSON.getString("client_id"));
                bundle.putString("clientSecret", UserSession.instance.clientSecret);
                bundle.putBoolean("isGoogle", JSON.getString("mfa_vendor").equals("google"));
                bundle.putString("accessToken", JSON.getString("access_token"));
                bundle.putString("Returned Subscriber", JSON.toString());
                bundle.putBoolean("isRefresh", false);
                bundle.putString("user_login", JSON.getString("login"));
                // The vendor is also saved to preferences so other code can read it after this
                // screen.
                preferences.edit().putString("mfa_vendor", JSON.getString("mfa_vendor")).apply();
            } else {
                AuthTokenManager.kickToLogin(this);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Fragment fragment = new MfaFragment();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    /**
     * Starts the echo canceller calibration if it is required and an account is configured, otherwise opens the main activity.
     */
    public void proceedAfterCoreCheck() {
        // Calibration runs only when the core asks for it and an account is configured; in any
        // other case the main activity opens right away.
        if (CoreManager.getActiveCore().isEchoCancellerCalibrationRequired() && callManager.isAccountConfigured()) {
            startEchoCancellerCalibration();
        } else {
            returnToMain();
        }
    }

    public void setStatusFragment(StatusFragment fragment) {
        statusFragment = fragment;
    }

    // AccountCreatorListener

    @Override
    public void onIsAccountExist(AccountCreator creator, AccountCreator.Status status, String response) {
        if (status.equals(AccountCreator.Status.AccountExistWithAlias)) {
            proceedAfterCoreCheck();
        } else {
            blockBack = true;
        }

        if (accountCreator != null) {
            accountCreator.addListener(this);
        }
    }

    /**
     * This callback and the other account-creator callbacks below are left empty; the activity
     * reacts only to onIsAccountExist.
     */
    @Override
    public void onIsAliasUsed(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onCreateAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onActivateAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onLinkAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onActivateAlias(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onIsAccountActivated(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onRecoverAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onIsAccountLinked(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onUpdateAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    @Override
    public void onLoginLinphoneAccount(AccountCreator accountCreator, AccountCreator.Status status, String s) {

    }

    // End of AccountCreatorListener


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 34: credential read, 35: credential save
        if (requestCode == 34) {
            if (resultCode == RESULT_OK) {
                // The retrieved Credential is read from its standard extra key and passed to the
                // login page only when the page exists.
                Credential cred = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                if (welcomeFragment != null) {
                    welcomeFragment.onCredentialRetrieved(cred);
                }
            } else {
                AppLog.error("AssistantActivity", "Credential Read: NOT OK");
            }

        } else if (requestCode == 35) {
            if (resultCode == RESULT_OK) {
                AppLog.debug("AssistantActivity", "SAVE: OK");
            } else {
                AppLog.error("AssistantActivity", "SAVE: Canceled by user");
            }

        }

    }

    @Override
    public void onBackPressed() {
        if (blockBack) {
            return;
        }
        boolean isAccountConfigured = CallManager.getInstance().isAccountConfigured();

        if (currentPage == defaultPage) { // Return HOME from the "first page" of the process
            super.moveTaskToBack(true);
        } else if (currentPage == AssistantPage.FORGOT_LOGIN || currentPage == AssistantPage.FORGOT_PASSWORD) {
            showFragment(welcomeFragment);
            currentPage = AssistantPage.LOGIN;
        } else if (currentPage == AssistantPage.WELCOME) {
            if (isAccountConfigured) {
                startActivity(new Intent().setClass(this, LinphoneActivity.class));
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The configured state is read before the WELCOME branch clears accounts, so the choice to
        // open the main activity uses the earlier state.
        boolean isAccountConfigured = CallManager.getInstance().isAccountConfigured();

        if (id == R.id.back) {
            hideKeyboard();
            if (currentPage == AssistantPage.WELCOME) {
                CallManager.getInstance().clearAccounts();
                // A resource flag chooses between sending the task to the background and leaving
                // the assistant; every other page uses the regular back handling.
                if (getResources().getBoolean(R.bool.assistant_cancel_move_to_back)) {
                    moveTaskToBack(true);
                } else {
                    if (isAccountConfigured) {
                        startActivity(new Intent().setClass(this, LinphoneActivity.class));
                    }
                    finish();
                }
            } else {
                onBackPressed();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The QR code page stays in portrait after any configuration change.
        if (currentPage == AssistantPage.QRCODE_READER) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("API Hostname", UserSession.getApiUrl());
        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Both extras default to false when they are missing.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            failedTokenRefresh = bundle.getBoolean("failed_access_token_refresh", false);
            forbiddenLogin = bundle.getBoolean("403_login", false);
        }

        preferences = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        setContentView(R.layout.assistant);
        initTopBar();
        welcomeFragment = new LoginFragment();
        showFragment(welcomeFragment);
        active = true;

        defaultPage = AssistantPage.LOGIN;
        currentPage = AssistantPage.LOGIN;
        if (savedInstanceState != null && savedInstanceState.containsKey("echoCanceller")) {
            echoCancellerEnabled = savedInstanceState.getBoolean("echoCanceller");
        } else {
            echoCancellerEnabled = false;
        }

        callManager = CallManager.getInstance();
        if (statusFragment != null) statusFragment.setActive(false);

        // The account creator is built only when a core exists; it uses the call manager's server
        // URL and the session transport.
        if (CoreManager.getCore() != null) {
            Core core = CoreManager.getActiveCore();
            accountCreator = core.createAccountCreator(CallManager.getInstance().getServerUrl());
            accountCreator.setTransport(UserSession.instance.transport);
            accountCreator.addListener(this);
        }

        // Registration events continue the flow only while registrationPending is true. Successful
        // remote provisioning opens the main activity, and failed provisioning shows a snackbar.
        coreListener = new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core c, ProxyConfig cfg, final RegistrationState state, String message) {
                if (registrationPending && RegistrationState.Ok.equals(state)) {
                    registrationPending = false;
                    proceedAfterCoreCheck();
                }
            }

            @Override
            public void onConfiguringStatus(Core core, ConfiguringState state, String message) {
                if (state == ConfiguringState.Successful) {
                    openLinphoneActivity();
                } else if (state == ConfiguringState.Failed) {
                    showSnackbar(getString(R.string.remote_provisioning_failure));
                }
            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (errorDialog != null)
            errorDialog.dismiss();
    }


    /**
     * Hides the keyboard, passes the hostname from the login page (empty when null) under "host",
     * and sets currentPage so back returns to the login page.
     */
    public void onForgotLoginClicked(View view) {

        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }

        String savedHost = "";
        if (LoginFragment.hostname != null) {
            savedHost = LoginFragment.hostname;
        }

        Bundle bundle = new Bundle();
        bundle.putString("host", savedHost);

        forgotLoginFragment = new ForgotLoginFragment();
        forgotLoginFragment.setArguments(bundle);

        showFragment(forgotLoginFragment);
        currentPage = AssistantPage.FORGOT_LOGIN;

    }

    /**
     * Passes false to logIn, while the password variant passes true; the progress dialog stays up
     * until the recovery handler dismisses it.
     */
    public void onForgotLoginSendClicked(View view) {
        //Start the request dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setMessage(getResources().getString(R.string.wait_while_request_sent));
        progressDialog.setCancelable(false);
        progressDialog.show();

        LoginManager.logIn(LoginActivity.this, false);
    }

    /**
     * Besides the host, this passes the username kept by the login page under "login", or an empty
     * string when there is none.
     */
    public void onForgotPasswordClicked(View view) {
        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }

        String savedHost = "";
        if (LoginFragment.hostname != null) {
            savedHost = LoginFragment.hostname;
        }

        String savedLogin = "";
        if (welcomeFragment.saveUsername() != null) {
            savedLogin = welcomeFragment.saveUsername();
        }

        Bundle bundle = new Bundle();
        bundle.putString("host", savedHost);
        bundle.putString("login", savedLogin);

        forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setArguments(bundle);

        showFragment(forgotPasswordFragment);
        currentPage = AssistantPage.FORGOT_PASSWORD;
    }


    public void onForgotPasswordSendClicked(View view) {
        //Start the request dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setMessage(getResources().getString(R.string.wait_while_request_sent));
        progressDialog.setCancelable(false);
        progressDialog.show();

        LoginManager.logIn(LoginActivity.this, true);
    }

    /**
     * On a first login, the login page's dialog is shown and login stops there. Otherwise the
     * password is read from the encrypted store, and the username and host are read from the login
     * page's saved values before attemptLogin runs.
     */
    public void onLoginClicked(View view) {
        if (welcomeFragment.isFirstLogin()) {
            welcomeFragment.showMlpDialog();
            return;
        }

        try {
            SharedPreferences sharedPrefs;

            sharedPrefs = SecurePrefs.createEncryptedPrefs(this);
            password = SecurePrefs.getStringSafe(sharedPrefs, getString(R.string.user_preferences_password), null);

            // This write uses the serverName field as it stands before the assignment below
            // refreshes it from LoginFragment.hostname.
            sharedPrefs.edit()
                    .putString(getString(R.string.user_preferences_hostname), serverName)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        serverName = LoginFragment.hostname;

        // The username comes from the plain preferences file, and the login type is recorded as
        // password before the attempt.
        username = SecurePrefs.getStringSafe(preferences, getString(R.string.user_preferences_username), null);
        preferences.edit().putString("login_type", "password").apply();

        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
        attemptLogin();
    }

    @Override
    protected void onPause() {
        Core core = CoreManager.getCore();
        if (core != null) {
            core.removeListener(coreListener);
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = null;

        instance = null;
        super.onPause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            AppLog.info("[Permission] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }

        if (requestCode == 201) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startEchoCancellerCalibration();
            } else {
                openLinphoneActivity();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core core = CoreManager.getCore();
        if (core != null) {
            core.addListener(coreListener);
        }
        LinphoneService.ensureStarted();

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (networkCallback == null) {
            networkCallback = new NetworkStateCallback(this);
        }

        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        instance = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("CurrentFragment", currentPage);
        outState.putBoolean("echoCanceller", echoCancellerEnabled);
        super.onSaveInstanceState(outState);
    }

}
