/*
 * Shows a user's voicemails in three folders (new, saved and trash) and plays the one whose row is
 * expanded. The view model's voicemail list is split by type string into three adapters. A nav
 * spinner chooses which adapter the list shows, and per-folder load states in static fields decide
 * whether the loading view, the list or the empty view is visible. Expanding a row binds that
 * row's controls to shared fields, builds a MediaPlayer for the voicemail URL, and wires the play,
 * seek and speaker buttons to a set of playback flags. A background thread reads the player
 * position and posts it to a main-thread handler that moves the time text and seek bar, while
 * audio focus, routing and keep-screen-on are taken on play and released on completion, stop,
 * pause and destroy.
 */
package app.voicemail;

import app.tabs.MainTabFragment;
import app.tabs.MainTabFragment.LoadState;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.VoicemailAdapter;

import app.auth.AuthTokenManager;

import app.call.OnItemActionListener;

import app.calls.UserSession;
import app.calls.Voicemail;

import app.util.AppLog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;
import com.yokonetworks.yokomobile.R;

import app.actions.VoicemailActions;

import app.json.JsonResponse;

import app.core.CoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.bluetooth.BluetoothPermissionUtils;

import org.linphone.LinphoneActivity;
import org.linphone.receivers.BluetoothManager;

import viewmodels.VoicemailViewModel;

/**
 * Also acts as the list's item-click and load-more listener and as the action listener handed to
 * each adapter; the scroll callbacks are empty. Most state belongs to the instance, but the
 * selected folder, the load states and the no-more flags are static, so they outlive one instance
 * until onDestroy resets them.
 */
public class VoicemailFragment extends Fragment implements LazyListView.ItemClickListener, OnItemActionListener, AbsListView.OnScrollListener {

    /**
     * Holds the last instance created or shown; onCreate, onResume and setUserVisibleHint
     * overwrite it, and getInstance builds a new fragment only while it is still null.
     */
    private static VoicemailFragment instance;

    /**
     * One adapter per folder, created in observeVoicemails and refilled in full on every view
     * model change. They stay null if the fragment had no activity when onCreate ran.
     */
    public VoicemailAdapter newAdapter;
    public VoicemailAdapter savedAdapter;
    public VoicemailAdapter trashAdapter;

    /**
     * Player for the expanded row only. preparePlayer replaces it on each bind and completion, and
     * it is set to null whenever it is released, so callers check for null or wrap their calls in
     * try/catch.
     */
    private MediaPlayer mediaPlayer;
    private AudioFocusRequest focusRequest;
    private AudioManager audioManager;

    private View loadingView;
    private LazyListView listView;
    private SwipeRefreshLayout dataRefreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private TextView emptyText;
    private ImageView playButton;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private RelativeLayout seekbarLayout;
    private RelativeLayout seekbarErrorLayout;

    /**
     * Time label of the expanded row, rebound in bindItem. totalTimeText holds that voicemail's
     * "m:ss" length and is put into this label when playback completes.
     */
    private TextView currentTimeText;
    private String totalTimeText;

    // Item expansion
    private View expandedItemView;
    /**
     * Transcription views of the last expanded row, kept in fields so the "more" click listener
     * can lift the line limit on them later.
     */
    private TextView transcriptionText;
    private LinearLayout transcriptionMoreView;

    /**
     * Paging end markers, one per folder; while one is true, loadMore requests no further page for
     * that folder. They are set by the markNoMore methods and cleared by resetAndReload and
     * onDestroy.
     */
    public static boolean noMoreNewVoicemails = false;
    /**
     * Load state per folder; refreshStateUI reads only the one for currentType. Being static, they
     * survive view recreation; onDestroy and resetLoadStates put them back to START.
     */
    private static LoadState loadStateNew = LoadState.START;
    private static LoadState loadStateSaved = LoadState.START;
    private static LoadState loadStateTrash = LoadState.START;

    /**
     * Selected folder: 0 new, 1 saved, 2 trash. Any other value falls back to the new folder in
     * bindItem and refreshStateUI, but to the saved folder in getFolderName.
     */
    public static int currentType = 0;
    /**
     * True while a pull-to-refresh runs, so refreshStateUI leaves the loading view alone and only
     * the swipe indicator shows. onUpdate and onRefreshDone clear it.
     */
    private static boolean suppressLoading = false;

    /**
     * Item count of the current folder at the moment loadMore was last called.
     */
    public static int currentListCount = 0;
    public static boolean noMoreSavedVoicemails = false;
    public static boolean noMoreTrashVoicemails = false;

    /**
     * While false, observeVoicemails still refills the adapters but skips the load state changes.
     * onPause, onResume and setUserVisibleHint set it.
     */
    private static boolean fragmentVisible = true;

    private VoicemailViewModel viewModel;

    private Activity activity;

    /**
     * Length in milliseconds reported by the prepared player, also used as the seek bar maximum.
     * It is zero until the first prepare, and every division by it is guarded.
     */
    static int durationMs = 0;
    /**
     * Playback position as a whole percent of durationMs; the progress thread uses it to skip
     * repeated updates. Example: seeking to 15000 of 60000 ms sets it to 15000 * 100 / 60000 = 25.
     */
    static int playProgress = 0;
    // This ia a handler to handle callbacks from
    // progress bar slider thread
    Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // getting progress
            String timeDisplay;
            // msg.what is the position in milliseconds, and seconds are padded to two digits.
            // Example: 63000 gives 63 % 60 = 3, shown as "03", and 63000 / 60000 = 1, so the label
            // reads "1:03". The seek bar then moves one percent on: with playProgress 25 and
            // durationMs 60000 it is set to 26 * 60000 / 100 = 15600.
            if ((msg.what/1000%60 >= 10))
                timeDisplay = Integer.toString(msg.what/1000%60);
            else
                timeDisplay = "0" + Integer.toString(msg.what/1000%60);

            // updating textview with the current progress
            currentTimeText.setText(msg.what/60000 + ":" + timeDisplay);
            // updating progress bar
            seekBar.setProgress(++playProgress * durationMs / 100);


        }
    };

    // State flags
    boolean playbackStarted = false;
    /**
     * Playback flags, reset together in bindItem and preparePlayer. playbackStarted means play was
     * asked for, possibly before prepare finished. playerPrepared means onPrepared ran.
     * pausedByUser means a tap or seek release paused playback. playbackStopped means playback
     * completed or was stopped. progressRunning keeps the progress loop alive.
     */
    boolean progressRunning = false;
    boolean playerPrepared = false;
    boolean pausedByUser = false;
    public boolean playbackStopped = false;

    private String screenName = "";

    /**
     * Route choice for the speaker button: 0 Bluetooth, 1 speaker, 2 earpiece, as read by
     * toggleSpeakerRoute. It starts at Bluetooth when a headset is available and at speaker
     * otherwise, and is worked out the same way again on resume and on visibility changes.
     */
    private int speakerMode = BluetoothManager.getInstance().isBluetoothHeadsetAvailable() ? 0 : 1;

    /**
     * The routing itself is done by BluetoothManager; here only the button icon changes, to the
     * same low-volume icon the earpiece uses.
     */
    private void routeAudioToBluetooth(ImageView speakerButton) {
        AppLog.debug("VoicemailFragment", "routing audio to Bluetooth");
        BluetoothManager.getInstance().routeAudioToBluetooth();

        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }
    }

    /**
     * Communication mode with SCO and speakerphone both off sends sound to the earpiece. A null
     * button only skips the icon update.
     */
    private void routeAudioToEarpiece(ImageView speakerButton) {
        AppLog.debug("VoicemailFragment", "routing audio to earpiece");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }

    }

    /**
     * Normal mode with speakerphone on. It is also called with a null button just before audio
     * focus is abandoned, so the device is left routed to the speaker.
     */
    private void routeAudioToSpeaker(ImageView speakerButton) {
        AppLog.debug("VoicemailFragment", "routing audio to speaker");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);

        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.ic_baseline_volume_up_gray);
        }
    }

    /**
     * Must run before onCreateView, which hands these adapters to the list. The observer is bound
     * to the fragment's lifecycle rather than the view's, so it keeps receiving changes across
     * view recreation.
     */
    private void observeVoicemails() {
        if (getActivity() == null) {
            return;
        }

        newAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);
        savedAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);
        trashAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);

        viewModel = new ViewModelProvider(this).get(VoicemailViewModel.class);

        viewModel.loadVoicemails();

        viewModel.getVoicemails().observe(this, new Observer<List<Voicemail>>() {
            @Override
            public void onChanged(List<Voicemail> voicemails) {
                // Every change rebuilds all three lists from the full voicemail list. "vmail/new"
                // and "vmail/save" go to their own folders, any other type goes to trash, and null
                // entries are dropped.
                final ArrayList<Voicemail> newVoicemails = new ArrayList<>();
                final ArrayList<Voicemail> savedVoicemails = new ArrayList<>();
                final ArrayList<Voicemail> trashVoicemails = new ArrayList<>();

                for (Voicemail voicemail : voicemails) {
                    if (voicemail != null && voicemail.type.contentEquals("vmail/new")) {
                        newVoicemails.add(voicemail);
                    } else if (voicemail != null && voicemail.type.contentEquals("vmail/save")) {
                        savedVoicemails.add(voicemail);
                    } else if (voicemail != null) {
                        trashVoicemails.add(voicemail);
                    }
                }

                newAdapter.setData(newVoicemails);
                savedAdapter.setData(savedVoicemails);
                trashAdapter.setData(trashVoicemails);

                // A folder moves to DATA when it has items, or when VoicemailActions reports it is
                // synced while the folder is still LOADING, so an empty folder shows the empty
                // view rather than the loading view. refreshStateUI is also called directly
                // because updateState redraws only on a change, and new items can arrive while a
                // folder is already in DATA.
                if (fragmentVisible) {
                    if (newAdapter != null && newAdapter.getItemCount() > 0) {
                        updateState(0, LoadState.DATA);
                        refreshStateUI();
                    } else if (VoicemailActions.isSynced() && loadStateNew == LoadState.LOADING) {
                        updateState(0, LoadState.DATA);
                        refreshStateUI();
                    }

                    if (savedAdapter != null && savedAdapter.getItemCount() > 0) {
                        updateState(1, LoadState.DATA);
                        refreshStateUI();
                    } else if (VoicemailActions.isSynced() && loadStateSaved == LoadState.LOADING) {
                        updateState(1, LoadState.DATA);
                    }

                    if (trashAdapter != null && trashAdapter.getItemCount() > 0) {
                        updateState(2, LoadState.DATA);
                        refreshStateUI();
                    } else if (VoicemailActions.isSynced() && loadStateTrash == LoadState.LOADING) {
                        updateState(2, LoadState.DATA);
                    }
                }

                // The badge on tab 0 is the count of new voicemails in the latest list;
                // requestVoicemailCount can also set it from the server's count.
                MainTabFragment.setTabBadge(0, newVoicemails.size());
            }
        });
    }

    /**
     * Binds the row at position in the current folder's adapter to the shared player controls and
     * starts preparing its audio. The widgets are stored in fields, so playback callbacks only
     * ever drive the last bound row.
     */
    private void bindItem(View listView, int position) {
        Voicemail voicemail = null;

        switch (currentType) {
            case 0:
            default:
                voicemail = (Voicemail) newAdapter.getVoicemails().get(position);
                break;
            case 1:
                voicemail = (Voicemail) savedAdapter.getVoicemails().get(position);
                break;
            case 2:
                voicemail = (Voicemail) trashAdapter.getVoicemails().get(position);
                break;
        }

        TextView totalTimeView;

        // These lookups replace the previous row's references; a row layout missing any of these
        // ids makes the calls below throw.
        progressBar = listView.findViewById(R.id.seekbarProgressBar);
        seekbarLayout = listView.findViewById(R.id.seekbarLayout);
        seekbarErrorLayout = listView.findViewById(R.id.seekbarErrorLayout);
        currentTimeText = listView.findViewById(R.id.voicemailCurrentTime);
        seekBar = listView.findViewById(R.id.voicemailSeekBar);
        totalTimeView = listView.findViewById(R.id.voicemailTotalTime);
        playButton = listView.findViewById(R.id.voicemailPlayButton);

        final ImageView speakerButton = listView.findViewById(R.id.voicemailSpeakerButton);

        // Without Bluetooth permission the button is hidden but still wired, and
        // toggleSpeakerRoute then only starts Bluetooth SCO.
        if (getContext() == null || !BluetoothPermissionUtils.hasBluetoothPermission(getContext())) {
            // We don't have permission, disable the route change button
            speakerButton.setVisibility(View.INVISIBLE);
        }

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From speaker, a tap moves to Bluetooth if a headset is available and to the
                // earpiece if not; from Bluetooth or earpiece it always returns to speaker.
                // Example: mode 1 with no headset becomes 2.
                if (speakerMode == 1) {
                    // Switch from speaker to bluetooth/earpiece
                    speakerMode = BluetoothManager.getInstance().isBluetoothHeadsetAvailable() ? 0 : 2;
                } else {
                    // Switch to speaker
                    speakerMode = 1;
                }

                toggleSpeakerRoute((ImageView) v);
            }
        });

        // Only speaker mode gets the high-volume icon; Bluetooth and earpiece share the low one.
        if (speakerMode == 1) {
            AppLog.debug("VoicemailFragment", "volume_up");
            speakerButton.setImageResource(R.drawable.ic_baseline_volume_up_gray);
        } else {
            AppLog.debug("VoicemailFragment", "volume_down");
            speakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }

        // Reset flags
        playbackStarted = false;
        progressRunning = false;
        playerPrepared = false;
        pausedByUser = false;
        playbackStopped = false;
        playProgress = 0;

        // The spinner shows until onPrepared swaps in the seek bar, or until preparePlayer swaps
        // in the error layout when the source cannot be set.
        progressBar.setVisibility(View.VISIBLE);
        seekbarLayout.setVisibility(View.GONE);
        seekbarErrorLayout.setVisibility(View.GONE);

        // Seek bar values are milliseconds, because onPrepared sets the bar's maximum to
        // durationMs.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user on a prepared player seek. The handler's own setProgress
                // calls also reach this method, but with fromUser false.
                if (fromUser && playerPrepared) {
                    // Seeking before the first play moves the player through start and pause so
                    // seekTo is accepted, and marks playback as started. On release,
                    // onStopTrackingTouch then starts playback from the dragged point.
                    if (!playbackStarted) {
                        try {
                            mediaPlayer.start();
                            mediaPlayer.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        playbackStarted = true;
                        playButton.setImageResource(R.drawable.paused);
                    }

                    try {
                        mediaPlayer.seekTo(seekBar.getProgress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (durationMs != 0) {
                        playProgress = progress * 100 / durationMs;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while the thumb is being dragged, so the position does not move
                // under it.
                if (playbackStarted) {
                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared so that a drag after completion or stop counts as an active session
                // again.
                playbackStopped = false;

                // Setting pausedByUser before the click sends the play button handler down its
                // resume path. With pausedByUser true and playbackStopped false it neither pauses
                // nor seeks to zero, and calls requestAudioFocusAndPlay from the dragged position.
                if (playbackStarted && playerPrepared && !pausedByUser) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pausedByUser = true;
                    playButton.performClick();
                } else if (playerPrepared) {
                    try {
                        float duration = mediaPlayer.getCurrentPosition();

                        if (durationMs != 0) {
                            Message msg = Message.obtain();
                            msg.what = (int) duration;
                            progressHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no prepared player the drag is undone.
                    seekBar.setProgress(0);
                }
            }
        });

        // voicemail.duration must be whole seconds written as a decimal string, or parseInt
        // throws. Example: "125" gives 125 % 60 = 5, padded to "05", and 125 / 60 = 2, so the
        // total reads "2:05".
        int totalSeconds = Integer.parseInt(voicemail.duration) % 60;
        String totalSecondsDisplay;

        if (totalSeconds < 10) {
            totalSecondsDisplay = "0" + totalSeconds;
        } else {
            totalSecondsDisplay = Integer.toString(totalSeconds);
        }

        currentTimeText.setText("0:00");
        totalTimeText = Integer.parseInt(voicemail.duration) / 60
                + ":" + totalSecondsDisplay;
        totalTimeView.setText(totalTimeText);

        // The play button is wired before preparePlayer, so a tap during async preparation sets
        // playbackStarted and onPrepared then starts playback.
        setupPlayButton();

        preparePlayer(voicemail);
    }

    /**
     * Exceptions are swallowed because the player may be in a state where isPlaying or pause is
     * not allowed.
     */
    private void pauseIfPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing player with a new one for voicemail.vmailUrl and prepares it
     * asynchronously. The flags are reset first. The previous player, audio focus and progress
     * thread are all released, so the old session's callbacks cannot act on the new one.
     */
    private void preparePlayer(final Voicemail voicemail) {
        // Reset flags
        playbackStarted = false;
        progressRunning = false;
        playerPrepared = false;
        pausedByUser = false;
        playbackStopped = false;
        playProgress = 0;

        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Audio is routed back to the speaker before focus is abandoned. focusRequest itself
            // is kept, and requestAudioFocusAndPlay reuses it.
            if (focusRequest != null) {
                routeAudioToSpeaker(null);
                boolean res = audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                AppLog.debug("VoicemailFragment", "Abandoning audio focus for voicemail, granted: " + (res ? "true" : "false"));
            }

            // The interrupt makes the thread's sleep throw, which ends its loop. The field is
            // cleared so that startProgressThread can create a new thread.
            if (progressThread != null) {
                progressThread.interrupt();
                progressThread = null;
            }

            // A new player is built for every prepare; a failure from setDataSource lands in the
            // error path below.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voicemail.vmailUrl);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the spinner gives way to the error layout, and the method returns before
            // any listener is attached or preparation begins.
            progressBar.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.GONE);
            seekbarErrorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Runs once preparation finishes: the seek bar takes the real duration as its maximum, and
        // if play was already tapped, playback starts now.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.VISIBLE);
                seekbarErrorLayout.setVisibility(View.GONE);

                durationMs = mediaPlayer.getDuration();
                seekBar.setMax(durationMs);
                seekBar.setProgress(0);
                currentTimeText.setText("0:00");
                playerPrepared = true;
                // playbackStarted is true here only if the play button was tapped while the player
                // was preparing.
                if (playbackStarted) requestAudioFocusAndPlay();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion without a prepared player is treated as a failed load, and the
                // spinner stays in place of the seek bar.
                if (!playerPrepared) {
                    AppLog.error("VoicemailFragment", "MP Failed to load from URL! Displaying error message.");
                    // Error loading media player from URL
                    progressBar.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.GONE);
                }

                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);

                // Stops the progress loop, which checks this flag on every pass, and the following
                // lines clear the keep-screen-on flag set when playback began.
                playbackStopped = true;

                if (progressThread != null) {
                    progressThread.interrupt();
                    progressThread = null;
                }

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    // Shows the full length at the end, so the label reads the total rather than
                    // the last posted position.
                    currentTimeText.setText(totalTimeText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The player and audio focus are released here only when the core reports no
                // calls. Either way, preparePlayer below builds a fresh player for the same
                // voicemail so it can be played again.
                if (CoreManager.getCore().getCallsNb() == 0) {
                    try {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (focusRequest != null) {
                        routeAudioToSpeaker(null);
                        boolean res = (audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                        AppLog.debug("VoicemailFragment", "Abandoning audio focus for voicemail, granted: " + (res ? "true" : "false"));

                        if (progressThread != null) {
                            progressThread.interrupt();
                            progressThread = null;
                        }
                    }
                }

                preparePlayer(voicemail);
            }
        });

        // Speech content with voice-communication usage, the same attributes the audio focus
        // request carries.
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        mediaPlayer.setAudioAttributes(playbackAttributes);
        // Returns at once; onPrepared or onCompletion carries the flow on from the main thread.
        mediaPlayer.prepareAsync();
    }

    /**
     * Resets the button to its play icon and the seek bar to zero, then attaches the click handler
     * that runs the play, pause and restart logic against the shared flags.
     */
    private void setupPlayButton() {
        playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);
        seekBar.setProgress(0);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause path, taken only when playback is started, prepared, not already paused by
                // the user and not finished.
                if (!pausedByUser
                        && playbackStarted && playerPrepared && !playbackStopped) {
                    playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);
                    pausedByUser = true;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The first test can only hold here when playbackStopped is also true, so this
                    // restarts from zero only after playback stopped. Resuming from a user pause
                    // keeps the position: pausedByUser true with playbackStopped false skips the
                    // seek.
                    if ((playbackStarted && playerPrepared && !pausedByUser)
                            || playbackStopped) {
                        try {
                            mediaPlayer.seekTo(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        seekBar.setProgress(0);
                        playProgress = 0;
                        currentTimeText.setText("0:00");
                    }

                    // While the player is still preparing, nothing starts here; setting
                    // playbackStarted below lets onPrepared start it. The route is applied before
                    // focus is requested, so sound begins on the chosen output.
                    if (playerPrepared) {
                        toggleSpeakerRoute(null);
                        requestAudioFocusAndPlay();
                    }

                    pausedByUser = false;
                    playbackStopped = false;
                    playbackStarted = true;
                }
            }
        });
    }

    /**
     * Shows the voicemail tab through MainTabFragment when one exists, and rewires the nav spinner
     * to this fragment's folders.
     */
    private void refreshTabs() {
        if (MainTabFragment.getInstance() != null) {
            MainTabFragment.getInstance().showVoicemailTab();
        }

        setupNavSpinner();
    }

    /**
     * The host activity is asked to refresh its nav spinner both before and after the listener and
     * selection are set here.
     */
    private void setupNavSpinner() {
        if (getActivity() == null) {
            return;
        }

        ((LinphoneActivity) requireActivity()).refreshNavSpinner();

        // Spinner positions map straight onto currentType: 0 new, 1 saved, 2 trash. Each case
        // swaps the list adapter and the empty text, then redraws the state for the new folder.
        final CustomSpinner spinner = getActivity().findViewById(R.id.nav_spinner);
        spinner.setListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                switch (position) {
                    case 0:
                        // The guard means reselecting the current folder, including through the
                        // setSelection call below, does not reset the adapter.
                        if (currentType != 0) {
                            screenName = "New";
                            AppLog.info("VoicemailFragment", "Setting screen name: " + screenName + " vmails");

                            currentType = 0;
                            listView.setAdapter(newAdapter);
                            emptyText.setText(R.string.no_voicemail_new_message);
                            refreshStateUI();
                        }
                        break;
                    case 1:
                        if (currentType != 1) {
                            screenName = "Saved";
                            AppLog.info("VoicemailFragment", "Setting screen name: " + screenName + " vmails");

                            currentType = 1;
                            listView.setAdapter(savedAdapter);
                            emptyText.setText(R.string.no_voicemail_saved_message);
                            refreshStateUI();
                        }
                        break;
                    case 2:
                        if (currentType != 2) {
                            screenName = "Trash";
                            AppLog.info("VoicemailFragment", "Setting screen name: " + screenName + " vmails");

                            currentType = 2;
                            listView.setAdapter(trashAdapter);
                            emptyText.setText(R.string.no_voicemail_trash_message);
                            refreshStateUI();
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Puts the spinner back on the folder held in the static currentType.
        spinner.setSelection(currentType);
        ((LinphoneActivity) requireActivity()).refreshNavSpinner();
    }

    /**
     * The background progress loop, or null when none runs. It is cleared after every interrupt,
     * so startProgressThread will start a new one.
     */
    public Thread progressThread;

    /**
     * Starts the progress loop only if none exists. The loop polls the player about once per
     * percent of its length and posts positions to progressHandler, which changes the views on the
     * main thread.
     */
    private void startProgressThread() {
        if (progressThread == null) {
            progressThread = new Thread(new Runnable() {
                private void postProgress(float duration) {
                    Message msg = Message.obtain();
                    msg.what = (int) duration;
                    progressHandler.sendMessage(msg);
                }

                @Override
                public void run() {
                    // The catch blocks clear progressRunning, and completion or stop set
                    // playbackStopped; either one ends the loop.
                    progressRunning = true;
                    while (progressRunning) {
                        if (playbackStopped) {
                            return;
                        }

                        try {
                            float duration = 0;

                            // While the player is paused, duration stays 0, so nothing is posted
                            // unless playProgress is also 0.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                duration = mediaPlayer.getCurrentPosition();
                            } else {
                                // A released player makes the thread interrupt itself through the
                                // field, so the next sleep throws and the loop ends.
                                if (mediaPlayer == null) {
                                    progressThread.interrupt();
                                }
                            }

                            if (durationMs != 0) {
                                // A position is posted only once its percent has reached
                                // playProgress, which the handler then increments, keeping updates
                                // to about one per percent. Example: at 30000 of 60000 ms the
                                // percent is 50, posted while playProgress is 50 or less.
                                float currentDurationPercent = 100 * duration / durationMs;

                                // Update at least every percent to cut down on duplicates
                                if (currentDurationPercent >= playProgress) {
                                    postProgress(duration);
                                }
                            }

                            // Example: a 60000 ms voicemail sleeps 600 ms per pass; before
                            // prepare, with durationMs 0, the loop sleeps 100 ms.
                            if (durationMs != 0) {
                                // Sleep for about one percent
                                Thread.sleep(durationMs/100);
                            } else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt, an illegal player state or a missing player all stop
                            // the loop, and the thread never restarts itself.
                            progressRunning = false;

                            if (progressThread != null) {
                                progressThread.interrupt();
                            }

                            AppLog.error( "VoicemailFragment",
                                    " Interrupted Exception: " + e.getMessage());

                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            progressRunning = false;

                            if (progressThread != null) {
                                progressThread.interrupt();
                            }

                            AppLog.error( "VoicemailFragment",
                                    " Illegal State Exception: " + e.getMessage());

                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            progressRunning = false;

                            if (progressThread != null) {
                                progressThread.interrupt();
                            }

                            AppLog.error( "VoicemailFragment",
                                    " Null Pointer Exception: " + e.getMessage());

                            e.printStackTrace();
                        }
                    }
                }
            });

            progressThread.start();
        }
    }

    /**
     * Applies speakerMode to the audio route. Without Bluetooth permission the mode is ignored and
     * Bluetooth SCO is started instead.
     */
    private void toggleSpeakerRoute(ImageView speakerButton) {
        if (getContext() != null && BluetoothPermissionUtils.hasBluetoothPermission(getContext())) {
            switch (speakerMode) {
                case 0: // Bluetooth
                routeAudioToBluetooth(speakerButton);
                break;
                case 1: // Speaker
                    routeAudioToSpeaker(speakerButton);
                    break;
                case 2: // Earpiece
                default:
                    routeAudioToEarpiece(speakerButton);
                    break;
            }
        } else {
            audioManager.startBluetoothSco();
        }
    }

    /**
     * A fragment built here is not attached; its lifecycle methods run only once it is added to an
     * activity.
     */
    public static VoicemailFragment getInstance() {
        if (instance == null) {
            instance = new VoicemailFragment();
        }

        return instance;
    }

    /**
     * Cache size for the list's item views: ten per whole gigabyte of total memory, rounded down,
     * or 40 if the memory query throws. Example: 3.8 GB of memory gives 3 * 10 = 30, and under 1
     * GB gives 0.
     */
    private int computeCacheSize() {
        int cacheSize = 40;

        try {
            ActivityManager actManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            long totalMemBytes = (memInfo.totalMem);
            long gigaBytes = (long) (Math.pow(1024, 3));
            int totalMemGB = (int) (totalMemBytes / gigaBytes);

            // Ten cached items per gigabyte of total memory
            cacheSize = totalMemGB * 10;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cacheSize;
    }

    public static int getType() {
        return currentType;
    }

    /**
     * These are the same type strings that moveToSaved and moveToTrash write into a voicemail.
     * Unlisted types fall back to "vmail/save".
     */
    public static String getFolderName() {
        String folder;
        switch (getType()) {
            case 0:
                folder = "vmail/new";
                break;
            case 2:
                folder = "trash";
                break;
            case 1:
            default:
                folder = "vmail/save";
                break;
        }

        return folder;
    }

    /**
     * True only when the text is already laid out and its last line is ellipsized. Before layout
     * the view has no Layout, so the answer is false.
     */
    private boolean isTextEllipsized(TextView textView) {
        if (textView != null) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                if (lines > 0) {
                    if (layout.getEllipsisCount(lines - 1) > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Set once a folder has no more pages; loadMore then stops requesting that folder until the
     * flags are reset.
     */
    public static void markNoMoreNew() {
        noMoreNewVoicemails = true;
    }

    public static void markNoMoreSaved() {
        noMoreSavedVoicemails = true;
    }

    public static void markNoMoreTrash() {
        noMoreTrashVoicemails = true;
    }

    /**
     * Asks the server for the number of new voicemails of the signed-in user and, on success,
     * shows it as the badge of tab 0. Failures are only logged.
     */
    private void requestVoicemailCount() {
        HashMap<String, String> WSParams = new HashMap<String, String>();
        WSParams.put( "object", "voicemail");
        WSParams.put( "action", "count");
        WSParams.put( "user", UserSession.getUserName());
        WSParams.put( "domain", UserSession.getDomain());
        WSParams.put( "type", "vmail/new");
        WSParams.put( "format", "json");

        AuthTokenManager.sendRequest(getContext(), UserSession.instance.getApiUrl(), WSParams,
                new AuthTokenManager.SuccessCallback() {
                    @Override
                    public void onSuccess(String result, int op, Object tag) {
                        // A null body leaves the badge unchanged, and any exception while reading
                        // "count" is logged with the badge kept as it was.
                        if (result != null) {
                            AppLog.debug("VoicemailFragment",
                                    "New voicemail query: " + result);

                            try {
                                JsonResponse jsonResponse = new JsonResponse(result);
                                MainTabFragment.setTabBadge(0, jsonResponse.getInt("count"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, int op, Object tag) {
                        // Only errors carrying a network response are logged: with headers when
                        // present, otherwise with the message.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.headers != null) {
                                AppLog.error("VoicemailFragment new voicemail query",
                                        error.getMessage() + " " + error.networkResponse.headers.toString());
                            } else if (error.getMessage() != null) {
                                AppLog.error("VoicemailFragment new voicemail query",
                                        error.getMessage());
                            }
                        }
                    }
                },
                new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(NetworkResponse response, int op, Object tag) {
                        if (response != null) {
                            AppLog.debug("VoicemailFragment new voicemail query network response",
                                    response.statusCode + response.headers.toString());
                        }
                    }
                });
    }

    /**
     * Sets all three folder flags to "false". Pull-to-refresh calls this after setting
     * suppressLoading.
     */
    private void resetFolderFlags() {
        VoicemailActions.getInstance().setFlag(getContext(), "vmail/new", "false");
        VoicemailActions.getInstance().setFlag(getContext(), "vmail/save", "false");
        VoicemailActions.getInstance().setFlag(getContext(), "trash", "false");
    }

    /**
     * Asks for transient focus, then starts the player and the progress loop only when focus is
     * granted at once. Otherwise the button keeps its icon and nothing plays.
     */
    private void requestAudioFocusAndPlay() {
        AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // The request and its listener are built once and reused, so abandonAudioFocusRequest
        // elsewhere releases this same request.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(mPlaybackAttributes)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    // Regaining focus resumes only a session the user has not
                                    // paused and that has not stopped.
                                    if (pausedByUser || playbackStopped) break;
                                    AppLog.debug("VoicemailFragment Request Audio Focus Listener",
                                            "New audio focus, unknown duration");
                                    playButton.setImageResource(R.drawable.ic_baseline_pause_gray);
                                    try {
                                        mediaPlayer.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                    startProgressThread();
                                    break;
                                // A permanent loss releases the player outright, and another
                                // preparePlayer call is needed before anything can play.
                                case AudioManager.AUDIOFOCUS_LOSS:
                                    AppLog.debug("VoicemailFragment Request Audio Focus Listener",
                                            "Lost audio focus, unknown duration");
                                    if (mediaPlayer != null) {
                                        mediaPlayer.reset();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    break;
                                // Short losses only pause; playback resumes when AUDIOFOCUS_GAIN
                                // arrives.
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    AppLog.debug("VoicemailFragment Request Audio Focus Listener",
                                            "Transient loss of audio focus");
                                    pauseIfPlaying();
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    AppLog.debug("VoicemailFragment Request Audio Focus Listener",
                                            "Transient loss of audio focus, can still lower volume");
                                    pauseIfPlaying();
                                    break;
                            }

                        }
                    })
                    .build();
        }

        int res = audioManager.requestAudioFocus(focusRequest);
        AppLog.debug("VoicemailFragment Audio focus requested: " +
                (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));

        // Starting also sets keep-screen-on, which pause, completion, collapse, stop and destroy
        // clear again.
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playButton.setImageResource(R.drawable.ic_baseline_pause_gray);
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            startProgressThread();
        }
    }

    /**
     * Puts all three folders back to START without redrawing the view.
     */
    public static void resetLoadStates() {
        loadStateNew = LoadState.START;
        loadStateSaved = LoadState.START;
        loadStateTrash = LoadState.START;
    }

    /**
     * Clears the paging markers and VoicemailActions state, then for each folder sets its flag to
     * "false" and marks it LOADING, so the loading view shows until data arrives.
     */
    void resetAndReload() {
        noMoreTrashVoicemails = false;
        noMoreSavedVoicemails = false;
        noMoreNewVoicemails = false;

        VoicemailActions.clearAll();

        VoicemailActions.getInstance().setFlag(getContext(), "vmail/new", "false");
        updateState(0, LoadState.LOADING);
        VoicemailActions.getInstance().setFlag(getContext(), "vmail/save", "false");
        updateState(1, LoadState.LOADING);
        VoicemailActions.getInstance().setFlag(getContext(), "trash", "false");
        updateState(2, LoadState.LOADING);
    }

    /**
     * Changes the type in place and passes the voicemail to the view model. It moves to another
     * adapter only when the view model's list next reaches observeVoicemails; onUpdate marks the
     * current folder as having data.
     */
    public void moveToSaved(Voicemail voicemail) {
        if (voicemail != null) {
            voicemail.type = "vmail/save";

            if (viewModel != null) {
                viewModel.updateVoicemail(voicemail);
            }

            onUpdate(currentType);
        }
    }

    /**
     * Toggles a row between collapsed and expanded, judged by the visibility of its expanded
     * layout. Expanding binds the row's player; collapsing pauses it and restores the compact
     * layout.
     */
    public void toggleExpandItem(View view, int position) {
        if (view != null) {
            if (view.findViewById(R.id.voicemailExpandedLayout) != null) {
                if (view.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.GONE) {
                    final TextView transcriptionFullText = view.findViewById(R.id.voicemailTranscriptionFullTextView);
                    transcriptionText = view.findViewById(R.id.voicemailTranscriptionTextView);
                    // The expanded transcription is held to ten lines until the user taps it or
                    // the more control.
                    transcriptionText.setMaxLines(10);

                    // bindItem replaces the player, so expanding a row always starts from a
                    // freshly prepared voicemail.
                    bindItem(view, position);

                    view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.GONE);
                    view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.GONE);

                    transcriptionMoreView = view.findViewById(R.id.voicemailTranscriptionMoreImage);

                    // The full-text view decides whether the more control appears: only when its
                    // last line is ellipsized.
                    if (isTextEllipsized(transcriptionFullText)) {
                        View.OnClickListener transcriptionClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                transcriptionText.setMaxLines(Integer.MAX_VALUE);
                                transcriptionMoreView.setVisibility(View.GONE);
                            }
                        };

                        view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(true);
                        transcriptionText.setOnClickListener(transcriptionClickListener);
                        transcriptionMoreView.setOnClickListener(transcriptionClickListener);
                        transcriptionMoreView.setVisibility(View.VISIBLE);
                    } else {
                        transcriptionMoreView.setVisibility(View.GONE);
                    }

                    // Align the date text view to the parent's end while expanded
                    View dateTextView = view.findViewById(R.id.voicemailRecordTimeTextView);
                    // The date view must sit in a RelativeLayout, or this cast fails.
                    RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) dateTextView.getLayoutParams();
                    dateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    dateTextView.setLayoutParams(dateLayoutParams);
                } else {
                    // Collapsing pauses the player but does not release it; stopPlayback does
                    // that.
                    pauseIfPlaying();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
                    view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(false);
                    ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);

                    if (speakerMode == 1) {
                        AppLog.debug("VoicemailFragment", "volume_up");
                        ((ImageView) view.findViewById(R.id.voicemailSpeakerButton))
                                .setImageResource(R.drawable.ic_baseline_volume_up_gray);
                    } else {
                        AppLog.debug("VoicemailFragment", "volume_down");
                        ((ImageView) view.findViewById(R.id.voicemailSpeakerButton))
                                .setImageResource(R.drawable.ic_baseline_volume_down_gray);
                    }

                    // Place the date text view before the play button again
                    View dateTextView = view.findViewById(R.id.voicemailRecordTimeTextView);
                    RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) dateTextView.getLayoutParams();
                    dateLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    dateLayoutParams.addRule(RelativeLayout.START_OF, view.findViewById(R.id.voicemailInitialPlayButton).getId());
                    dateTextView.setLayoutParams(dateLayoutParams);
                }
            }
        }
    }

    /**
     * Stores the state for one folder, with unknown types counted as new, and redraws only when
     * the state changes, so repeated calls with the same state do nothing further.
     */
    public void updateState(int voicemailType, LoadState newState) {
        AppLog.debug("VoicemailFragment", "updateState: type: " + voicemailType + " State: " + newState.toString());

        switch (voicemailType) {
            case 1:
                AppLog.debug("VoicemailFragment", "saved voicemail, updateState, voicemailType: "
                        + voicemailType
                        + ", new state: " + newState.toString());
                if (loadStateSaved != newState) {
                    loadStateSaved = newState;
                    refreshStateUI();
                }
                break;
            case 2:
                AppLog.debug("VoicemailFragment", "trash voicemail, updateState, voicemailType: "
                        + voicemailType
                        + ", new state: " + newState.toString());
                if (loadStateTrash != newState) {
                    loadStateTrash = newState;
                    refreshStateUI();
                }
                break;
            default:
            case 0:
                AppLog.debug("VoicemailFragment", "new voicemail, updateState, voicemailType: "
                        + voicemailType
                        + ", new state: " + newState.toString());
                if (loadStateNew != newState) {
                    loadStateNew = newState;
                    refreshStateUI();
                }

                break;
        }
    }

    /**
     * Collapses the expanded row, clears keep-screen-on and ends the progress loop. The player and
     * audio focus are released only when the core reports no calls; with a call active the player
     * is left as it is. The list's loading footer is hidden on its UI queue.
     */
    public void stopPlayback() {
        collapseItem(expandedItemView);

        try {
            if (activity != null) {
                Window window = activity.getWindow();

                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (CoreManager.getCore().getCallsNb() == 0) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (focusRequest != null) {
                routeAudioToSpeaker(null);
                boolean res = (audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                AppLog.debug("VoicemailFragment", "Abandoning audio focus for voicemail, granted: " + (res ? "true" : "false"));
            }
        }

        // Set whether or not a call is active, so the progress loop and the focus gain listener
        // treat the session as over.
        playbackStopped = true;

        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.hideLoadingFooter();
                }
            });
        }
    }

    /**
     * Restores a row's compact look without touching playback. A null view, or one without an
     * expanded layout, is ignored.
     */
    public void collapseItem(View view) {
        if (view != null) {
            if (view.findViewById(R.id.voicemailExpandedLayout) != null) {
                view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(false);
                ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);

                if (speakerMode == 1) {
                    AppLog.debug("VoicemailFragment", "volume_up");
                    ((ImageView) view.findViewById(R.id.voicemailSpeakerButton))
                            .setImageResource(R.drawable.ic_baseline_volume_up_gray);
                } else {
                    AppLog.debug("VoicemailFragment", "volume_down");
                    ((ImageView) view.findViewById(R.id.voicemailSpeakerButton))
                            .setImageResource(R.drawable.ic_baseline_volume_down_gray);
                }

                // Place the date text view before the play button again
                View dateTextView = view.findViewById(R.id.voicemailRecordTimeTextView);
                RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) dateTextView.getLayoutParams();
                dateLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                dateLayoutParams.addRule(RelativeLayout.START_OF, view.findViewById(R.id.voicemailInitialPlayButton).getId());
                dateTextView.setLayoutParams(dateLayoutParams);
            }
        }
    }

    /**
     * Works like moveToSaved, then stops playback even for a null voicemail; any exception from
     * stopPlayback is only logged.
     */
    public void moveToTrash(Voicemail voicemail) {
        if (voicemail != null) {
            voicemail.type = "trash";

            if (viewModel != null) {
                viewModel.updateVoicemail(voicemail);
            }

            onUpdate(currentType);
        }

        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the view model to load again; the result reaches the adapters through the observer set
     * up in observeVoicemails.
     */
    public void reloadViewModel() {
        if (viewModel != null) {
            viewModel.loadVoicemails();
        }
    }

    /**
     * Passes the list to the view model; a null list or a missing view model does nothing.
     */
    public void deleteVoicemails(ArrayList<Voicemail> voicemails) {
        if (voicemails != null) {
            if (viewModel != null) {
                viewModel.deleteVoicemails(voicemails);
            }
        }
    }

    /**
     * Adapters and the view model are set up first so onCreateView finds them. The audio manager
     * comes from the context, so the fragment must already be attached when this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observe the voicemails LiveData
        observeVoicemails();

        screenName = "New";
        setHasOptionsMenu(true);
        // Off screen until the pager selects this page, which then shows its menu.
        setMenuVisibility(false);
        // Replaces any instance built earlier through getInstance.
        instance = this;

        // An unprepared player exists from the start; preparePlayer releases and replaces it on
        // the first bind.
        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // Stored once, and every keep-screen-on change in this class goes through this reference.
        activity = getActivity();
    }

    /**
     * Inflates the shared tab menu and publishes it through MainTabFragment.toolMenu. Search stays
     * hidden but is still wired to filter all three adapters at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) {
            return;
        }

        inflater.inflate(R.menu.main_tabs_menu, menu);
        MainTabFragment.toolMenu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            // The search item and its view stay hidden on this tab.
            searchItem.setVisible(false);
        }

        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke filters all three adapters, so switching folders keeps the
                    // same filter.
                    newAdapter.getFilter().filter(query);
                    savedAdapter.getFilter().filter(query);
                    trashAdapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    AppLog.info("VoicemailFragment", "onQueryTextSubmit" + query);
                    return true;
                }
            });
        }

        MenuItem addContactItem = menu.findItem(R.id.action_bar_add_contact);
        if (addContactItem != null) {
            addContactItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail, container, false);

        dataRefreshLayout = view.findViewById(R.id.voicemail_data_parent_view);
        listView = view.findViewById(R.id.voicemail_data_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(true);
        // Sized from device memory by computeCacheSize.
        listView.setItemViewCacheSize(computeCacheSize());
        listView.setFragmentType(1);

        loadingView = view.findViewById(R.id.voicemail_loading_view);
        emptyRefreshLayout = view.findViewById(R.id.voicemail_empty_parent_view);
        emptyText = view.findViewById(R.id.voicemail_empty_text);

        // The list and the empty view share one listener, so either one can start a refresh.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keep the loading view hidden while the pull-to-refresh
                // indicator is shown
                suppressLoading = true;
                resetFolderFlags();
            }
        };

        dataRefreshLayout.setOnRefreshListener(refreshListener);
        emptyRefreshLayout.setOnRefreshListener(refreshListener);

        // Adapter and empty text follow the static currentType, so a recreated view reopens the
        // folder chosen last.
        switch (currentType) {
            case 0:
            default:
                listView.setAdapter(newAdapter);
                emptyText.setText(R.string.no_voicemail_new_message);
                break;
            case 1:
                listView.setAdapter(savedAdapter);
                emptyText.setText(R.string.no_voicemail_saved_message);
                break;
            case 2:
                listView.setAdapter(trashAdapter);
                emptyText.setText(R.string.no_voicemail_trash_message);
                break;
        }

        listView.setListener(this);

        // Marks the selected folder LOADING before any data arrives, then asks for the
        // new-voicemail count for the badge.
        updateState(currentType, LoadState.LOADING);

        requestVoicemailCount();

        // Resets no more data flags and reloads the voicemails
        resetAndReload();

        return view;
    }

    /**
     * Static folder state is reset here so a later instance starts on the new folder with fresh
     * paging and load states.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        currentType = 0;
        noMoreNewVoicemails = false;
        noMoreSavedVoicemails = false;
        noMoreTrashVoicemails = false;
        loadStateTrash = LoadState.START;
        loadStateNew = LoadState.START;
        loadStateSaved = LoadState.START;

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        playbackStopped = true;

        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

        // Uses the activity stored in onCreate.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks the view model to load again as the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (viewModel != null) {
            viewModel.loadVoicemails();
        }

        super.onDetach();
    }

    /**
     * Marks the fragment hidden for the observer and stops playback in full.
     */
    @Override
    public void onPause() {
        super.onPause();

        fragmentVisible = false;

        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Worked out again on every resume, so an earlier speaker choice is dropped.
        speakerMode = (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) ? 0 : 1;

        AppLog.info("VoicemailFragment", "Setting screen name: " + screenName + " Contacts");

        refreshTabs();

        ((LinphoneActivity) getActivity()).refreshToolbar();

        // Clears all three folder flags on every resume, the same step setUserVisibleHint takes
        // when the page is shown.
        VoicemailActions.getInstance().setFlag(getContext(), "vmail/new", "false");
        VoicemailActions.getInstance().setFlag(getContext(), "vmail/save", "false");
        VoicemailActions.getInstance().setFlag(getContext(), "trash", "false");

        fragmentVisible = true;

        instance = this;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Runs when the pager shows or hides this page. Showing repeats the resume work, and
     * fragmentVisible follows the hint either way.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        speakerMode = (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) ? 0 : 1;

        if (isVisibleToUser) {
            AppLog.info("VoicemailFragment", "Setting screen name: " + screenName + " Contacts");

            refreshTabs();

            ((LinphoneActivity) getActivity()).refreshToolbar();

            instance = this;

            VoicemailActions.getInstance().setFlag(getContext(), "vmail/new", "false");
            VoicemailActions.getInstance().setFlag(getContext(), "vmail/save", "false");
            VoicemailActions.getInstance().setFlag(getContext(), "trash", "false");
        }

        fragmentVisible = isVisibleToUser;
    }

    /**
     * Called once a folder's data is in: ends any pull-to-refresh, hides the footer and calls
     * setLoaded on the list's UI queue, then marks the folder DATA.
     */
    public void onUpdate(final int voicemailType) {
        AppLog.debug("VoicemailFragment", "onUpdate, voicemailType: " + voicemailType);

        suppressLoading = false;

        if (dataRefreshLayout != null) {
            dataRefreshLayout.setRefreshing(false);
        }

        if (emptyRefreshLayout != null) {
            emptyRefreshLayout.setRefreshing(false);
        }

        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.hideLoadingFooter();
                    listView.setLoaded();
                }
            });
        }

        updateState(voicemailType, LoadState.DATA);
    }

    /**
     * Ends the refresh indicators and puts every folder back to START. Since suppressLoading is
     * cleared first, the redraw shows the loading view for the current folder whenever its state
     * changes.
     */
    public void onRefreshDone() {
        suppressLoading = false;

        if (dataRefreshLayout != null) {
            dataRefreshLayout.setRefreshing(false);
        }

        if (emptyRefreshLayout != null) {
            emptyRefreshLayout.setRefreshing(false);
        }

        updateState(0, LoadState.START);
        updateState(1, LoadState.START);
        updateState(2, LoadState.START);

        if (listView != null) {
            listView.setLoaded();
        }
    }

    /**
     * Picks the current folder's state and adapter and shows exactly one of the loading view, the
     * list or the empty view. Does nothing until onCreateView has found the views.
     */
    public void refreshStateUI() {
        AppLog.debug("VoicemailFragment", "refreshStateUI");

        if (listView == null
                || emptyRefreshLayout == null
                || loadingView == null) {
            return;
        }

        LoadState currentLoadState = loadStateNew;
        VoicemailAdapter currentAdapter = newAdapter;

        switch (currentType) {
            case 1:
                currentLoadState = loadStateSaved;
                currentAdapter = savedAdapter;
                break;
            case 2:
                currentLoadState = loadStateTrash;
                currentAdapter = trashAdapter;
                break;
            case 0:
            default:
                currentLoadState = loadStateNew;
                currentAdapter = newAdapter;
                break;
        }

        switch (currentLoadState) {
            case START:
            case LOADING:
                dataRefreshLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyRefreshLayout.setVisibility(View.GONE);
                // During a pull-to-refresh the loading view keeps whatever visibility it had.
                if (!suppressLoading) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            // DATA with zero items shows the empty view, which has its own swipe-to-refresh.
            case DATA:
                if (currentAdapter.getItemCount() > 0) {
                    dataRefreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    emptyRefreshLayout.setVisibility(View.GONE);
                } else {
                    dataRefreshLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                }
                loadingView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Ends the previous row's progress updates, collapses that row if a different one was tapped,
     * then toggles the tapped row. Tapping the expanded row again collapses it.
     */
    @Override
    public void onItemClick(int position, View view) {
        // Makes a running progress loop return on its next pass.
        playbackStopped = true;

        // Stop the progress updates of the previously expanded item
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

        if (expandedItemView != view && expandedItemView != null) {
            AppLog.debug("VoicemailFragment", "collapseItem onItemClick due to different views");

            collapseItem(expandedItemView);
        }

        AppLog.debug("VoicemailFragment", "toggleExpandItem onItemClick");
        toggleExpandItem(view, position);

        // Kept so stopPlayback and the next click can collapse this row.
        expandedItemView = view;
    }

    /**
     * Paging callback from the list. It records the folder's current size and, unless that folder
     * is marked as having no more pages, shows the footer and sets the folder's flag to "true".
     * Unknown folder types do nothing.
     */
    @Override
    public void loadMore() {
        AppLog.debug("VoicemailFragment", "loadData called. noMoreNewVoicemails: "
                + noMoreNewVoicemails
                + " noMoreSavedVoicemails: " + noMoreSavedVoicemails);

        switch (currentType) {
            case 1:
                currentListCount = savedAdapter.getItemCount();

                if (!noMoreSavedVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.showLoadingFooter();
                            }
                        });
                    }
                    VoicemailActions.getInstance().setFlag(getContext(), "vmail/save", "true");
                }
                break;
            case 2:
                currentListCount = trashAdapter.getItemCount();

                if (!noMoreTrashVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.showLoadingFooter();
                            }
                        });
                    }
                    VoicemailActions.getInstance().setFlag(getContext(), "trash", "true");
                }
                break;
            case 0:
                currentListCount = newAdapter.getItemCount();
                if (!noMoreNewVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.showLoadingFooter();
                            }
                        });
                    }
                    VoicemailActions.getInstance().setFlag(getContext(), "vmail/new", "true");
                }
                break;
            default:
                break;
        }
    }
}
