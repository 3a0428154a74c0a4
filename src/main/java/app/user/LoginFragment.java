/*
 * Runs the login screen. It fetches the license and client credentials for the fixed host ID,
 * reads the server's UI configs to decide which SSO buttons to show, and then either logs in from
 * stored tokens or shows the form. onResume starts the chain once the MLP dialog has been
 * accepted: fetchLicense feeds processMlpConfig, which calls applyClientConfig, then
 * fetchUiConfig, then processUiConfig. Both SSO flows end in requestOfficeToken, and
 * handleSsoSubscribers routes that answer to the no-subscriber screen, the single-subscriber
 * screen or the chooser. Static clientId, clientSecret and hostname hold the last fetched values
 * for every instance, and tokens go into encrypted preferences before a UserSession is built.
 */
package app.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

import app.callhistory.MfaFragment;
import app.voicemail.SsoChooseAccountFragment;
import app.calls.UserSession;
import app.auth.AuthTokenManager;
import app.auth.SecurePrefs;
import app.network.Connector;
import app.util.AppLog;

import app.json.JsonArray;
import app.json.JsonResponse;

import app.viewmodel.SsoViewModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Login screen that runs the license fetch, the stored-token login and the Google and Office SSO
 * flows. It is also the callback trio for requestSsoToken, whose results reach finishLogin,
 * onError and onNetworkResponse.
 */
public class LoginFragment extends Fragment implements AuthTokenManager.SuccessCallback, AuthTokenManager.ErrorCallback, AuthTokenManager.ResponseHook {

	/**
	 * Created lazily in several places because creation can throw. It holds the hostname, the
	 * password and the access and refresh tokens, and it may still be null when a method reads it.
	 */
	private SharedPreferences securePrefs;			//encrypted preferences
	/**
	 * The plain preferences file named by user_preferences_file_key. It holds the username, the
	 * client id and secret, login_type, api_hostname and accepted_mlp_dialog.
	 */
	SharedPreferences prefs;
	private ScrollView scrollLayout;
	private RelativeLayout relativeLayout;
	private RelativeLayout passwordResetLayout;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private EditText serverNameEdit;
	private LinearLayout loginLayout;
	private ImageView splashImage;
	private ProgressBar progressBar;
	private TextView orLoginText;		//shown when SSO is enabled
	private View leftLineSso; 			//shown when SSO is enabled
	private View rightLineSso; 			//shown when SSO is enabled
	private Button googleButton; 		//shown when Google SSO is enabled
	private Button microsoftButton; 	//shown when Office SSO is enabled
	private SsoViewModel viewModel;
	private Snackbar snackbar;
	private CredentialsClient credentialsClient;
	private CredentialRequest credentialsRequest;
	private GoogleSignInClient googleClient;
	private GoogleSignInAccount connectedAccount;

	//For Microsoft / Office SSO
	ISingleAccountPublicClientApplication application;
	/**
	 * Passed by SingleAccountCreatedListener to the MSAL interactive signIn call.
	 */
	static final String[] SCOPES = {"user.read"};

	/**
	 * Read from the "login_type" preference in onResume. The value "google" sends processMlpConfig
	 * to refreshGoogleToken after a failed token refresh.
	 */
	private String loginType;
	/**
	 * Holds the Google ID token or the MSAL access token from the last SSO sign-in. It is handed
	 * on to the subscriber, chooser and MFA screens.
	 */
	public String accessToken;

	/**
	 * Set in onCreateView only when a stored username, password and hostname are all non-empty.
	 * processMlpConfig reads it to start the quick login.
	 */
	private  boolean hostSet = false;
	/**
	 * Set by handleSingleSubscriber so that a later processMlpConfig does not pull the form back
	 * over the progress screen.
	 */
	private boolean signInAttempted = false;
	/**
	 * Becomes true only when processMlpConfig ends by showing the form. The automatic-login
	 * branches return before that point, and any exception leaves it false.
	 */
	private boolean configLoaded = false;
	/**
	 * True for a Google sign-in and false for Office. It chooses the grant type and the mfa_vendor
	 * value and travels with the token to the other screens.
	 */
	public boolean isGoogle;
	public boolean loginAlreadyAttempted = false;				//set once a login was attempted; prevents the automatic login
	public boolean mfaRequired = false;							//indicate Native MFA is needed for the user to login.
	/**
	 * Set when processMlpConfig starts a login from stored tokens. While it is set,
	 * processUiConfig does not open a Smart Lock request over that login.
	 */
	public boolean accessTokenLogin = false;

	public static boolean resumed = false;  //true while the fragment is resumed

	//For Google SSO
	private final int defaultRequestCode = 0; // Is returned as requestCode when obtaining a Google SSO login token

	//For smart lock
	public static boolean smartLockRequested = false;

	//For Client's Secret and other configs
	public static String clientId;
	/**
	 * Static like clientId. processMlpConfig sets it from the license response, and onResume
	 * reloads it from preferences with "" as the default.
	 */
	public static String clientSecret;
	public static String hostname; //host ID used to fetch the license
	/** Cleared by LoginActivity whenever a login attempt ends, in success or failure. */
	public static boolean loginInProgress = false;
	/** Read by the chat screen before it explains why it asks for image access. */
	public static boolean permissionDialogDisabled = false;

	public static boolean refreshOnResume = false;		//shows the splash screen again on resume when set

	/**
	 * Kept so that showMlpDialog does not stack a second dialog while one is still showing.
	 */
	private AlertDialog mlpDialog;
	/**
	 * Kept so that onPause and onNetworkStateChanged can dismiss the license error dialog, and so
	 * that its send-logs button can close it.
	 */
	private AlertDialog singleDialog;

	/**
	 * Opens the Play services resolution UI. Because it is launched from the activity, its result
	 * goes to the activity's onActivityResult with requestCode, not to this fragment's.
	 */
	private void showResolutionError(ResolvableApiException resolveable, int requestCode) {
		if (resolveable == null || getActivity() == null) {
			return;
		}

		try {
			resolveable.startResolutionForResult(getActivity(), requestCode);
		} catch (IntentSender.SendIntentException e) {
			AppLog.errorFormatted("LoginFragment", "Failed to send resolution.", e);
		}
	}

	/**
	 * Starts the Google SSO Sign Process and shows the login screen
	 */
	private void startGoogleSignIn() {

		// Until the MLP dialog has been accepted, sign-in does not start. Accepting runs
		// setupHostname(true) instead, so the user has to tap the button again.
		if (isFirstLogin()) {
			showMlpDialog();
			return;
		}

		relativeLayout.setVisibility(View.VISIBLE);

		isGoogle = true;
		loginAlreadyAttempted = true;

		// onResume reads this back into loginType, which decides how a failed token refresh is
		// recovered.
		prefs.edit().putString("login_type", "google").apply();

		// googleClient is built by clearSession. The sign-in result comes back through
		// onActivityResult under defaultRequestCode (0).
		if (googleClient != null) {
			Intent signInIntent = googleClient.getSignInIntent();
			startActivityForResult(signInIntent, defaultRequestCode);
		}
	}

	/**
	 * Handles the Google sign-in result and requests a token for the signed-in account.
	 * @param result The sign-in task returned by the Google SDK
	 */
	private void handleGoogleResult(Task<GoogleSignInAccount> result) {
		try {
			// getResult throws ApiException when sign-in fails or is cancelled. That case is only
			// logged, and the login screen stays as it is.
			connectedAccount = result.getResult(ApiException.class);

			//Saves access token to a global variable which can be used later
			accessToken = connectedAccount.getIdToken();
			// signed in successfully, show authenticated UI.
			prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
			// Passing true makes requestOfficeToken send grant_type "google". The method serves
			// both vendors despite its name.
			requestOfficeToken(true, connectedAccount.getIdToken());

		} catch (ApiException e) {
			AppLog.warn("TAG", "signInResult:failed code=" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Signs out of Office SSO and starts the sign in again. Shows an error if the sign out request fails.
	 */
	final void signOutOffice() {
		// application is set only by SingleAccountCreatedListener, so before any Office sign-in
		// this call does nothing.
		if (application != null) {
			application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
				@Override
				public void onSignOut() {
					// true marks this attempt as the retry, so a second MSAL error is shown to the
					// user instead of signing out again. This limits the loop to one retry.
					startOfficeSignIn(true);
				}

				@Override
				public void onError(MsalException exception) {
					showError(getString(R.string.office_sso_auth_failed));
				}
			});
		}
	}

	/**
	 * Hides the keyboard when the user hits the login button
	 */
	private void hideKeyboard() {
		try {
			// getActivity() is null once the fragment is detached. The resulting exception is
			// caught and printed, and the keyboard stays as it is.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces googleClient each time it is called. onCreateView and processMlpConfig call it, and
	 * refreshGoogleToken calls it when no client exists yet.
	 */
	private void clearSession() {
		// A fresh client asks for the ID token that requestOfficeToken and requestSsoToken send.
		googleClient = GoogleSignIn.getClient(getActivity(), new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail().requestIdToken(getString(R.string.default_web_client_id)).build());
	}

	/**
	 * The host activity must be a LoginActivity. It receives the SSO token and the vendor flag so
	 * the no-subscriber screen can continue the flow.
	 */
	private void goToNoSubscriber() {

		((LoginActivity) getActivity()).showSubscriberFragment(false, accessToken, isGoogle);
	}

	private void showMultipleSubscribers(JsonResponse response) {
		AppLog.debug("Subscriber response", "multiple subscribers: " + response.toString());
		Bundle bundle = new Bundle();
		// The whole token response is passed as a string for SsoChooseAccountFragment to read,
		// together with the vendor flag and the SSO token.
		bundle.putString("Subscribers", response.toString());
		bundle.putBoolean("isGoogle", isGoogle);
		bundle.putString("token", accessToken);

		SsoChooseAccountFragment ssoChooseAccountFragment = new SsoChooseAccountFragment();
		ssoChooseAccountFragment.setArguments(bundle);

		((LoginActivity) getActivity()).showAndRememberFragment(ssoChooseAccountFragment);
	}

	private void onOneSubscriber(JsonResponse response) {
		// the response holds the access and refresh tokens, so it is not logged
		AppLog.debug("Subscriber response", "one subscriber received");
		handleSingleSubscriber(response, (LoginActivity)getActivity());
	}

	/**
	 * Takes the activity as a parameter, and falls back to LoginActivity.getInstance() for
	 * resources, so it still works when this fragment has no context. With mfaRequired set it only
	 * hands over to MfaFragment; otherwise it stores the host and tokens and starts a UserSession.
	 */
	public void handleSingleSubscriber(JsonResponse response, LoginActivity context) {
		if (mfaRequired) {
			Bundle bundle = new Bundle();
			bundle.putString("clientID", clientId);
			bundle.putString("clientSecret", clientSecret);
			bundle.putBoolean("isGoogle", isGoogle);
			bundle.putString("accessToken", accessToken);
			bundle.putBoolean("isRefresh", false);
			// Records which SSO vendor the MFA step belongs to.
			prefs.edit().putString("mfa_vendor", isGoogle ? "google" : "office").apply();
			MfaFragment MfaFragment = new MfaFragment();
			MfaFragment.setArguments(bundle);
			((LoginActivity) getActivity()).showFragment(MfaFragment);
		} else {
			AppLog.debug("After SSO Subscriber chosen", "LoginFragment");
			signInAttempted = true;
			String login = null;
			try {
				Context c = getContext();
				if (c == null) {
					c = LoginActivity.getInstance();
				}
				login = response.getString("login");
				String hostname = LoginFragment.hostname;

				// These locals shadow the accessToken field, so the SSO token kept in the field is
				// left unchanged.
				String accessToken = response.getString("access_token"), refreshToken = response.getString("refresh_token");

				try {

					if (securePrefs == null) {
						securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
					}
					// A failure to store is only printed. The UserSession below still receives the
					// tokens.
					securePrefs.edit().putString(c.getString(R.string.user_preferences_hostname), hostname).apply();
					securePrefs.edit().putString("accesstoken", accessToken).apply();
					securePrefs.edit().putString("refreshtoken", refreshToken).apply();
				} catch (Exception e) {
					e.printStackTrace();
				}

				new UserSession(login, null, hostname, accessToken, refreshToken, context, true, false);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// showLoginForm hides the form and shows the splash and progress bar while the session
			// starts.
			showLoginForm();
		}
	}

	/**
	 * A message with an action stays until dismissed and is kept in the snackbar field so
	 * onNetworkStateChanged can close it. A message without an action is short and not kept. A
	 * null message shows nothing.
	 */
	private void showSnackbar(String snackbarMessage, String actionText, View.OnClickListener onClickListener) {
		if (snackbarMessage != null) {
			if (actionText != null && onClickListener != null) {
				snackbar = Snackbar.make(relativeLayout, snackbarMessage, Snackbar.LENGTH_INDEFINITE)
						.setAction(actionText, onClickListener);
				snackbar.show();
			} else {
				Snackbar.make(relativeLayout, snackbarMessage, Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * clientId and clientSecret come from the static fields, so they are null if no license has
	 * been fetched yet. Both the username and the token are sent to the token endpoint.
	 */
	private HashMap<String, String> buildTokenParams(String grantType, String login, String token) {
		HashMap<String, String> params = new HashMap<>();
		params.put("grant_type", grantType);
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("idtoken", token);
		params.put("username", login);
		return params;
	}

	/**
	 * Requests tokens for the stored username and an SSO token; the result reaches this fragment's
	 * onSuccess, onError and onNetworkResponse.
	 */
	private void requestSsoToken(String grantType, String idToken) {
		// The username is the one the text watcher in onCreateView keeps writing to the plain
		// preferences.
		String login = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
		String urlString = null;
		// Prefers the current UserSession API URL and falls back to the api_hostname preference
		// that applyClientConfig stores. That value ends in "/ns-api/", so the request goes to
		// ".../ns-api/oauth2/token/".
		if (UserSession.getApiUrl() != null && !UserSession.getApiUrl().equals("")) {
			urlString = UserSession.getApiUrl();
		} else {
			urlString = SecurePrefs.getStringSafe(prefs, "api_hostname", null);
		}
		String url = urlString;
		// This fragment is passed as all three callbacks, so the result lands in onSuccess (then
		// finishLogin), onError and onNetworkResponse.
		AuthTokenManager.sendSimpleRequest(getContext(), url + "oauth2/token/", buildTokenParams(grantType, login, idToken), this, this, this);
	}

	public void handleSsoSubscribers(JsonResponse jsonResponse) {
		// null means requestOfficeToken could not parse the response or the request failed.
		if (jsonResponse == null) {
			showError(getString(R.string.no_sso_subscriber_found));
			return;
		}
		try {
			// A "subscribers" key means several accounts, which go to the chooser. Otherwise a
			// scope of "no_subscriber" goes to the no-subscriber screen, and anything else is
			// treated as one subscriber. Exceptions are printed and leave the screen unchanged.
			if (!jsonResponse.has("subscribers")) {

				if (jsonResponse.get("scope").equals("no_subscriber")) {
					goToNoSubscriber();
				} else {
					onOneSubscriber(jsonResponse);
				}
			} else {
				showMultipleSubscribers(jsonResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes client_id and client_secret before the JSON is logged. It changes the object it is
	 * given, so processMlpConfig passes in a copy. It returns a fixed message when "server" is
	 * missing or parsing fails.
	 */
	private String mlpToString(JsonResponse jsonResponse) {
		try {
			JsonResponse server = jsonResponse.getObject("server");
			server.remove("client_id");
			server.remove("client_secret");
			JsonResponse newJson = jsonResponse;
			newJson.put("server", server);
			return newJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Null MLP object, or parsing error";
	}

	public void onCredentialRetrieved(Credential credential) {
		if (credential != null) {
			AppLog.debug("onCredentialRetrieved", "Logging in with Smart Lock user");

			// setText fires the text watchers from onCreateView, so the retrieved username and
			// password are also written to the preferences.
			userNameEdit.setText(credential.getId().trim());

			if (credential.getPassword() != null) {
				passwordEdit.setText(credential.getPassword().trim());
			}
		}
	}

	/** Lets or stops the user typing credentials while LoginActivity registers the account. */
	public void setRegistrationEnabled(boolean enabled) {
		userNameEdit.setEnabled(enabled);
		passwordEdit.setEnabled(enabled);
	}

	public void showError(String errorMsg) {
		showSnackbar(errorMsg, null, null);
	}

	private void requestSmartLock() {
		// Set before the request so that processUiConfig does not ask again. Only a failed
		// saveCredentials clears it.
		smartLockRequested = true;
		credentialsClient.request(credentialsRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
					@Override
					public void onComplete(Task<CredentialRequestResponse> task) {
						if (task.isSuccessful()) {
							CredentialRequestResponse response =
									task.getResult();
							onCredentialRetrieved(response.getCredential());
						} else {
							Exception e = task.getException();
							if (e instanceof ResolvableApiException) {
								ResolvableApiException resolvable =
										(ResolvableApiException) e;

								// Request code 34. The resolution result reaches the activity, not
								// this fragment's onActivityResult.
								showResolutionError(resolvable, 34);
							} else if (e instanceof ApiException) {
								AppLog.errorFormatted(LoginFragment.class.getSimpleName(), "Unsuccessful credential request.", e);
								ApiException resolvable =
										(ApiException) e;
								switch (resolvable.getStatusCode()) {
									case 4: // sign in required
										AppLog.debug(LoginFragment.class.getSimpleName(), "Sign in required for Smart Lock");
										break;
									default:
										break;
								}
							}
						}
					}
				}
		);
	}

	public boolean isLightColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		// Uses the 0.299/0.587/0.114 luma weights. White gives 255, so darkness is 0 and the
		// colour counts as light. Grey 128 gives 1 - 128/255 ≈ 0.498, which is light; grey 127
		// gives ≈ 0.502, which is dark.
		Double darkness = red * 0.299 + green * 0.587 + blue * 0.114;
		darkness = 1 - (darkness / 255);

		// A darkness of exactly 0.5 counts as dark.
		if (darkness < 0.5) {
			return true; // It's a light color
		} else {
			return false; // It's a dark color
		}
	}

	/**
	 * Checks which SSO login options (Google, Microsoft) this build should offer
	 * @param uiConfig the UI configurations read from the server
	 */
	public void processUiConfig(JsonArray uiConfig) {
		// Both start false, so a config list without these entries leaves the SSO buttons hidden.
		boolean googleSSOEnabled = false, microsoftSSOEnabled = false;
		try {
			//loop through the configs and enable SSO logins as defined by the UI configurations
			for (int i = 0; i < uiConfig.length(); i++) {
				JsonResponse config = uiConfig.getObject(i);

				// Names are compared without regard to case. If a name repeats, the last entry
				// wins.
				if (config.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_GOOGLE_SSO_ENABLED")) {
					googleSSOEnabled = UserSession.isTruthy(config.getString("config_value"));
				}
				if (config.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_OFFICE_SSO_ENABLED")) {
					microsoftSSOEnabled = UserSession.isTruthy(config.getString("config_value"));
				}
				if (config.getString("config_name").equalsIgnoreCase("PORTAL_SOCKET_HOSTNAME")) {
					UserSession.instance.portalSocketUrl = "https://" + config.getString("config_value").replaceAll(" ", "");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//make these views visible here, after the config is set
		if (googleSSOEnabled) {
			googleButton.setVisibility(View.VISIBLE);
		}
		if (microsoftSSOEnabled) {
			microsoftButton.setVisibility(View.VISIBLE);
		}
		if (googleSSOEnabled || microsoftSSOEnabled) {
			leftLineSso.setVisibility(View.VISIBLE);
			rightLineSso.setVisibility(View.VISIBLE);
			orLoginText.setVisibility(View.VISIBLE);
		}

		if (!accessTokenLogin && !smartLockRequested && !loginAlreadyAttempted) {  //request Smart Lock only once and when no login is under way
			requestSmartLock();
		}
	}

	/**
	 * Reads every UI config for every domain from the API root. The raw response is saved through
	 * SecurePrefs.saveUiConfigs before it is parsed, and a parse failure passes null to
	 * processUiConfig. Errors are ignored, so the buttons stay hidden and Smart Lock is not
	 * requested.
	 */
	private void fetchUiConfig() {

		HashMap<String, String> params = new HashMap<>();
		params.put("object", "uiconfig");
		params.put("action", "read");
		params.put("domain", "*");
		params.put("config_name", "*");
		params.put("format", "json");

		// The API root comes from the apiUrl that applyClientConfig set just before this call.
		String urlString = UserSession.instance.getApiRoot();
		AuthTokenManager.sendSimpleRequest(getContext(), urlString, params, new AuthTokenManager.SuccessCallback() {
			@Override
			public void onSuccess(String response, int requestId, Object tag) {
				JsonArray jsonArray = null;
				SecurePrefs.saveUiConfigs(response, getContext());

				try {
					jsonArray = new JsonArray(response);
				} catch (Exception e) {
					e.printStackTrace();
				}

				processUiConfig(jsonArray);

			}
		}, new AuthTokenManager.ErrorCallback() {
			@Override
			public void onError(VolleyError error, int requestId, Object tag) {
			}
		}, new AuthTokenManager.ResponseHook() {
			@Override
			public void onNetworkResponse(NetworkResponse response, int requestId, Object tag) {
			}
		});


	}

	/**
	 * Called by the two MLP dialog buttons. Only acceptance (showLogin true) shows the password
	 * reset link and fetches the license. After a decline the accepted flag stays unset, so the
	 * next onResume shows the dialog again.
	 */
	private void setupHostname(boolean showLogin) {

		if (securePrefs == null) {
			try {
				securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_hostname), null);
		// the default host ID is always used
		if (!"examplecorp".equals("")) {
			hostname = "examplecorp";
		}

		if (showLogin) {
			passwordResetLayout.setVisibility(View.VISIBLE);
			fetchLicense();
		}
	}

	/**
	 * Processes the current configuration data
	 */
	private void fetchLicense() {
		// Does nothing when hostname is null or empty. Otherwise that host becomes UserSession's
		// serverName before the device is created.
		if (hostname != null && !hostname.equals("")) {
			UserSession.instance.serverName = hostname;
			LoginManager.createDevice(getContext(), new AuthTokenManager.SuccessCallback() {
				@Override
				public void onSuccess(String response, int requestId, Object tag) {
					JsonResponse jsonResponse = null;
					try {
						jsonResponse = new JsonResponse(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A response that cannot be parsed reaches processMlpConfig as null, which
					// shows the invalid host error.
					processMlpConfig(jsonResponse);
				}
			}, new AuthTokenManager.ErrorCallback() {
				@Override
				public void onError(VolleyError error, int requestId, Object tag) {
					if (error != null
							&& error.networkResponse != null) {
						// Integer division picks the status class: 503 / 100 = 5 opens the retry
						// dialog, while 404 / 100 = 4 goes to processMlpConfig(null) and shows the
						// invalid host error.
						if (error.networkResponse.statusCode / 100 == 5) {
							showLoginErrorDialog();
						} else {
							processMlpConfig(null);
						}
						if (error.networkResponse.headers != null) {
							AppLog.error("Volley Error getLicenseTask", error.getMessage() + " " + error.networkResponse.headers.toString());
						} else if (error.getMessage() != null) {

							AppLog.error("Volley error getLicenseTask", error.getMessage());
						}
					} else {
						// With no error.networkResponse there is nothing to classify, so the form comes back
						// along with the error dialog.
						hideSplashScreen();
						showLoginErrorDialog();
					}
				}
			}, new AuthTokenManager.ResponseHook() {
				@Override
				public void onNetworkResponse(NetworkResponse networkResponse, int requestId, Object tag) {
				}
			});
		}

	}

	/**
	 * Shrinks the license message to 75% after the connectivity message. If the connectivity text
	 * is 10 characters long, the license message starts at 12 (after the two newlines) and the
	 * span covers 12 up to 12 plus its length.
	 */
	private Spanned buildErrorSpan() {

		String mlpErrorMessage = getString(R.string.mlp_error_message);
		String NotificationMessage = getString(R.string.connectivity_error_message) + "\n\n" + mlpErrorMessage;
		int start = NotificationMessage.indexOf(mlpErrorMessage);
		int end = mlpErrorMessage.length();

		SpannableString ss = new SpannableString(NotificationMessage);
		ss.setSpan(new RelativeSizeSpan(0.75F), start, start + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	private void showLoginErrorDialog() {
		if (getContext() == null) {
			return;
		}

		AlertDialog.Builder singleBuilder = new AlertDialog.Builder(getContext());


		singleBuilder.setTitle(getString(R.string.login_error));

		singleBuilder.setMessage(buildErrorSpan());

		singleBuilder.setCancelable(true);

		singleBuilder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// Retry restores the default host ID and runs the whole license fetch again, whose
		// callbacks can reopen this dialog.
		singleBuilder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				hostname = "examplecorp";
				fetchLicense();
				dialog.cancel();
			}
		});

		// Sends the logs and closes the dialog through the singleDialog field, which holds this
		// dialog once create() runs.
		singleBuilder.setNeutralButton(getString(R.string.send_logs), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AppLog.sendLogs(getActivity(), "Logs sent from login process");
				singleDialog.dismiss();
			}
		});

		singleDialog = singleBuilder.create();
		singleDialog.show();
	}

	/**
	 * Handles a successful requestSsoToken. "uid" becomes the login, and the host is the static
	 * hostname or, when that is empty, the stored one. A parse error or a missing key brings back
	 * the form with the session expired error.
	 */
	private void finishLogin(String response) {
		try {
			JsonResponse jsonResponse = new JsonResponse(response);
			String login = jsonResponse.getString("uid");
			String hostNameToSave = LoginFragment.hostname != null && !LoginFragment.hostname.equals("") ? LoginFragment.hostname : SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_hostname), null);
			String accessToken = jsonResponse.getString("access_token"), refreshToken = jsonResponse.getString("refresh_token");

			try {

				if (securePrefs == null) {
					securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
				}
				securePrefs.edit().putString(getString(R.string.user_preferences_hostname), hostNameToSave).apply();
				securePrefs.edit().putString("accesstoken", accessToken).apply();
				securePrefs.edit().putString("refreshtoken", refreshToken).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}

			new UserSession(login, null, hostNameToSave, accessToken, refreshToken, (LoginActivity) getActivity(), true, false);
		} catch (Exception e) {
			e.printStackTrace();
			hideSplashScreen();
			showError(getString(R.string.session_expired));
		}
	}

	/**
	 * Reverses showLoginForm. loginLayout must already be set by onCreateView, because it is not
	 * null-checked.
	 */
	public void hideSplashScreen() {
		AppLog.debug("LoginFragment", "hideSplashScreen");
		if (getActivity() != null) {
			((LoginActivity) getActivity()).showLoginLayout();
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		if (splashImage != null) {
			splashImage.setVisibility(View.GONE);
		}

		// bringToFront draws the form above the splash image that sits in the same parent.
		loginLayout.bringToFront();
		loginLayout.setVisibility(View.VISIBLE);
	}

	public void saveCredentials() {
		String username = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
		String password = SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_password), null);
		// Nothing is saved unless both the username and the password are non-empty.
		if (username == null || username.equals("") || password == null || password.equals("")) {
			return;
		}

		Credential credential =
				new Credential.Builder(username)
						.setPassword(password)
						.build();

		credentialsClient
				.save(credential)
				.addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						if (task.isSuccessful()) {
							AppLog.debug("LoginFragment", "SAVE: OK");
							return;
						}

						Exception e = task.getException();
						if (e instanceof ResolvableApiException) {
							ResolvableApiException resolvable =
									(ResolvableApiException) e;
							try {
								if(getActivity() != null) {
									// Request code 35. As with 34, the resolution result reaches
									// the activity.
									resolvable.startResolutionForResult(getActivity(), 35);
								}
							} catch (IntentSender.SendIntentException ex) {
								AppLog.errorFormatted("LoginFragment", "Failed to send resolution.", ex);
							}
						} else {
							// Request has no resolution
							AppLog.error("LoginFragment", "Failed to save credentials");
						}
						// Reached only on failure, because success returns earlier. A later
						// processUiConfig can therefore request Smart Lock again.
						smartLockRequested = false;
					}
				});
	}

	/**
	 * A null response means the license fetch failed or could not be parsed. Otherwise the client
	 * credentials are stored and applied, and then one of four outcomes follows: show the form,
	 * log in with stored tokens, refresh the Google token, or log in quickly.
	 */
	public void processMlpConfig(JsonResponse response) {

		if (response == null) {
			configLoaded = false;

			hideSplashScreen();

            showError(getString(R.string.invalid_host));
		} else {
			try {
				JsonResponse server = (JsonResponse) response.get("server");

				// A copy is passed because mlpToString removes the secrets from the object it is
				// given.
				AppLog.debug("JSONReturn MLP", mlpToString(new JsonResponse(response.toString())));

				clientId = server.getString("client_id");
				clientSecret = server.getString("client_secret");

				prefs.edit().putString(getString(R.string.user_preferences_client_id), clientId).apply();
				prefs.edit().putString(getString(R.string.user_preferences_client_secret), clientSecret).apply();


				// applyClientConfig also starts fetchUiConfig, so the SSO buttons appear later,
				// when that request answers.
				applyClientConfig(server);

				// Rebuilds the Google client now that the license has been processed.
				clearSession();

				SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_hostname), null);

				String username = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
				String password = SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_password), null);
				hostname = "examplecorp";

				String token = SecurePrefs.getStringSafe(securePrefs, "accesstoken", null);
				String refresh = SecurePrefs.getStringSafe(securePrefs, "refreshtoken", null);

				// Without encrypted preferences, after an earlier attempt, or when the activity
				// forbids login, only the form is shown. It stays hidden if handleSingleSubscriber
				// has already started a session.
				if (securePrefs == null || loginAlreadyAttempted || ((LoginActivity) getActivity()).isForbiddenLogin()) {

					if (!signInAttempted) {
						hideSplashScreen();
					}

				} else {
					// Stored username and tokens, with no failed refresh last time, start a
					// session straight from those tokens and show the progress screen.
					if (username != null && token != null && refresh != null && !loginAlreadyAttempted && !((LoginActivity) getActivity()).isFailedTokenRefresh()) {
						AppLog.debug("access token login", "true");
						accessTokenLogin = true;
						new UserSession(username, password, "examplecorp", token, refresh, (LoginActivity) getActivity(), true, false);
						showLoginForm();
						return;
					} else {
						// After a failed refresh for a Google login, the progress screen stays up
						// while refreshGoogleToken fetches a new ID token silently.
						if (((LoginActivity) getActivity()).isFailedTokenRefresh() &&
								loginType != null &&
								loginType.equals("google")) {
							showLoginForm();
							refreshGoogleToken();
							return;
						} else {
							// hostSet comes from onCreateView. This session differs from the one
							// above only in the first boolean passed to UserSession.
							if (hostSet && !loginAlreadyAttempted) {
								AppLog.debug("quicklogin", "true");
								accessTokenLogin = true;
								new UserSession(username, password, "examplecorp", token, refresh, (LoginActivity) getActivity(), false, false);
								showLoginForm();
								return;
							} else {
								hideSplashScreen();
							}
						}
					}
				}
				// Reached only after the form has been shown, because the three login branches
				// return above.
				configLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				configLoaded = false;
			}
		}
	}

	private void applyClientConfig(JsonResponse server) {

		try {
			if (server.has("client_secret")) {
				UserSession.instance.clientSecret = server.getString("client_secret");
				prefs.edit().putString(getString(R.string.user_preferences_client_secret), UserSession.instance.clientSecret).apply();
			}

			if (server.has("client_id")) {
				UserSession.instance.clientId = server.getString("client_id");
				prefs.edit().putString(getString(R.string.user_preferences_client_id), UserSession.instance.clientId).apply();
			}

			if (server.has("ns_api_hostname")) {
				Connector.BASE_URL = "https://" + server.getString("ns_api_hostname").replaceAll(" ", "");
				UserSession.instance.apiHostname = server.getString("ns_api_hostname");
				UserSession.instance.apiUrl = "https://" + server.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";
				prefs.edit().putString("api_hostname", UserSession.instance.apiUrl).apply();
				securePrefs.edit().putString("Unformatted domain", server.getString("ns_api_hostname")).apply();
			}

			if (server.has("srv_record")) {
				String srvRecord = server.getString("srv_record");
				if (srvRecord.contains(":")) {
					UserSession.instance.srvHost = srvRecord.substring(0, srvRecord.indexOf(':'));
					UserSession.instance.srvPort = srvRecord.substring(srvRecord.indexOf(':') + 1);
				} else {
					UserSession.instance.srvHost = srvRecord;
				}
			}

			fetchUiConfig();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Is called after the user has authenticated and is used to request an authentication token.
	 *
	 * @param rxBleAdapterStateObservable If the authentication was performed with a Google SSO account
	 * @param idToken                     the user's ID token
	 */
	final void requestOfficeToken(boolean rxBleAdapterStateObservable, String idToken) {
		// The parameters match buildTokenParams except that no username is sent, because the
		// server finds the subscribers from the token alone.
		HashMap<String, String> params = new HashMap();
		params.put("grant_type", rxBleAdapterStateObservable ? "google" : "office");
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("idtoken", idToken);
		// A parse failure and a request error both reach handleSsoSubscribers with null, which
		// shows the no-subscriber-found error.
		AuthTokenManager.sendSimpleRequest(getContext(), UserSession.instance.getApiRoot() + "oauth2/token/", params, new AuthTokenManager.SuccessCallback() {
			@Override
			public void onSuccess(String response, int requestId, Object tag) {
				JsonResponse accessToken = null;
				try {
					accessToken = new JsonResponse(response);
				} catch (Exception e) {
					e.printStackTrace();
				}

				handleSsoSubscribers(accessToken);
			}
		}, new AuthTokenManager.ErrorCallback() {
			@Override
			public void onError(VolleyError error, int requestId, Object tag) {
				handleSsoSubscribers(null); //let the flow know that there was an error
			}
		}, new AuthTokenManager.ResponseHook() {
			@Override
			public void onNetworkResponse(NetworkResponse response, int requestId, Object tag) {
				//NOOP
			}
		});
	}



	/**
	 * Signs in with a Microsoft single account
	 *
	 * @param repeatOnError true when this is the retry after a sign out; errors are then shown instead of retried
	 */
	private void startOfficeSignIn(final boolean repeatOnError) {
		if (getActivity() == null) {
			return;
		}

		if (isFirstLogin()) {
			showMlpDialog();
			return;
		}

		relativeLayout.setVisibility(View.VISIBLE);

        isGoogle = false;
        loginAlreadyAttempted = true;

        prefs.edit().putString("login_type", "office").apply();

        // MSAL reads its client settings from the raw auth_config_single_account resource. The
        // listener carries repeatOnError on to SignInCallback as its retry flag.
        PublicClientApplication.createSingleAccountPublicClientApplication(getActivity(),
                R.raw.auth_config_single_account,
                new SingleAccountCreatedListener(this, repeatOnError));
    }

	/**
	 * Writes the default host ID to the encrypted preferences and returns it. securePrefs must
	 * already exist.
	 */
	public String setDefaultHostname() {
		securePrefs.edit().putString(getString(R.string.user_preferences_hostname), "examplecorp").apply();
		return "examplecorp";
	}

	/**
	 * Stores the trimmed username but returns the text as typed. It returns "" if anything throws,
	 * for example when no activity is attached.
	 */
	public String saveUsername(){
		try {

			getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit().putString(getString(R.string.user_preferences_username), userNameEdit.getText().toString().trim()).apply();

			return userNameEdit.getText().toString();

		}catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * The server field is filled with the default and hidden, so the user cannot type a host.
	 */
	public void setDefaultServer(View view) {
		serverNameEdit.setText("examplecorp");
		serverNameEdit.setVisibility(View.GONE);
		scrollLayout.requestFocus(); // request focus so serverNameEdit does not have focus when starting up
	}

	/**
	 * Applies the brand colors to the login views
	 */
	public void applyTheme(View rootView) {

		//  let's try asset theming
		int id = getResources().getIdentifier("login_primary", "color", getActivity().getPackageName());
		// getIdentifier returns 0 when the app defines no such colour, and then the background is
		// left as it is.
		if (id != 0) {
			scrollLayout.setBackgroundResource(id);
		}

		int idSecondary = getResources().getIdentifier("login_secondary", "color", getActivity().getPackageName());
		if (idSecondary != 0) {
			//this is how to override the "rounded rectangle" look for the button
			ShapeDrawable rectShapeDrawable = new ShapeDrawable(); // pre defined class
			float[] outerRadius = new float[]{
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii),
					getResources().getDimension(R.dimen.login_button_radii)};
			rectShapeDrawable.setShape(new RoundRectShape(outerRadius, null, null));
			rectShapeDrawable.getPaint().setColor(getResources().getColor(idSecondary));
		}

		// Whether the primary colour is light decides the text and underline colour of every
		// field.
		int idPrimary = ContextCompat.getColor(getActivity(), R.color.login_primary);
		boolean primaryIsLight = isLightColor(idPrimary);
		int textColor;
		String loginInto;

		// A light primary colour takes black text; otherwise the text is white and the hints are
		// translucent white.
		if (primaryIsLight) {
			textColor = ContextCompat.getColor(getActivity(), R.color.black);
		} else {
			textColor = ContextCompat.getColor(getActivity(), R.color.white);
			// idPrimary is reused here to hold the translucent white hint colour.
			idPrimary = ContextCompat.getColor(getActivity(), R.color.transparent_white);
			((EditText) rootView.findViewById(R.id.ServerNameEditText)).setHintTextColor(idPrimary);
			((EditText) rootView.findViewById(R.id.UserNameEditText)).setHintTextColor(idPrimary);
			((EditText) rootView.findViewById(R.id.PasswordEditText)).setHintTextColor(idPrimary);
		}

		((TextView) rootView.findViewById(R.id.forgot_login_text)).setTextColor(textColor);
		((TextView) rootView.findViewById(R.id.forgot_password_text)).setTextColor(textColor);

		((EditText) rootView.findViewById(R.id.ServerNameEditText)).setTextColor(textColor);
		// mutate() keeps the tint from spreading to other views that share the same background
		// drawable.
		rootView.findViewById(R.id.ServerNameEditText).getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

		((EditText) rootView.findViewById(R.id.UserNameEditText)).setTextColor(textColor);
		rootView.findViewById(R.id.UserNameEditText).getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

		((EditText) rootView.findViewById(R.id.PasswordEditText)).setTextColor(textColor);
		rootView.findViewById(R.id.PasswordEditText).getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

		loginInto = getResources().getString(R.string.log_in_to) + " ExampleApp";
		((TextView) rootView.findViewById(R.id.login_prompt_text)).setText(loginInto);

	}

	/**
	 * Loads prefs itself because it can run before onCreateView sets them. It stays true until the
	 * MLP dialog is accepted.
	 */
	public boolean isFirstLogin() {

		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		}

		return !SecurePrefs.getBooleanSafe(prefs, "accepted_mlp_dialog", false);
	}

	public void showMlpDialog() {
		if (getContext() == null) {
			return;
		}

		// A dialog that is already showing is reused, so repeated taps do not open duplicates.
		if (mlpDialog == null || !mlpDialog.isShowing()){

			mlpDialog = new AlertDialog.Builder(getContext())
					.setTitle(getString(R.string.mlp_dialog_title))
					.setMessage(getString(R.string.mlp_dialog_message))
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores acceptance so that isFirstLogin turns false, then fetches the
							// license.
							prefs.edit().putBoolean("accepted_mlp_dialog", true).apply();
							setupHostname(true);
						}
					})
					.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							setupHostname(false);
						}
					})
					.setCancelable(false)
					.create();
			mlpDialog.show();
		}
	}

	/**
	 * Despite its name, this hides the form and shows the splash and progress bar.
	 * hideSplashScreen brings the form back.
	 */
	public void showLoginForm() {
		loginLayout.setVisibility(View.GONE);
		splashImage.setVisibility(View.VISIBLE);
		if (progressBar != null) {
			progressBar.bringToFront();
			progressBar.setVisibility(View.VISIBLE);
		}

		hideKeyboard();
	}

	/**
	 * Asks for the current Google account silently and exchanges its token through
	 * requestSsoToken. A failed silent sign-in brings the form back with the session expired error.
	 */
	private void refreshGoogleToken() {
		// Used by processMlpConfig after a failed token refresh for a Google login. The new ID
		// token goes through requestSsoToken, which also sends the stored username.
		AppLog.debug("LoginFragment", "refreshGoogleSSOToken");

		if (googleClient == null) {
			clearSession();
		}

		if (googleClient != null) {

			Task<GoogleSignInAccount> result = googleClient.silentSignIn();

			// silentSignIn can complete at once when a cached account is valid. Otherwise the
			// listener below handles the later result.
			if (result.isSuccessful()) {
				// There's immediate result available.
				connectedAccount = result.getResult();
				accessToken = connectedAccount.getIdToken();
				prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
				requestSsoToken("google", accessToken);

			} else {
				// There's no immediate result ready, waits for the async callback.
				result.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(Task<GoogleSignInAccount> task) {
						try {
							connectedAccount = task.getResult(ApiException.class);
							accessToken = connectedAccount.getIdToken();
							prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
							requestSsoToken("google", accessToken);
						} catch (ApiException e) {
							AppLog.error("Refresh Google SSO Token", "Code: " + e.getStatusCode() + ", Message: " + e.getMessage());
							hideSplashScreen();
							showError(getString(R.string.session_expired));
						}
					}
				});

			}
		}

	}


	@Override
	public void onStart() {
		super.onStart();
		//with this connectedAccount holds a non-null GoogleSignInAccount if the user is signed in
		connectedAccount = GoogleSignIn.getLastSignedInAccount(getContext());
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assistant_login, container, false);

		// The view model keeps the hostname that onPause saves.
		viewModel = new ViewModelProvider(this).get(SsoViewModel.class);

		credentialsClient = Credentials.getClient(getContext());
		clearSession();

		credentialsRequest = new CredentialRequest.Builder()
				.setPasswordLoginSupported(true)
				.build();

		if (securePrefs == null) {
			try {
				securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		}

		if (getArguments() != null) {
			// A caller can pass loginAlreadyAttempted to stop the automatic login from stored
			// tokens.
			loginAlreadyAttempted = getArguments().getBoolean("loginAlreadyAttempted", false);
		}


		scrollLayout = view.findViewById(R.id.login_scroll_layout);

		googleButton = view.findViewById(R.id.googleSSOButton);
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleSignIn();
			}
		});

		microsoftButton = view.findViewById(R.id.microsoftSSOButton);

		microsoftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOfficeSignIn(false);
			}
		});
		relativeLayout = view.findViewById(R.id.relative_layout);
		passwordResetLayout = view.findViewById(R.id.password_reset_layout);

		userNameEdit = view.findViewById(R.id.UserNameEditText);
		userNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change stores the trimmed username in the plain preferences, so
				// requestSsoToken and saveCredentials read what is on screen.
				if (getContext() != null) {

					if (prefs == null) {
						prefs = getContext().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
					}
					if (prefs != null) {
						prefs.edit().putString(getString(R.string.user_preferences_username), userNameEdit.getText().toString().trim()).apply();
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordEdit = view.findViewById(R.id.PasswordEditText);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change stores the trimmed password in the encrypted preferences. When
				// these cannot be created, the password is not stored.
				if (getContext() == null) return;

				if (securePrefs == null) {
					try {
						securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (securePrefs != null) {
					securePrefs.edit().putString(getString(R.string.user_preferences_password), passwordEdit.getText().toString().trim()).apply();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		passwordEdit.setTypeface(Typeface.DEFAULT);
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action starts the same login as the activity's login button.
				if (actionId == EditorInfo.IME_ACTION_GO && getActivity() != null) {
					((LoginActivity) getActivity()).onLoginClicked(passwordEdit);
					return true;
				}
				return false;
			}
		});

		serverNameEdit = view.findViewById(R.id.ServerNameEditText);
		orLoginText = view.findViewById(R.id.or_login);
		leftLineSso = view.findViewById(R.id.left_line_sso);
		rightLineSso = view.findViewById(R.id.right_line_sso);
		loginLayout = view.findViewById(R.id.loginLayout);
		splashImage = view.findViewById(R.id.splash_image);

		progressBar = view.findViewById(R.id.progressBar);

		// The splash and progress show from the start, until processMlpConfig or onResume decides
		// to show the form.
		showLoginForm();

		// This local shadows the prefs field but reads the same preferences file.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        String username = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
        String password = null;
        String hostname = null;
		if (securePrefs != null) {
			password = SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_password), null);
			hostname = SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_hostname), null);
		}

		// Only a complete set of stored values fills the form and enables the quick login. setText
		// fires the watchers, which write the same values back.
		if (username != null && password != null && hostname != null && !"".equals(hostname) && !"".equals(username) && !"".equals(password)) {

			serverNameEdit.setText(hostname);
			userNameEdit.setText(username);
			passwordEdit.setText(password);

			showLoginForm();

			hostSet = true;
		} else if (password == null) {
			userNameEdit.setText(username);
			serverNameEdit.setText(hostname);
		}

		// Overwrites whatever host was filled in above with the default and hides the field.
		setDefaultServer(view);

		//apply some theming
		applyTheme(view);

		return view;
	}


	@Override
	public void onPause() {
		super.onPause();
		if (singleDialog != null && singleDialog.isShowing()) {
			singleDialog.dismiss();
		}
		if (viewModel != null) {
			// Saves the static hostname in the view model.
			viewModel.saveHostname(hostname);
		}
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;

		if (securePrefs == null) {
			try {
				securePrefs = SecurePrefs.createEncryptedPrefs(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		}

		SecurePrefs.getStringSafe(securePrefs, getString(R.string.user_preferences_hostname), null);
		loginType = SecurePrefs.getStringSafe(prefs, "login_type", null);
		String apiUrl = SecurePrefs.getStringSafe(prefs, "api_hostname", null);

		// Overwrites the static client credentials on every resume. "" is used when none are
		// stored yet.
		clientId = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_client_id), "");
		clientSecret = SecurePrefs.getStringSafe(prefs, getString(R.string.user_preferences_client_secret), "");

		// Restores the API URL from the last license, so SSO requests work before a new license
		// arrives.
		if (apiUrl != null && !apiUrl.equals("")) {
			UserSession.instance.apiUrl = apiUrl;
		}

		// the default host ID is always used
		if (!"examplecorp".equals("")) {
			hostname = "examplecorp";
		}

		AppLog.debug("onResume Host ID", " " + hostname);

		if (refreshOnResume) {
			showLoginForm();
		}

		// Lets LoginActivity reach this fragment through welcomeFragment.
		if (getActivity() != null) {
			((LoginActivity) getActivity()).welcomeFragment = this;
		}

		verifySignatureRedirect(); //for MSAL

		// On first use the form and the MLP dialog are shown, and nothing is fetched until the
		// user accepts.
		if (isFirstLogin()) {
			hideSplashScreen();
			showMlpDialog();
		} else {
			relativeLayout.setVisibility(View.VISIBLE);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // "logged_in" is read from the default shared preferences, not from the login
            // preferences file. When it is set, the splash stays up while the license is fetched.
            boolean loggedIn = SecurePrefs.getBooleanSafe(sharedPrefs,"logged_in", false);

			if (!loggedIn) {
				hideSplashScreen();
			}

			// The license is fetched on every resume, so processMlpConfig decides again each time.
			fetchLicense();
		}

	}

	/**
	 * Reacts to connectivity changes: offers the network settings when offline and hides the snackbar when back online.
	 */
	public void onNetworkStateChanged(boolean connected) {
		if (!connected) {
			if (singleDialog != null && singleDialog.isShowing()) {
				singleDialog.dismiss();
			}
			if (getContext() != null) {
				showSnackbar(getString(R.string.no_internet_connection_error_message),
						getString(R.string.button_network_settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
								startActivity(intent);
							}
						});
			}
		} else {
			// Either way the snackbar is dismissed when the connection returns. Nothing is fetched
			// again here.
			if (!configLoaded) {
				if ((singleDialog == null || !singleDialog.isShowing()) && getActivity() != null && ((LoginActivity) getActivity()).isInForeground()) {
					if (snackbar != null) {
						snackbar.dismiss();
					}
					return;
				}
			}
			if (snackbar != null) {
				snackbar.dismiss();
			}
		}
	}

	/**
	 * Checks that the client config file contains the redirect uri generated from the signature hash.
	 */
	private void verifySignatureRedirect() {
		if (getContext() == null) {
			return;
		}

		final String PACKAGE_NAME = getContext().getPackageName();

		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				final String SIGNATURE_HASH = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

				Uri uri = new Uri.Builder()
						.scheme("msauth")
						.authority(PACKAGE_NAME)
						.appendPath(SIGNATURE_HASH)
						.build();

				String redirectUriFromConfig = readRedirectUri();
				// readRedirectUri returns "" on failure, so that case is logged as a mismatch.
				if (redirectUriFromConfig.equalsIgnoreCase(uri.toString())) {
					AppLog.debug("LoginFragment", "The redirect uri in the auth_config_single_account.json file " +
							"and the one generated from the package name and signature hash match!");
					return;
				} else {
					AppLog.error("LoginFragment", "The redirect uri in the configuration file doesn't match with " +
							"the one generated with package name and signature hash. The redirect uri " +
							"in the auth_config_single_account.json file is: " + redirectUriFromConfig +
							", and the expected redirect uri is: " + uri);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole raw MSAL config as UTF-8 in 1024-character chunks and returns its
	 * "redirect_uri" value.
	 */
	private String readRedirectUri() {
		try {
			final InputStream inputStream = getResources().openRawResource(R.raw.auth_config_single_account);
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try {
				final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inputStream.close();
			}
			JsonResponse jsonObject = new JsonResponse(writer.toString());
			return jsonObject.getString("redirect_uri");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Google sign in intent
		if (requestCode == defaultRequestCode) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleResult(task);
		}
	}

	@Override
	public void onNetworkResponse(NetworkResponse networkResponse, int i, Object o) {
		if (networkResponse != null) {
			AppLog.debug("Volley response code token refresh", networkResponse.statusCode + networkResponse.headers.toString());
		}
	}

	/**
	 * Error path of requestSsoToken. Returns early when no error is given; otherwise the form
	 * comes back with the session expired error.
	 */
	@Override
	public void onError(VolleyError volleyError, int i, Object o) {
		if(volleyError == null) return;
		if(volleyError.networkResponse == null) {
			hideSplashScreen();
			showError(getString(R.string.session_expired));
			return;
		}
		// Both paths only log. The outcome is the same as the case with no response.
		if (volleyError.networkResponse.headers != null) {
			AppLog.error("Volley Error Tokens", volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
		} else if (volleyError.getMessage() != null) {
			AppLog.error("Volley error tokens", volleyError.getMessage());
		}
		hideSplashScreen();
		showError(getString(R.string.session_expired));
	}

	@Override
	public void onSuccess(String response, int i, Object o) {
		// A null response changes nothing on screen, and the progress screen stays.
		if (response != null) {
			AppLog.debug("Volley Response Tokens is not null, calling finishLogin");
			finishLogin(response);
		}
	}


}
