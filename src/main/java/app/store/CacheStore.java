/*
 * Static reset of in-memory caches kept on other classes, clearing the message list under its own
 * lock and resetting its paging fields.
 */
package app.store;

import app.actions.VoicemailActions;
import app.call.MessageRepository;

/** The server data kept in memory between screens: the open chat's messages and the loaded voicemail. */
public final class CacheStore {
    private CacheStore() {
    }

    /** Forgets it all (logout). */
    public static void clear() {
        synchronized (MessageRepository.messages) {
            MessageRepository.messages.clear();
        }
        MessageRepository.hasMore = true;
        MessageRepository.lastFetchCount = 0;
        VoicemailActions.clearAll();
    }
}
