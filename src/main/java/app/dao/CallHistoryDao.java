package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.CallRecord;

import java.util.List;

/**
 * Data access for {@link CallRecord} entries.
 */
public interface CallHistoryDao {

    /**
     * Rows come back sorted by the time column, highest first.
     */
    LiveData<List<CallRecord>> getAll();

    void insert(List<CallRecord> callRecords);

    /**
     * Removes every call record in one statement.
     */
    void clear();
}
