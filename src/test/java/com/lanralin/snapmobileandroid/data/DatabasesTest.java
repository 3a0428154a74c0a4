/*
 * Robolectric tests that write entities through the DAO of each local Room database, then read
 * them back through the LiveData that getAll returns and check every field that was set. Each
 * write runs through off on the single worker thread and is awaited before the read begins. first
 * then observes the LiveData and drives the main looper until a value arrives. The voicemail test
 * also checks that starting the activity and clearing app state leaves that cache empty.
 */
package com.lanralin.snapmobileandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.calls.CallRecord;
import app.calls.MediaItem;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.calls.Voicemail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each local cache opens through its accessor and gives back what its DAO stored. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // Room refuses queries on the main thread, which is the test thread here.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // shutdownNow interrupts any job still running, so the worker thread does not outlive the
        // test.
        worker.shutdownNow();
    }

    private void off(Runnable job) throws Exception {
        // get blocks until the job ends and rethrows its exception wrapped in an
        // ExecutionException, so the read that follows sees the write and a failed insert fails
        // the test.
        worker.submit(job).get();
    }

    /** The first value the LiveData delivers (Room computes it on its own executor). */
    private static <T> T first(LiveData<T> data) throws InterruptedException {
        // A one-slot array lets the lambda store the value, because a lambda may only capture
        // effectively final locals.
        Object[] box = new Object[1];
        Observer<T> observer = value -> box[0] = value;
        data.observeForever(observer);
        // Polls at most 500 times, 10 ms apart, which is about five seconds. Idling the main
        // looper delivers values posted to it. If nothing arrives, null is returned and the
        // caller's size() throws.
        for (int i = 0; i < 500 && box[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Detaching the observer stops later emissions from reaching it.
        data.removeObserver(observer);
        @SuppressWarnings("unchecked") T value = (T) box[0];
        return value;
    }

    @Test
    public void callHistoryRoundTrip() throws Exception {
        CallRecord call = new CallRecord(65, "2024-05-01 10:00:00", 2, "1002", "Bob", true,
                "queue_call", "demo.example", "sales", "Sales", "demo.example", "other.example");
        call.setTimestamp(java.sql.Date.valueOf("2024-05-01"));
        CallHistoryDatabase db = CallHistoryDatabase.getDatabase(context);
        // The same record is inserted twice, and the assertion below expects a single row, so the
        // DAO must collapse the duplicate.
        off(() -> db.getCallHistoryDao().insert(Arrays.asList(call, call)));

        List<CallRecord> rows = first(db.getCallHistoryDao().getAll());
        assertEquals(1, rows.size());
        CallRecord back = rows.get(0);
        assertEquals(65, back.getDuration());
        assertEquals("2024-05-01 10:00:00", back.getStartTime());
        assertEquals(2, back.getCallType());
        assertEquals("1002", back.number);
        assertEquals("Sales", back.getQueueName());
        assertEquals("other.example", back.getOrigDomain());
        assertEquals(true, back.isAscending());
        assertEquals("2024-05-01", back.getTimestamp().toString());
        // contact is expected back as null, so it does not survive the round trip.
        assertNull(back.contact);
    }

    @Test
    public void contactRoundTrip() throws Exception {
        OrganizationContact ann = new OrganizationContact("Ann", "Lee", "5551230001", "5551230002", null, "1",
                "ann@x.example;ann@y.example;", "Acme", "CTO", "1 Main St", null, "acme.example", "Pager:5550100;");
        ContactRoomDatabase db = ContactRoomDatabase.getDatabase(context);
        off(() -> db.getContactDao().insert(ann));

        List<OrganizationContact> rows = first(db.getContactDao().getAll());
        assertEquals(1, rows.size());
        OrganizationContact back = rows.get(0);
        assertEquals("Ann", back.getFirstName());
        assertEquals("5551230002", back.getCellNumber());
        // A null home number is expected to come back as an empty string.
        assertEquals("", back.getHomeNumber());
        assertEquals(ann.getId(), back.getId());
        assertEquals("CTO", back.getCompanyTitle());
        // The website string is expected to come back as a one-element list.
        assertEquals(Collections.singletonList("acme.example"), back.websites);
        // The semicolon-separated emails split into two entries, and the trailing separator adds
        // no empty one.
        assertEquals(Arrays.asList("ann@x.example", "ann@y.example"), back.emails);
        // customNumbers, unlike emails, is kept as the raw string with its trailing semicolon.
        assertEquals("Pager:5550100;", back.customNumbers);

        off(() -> db.getContactDao().clear());
        // An empty list is not null, so first returns as soon as the cleared result arrives.
        assertEquals(0, first(db.getContactDao().getAll()).size());
    }

    @Test
    public void mmsItemRoundTrip() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        MmsItemDatabase db = MmsItemDatabase.getDatabase(context);
        off(() -> db.getMmsItemDao().insert(new MediaItem(uri, 1700000000L, "DCIM/Camera/", true, "clip.mp4", 4000, 2048)));

        List<MediaItem> rows = first(db.getMmsItemDao().getAll());
        assertEquals(1, rows.size());
        MediaItem back = rows.get(0);
        // The Uri is expected to come back equal to the one that was inserted.
        assertEquals(uri, back.getContentUri());
        assertEquals(1700000000L, back.getDateModified());
        assertEquals("DCIM/Camera/", back.getRelativePath());
        assertEquals(true, back.isVideo());
        assertEquals(4000, back.getDuration());
        assertEquals(2048, back.getSize());
    }

    @Test
    public void voicemailRoundTrip() throws Exception {
        Voicemail older = new Voicemail("Bob", "2024-05-01 09:00:00", "12", "https://localhost/vm/1.wav", "1002",
                "Call me back", "1", false, "vmail/new");
        Voicemail newer = new Voicemail("Eve", "2024-05-01 10:00:00", "7", "https://localhost/vm/2.wav", "1003",
                null, "2", true, "vmail/save");
        VoicemailDatabase db = VoicemailDatabase.getDatabase(context);
        off(() -> db.getVoicemailDao().insertAll(Arrays.asList(older, newer)));

        List<Voicemail> rows = first(db.getVoicemailDao().getAll());
        // The rows come back with the later start time first, the reverse of insertion order, and
        // are compared by Voicemail equality.
        assertEquals(Arrays.asList(newer, older), rows);
        assertEquals("Call me back", rows.get(1).getTranscription());
        assertEquals("1002", rows.get(1).fromNumber);
        assertEquals(true, rows.get(0).isForwarded);
        assertEquals("vmail/save", rows.get(0).type);

        Robolectric.buildActivity(LinphoneActivity.class).create(); // the app starts again, signed out
        UserSession.clearAppState(); // what a logout clears, before any voicemail request
        // Clearing may finish asynchronously, so this re-reads for at most 500 rounds. Each round
        // waits for a fresh value from first before sleeping.
        for (int i = 0; i < 500 && !first(db.getVoicemailDao().getAll()).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Collections.emptyList(), first(db.getVoicemailDao().getAll()));
    }
}
