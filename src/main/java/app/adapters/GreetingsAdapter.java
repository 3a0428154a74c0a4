/*
 * Drives an expandable list in which each group row shows one greeting and its single child row
 * offers play and select buttons. Play uses a process-wide cache of downloaded files, or downloads
 * on a new thread with the API bearer token. The file is then cached and played on the UI thread
 * unless cancelled was set meanwhile. Only one MediaPlayer is kept. Select sends a subscriber
 * update on the activity's background executor. On a non-null reply it records the index in
 * ApiManager and re-marks the default greeting.
 */
package app.adapters;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneActivity;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.calls.Greeting;
import app.calls.UserSession;
import app.ui.GreetingsFragment;
import app.util.AppLog;

import com.yokonetworks.yokomobile.R;

/**
 * The greetings sheet's list: one group per greeting (name, length, a mark on the one in use) and
 * under it one row of actions: play the greeting (downloaded once into the cache) or use it as
 * the voicemail greeting (subscriber "vmail_greeting").
 */
public class GreetingsAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "GreetingsAdapter";
    /** Downloaded greeting audio by greeting index. */
    private static final Map<Integer, File> cache = new HashMap<>();
    private final LinphoneActivity activity;
    private final ArrayList<Greeting> greetings;
    /**
     * The one player in use. start releases it before creating the next, so this adapter never
     * plays two greetings at once.
     */
    private MediaPlayer player;
    /** Set when a download under way should no longer play when it ends. */
    public boolean cancelled;
    /** The download of the greeting to play, while it runs. */
    public Thread loaderThread;

    /** The fragment is the sheet that shows the list. */
    public GreetingsAdapter(LinphoneActivity activity, GreetingsFragment fragment, ArrayList<Greeting> greetings) {
        this.activity = activity;
        this.greetings = greetings;
    }

    public List<Greeting> getGroups() {
        return greetings;
    }

    /** Deletes the downloaded greetings. */
    public static void clearCache() {
        for (File file : cache.values()) {
            file.delete();
        }
        cache.clear();
    }

    @Override
    public int getGroupCount() {
        return greetings.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every greeting has exactly one child: the row of action buttons.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return greetings.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same greeting as its group, because the action row acts on it.
        return greetings.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the greeting index. hasStableIds is false, so the list does not rely on
        // them across changes.
        return greetings.get(groupPosition).getIndex();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_greeting, parent, false);
        Greeting greeting = greetings.get(groupPosition);
        ((TextView) view.findViewById(R.id.greeting_name)).setText(greeting.getFileName());
        ((TextView) view.findViewById(R.id.greeting_length)).setText(greeting.getElapsedText());
        view.findViewById(R.id.greeting_default).setVisibility(greeting.isDefault() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Listeners are set on every bind because a recycled view may have shown another greeting.
        // Select is disabled for the greeting already in use.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_greeting_actions, parent, false);
        Greeting greeting = greetings.get(groupPosition);
        view.findViewById(R.id.greeting_play).setOnClickListener(v -> play(greeting));
        Button select = view.findViewById(R.id.greeting_select);
        select.setEnabled(!greeting.isDefault());
        select.setOnClickListener(v -> select(greeting));
        return view;
    }

    /** Plays the greeting, downloading it first unless it is in the cache. */
    private void play(Greeting greeting) {
        // Each tap clears cancelled, so a cancel meant for an earlier download does not stop this
        // one.
        cancelled = false;
        File cached = cache.get(greeting.getIndex());
        // The file itself is checked too, since clearCache or the system may have removed it from
        // the cache directory.
        if (cached != null && cached.exists()) {
            start(cached);
            return;
        }
        // The name depends only on the index, so downloading the same greeting again writes to the
        // same file.
        File target = new File(activity.getCacheDir(), "greeting-" + greeting.getIndex() + ".wav");
        String url = greeting.getRemotePath();
        loaderThread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The request carries ApiManager's current access token as a bearer token.
                connection.setRequestProperty("Authorization", "Bearer " + ApiManager.accessToken);
                try (InputStream in = connection.getInputStream()) {
                    // REPLACE_EXISTING lets a file left from an earlier download be overwritten.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The cache entry is added only after the copy completed, from the download
                // thread.
                cache.put(greeting.getIndex(), target);
                activity.runOnUiThread(() -> {
                    // Checked on the UI thread, where playback happens. A cancelled download still
                    // stays cached.
                    if (!cancelled) {
                        start(target);
                    }
                });
            } catch (IOException e) {
                AppLog.error(TAG, "Greeting " + greeting.getIndex() + " not downloaded: " + e.getMessage());
            }
        });
        loaderThread.start();
    }

    private void start(File file) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            // prepare blocks until the local file is ready. Any failure, including runtime state
            // errors from MediaPlayer, is logged and the greeting stays silent.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            AppLog.error(TAG, "Greeting not played: " + e.getMessage());
        }
    }

    /** Makes the greeting the voicemail greeting; on success the list marks it. */
    private void select(Greeting greeting) {
        int index = greeting.getIndex();
        // The user agent is read on the calling thread, before the background task runs.
        String userAgent = AuthTokenManager.getUserAgent(activity);
        LinphoneActivity.backgroundExecutor.submit(() -> {
            // A null reply counts as failure and leaves every mark unchanged.
            if (ApiManager.callApi("subscriber", "update", "user=" + UserSession.getUserName() + "&domain="
                    + UserSession.getDomain() + "&vmail_greeting=" + index, userAgent) == null) {
                AppLog.error(TAG, "Greeting " + index + " not selected");
                return;
            }
            ApiManager.defaultGreetingIndex = index;
            activity.runOnUiThread(() -> {
                // Only the greeting whose index matches ends up marked default. The redraw then
                // updates the marks and the enabled select buttons.
                for (Greeting g : greetings) {
                    g.setDefault(g.getIndex() == index);
                }
                notifyDataSetChanged();
            });
        });
    }
}
