package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.Voicemail;

import java.util.List;

/**
 * Data access for {@link Voicemail} entries.
 */
public interface VoicemailDao {

    /**
     * Sorted by record_time, highest first.
     */
    LiveData<List<Voicemail>> getAll();

    /**
     * The whole list is written as one batch, and clashing rows are replaced.
     */
    void insertAll(List<Voicemail> voicemails);


    void insert(Voicemail voicemail);

    /**
     * Removes every voicemail in one statement.
     */
    void clear();
}
