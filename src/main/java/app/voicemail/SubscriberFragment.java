/*
 * Shows a message, picked by the boolean argument "subscriber", and a back button that returns to
 * the welcome page of LoginActivity.
 */
package app.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

/**
 * Shown after a Google or Microsoft sign-in that leads to no usable account. Argument "subscriber"
 * false: the sign-in is linked to no subscriber; true: the user asked to connect a different
 * account than those offered. Either way the user goes back to the login page to sign in again.
 */
public class SubscriberFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_subscriber_layout, container, false);
        // If arguments are missing, or the flag is absent, this is false and the "no subscriber"
        // message is shown.
        boolean differentAccount = getArguments() != null && getArguments().getBoolean("subscriber", false);
        ((TextView) view.findViewById(R.id.subscriber_message)).setText(differentAccount
                ? R.string.sso_different_account_message : R.string.no_sso_subscriber_found);
        view.findViewById(R.id.subscriber_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) requireActivity()).showWelcome();
            }
        });
        return view;
    }
}
