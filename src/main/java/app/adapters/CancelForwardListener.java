/*
 * Handles the forward dialog's cancel button by clearing the contact list's filter and refreshing
 * the voicemail screen when its fragment instance exists.
 */
package app.adapters;

import android.content.DialogInterface;

import app.voicemail.VoicemailFragment;

class CancelForwardListener implements DialogInterface.OnClickListener {
    final ForwardClickListener parent;

    CancelForwardListener(ForwardClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        parent.adapter.contactAdapter.getFilter().filter("");

        //Refresh fragment
        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
        if (voicemailFragment != null) {
            voicemailFragment.refreshStateUI();
        }

    }

}
