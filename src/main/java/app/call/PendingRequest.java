/*
 * Holds everything needed to resend an API request later: the URL, the parameter map, the three
 * callbacks and the caller's code and tag. Its references are final, and equality looks only at
 * the request's content, so a set or list check can keep a request from being parked twice.
 */
package app.call;

import app.auth.AuthTokenManager;

import java.util.HashMap;
import java.util.Objects;

/**
 * An API request parked while the tokens are renewed, to be sent again as it was. Two requests
 * are the same when URL, parameters, code and tag are equal (callbacks aside), so one is parked once.
 */
public class PendingRequest {
    private final String url;
    /**
     * The caller's map object is stored as is. Changing it afterwards changes what is resent and
     * also changes equals and hashCode, so do not alter it while the request sits in a hash-based
     * collection.
     */
    private final HashMap<String, String> params;
    private final AuthTokenManager.SuccessCallback successCallback;
    private final AuthTokenManager.ErrorCallback errorCallback;
    private final AuthTokenManager.ResponseHook responseHook;
    private final int requestCode;
    private final Object tag;

    public PendingRequest(String url, HashMap<String, String> params, AuthTokenManager.SuccessCallback successCallback,
                          AuthTokenManager.ErrorCallback errorCallback, AuthTokenManager.ResponseHook responseHook,
                          int requestCode, Object tag) {
        this.url = url;
        this.params = params;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.responseHook = responseHook;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public AuthTokenManager.SuccessCallback getSuccessCallback() {
        return successCallback;
    }

    public AuthTokenManager.ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public AuthTokenManager.ResponseHook getResponseHook() {
        return responseHook;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also rejects null. Callbacks and the response hook are left out, so
        // two requests that differ only in their callbacks count as one.
        if (!(other instanceof PendingRequest)) {
            return false;
        }
        PendingRequest that = (PendingRequest) other;
        return requestCode == that.requestCode && Objects.equals(url, that.url)
                && Objects.equals(params, that.params) && Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        // Uses exactly the four fields that equals compares, so equal requests always land in the
        // same hash bucket.
        return Objects.hash(url, params, requestCode, tag);
    }
}
