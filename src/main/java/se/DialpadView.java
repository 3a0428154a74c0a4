/*
 * A LinearLayout that adds no layout behaviour of its own. Its only job is passing the address
 * field on to its keys.
 */
package se;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;

import org.linphone.views.AddressText;

/**
 * The dialer's number pad: a vertical block of DialpadButton rows that type into one address
 * field.
 */
public class DialpadView extends LinearLayout {

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds every key of this pad to the address field. */
    public void setAddressWidget(AddressText address) {
        // DialpadButton.setAddressWidget is a static call: no reference to this pad or its
        // children is passed, so the binding is not tied to this instance.
        DialpadButton.setAddressWidget(address);
    }
}
