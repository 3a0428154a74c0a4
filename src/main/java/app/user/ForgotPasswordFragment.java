/*
 * Holds the forgot-password form's login field and the stored client id. onCreateView fills the
 * field from the arguments and reads the client id. getUsername needs the view to exist first,
 * because the field is null until then.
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
 * "Forgot password" page: the login field starts with the "login" argument (the username typed on
 * the login page). Its send button calls LoginActivity.onForgotPasswordSendClicked, which reads
 * the values back through the getters below for the password reset email request.
 */
public class ForgotPasswordFragment extends Fragment {
    private EditText usernameEdit;
    private String clientId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_forgot_password, container, false);
        usernameEdit = view.findViewById(R.id.forgot_password_username);
        // Without arguments the field starts empty; arguments without a "login" key also give "".
        if (getArguments() != null) {
            usernameEdit.setText(getArguments().getString("login", ""));
        }
        // Same lookup as the forgot-login page: the private user preferences file through
        // SecurePrefs, "" when absent.
        clientId = SecurePrefs.getStringSafe(requireContext().getSharedPreferences(
                getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE),
                getString(R.string.user_preferences_client_id), "");
        return view;
    }

    /** The OAuth client id the licence reply stored, "" when none is stored. */
    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        // Trimmed, so "  alice " is sent as "alice"; a blank field gives "".
        return usernameEdit.getText().toString().trim();
    }
}
