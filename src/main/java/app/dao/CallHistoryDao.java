/*
 * Observable reads of the call history sorted by time descending, plus batch upsert and a full
 * wipe. Room's table invalidation makes each committed write re-run an observed read.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.calls.CallRecord;

import java.util.List;

/**
 * Data access for {@link CallRecord} entries.
 */
@Dao
public interface CallHistoryDao {

    @Query("SELECT * FROM call_history_table ORDER BY time DESC")
    LiveData<List<CallRecord>> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<CallRecord> callRecords);

    @Query("DELETE FROM call_history_table")
    void clear();
}
