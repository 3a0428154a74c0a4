/*
 * Connects MSAL's creation of the single-account client to LoginFragment. It stores the client on
 * the fragment and starts interactive sign-in with SCOPES while the fragment still has an
 * activity. The retry flag passes unchanged into SignInCallback. Creation errors are only logged.
 */
package app.user;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import app.util.AppLog;

class SingleAccountCreatedListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {
    final boolean retry;
    final LoginFragment fragment;

    SingleAccountCreatedListener(LoginFragment fragmentArg, boolean retryArg) {
        fragment = fragmentArg;
        retry = retryArg;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {
        // The client is stored before the activity check, so signOutOffice can use it even when
        // sign-in does not start.
        fragment.application = application;
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.application.signIn(fragment.getActivity(), null, LoginFragment.SCOPES, new SignInCallback(this));
    }

    @Override
    public void onError(MsalException exception) {
        AppLog.debug("MsalException", exception.getMessage());
    }
}
