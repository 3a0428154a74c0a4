/*
 * Static helpers that pick a printable name for a SIP address and dismiss the soft keyboard; they
 * keep no state.
 */
package app.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.core.Address;

/** Names of call parties without a contact, and the soft keyboard. */
public final class DisplayNameHelper {
    private DisplayNameHelper() {
    }

    /** The display name that the SIP address carries, or its user part when it has none. */
    public static String getDisplayName(Address address) {
        if (address == null) {
            return "";
        }
        String name = address.getDisplayName();
        // A name that is blank after trimming counts as missing, so an address whose display name
        // is only spaces falls back to the user part.
        return name != null && !name.trim().isEmpty() ? name : address.getUsername();
    }

    public static String resolveDisplayName(Address address) {
        return getDisplayName(address);
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideKeyboard(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && input != null) {
            // Flag 0 asks for no special behaviour; nothing happens when no view has focus.
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
