/*
 * Single callback taking the keyboard's committed content.
 */
package app.call;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Receives media (an image or GIF) that the keyboard commits into a rich-content text field.
 */
public interface MediaPickedListener {
    void onMediaPicked(InputContentInfoCompat media);
}
