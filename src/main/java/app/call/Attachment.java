package app.call;

import android.net.Uri;

/**
 * There is no equals override here, so AttachmentStore's contains and remove match only the same
 * instance. Size is kept as the given string.
 */
public class Attachment {

    private String path;
    private String mimeType;
    private String title;
    private String size;
    private String thumbnail;
    private String extension;
    private Uri uri;

    public Attachment(String path, String mimeType, String title,
                      String size, String thumbnail, String extension, Uri uri) {
        this.path = path;
        this.mimeType = mimeType;
        this.title = title;
        this.size = size;
        this.thumbnail = thumbnail;
        this.extension = extension;
        this.uri = uri;
    }


    public String getPath() {
        return title;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public String getMimeType() {
        return mimeType;
    }
    public String getTitle() {
        return path;
    }
    public String getExtension() {
        return extension;
    }
    public Uri getUri() {
        return uri;
    }


    public String getSize(){
        return this.size;
    }

}
