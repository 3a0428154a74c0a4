/*
 * Keeps an in-memory copy of the three server voicemail folders and mirrors it into the local
 * voicemail table. setFlag asks for one page of a folder and marks that folder as loading, so
 * another request for it is dropped until loaded or failed clears the mark. loaded merges the page
 * into the folder's list, rewrites the table through store on one background thread, and posts to
 * the main thread to tell VoicemailFragment. performAction sends a save or a delete, and on
 * success moved shifts the message between the lists in the same way. The lists and the loading
 * set are only touched under the instance's monitor.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.auth.AuthTokenManager;
import app.calls.UserSession;
import app.calls.Voicemail;
import app.dao.VoicemailDao;
import app.json.JsonArray;
import app.json.JsonResponse;
import app.util.AppLog;
import app.voicemail.VoicemailFragment;

import com.lanralin.snapmobileandroid.data.VoicemailDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.linphone.LinphoneService;

/**
 * The mailbox on the server ({@code object=voicemail}): loads the folders "vmail/new",
 * "vmail/save" and "trash" a page at a time, and saves, deletes and forwards messages. What is
 * loaded is written to the voicemail table ({@link VoicemailDatabase}), which the voicemail list
 * shows; the list is told when a folder's page has arrived.
 */
public final class VoicemailActions {
    private static final String TAG = "VoicemailActions";
    /**
     * Rows asked for in each request; a reply with fewer rows than this marks the folder as having
     * no more pages.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * The order here fixes the type index passed to VoicemailFragment.onUpdate (0 new, 1 saved, 2
     * trash), and store writes the folders in this order.
     */
    private static final List<String> FOLDERS = Arrays.asList("vmail/new", "vmail/save", "trash");
    private static final VoicemailActions instance = new VoicemailActions();

    /**
     * Loaded messages per folder, with later pages appended. The constructor fills exactly the
     * FOLDERS keys, so get never returns null for a name that passed FOLDERS.contains.
     */
    private final Map<String, ArrayList<Voicemail>> folders = new HashMap<>();
    /**
     * Folders with a read request in flight; a folder in here is not requested again until loaded
     * or failed removes it.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * A single thread, so table rewrites run in the order store queued them and a later snapshot
     * is never overwritten by an earlier one.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Runs the fragment callbacks and no-more flag changes on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Application context from the latest setFlag or performAction call, used by store to open the
     * table.
     */
    private Context context;

    private VoicemailActions() {
        for (String folder : FOLDERS) {
            folders.put(folder, new ArrayList<>());
        }
    }

    public static VoicemailActions getInstance() {
        return instance;
    }

    /** True when no folder is being loaded. */
    public static boolean isSynced() {
        synchronized (instance) {
            return instance.loading.isEmpty();
        }
    }

    /** Forgets every loaded message (the table too). */
    public static void clearAll() {
        // Each reset empties one list and clears its loading and no-more marks; store then writes
        // the empty union, which empties the table.
        for (String folder : FOLDERS) {
            instance.reset(folder);
        }
        instance.store();
    }

    public static void resetNew() {
        instance.reset("vmail/new");
    }

    public static void resetSaved() {
        instance.reset("vmail/save");
    }

    public static void resetTrash() {
        instance.reset("trash");
    }

    /** Loads a folder: "false" its first page again, "true" its next page. */
    public void setFlag(Context context, String folder, String nextPage) {
        // A null context or a folder outside FOLDERS is ignored, which keeps every later
        // folders.get non-null.
        if (context == null || !FOLDERS.contains(folder)) {
            return;
        }
        // The application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        int offset;
        synchronized (this) {
            // add returns false when the folder is already loading, so a second scroll or refresh
            // during a request does nothing.
            if (!loading.add(folder)) {
                return;
            }
            // The next page starts after the rows already held: with 20 new messages loaded,
            // "true" sends start=20, and any other value sends start=0.
            offset = "true".equals(nextPage) ? folders.get(folder).size() : 0;
        }
        HashMap<String, String> params = params("read", folder);
        params.put("limit", String.valueOf(PAGE_SIZE));
        params.put("start", String.valueOf(offset));
        // On success, loaded merges the page at this offset; on failure, failed clears the loading
        // mark. The third callback only logs the status code.
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> loaded(folder, offset, response),
                (error, code, tag) -> failed(folder, error == null ? null : error.getMessage()),
                (response, code, tag) -> AppLog.debug(TAG, "Voicemail reply " + (response == null ? "" : response.statusCode)));
    }

    /** Same as {@link #setFlag}. */
    public void postSetting(Context context, String folder, String nextPage) {
        setFlag(context, folder, nextPage);
    }

    /** "update" moves a message to the saved folder, "delete" to the trash (from the trash: erases it). */
    public void performAction(Context context, final Voicemail voicemail, final String action, final String folder) {
        if (context == null || voicemail == null) {
            return;
        }
        this.context = context.getApplicationContext();
        // folder goes out as the type parameter, telling the server which folder holds the
        // message.
        HashMap<String, String> params = params(action, folder);
        params.put("index", voicemail.index);
        // Only a successful reply changes the local lists; a failure is logged and leaves them as
        // they were.
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> moved(voicemail, action, folder),
                (error, code, tag) -> AppLog.error(TAG, "Voicemail " + action + " failed: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Voicemail " + action + " reply " + (response == null ? "" : response.statusCode)));
    }

    /** Sends a copy of a message to another user's mailbox. */
    public void forward(Context context, Voicemail voicemail, String number, String folder) {
        if (context == null || voicemail == null || number == null) {
            return;
        }
        HashMap<String, String> params = params("forward", folder);
        params.put("index", voicemail.index);
        params.put("forward_to", number);
        AuthTokenManager.sendRequest(context, UserSession.instance.getApiRoot(), params,
                (response, code, tag) -> AppLog.info(TAG, "Voicemail forwarded to " + number),
                (error, code, tag) -> AppLog.error(TAG, "Voicemail not forwarded: " + (error == null ? "" : error.getMessage())),
                (response, code, tag) -> AppLog.debug(TAG, "Forward reply " + (response == null ? "" : response.statusCode)));
    }

    public void forwardVoicemail(Activity activity, Voicemail voicemail, String number, String folder) {
        forward(activity, voicemail, number, folder);
    }

    /**
     * Parameters shared by every voicemail request: object, action, JSON format, the signed-in
     * user and domain, and the folder as type.
     */
    private HashMap<String, String> params(String action, String folder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "voicemail");
        params.put("action", action);
        params.put("format", "json");
        params.put("user", UserSession.getUserName());
        params.put("domain", UserSession.getDomain());
        params.put("type", folder);
        return params;
    }

    private void loaded(String folder, int offset, String response) {
        ArrayList<Voicemail> page = new ArrayList<>();
        try {
            // A reply that is not a JSON array is handled like a failed request, and the list
            // keeps what it had.
            JsonArray rows = new JsonArray(response);
            for (int i = 0; i < rows.length(); i++) {
                page.add(toVoicemail(rows.getObject(i), folder));
            }
        } catch (JSONException e) {
            failed(folder, "unreadable reply: " + e.getMessage());
            return;
        }
        synchronized (this) {
            loading.remove(folder);
            ArrayList<Voicemail> list = folders.get(folder);
            // Offset 0 means a fresh first page, so the rows held before are dropped.
            if (offset == 0) {
                list.clear();
            }
            // Rows already in the list, compared with Voicemail.equals, are not added a second
            // time.
            page.removeAll(list);
            list.addAll(page);
        }
        store();
        final int type = FOLDERS.indexOf(folder);
        main.post(() -> {
            // A short page means the folder has no more rows. With PAGE_SIZE 20, a reply of 7 rows
            // sets the no-more flag, while 20 rows leaves it so the next scroll asks again.
            if (page.size() < PAGE_SIZE) {
                setNoMore(folder, true);
            }
            VoicemailFragment.getInstance().onUpdate(type);
        });
    }

    /**
     * Clears the loading mark so the folder can be requested again, then calls the fragment's
     * onRefreshDone on the main thread.
     */
    private void failed(String folder, String reason) {
        synchronized (this) {
            loading.remove(folder);
        }
        AppLog.error(TAG, "Folder " + folder + " not loaded: " + reason);
        main.post(() -> VoicemailFragment.getInstance().onRefreshDone());
    }

    /** Applies on the loaded folders what the server did. */
    private void moved(Voicemail voicemail, String action, String folder) {
        synchronized (this) {
            // A folder outside FOLDERS is treated as new messages; removal goes by
            // Voicemail.equals.
            folders.get(FOLDERS.contains(folder) ? folder : "vmail/new").remove(voicemail);
            // Only a delete from the trash erases. An update, or a delete from another folder,
            // re-files the message at the top of the saved folder or the trash and updates its
            // type.
            if (!"delete".equals(action) || !"trash".equals(folder)) {
                voicemail.type = "delete".equals(action) ? "trash" : "vmail/save";
                folders.get(voicemail.type).add(0, voicemail);
            }
        }
        store();
    }

    /**
     * Empties one folder, drops its loading mark and clears its no-more flag so paging starts
     * over; the table is not touched here.
     */
    private synchronized void reset(String folder) {
        folders.get(folder).clear();
        loading.remove(folder);
        setNoMore(folder, false);
    }

    /** Tells the voicemail list whether a folder has pages left to load. */
    private static void setNoMore(String folder, boolean none) {
        switch (folder) {
            case "vmail/new":
                if (none) {
                    VoicemailFragment.markNoMoreNew();
                } else {
                    VoicemailFragment.noMoreNewVoicemails = false;
                }
                break;
            case "vmail/save":
                if (none) {
                    VoicemailFragment.markNoMoreSaved();
                } else {
                    VoicemailFragment.noMoreSavedVoicemails = false;
                }
                break;
            // Any other folder name is treated as the trash.
            default:
                if (none) {
                    VoicemailFragment.markNoMoreTrash();
                } else {
                    VoicemailFragment.noMoreTrashVoicemails = false;
                }
                break;
        }
    }

    /** Writes every loaded message to the voicemail table, replacing what it held. */
    private void store() {
        // A logout before any voicemail request still empties the table.
        final Context appContext = context != null ? context : LinphoneService.getAppContext();
        // The snapshot is taken under the lock, so the background write never sees lists still
        // being changed.
        final ArrayList<Voicemail> all = new ArrayList<>();
        synchronized (this) {
            for (String folder : FOLDERS) {
                all.addAll(folders.get(folder));
            }
        }
        // With no context from a request and none from LinphoneService, the table is left
        // unwritten.
        if (appContext == null) {
            return;
        }
        writer.execute(() -> {
            VoicemailDao dao = VoicemailDatabase.getDatabase(appContext).getVoicemailDao();
            // Clear, then insert, so the table ends up holding exactly the snapshot.
            dao.clear();
            dao.insertAll(all);
        });
    }

    private static Voicemail toVoicemail(JsonResponse row, String folder) {
        // vmail_url is preferred, and remotepath is used when it is missing. Backslashes are then
        // stripped, so "a\/b" becomes "a/b". Only the string "true" counts as forwarded.
        String url = row.optString("vmail_url", row.optString("remotepath"));
        return new Voicemail(row.optString("from_name"), row.optString("record_time"), row.optString("duration"),
                url.replace("\\", ""), row.optString("from_number"), row.optString("transcription"),
                row.optString("index"), "true".equals(row.optString("is_forwarded")), folder);
    }
}
