/*
 * Room row describing one device picture or video for an MMS attachment, keyed and compared by its
 * content Uri alone.
 */
package app.calls;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A picture or video on the device offered for an MMS (Room table mms_item_table). Items are
 * identified by their content Uri.
 */
@Entity(tableName = "mms_item_table")
public class MediaItem {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "content_uri")
    private final Uri contentUri;
    @ColumnInfo(name = "date_modified")
    private final long dateModified;
    @ColumnInfo(name = "is_video")
    private final boolean isVideo;
    @ColumnInfo(name = "relative_path")
    private final String relativePath;
    private final String name;
    /** Length in milliseconds; 0 for pictures. */
    private final int duration;
    /** Size in bytes. */
    private final int size;

    /**
     * Room can build the object through this constructor because its parameter names match the
     * fields, and with every field final there are no setters. Note that the argument order
     * differs from the field order: relativePath comes before isVideo.
     */
    public MediaItem(@NonNull Uri contentUri, long dateModified, String relativePath, boolean isVideo, String name,
                     int duration, int size) {
        this.contentUri = contentUri;
        this.dateModified = dateModified;
        this.relativePath = relativePath;
        this.isVideo = isVideo;
        this.name = name;
        this.duration = duration;
        this.size = size;
    }

    @NonNull
    public Uri getContentUri() {
        return contentUri;
    }

    public long getDateModified() {
        return dateModified;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        // An int holds sizes up to 2,147,483,647 bytes.
        return size;
    }

    @Override
    public boolean equals(Object o) {
        // Only the Uri is compared, matching the primary key: two items with the same Uri but
        // other dates or sizes are equal.
        return this == o || (o instanceof MediaItem && contentUri.equals(((MediaItem) o).contentUri));
    }

    @Override
    public int hashCode() {
        return contentUri.hashCode();
    }
}
