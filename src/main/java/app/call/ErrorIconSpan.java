/*
 * An ImageSpan that shows the given drawable resource aligned to the text baseline.
 */
package app.call;

import android.content.Context;
import android.text.style.ImageSpan;

/**
 * Draws an error icon in place of the character it spans, used in front of a "failed to send"
 * status text. The icon is aligned with the text baseline.
 */
public class ErrorIconSpan extends ImageSpan {

    public ErrorIconSpan(Context context, int drawableRes) {
        // Alignment is fixed here; callers choose only the drawable.
        super(context, drawableRes, ImageSpan.ALIGN_BASELINE);
    }
}
