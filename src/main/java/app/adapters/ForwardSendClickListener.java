/*
 * Handles the forward dialog's send button. With a picked contact it forwards the voicemail to
 * forwardNumber, shows a confirmation, clears the contact filter and closes the dialog; otherwise
 * it shows an error and leaves the dialog open.
 */
package app.adapters;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.yokonetworks.yokomobile.R;

import app.voicemail.VoicemailFragment;

import app.actions.VoicemailActions;

import org.linphone.LinphoneActivity;

class ForwardSendClickListener implements View.OnClickListener {
    final ForwardClickListener parent;
    final AlertDialog dialog;

    ForwardSendClickListener(ForwardClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(parent.adapter.contactSelected) {
            VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
            if(voicemailFragment != null){
                // The forward request and the refresh run only while a VoicemailFragment instance
                // exists; the success message is shown either way.
                VoicemailActions.getInstance().forwardVoicemail(parent.adapter.activity, parent.voicemail, parent.adapter.forwardNumber, VoicemailFragment.getFolderName());
                voicemailFragment.refreshStateUI();
            }
            ((LinphoneActivity) parent.adapter.activity).
                    showMessage(parent.adapter.activity.getString(R.string.forwarded_voicemail),-1);

            parent.adapter.contactAdapter.getFilter().filter("");
            dialog.dismiss();
        } else {
            ((LinphoneActivity) parent.adapter.activity).
                    showMessage(parent.adapter.activity.getString(R.string.forward_voicemail_contact_error),-1);
        }
    }
}
