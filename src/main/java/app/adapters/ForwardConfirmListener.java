/*
 * Gives the forward button an empty handler; ForwardSendClickListener replaces the button's click
 * handling after the dialog is shown.
 */
package app.adapters;

import android.content.DialogInterface;

class ForwardConfirmListener implements DialogInterface.OnClickListener {
    final ForwardClickListener parent;

    ForwardConfirmListener(ForwardClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
