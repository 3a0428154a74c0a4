/*
 * Observable reads of voicemails sorted by record_time descending, plus upsert of a single
 * voicemail or a whole list, and a full wipe. Committed writes re-run an observed getAll through
 * Room's invalidation tracking.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.calls.Voicemail;

import java.util.List;

/**
 * Data access for {@link Voicemail} entries.
 */
@Dao
public interface VoicemailDao {

    @Query("SELECT * FROM voicemail_table ORDER BY record_time DESC")
    LiveData<List<Voicemail>> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Voicemail> voicemails);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Voicemail voicemail);

    @Query("DELETE FROM voicemail_table")
    void clear();
}
