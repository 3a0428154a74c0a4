/*
 * Runs as a background job that renews OAuth tokens by posting a refresh_token grant to the API's
 * oauth2/token endpoint. doWork calls requestTokenRefresh, which reads the client credentials and
 * username from plain preferences and the refresh token from encrypted preferences, builds the
 * endpoint URL, and hands off to startRefreshRequest. If that request fails, its error listener
 * falls back to requestPasswordAuth, which sends a password grant built from the stored username
 * and password. A successful response on either path goes through storeTokens, which writes the
 * tokens into ApiManager's static fields and into encrypted preferences. All requests go through
 * one lazily created request queue shared by every worker instance.
 */
package com.lanralin.snapmobileandroid.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.yokonetworks.yokomobile.R;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.SecurePrefs;
import app.json.JsonResponse;
import app.util.AppLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TokenRefreshWorker extends Worker {
    private static final String logTag = TokenRefreshWorker.class.getName();
    /**
     * Context passed to the constructor; only requestTokenRefresh reads it, and the static helpers
     * receive it as a parameter.
     */
    private final Context appContext;
    /**
     * Static, so it outlives individual worker runs and every request reuses the same queue.
     */
    private static RequestQueue sharedQueue;

    /**
     * Synchronized so two workers starting at once cannot each create a queue. The queue is built
     * on the application context, so it does not hold the worker's context.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sharedQueue == null) {
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }

    public TokenRefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;
    }

    /**
     * Any exception is printed and swallowed. If reading the scope or either token fails, the
     * tokens already held in memory and in preferences stay as they were.
     */
    private static void storeTokens(Context context, JsonResponse response) {
        try {
            String scope = response.getString("scope");

            // Tokens are only stored when no MFA step is required.
            if (!scope.equals("mfa_required")) {
                final String accessToken = response.getString("access_token");
                final String refreshToken = response.getString("refresh_token");

                // Memory is updated before persistence. If encrypted preferences cannot be opened,
                // the new tokens live only in these static fields.
                ApiManager.accessToken = accessToken;
                ApiManager.refreshToken = refreshToken;

                SharedPreferences preferences = SecurePrefs.createEncryptedPrefs(context);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("accesstoken", accessToken);
                    editor.putString("refreshtoken", refreshToken);
                    // apply writes in the background, so a read straight after this call may still
                    // see the old values on disk.
                    editor.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the in-memory access token only when it is null or empty, so a token already in memory
     * is never replaced. If encrypted preferences are unavailable the field keeps its null or
     * empty value.
     */
    private static void loadStoredAccessToken(Context context) {
        if (ApiManager.accessToken == null || ApiManager.accessToken.equals("")) {
            SharedPreferences preferences = SecurePrefs.createEncryptedPrefs(context);
            if (preferences != null) {
                ApiManager.accessToken = SecurePrefs.getStringSafe(preferences, "accesstoken", "");
            }
        }
    }

    /**
     * Builds the password-grant form body. Because it is called from getParams, the stored
     * credentials are read when the request body is built, not when the request is queued.
     */
    private static HashMap<String, String> buildPasswordParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // A failure to open encrypted preferences is only printed, leaving preferences null so the
        // password falls back below.
        SharedPreferences preferences = null;
        try {
            preferences = SecurePrefs.createEncryptedPrefs(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String client_id = SecurePrefs.getStringSafe(sharedPref, context.getString(R.string.user_preferences_client_id), "");
        String client_secret = SecurePrefs.getStringSafe(sharedPref, context.getString(R.string.user_preferences_client_secret), "");
        String usernameKey = context.getString(R.string.user_preferences_username);
        // Unlike the client fields, username defaults to null, and the map accepts a null value.
        String username = SecurePrefs.getStringSafe(sharedPref, usernameKey, null);
        String passwordPreferenceKey = context.getString(R.string.user_preferences_password);
        // Password is null when the encrypted store lacks the key, but an empty string when the
        // store itself could not be opened.
        String password = preferences != null ? SecurePrefs.getStringSafe(preferences, passwordPreferenceKey, null) : "";

        params.put("client_id", client_id);
        params.put("client_secret", client_secret);
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        // Only the key set is logged, so credential values do not reach the log.
        AppLog.debug(logTag, "Params for token refresh worker: " + params.keySet());
        return params;
    }

    /**
     * Rejects null or empty URLs, the bare suffix left when the stored hostname is empty,
     * "/ns-api/" on its own, and any URL containing the text null, which Java concatenation
     * produces from a null reference.
     */
    private static boolean isValidTokenUrl(String tokenUrl) {
        return tokenUrl != null && !tokenUrl.equals("") && !tokenUrl.equals("oauth2/token/")
                && !tokenUrl.equals("/ns-api/") && !tokenUrl.contains("null");
    }

    private void requestTokenRefresh() {
        final SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences preferences = SecurePrefs.createEncryptedPrefs(appContext);

        String client_id = SecurePrefs.getStringSafe(sharedPref, appContext.getString(R.string.user_preferences_client_id), "");
        String client_secret = SecurePrefs.getStringSafe(sharedPref, appContext.getString(R.string.user_preferences_client_secret), "");
        // The refresh token is sent as an empty string when encrypted preferences are unavailable.
        String refresh_token = preferences != null ? SecurePrefs.getStringSafe(preferences, "refreshtoken", "") : "";
        String username = SecurePrefs.getStringSafe(sharedPref, appContext.getString(R.string.user_preferences_username), "");

        String url;
        if (ApiManager.apiBaseUrl != null && !ApiManager.apiBaseUrl.equals("")) {
            url = ApiManager.apiBaseUrl + "/ns-api/oauth2/token/";
        } else {
            String storedUrl = SecurePrefs.getStringSafe(sharedPref, appContext.getString(R.string.user_preferences_api_hostname), "");
            url = storedUrl + "oauth2/token/";
        }

        // Skips the request when neither the base URL nor a stored hostname is set.
        // startRefreshRequest then applies the fuller isValidTokenUrl check.
        if (!url.equals("oauth2/token/")) {
            // The map is built once here and returned unchanged by the request's getParams.
            HashMap<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("client_id", client_id);
            params.put("client_secret", client_secret);
            params.put("refresh_token", refresh_token);
            params.put("username", username);
            AppLog.debug(logTag, "TokenRefreshWorker params: " + params.keySet());

            startRefreshRequest(appContext, url, params);
        }
    }

    /**
     * Last step of the chain: its error listener only logs, so a failure here ends the attempt
     * until the next worker run.
     */
    private static void requestPasswordAuth(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String requestUrl;
        // Same URL derivation as requestTokenRefresh, repeated because this path is entered from a
        // listener that has no URL of its own.
        if (ApiManager.apiBaseUrl != null && !ApiManager.apiBaseUrl.equals("")) {
            requestUrl = ApiManager.apiBaseUrl + "/ns-api/oauth2/token/";
        } else {
            String storedUrl = SecurePrefs.getStringSafe(sharedPref, context.getString(R.string.user_preferences_api_hostname), "");
            requestUrl = storedUrl + "oauth2/token/";
        }

        if (!isValidTokenUrl(requestUrl)) {
            return;
        }

        RequestQueue volleyQueue = getRequestQueue(context);
        StringRequest refreshRequest = new StringRequest(
                Request.Method.POST,
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            AppLog.debug(logTag, "Successfully fetched new auth tokens with password");
                            try {
                                storeTokens(context, new JsonResponse(response));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When a network response with headers is present, the message is logged
                        // together with the headers and the method returns. Otherwise only a
                        // non-null message is logged.
                        if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                            String message = error.getMessage() + " " + error.networkResponse.headers.toString();
                            AppLog.error("Auth Refresh Password Volley Error", message);
                            return;
                        }

                        if (error != null && error.getMessage() != null) {
                            AppLog.error("Auth Refresh Password Volley error", error.getMessage());
                        }
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Called by the request when it builds the body, so the form comes from
                // buildPasswordParams at send time.
                return buildPasswordParams(context);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Sends whatever access token is currently in memory, which may be the expired one
                // or the text null.
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", AuthTokenManager.getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }
        };

        // Both paths share the retry policy from AuthTokenManager, so retries happen inside the
        // queue before either listener runs.
        refreshRequest.setRetryPolicy(AuthTokenManager.defaultRetryPolicy());
        volleyQueue.add(refreshRequest);
    }

    /**
     * Validates the URL, loads a stored access token for the Authorization header, and queues the
     * refresh grant.
     */
    private static void startRefreshRequest(final Context context, final String requestUrl, final HashMap<String, String> params) {
        AppLog.debug(logTag, "startVolleyRequestForAuthRefresh");
        if (!isValidTokenUrl(requestUrl)) {
            return;
        }

        // Needed before getHeaders runs, so that a worker started in a fresh process still sends
        // the persisted access token rather than an empty one.
        loadStoredAccessToken(context);

        RequestQueue volleyQueue = getRequestQueue(context);
        StringRequest refreshRequest = new StringRequest(
                Request.Method.POST,
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            AppLog.debug(logTag, "Successfully fetched new auth tokens with refresh token");
                            try {
                                storeTokens(context, new JsonResponse(response));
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
                            // The status code is added here, unlike the password path's log
                            // message.
                            String message = error.getMessage() + " " + error.networkResponse.headers.toString() + ", code: "
                                    + error.networkResponse.statusCode;
                            AppLog.error("Auth Refresh Volley Error", message);
                        } else if (error != null && error.getMessage() != null) {
                            AppLog.error("Auth Refresh Volley error", error.getMessage());
                        }

                        // If the refresh fails, try to use username/password to fetch new tokens.
                        AppLog.debug("Refresh Auth Tokens Failed", "Trying to retrieve with password");
                        // Runs on every failure, including timeouts with no network response, so
                        // any failed refresh leads to a password-grant attempt.
                        requestPasswordAuth(context);
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the caller's map as it is; its values were fixed in requestTokenRefresh.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", AuthTokenManager.getUserAgent(context));
                headers.put("Accept", "*/*");
                return headers;
            }
        };

        refreshRequest.setRetryPolicy(AuthTokenManager.defaultRetryPolicy());
        volleyQueue.add(refreshRequest);
    }

    @Override
    public Result doWork() {
        AppLog.debug(logTag, "doWork executing at " + Calendar.getInstance().getTime().toString());

        requestTokenRefresh();

        return Result.success();
    }
}
