/*
 * Receives a new map on each change, so implementers may keep it without it changing later.
 */
package app.adapters;

import app.calls.MediaItem;

import java.util.LinkedHashMap;

/**
 * Told by the attach grid whenever its selection changes: the selected items in the order they
 * were picked, each with its adapter position.
 */
public interface MediaPickerListener {
    void onMediaSelectionChanged(LinkedHashMap<MediaItem, Integer> selectedPositions);
}
