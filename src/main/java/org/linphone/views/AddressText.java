/*
 * An EditText holding the dialer's number, which CallButton and EraseButton read and edit.
 * setNumber and clearAddress replace the text, and getUnformattedNumber strips separators from it
 * for dialing.
 */
package org.linphone.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dialer's address field. It holds the number as typed; getUnformattedNumber drops the
 * separators people type or paste (spaces, dashes, dots between digits, brackets).
 */
public class AddressText extends AppCompatEditText {

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the number and puts the cursor after it. */
    public void setNumber(String number) {
        setText(number == null ? "" : number);
        // length() is the new text's length, so the cursor lands at the end. For null the text is
        // "" and the cursor goes to 0.
        setSelection(length());
    }

    /** The typed text without spaces, dashes, brackets, or dots between digits; "" when empty. */
    public String getUnformattedNumber() {
        String text = getText() == null ? "" : getText().toString();
        // Whitespace, brackets and dashes are removed everywhere, but a dot only between two
        // digits. "(555) 123.4567" gives "5551234567", while "a.b" keeps its dot.
        return text.replaceAll("[\\s()\\-]", "").replaceAll("(?<=\\d)\\.(?=\\d)", "");
    }

    public void clearAddress() {
        setText("");
    }
}
