/*
 * Holds the sender number, destination, encoded data, session id, message type, extension and Uri
 * of one attachment, set once by the constructor and exposed only through getters, with no
 * setters.
 */
package app.call;

import android.net.Uri;

/**
 * There is no equals override here, so AttachmentStore's contains and remove match only the same
 * instance.
 */
public class Attachment {

    private String fromNumber;
    private String destination;
    private String encodedData;
    private String sessionId;
    private String messageType;
    private String extension;
    /**
     * AttachmentStore.hasAttachmentWithUri calls equals on this value, so it must be non-null for
     * any attachment kept in the store.
     */
    private Uri uri;

    /**
     * Arguments are stored as given, with no null or format checks.
     */
    public Attachment(String fromNumber, String destination, String encodedData,
                      String sessionId, String messageType, String extension, Uri uri) {
        this.fromNumber = fromNumber;
        this.destination = destination;
        this.encodedData = encodedData;
        this.sessionId = sessionId;
        this.messageType = messageType;
        this.extension = extension;
        this.uri = uri;
    }


    public String getEncodedData() {
        return encodedData;
    }
    public String getMessageType() {
        return messageType;
    }
    public String getDestination() {
        return destination;
    }
    public String getFromNumber() {
        return fromNumber;
    }
    public String getExtension() {
        return extension;
    }
    public Uri getUri() {
        return uri;
    }


    public String getSessionId(){
        return this.sessionId;
    }

}
