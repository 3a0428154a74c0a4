/*
 * Edits the Editable of the AddressText wired by setAddressWidget directly, so the field's cursor
 * and selection decide what goes. Taps do nothing until a widget is set.
 */
package org.linphone.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Backspace key of the dialer: a tap deletes the character before the cursor (or the selection)
 * in its address field, a long press clears the field.
 */
public class EraseButton extends AppCompatImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        // Nothing to delete when there is no widget, no text, or an empty field.
        if (address == null || address.getText() == null || address.length() == 0) {
            return;
        }
        Editable text = address.getText();
        int start = address.getSelectionStart(), end = address.getSelectionEnd();
        // A missing selection (negative start) or a cursor at position 0 is treated as a cursor at
        // the end. A tap then removes the last character instead of doing nothing: "123" with the
        // cursor at 0 becomes "12".
        if (start < 0 || end <= 0) {
            start = end = text.length();
        }
        // With no selection the range is [end-1, end), the one character before the cursor. With a
        // selection, in either direction, the whole selected range goes: "12345" with selection
        // 1..3 becomes "145".
        text.delete(start == end ? end - 1 : Math.min(start, end), Math.max(start, end));
    }

    @Override
    public boolean onLongClick(View v) {
        if (address != null) {
            address.clearAddress();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
