/*
 * A click goes to the external listener when one is set. Otherwise it reads the unformatted number
 * from the AddressText wired by setAddressWidget, ignores an empty number, and hands the rest to
 * the DialerFragment that hosts this view.
 */
package org.linphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;

import app.util.AppLog;
import app.voicemail.DialerFragment;

/**
 * The dialer's call key. A tap dials the number in its address field through the dialer that
 * holds it; while an external listener is set (transfer mode) the tap goes to that listener.
 */
public class CallButton extends AppCompatImageView implements View.OnClickListener {
    private AddressText address;
    private View.OnClickListener externalClickListener;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setExternalClickListener(View.OnClickListener listener) {
        externalClickListener = listener;
    }

    public void clearExternalClickListener() {
        externalClickListener = null;
    }

    /**
     * A set external listener takes every tap, even when the field is empty. Clearing the listener
     * brings dialing back.
     */
    @Override
    public void onClick(View v) {
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
            return;
        }
        // Without an address widget the number is "", so the tap is only logged. A non-empty
        // number needs this view to sit inside a DialerFragment: findFragment throws outside a
        // fragment, and the cast assumes that host.
        String number = address == null ? "" : address.getUnformattedNumber();
        if (number.isEmpty()) {
            AppLog.debug("CallButton", "No number to dial");
            return;
        }
        ((DialerFragment) FragmentManager.findFragment(this)).dialNumber(number);
    }
}
