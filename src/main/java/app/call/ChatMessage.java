/*
 * Holds one message or group event with its fixed identity fields plus media state filled in later
 * by the code that reads or sends it. Constructor values are normalised so that equals and
 * hashCode can compare them directly, and only those values take part, so a message keeps its hash
 * while its media changes. getParticipants parses the event target, and isVideo recognises video
 * from the stored type or extension.
 */
package app.call;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One chat, SMS or MMS message of a conversation, or a group event ("chat-participant-add", ...).
 * Identity (equals/hashCode, used as a map key) rests on the values given at construction; the
 * media state set later does not change it.
 */
public class ChatMessage {

    /**
     * Compared against the lower-cased mimeType with any "video/" prefix removed.
     */
    private static final String[] VIDEO_TYPES = {"mp4", "3gp", "3gpp", "mov", "webm", "mkv", "avi", "m4v"};

    /**
     * Identity fields, fixed at construction and the only ones used by equals and hashCode.
     */
    private final String timestamp;
    private final String type;
    private final String body;
    private final String sender;
    private final String senderNumber;
    private final String sessionId;
    private final String target;
    private final String id;

    /**
     * Media state, set after construction and left out of equals and hashCode.
     */
    private String mediaUrl;
    private String localPath;
    private String mimeType;
    private Uri mediaUri;
    private boolean image;
    private boolean gif;
    private boolean downloading;
    private boolean mediaSent;
    private int mediaWidth;
    private int mediaHeight;

    /**
     * @param timestamp    "yyyy-MM-dd HH:mm:ss" in GMT
     * @param type         chat, sms, chat-media, mms, a chat-participant-* or chat-name-change event,
     *                     or "sent" for a text sent from this device
     * @param sender       sender address (user@domain); "" for an SMS from an outside number
     * @param senderNumber sender's user or SMS number
     * @param target       the participants an event concerns ("" for messages)
     */
    public ChatMessage(String timestamp, String type, String body, String sender, String senderNumber,
                       String sessionId, String target, String id) {
        this.timestamp = timestamp;
        // type, body, senderNumber and target never hold null, which lets equals call .equals on
        // them; timestamp, sender, sessionId and id may still be null.
        this.type = type == null ? "" : type;
        this.body = body == null ? "" : body;
        this.sender = sender;
        this.senderNumber = senderNumber == null ? "" : senderNumber;
        this.sessionId = sessionId;
        this.target = target == null ? "" : target;
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTarget() {
        return target;
    }

    public String getId() {
        return id;
    }

    /**
     * The participants named by the target, e.g. "[1001@d, 1002@d]" or "1001@d,1002@d".
     */
    public ArrayList<String> getParticipants() {
        ArrayList<String> participants = new ArrayList<>();
        // "[\"1001@d\", 1002@d]" loses brackets and quotes to give "1001@d, 1002@d", then splits
        // on commas, semicolons and whitespace into two entries. An empty target splits into one
        // "" and the check below leaves an empty list.
        for (String part : target.replace("[", "").replace("]", "").replace("\"", "").split("[,;\\s]+")) {
            if (!part.isEmpty()) {
                participants.add(part);
            }
        }
        return participants;
    }

    /**
     * Remote URL of received media, or the local path of media being sent; null for text.
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * Where a downloaded copy of the media was saved.
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The media's file extension, e.g. "jpg" or "mp4".
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * An image whose content is at hand (not still downloading).
     */
    public boolean isDownloaded() {
        // False for every non-image, even a finished video.
        return image && !downloading;
    }

    public boolean isVideo() {
        // "video/MP4" becomes "mp4" and counts as video, and so does "mov"; "image/gif" and a null
        // type do not.
        return mimeType != null
                && Arrays.asList(VIDEO_TYPES).contains(mimeType.toLowerCase(Locale.ROOT).replace("video/", ""));
    }

    public boolean isMediaSent() {
        return mediaSent;
    }

    public void setMediaSent(boolean mediaSent) {
        this.mediaSent = mediaSent;
    }

    /**
     * Pixel size of the media when the reader knows it; 0 means unknown.
     */
    public void setMediaSize(int width, int height) {
        this.mediaWidth = width;
        this.mediaHeight = height;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public String getDebugInfo() {
        // Also calls isVideo, so the line reflects the current mimeType.
        return "id=" + id + ", session=" + sessionId + ", type=" + type + ", sender=" + sender
                + ", number=" + senderNumber + ", time=" + timestamp + ", media=" + mediaUrl
                + ", local=" + localPath + ", uri=" + mediaUri + ", mime=" + mimeType
                + ", image=" + image + ", gif=" + gif + ", video=" + isVideo() + ", sent=" + mediaSent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessage)) return false;
        ChatMessage m = (ChatMessage) o;
        // Media fields are left out so a message found again after its media state changed still
        // matches, as list removal and map lookups need.
        return Objects.equals(id, m.id) && Objects.equals(timestamp, m.timestamp) && type.equals(m.type)
                && body.equals(m.body) && Objects.equals(sender, m.sender)
                && senderNumber.equals(m.senderNumber) && Objects.equals(sessionId, m.sessionId);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, which keeps equal messages on equal hashes.
        return Objects.hash(id, timestamp, type, body, sender, senderNumber, sessionId);
    }
}
