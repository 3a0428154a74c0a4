/*
 * Holds the signed-in user's session as one shared instance and runs the login sequence that fills
 * it. The eight-argument constructor registers the device. It then either requests tokens with the
 * password or probes the saved tokens. Each successful callback starts the next step: tokens,
 * subscriber record, UI configuration, then API version, SMS numbers and user device, ending in
 * finishLogin or a login error on LoginActivity. Results are written into fields of the static
 * instance, static fields of ApiManager and shared preferences, and the stored UI configuration
 * array is read back by getUiConfigValue and getUiConfigBoolean, which most feature checks use.
 * resetPreferences wipes stored state and installs a fresh empty instance.
 */
package app.calls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.CollectionUtils;
import app.auth.SecurePrefs;
import app.core.CoreManager;
import app.json.JsonResponse;
import app.store.CacheStore;
import app.settings.SettingsStore;
import app.time2.TimeFormat;
import app.user.LoginManager;
import app.util.AppLog;
import app.voicemail.CallHistoryFragment;
import app.voicemail.ContactFragment;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.TokenRefreshWorker;
import com.yokonetworks.yokomobile.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.core.PayloadType;
import org.linphone.core.TransportType;

public class UserSession {

    /**
     * Values for encryptionMode. Zero means plain media, and applyUserDevice raises it to
     * encryptionSrtp or encryptionSortp from the device's call processing rule.
     */
    public static int encryptionNone = 0;
    public static int encryptionSortp = 1;
    public static int encryptionSrtp = 2;

    /**
     * Shared session read by the static getters and written by every login callback. The login
     * constructor replaces it with itself and resetPreferences replaces it with an empty session,
     * so code holding an older reference keeps stale values.
     */
    public static UserSession instance = new UserSession();

    /**
     * Empty strings, not null, are the unset state that the equals("") checks elsewhere rely on.
     * apiUrl, srvHost, srvPort and the postfixes are filled during login by saveServerConfig,
     * applyUiConfig and applyUserDevice.
     */
    public String username = "", password = "", serverName = "", clientSecret = "", clientId = "", apiUrl = "", firstName = "", lastName = "",
            domain = "", userAddress = "", apiHostname = "", deviceId = "", extraText = "", versionName = "", srvHost = "", srvPort = "",
            loginDevicePostfix = "", tabletLoginDevicePostfix = "", subscriberName = "", postfix = "", aorHost = "", feedbackEmail = "", maxSmsSize = "", ssoTimeout = "",
            userScope = "", portalSocketUrl = "", srvRecord = "";
    /**
     * Set from the subscriber record in saveSubscriberInfo. userName here is the subscriber's user
     * part, kept apart from the login username field above.
     */
    private String userName = "", email = "", dialPlan = "", message = "";
    /**
     * Null until the subscriber record carries a time_zone key; getUtcOffset then falls back to
     * the device's default zone.
     */
    private String timeZoneId;
    /**
     * Raw apiversion string from the version request. It is filled by a background task, so
     * isLegacyApiVersion and getMajorApiVersion see an empty value, giving false and 0, until that
     * task finishes.
     */
    private String apiVersionText = "";
    public final ArrayList<String> codecAllowList = new ArrayList<>();
    /**
     * customSipPort stays -1 until MOBILE_CUSTOM_SIP_PORT parses as an integer. telephonyTimeoutMs
     * is in milliseconds while the config gives seconds. applyUserDevice never sets expires below
     * 30.
     */
    public int versionCode = 0, customSipPort = -1, telephonyTimeoutMs = 5000, expires = 30, versionCodeValue = -1;
    /** Audio route of the current call (a CallAudioState route constant), -1 when there is no call. */
    public int defaultIndex = -1;
    public boolean groupChatEnabled = false, mobileCallbackEnabled = true, mmsEnabled = false, uiConfigApplied = false, defaultTrue = true, defaultFalse = false,
            contactsEnabled = false, gravatarEnabled = false, gravatarProxy = false;
    /**
     * Size limit replaced by PORTAL_CHAT_FILE_SIZE_LIMIT when that value parses, and restored to
     * this value when it does not.
     */
    public long maxMmsSize = 20000000;
    /**
     * Default SIP transport. saveServerConfig and applyUiConfig overwrite it from the server's tcp
     * flag and the chosen registration server.
     */
    public TransportType transport = TransportType.Tcp;
    public String authKey = "";
    public ArrayList<ContactNumber> smsMmsNumbers = new ArrayList<ContactNumber>(); //MMS-capable numbers.
    /**
     * parseSmsNumbers only appends to this list and never clears it. getChatTitleRes reads its
     * size.
     */
    private final ArrayList<ContactNumber> smsNumbers = new ArrayList<>(); //All SMS and MMS numbers.
    /**
     * Codec names from MOBILE_ENABLED_CODEC_LIST_AUDIO that the core supports, or null when the
     * key is absent. orderCodecsByUiConfig, matchesAnyCodec and describeCodecs read it without a
     * null check.
     */
    public ArrayList<String> codecList;
    /**
     * Static, so it survives resetPreferences replacing the instance. loadCallQueueStatuses
     * rebuilds it from the UI configuration.
     */
    private static final List<String> callQueueStatuses = new ArrayList<>();
    /**
     * Priority order used by sortAudioCodecs and the allow list used by applyDefaultCodecs. A
     * payload type matches when its MIME type equals an entry, ignoring case.
     */
    private static final String[] preferredCodecs = {
            "opus",
            "G722",
            "PCMU",
            "PCMA",
            "G729"
    };

    /**
     * Replaced by the comma-separated MOBILE_EMERGENCY_NUMBER list when that key is present and
     * non-empty; otherwise stays empty.
     */
    public ArrayList<String> emergencyNumbers = new ArrayList<>();
    /**
     * Copied from UI config on every applyUiConfig, including null when a key is missing.
     * hasIframe needs both the name and the URL to be non-empty.
     */
    public String iframeName = null, iframeIcon = null, iframeUrl = null;
    public int encryptionMode = encryptionNone;
    /**
     * Lower-case carrier names checked by isMmsCapable. setSupportedMmsCarriers clears these
     * defaults when the config supplies its own list.
     */
    public final ArrayList<String> supportedMmsCarriers = new ArrayList<>(Arrays.asList(new String[]{"bandwidth", "inteliquent"}));

    /**
     * Builds an empty session without any network calls. Used for the initial static instance and
     * by resetPreferences.
     */
    public UserSession() {
    }

    /**
     * True unless the stored UI config holds MOBILE_ANDROID_SHOW_CONTACTS with a value that
     * isTruthy rejects.
     */
    public static boolean showContacts(Context context) {
        return getUiConfigBoolean("MOBILE_ANDROID_SHOW_CONTACTS", true, context);
    }

    /**
     * Reorders codecs so those named in preferredCodecs come first, in that list's order, followed
     * by the rest in their original order. Each outer pass takes every match, so two opus variants
     * both land in the opus slot. Matched entries are set to null in the caller's array, which is
     * how the second loop finds the leftovers, so the argument is changed. Example: [PCMU, speex,
     * opus] becomes [opus, PCMU, speex].
     */
    private PayloadType[] sortAudioCodecs(PayloadType[] codecs) {

        PayloadType[] sortedCodecs = new PayloadType[codecs.length];
        int codecIndex = 0;
        for (int i = 0; i < preferredCodecs.length; i++) {

            for (int j = 0; j < codecs.length; j++) {

                if (codecs[j] != null && codecs[j].getMimeType().equalsIgnoreCase(preferredCodecs[i])) {

                    sortedCodecs[codecIndex] = codecs[j];
                    codecs[j] = null;
                    codecIndex++;
                }
            }
        }

        for (int j = 0; j < codecs.length; j++) {

            if (codecs[j] != null) {

                sortedCodecs[codecIndex] = codecs[j];
                codecIndex++;
            }
        }

        return sortedCodecs;
    }

    /**
     * Exact, case-insensitive MIME match against preferredCodecs. applyDefaultCodecs enables only
     * the payload types for which this is true.
     */
    private boolean isPreferredCodec(PayloadType pt) {

        for (int i = 0; i < preferredCodecs.length; i++) {

            if (pt.getMimeType().equalsIgnoreCase(preferredCodecs[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * A config entry without a colon matches when the entry contains the payload's MIME type. An
     * entry with a colon must also contain the clock rate, or contain the channel count after its
     * first colon. Example: "opus:48000" matches opus at 48000 Hz, and plain "G722" matches a
     * payload type whose MIME type is G722.
     */
    private boolean matchesCodec(String codec, PayloadType pt) {
        if (codec.contains(":")) {
            return containsIgnoreCase(codec, pt.getMimeType()) && (containsIgnoreCase(codec, Integer.toString(pt.getClockRate())) || matchesChannels(codec, pt));
        } else {
            return containsIgnoreCase(codec, pt.getMimeType());
        }
    }

    /**
     * Uses the same two-pass ordering as sortAudioCodecs but follows codecList, so the order
     * written in MOBILE_ENABLED_CODEC_LIST_AUDIO becomes the order handed to the core. Unmatched
     * codecs keep their relative order at the end. Entries of the argument are nulled as they are
     * taken.
     */
    private PayloadType[] orderCodecsByUiConfig(PayloadType[] codecs) {

        AppLog.debug("rearrangeArrayUIConfig", describeCodecs(codecs));
        PayloadType[] sortedCodecs = new PayloadType[codecs.length];
        int codecIndex = 0;
        for (int i = 0; i < instance.codecList.size(); i++) {
            for (int j = 0; j < codecs.length; j++) {
                if (codecs[j] != null && matchesCodec(instance.codecList.get(i), codecs[j])) {
                    sortedCodecs[codecIndex] = codecs[j];
                    codecs[j] = null;
                    codecIndex++;
                }
            }
        }

        for (int j = 0; j < codecs.length; j++) {
            if (codecs[j] != null) {

                sortedCodecs[codecIndex] = codecs[j];
                codecIndex++;
            }
        }

        return sortedCodecs;

    }

    /**
     * Both sides are lower-cased with the default locale before the substring test.
     */
    private boolean containsIgnoreCase(String str, String subString) {
        return str.toLowerCase().contains(subString.toLowerCase());
    }

    /**
     * Parses a token endpoint reply. A null reply shows the login error. An MFA reply, marked by
     * mfa or scope equal to mfa_required, is handed to LoginActivity and processing stops.
     * Otherwise the tokens are accepted only when legacy is true or scope is non-empty. They are
     * stored in encrypted prefs and in ApiManager before fetchSubscriber, because that request
     * needs them. passwordAuth is passed on so the error screen knows which login path failed.
     */
    private void handleAccessTokenResponse(final Context context, String response, final boolean autoLogin, boolean passwordAuth) {

        if (response == null) {

            try {

                AppLog.debug("GetAccessTokenTask", "Return value is NULL");
                LoginActivity.getInstance().showLoginError(autoLogin, passwordAuth);
            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            // If parsing throws, json stays null. The next access to it then throws into the
            // second catch, which shows the login error.
            JSONObject json = null;
            try {

                json = new JSONObject(response);

                if ((json.has("mfa") && json.getString("mfa") //Check for mfa response.
                        .equals("mfa_required")) || (json.has("scope") && json.getString("scope").equals("mfa_required"))) {

                    try {
                        LoginActivity.getInstance().handleMfaResponse(new JsonResponse(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            String accessToken;
            String refreshToken;

            // Both accepted branches read the same two keys. A reply with neither marker, or one
            // missing either token, ends in the catch below.
            try {

                if (json.has("legacy") && json.getBoolean("legacy")) {

                    //Handle if the response has the legacy parameter.
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                } else if (json.has("scope") && !"".equals(json.get("scope"))) {

                    //Handle if the response has the scope parameter with something inside it.
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                } else {

                    throw new Exception("legacyLoginError");
                }

                SharedPreferences sharedPref = SecurePrefs.createEncryptedPrefs(context);
                // Tokens are persisted only when encrypted prefs could be created. The in-memory
                // copies below are set either way.
                if (sharedPref != null) {

                    sharedPref.edit().putString("accesstoken", accessToken).apply();
                    sharedPref.edit().putString("refreshtoken", refreshToken).apply();
                }

                ApiManager.accessToken = accessToken;
                ApiManager.refreshToken = refreshToken;
                // Next step of the chain. It uses the apiUrl that saveServerConfig set earlier.
                fetchSubscriber(context, autoLogin);

            } catch (Exception e) {

                e.printStackTrace();
                try {
                    LoginActivity.getInstance().showLoginError(autoLogin, passwordAuth);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }

            }
        }
    }

    /**
     * Requests new tokens at apiUrl plus oauth2/token/. Success continues through
     * handleAccessTokenResponse with passwordAuth true, and any failure shows the password login
     * error. This is the last fallback after checkSavedTokens and refreshTokens.
     */
    private void fetchTokensWithPassword(final Context context, final boolean autoLogin) {

        LoginManager.requestAccessToken(context, UserSession.instance.apiUrl + "oauth2/token/", new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                AppLog.debug("User", "Successfully fetched tokens with password");
                handleAccessTokenResponse(context, response, autoLogin, true);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                // Logs the headers when the server answered, otherwise only the message. The error
                // screen is shown in both cases.
                if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getAccessTokenTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error != null && error.getMessage() != null) {

                    AppLog.error("Volley error getAccessTokenTask", error.getMessage());
                }
                try {
                    LoginActivity.getInstance().showLoginError(autoLogin, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });
    }

    /**
     * Rebuilds the shared status list from the eight numbered custom status keys, in order,
     * skipping keys that are absent. An empty string value is kept, since only null is filtered
     * out. SecurePrefs must already hold the UI configs, which applyUiConfig ensures by saving
     * them first.
     */
    public static void loadCallQueueStatuses(Context context) {

        callQueueStatuses.clear();
        String status1 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_1", null, context);
        String status2 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_2", null, context);
        String status3 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_3", null, context);
        String status4 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_4", null, context);
        String status5 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_5", null, context);
        String status6 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_6", null, context);
        String status7 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_7", null, context);
        String status8 = getUiConfigValue("PORTAL_CALL_QUEUE_STATUS_CUSTOM_8", null, context);

        if (status1 != null) {
            callQueueStatuses.add(status1);
        }

        if (status2 != null) {
            callQueueStatuses.add(status2);
        }

        if (status3 != null) {
            callQueueStatuses.add(status3);
        }

        if (status4 != null) {
            callQueueStatuses.add(status4);
        }

        if (status5 != null) {
            callQueueStatuses.add(status5);
        }

        if (status6 != null) {
            callQueueStatuses.add(status6);
        }

        if (status7 != null) {
            callQueueStatuses.add(status7);
        }

        if (status8 != null) {
            callQueueStatuses.add(status8);
        }
    }

    /**
     * Reads the server object of the device registration reply into clientSecret, clientId, the
     * API base URLs and the SIP SRV host and port. Spaces are removed from the hostname when
     * building URLs, while apiHostname keeps the raw value. Transport becomes UDP only when tcp is
     * exactly "no". A missing key stops the rest and is only logged, leaving the fields set before
     * it in place.
     */
    private void saveServerConfig(String response, final Context context) {

        String uId = getUserName() + "@" + getDomain() + "@" + getServerName();
        AppLog.info("User", "Crashlytics GetAccessTokenTask uId=" + uId);

        // The crash reporter user id is set only when the subscriber user name is already known.
        // On a fresh login it is still empty here, because saveSubscriberInfo runs later.
        if (!getUserName().equals("")) {

            FirebaseCrashlytics.getInstance().setUserId(uId);
        }

        try {

            JSONObject jObj = new JSONObject(response);
            JSONObject server = jObj.getJSONObject("server");
            instance.clientSecret = server.getString("client_secret");
            instance.clientId = server.getString("client_id");
            ApiManager.apiBaseUrl = "https://" + server.getString("ns_api_hostname").replaceAll(" ", "");
            instance.apiHostname = server.getString("ns_api_hostname");
            instance.srvRecord = server.getString("srv_record");

            AppLog.debug("unformatted domain", server.getString("ns_api_hostname"));
            instance.apiUrl = "https://" + server.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";

            String tempSrv = server.getString("srv_record");
            instance.transport = TransportType.Tcp;

            if (server.getString("tcp").equals("no")) {

                instance.transport = TransportType.Udp;
            }

            try {

                // Splits on the first colon: "host:5061" gives host "host" and port "5061".
                // Without a colon only the host is set and the port keeps its previous value.
                if (tempSrv.contains(":")) {

                    instance.srvHost = tempSrv.substring(0, tempSrv.indexOf(':'));
                    instance.srvPort = tempSrv.substring(tempSrv.indexOf(':') + 1);
                } else {

                    instance.srvHost = tempSrv;
                }
            } catch (Exception e) {

                instance.srvHost = tempSrv;
            }

            ApiManager.ignore("API: " + instance.apiUrl);
            ApiManager.ignore("SRV: " + instance.srvHost);

        } catch (Exception e) {
            AppLog.error("User", context.getString(R.string.user_server_exception));
            e.printStackTrace();
        }
    }

    /**
     * Drops the first nine characters of apiVersionText, cuts any suffix from the first hyphen,
     * and compares major.minor[.sub] with 40.1.4. Example: a remainder of "40.1.3-2" gives 40, 1
     * and 3 and returns true, while "41.0" returns false. Any parse problem, including an empty or
     * short version string, returns false.
     */
    public static boolean isLegacyApiVersion() {

        try {

            String ver = instance.apiVersionText.substring(9);
            if (ver.contains("-")) {

                ver = ver.substring(0, ver.indexOf("-"));
            }

            String[] vers = ver.split("[.]");
            int major = Integer.parseInt(vers[0]);
            int minor = Integer.parseInt(vers[1]);
            int subminor = 0;
            if (vers.length == 3) {

                subminor = Integer.parseInt(vers[2]);
            }

            return major < 40 || (major == 40 && (minor < 1 || (minor == 1 && subminor < 4)));

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the first subscriber in the JSON array and stores its identity, scope, names, dial
     * plan and time zone; email and message are optional. vmail_greeting becomes
     * ApiManager.defaultGreetingIndex, with 0 for an empty or non-numeric value. On success it
     * starts fetchUiConfigs. If a required key is missing, the exception is only logged, the chain
     * does not continue and no login error is shown.
     */
    private void saveSubscriberInfo(final Context context, String response, final boolean autoLogin) {

        AppLog.debug("User", "saveSubscriberInfo: " + response);
        try {

            JSONArray jArray = new JSONArray(response);
            JSONObject userJson = jArray.getJSONObject(0);
            instance.userName = userJson.getString("user");
            instance.domain = userJson.getString("domain");
            // userAddress is built as user@domain from the two values just read.
            instance.userAddress = instance.userName + "@" + instance.domain;
            instance.userScope = userJson.getString("scope");
            instance.userName = userJson.getString("user");
            instance.domain = userJson.getString("domain");
            instance.message = userJson.has("message") ? userJson.getString("message") : "";
            instance.firstName = userJson.getString("first_name");
            instance.lastName = userJson.getString("last_name");
            if (userJson.has("email")) {

                instance.email = userJson.getString("email");
            }
            instance.dialPlan = userJson.getString("dial_plan");

            if (!userJson.getString("vmail_greeting").equals("")) {

                try {
                    ApiManager.defaultGreetingIndex = Integer.parseInt(userJson.getString("vmail_greeting"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    ApiManager.defaultGreetingIndex = 0;
                }
            } else {

                ApiManager.defaultGreetingIndex = 0;
            }

            if (userJson.has("time_zone")) {

                instance.timeZoneId = userJson.getString("time_zone");
            }

            fetchUiConfigs(context, autoLogin);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts the final login requests, which run independently of each other. A background task
     * fetches the API version and sets contactsEnabled. The SMS number request fills smsNumbers.
     * The device request either applies the existing device or creates one, and both of those
     * paths call finishLogin. Because these requests are not chained, finishLogin can run before
     * the version and SMS numbers arrive. Last, unless MOBILE_ANDROID_ENABLED is false, the server
     * and user names are saved to preferences.
     */
    private void fetchUserSettings(final Context context, final boolean autoLogin) {

        LinphoneActivity.executor.submit(new Runnable() {

            @Override
            public void run() {

                try {

                    // Runs on LinphoneActivity.executor, so apiVersionText and contactsEnabled are
                    // written from a background thread.
                    JSONObject versionJson = ApiManager.requestJson("version", "version", "", AuthTokenManager.getUserAgent(context));
                    if (versionJson.has("apiversion")) {

                        instance.apiVersionText = versionJson.getString("apiversion");
                        AppLog.debug("API Version", instance.apiVersionText);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                instance.contactsEnabled = ResidentialChecker.getInstance().checkResidential(context);
            }
        });

        LoginManager.requestSmsNumber(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                parseSmsNumbers(response);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                // SMS numbers are optional. Errors are logged only when the server answered, and
                // login continues either way.
                if (error == null) return;
                if (error.networkResponse == null) return;

                if (error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getSmsNumbersTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error.getMessage() != null) {

                    AppLog.error("Volley error getSmsNumbersTask", error.getMessage());
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });

        LoginManager.requestDevice(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                try {

                    JSONArray jArray = new JSONArray(response);
                    // An empty device list, an unparsable reply or a failed request all lead to
                    // makeUserDevice, so this step ends in either a device or a login error.
                    if (jArray.length() == 0) {

                        makeUserDevice(context);
                    } else {

                        applyUserDevice(jArray, autoLogin, context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    makeUserDevice(context);

                }
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getUserDeviceTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error != null && error.getMessage() != null) {

                    AppLog.error("Volley error getUserDeviceTask", error.getMessage());
                }

                makeUserDevice(context);
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        }, isTablet(LoginActivity.getInstance()));

        // Two preference files are written. The server and user names go to the first, and the
        // username also goes to the file named by user_preferences_file_key.
        if (getUiConfigBoolean("MOBILE_ANDROID_ENABLED", true, context)) {

            SharedPreferences sharedpref = context.getSharedPreferences("LanraLinApp", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpref.edit();
            editor.putString("servername", UserSession.instance.serverName);
            editor.putString("username", UserSession.instance.username);
            editor.apply();

            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            settings.edit().putString("username", UserSession.instance.username).apply();
        }
    }

    /**
     * Saves the UI config reply first so that every getUiConfigValue below reads the new values,
     * then derives session state from it. The registration host is taken from
     * MOBILE_REGISTRATION_SERVER first, then the server's SRV record, then the API hostname.
     * Codecs are loaded and applied to the core, and each optional key overwrites its field only
     * when present and non-empty. Any exception shows the login error, and fetchUiConfigs still
     * calls fetchUserSettings afterwards.
     */
    private void applyUiConfig(String response, boolean autoLogin, Context context) {

        try {

            SecurePrefs.saveUiConfigs(response, context);
            String uiConfigServer = getUiConfigValue("MOBILE_REGISTRATION_SERVER", null, context);
            loadCallQueueStatuses(context);

            AppLog.debug("SRV Record Printout", "UIConfig: " + uiConfigServer + ", MLP Srv Record: " + instance.srvRecord + ", API Hostname: " + instance.apiUrl);
            if (uiConfigServer != null && !"".equals(uiConfigServer)) {

                AppLog.warn("User", "MOBILE_REGISTRATION_SERVER " + uiConfigServer);
                AppLog.debug("Srv Record", "Using UIconfig");
                instance.srvHost = uiConfigServer;
                // A DNS SRV-style prefix picks the transport and is then stripped. The checks run
                // udp, tcp, tls in that order, so if several prefixes are present the last one
                // checked wins. Example: "_sip._tls.host" becomes "host" with TLS.
                if (instance.srvHost.contains("_sip._udp.")) {

                    AppLog.debug("Srv Record", "Using UDP transport with UIConfig");
                    instance.srvHost = instance.srvHost.replace("_sip._udp.", "");
                    instance.transport = TransportType.Udp;
                }

                if (instance.srvHost.contains("_sip._tcp.")) {

                    AppLog.debug("Srv Record", "Using TCP transport with UIConfig");
                    instance.srvHost = instance.srvHost.replace("_sip._tcp.", "");
                    instance.transport = TransportType.Tcp;
                }

                if (instance.srvHost.contains("_sip._tls.")) {

                    AppLog.debug("Srv Record", "Using TLS transport with UIConfig");
                    instance.srvHost = instance.srvHost.replace("_sip._tls.", "");
                    instance.transport = TransportType.Tls;
                }

                // Set only on this branch, marking that the registration host came from UI config.
                instance.uiConfigApplied = true;
            } else if (instance.srvRecord != null && !instance.srvRecord.equals("")) {

                AppLog.debug("Srv Record", "Using srv record from MLP");
                // The SRV record branch always uses UDP. With a colon the record is split into
                // host and port; without one only the host is set.
                if (instance.srvRecord.contains(":")) {

                    instance.srvHost = instance.srvRecord.substring(0, instance.srvRecord.indexOf(":"));
                    instance.srvPort = instance.srvRecord.substring(instance.srvRecord.indexOf(":") + 1);
                    AppLog.debug("Srv Record", "Using UDP transport with MLP srv, port number is " + instance.srvPort);

                } else {

                    AppLog.debug("Srv Record", "Using UDP transport with MLP srv, no port specified, will enable dns srv");
                    instance.srvHost = instance.srvRecord;
                }

                instance.transport = TransportType.Udp;
            } else {

                AppLog.debug("Srv Record", "Using api hostname with UDP transport, no port number specified, will enable dns srv");
                // Recovers the bare hostname by removing the scheme and path that saveServerConfig
                // added around it.
                instance.srvHost = instance.apiUrl.replace("https://", "").replace("/ns-api/", "");
                instance.transport = TransportType.Udp;
            }

            // Must run after the core exists, since loadEnabledCodecs filters names against the
            // core's payload types.
            instance.codecList = loadEnabledCodecs(context);

            String loginDevicePostfix = getUiConfigValue("MOBILE_ANDROID_LOGIN_DEVICE_POSTFIX", null, context);
            String tabletLoginDevicePostfix = getUiConfigValue("MOBILE_ANDROID_TABLET_LOGIN_DEVICE_POSTFIX", null, context);
            String portalSocketHostname = getUiConfigValue("PORTAL_SOCKET_HOSTNAME", null, context);
            String feebackEmail = getUiConfigValue("MOBILE_ANDROID_FEEDBACK_EMAIL", null, context);
            String maxSmsSize = getUiConfigValue("PORTAL_MMS_MAX_SIZE", null, context);
            String mmsEnabled = getUiConfigValue("MOBILE_ANDROID_MULTIMEDIA_CHAT_ENABLED", null, context);
            String groupChatEnabled = getUiConfigValue("MOBILE_ANDROID_GROUP_CHAT_ENABLED", null, context);
            String ssoTimeout = getUiConfigValue("MOBILE_ANDROID_SSO_TIMEOUT", null, context);
            String emergencyNumbers = getUiConfigValue("MOBILE_EMERGENCY_NUMBER", null, context);
            String tokenRefreshInterval = getUiConfigValue("MOBILE_REFRESH_TOKENS_INTERVAL", null, context);
            String maxFileSize = getUiConfigValue("PORTAL_CHAT_FILE_SIZE_LIMIT", null, context);
            String telephonyTimeout = getUiConfigValue("MOBILE_ANDROID_TELEPHONY_TIMEOUT_INTERVAL", null, context);
            String customSipPort = getUiConfigValue("MOBILE_CUSTOM_SIP_PORT", null, context);
            String useGravatarProxy = getUiConfigValue("MOBILE_ANDROID_USE_GRAVATAR_PROXY", null, context);
            String gravatarEnabled = getUiConfigValue("MOBILE_ANDROID_GRAVATAR_ENABLED", null, context);
            String mmsCarriers = getUiConfigValue("PORTAL_MMS_GROUP_MESSAGING_SUPPORTED_CARRIERS", null, context);
            String iframeName = getUiConfigValue("MOBILE_ANDROID_IFRAME_NAME", null, context);
            String iframeUrl = getUiConfigValue("MOBILE_ANDROID_IFRAME_URL", null, context);
            String iframeIcon = getUiConfigValue("MOBILE_ANDROID_IFRAME_ICON", null, context);
            // A missing key keeps the default of true.
            instance.mobileCallbackEnabled = getUiConfigBoolean("MOBILE_ANDROID_MOBILE_CALLBACK_ENABLED", true, context);

            // Blank postfixes are ignored, so applyUserDevice falls back to "m" or "t".
            if (loginDevicePostfix != null && !loginDevicePostfix.equals("")) {

                instance.loginDevicePostfix = loginDevicePostfix;
            }

            if (tabletLoginDevicePostfix != null && !tabletLoginDevicePostfix.equals("")) {

                instance.tabletLoginDevicePostfix = tabletLoginDevicePostfix;
            }

            PayloadType[] pte;
            // With no usable codec list the built-in preferences decide. A RuntimeException from
            // the core is swallowed so the rest of the config still applies.
            if (instance.codecList == null || instance.codecList.isEmpty()) {

                AppLog.debug("Audio codecs", "Using default codecs");

                try {
                    applyDefaultCodecs();
                } catch (RuntimeException e) {

                }

                pte = CoreManager.getCore().getAudioPayloadTypes();
                for (int i = 0; i < pte.length; i++) {

                    PayloadType pt = pte[i];
                    AppLog.debug("AUDIO CODECS IN USE", "Name: " + pt.getMimeType()
                        + ", Clock rate: " + pt.getClockRate()
                        + ", Channels: " + pt.getChannels()
                        + ", ENABLED: " + pt.enabled() + "!!");
                }

            }

            if (instance.codecList != null) {

                AppLog.debug("Audio codecs", "Using UIConfig codecs");
                applyUiCodecs();

                pte = CoreManager.getCore().getAudioPayloadTypes();
                for (int i = 0; i < pte.length; i++) {

                    PayloadType pt = pte[i];
                    AppLog.debug("AUDIO CODECS IN USE", "Name: " + pt.getMimeType()
                        + ", Clock rate: " + pt.getClockRate()
                        + ", Channels: " + pt.getChannels()
                        + ", ENABLED: " + pt.enabled() + "!!");
                }
            }

            if (portalSocketHostname != null && !portalSocketHostname.equals("")) {

                // Spaces are removed and https is prefixed, the same way saveServerConfig builds
                // the API URL.
                instance.portalSocketUrl = "https://" + portalSocketHostname.replaceAll(" ", "");
                AppLog.debug("Portal socket hostname", portalSocketHostname);
            }

            if (feebackEmail != null && !feebackEmail.equals("")) {

                AppLog.debug("Feedback email", feebackEmail);
                instance.feedbackEmail = feebackEmail;
            }

            if (maxSmsSize != null && !maxSmsSize.equals("")) {

                AppLog.debug("Max SMS Size", maxSmsSize);
                instance.maxSmsSize = maxSmsSize;
            }

            if (mmsEnabled != null && !mmsEnabled.equals("")) {

                AppLog.debug("MMS Enabled", mmsEnabled);
                instance.mmsEnabled = isTruthy(mmsEnabled);
            }

            if (groupChatEnabled != null && !groupChatEnabled.equals("")) {

                AppLog.debug("Group Chat Enabled", groupChatEnabled);
                instance.groupChatEnabled = isTruthy(groupChatEnabled);
            }

            if (ssoTimeout != null && !ssoTimeout.equals("")) {

                AppLog.debug("SSO Timeout", ssoTimeout);
                instance.ssoTimeout = ssoTimeout;
            }

            if (emergencyNumbers != null && !emergencyNumbers.equals("")) {

                // Tokens are kept exactly as written between commas, without trimming. The new
                // list replaces the old one only when the key is non-empty.
                StringTokenizer tokenizer = new StringTokenizer(emergencyNumbers, ",");
                ArrayList<String> numberList = new ArrayList<>();
                while (tokenizer.hasMoreTokens()) {

                    numberList.add(tokenizer.nextToken());
                }

                AppLog.debug("Emergency Numbers", numberList.toString());
                instance.emergencyNumbers = numberList;
            }

            // The interval is in seconds. KEEP leaves an already scheduled worker with the same
            // unique name unchanged, so a new interval has no effect while that work exists.
            // WorkManager raises periods below its fifteen-minute minimum. A non-numeric value is
            // caught and logged.
            if (tokenRefreshInterval != null && !tokenRefreshInterval.equals("")) {

                try {
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork("TokenRefreshWorker", ExistingPeriodicWorkPolicy.KEEP,
                            new PeriodicWorkRequest.Builder(TokenRefreshWorker.class, Long.parseLong(tokenRefreshInterval), TimeUnit.SECONDS).build());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (maxFileSize != null && !maxFileSize.equals("")) {

                try {
                    instance.maxMmsSize = Long.parseLong(maxFileSize);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    instance.maxMmsSize = 20000000;
                }
            }

            if (telephonyTimeout != null && !telephonyTimeout.equals("")) {

                try {
                    // The config value is in seconds: "7" becomes 7000. A bad value keeps the
                    // previous timeout.
                    instance.telephonyTimeoutMs = Integer.parseInt(telephonyTimeout) * 1000;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (customSipPort != null && !customSipPort.equals("")) {

                AppLog.debug("Sip port UIConfig", customSipPort);

                try {
                    instance.customSipPort = Integer.parseInt(customSipPort);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (useGravatarProxy != null && !useGravatarProxy.equals("")) {

                instance.gravatarProxy = isTruthy(useGravatarProxy);
            }

            if (gravatarEnabled != null && !gravatarEnabled.equals("")) {

                instance.gravatarEnabled = isTruthy(gravatarEnabled);
            }

            // The literal string "null" is treated as absent, like an empty value.
            if (mmsCarriers != null && !mmsCarriers.equals("") && !mmsCarriers.equalsIgnoreCase("null")) {

                setSupportedMmsCarriers(mmsCarriers);
            }

            // Assigned unconditionally, so a missing key clears a value set by an earlier config.
            instance.iframeName = iframeName;
            instance.iframeIcon = iframeIcon;
            instance.iframeUrl = iframeUrl;

        } catch (Exception e) {

            e.printStackTrace();

            try {

                if (LoginActivity.getInstance() != null) {

                    LoginActivity.getInstance().showLoginError(autoLogin, false);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads the first device record: subscriber display name, AOR host, registration postfix,
     * authentication key, media encryption and registration expiry. JSON errors inside are logged
     * and login still finishes. Other exceptions, such as an AOR without "@" or an expires value
     * with no digits, fall to the outer catch and show the login error instead.
     */
    private void applyUserDevice(JSONArray response, boolean autoLogin, Context context) {

        try {

            if (response.length() > 0) {

                JSONObject userJson = response.getJSONObject(0);

                try {

                    if (userJson.has("sub_fullname")) {

                        instance.subscriberName = userJson.getString("sub_fullname");
                    } else if (userJson.has("subscriber_name")) {

                        instance.subscriberName = userJson.getString("subscriber_name");
                    } else {

                        instance.subscriberName = "";
                    }

                    // Example: "sip:1001@host" becomes "1001@host" and splits into user and host;
                    // only the host part is kept.
                    String uri = userJson.getString("aor");
                    uri = uri.replace("sip:", "");
                    String[] array = uri.split("@");

                    boolean isTablet = isTablet(LoginActivity.getInstance());
                    if (isTablet) {

                        // The postfix is aor_user plus "t" on tablets or "m" otherwise, unless a
                        // custom postfix was configured; aor_user "1001" on a phone gives "1001m".
                        // Tablet detection needs LoginActivity to exist, otherwise the phone form
                        // is used.
                        instance.postfix = userJson.getString("aor_user") + (instance.tabletLoginDevicePostfix.equals("") ? "t" : instance.tabletLoginDevicePostfix);

                    } else {

                        instance.postfix = userJson.getString("aor_user") + (instance.loginDevicePostfix.equals("") ? "m" : instance.loginDevicePostfix);
                    }

                    AppLog.debug("Postfix", instance.postfix);
                    instance.aorHost = array[1];
                    instance.authKey = userJson.getString("authentication_key");

                    if (userJson.has("call_processing_rule")) {

                        String callProcessingRule = userJson.getString("call_processing_rule");
                        // SRTP is checked first. "SoRTP" does not contain "SRTP", so the two cases
                        // do not overlap. A rule matching neither leaves encryptionMode unchanged.
                        if (callProcessingRule.contains("SRTP") || callProcessingRule.contains("srtp")) {

                            instance.encryptionMode = encryptionSrtp;
                        } else if (callProcessingRule.contains("SoRTP") || callProcessingRule.contains("sortp") || callProcessingRule.contains("SORTP")) {

                            instance.encryptionMode = encryptionSortp;
                        }
                    }

                    if (userJson.has("expires") && !userJson.getString("expires").equals("") && !userJson.getString("expires").equalsIgnoreCase("null")) {

                        // Non-digits are stripped before parsing, and the result is raised to at
                        // least 30: "3600" stays 3600, while "20s" gives 20 and then 30.
                        String expiresString = userJson.getString("expires").replaceAll("\\D", "");
                        int expiresInt = Integer.parseInt(expiresString);
                        instance.expires = Math.max(expiresInt, 30);

                    } else {

                        AppLog.debug("User", "Expires value for user device is null or unexpected, setting expires to default of 30");
                        instance.expires = 30;
                    }

                } catch (JSONException e1) {

                    ApiManager.ignore("Error encountered: " + e1.getClass().getName());
                    e1.printStackTrace();
                }
            }

            try {
                LoginActivity.getInstance().finishLogin(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

            e.printStackTrace();
            try {
                LoginActivity.getInstance().showLoginError(autoLogin, false);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Adds every number in the SMS number reply to smsNumbers. A number is flagged MMS-capable
     * when mmsCapable or groupMMSCapable is the string "true", and group-capable from
     * groupMMSCapable alone. It enters smsMmsNumbers only when mmsCapable reads as boolean true
     * and an equal entry is not already there. A malformed entry stops the loop, keeping the
     * numbers added before it.
     */
    private void parseSmsNumbers(String response) {

        try {
            JSONArray jArray = new JSONArray(response);

            for (int i = 0; i < jArray.length(); i++) {

                JSONObject json = (JSONObject) jArray.get(i);

                ContactNumber smsContactNumber = new ContactNumber(
                        json.getString("number"),
                        json.getString("application"),
                        json.getString("domain"),
                        json.getString("dest"),
                        json.getString("carrier"),
                        (json.has("mmsCapable") && json.getString("mmsCapable").equals("true")) || (json.has("groupMMSCapable") && json.getString("groupMMSCapable").equals("true")),
                        json.has("groupMMSCapable") && json.getString("groupMMSCapable").equals("true"));

                instance.smsNumbers.add(smsContactNumber);

                AppLog.debug("SMS Number Obj", json.toString());
                if (json.has("mmsCapable") && json.getBoolean("mmsCapable") && !instance.smsMmsNumbers.contains(smsContactNumber)) {

                    instance.smsMmsNumbers.add(smsContactNumber);
                }
            }

        } catch (Exception e) {
            AppLog.error("User", "General exception in GetUIConfigsTask" + e.getMessage());
            ApiManager.ignore("Error encountered: " + e.getClass().getName());
        }
    }

    public static void setEmail(String newValue) {
        instance.email = newValue;
    }

    /**
     * instance is set when the class loads and is only ever replaced by another object, so the
     * null branch in these getters is not reached by the code shown.
     */
    public static String getApiUrl() {

        if (instance != null) {

            return instance.apiUrl;
        } else {

            return null;
        }
    }

    public static void setFirstName(String newValue) {
        instance.firstName = newValue;
    }

    public static void setLastName(String newValue) {
        instance.lastName = newValue;
    }

    /**
     * Picks the combined title once at least one SMS number has been parsed, so the result can
     * change after login completes.
     */
    public static int getChatTitleRes() {

        if (instance.smsNumbers.size() > 0) {
            return R.string.title_chat_and_sms;

        } else {

            return R.string.title_chat;
        }
    }

    public static void setMessage(String newValue) {
        instance.message = newValue;
    }

    public static String getClientId() {

        if (instance != null) {

            return instance.clientId;
        } else {

            return null;
        }
    }

    /**
     * True when any codecList entry matches, using the same rules as matchesCodec. This decides
     * which payload types applyUiCodecs enables.
     */
    private boolean matchesAnyCodec(PayloadType pt) {

        for (String codec : instance.codecList) {
            if (codec.contains(":")) {
                if (containsIgnoreCase(codec, pt.getMimeType())
                        && (containsIgnoreCase(codec, Integer.toString(pt.getClockRate())) || matchesChannels(codec, pt))) {

                    return true;
                }
            } else {
                if (containsIgnoreCase(codec, pt.getMimeType())) {

                    return true;
                }
            }
        }

        return false;
    }

    public static String getClientSecret() {

        if (instance != null) {

            return instance.clientSecret;
        } else {

            return null;
        }
    }

    /**
     * Hands out the result of CollectionUtils.copyOf rather than the static list itself.
     */
    public static List<String> getCallQueueStatuses() {
        return CollectionUtils.copyOf(callQueueStatuses);
    }

    /**
     * Installs the saved tokens and probes them with a subscriber request. Success skips token
     * fetching and continues at saveSubscriberInfo. Failure tries refreshTokens, which falls back
     * to a password fetch in turn. pass being non-null marks the attempt as password-based for the
     * error screen.
     */
    private void checkSavedTokens(final Context context, final boolean autologin, String accessToken, String refreshToken, final String pass) {

        ApiManager.accessToken = accessToken;
        ApiManager.refreshToken = refreshToken;
        LoginManager.requestSubscriber(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                AppLog.debug("User", "Saved access + refresh tokens were still valid -- continuing");
                saveSubscriberInfo(context, response, autologin);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                AppLog.error("User", "Access + refresh tokens are no longer valid -- getting new ones");
                if (error != null) logTokenError(error);
                refreshTokens(pass != null, context, autologin);
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });
    }

    /**
     * Sorts the core's audio payload types by preferredCodecs, enables exactly those in the list
     * and disables the rest. It then hands the sorted array back to the core so the core keeps
     * that order.
     */
    private void applyDefaultCodecs() {
        PayloadType[] codecs = sortAudioCodecs(CoreManager.getCore().getAudioPayloadTypes());
        for (int i = 0; i < codecs.length; i++) {

            PayloadType pt = codecs[i];
            if (isPreferredCodec(pt)) {

                AppLog.debug("Allowed audio codec", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels());

                pt.enable(true);
            } else {

                pt.enable(false);
            }
        }

        CoreManager.getCore().setAudioPayloadTypes(codecs);
    }

    /**
     * Uses the refresh token at the same token endpoint. Success goes through
     * handleAccessTokenResponse; failure falls back to fetchTokensWithPassword.
     */
    private void refreshTokens(final boolean fromPassword, final Context context, final boolean autoLogin) {

        AppLog.debug("User", "Trying to refresh tokens before re-fetching new tokens...");
        LoginManager.requestTokenRefresh(context, UserSession.instance.apiUrl + "oauth2/token/", new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                AppLog.debug("User", "Refresh tokens worked, saving info and getting subscribers");
                handleAccessTokenResponse(context, response, autoLogin, fromPassword);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                if (error != null) logTokenError(error);
                fetchTokensWithPassword(context, autoLogin);
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });
    }

    public static String getDialPlan() {

        if (instance != null) {

            return instance.dialPlan;
        } else {

            return null;
        }
    }

    /**
     * Turns a signed "hh:mm" offset into an hour string. Minutes take the sign of the hour part,
     * and the fraction is scaled to hundredths: 30 minutes gives 50.0, which is formatted through
     * TimeFormat.parseLooseInt. The sign is written as "-" for zero or positive totals and left
     * out for negative ones. Example: "+05:00" gives "-5 HOUR", and "-03:30" gives a total of -210
     * minutes, no sign and absolute hours 3.
     */
    private String formatUtcOffset(String utcOffset) {

        String[] parts = utcOffset.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        // parts[0] "-03" parses to -3, but the minutes carry no sign, so they are negated by hand
        // to keep the total consistent.
        int totalMinutes = (hours * 60) + (parts[0].startsWith("-") ? -minutes : minutes);
        int absTotalMinutes = Math.abs(totalMinutes);
        int absHours = absTotalMinutes / 60;
        double remainingMinutes = (minutes * 100) / 60.0;
        Log.d("User", "utcOffsetToHours: RemainingMinutes: " + remainingMinutes + " Hours: " + hours + " Minutes: " + minutes + " Total minutes: " + totalMinutes
                + " Absolute total minutes: " + absTotalMinutes + " Absolute hours: " + absHours);

        String sign = totalMinutes < 0 ? "" : "-";
        if (remainingMinutes != 0) {

            return String.format(Locale.getDefault(), "%s%d%s HOUR", sign, absHours, "." + TimeFormat.parseLooseInt(String.valueOf(remainingMinutes)));

        } else {

            return String.format(Locale.getDefault(), "%s%d HOUR", sign, absHours);
        }
    }

    public static String getDomain() {

        if (instance != null) {

            return instance.domain;
        } else {

            return null;
        }
    }

    public static boolean showVoicemail(Context context) {
        return getUiConfigBoolean("MOBILE_ANDROID_SHOW_VOICEMAIL", true, context);
    }

    public static String getEmail() {

        if (instance != null) {

            return instance.email;
        } else {

            return null;
        }
    }

    public static String getUserName() {

        if (instance != null) {

            return instance.userName;
        } else {

            return null;
        }
    }

    public static String getFirstName() {

        if (instance != null) {

            return instance.firstName;
        } else {

            return null;
        }
    }

    /**
     * The order follows MOBILE_REVERSE_NAME_DISPLAY_ORDER. An empty name still leaves the
     * separating space.
     */
    public static String getDisplayName(Context context) {

        if (UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false, context)) {

            return getLastName()
                + " "
                + getFirstName();
        } else {

            return getFirstName()
                + " "
                + getLastName();
        }
    }

    /**
     * Takes the first character of each non-empty name in display order. A user with only a first
     * name gets one letter, and a user with neither name gets an empty string.
     */
    public static String getInitials(Context context) {

        String initials = "";

        if (getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false, context)) {

            if (!"".equals(getLastName())) {

                initials += getLastName().substring(0, 1);
            }

            if (!"".equals(getFirstName())) {

                initials += getFirstName().substring(0, 1);
            }

        } else {

            if (!"".equals(getFirstName())) {

                initials += getFirstName().substring(0, 1);
            }

            if (!"".equals(getLastName())) {

                initials += getLastName().substring(0, 1);
            }
        }

        return initials;
    }

    public static String getLastName() {

        if (instance != null) {

            return instance.lastName;
        } else {

            return null;
        }
    }

    /**
     * Compares the number from getMajorApiVersion with 41. An empty version string yields 0 and
     * therefore false.
     */
    public static boolean isApiVersionFortyOnePlus() {

        AppLog.debug("ApiVersionFortyOnePlus", "" + (UserSession.instance.getMajorApiVersion() >= 41));
        return instance != null && UserSession.instance.getMajorApiVersion() >= 41;
    }

    public static String getPassword() {

        if (instance != null) {

            return instance.password;
        } else {

            return null;
        }
    }

    public static String getServerName() {

        if (instance != null) {

            return instance.serverName;
        } else {

            return null;
        }
    }

    public static String getMessage() {

        if (instance != null) {

            return instance.message;
        } else {

            return null;
        }
    }

    /**
     * Loads the subscriber record with the current tokens and passes it to saveSubscriberInfo. Any
     * failure shows the non-password login error.
     */
    private void fetchSubscriber(final Context context, final boolean autoLogin) {

        LoginManager.requestSubscriber(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                saveSubscriberInfo(context, response, autoLogin);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getSubscriber", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error != null && error.getMessage() != null) {

                    AppLog.error("Volley error getSubscriber", error.getMessage());
                }
                try {
                    LoginActivity.getInstance().showLoginError(autoLogin, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });
    }

    /**
     * Loads the UI configuration and, on success, applies it and then always starts
     * fetchUserSettings, even if applying it failed and showed an error.
     */
    private void fetchUiConfigs(final Context context, final boolean autoLogin) {

        LoginManager.requestUiConfig(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                applyUiConfig(response, autoLogin, context);
                fetchUserSettings(context, autoLogin);
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getUiConfigs", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error != null && error.getMessage() != null) {

                    AppLog.error("Volley error getUiConfigs", error.getMessage());
                }
                try {
                    LoginActivity.getInstance().showLoginError(autoLogin, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        });
    }

    public static String getUserAddress() {

        if (instance != null) {

            return instance.userAddress;
        } else {

            return null;
        }
    }

    public static String getUsername() {

        if (instance != null) {

            return instance.username;
        } else {

            return null;
        }
    }

    /**
     * Defaults to false when the key is missing, unlike the show flags, which default to true.
     */
    public static boolean isGranularLogin(Context context) {

        return getUiConfigBoolean("MOBILE_ANDROID_CALL_QUEUE_GRANULAR_LOGIN", false, context);
    }

    public static boolean showGreetings(Context context) {

        return getUiConfigBoolean("MOBILE_ANDROID_SHOW_GREETINGS", true, context);
    }

    /**
     * True only when call center, contacts, voicemail, chat and call history are all turned off.
     */
    public static boolean isChatOnlyMode(Context context) {

        return !isCallCenterEnabled(context)
            && !showContacts(context)
            && !showVoicemail(context)
            && !isChatEnabled(context)
            && !showCallHistory(context);
    }

    public static boolean showAnswerRules(Context context) {

        return getUiConfigBoolean("MOBILE_ANDROID_SHOW_ANSWERRULES", true, context);
    }

    /**
     * Looks only at the part after the first colon: "opus:48000:2" leaves "48000:2", which
     * contains the channel count 2. The test is a plain substring check.
     */
    private boolean matchesChannels(String codec, PayloadType pt) {

        String substring = codec.substring(codec.indexOf(":") + 1);
        return substring.contains(Integer.toString(pt.getChannels()));
    }

    /**
     * MOBILE_ANDROID_CALL_CENTER_ENABLED must be on first. Then either the agent flag from UI
     * config or a call center scope on the subscriber enables the feature.
     */
    public static boolean isCallCenterEnabled(Context context) {

        if (getUiConfigBoolean("MOBILE_ANDROID_CALL_CENTER_ENABLED", false, context)) {

            AppLog.debug("User", "callCenterEnabled via UI config. User scope: " + instance.userScope);
            if (instance.isCallCenterAgent(context)) {

                return true;
            } else {

                return instance.isCallCenterUser();
            }
        } else {

            AppLog.debug("User", "callCenterDisabled via UI config. User scope: " + instance.userScope);
            return false;
        }
    }

    public static boolean showCallHistory(Context context) {
        return getUiConfigBoolean("MOBILE_ANDROID_SHOW_CALLHISTORY", true, context);
    }

    /**
     * Accepts yes, y, true, t, on and 1, ignoring case. Anything else, including null or empty,
     * gives false.
     */
    public static boolean isTruthy(String input) {

        return input != null && !input.equals("")
            && (input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("y") || input.equalsIgnoreCase("true") || input.equalsIgnoreCase("t") || input.equalsIgnoreCase("on")
            || input.equalsIgnoreCase("1"));
    }

    /**
     * The mobile key wins when present. Otherwise the portal recording key decides, defaulting to
     * false.
     */
    public static boolean allowRecording(Context context) {

        return getUiConfigBoolean("MOBILE_ANDROID_RECORD_ALLOW", getUiConfigBoolean("PORTAL_USERS_ALLOW_RECORDING", false, context), context);
    }

    /**
     * False for a null name or array. Otherwise true once any payload type matches under
     * matchesCodec.
     */
    private boolean hasCodec(String codec, PayloadType[] codecs) {

        boolean hasCodec = false;

        if (codec != null && codecs != null) {

            for (PayloadType pt : codecs) {

                if (matchesCodec(codec, pt)) {

                    hasCodec = true;
                    break;
                }
            }
        }

        return hasCodec;
    }

    public static boolean isChatEnabled(Context context) {
        return getUiConfigBoolean("MOBILE_ANDROID_CHAT_ENABLED", true, context);
    }

    /**
     * Asks the server to create the device for this user, as tablet or phone. Success finishes
     * login. Failure shows the error with both flags false, whatever the original login mode.
     */
    private void makeUserDevice(Context context) {

        LoginManager.requestDeviceCreate(context, UserSession.instance.apiUrl, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                AppLog.debug("User", "makeUserDevice response: " + response);
                try {
                    LoginActivity.getInstance().finishLogin(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                try {
                    LoginActivity.getInstance().showLoginError(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {

            }
        }, isTablet(LoginActivity.getInstance()));
    }

    /**
     * Scans the stored config array for the first entry whose config_name equals the key and
     * returns isTruthy of its value. Missing stored configs or a missing key give the default. An
     * entry without the expected fields is logged and skipped. A present key with an unrecognised
     * value gives false, not the default.
     */
    public static boolean getUiConfigBoolean(String configName, boolean defaultConfig, Context context) {

        boolean value = defaultConfig;
        JSONArray array = SecurePrefs.getUiConfigs(context);
        if (array == null) {

            return defaultConfig;
        }

        for (int i = 0; i < array.length(); i++) {

            try {

                if (((JSONObject) array.get(i)).getString("config_name").contentEquals(configName)) {

                    if (((JSONObject) array.get(i)).getString("config_name").equals("MOBILE_ANDROID_ENABLED")) {

                        AppLog.debug("CheckBoolUIConfig", "found MOBILE_ANDROID_ENABLED");
                    }

                    return isTruthy(((JSONObject) array.get(i)).getString("config_value"));
                }
            } catch (JSONException e) {

                ApiManager.ignore("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }

        }

        return value;
    }

    /**
     * Orders the core's payload types by codecList, enables those matching any entry and disables
     * the rest, then writes the array back to the core. codecList must not be null.
     */
    private void applyUiCodecs() {

        PayloadType[] pte = orderCodecsByUiConfig(CoreManager.getCore().getAudioPayloadTypes());
        for (int i = 0; i < pte.length; i++) {

            PayloadType pt = pte[i];
            if (matchesAnyCodec(pt)) {

                AppLog.debug("Allowed audio codec", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels());
                pt.enable(true);
            } else {

                pt.enable(false);
            }
        }

        CoreManager.getCore().setAudioPayloadTypes(pte);
    }

    /**
     * Estimates the physical diagonal from pixel size and dpi and treats 7.8 inches or more as a
     * tablet. Example: 1600 by 2560 pixels at 320 dpi is 5 by 8 inches, about 9.4 inches diagonal,
     * so true. A null activity counts as a phone.
     */
    public static boolean isTablet(final Activity activity) {

        if (activity == null) {

            return false;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        return diagonalInches >= 7.8;
    }

    /**
     * Parses MOBILE_ENABLED_CODEC_LIST_AUDIO into codec names the core actually offers. Returns
     * null when the key is absent or parsing throws, and an empty list when no name matches.
     */
    private ArrayList<String> loadEnabledCodecs(Context context) {
        try {
            String uiConfigCodecList = getUiConfigValue("MOBILE_ENABLED_CODEC_LIST_AUDIO", null, context);
            if (uiConfigCodecList != null) AppLog.debug("Audio codecs UIConfig", uiConfigCodecList);

            if (uiConfigCodecList == null) return null;

            ArrayList<String> codecList = new ArrayList<>();

            //Split on commas when present, otherwise on spaces
            StringTokenizer tokenizer = new StringTokenizer(uiConfigCodecList, uiConfigCodecList.contains(",") ? "," : " ");
            while (tokenizer.hasMoreTokens()) {
                String codec = tokenizer.nextToken().trim();
                // Blank tokens and the literal "null" are dropped, as are names that hasCodec
                // cannot find among the core's audio payload types.
                if (!codec.equals("") && !codec.equalsIgnoreCase("null") && hasCodec(codec, CoreManager.getCore().getAudioPayloadTypes())) {
                    codecList.add(codec);
                }
            }

            return codecList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as getUiConfigBoolean, but returns the raw value string, or the default when
     * absent. PORTAL_LEGACY_WINDOW_BEHAVIOR is limited to force_reset, warn or silent, and any
     * other stored value becomes force_reset.
     */
    public static String getUiConfigValue(String configName, String defaultConfig, Context context) {

        String value = defaultConfig;
        JSONArray array = SecurePrefs.getUiConfigs(context);
        if (array == null) {

            return value;
        }

        for (int i = 0; i < array.length(); i++) {

            try {

                if (((JSONObject) array.get(i)).getString("config_name").contentEquals(configName)) {

                    if ("PORTAL_LEGACY_WINDOW_BEHAVIOR".equals(configName)) {
                        List<String> enumValues = new ArrayList<>(3);
                        enumValues.add("force_reset");
                        enumValues.add("warn");
                        enumValues.add("silent");

                        String responseValue = array.getJSONObject(i).getString("config_value");
                        return enumValues.contains(responseValue) ? responseValue : "force_reset"; //Force reset is the default value for the enum
                    }

                    return array.getJSONObject(i).getString("config_value");
                }
            } catch (JSONException e) {

                ApiManager.ignore("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }

        }

        return value;
    }

    /**
     * Replaces the carrier list from a comma-separated string, or a space-separated one when there
     * are no commas. Each name is trimmed and lower-cased so isMmsCapable can compare without
     * regard to case.
     */
    private void setSupportedMmsCarriers(String carriersString) {

        supportedMmsCarriers.clear();

        StringTokenizer tokenizer = new StringTokenizer(carriersString, carriersString.contains(",") ? "," : " ");

        while (tokenizer.hasMoreTokens()) {

            supportedMmsCarriers.add(tokenizer.nextToken().trim().toLowerCase());
        }

        AppLog.debug("User", "Supported MMS Carriers: " + supportedMmsCarriers.toString());
    }

    /**
     * Resets the static load state of the contact, chat and SMS, and call history fragments.
     */
    public static void resetCaches() {

        ContactFragment.resetLoadState();
        ChatAndSMSFragment.resetState();
        CallHistoryFragment.resetState();
    }

    public String getAorHost() {

        return aorHost;
    }

    public String getPostfix() {
        return postfix;
    }

    public String getApiRoot() {
        return apiUrl;
    }

    public String getApiVersion() {

        if (instance != null) {

            return instance.apiVersionText;
        } else {

            return null;
        }
    }

    /**
     * Builds an avatar URL from a hash of the email. When several addresses are stored, only the
     * part before the first semicolon is used. No email gives an empty string.
     */
    public String getGravatarUrl() {

        if (email != null && email.length() > 0) {

            String e = email;
            if (e.contains(";")) {

                e = e.substring(0, e.indexOf(";"));
            }

            String hash = Contact.md5Hex(e);
            String imgUrl = "https://www.gravatar.com/avatar/" + hash;
            imgUrl += "?d=mp";
            return imgUrl;
        } else {

            return "";
        }
    }

    /**
     * Takes the text between the first space and the first dot of apiVersionText; "v 41.2" gives
     * 41. Returns 0 while the version is unknown. A value without a dot throws.
     */
    public int getMajorApiVersion() {

        if ("".equals(apiVersionText)) return 0;
        String majorApiVersionString = apiVersionText.substring(apiVersionText.indexOf(' ') + 1, apiVersionText.indexOf('.'));
        AppLog.debug("Major API Version", majorApiVersionString);

        return Integer.parseInt(majorApiVersionString);
    }

    public ArrayList<ContactNumber> getSmsNumbers() {

        return smsNumbers;
    }

    public String getTimeZoneId() {

        return timeZoneId;
    }

    /**
     * Builds the log text for orderCodecsByUiConfig. It reads codecList, so that list must be set
     * here too.
     */
    private String describeCodecs(PayloadType[] codecs) {

        String debugString = "UIConfig codecs: " + instance.codecList.toString() + ", Array: ";
        for (PayloadType pt : codecs) {

            debugString += pt.getMimeType() + ", ";
        }

        return debugString;
    }

    /**
     * Clears stored call records, caches, accounts, organization contacts and settings, plus the
     * conversations of any open chat screen. resetPreferences calls it before replacing the
     * session.
     */
    public static void clearAppState() {

        CallRecord.clearAll();
        CacheStore.clear();
        Account.clear();
        OrganizationContact.clear();
        SettingsStore.getInstance(null).clear();

        ChatAndSMSFragment chatFrag = ChatAndSMSFragment.getInstance();
        if (chatFrag != null) {

            chatFrag.clearConversations();
        }
    }

    /**
     * Builds a debug log line with the response headers and message when the server answered, or
     * "null" when the request got no response.
     */
    private void logTokenError(VolleyError error) {

        String message = "\n\n";

        if (error.networkResponse != null) {

            message += "Headers: " + (error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "null");
            message += ", message: " + error.getMessage();
        } else {

            message += "null";
        }

        AppLog.debug("User", "Initial access token volley error is " + message);
    }

    /**
     * Finds the current offset of the user's zone, or of the device zone when none is known, and
     * formats it as "+hh:mm" or "-hh:mm" before formatUtcOffset. Integer division truncates toward
     * zero and abs strips the sign, so -12600000 ms gives "03:30" and then "-03:30".
     */
    public String getUtcOffset() {

        String timeZoneId = UserSession.instance.getTimeZoneId();
        TimeZone timeZone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        int offsetMillis = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());

        String offset = String.format(Locale.getDefault(), "%02d:%02d",
            Math.abs(offsetMillis / (60 * 60 * 1000)),
            Math.abs((offsetMillis / (60 * 1000)) % 60));
        return formatUtcOffset((offsetMillis >= 0 ? "+" : "-") + offset);
    }

    public boolean hasIframe() {

        return instance.iframeUrl != null
            && !instance.iframeUrl.equals("")
            && instance.iframeName != null
            && !instance.iframeName.equals("");
    }

    /**
     * Logs the user out locally. It reads the values worth keeping, clears the plain preferences,
     * removes the saved host name from the encrypted ones, writes the kept values back, clears app
     * state and installs an empty session. The saved password is rewritten only for auto-login;
     * other encrypted entries are left untouched.
     */
    public void resetPreferences(Context context, boolean autoLogin) {

        SharedPreferences encryptedPreferences = null;
        String pass = "";
        try {

            encryptedPreferences = SecurePrefs.createEncryptedPrefs(context);
            pass = SecurePrefs.getStringSafe(encryptedPreferences, context.getString(R.string.user_preferences_password), null);
        } catch (Exception e) {

            e.printStackTrace();
        }

        // These keys survive the clear because they are read into locals first. Any key not listed
        // here is lost.
        SharedPreferences plainPreferences = context.getSharedPreferences(
            context.getString(R.string.user_preferences_file_key),
            Context.MODE_PRIVATE);

        String savedUsername = SecurePrefs.getStringSafe(plainPreferences, context.getString(R.string.user_preferences_username), null);
        String savedPhone = SecurePrefs.getStringSafe(plainPreferences, "mobile number", null);
        int savedApiVersion = SecurePrefs.getIntSafe(plainPreferences, "API Version", 0);
        String savedLoginType = SecurePrefs.getStringSafe(plainPreferences, "login_type", null);
        boolean savedGravitarPermission = SecurePrefs.getBooleanSafe(plainPreferences, "Gravitar Permission", false);
        boolean savedPhoneContactsPermission = SecurePrefs.getBooleanSafe(plainPreferences, "Phone Contacts Permission", false);
        boolean savedContactsPermissionsShown = SecurePrefs.getBooleanSafe(plainPreferences, "contacts_perm_shown", false);
        boolean acceptedMlpDialog = SecurePrefs.getBooleanSafe(plainPreferences, "accepted_mlp_dialog", false);

        SharedPreferences.Editor plainPreferencesEditor = plainPreferences.edit();

        //Only the plain preferences file is cleared; the encrypted preferences are kept.
        plainPreferencesEditor.clear();

        //Reset the saved host name.
        if (encryptedPreferences != null) {

            // Putting null removes the key in SharedPreferences, so the host name is gone after
            // this apply; the log line that follows shows the result.
            encryptedPreferences.edit().putString(context.getString(R.string.user_preferences_hostname), null).apply();
            AppLog.debug("Host name reset", SecurePrefs.getStringSafe(encryptedPreferences, context.getString(R.string.user_preferences_hostname), null));
        }

        //Restore saved preferences
        plainPreferencesEditor.putString(context.getString(R.string.user_preferences_username), savedUsername);

        if (autoLogin && encryptedPreferences != null) {
            encryptedPreferences.edit().putString(context.getString(R.string.user_preferences_password), pass).apply();
        }

        plainPreferencesEditor.putString("mobile number", savedPhone);
        plainPreferencesEditor.putInt("API Version", savedApiVersion);
        plainPreferencesEditor.putString("login_type", savedLoginType);
        plainPreferencesEditor.putBoolean("Gravitar Permission", savedGravitarPermission);
        plainPreferencesEditor.putBoolean("Phone Contacts Permission", savedPhoneContactsPermission);
        plainPreferencesEditor.putBoolean("contacts_perm_shown", savedContactsPermissionsShown);
        plainPreferencesEditor.putBoolean("accepted_mlp_dialog", acceptedMlpDialog);
        plainPreferencesEditor.apply();

        // Static state is cleared before the shared instance is replaced. Code still holding the
        // previous UserSession keeps seeing its old values.
        clearAppState();

        UserSession.instance = new UserSession();
    }

    /**
     * Exact, case-sensitive match on the subscriber scope. An empty scope gives false.
     */
    public boolean isCallCenterUser() {

        String scope = instance.userScope;
        return scope.equals("Call Center Agent") || scope.equals("Call Center Supervisor");
    }

    /**
     * Reads only the UI config flag, defaulting to false. The subscriber scope is checked
     * separately by isCallCenterUser.
     */
    public boolean isCallCenterAgent(Context context) {
        return getUiConfigBoolean("MOBILE_SHOW_CALL_CENTER_AGENT", false, context);
    }

    /**
     * Compares the number's carrier, lower-cased, with the supported carrier list. An empty list
     * always gives false.
     */
    public boolean isMmsCapable(ContactNumber smsContactNumber) {

        if (supportedMmsCarriers.isEmpty()) {

            return false;
        } else {

            return supportedMmsCarriers.contains(smsContactNumber.getCarrier().toLowerCase());
        }
    }

    /**
     * Starts a login. The new object becomes the shared instance before anything else, because the
     * callbacks write into instance. It stores the credentials, saves the password to encrypted
     * prefs unless it is "1", reads a device id and the app version, then registers the device.
     * The registration reply feeds saveServerConfig and the client credentials, followed by either
     * a password token request or a check of the saved tokens passed in.
     */
    public UserSession(final String username, final String password, final String serverName, final String accessToken, final String refreshToken, final LoginActivity activity, final boolean autoLogin, final boolean passwordAuth)
        throws InvalidParameterException {

        instance = this;

        TelephonyManager tm = null;
        final String pass = password;
        try {

            this.username = username;
            this.password = password;
            this.serverName = serverName;

            if (serverName != null) {

                AppLog.debug("Server name", serverName);
            }

            if (!"1".equals(password)) {

                try {
                    SharedPreferences sharedPref = SecurePrefs.createEncryptedPrefs(activity);
                    if (sharedPref != null) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("last_used_password", password);
                        editor.apply();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            try {

                // Uses the telephony device id when one is available. A null id, or any exception
                // such as a missing phone permission, falls back to ANDROID_ID.
                tm = (TelephonyManager) (activity.getSystemService(Context.TELEPHONY_SERVICE));
                if (tm.getDeviceId() != null) {

                    instance.deviceId = tm.getDeviceId();
                } else {

                    instance.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                }

            } catch (Exception e1) {

                instance.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            instance.versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            instance.versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("User", "Error retrieving application version name and code.");
            e.printStackTrace();
            // A missing package entry for the app itself ends the process.
            System.exit(-1);
        } catch (SecurityException ex) {

            ex.printStackTrace();
            // A security exception outside the device id lookup shows the login error and returns
            // before any request is sent.
            activity.showLoginError(autoLogin, false);
            return;
        }

        LoginManager.createDevice(activity, new AuthTokenManager.SuccessCallback() {
            @Override
            public void onSuccess(String response, int requestId, Object metadata) {
                saveServerConfig(response, activity);

                try {

                    LoginActivity.getInstance().storeClientCredentials(new JsonResponse(response));
                } catch (Exception e) {

                    AppLog.error("Unable to read license response");
                    e.printStackTrace();
                }

                if (passwordAuth) {

                    // Password login always passes autoLogin false to the token request.
                    fetchTokensWithPassword(activity, false);
                } else {

                    checkSavedTokens(activity, autoLogin, accessToken, refreshToken, pass);
                }
            }
        }, new AuthTokenManager.ErrorCallback() {
            @Override
            public void onError(VolleyError error, int requestId, Object metadata) {
                // Logs before the null check. A null error is logged and then returns without
                // showing the error screen.
                AppLog.error("Volley processVolleyFailure Error getLicenseTask", error + "optionalParams " + metadata + ":::" + requestId);
                if (error == null) return;

                if (error.networkResponse != null && error.networkResponse.headers != null) {

                    AppLog.error("Volley Error getLicenseTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                } else if (error.getMessage() != null) {

                    AppLog.error("Volley error getLicenseTask", error.getMessage());

                }
                try {
                    LoginActivity.getInstance().showLoginError(autoLogin, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthTokenManager.ResponseHook() {
            @Override
            public void onNetworkResponse(NetworkResponse response, int requestId, Object metadata) {
                // Only logs the status code and headers of the registration reply.
                if (response != null) {
                    String headers = response.headers != null ? response.headers.toString() : "null headers";
                    AppLog.debug("User", "getLicenseTask response code: " + response.statusCode + ", headers: " + headers);
                }
            }
        });
    }
}
