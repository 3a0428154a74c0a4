/*
 * Holds the forgot-login form's two fields and the stored client id. onCreateView binds the fields
 * and reads the client id. getEmail and getUsername need the view to exist first, because the
 * fields are null until then. Until then, getClientId gives "".
 */
package app.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.auth.SecurePrefs;

import com.yokonetworks.yokomobile.R;

/**
 * "Forgot login" page: the user gives an email address and, optionally, a username. Its send
 * button calls LoginActivity.onForgotLoginSendClicked, which reads the values back through the
 * getters below for the recovery email request.
 */
public class ForgotLoginFragment extends Fragment {
    private EditText emailEdit;
    private EditText usernameEdit;
    private String clientId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_forgot_login, container, false);
        emailEdit = view.findViewById(R.id.forgot_login_email);
        usernameEdit = view.findViewById(R.id.forgot_login_username);
        // Read through SecurePrefs from the app's private user preferences file, with "" as the
        // fallback, each time the view is created.
        clientId = SecurePrefs.getStringSafe(requireContext().getSharedPreferences(
                getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE),
                getString(R.string.user_preferences_client_id), "");
        return view;
    }

    /** The OAuth client id the licence reply stored, "" when none is stored. */
    public String getClientId() {
        return clientId;
    }

    public String getEmail() {
        // Trimmed, so leading or trailing spaces the user typed are not sent; a blank field gives
        // "".
        return emailEdit.getText().toString().trim();
    }

    /** "" when the user left the username empty. */
    public String getUsername() {
        return usernameEdit.getText().toString().trim();
    }
}
