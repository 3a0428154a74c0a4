/*
 * Runs a full-height bottom sheet where the user names, records, replays and uploads a voice
 * greeting. Taps on the mic button and on the ring both go to one handler. That handler moves
 * through three flags (recording, recorded, playing), drives the Greeting recorder and swaps icons
 * and labels. While recording or playing, a ring animation runs and a self-reposting Runnable on
 * the main Handler refreshes the elapsed time; resetting the UI removes that Runnable again. Redo
 * returns to the unrecorded state, and Save uploads on a background executor before closing the
 * sheet and refetching greetings.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CircleView;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.animation.RingAnimation;
import app.api.ApiManager;
import app.calls.Greeting;
import app.helpers.DisplayNameHelper;
import app.util.AppLog;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class AddGreetingFragment extends BottomSheetDialogFragment {
    private static final String LOG_TAG = "AddGreetingFragment";
    private View rootView;
    /**
     * Main-thread handler that carries timerTask; the same instance must be used to post and
     * remove it.
     */
    private final Handler handler = new Handler();
    /**
     * Uptime at which the current recording or playback began; reset by showRecordingUi so each
     * pass counts from zero.
     */
    private long recordStartTime = 0;
    private RingAnimation ringAnimation;
    private CircleView recordingCircle;
    private CircleImageView fabButton;
    private TextView recordText;
    private ImageView micIcon;
    private EditText nameInput;
    private TextView durationText;
    long elapsedMillis = 0;
    long recordedMillis = 0;
    /**
     * Total length of the finished recording as "mm:ss"; "0:00" or null makes timerTask show
     * elapsed time without a total.
     */
    private String durationLabel;
    Greeting recorder;
    private LinearLayout bottomBar;
    private boolean recording = false;
    private boolean recorded = false;
    private boolean playing = false;
    ProgressDialog progressDialog;
    // Converts an "mm:ss" label to milliseconds; anything from one minute up counts as one minute
    private long parseDuration(String duration){
        // The label must contain a ':' or indexing the split throws; only an exact "00" minutes
        // field takes the seconds path, e.g. "00:42" gives 42000 ms while "01:05" gives 60000 ms.
        String minutes = duration.split(":")[0];
        String seconds = duration.split(":")[1];
        if(minutes.equals("00"))
            return Long.parseLong(seconds) * 1000L;
        else return 60 * 1000L;
    }
    /**
     * Ends a recording: stops the recorder, marks the take as recorded, stops the timer and ring,
     * and switches the button to a play icon.
     */
    private void showRecordedState(){
        recorder.stopRecording();
        recording = false;
        recorded = true;
        resetRecordingUi();
        recordText.setText(R.string.tap_to_listen);
        durationText.setText(durationLabel);
        micIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(recorder.getElapsedText());
        // Kept so playback can show "elapsed/total" and so the ring lasts as long as the take,
        // e.g. "00:12" makes the ring run 12000 ms.
        durationLabel = recorder.getElapsedText();
        ringAnimation.setDuration(parseDuration(durationLabel));
        bottomBar.setVisibility(View.VISIBLE);
        if(recordingCircle != null && recordingCircle.getAnimation() != null)
            recordingCircle.getAnimation().cancel();
    }
    private int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }
    /**
     * Stops playback early by releasing the recorder's resources and restoring the "tap to listen"
     * state.
     */
    private void stopPlayback(){
        micIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        recorder.release();
        recordText.setText(R.string.tap_to_listen);
        durationText.setText(durationLabel);
        resetRecordingUi();
        playing = false;
    }
    /**
     * Shows the stop icon, restarts ring and timer, and registers a completion listener that
     * restores the idle playback UI when the player finishes on its own.
     */
    private void startPlayback(){
        recordText.setText(R.string.greeting_sound_good);
        micIcon.setImageResource(R.drawable.ic_stop_white_48dp);
        micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_ATOP);
        showRecordingUi();
        recorder.getPlayer().setOnCompletionListener(mp -> {
            micIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            // The player can finish after the fragment has detached, when getContext() is null.
            if(getContext() != null)
                micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            playing = false;
            recordText.setText(R.string.tap_to_listen);
            durationText.setText(durationLabel);
            resetRecordingUi();
        });
        playing = true;
    }
    /**
     * State dispatch, e.g. first tap starts recording, second tap stops it, third tap plays it
     * back and a fourth tap during playback stops it; nothing happens until a name is entered.
     */
    private void onMicClicked(){
        if("".equals(nameInput.getText().toString())){
            showSnackbar(getString(R.string.must_name_new_greeting));
            return;
        }

        if(getActivity() != null)
            DisplayNameHelper.hideKeyboard((AppCompatActivity) getActivity());
        if(!recorded){
            if(!recording){
                startRecording();
            }else{
                showRecordedState();
            }
        }else{
            if(!playing){
                startPlayback();
            }else{
                stopPlayback();
            }
        }
    }
    private void setupButtons(View rootView){
        bottomBar = rootView.findViewById(R.id.greeting_new_bottom_bar);
        Button redo = rootView.findViewById(R.id.new_greeting_redo_button);
        Button save = rootView.findViewById(R.id.new_greeting_save_button);

        redo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Redo clears every flag, releases the recorder, hides the total and bottom bar,
                // and restores the 60-second ring so the next tap records again.
                recording = false;
                recorded = false;
                playing = false;
                micIcon.setImageResource(R.drawable.ic_mic_white_48dp);
                micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                recordText.setText(R.string.touch_to_record);
                recorder.release();
                durationLabel = "0:00";
                durationText.setVisibility(View.INVISIBLE);
                ringAnimation.setDuration(60000L);
                bottomBar.setVisibility(View.INVISIBLE);
                resetRecordingUi();
            }
        });

        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so the sheet stays blocked until the upload
                // callback dismisses it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.uploading_greeting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Name is read here on the UI thread, before the work moves to the upload
                // executor.
                String name = nameInput.getText().toString();
                LinphoneActivity.uploadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor thread; the UI steps below are posted back with
                        // runOnUiThread.
                        ApiManager.uploadGreeting(name,"upload","",true, getContext());
                        // If the activity is gone by the time the upload returns, none of the
                        // follow-up steps run, including dismissing the progress dialog.
                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    showSnackbar(getString(R.string.uploaded_greeting));
                                    dismiss();
                                    // Refetches the shared greeting list so the new upload
                                    // appears.
                                    Greeting.getInstance().fetchGreetings();
                                }
                            });
                    }
                });
            }
        });
    }
    /**
     * Stretches the sheet's container to the full screen height and opens it fully; it must run
     * after the dialog is shown, because the design_bottom_sheet view is looked up in the dialog.
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            int windowHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    private void showSnackbar(String msg){
        try{
            // Anchored to the dialog's window; if the dialog or window is missing, the resulting
            // exception is caught and only printed.
            Snackbar.make(getDialog().getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                expandBottomSheet(d);
            }
        });
        return dialog;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // One recorder per fragment instance, prepared with the context before any recording
        // starts.
        recorder = new Greeting("New Greeting", -1);
        recorder.initStorage(getContext());
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_new_greeting, container, false);
        micIcon = rootView.findViewById(R.id.greetings_recording_icon);
        recordText = rootView.findViewById(R.id.greeting_record_text);
        durationText = rootView.findViewById(R.id.greeting_recording_duration);
        nameInput = rootView.findViewById(R.id.greeting_name);
        recordingCircle = rootView.findViewById(R.id.greetings_recording_circle);
        // Both the ring and the floating button route to onMicClicked; the ring is visible during
        // recording or playback and the button otherwise, so one of them always takes the tap.
        recordingCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMicClicked();
            }
        });
        ringAnimation = new RingAnimation(recordingCircle, 360);
        // Ring length while recording; replaced by the take's length after recording stops and
        // restored by Redo.
        ringAnimation.setDuration(60 * 1000); //60 Seconds
        ringAnimation.setRepeatCount(0);
        fabButton = rootView.findViewById(R.id.greetings_fab);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMicClicked();
            }
        });
        setupButtons(rootView);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_new_greeting));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Registered here and again in onResume; removed in onPause, onDismiss and onDestroy.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

        return rootView;
    }
    /**
     * Reports window focus of this sheet to LinphoneService.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            AppLog.debug(LOG_TAG, "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };
    /**
     * On failure only a log entry is written: flags stay unchanged and the UI keeps showing the
     * idle state.
     */
    private void startRecording(){
        try{
            recorder.startRecording();
            durationText.setVisibility(View.VISIBLE);
            recordText.setText(getString(R.string.recording));
            micIcon.setImageResource(R.drawable.ic_stop_white_48dp);
            micIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            recording = true;
            recorded = false;
            showRecordingUi();
        }catch (Exception e){
            AppLog.error(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }
    // Keeps the elapsed time label up to date while recording or playing
    private final Runnable timerTask = new Runnable() {
        // Example: 75300 ms elapsed gives 75 s, shown as "01:15", or "01:15/00:12" during playback
        // of a 12-second take.
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - recordStartTime;
            recordedMillis = elapsedMillis;
            long elapsedSeconds = (int) (recordedMillis / 1000);
            long elapsed_minutes = elapsedSeconds/60;
            long elapsed_seconds = elapsedSeconds % 60;
            if(durationLabel != null && !durationLabel.equals("0:00"))
                durationText.setText(String.format("%02d",elapsed_minutes)
                        + ":" + String.format("%02d",elapsed_seconds) +
                        "/" + durationLabel);
            else
                durationText.setText(String.format("%02d",elapsed_minutes)
                        + ":" + String.format("%02d",elapsed_seconds));
            // Reposts itself with no delay, so it keeps running until resetRecordingUi or
            // onDestroy removes it.
            handler.postDelayed(this, 0);
        }
    };
    /**
     * Shared by recording and playback: hides the button, shows and animates the ring, and
     * restarts the elapsed-time clock.
     */
    private void showRecordingUi(){
        recordingCircle.setVisibility(View.VISIBLE);
        fabButton.setVisibility(View.INVISIBLE);
        recordingCircle.startAnimation(ringAnimation);
        recordStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerTask, 0);
    }
    /**
     * Stops the timer by removing timerTask from the same handler it was posted to.
     */
    private void resetRecordingUi(){
        recordingCircle.setVisibility(View.GONE);
        if(recordingCircle != null && recordingCircle.getAnimation() != null)
            recordingCircle.getAnimation().cancel();
        fabButton.setVisibility(View.VISIBLE);
        handler.removeCallbacks(timerTask);
    }

    @Override
    public void onDestroy()
    {
        // The timer is stopped first so it does not touch views after teardown; an active
        // recording is stopped and an active playback released.
        handler.removeCallbacks(timerTask);
        if(recording)
            recorder.stopRecording();
        if(playing)
            recorder.release();
        try {
            // rootView is null if no view was ever created; the resulting exception is caught.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the focus flag explicitly, since the focus listener is removed above and will not
        // report the loss.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // Lets the host activity react to the sheet closing if it listens for dismissals.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Removing before adding keeps a single registration when resume follows onCreateView.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
