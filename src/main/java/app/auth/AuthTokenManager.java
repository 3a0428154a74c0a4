/*
 * Sends authenticated form POSTs through one shared Volley queue and recovers the session when the
 * server refuses them. sendRequest and sendRequestWithTag park each refused request in
 * pendingRequests, then pick a path by status: 401 starts a refresh-token grant, 403 runs
 * kickToLogin, and 404 runs restoreSession. If the refresh grant gets an error response, the code
 * falls back by saved login type, either to Google silent sign-in or to a stored-password grant;
 * an error response on either of those ends in kickToLogin. When new tokens are saved with
 * retryPending set, the parked requests are resent and the app's lists are reloaded.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.yokonetworks.yokomobile.R;

import app.api.ApiManager;
import app.call.Conversation;
import app.call.MessageRepository;
import app.call.PendingRequest;
import app.callhistory.ChatDetailsFragment;
import app.calls.Account;
import app.calls.CallRecord;
import app.calls.ResidentialChecker;
import app.calls.UserSession;
import app.core.CoreManager;
import app.device.DeviceInfo;
import app.json.JsonResponse;
import app.manager.CallManager;
import app.actions.VoicemailActions;
import app.tabs.MainTabFragment;
import app.util.AppLog;
import app.voicemail.ContactFragment;
import app.voicemail.VoicemailFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.ProxyConfig;

/**
 * The token state lives in static fields, in ApiManager and in encrypted preferences; the single
 * object from getInstance exists only to reach the Google SSO methods, which are instance methods.
 */
public class AuthTokenManager {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static AuthTokenManager instance;
    /**
     * Shared by every sender in this class and created on first use from whatever context reaches
     * a sender first. kickToLogin cancels everything still queued on it.
     */
    private static RequestQueue requestQueue;
    // Requests to resend once new tokens have been obtained
    private static final ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
    // Requests resent by retryPendingRequests that have not been answered yet
    private static final ArrayList<PendingRequest> resentRequests = new ArrayList<>();

    /**
     * Runs a password grant with the stored credentials as the last automatic recovery step.
     * Success saves the tokens and always resends the parked requests. Any error goes straight to
     * kickToLogin with no further fallback, so this step cannot restart the recovery chain.
     */
    private static void refreshWithPassword(final Context context) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Plain (unencrypted) settings file that holds the API hostname, client id, client secret
        // and username.
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String url = null;
        // The in-memory base URL wins: a base B gives B/ns-api/oauth2/token/. Otherwise the stored
        // hostname is joined directly to oauth2/token/ with no separator added. An empty stored
        // hostname leaves just oauth2/token/, which isValidUrl rejects.
        if (ApiManager.apiBaseUrl != null && !ApiManager.apiBaseUrl.equals("")) {
            url = ApiManager.apiBaseUrl + "/ns-api/oauth2/token/";
        } else {
            url = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
        }

        // When the URL is rejected, no request is sent and no listener ever runs, so any parked
        // requests simply stay parked.
        if (!isValidUrl(url)) return;

        Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            AppLog.debug("VolleyUtility", "Successfully fetched new auth tokens");
                            try {
                                //Convert response into a jsonobject
                                JsonResponse json = new JsonResponse(response);
                                // retryPending is fixed to true here, so a successful password
                                // login always resends the parked requests.
                                saveTokens(context, json, true);
                            } catch (Exception e) {
                                // A parse or save failure is only printed. No fallback runs and
                                // the login screen is not shown.
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                            AppLog.error("Auth Refresh Password Volley Error", error.getMessage() + " " + error.networkResponse.headers.toString());
                        } else if (error != null && error.getMessage() != null) {
                            AppLog.error("Auth Refresh Password Volley error", error.getMessage());
                        }
                        AppLog.debug("Refresh Auth Tokens With Password Failed", "Kicking to login");
                        // Unlike refreshTokens, this error path has no further fallback. This is
                        // where the password route of the recovery chain ends.
                        AuthTokenManager.kickToLogin(context);

                    }
                }
        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // A 403 from the token endpoint also leads to kickToLogin. The response is still
                // handed to normal parsing afterwards.
                if (response != null && response.statusCode == 403) {

                    // Need to kick to login
                    AuthTokenManager.kickToLogin(context);
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The header value is read when Volley performs the request, so it carries
                // whatever token ApiManager holds at that moment. The credentials themselves
                // travel in the form body built by getParams.
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Builds the credentials when Volley asks for the body, so it uses the values
                // stored at send time, not at queue time.
                return buildPasswordParams(context);
            }
        };

        // Same timeout and retry rules as every other request here; see defaultRetryPolicy.
        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);
    }

    /**
     * Posts a prepared grant to url, for example the refresh_token grant from refreshAccessTokens.
     * On success, saveTokens stores the new pair and, if retryPending is set, resends the parked
     * requests. On error the fallback depends on the stored login type: Google accounts go to
     * restoreSession, which tries silent sign-in, and every other account goes to the
     * stored-password grant.
     */
    private static void refreshTokens(final Context context, String url, final HashMap<String, String> params, final boolean retryPending) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        if (!isValidUrl(url)) return;

        // Only the key names are logged, never the values.
        AppLog.debug("VolleyUtility", "Fetching new auth tokens with params: " + params.keySet());

        Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            AppLog.debug("VolleyUtility", "Successfully fetched new auth tokens");
                            try {
                                //Convert response into a jsonobject
                                JsonResponse json = new JsonResponse(response);
                                // The caller's retryPending flag is passed through unchanged.
                                // refreshAccessTokens decides whether a successful refresh also
                                // resends the parked requests.
                                saveTokens(context, json, retryPending);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                            AppLog.error("Auth Refresh Volley Error", error.getMessage() + " " + error.networkResponse.headers.toString() + ", code: " + error.networkResponse.statusCode);
                        } else if (error != null && error.getMessage() != null) {
                            AppLog.error("Auth Refresh Volley error", error.getMessage());
                        }

                        // The type is read from the stored login_type and compared
                        // case-insensitively with google. A missing type or a null context counts
                        // as not Google.
                        boolean isGoogle = isGoogleLogin(context);
                        if (isGoogle) {
                            AppLog.debug("Refresh Auth Tokens Failed", "Trying to retrieve with Google SSO");
                            AuthTokenManager.restoreSession(context);
                        } else {
                            AppLog.debug("Refresh Auth Tokens Failed", "Trying to retrieve with password");
                            AuthTokenManager.loginWithPassword(context);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the caller's own map, so the body reflects the map's contents at the
                // moment Volley encodes it.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // As in refreshWithPassword, a 403 from the token endpoint triggers kickToLogin in
                // addition to normal parsing.
                if (response != null && response.statusCode == 403) {

                    // Need to kick to login
                    AuthTokenManager.kickToLogin(context);
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }
        };

        // Same timeout and retry rules as every other request here.
        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);
    }

    /**
     * Posts a Google ID-token grant. A non-null body goes to saveSsoTokens; any error goes
     * directly to kickToLogin. Unlike the other senders, this method checks the URL before
     * creating the queue, so an invalid URL returns even while the queue is still unset.
     */
    private void restoreSsoAccount(final Context context, String url, final HashMap<String, String> params, final boolean retryPending) {

        if (!isValidUrl(url)) return;

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Request a string response from the provided URL.
        Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            AppLog.debug("Volley Response Tokens from Google SSO token", "Response received");
                            // The raw body is passed on unparsed. saveSsoTokens parses it and
                            // catches its own failures.
                            saveSsoTokens(response, context, retryPending);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The error is not logged here. Every failure of this grant, whatever its
                        // status, logs the user out locally.
                        AppLog.debug("Restore SSO Account Failed", "Kicking to login");
                        AuthTokenManager.kickToLogin(context);
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only delegates. Unlike the other token requests, there is no 403 check here.
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The current access token is sent even though the grant is based on the ID token
                // in the body.
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }
        };

        // Same timeout and retry rules as every other request here.
        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);
    }

    /**
     * Stores a token response in memory first and then in encrypted preferences, so requests sent
     * immediately afterwards already carry the new token even if the preferences cannot be opened.
     * A reply whose scope is mfa_required stores nothing. It is handed to the login screen when
     * that screen is active and dropped otherwise; either way the parked requests are not resent.
     */
    private static void saveTokens(Context context, final JsonResponse response, boolean retryPending) {

        try {
            // Example: a body whose scope is mfa_required returns here before access_token or
            // refresh_token are read. The login screen is then responsible for finishing the
            // login.
            if (response.getField("scope").equals("mfa_required")) {
                if (LoginActivity.isActive()) {
                    LoginActivity.getInstance().handleMfaResponse(response);
                }
                // will handle login after
                return;
            }

            String newAccessToken = response.getField("access_token");
            String newRefreshToken = response.getField("refresh_token");
            //Save tokens globally
            ApiManager.accessToken = newAccessToken;
            ApiManager.refreshToken = newRefreshToken;

            //Save new tokens to SharePref
            SharedPreferences encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);
            if (encryptedSharedPref != null) {
                // Two separate edits, each applied asynchronously. The keys accesstoken and
                // refreshtoken are the ones loadTokensFromPrefs, refreshAccessTokens and
                // kickToLogin read or clear.
                encryptedSharedPref.edit().putString("accesstoken", newAccessToken).apply();
                encryptedSharedPref.edit().putString("refreshtoken", newRefreshToken).apply();
            }

            // Resending comes after both the in-memory and the stored update, so the resent
            // requests build their headers with the new access token.
            if (retryPending) {
                retryPendingRequests(context);
            }


        } catch (Exception e) {
            // Any exception, including one from opening the encrypted preferences, stops the
            // remaining steps. If it happens after the in-memory assignment, the new tokens are
            // kept in memory but not resent.
            e.printStackTrace();
        }
    }

    /**
     * Package-level entry point to the password grant. Inside this class, refreshTokens calls it
     * when the account is not a Google login.
     */
    static void loginWithPassword(Context context) {
        refreshWithPassword(context);
    }

    /**
     * Fills the in-memory access token from encrypted preferences only when it is null or empty. A
     * token already in memory is never overwritten here, and the refresh token is not loaded.
     */
    private static void loadTokensFromPrefs(Context context) {
        if (ApiManager.accessToken == null || ApiManager.accessToken.equals("")) {

            SharedPreferences encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);
            if (encryptedSharedPref != null) {
                // The empty default means a user with nothing stored sends a header of just Bearer
                // followed by a space.
                ApiManager.accessToken = SecurePrefs.getStringSafe(encryptedSharedPref, "accesstoken", "");
            }
        }
    }

    /**
     * Main entry point for authenticated calls. The callbacks always receive code -1 and tag null.
     * If any argument is null or the URL fails isValidUrl, the method returns silently and no
     * callback ever runs.
     */
    public static void sendRequest(final Context context, String url, final HashMap<String, String> params, final SuccessCallback successCallback, final ErrorCallback errorCallback, final ResponseHook responseHook) {

        if (context == null || params == null || successCallback == null || errorCallback == null || responseHook == null || !isValidUrl(url))
            return;

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Runs before the request is built, so the first attempt can use a token stored by an
        // earlier session.
        loadTokensFromPrefs(context);

        // Both listeners capture this record. It is what retryPendingRequests later resends
        // through sendRequestWithTag, still with code -1 and tag null.
        final PendingRequest pendingRequest = new PendingRequest(url, params, successCallback, errorCallback, responseHook, -1, null);

        final Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        successCallback.onSuccess(response, -1, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every error parks the request, whatever its status, including errors
                        // with no network response. A parked request is resent only by a later
                        // token save with retryPending set, and kickToLogin discards it.
                        if (!pendingRequests.contains(pendingRequest)) {
                            pendingRequests.add(pendingRequest);
                        }

                        // The caller's error callback runs before any recovery starts, so one
                        // logical request can report onError now and onSuccess later, when it is
                        // resent after new tokens are saved.
                        errorCallback.onError(error, -1, null);

                        // Timeouts and connection failures arrive without a networkResponse. They
                        // reach the caller's callback and are parked, but start no recovery.
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {

                                case 401:
                                    // A 401 whose Warning header equals Invalid Scope is treated
                                    // as an MFA demand: the request stays parked and the MFA page
                                    // opens if the main activity exists. Any other 401 starts a
                                    // refresh-token grant with retry on.
                                    if (error.networkResponse.headers != null && !error.networkResponse.headers.isEmpty() && error.networkResponse.headers.get("Warning") != null && error.networkResponse.headers.get("Warning").equals("Invalid Scope")) {
                                        // todo, handle multiple pending requests, especially for MFA
                                        if (!pendingRequests.contains(pendingRequest)) {
                                            pendingRequests.add(pendingRequest);
                                        }
                                        if (LinphoneActivity.instance() != null) {
                                            LinphoneActivity.instance().loadMfaPage();
                                        }
                                    } else {
                                        refreshAccessTokens(context, true);
                                    }
                                    break;
                                case 403:
                                    // 403 logs the user out locally, subject to the call and
                                    // foreground checks inside kickToLogin.
                                    AuthTokenManager.kickToLogin(context);
                                    break;
                                case 404:
                                    // 404 goes to restoreSession. For password or office logins
                                    // that means kickToLogin; for any other type it means a Google
                                    // silent sign-in attempt.
                                    AuthTokenManager.restoreSession(context);
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Read when Volley performs the request, so a retry by the retry policy uses
                // whatever token is current at that point.
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The hook receives the raw response before parsing, on Volley's worker thread,
                // with the same -1 and null identifiers as the callbacks.
                responseHook.onNetworkResponse(response, -1, null);
                if (response != null) {
                    switch (response.statusCode) {

                        case 401:
                            if (response.headers != null && !response.headers.isEmpty() && response.headers.get("Warning") != null && response.headers.get("Warning").equals("Invalid Scope")) {
                                // todo, handle multiple pending requests, especially for MFA
                                if (!pendingRequests.contains(pendingRequest)) {
                                    pendingRequests.add(pendingRequest);
                                }
                                LinphoneActivity.instance().loadMfaPage();
                            } else {
                                refreshAccessTokens(context, true);
                            }
                            break;
                        case 403:
                            AuthTokenManager.kickToLogin(context);
                            break;
                        case 404:
                            AuthTokenManager.restoreSession(context);
                            break;
                    }
                }
                // The response is always passed on to normal parsing, so the success listener
                // still gets the body whatever the switch above did.
                return super.parseNetworkResponse(response);
            }
        };

        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);

    }

    /**
     * Same as sendRequest but passes code and tag through. retryPendingRequests uses it so resent
     * requests keep their identity; a resent request refused again with 401 is parked again but
     * starts no further refresh.
     */
    public static void sendRequestWithTag(final Context context, String url, final HashMap<String, String> params, final SuccessCallback successCallback, final ErrorCallback errorCallback, final ResponseHook responseHook, final int code, final Object tag) {

        if (context == null || params == null || successCallback == null || errorCallback == null || responseHook == null || !isValidUrl(url))
            return;

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        loadTokensFromPrefs(context);

        // This record carries the code and tag, so a resend reports to the callbacks with the same
        // identifiers as the first send.
        final PendingRequest pendingRequest = new PendingRequest(url, params, successCallback, errorCallback, responseHook, code, tag);

        final Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Drops any matching resent marker when the request succeeds, so
                        // resentRequests does not keep growing with answered requests.
                        resentRequests.remove(pendingRequest);
                        successCallback.onSuccess(response, code, tag);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // remove returns true when resentRequests held an entry matching this
                        // request, meaning this send came from retryPendingRequests. That result
                        // decides below whether a 401 may start another refresh.
                        final boolean wasResent = resentRequests.remove(pendingRequest);
                        if (!pendingRequests.contains(pendingRequest)) {
                            pendingRequests.add(pendingRequest);
                        }

                        // The caller hears about the error before any recovery starts. A resent
                        // request can therefore report onError again and later onSuccess.
                        errorCallback.onError(error, code, tag);

                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {

                                case 401:
                                    if (error.networkResponse.headers != null && !error.networkResponse.headers.isEmpty() && error.networkResponse.headers.get("Warning") != null && error.networkResponse.headers.get("Warning").equals("Invalid Scope")) {
                                        // todo, handle multiple pending requests, especially for MFA
                                        if (!pendingRequests.contains(pendingRequest)) {
                                            pendingRequests.add(pendingRequest);
                                        }
                                        if (LinphoneActivity.instance() != null) {
                                            LinphoneActivity.instance().loadMfaPage();
                                        }
                                    } else if (!wasResent) {
                                        // Only a request that was not resent refreshes on 401.
                                        // Without this check, a token the server keeps refusing
                                        // would loop: refresh, save, resend, 401, refresh again.
                                        refreshAccessTokens(context, true);
                                    }
                                    break;
                                case 403:
                                    AuthTokenManager.kickToLogin(context);
                                    break;
                                case 404:
                                    AuthTokenManager.restoreSession(context);
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Same behavior as in sendRequest, but with the caller's code and tag passed
                // through.
                responseHook.onNetworkResponse(response, code, tag);
                if (response != null) {
                    switch (response.statusCode) {

                        case 401:
                            if (response.headers != null && !response.headers.isEmpty() && response.headers.get("Warning") != null && response.headers.get("Warning").equals("Invalid Scope")) {
                                // todo, handle multiple pending requests, especially for MFA
                                if (!pendingRequests.contains(pendingRequest)) {
                                    pendingRequests.add(pendingRequest);
                                }
                                LinphoneActivity.instance().loadMfaPage();
                            } else {
                                refreshAccessTokens(context, true);
                            }
                            break;
                        case 403:
                            AuthTokenManager.kickToLogin(context);
                            break;
                        case 404:
                            AuthTokenManager.restoreSession(context);
                            break;
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Same timeout and retry rules as every other request here.
        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);

    }

    /**
     * Authenticated POST with no recovery. Errors go only to the caller, nothing is parked, and no
     * status triggers a refresh, a logout or a session restore. Code and tag are always -1 and
     * null.
     */
    public static void sendSimpleRequest(final Context context, String url, final HashMap<String, String> params, final SuccessCallback successCallback, final ErrorCallback errorCallback, final ResponseHook responseHook) {

        if (context == null || params == null || successCallback == null || errorCallback == null || responseHook == null || !isValidUrl(url))
            return;

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Still loads a stored token, so these requests are authenticated the same way as the
        // recovering ones.
        loadTokensFromPrefs(context);

        final Request<String> postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        successCallback.onSuccess(response, -1, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCallback.onError(error, -1, null);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The hook is the only place where the raw response is visible. Parsing itself is
                // left to StringRequest.
                responseHook.onNetworkResponse(response, -1, null);
                return super.parseNetworkResponse(response);
            }

        };

        postRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue.add(postRequest);

    }

    /**
     * Performs the same storage steps as saveTokens but parses the body itself and has no MFA
     * branch. The encrypted preferences are opened before parsing, so an exception from either
     * step leaves the current tokens unchanged.
     */
    private void saveSsoTokens(String response, Context context, boolean retryPending) {
        try {
            SharedPreferences encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);
            //Convert response into a jsonobject
            JsonResponse json = new JsonResponse(response);

            String newAccessToken = json.getField("access_token");
            String newRefreshToken = json.getField("refresh_token");
            //Save tokens globally
            ApiManager.accessToken = newAccessToken;
            ApiManager.refreshToken = newRefreshToken;

            //Save new tokens to SharePref
            if (encryptedSharedPref != null) {
                encryptedSharedPref.edit().putString("accesstoken", newAccessToken).apply();
                encryptedSharedPref.edit().putString("refreshtoken", newRefreshToken).apply();
            }

            // retryPending is true on the only call path shown, through fetchGoogleSsoTokens, so a
            // successful Google grant resends the parked requests.
            if (retryPending) {
                retryPendingRequests(context);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a 3000 ms initial timeout, one retry and a backoff multiplier of 1. Volley adds timeout
     * times multiplier after a failed attempt, so the retry waits up to 6000 ms. Every request
     * built in this class uses this policy.
     */
    public static RetryPolicy defaultRetryPolicy() {
        return new DefaultRetryPolicy(3000, 1, 1f);
    }

    /**
     * Lazily creates the single instance that callers use to reach the Google SSO instance
     * methods.
     */
    public static AuthTokenManager getInstance() {
        if (instance == null) {
            instance = new AuthTokenManager();
        }
        return instance;
    }

    /**
     * Joins a fixed app prefix, the package versionName and DeviceInfo.describe() with spaces. If
     * the package lookup fails, the version stays empty, which leaves two spaces in a row. Every
     * request header built here calls this method.
     */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "YOKOmobile " + version + " " + DeviceInfo.describe();
    }

    /**
     * Builds a grant of type google with the ID token under idtoken, together with the stored
     * client id, client secret and username. Only the key names are logged.
     */
    private HashMap<String, String> buildGoogleRefreshParams(String username, String idtoken, String clientId, String clientSecret) {
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "google");
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", idtoken);
        params.put("username", username);

        AppLog.debug("Volley token refresh params", params.keySet().toString());

        return params;
    }

    /**
     * code and tag are the values given to sendRequestWithTag, or -1 and null from the other
     * senders.
     */
    public interface SuccessCallback {
        void onSuccess(String response, int code, Object tag);
    }

    /**
     * Called for every failed request that passed the argument checks, before any recovery starts.
     */
    public interface ErrorCallback {
        void onError(VolleyError error, int code, Object tag);
    }

    /**
     * Called from parseNetworkResponse on Volley's worker thread, before the success listener
     * runs.
     */
    public interface ResponseHook {
        void onNetworkResponse(NetworkResponse response, int code, Object tag);
    }

    /**
     * Reads the client id, secret and username from the plain settings and the password from
     * encrypted preferences. If the encrypted preferences cannot be opened, the password is sent
     * as an empty string. A username or password that was never stored is put into the map as
     * null.
     */
    private static HashMap<String, String> buildPasswordParams(Context context) {
        HashMap<String, String> params = new HashMap<>();

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences encryptedSharedPref = null;
        try {
            encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String clientId = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_secret), "");
        String username = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_username), null);
        String password = "";
        if (encryptedSharedPref != null) {
            password = SecurePrefs.getStringSafe(encryptedSharedPref, context.getString(R.string.user_preferences_password), null);
        }

        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);

        // Only the key names are logged, so the password never reaches the log.
        AppLog.debug("VolleyUtility", "Fetching new tokens with password: " + params.keySet());

        return params;
    }

    /**
     * Counts the app as in the foreground when the main activity is visible or the service runs in
     * the foreground. kickToLogin logs out only in that case.
     */
    private static boolean isAppInForeground() {

        boolean mainActivityVisible = LinphoneActivity.isVisible();
        boolean service = LinphoneService.foreground;

        return (mainActivityVisible || service);

    }

    /**
     * Rejects null, empty, the bare oauth2/token/ or /ns-api/ left over when the host part is
     * empty, and any URL containing null. For example, a null host joined to oauth2/token/ gives
     * nulloauth2/token/, which this check rejects. A URL that contains the text null anywhere else
     * is refused too.
     */
    private static boolean isValidUrl(String url) {
        return (url != null && !url.equals("") && !url.equals("oauth2/token/") && !url.equals("/ns-api/") && !url.contains("null"));
    }

    /**
     * Requests new API tokens using a Google ID token.
     */
    public void fetchGoogleSsoTokens(final Context context, String token) {

        // The username comes from the same preference key that kickToLogin clears and
        // buildPasswordParams reads.
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String user = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_username), null);

        String apiHostName = null;
        // The session's API URL wins. Otherwise the method falls back to the api_hostname key,
        // which is read here by its literal name.
        if (UserSession.getApiUrl() != null && !UserSession.getApiUrl().equals("")) {
            apiHostName = UserSession.getApiUrl();
        } else {
            apiHostName = SecurePrefs.getStringSafe(settings, "api_hostname", null);
        }

        String clientId = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_secret), "");

        // Unlike the other token URLs, this one is joined without /ns-api/. A null host gives
        // nulloauth2/token/, which restoreSsoAccount rejects without running any callback.
        String url = apiHostName + "oauth2/token/";
        HashMap<String, String> params = buildGoogleRefreshParams(user, token, clientId, clientSecret);

        // retryPending is passed as true, so a successful grant resends the parked requests and
        // reloads the lists.
        restoreSsoAccount(context, url, params, true);

    }

    /**
     * Logs the user out locally. It clears the login flags, the stored tokens and the password,
     * stops the push and call services, cancels queued requests, drops parked ones and opens the
     * login screen. None of this happens while a call is in progress or while the app is neither
     * visible nor in a foreground service.
     */
    public static void kickToLogin(final Context context) {

        AppLog.debug("VolleyUtility", "kickToLoginCalled");

        //Check if call exists
        if (CoreManager.getCore() != null && CoreManager.getCoreUnchecked().getCallsNb() != 0 || !isAppInForeground()) {
            // && binds tighter than ||, so the skip happens when a core exists and has calls, or
            // when the app is not in the foreground. For example, with no call but the app in the
            // background, the logout is still skipped and the stored tokens stay as they are.
            AppLog.error("VolleyUtility", "Active call detected or app in foreground! Not kicking to Login yet...");

        } else {

            // Both preference files keep their own logged-in flag under different keys, logged_in
            // and loggedin, and both are cleared.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("logged_in", false);
            editor.apply();

            settings.edit().putBoolean("loggedin", false).apply();

            //Clear stored tokens
            SharedPreferences encryptedSharedPref = null;
            try {
                encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);
                // On Android, putString with a null value removes the key. The later loads
                // therefore fall back to their defaults, for example an empty access token.
                encryptedSharedPref.edit().putString("accesstoken", null).apply();
                encryptedSharedPref.edit().putString("refreshtoken", null).apply();
                encryptedSharedPref.edit().putString(context.getString(R.string.user_preferences_password), null).apply();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This uses the literal username key; other methods read the username through a string
            // resource.
            settings.edit().putString("username", null).apply();

            //Stop push notification service
            Intent intent = new Intent();
            // The messaging service is stopped so the logged-out device stops handling pushes
            // through it.
            intent.setClass(context, MyFirebaseMessagingService.class);
            context.stopService(intent);

            // Resets the session's stored preferences through UserSession, using the application
            // context.
            UserSession.instance.resetPreferences(context.getApplicationContext(), false);
            //Reset saved password
            SharedPreferences.Editor editor2 = settings.edit();
            // The password is also removed from the plain settings file, not only from the
            // encrypted one.
            editor2.remove(context.getString(R.string.user_preferences_password));
            editor2.apply();

            // Runs before the registration shutdown below. Errors in that block are caught, so the
            // remaining logout steps still run.
            LinphoneService.deleteCoreAndDestroyService();

            try {

                ProxyConfig proxyConfig = CoreManager.getCore().getDefaultProxyConfig();
                if (proxyConfig != null) {
                    // Changes made between edit and done are applied together. Registration is
                    // turned off before all calls are terminated.
                    proxyConfig.edit();
                    proxyConfig.enableRegister(false);
                    proxyConfig.done();
                }
                CallManager.getInstance().terminateAll();

            } catch (Exception e) {
                e.printStackTrace();
            }

            ContactFragment.resetLoadState();

            //Clear request queue and pending requests
            if (requestQueue != null) {
                // A filter that accepts every request cancels everything on the shared queue.
                // Volley delivers no callbacks for cancelled requests, so their callers are never
                // answered.
                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            }

            if (pendingRequests != null) {
                // Parked requests are discarded, so the next login does not resend requests made
                // for the user who left.
                pendingRequests.clear();
            }

            //Try to launch Login page
            try {
                // Errors from starting the login screen are only logged, because the tokens and
                // login data are already cleared by this point.
                context.startActivity(new Intent(context, LoginActivity.class));
                // The main screen of the user who left closes; the next login opens a new one.
                if (LinphoneActivity.instance() != null) {
                    LinphoneActivity.instance().finish();
                }
            } catch (Exception e) {
                AppLog.debug("VolleyUtility", "Cannot kick to LoginActivity, but deleted all tokens and login info");
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true only for a stored login_type equal to google, ignoring case. A null context
     * returns false.
     */
    private static boolean isGoogleLogin(Context context) {
        if (context == null) return false;

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String loginType = SecurePrefs.getStringSafe(settings, "login_type", "");
        return (loginType.equalsIgnoreCase("google"));
    }

    /**
     * Gets a fresh Google ID token through silent sign-in and exchanges it via
     * fetchGoogleSsoTokens. A failed silent sign-in ends in kickToLogin. The immediate branch and
     * the listener branch do the same work.
     */
    private static void refreshGoogleSsoToken(final Context context) {
        // try to refresh...
        final SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("")
                .build();
        Task<GoogleSignInAccount> googleTask = GoogleSignIn.getClient(context, gso).silentSignIn();

        // silentSignIn can complete at once when a cached sign-in is still valid. In that case the
        // result is used immediately; otherwise a listener waits for it.
        if (googleTask.isSuccessful()) {
            GoogleSignInAccount googleAccount = googleTask.getResult();
            String token = googleAccount.getIdToken();

            // Records the time of this SSO access in milliseconds since the epoch, in the plain
            // settings file.
            sharedpreferences.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
            AuthTokenManager.getInstance().fetchGoogleSsoTokens(context, token);

        } else {
            googleTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // refresh the ID token
                    GoogleSignInAccount account = null;
                    try {
                        // getResult with ApiException.class rethrows a failed sign-in as
                        // ApiException, so that failure reaches the catch below.
                        account = task.getResult(ApiException.class);
                        String token = account.getIdToken();

                        sharedpreferences.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
                        AuthTokenManager.getInstance().fetchGoogleSsoTokens(context, token);

                    } catch (ApiException e) {
                        // The status code is logged before the logout, so a failed silent sign-in
                        // can still be diagnosed.
                        AppLog.error("Refresh Google SSO Token", "Code: " + e.getStatusCode() + ", Message: " + e.getMessage());
                        AuthTokenManager.kickToLogin(context);
                    }

                }
            });
        }
    }

    /**
     * Resends every non-null parked request through sendRequestWithTag, after marking it in
     * resentRequests so its error listener knows it is a resend. It then clears the park list and
     * reloads conversations, contacts, the three voicemail boxes, call history and any open chat.
     */
    public static void retryPendingRequests(final Context context) {

        if (context == null) return;

        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest != null) {
                // The mark is added before the send so that a 401 on the resend is recognized and
                // does not start another refresh.
                resentRequests.add(pendingRequest);
                AuthTokenManager.sendRequestWithTag(context, pendingRequest.getUrl(), pendingRequest.getParams(), pendingRequest.getSuccessCallback(), pendingRequest.getErrorCallback(), pendingRequest.getResponseHook(), pendingRequest.getRequestCode(), pendingRequest.getTag());
            }
        }
        // Cleared only after the loop has run, so every request that was parked at the start of
        // this call is resent exactly once by it.
        pendingRequests.clear();

        //Begin data refresh after authentication failures (when the user re-authenticates)
        Conversation.fetchConversations(context);
        // The reloads that follow run whether or not anything was parked.
        Account.getContactLoader().loadContacts(context, ResidentialChecker.getInstance().getResidential());
        VoicemailFragment.noMoreNewVoicemails = false;
        VoicemailActions.resetNew();
        // Each of the three voicemail boxes gets the same three steps: its no-more flag is
        // cleared, its actions are reset, and a setting is posted with the value false.
        VoicemailActions.getInstance().postSetting(context, "vmail/new", "false");
        VoicemailFragment.noMoreSavedVoicemails = false;
        VoicemailActions.resetSaved();
        VoicemailActions.getInstance().postSetting(context, "vmail/save", "false");
        VoicemailFragment.noMoreTrashVoicemails = false;
        VoicemailActions.resetTrash();
        VoicemailActions.getInstance().postSetting(context, "trash", "false");
        CallRecord.getInstance().loadHistory("0");

        if (ChatDetailsFragment.instance != null) {
            // Only runs when a chat screen exists. Messages are fetched again from offset 0 for
            // that screen's session.
            ChatDetailsFragment.messageOffset = 0;
            MessageRepository.getInstance().fetchMessages(ChatDetailsFragment.sessionId, ChatDetailsFragment.messageOffset, true);
        }

        VoicemailFragment fragment = VoicemailFragment.getInstance();

        if (fragment != null) {
            // All three voicemail tabs are shown as loading while their reloads are in flight.
            fragment.updateState(0, MainTabFragment.LoadState.LOADING);
            fragment.updateState(1, MainTabFragment.LoadState.LOADING);
            fragment.updateState(2, MainTabFragment.LoadState.LOADING);
        }
    }

    /**
     * Password and office logins are sent to kickToLogin. Every other value, including no stored
     * type at all, tries Google silent sign-in.
     */
    private static void restoreSession(final Context context) {
        if (context == null) return;

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String loginType = SecurePrefs.getStringSafe(settings, "login_type", null);
        if (loginType != null && (loginType.equals("password") || loginType.equals("office"))) {
            kickToLogin(context);
        } else {
            refreshGoogleSsoToken(context);
        }
    }

    /**
     * Builds a refresh_token grant from the stored client id, secret, refresh token and username,
     * then hands it to refreshTokens. retryPending decides whether a successful refresh also
     * resends the parked requests.
     */
    public static void refreshAccessTokens(final Context context, final boolean retryPending) {
//      Refresh the tokens
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences encryptedSharedPref = SecurePrefs.createEncryptedPrefs(context);

        String clientId = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_client_secret), "");
        String refreshToken = null;
        if (encryptedSharedPref != null) {
            // Stays null when the encrypted preferences cannot be opened, and is an empty string
            // when they open but hold no refresh token.
            refreshToken = SecurePrefs.getStringSafe(encryptedSharedPref, "refreshtoken", "");
        }
        String username = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_username), "");
        String url = null;

        // Chooses the URL the same way as refreshWithPassword: the base URL B gives
        // B/ns-api/oauth2/token/; otherwise the stored hostname is joined to oauth2/token/.
        if (ApiManager.apiBaseUrl != null && !ApiManager.apiBaseUrl.equals("")) {
            url = ApiManager.apiBaseUrl + "/ns-api/oauth2/token/";
        } else {
            url = SecurePrefs.getStringSafe(settings, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
        }

        // Only the empty-hostname case is filtered here. For example, an empty stored hostname
        // gives exactly oauth2/token/ and nothing is sent. refreshTokens applies the remaining
        // isValidUrl checks.
        if (!url.equals("oauth2/token/")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("client_id", clientId);
            params.put("client_secret", clientSecret);
            params.put("refresh_token", refreshToken);
            params.put("username", username);
            AppLog.debug("VolleyUtility", "Refreshing tokens with params: " + params.keySet());
            AuthTokenManager.refreshTokens(context, url, params, retryPending);
        }

    }
}
