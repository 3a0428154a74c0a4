/*
 * Maps a call id to an int with String.hashCode, which the language fixes, so it is the same in
 * every run.
 */
package app.auth;

/** Notification ids for calls: the same call id always gives the same id. */
public final class CallIdHasher {
    private CallIdHasher() {
    }

    /** The notification id of a call; 0 for a missing call id. */
    public static int hash(String callId) {
        return callId == null ? 0 : callId.hashCode();
    }
}
