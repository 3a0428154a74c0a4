/*
 * Keeps the call history list backed by a database table: the LiveData query is opened once at
 * construction, and writes and clears go through one background thread, so they run in the order
 * they are asked for. Futures of queued writes are kept so that cancel can drop the ones not yet
 * started.
 */
package app.history;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.calls.CallRecord;
import app.dao.CallHistoryDao;
import app.util.AppLog;

import com.lanralin.snapmobileandroid.data.CallHistoryDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The call history list: every page of records loaded from the server is stored in the call
 * history table, whose rows (newest first, one per time and number) the list shows.
 */
public class CallHistoryViewModel extends AndroidViewModel {
    /**
     * One thread, so a clear queued after an insert always runs after it.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final List<Future<?>> pending = new ArrayList<>();
    private final CallHistoryDao dao;
    private final LiveData<List<CallRecord>> history;

    public CallHistoryViewModel(@NonNull Application application) {
        super(application);
        dao = CallHistoryDatabase.getDatabase(application).getCallHistoryDao();
        history = dao.getAll();
    }

    public LiveData<List<CallRecord>> getCallHistory() {
        return history;
    }

    /** Stores a page of records; a record already there is replaced. */
    public void setCallHistory(final ArrayList<CallRecord> calls) {
        synchronized (pending) {
            // Finished writes are pruned on each submit, so the list only holds writes that may
            // still be waiting.
            pending.removeIf(Future::isDone);
            pending.add(writer.submit(() -> dao.insert(calls)));
        }
    }

    /** Drops the pages not stored yet. */
    public void cancel() {
        synchronized (pending) {
            for (Future<?> future : pending) {
                // false does not interrupt a write already running; only queued ones are skipped.
                future.cancel(false);
            }
            AppLog.debug("CallHistoryViewModel", "Cancelled " + pending.size() + " pending writes");
            pending.clear();
        }
    }

    /** Drops the pages not stored yet and every stored record. */
    public void clear() {
        cancel();
        writer.execute(dao::clear);
    }

    @Override
    protected void onCleared() {
        // Queued tasks still run; any later submit is rejected by the executor.
        writer.shutdown();
    }
}
