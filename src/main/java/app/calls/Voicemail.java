/*
 * Holds one voicemail as a Room row keyed by its record time, with the audio URL also required,
 * plus a caller contact that is never stored. The screens read and write the public fields
 * directly, so the getters are the only accessors. equals and hashCode both use only recordTime
 * and vmailUrl, so hash-based collections treat two objects as one even when their folder, index,
 * transcription or forwarded flag differ.
 */
package app.calls;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * One voicemail of a mailbox folder (Room table voicemail_table; bundle key "voicemail"). The
 * fields are read directly by the lists and details screens. Two voicemails are the same when
 * their record time and audio URL match, whatever folder they are in.
 */
@Entity(tableName = "voicemail_table")
public class Voicemail implements Serializable {

    @ColumnInfo(name = "from_name")
    public String fromName;
    /** "yyyy-MM-dd HH:mm:ss" as the server gives it. */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "record_time")
    public String recordTime;
    /** Whole seconds, as text. */
    public String duration;
    @NonNull
    @ColumnInfo(name = "vmail_url")
    public String vmailUrl;
    public String transcription;
    /** The message's index in its folder, used to update, delete or forward it. */
    public String index;
    @ColumnInfo(name = "from_number")
    public String fromNumber;
    /** Whether the message has been forwarded from this mailbox. */
    @ColumnInfo(name = "is_forwarded")
    public boolean isForwarded;
    /** The folder: "vmail/new", "vmail/save" or "trash". */
    public String type;
    /** The caller's contact when found; not stored. */
    @Ignore
    public Contact contact;

    /**
     * The parameter order differs from the field order: fromNumber comes before transcription and
     * index, so positional callers must follow this list. Every parameter name matches a persisted
     * field, which lets Room build loaded rows through this constructor; contact is not a
     * parameter and stays null until set.
     */
    public Voicemail(String fromName, @NonNull String recordTime, String duration, @NonNull String vmailUrl,
                     String fromNumber, String transcription, String index, boolean isForwarded, String type) {
        this.fromName = fromName;
        this.recordTime = recordTime;
        this.duration = duration;
        this.vmailUrl = vmailUrl;
        this.fromNumber = fromNumber;
        this.transcription = transcription;
        this.index = index;
        this.isForwarded = isForwarded;
        this.type = type;
    }

    public String getTranscription() {
        return transcription;
    }

    public String getRecordTime() {
        return recordTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Voicemail)) return false;
        Voicemail v = (Voicemail) o;
        // Objects.equals also accepts a null in either field, which @NonNull does not stop for
        // objects built outside Room.
        return Objects.equals(recordTime, v.recordTime) && Objects.equals(vmailUrl, v.vmailUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal voicemails hash alike; changing either
        // field while the object sits in a HashSet or HashMap makes it unreachable there.
        return Objects.hash(recordTime, vmailUrl);
    }
}
