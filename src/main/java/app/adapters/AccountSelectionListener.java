/*
 * A callback interface with no state; implementers decide what a selected position or a cleared
 * selection means.
 */
package app.adapters;

/**
 * Told of taps in the SSO account list: {@link #onAccountSelected(int)} on every tap of a row, by
 * adapter position, and {@link #clearSelection()} when a tap selects a row, so the header account
 * is unselected.
 */
public interface AccountSelectionListener {

    void onAccountSelected(int position);

    void clearSelection();
}
