/*
 * Callback contract a list adapter uses to report a row tap to its host.
 */
package app.call;

import android.view.View;

/**
 * Told when a list row is tapped: its adapter position and its view (the voicemail list expands
 * the row in place to play the message).
 */
public interface OnItemActionListener {
    void onItemClick(int position, View view);
}
