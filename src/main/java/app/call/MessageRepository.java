/*
 * Keeps the open conversation's messages in one shared static list and fills it page by page from
 * the API. fetchMessages sends the read request; received parses the reply, drops it if another
 * conversation is now open, merges the page under a lock on the list, updates the paging flags,
 * and posts onMessagesReceived to the main thread. The open conversation is the one named by
 * ChatDetailsFragment.sessionId.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.auth.AuthTokenManager;
import app.callhistory.ChatDetailsFragment;
import app.calls.UserSession;
import app.json.JsonArray;
import app.json.JsonResponse;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.linphone.LinphoneService;

/**
 * The messages of the open conversation, oldest first ({@link #messages}), fetched a page at a
 * time, newest pages first ({@code object=message, action=read}). Each reply goes to the open chat
 * screen through {@link ChatDetailsFragment#onMessagesReceived(boolean)}.
 */
public final class MessageRepository {
    private static final String TAG = "MessageRepository";
    /**
     * The instance holds no state; everything it works on is static.
     */
    private static final MessageRepository instance = new MessageRepository();

    /** The open conversation's messages, oldest first. */
    public static final ArrayList<ChatMessage> messages = new ArrayList<>();
    /** Messages asked for per page. */
    public static int fetchLimit = 25;
    /** Messages in the last page received. */
    public static int lastFetchCount;
    /** False once a page came back shorter than {@link #fetchLimit}. */
    public static boolean hasMore = true;

    private MessageRepository() {
    }

    public static MessageRepository getInstance() {
        return instance;
    }

    /**
     * Fetches the page of messages that starts offset messages back from the newest; offset 0
     * replaces the list (a new or reloaded conversation), a later page is put before it.
     * scrollToBottom is handed to the chat screen with the result.
     */
    public void fetchMessages(final String sessionId, final int offset, final boolean scrollToBottom) {
        Context context = LinphoneService.getAppContext();
        // Without a context, a session id or a signed-in UserSession the call does nothing, and
        // the screen is not notified.
        if (context == null || sessionId == null || UserSession.instance == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "message");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        params.put("session_id", sessionId);
        params.put("limit", String.valueOf(fetchLimit));
        // The server paginates by start and limit counted from the newest message; offset 25 with
        // limit 25 asks for messages 26 to 50 back.
        params.put("start", String.valueOf(offset));
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> received(sessionId, offset, scrollToBottom, response),
                (error, code, tag) -> AppLog.error(TAG, "Messages not fetched: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Messages reply " + (response == null ? "" : response.statusCode)));
    }

    private void received(String sessionId, int offset, boolean scrollToBottom, String response) {
        ArrayList<ChatMessage> page = new ArrayList<>();
        try {
            JsonArray rows = new JsonArray(response);
            // Rows are read last to first, so the reply's last row becomes the page's first entry,
            // matching the oldest-first list.
            for (int i = rows.length() - 1; i >= 0; i--) {
                page.add(toMessage(rows.getObject(i)));
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "Unreadable messages: " + e.getMessage());
            // A reply that cannot be parsed changes nothing, and the screen is not told.
            return;
        }
        // A reply for a conversation that is no longer open is dropped, so a slow reply cannot
        // fill another chat.
        if (!sessionId.equals(ChatDetailsFragment.sessionId)) {
            return;
        }
        lastFetchCount = page.size();
        // With fetchLimit 25, a page of 25 keeps paging even if it was the last one, and a page of
        // 24 stops it; the count is taken before duplicates are removed.
        hasMore = page.size() >= fetchLimit;
        synchronized (messages) {
            if (offset == 0) {
                messages.clear();
            }
            // Removal uses ChatMessage.equals, so rows already in the list are dropped; if a new
            // message shifted the offsets by one, the repeated message is not added twice.
            page.removeAll(messages);
            // Older pages go in front, so the list stays oldest first; for offset 0 the list was
            // cleared first.
            messages.addAll(0, page);
        }
        final ChatDetailsFragment chat = ChatDetailsFragment.instance;
        // Checked again because the open screen may have changed while the page merged; the
        // callback runs on the main thread, where views may be touched.
        if (chat != null && sessionId.equals(ChatDetailsFragment.sessionId)) {
            new Handler(Looper.getMainLooper()).post(() -> chat.onMessagesReceived(scrollToBottom));
        }
    }

    /** A message row: its text, sender, time, any media (remotepath, mime_type); events name their participants. */
    private static ChatMessage toMessage(JsonResponse row) {
        String type = row.optString("type");
        // Events are "chat-" types other than "chat-media"; only they take term_num as the target,
        // so plain messages have no participants.
        boolean event = type.startsWith("chat-") && !type.equals("chat-media");
        ChatMessage message = new ChatMessage(row.optString("timestamp"), type, row.optString("text"),
                row.optString("from_uid"), row.optString("from_num"), row.optString("session_id"),
                event ? row.optString("term_num") : "", row.optString("id"));
        String media = row.optString("remotepath");
        if (!media.isEmpty()) {
            // Escaped slashes are unescaped, e.g. "a\/b.jpg" becomes "a/b.jpg"; rows without
            // remotepath stay text-only with a null media URL.
            message.setMediaUrl(media.replace("\\", ""));
            message.setMimeType(row.optString("mime_type"));
            // The raw mime_type (e.g. "image/jpeg") is stored, and the row counts as an image when
            // that starts with "image"; a "video/..." type is still read by isVideo.
            message.setImage(row.optString("mime_type").startsWith("image"));
        }
        return message;
    }
}
