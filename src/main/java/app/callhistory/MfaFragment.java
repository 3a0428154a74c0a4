/*
 * Collects the verification code, sends it as a token request and routes the reply. onCreateView
 * wires the button to verify with the fragment's arguments, and verify checks the input, shows the
 * spinner and sends. The success callback goes to onTokens, while a refused code, an unreadable
 * reply or a failed hand-off all end in showInvalidCode. The arguments Bundle is the only input:
 * it carries the client values, the login name, the first step's token and the isGoogle and
 * isRefresh switches.
 */
package app.callhistory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

import java.util.HashMap;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.json.JsonResponse;
import app.util.AppLog;

/**
 * Second login step when a token reply says "mfa_required". The user types the code from the MFA
 * vendor (an authenticator app when "isGoogle"); it is posted to the token endpoint as grant_type
 * "mfa" with the limited "accessToken" of the first step as bearer. The full tokens then finish
 * the login the way a single SSO subscriber does, or, with "isRefresh" (a running session asked
 * for MFA), replace the session's tokens and resend the requests that were refused.
 */
public class MfaFragment extends Fragment {
    private EditText codeEdit;
    private TextView errorText;
    private View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mfa_layout, container, false);
        // With no arguments an empty Bundle is used, so both switches read false and every string
        // argument reads null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.mfa_message)).setText(args.getBoolean("isGoogle")
                ? R.string.mfa_google_message : R.string.mfa_message);
        codeEdit = view.findViewById(R.id.mfa_code);
        errorText = view.findViewById(R.id.mfa_error);
        progress = view.findViewById(R.id.mfa_progress);
        view.findViewById(R.id.mfa_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify(args);
            }
        });
        return view;
    }

    private void verify(final Bundle args) {
        String code = codeEdit.getText().toString().trim();
        // An empty code (after trimming) is rejected here and no request is sent.
        if (code.isEmpty()) {
            errorText.setText(R.string.mfa_invalid_code);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        errorText.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "mfa");
        params.put("client_id", args.getString("clientID"));
        params.put("client_secret", args.getString("clientSecret"));
        params.put("username", args.getString("user_login"));
        params.put("passcode", code);
        // Overwrites the session's shared access token with the first step's token before sending;
        // in the isRefresh case onTokens later replaces it with the full token.
        ApiManager.accessToken = args.getString("accessToken");
        AuthTokenManager.sendSimpleRequest(requireContext(), UserSession.getApiUrl() + "oauth2/token/", params,
                new AuthTokenManager.SuccessCallback() {
                    @Override
                    public void onSuccess(String response, int code, Object tag) {
                        onTokens(response, args);
                    }
                }, new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, int code, Object tag) {
                        // Every error answer, including a network failure, is shown as a wrong
                        // code.
                        AppLog.warn("MfaFragment", "MFA code refused: " + error);
                        showInvalidCode();
                    }
                }, new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(NetworkResponse response, int code, Object tag) {
                        // Only logs the HTTP status; -1 means no response object came.
                        AppLog.debug("MfaFragment", "MFA reply code: " + (response != null ? response.statusCode : -1));
                    }
                });
    }

    private void onTokens(String response, Bundle args) {
        // Any exception here ends in the invalid-code message, whether the reply cannot be parsed
        // or the host activity is not a LoginActivity.
        try {
            JsonResponse json = new JsonResponse(response);
            String accessToken = json.getString("access_token");
            String refreshToken = json.getString("refresh_token");
            if (args.getBoolean("isRefresh")) {
                // The new pair goes into memory and into the encrypted preferences before the
                // parked requests are resent, so the session already holds the full tokens when
                // they go out. When the encrypted preferences cannot be created, the pair lives
                // only in memory.
                ApiManager.accessToken = accessToken;
                ApiManager.refreshToken = refreshToken;
                SharedPreferences securePrefs = SecurePrefs.createEncryptedPrefs(requireContext());
                if (securePrefs != null) {
                    securePrefs.edit().putString("accesstoken", accessToken).putString("refreshtoken", refreshToken).apply();
                }
                AuthTokenManager.retryPendingRequests(requireContext());
                // Leaves the MFA screen by popping the last back-stack entry of the parent
                // manager.
                getParentFragmentManager().popBackStack();
            } else {
                // The single-subscriber path needs the login name, so the one typed in the first
                // step is added when the reply lacks it.
                if (!json.has("login")) {
                    json.put("login", args.getString("user_login"));
                }
                LoginActivity activity = (LoginActivity) requireActivity();
                activity.welcomeFragment.handleSingleSubscriber(json, activity);
            }
        } catch (Exception e) {
            AppLog.error("MfaFragment", "Unreadable MFA reply: " + e.getMessage());
            showInvalidCode();
        }
    }

    private void showInvalidCode() {
        // Network callbacks can arrive after the fragment has left its activity; in that case
        // nothing is shown.
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        errorText.setText(R.string.mfa_invalid_code);
        errorText.setVisibility(View.VISIBLE);
    }
}
