/*
 * Holds the open chat's screen state and the attach panel's gallery. The gallery is a Room media
 * table, and every ChatViewModel shares one database and one scan thread. A scan runs on every
 * getMediaList call and on every device media change. Each scan empties the table and refills it
 * with the newest images and then the newest videos. The LiveData from getAll picks up those
 * writes. The session, flags, scroll position and media maps are plain fields that the screen
 * saves and reads back. They are stored as given, not copied.
 */
package app.viewmodel;

import android.app.Application;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.room.Room;

import app.auth.StoragePermissions;
import app.call.ChatMessage;
import app.calls.MediaItem;
import app.dao.MmsItemDao;
import app.util.AppLog;

import com.lanralin.snapmobileandroid.data.MmsItemDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the open conversation kept across the chat screen's recreation (activity scoped):
 * session id, mute and group flags, scroll position, the media states of the message list, and
 * the device gallery shown in the attach panel. The gallery lives in the media table; it is
 * re-read from the device's images and videos (when storage may be read) on each call of
 * getMediaList and whenever the device's media change, e.g. once media access is granted.
 */
public class ChatViewModel extends AndroidViewModel {

    private static final String TAG = "ChatViewModel";
    /**
     * Caps each table's scan, so one scan stores at most 200 images plus 200 videos.
     */
    private static final int GALLERY_LIMIT = 200;
    /**
     * One database shared by all instances in the process, opened on first use by mediaDao.
     */
    private static MmsItemDatabase database;
    /**
     * A single thread runs scans one at a time, so one scan's clear never falls between another
     * scan's inserts.
     */
    private static final ExecutorService scanner = Executors.newSingleThreadExecutor();

    private String sessionId;
    private boolean muted;
    private boolean group;
    /**
     * Stays -1 until the screen saves a position.
     */
    private int scrollPosition = -1;
    private HashMap<String, Boolean> mediaStateById = new HashMap<>();
    private HashMap<ChatMessage, Boolean> mediaSentByMessage = new HashMap<>();

    /**
     * With no Handler, onChange may arrive on a system thread; rescan only hands work to the
     * executor, so no view is touched there.
     */
    private final ContentObserver mediaObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            rescan();
        }
    };

    public ChatViewModel(@NonNull Application application) {
        super(application);
        // Passing true also reports changes to single items under these URIs, not only to the
        // table URI.
        application.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        application.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    @Override
    protected void onCleared() {
        // Unregistering keeps the resolver from holding this observer, and through it this model,
        // after the model is cleared.
        getApplication().getContentResolver().unregisterContentObserver(mediaObserver);
    }

    /**
     * synchronized so two callers on different threads cannot both see null and build two
     * databases.
     */
    private static synchronized MmsItemDao mediaDao(Application application) {
        if (database == null) {
            database = Room.databaseBuilder(application, MmsItemDatabase.class, "mms_item_database")
                    .fallbackToDestructiveMigration().build();
        }
        return database.getMmsItemDao();
    }

    /** The device gallery, newest first; rescanned now when storage may be read. */
    public LiveData<List<MediaItem>> getMediaList() {
        // The scan runs on its own thread, so the returned LiveData may first show the last stored
        // gallery and then update as the scan writes rows.
        rescan();
        return mediaDao(getApplication()).getAll();
    }

    private void rescan() {
        final Application application = getApplication();
        // Without read permission nothing is scanned, and the table keeps whatever the last scan
        // wrote.
        if (StoragePermissions.hasPermission(application)) {
            final MmsItemDao dao = mediaDao(application);
            scanner.submit(() -> scanGallery(application, dao));
        }
    }

    private static void scanGallery(Application application, MmsItemDao dao) {
        try {
            // Clearing first drops items deleted from the device; until the inserts land,
            // observers may briefly see a shorter list.
            dao.clear();
            // Images are inserted before videos; the logged count is the sum, for example 200 + 35
            // = 235.
            int count = scan(application, dao, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
                    + scan(application, dao, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
            AppLog.debug(TAG, "Gallery scanned: " + count + " items");
        } catch (Exception e) {
            AppLog.error(TAG, "Gallery scan failed: " + e.getMessage());
        }
    }

    private static int scan(Application application, MmsItemDao dao, Uri table, boolean video) {
        // Columns are read below by position 0 to 5. For images the sixth slot repeats SIZE to
        // keep the array's shape, and it is never read, because duration is taken only when video
        // is true.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, video ? MediaStore.Video.VideoColumns.DURATION : MediaStore.MediaColumns.SIZE};
        int count = 0;
        try (Cursor cursor = application.getContentResolver().query(table, columns, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            // The query sorts by DATE_MODIFIED descending, so stopping at GALLERY_LIMIT keeps the
            // newest items; a null cursor yields a count of 0.
            while (cursor != null && cursor.moveToNext() && count < GALLERY_LIMIT) {
                // The item's content URI is the table URI with the row's _ID appended.
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                dao.insert(new MediaItem(uri, cursor.getLong(1), cursor.getString(2), video,
                        cursor.getString(3), video ? cursor.getInt(5) : 0, cursor.getInt(4)));
                count++;
            }
        }
        return count;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public void saveMediaState(HashMap<String, Boolean> mediaStateById) {
        this.mediaStateById = mediaStateById;
    }

    public HashMap<String, Boolean> getMediaStateById() {
        return mediaStateById;
    }

    public void saveMediaSent(HashMap<ChatMessage, Boolean> mediaSentByMessage) {
        this.mediaSentByMessage = mediaSentByMessage;
    }

    public HashMap<ChatMessage, Boolean> getMediaSentByMessage() {
        return mediaSentByMessage;
    }
}
