/*
 * Receives the MSAL interactive sign-in result for the Office flow. On success it stores the
 * access token on the fragment, stamps accessedSSO and sends the token through requestOfficeToken
 * with false, meaning Office. On error the listener's retry flag chooses between one
 * sign-out-and-retry and showing the failure. A cancel is only logged.
 */
package app.user;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.yokonetworks.yokomobile.R;

import app.util.AppLog;

class SignInCallback implements AuthenticationCallback {
    final SingleAccountCreatedListener listener;

    SignInCallback(SingleAccountCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        AppLog.debug("Authentication callback", "Successfully authenticated");
        listener.fragment.accessToken = authenticationResult.getAccessToken();
        listener.fragment.prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
        // The MSAL access token is sent in the idtoken parameter with grant_type "office".
        listener.fragment.requestOfficeToken(false, authenticationResult.getAccessToken());
    }

    @Override
    public void onError(MsalException exception) {
        AppLog.debug("Authentication callback", "Authentication failed: " + exception.toString());

        // the first failure signs out and tries again, a repeated one is shown to the user
        if (!listener.retry) {
            listener.fragment.signOutOffice();
        } else {
            listener.fragment.showError(listener.fragment.getString(R.string.office_sso_auth_failed));
        }
    }

    @Override
    public void onCancel() {
        AppLog.debug("Authentication callback", "User cancelled login.");
    }
}
