package app.user;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import app.api.ApiManager;
import app.auth.SecurePrefs;
import app.auth.AuthTokenManager;
import app.core.CoreManager;
import app.json.JsonResponse;
import app.util.AppLog;
import app.calls.UserSession;

import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class LoginManager {
    // Class that manages the log in flow, including HTTP requests to license, subscriber, and
    // SIP registration steps. Begins with the logIn() method, which requests the license and
    // then the API version.

    public static final LoginManager instance = new LoginManager();

    public String username = "";
    public String password = "";
    private String apiVersion = "";

    /**
     * An empty apiVersion means checkApiVersion has not stored a value yet, so PSU is assumed
     * until then.
     */
    public static boolean apiSupportsPsu() {
        if ("".equals(LoginManager.instance.apiVersion)) {
            // If the API version has not been retrieved yet, we cannot determine if PSU is
            // supported or not. For now we'll assume it is.
            return true;
        }

        try {
            String version = LoginManager.instance.apiVersion;
            int spaceIndex = version.indexOf(' ');
            int dotIndex = LoginManager.instance.apiVersion.indexOf('.');
            // The major version is the text between the first space and the first dot, e.g. "X
            // 41.2" gives "41". With no space the substring starts at 0; with no dot, or a dot
            // before the space, substring throws and the catch returns false.
            String simpleVersion = version.substring(spaceIndex + 1, dotIndex);
            AppLog.debug("User", "apiSupportsPSU version:" + simpleVersion);
            // A non-numeric major part throws NumberFormatException, which also ends in false.
            int v = Integer.parseInt(simpleVersion);
            // Only major versions from 37 up to 999 support PSU.
            if (v <= 36 || v > 999) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns "" for null or empty input, and changes only the first character, e.g. "acme"
     * becomes "Acme".
     */
    private static String capitalizeFirst(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }

        char first = input.charAt(0);

        if (Character.isUpperCase(first)) {
            return input;
        }

        return Character.toUpperCase(first) + input.substring(1);
    }

    /**
     * Builds an Access Token request.
     * @param context   The context used for the request.
     * @param url       The URL to request the Access Token from.
     * @param callback  The method to be executed upon returning a successful response.
     * @param errors    The method to be executed upon returning an unsuccessful response.
     * @param other     The method to be executed with the network response.
     */

    public static void requestAccessToken(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, accessTokenParams(), callback, errors, other);
    }

    private static HashMap<String, String> accessTokenParams() {
        // Creates the parameters for an Access Token request. Uses client ID, client secret, plus username/password.

        HashMap<String, String> params = new HashMap<>();

        params.put("client_id", UserSession.instance.clientId);
        params.put("client_secret", UserSession.instance.clientSecret);
        params.put("grant_type", "password");
        params.put("username", UserSession.instance.username);
        params.put("password", UserSession.instance.password);

        // Only the key names are logged, so the password and client secret values do not reach the
        // log.
        AppLog.debug("User", "Access token task parameters: " + params.keySet());

        return params;
    }

    public static String getDeviceModel() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids naming the manufacturer twice: manufacturer "acme" with model "acme X1"
        // gives "Acme X1", and with model "X1" it also gives "Acme X1". The check is
        // case-sensitive, so model "ACME X1" gives "Acme ACME X1".
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Builds a network request to register the device with the license server.
     * @param context   The context used for the request.
     * @param callback  The method to be executed upon returning a successful request.
     * @param errors    The method to be executed upon returning an unsuccessful request.
     * @param other     The method to be executed with the network response.
     */
    public static void createDevice(Context context, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, "https://mlp.provider.example/mlp/devices/create", deviceRegistrationParams(context), callback, errors, other);
    }

    private static HashMap<String, String> deviceRegistrationParams(Context context) {

        // Parameters (body) for the device registration request.
        HashMap<String, String> params = new HashMap<>();

        String deviceName = "";
        // Any exception here, for example when there is no Bluetooth adapter, leaves deviceName as
        // "" and registration continues.
        try {
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            AppLog.error("User", "Error retrieving device's name through BluetoothAdapter.");
            ApiManager.ignore("Error encountered: " + e.getClass().getName());
            e.printStackTrace();
        }
        // extraText is set even when the name lookup failed, so it can hold "".
        UserSession.instance.extraText = deviceName;

        params.put("phone_type", "android");
        params.put("hw_id", UserSession.instance.deviceId);
        params.put("server", UserSession.instance.serverName);
        params.put("phone_model", getDeviceModel());
        params.put("phone_os", Build.VERSION.RELEASE);
        params.put("app_version", UserSession.instance.versionName);
        params.put("app_name", "SoftphoneApp");
        params.put("deviceName", deviceName);

        // Store device details for ACRA crash reports.
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            editor.putString("acra_hwid", UserSession.instance.deviceId);
            editor.putString("acra_vs", UserSession.instance.versionName);
            editor.putString("acra_dn", getDeviceModel());

            // apply() writes asynchronously, so the values may not be on disk before the request
            // is sent.
            editor.apply();
        }

        return params;
    }

    private static HashMap<String, String> refreshTokenParams(Context context) {
        // Parameters (body) for a request using the Refresh Token.
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");

        try {
            // Each early return sends a body that holds only grant_type. The caller still makes
            // the request.
            if (context == null) {
                AppLog.debug("User", "Context is null when trying to refresh tokens, aborting");
                return params;
            }


            SharedPreferences encryptedPrefs = SecurePrefs.createEncryptedPrefs(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);


            if (encryptedPrefs == null) {
                AppLog.debug("User", "Encrypted shared preferences cannot be initialized to refresh tokens, aborting");
                return params;
            }

            if (sharedPrefs == null) {
                AppLog.debug("User", "Shared preferences cannot be initialized to refresh tokens, aborting");
                return params;
            }

            // Retrieve unencrypted values from shared preferences
            String clientId = SecurePrefs.getStringSafe(sharedPrefs, context.getString(R.string.user_preferences_client_id), "");
            String clientSecret = SecurePrefs.getStringSafe(sharedPrefs, context.getString(R.string.user_preferences_client_secret), "");
            String username = SecurePrefs.getStringSafe(sharedPrefs, context.getString(R.string.user_preferences_username), "");

            // Retrieve refresh token from encrypted preferences
            String refreshToken = SecurePrefs.getStringSafe(encryptedPrefs, "refreshtoken", "");

            // Add all params to the map
            params.put("client_id", clientId);
            params.put("client_secret", clientSecret);
            params.put("refresh_token", refreshToken);
            params.put("username", username);


            AppLog.debug("User", "refresh token task params: " + params.keySet());
        } catch (Exception e) {
            // If an exception is thrown partway through, the map keeps whatever was added before
            // it.
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds a network request for the SMS-enabled phone number.
     *
     * @param context  The context used for the request.
     * @param callback The method to be executed upon returning a successful request.
     * @param errors   The method to be executed upon returning an unsuccessful request.
     */
    public static void requestSmsNumber(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, smsNumberParams(), callback, errors, other);
    }

    private static HashMap<String, String> smsNumberParams() {
        // Creates the parameters for an SMS number request. Uses the domain and username.

        HashMap<String, String> params = new HashMap<>();

        params.put("object", "smsnumber");
        params.put("action", "read");
        params.put("domain", UserSession.getDomain());
        params.put("dest", UserSession.getUserName());
        params.put("format", "json");

        return params;
    }


    /**
     * Builds a network request to authenticate user with OIDC id token
     *
     * @param context      The context used for the request.
     * @param url          The URL to send the request to.
     * @param grantType    the grant type of the request
     * @param clientId     the client id
     * @param clientSecret the client secret
     * @param idToken      the parsed idToken
     * @param username     the username
     * @param callback     The method to be executed upon returning a successful request.
     * @param errors       The method to be executed upon returning an unsuccessful request.
     * @param other        The method to be executed with the network response.
     */
    public static void requestIdTokenLogin(Context context, String url, String grantType, String clientId, String clientSecret, String idToken, String username, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, idTokenParams(grantType, clientId, clientSecret, idToken, username), callback, errors, other);
    }

    private static HashMap<String, String> idTokenParams(String grantType, String clientId, String clientSecret, String idToken, String username) {
        // Creates the parameters for an id token request. Uses client ID, client secret, plus the id token and username

        HashMap<String, String> params = new HashMap<>();

        params.put("grant_type", grantType);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", idToken);
        params.put("username", username);

        return params;
    }

    /**
     * Builds a network request to read the subscriber.
     *
     * @param context  The context used for the request.
     * @param callback The method to be executed upon returning a successful request.
     * @param errors   The method to be executed upon returning an unsuccessful request.
     */
    public static void requestSubscriber(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, subscriberParams(context), callback, errors, other);
    }

    private static HashMap<String, String> subscriberParams(Context context) {
        // Creates the parameters for a subscriber request. Uses the domain and login.

        HashMap<String, String> params = new HashMap<>();
        String unformattedDomain = null;

        try {
            SharedPreferences encryptedPrefs = SecurePrefs.createEncryptedPrefs(context);
            // A null default here lets the code below tell a missing value apart from a stored
            // one.
            unformattedDomain = SecurePrefs.getStringSafe(encryptedPrefs, "Unformatted domain", null);

            AppLog.debug("Domain from secure SP", unformattedDomain);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to apiHostname when the encrypted value is absent or reading it threw.
        if (unformattedDomain == null) {
            unformattedDomain = UserSession.instance.apiHostname;
        }


        params.put("object", "subscriber");
        params.put("action", "read");
        params.put("domain", unformattedDomain);

        params.put("login", UserSession.instance.username);
        params.put("format", "json");

        return params;
    }

    /**
     * Builds a network request to fetch all UI Config values.
     *
     * @param context  The context used for the request.
     * @param callback The method to be executed upon returning a successful request.
     * @param errors   The method to be executed upon returning an unsuccessful request.
     */
    public static void requestUiConfig(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, uiConfigParams(), callback, errors, other);
    }

    /**
     * Returns the UI Config-related parameters.
     *
     * @return Parameters for a UI Config request.
     */
    private static HashMap<String, String> uiConfigParams() {

        HashMap<String, String> params = new HashMap<>();

        params.put("object", "uiconfig");
        params.put("action", "read");
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserName());
        params.put("config_name", "*");
        params.put("role", UserSession.instance.userScope);
        params.put("format", "json");

        return params;
    }

    /**
     * Builds a network request to fetch the device of the user.
     *
     * @param context  The context used for the request.
     * @param callback The method to be executed upon returning a successful request.
     * @param errors   The method to be executed upon returning an unsuccessful request.
     * @param isTablet whether the device is a tablet.
     */
    public static void requestDevice(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other, boolean isTablet) {
        AuthTokenManager.sendRequest(context, url, deviceReadParams(isTablet), callback, errors, other);
    }

    private static HashMap<String, String> deviceReadParams(boolean isTablet) {

        HashMap<String, String> params = new HashMap<>();
        String postfixLetter;
        if (UserSession.instance.loginDevicePostfix.equals("")) {
            postfixLetter = "m";
        } else {
            postfixLetter = UserSession.instance.loginDevicePostfix;
        }

        if (isTablet) {
            if (UserSession.instance.tabletLoginDevicePostfix.equals("")) {
                postfixLetter = "t";
            } else {
                postfixLetter = UserSession.instance.tabletLoginDevicePostfix;
            }
        }

        AppLog.debug("Postfix letter", postfixLetter);

        params.put("object", "device");
        params.put("action", "read");
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserName());
        params.put("device", "sip:" + UserSession.getUserName() + postfixLetter + "@" + UserSession.instance.domain);

        params.put("format", "json");
        params.put("noNDP", "yes");

        return params;
    }

    /**
     * Builds a network request to create a device via the ns-api.
     *
     * @param context  The context used for the request.
     * @param callback The method to be executed upon returning a successful request.
     * @param errors   The method to be executed upon returning an unsuccessful request.
     * @param isTablet Whether the device is a tablet.
     */
    public static void requestDeviceCreate(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other, boolean isTablet) {
        AuthTokenManager.sendRequest(context, url, deviceCreateParams(isTablet, context), callback, errors, other);
    }

    private static HashMap<String, String> deviceCreateParams(boolean isTablet, Context context) {

        HashMap<String, String> params = new HashMap<>();

        // The key is 10 characters from a 62-symbol alphabet, which is 62^10, about 8.4e17 values
        // or roughly 59.5 bits.
        Random rnd = new SecureRandom();
        int n = 10;
        StringBuilder sb = new StringBuilder(n);
        char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

        for (int i = 0; i < n; i++)
            sb.append(ALPHABET[rnd.nextInt(ALPHABET.length)]);
        String randomString = sb.toString();


        String postfixLetter;
        // This must pick the same postfix as deviceReadParams, so the created device matches the
        // one that is later read.
        if (UserSession.instance.loginDevicePostfix.equals("")) {
            postfixLetter = "m";
        } else {
            postfixLetter = UserSession.instance.loginDevicePostfix;
        }

        if (isTablet) {
            if (UserSession.instance.tabletLoginDevicePostfix.equals("")) {
                postfixLetter = "t";
            } else {
                postfixLetter = UserSession.instance.tabletLoginDevicePostfix;
            }
        }
        AppLog.debug("Postfix letter", postfixLetter);

        // "30" is used when the UI config has no ANDROID_SIP_EXPIRY_TIME entry.
        String expiry = UserSession.getUiConfigValue("ANDROID_SIP_EXPIRY_TIME", "30", context);

        params.put("object", "device");
        params.put("action", "create");
        params.put("format", "json");
        params.put("authentication_key", randomString);
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserName());
        params.put("expires", expiry);
        params.put("device", "sip:" + UserSession.getUserName() + postfixLetter + "@" + UserSession.instance.domain);

        // Building the parameters also changes the session: the subscriber name, postfix, aorHost
        // and authKey are all set here.
        UserSession.instance.subscriberName = UserSession.instance.firstName + " " + UserSession.instance.lastName;
        // Postfix of the created device
        if (isTablet) {
            if (!UserSession.instance.tabletLoginDevicePostfix.equals("")) {
                UserSession.instance.postfix = UserSession.getUserName() + UserSession.instance.tabletLoginDevicePostfix;
            } else {
                UserSession.instance.postfix = UserSession.getUserName() + "t";
            }
        } else {
            if (!UserSession.instance.loginDevicePostfix.equals("")) {
                UserSession.instance.postfix = UserSession.getUserName() + UserSession.instance.loginDevicePostfix;
            } else {
                UserSession.instance.postfix = UserSession.getUserName() + "m";
            }
        }

        UserSession.instance.aorHost = UserSession.instance.domain;
        // The same random value is sent as authentication_key and kept in the session.
        // Regenerating either one alone would make them differ.
        UserSession.instance.authKey = randomString;

        return params;
    }

    // Use the refresh token to obtain a new access token.
    public static void requestTokenRefresh(Context context, String url, AuthTokenManager.SuccessCallback callback, AuthTokenManager.ErrorCallback errors, AuthTokenManager.ResponseHook other) {
        AuthTokenManager.sendRequest(context, url, refreshTokenParams(context), callback, errors, other);
    }

    public static void clearSipAccounts() {
        final Core core = CoreManager.getCore();
        if (core == null) return;

        // Registration on the default proxy is turned off before any entries are removed.
        ProxyConfig dpc = core.getDefaultProxyConfig();
        if (dpc != null) {
            dpc.edit();
            dpc.enableRegister(false);
            dpc.done();
        }

        // The list is fetched again on every iteration, after earlier removals.
        for (int i = 0; i < core.getAuthInfoList().length; i++) {
            AuthInfo authInfo = core.getAuthInfoList()[i];

            if (authInfo != null) {
                core.removeAuthInfo(authInfo);
            }
        }

        for (int i = 0; i < core.getProxyConfigList().length; i++) {
            ProxyConfig proxyconfig = core.getProxyConfigList()[i];

            if (proxyconfig != null) {
                proxyconfig.edit();
                proxyconfig.pauseRegister();
                proxyconfig.enableRegister(false);
                proxyconfig.done();

                core.removeProxyConfig(proxyconfig);
            }
        }


        // These calls clear whatever proxy configs and auth info remain, whatever the loops
        // removed.
        core.clearProxyConfig();
        core.clearAllAuthInfo();
        core.setDefaultProxyConfig(null);
    }

    /**
     * Flow: register the device with the license server, then set apiBaseUrl from its reply, then
     * query the API version. Only a successful version query reports success to the activity.
     * Every failure reports false.
     */
    public static void logIn(LoginActivity loginActivity, boolean isOrganic) {
        LoginManager.createDevice(loginActivity, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String mlp_result, int source, Object object) {// Runs upon successful request.
                try {
                    JsonResponse response = new JsonResponse(mlp_result);
                    JsonResponse jsonServer = response.getJsonObject("server");

                    ApiManager.apiBaseUrl = "https://" + jsonServer.getString("ns_api_hostname").replaceAll(" ", "");

                    // apiBaseUrl must be set before this call, because checkApiVersion builds its
                    // URL from it.
                    checkApiVersion(loginActivity, isOrganic);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loginActivity != null) {
                        loginActivity.sendRecoveryRequest(false, isOrganic);
                    }
                }
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError result, int source, Object object) {// Runs upon failed request.
                AppLog.debug("LoginManager getLicenseTask", (result != null) ? result.getMessage() : "error null");

                if (loginActivity != null) {
                    loginActivity.sendRecoveryRequest(false, isOrganic);
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse result, int source, Object object) {

            }
        });
    }

    private static void checkApiVersion(LoginActivity loginActivity, boolean isOrganic) {
        HashMap<String, String> params = new HashMap<>();
        params.put("format", "json");
        params.put("object", "version");
        params.put("action", "version");

        AuthTokenManager.sendRequest(loginActivity, ApiManager.apiBaseUrl + "/ns-api/", params, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String apiResult, int source, Object object) {
                try {
                    JsonResponse jobj = new JsonResponse(apiResult);
                    // A reply without "apiversion" keeps the previous value and still counts as
                    // success. While that value is empty, apiSupportsPsu returns true.
                    if (jobj.has("apiversion")) {
                        LoginManager.instance.apiVersion = jobj.getString("apiversion");
                    }

                    if (loginActivity != null) {
                        loginActivity.sendRecoveryRequest(true, isOrganic);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loginActivity != null) {
                        loginActivity.sendRecoveryRequest(false, isOrganic);
                    }
                }
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError result, int source, Object object) {// Runs upon failed request.
                if (loginActivity != null) {
                    loginActivity.sendRecoveryRequest(false, isOrganic);
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse result, int source, Object object) {

            }
        });
    }
}
