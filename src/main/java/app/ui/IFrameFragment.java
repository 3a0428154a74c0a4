/*
 * Shows a web page in a full-height bottom sheet that cannot be dragged, after first trading the
 * stored refresh token for a JWT and a cookie. onCreateView inflates the layout, sets up the
 * toolbar and cookie acceptance, and calls fetchJwt. fetchJwt builds a form body and a Basic
 * credential string, then sends the token request on a background executor. The response is handed
 * back to the main thread, where parseCookie splits the cookie and loadWebPage sets up the
 * WebView, fills the placeholders in the session's iframe URL and loads it. pageUri is set there,
 * and isSameOrigin checks later permission requests against it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yokonetworks.yokomobile.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.linphone.LinphoneActivity;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.StatusHolder;
import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.util.AppLog;

/**
 * The fields bridge the asynchronous token fetch and the WebView callbacks. pageUri stays null
 * until loadWebPage runs on the main thread.
 */
public class IFrameFragment extends BottomSheetDialogFragment {

    /**
     * Assigned in onCreateView before fetchJwt starts, so the callback posted back to the main
     * thread can configure it.
     */
    private WebView webView;

    /**
     * Null until loadWebPage parses the final URL. isSameOrigin returns false for a null page, so
     * any permission request that arrives earlier is denied.
     */
    private Uri pageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_i_frame, container, false);

        // sets title and back arrow
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title is read from shared session state, so the session's iframe name must be set
        // before this sheet is created.
        toolbar.setTitle(UserSession.instance.iframeName);
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView = view.findViewById(R.id.web_view);
        WebView.setWebContentsDebuggingEnabled(true);
        // allows the iframes to create cookies in the app's webview
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // Only starts the token request. The page loads when the response comes back, so the view
        // returned here is blank at first.
        fetchJwt();

        return view;
    }

    private void fetchJwt() {

        // The refresh token comes from the encrypted preferences. The client id and secret come
        // from the plain per-user preferences file. If the encrypted store cannot be created, an
        // empty token is sent.
        SharedPreferences prefs = SecurePrefs.createEncryptedPrefs(getContext());
        SharedPreferences accountPrefs = getContext().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        String refreshToken = prefs != null ? SecurePrefs.getStringSafe(prefs, "refreshtoken", "") : "";

        String clientId = accountPrefs.getString(getString(R.string.user_preferences_client_id), "");

        String clientSecret = accountPrefs.getString(getString(R.string.user_preferences_client_secret), "");
        // Form-encoded body for an OAuth2 refresh_token grant. It is captured by the worker
        // runnable below.
        String data = "grant_type=refresh_token" +
                "&refresh_token=" + refreshToken +
                "&format=json";

        // Id and secret are joined by a colon and Base64-encoded with NO_WRAP, so the header value
        // has no line breaks. For example, id "a" and secret "b" give "a:b", which encodes to
        // "YTpi".
        String credentials = clientId + ":" + clientSecret;
        String authHeaderValue = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // The network request runs off the main thread on the shared background executor. Only the
        // locals captured above are read on the worker.
        LinphoneActivity.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created with -1 and passed to fetchJwtToken. Nothing in this method reads it
                    // afterwards.
                    StatusHolder callback = new StatusHolder(-1);
                    // The endpoint path is appended directly to the session's API root, so that
                    // root has to end with a slash.
                    String jwtUrl = UserSession.instance.getApiRoot() + "oauth2/netsapiensJs/";
                    String userAgent = AuthTokenManager.getUserAgent(getContext());
                    HashMap<String, String> response = ApiManager.fetchJwtToken(jwtUrl, data, callback, authHeaderValue, userAgent);

                    // The result is posted to the main looper because the WebView is configured
                    // and loaded from loadWebPage, which must run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.debug("IFrameFragment", "Jwt response keys: " + response.keySet());

                            // An empty map is treated as a failed request: nothing is loaded and
                            // the WebView stays blank.
                            if (!response.isEmpty()) {
                                String jwt = response.get("");
                                String cookie = response.get("cookie");

                                // parseCookie returns the value at index 0 and the name at index
                                // 1. A missing cookie gives two nulls, which loadWebPage replaces
                                // with empty strings.
                                String[] cookieValues = parseCookie(cookie);
                                String cookieValue = cookieValues[0];
                                String cookieName = cookieValues[1];

                                loadWebPage(jwt, cookieValue, cookieName);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the system Resources, so this is the display height in pixels, not the height of this
     * dialog's window.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String jwt, String cookieValue, String cookieName) {
        // An initial scale of 1 percent lets the WebView zoom out as far as the page allows.
        // Together with the wide viewport and overview mode below, the page starts fitted to the
        // view's width.
        webView.setInitialScale(1);
        // enables JS on webpage
        webView.getSettings().setJavaScriptEnabled(true);
        // blocks file access and allows content access in the web view
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(true);
        // enables DOM storage on the web view
        webView.getSettings().setDomStorageEnabled(true);
        // enables databse on the web view
        webView.getSettings().setDatabaseEnabled(true);
        // allows video to auto play
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Keeps the page rasterised while it is offscreen, so it draws without delay once the
        // sheet is visible.
        webView.getSettings().setOffscreenPreRaster(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Built-in zoom is on but setSupportZoom(false) turns zooming off, and the on-screen zoom
        // buttons are hidden either way.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(false);

        // flushes cookies after each page load
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes the in-memory cookies to persistent storage, so cookies the page sets are
                // kept even if the app is closed soon after.
                CookieManager.getInstance().flush();
            }
        });

        // Set up WebChromeClient for logging and permission handling
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage != null ? consoleMessage.message() : "null";
                AppLog.debug("IFrameFragment WebChromeClient", message);
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Each requested resource is logged before the grant or deny decision.
                String resources[] = request.getResources();

                for (String resource : resources) {
                    AppLog.debug("IFrameFragment", "Permission request: " + resource);
                }

                // Grants everything requested only when the requester matches the loaded page on
                // scheme, host and effective port. Every other request is denied, including any
                // that arrive before pageUri is set.
                if (isSameOrigin(request.getOrigin(), pageUri)) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // A null URL becomes empty so the replacements below have a string to work on.
        String rawIframeUrl = UserSession.instance.iframeUrl;
        if (rawIframeUrl == null) {
            rawIframeUrl = "";
        }

        // replaces the placeholders with the jwt and cookie, then strips brackets
        rawIframeUrl = rawIframeUrl.replaceAll("JWT_TOKEN", jwt);
        // COOKIE_NAME has to be replaced before COOKIE, or its "COOKIE" prefix would be swapped
        // for the value and leave "_NAME" behind. For example, with cookie "sid=abc",
        // "n=COOKIE_NAME&v=COOKIE" becomes "n=sid&v=abc".
        rawIframeUrl = rawIframeUrl.replaceAll("COOKIE_NAME", cookieName != null ? cookieName : "");
        rawIframeUrl = rawIframeUrl.replaceAll("COOKIE", cookieValue != null ? cookieValue : "");
        // Removes every square bracket, parenthesis and brace, so a template such as "{JWT_TOKEN}"
        // ends up as the bare token. The same characters are also removed if they appear inside
        // the substituted values.
        rawIframeUrl = rawIframeUrl.replaceAll("[\\[\\](){}]", "");

        // loads the resulting URL into the WebView
        pageUri = Uri.parse(rawIframeUrl);
        webView.loadUrl(rawIframeUrl);
    }

    private static boolean isSameOrigin(Uri origin, Uri page) {
        if (origin == null || page == null || origin.getScheme() == null || origin.getHost() == null) {
            return false;
        }
        return origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost().equalsIgnoreCase(page.getHost())
                && effectivePort(origin) == effectivePort(page);
    }

    /**
     * An explicit port wins; otherwise it is 443 for https, 80 for http and -1 for any other
     * scheme. So two portless URIs with the same unknown scheme compare equal on port.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    /**
     * Splits a Set-Cookie style string into { value, name }. For example, "sid=abc; Path=/" gives
     * { "abc", "sid" }. A null cookie gives { null, null }. The attributes after a ';' are
     * optional.
     */
    private String[] parseCookie(String cookie) {
        String[] parsedCookie = new String[2];
        if (cookie == null) {
            return parsedCookie;
        }
        // Drop the attributes after the first ';'
        int attributesStart = cookie.indexOf(";");
        if (attributesStart != -1) {
            cookie = cookie.substring(0, attributesStart);
        }

        // Take the Cookie value
        String value = cookie.substring(cookie.indexOf("=") + 1);
        parsedCookie[0] = value;

        // Take the Cookie name
        String name = cookie.substring(0, cookie.indexOf("="));
        parsedCookie[1] = name;

        return parsedCookie;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The sheet container only exists once the dialog is shown, so resizing is deferred to the
        // show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The cast holds because BottomSheetDialogFragment creates its dialog as a
                // BottomSheetDialog.
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                setupBottomSheet(d);
            }
        });

        return dialog;
    }

    private void setupBottomSheet(BottomSheetDialog d) {
        // design_bottom_sheet is the Material library's id for the frame that holds the sheet
        // content.
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int screenHeight = getScreenHeight();

            if (layoutParams != null) {
                // Setting the container to the screen height, expanding it and turning off
                // dragging makes the sheet act as a full-screen page that cannot be pulled down.
                layoutParams.height = screenHeight; // Set to full screen height
            }

            bottomSheet.setLayoutParams(layoutParams);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setDraggable(false);
        }
    }
}
