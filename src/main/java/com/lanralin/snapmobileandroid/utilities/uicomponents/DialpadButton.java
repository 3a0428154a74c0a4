package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import org.linphone.views.AddressText;

/**
 * A dial pad key: a tap types its label (0-9, * or #) into the address field shared by all keys;
 * a long press on 0 types "+".
 */
public class DialpadButton extends AppCompatButton implements View.OnClickListener, View.OnLongClickListener {
    private static AddressText address;

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /** Sets the field every key types into. */
    public static void setAddressWidget(AddressText addressText) {
        address = addressText;
    }

    @Override
    public void onClick(View v) {
        type(getText().toString());
    }

    @Override
    public boolean onLongClick(View v) {
        if (!"0".contentEquals(getText())) {
            return false;
        }
        type("+");
        return true;
    }

    private void type(String key) {
        if (address == null || address.getText() == null || key.isEmpty()) {
            return;
        }
        int start = Math.max(address.getSelectionStart(), 0), end = Math.max(address.getSelectionEnd(), 0);
        address.getText().replace(Math.min(start, end), Math.max(start, end), key.substring(0, 1));
        address.setSelection(Math.min(start, end) + 1);
    }
}
