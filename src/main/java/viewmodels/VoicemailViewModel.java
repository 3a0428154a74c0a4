/*
 * Exposes one MediatorLiveData list fed by the DAO's getAll LiveData. loadVoicemails must be
 * called before the list emits anything, and calling it again swaps the source. Writes run on one
 * background thread in the order they are submitted, and the list refreshes when the table's
 * LiveData reports the change. The thread is shut down when the model is cleared.
 */
package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import app.calls.Voicemail;
import app.dao.VoicemailDao;
import app.util.AppLog;

import com.lanralin.snapmobileandroid.data.VoicemailDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The voicemail list's messages of every folder, read from the voicemail table (which the
 * mailbox loads write). A message moved or removed here changes the table at once, so the list
 * follows before the server's next page arrives.
 */
public class VoicemailViewModel extends AndroidViewModel {
    private final MediatorLiveData<List<Voicemail>> voicemails = new MediatorLiveData<>();
    /**
     * A single thread keeps writes in submission order, so an update followed by a delete of the
     * same message is applied in that order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final VoicemailDatabase database;
    /**
     * The current table query, kept so a reload can detach it. Without the removal, both the old
     * and the new query would push into the same list.
     */
    private LiveData<List<Voicemail>> source;

    public VoicemailViewModel(@NonNull Application application) {
        super(application);
        database = VoicemailDatabase.getDatabase(application);
    }

    public LiveData<List<Voicemail>> getVoicemails() {
        return voicemails;
    }

    /** (Re)reads the table; the list is told of every later change to it. */
    public void loadVoicemails() {
        if (source != null) {
            voicemails.removeSource(source);
        }
        source = database.getVoicemailDao().getAll();
        // Each result the query emits replaces the whole list.
        voicemails.addSource(source, voicemails::setValue);
    }

    /** Stores the message as it is now (e.g. its new folder). */
    public void updateVoicemail(final Voicemail voicemail) {
        final VoicemailDao dao = database.getVoicemailDao();
        // The update goes through the DAO's insert on the writer thread. The method returns before
        // the row is stored.
        writer.execute(() -> dao.insert(voicemail));
    }

    /** Removes the messages from the table. */
    public void deleteVoicemails(ArrayList<Voicemail> list) {
        // Copied so later changes to the caller's list cannot alter which rows the background task
        // deletes.
        final ArrayList<Voicemail> gone = new ArrayList<>(list);
        // All deletions of one call commit together in one transaction.
        writer.execute(() -> database.runInTransaction(() -> {
            for (Voicemail voicemail : gone) {
                // Rows are matched only by record_time, so every row sharing a message's record
                // time is removed with it.
                database.getOpenHelper().getWritableDatabase().delete("voicemail_table", "record_time = ?",
                        new Object[]{voicemail.recordTime});
            }
        }));
        // Logged as soon as the task is queued, before any row is gone.
        AppLog.debug("VoicemailViewModel", "Deleting " + gone.size() + " voicemails");
    }

    @Override
    protected void onCleared() {
        // Stops new writes from being accepted; tasks already queued still run.
        writer.shutdown();
    }
}
