/*
 * A single callback through which row actions ask the sheet to close.
 */
package app.call;

/**
 * Lets the row actions of a contact details sheet ask the sheet to close, for example after a
 * conversation was opened from one of its rows.
 */
public interface ContactDetailsCallbacks {
    void onDismissRequested();
}
