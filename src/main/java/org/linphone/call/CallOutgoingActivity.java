/*
 * Runs the screen shown while an outgoing call rings: each onResume picks the first core call in
 * an outgoing state, shows its contact, and sets up the audio route controls. Audio goes one of
 * two ways. When MyConnectionService holds telecom connections, route changes go through the
 * call's Connection, and audioRouteListener reports the result back. Otherwise they go through
 * CoreManager's audio router or BluetoothManager, and the local speakerOn flag is the source of
 * truth. coreListener is built in onCreate, added in onResume and removed in onPause. It either
 * hands off to the active-call screen or tears the call down and finishes. The static instance and
 * UserSession.instance.defaultIndex are shared with other parts of the app.
 */
package org.linphone.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.call.CallConnection;
import app.manager.CallManager;
import app.call.ConnectionList;
import app.call.CallAudioRouteListener;
import app.calls.Contact;
import app.calls.UserSession;
import app.util.AppLog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.yokonetworks.yokomobile.R;

import app.helpers.DisplayNameHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.core.CoreManager;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.receivers.BluetoothManager;
import org.linphone.utils.LinphoneGenericActivity;

import app.settings.CallSettings;

/**
 * Screen shown while an outgoing call is being placed; controls the mic and the audio route.
 */
public class CallOutgoingActivity extends LinphoneGenericActivity implements View.OnClickListener {
    /**
     * The outgoing call this screen tracks. It is set to null at the start of every onResume and
     * chosen again from the core's call list; if none is found, the activity finishes.
     */
    private Call call;
    private TextView contactName, contactNumber, incomingCallText;
    private ToggleButton microToggle, speakerToggle;
    /**
     * Cached result of hasEarpiece. It is null until the first check, and afterwards that first
     * answer is reused for the rest of the activity's life.
     */
    private Boolean earpieceAvailable;
    /**
     * micMuted starts false in onCreate and flips on each mic click. speakerOn decides routing
     * only while there are no telecom connections; with connections the live CallAudioState is
     * used instead.
     */
    private boolean micMuted, speakerOn;
    /**
     * Set in onCreate and onResume and cleared in onPause, so getInstance and isActive report a
     * screen only between resume and pause, or right after creation.
     */
    private static CallOutgoingActivity instance;
    /**
     * Built once in onCreate. It only receives core events between onResume, where it is added,
     * and onPause, where it is removed.
     */
    private CoreListenerStub coreListener;

    /**
     * Holds the bottom sheet most recently built by showAudioRouteMenu, so the clicked* handlers
     * can dismiss it. A new sheet replaces the old reference on each open.
     */
    private BottomSheetDialog audioRouteSheet;
    /**
     * setAudioRoute registers this listener with the connection list before it changes the route.
     * onStatus gets a CallAudioState route constant and stores it in defaultIndex, then selects
     * the matching route view and icon. Every route other than Bluetooth or speaker, such as
     * earpiece or wired headset, falls to the default branch and is shown as the handset.
     */
    public final CallAudioRouteListener audioRouteListener = new CallAudioRouteListener() {
        @Override
        public void onStatus(int status) {
            AppLog.debug("CallOutgoingActivity onCallAudioRouteChanged", "Audio route is now " + CallConnection.audioRouteName(status));
            UserSession.instance.defaultIndex = status;
            switch (status) {
                case CallAudioState.ROUTE_BLUETOOTH:
                    speakerOn = false;
                    routeBluetoothView.setSelected(true);
                    routeSpeakerView.setSelected(false);
                    routeEarpieceView.setSelected(false);
                    updateAudioRouteButton(R.drawable.toggle_bluetooth);
                    break;
                case CallAudioState.ROUTE_SPEAKER:
                    speakerOn = true;
                    routeBluetoothView.setSelected(false);
                    routeSpeakerView.setSelected(true);
                    routeEarpieceView.setSelected(false);
                    updateAudioRouteButton(R.drawable.toggle_speaker_bluetooth_avail);
                    break;
                default:
                    speakerOn = false;
                    routeBluetoothView.setSelected(false);
                    routeSpeakerView.setSelected(false);
                    routeEarpieceView.setSelected(true);
                    updateAudioRouteButton(R.drawable.toggle_handset);
                    break;
            }
        }
    };
    private ImageView routeSpeakerView;
    private ImageView routeEarpieceView;
    private ImageView routeBluetoothView;
    private Button audioRouteButton;

    /**
     * Makes the screen readable on a light primary colour: texts, route icons and toggle icons all
     * switch to their "_light" drawables tinted black. On a dark primary it returns at once and
     * leaves the layout's own colours. Views still unbound are skipped by the null checks.
     */
    private void applyTextColors() {

        if (!isLightColor(getColor(R.color.primary))){
            return;
        }

        if (contactName != null) {
            contactName.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        if (contactNumber != null) {
            contactNumber.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        if (incomingCallText != null) {
            incomingCallText.setTextColor(ContextCompat.getColor(this, R.color.black));
        }

        if (routeSpeakerView != null) {
            routeSpeakerView.setColorFilter(ContextCompat.getColor(this, R.color.black));
        }
        if (routeEarpieceView != null) {
            routeEarpieceView.setColorFilter(ContextCompat.getColor(this, R.color.black));
        }
        if (routeBluetoothView != null) {
            routeBluetoothView.setColorFilter(ContextCompat.getColor(this, R.color.black));
        }

        if (microToggle != null) {
            Drawable microIcon = ContextCompat.getDrawable(this, R.drawable.toggle_mute_light);
            if (microIcon != null) {
                microIcon.setTint(ContextCompat.getColor(this, R.color.black));
                microToggle.setCompoundDrawablesWithIntrinsicBounds(null, microIcon, null, null);
            }
            microToggle.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        if (speakerToggle != null) {
            Drawable speakerIcon = ContextCompat.getDrawable(this, R.drawable.toggle_speaker_bluetooth_avail_light);
            if (speakerIcon != null) {
                speakerIcon.setTint(ContextCompat.getColor(this, R.color.black));
                speakerToggle.setCompoundDrawablesWithIntrinsicBounds(null, speakerIcon, null, null);
            }
            speakerToggle.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        if (audioRouteButton != null) {
            Drawable audioIcon = ContextCompat.getDrawable(this, R.drawable.toggle_bluetooth_light);
            if (audioIcon != null) {
                audioIcon.setTint(ContextCompat.getColor(this, R.color.black));
                audioRouteButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            // If the light drawable fails to load, null is passed here, which removes the top
            // icon, and the text colour is left as it was.
            audioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, audioIcon, null, null);
        }
    }

    /**
     * Runs from onStart. Record-audio is always checked, but camera is requested only when video
     * is enabled or auto-accepted. Only the missing permissions go into one request with code 0.
     * onRequestPermissionsResult just logs the outcome, so a denial does not stop the call screen.
     */
    private void requestPermissions() {
        List<String> permissionsToAsk = new ArrayList<>();

        int audioPermission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        AppLog.info("[Permission] Record audio permission is " +
                (audioPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        int videoPermission = getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        AppLog.info("[Permission] Camera permission is " +
                (videoPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            AppLog.info("[Permission] Asking for record audio");
            permissionsToAsk.add(Manifest.permission.RECORD_AUDIO);
        }

        if ((CallSettings.getInstance().isVideoEnabled() ||
                CallSettings.getInstance().isAutoAcceptVideo()) &&
                videoPermission != PackageManager.PERMISSION_GRANTED) {
            AppLog.info("[Permission] Asking for camera");
            permissionsToAsk.add(Manifest.permission.CAMERA);
        }

        // If everything is already granted, no system dialog is shown.
        if (permissionsToAsk.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToAsk.toArray(
                    new String[permissionsToAsk.size()]), 0);
        }
    }

    /**
     * Estimates the screen diagonal in inches from pixel size and density. Example: 1080×1920 px
     * at 420 dpi gives 2.57 in and 4.57 in, so sqrt(6.6 + 20.9) ≈ 5.24, which is below 7.8, so the
     * device counts as not a tablet.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double diagonalInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));
        return diagonalInches >= 7.8;
    }

    /**
     * Terminates the core call and drops it from CallManager. It then destroys and removes the
     * telecom connection for that call, resets the route index and closes the screen. With a null
     * call only the reset and finish happen.
     */
    private void endCall(String reason) {
        if (call != null) {
            call.terminate();
            CallManager.getInstance().removeCall(call);
        }

        // Connections are keyed by the call-log id together with the username taken from the
        // remote URI. The same pair is used to remove the connection.
        CallConnection conn = call == null ? null : MyConnectionService.getConnection(call.getCallLog().getCallId(),
                Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
        if (conn != null) {
            conn.selfDestroy();
            MyConnectionService.connections.removeConnection(call.getCallLog().getCallId(),
                    Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
        }
        // -1 means no audio route is recorded for a call any more.
        UserSession.instance.defaultIndex = -1;
        finish();
    }


    /**
     * The toast is shown through LinphoneActivity, so if that activity does not exist the message
     * is silently dropped. Any exception while showing it is only printed.
     */
    private void showErrorToast(String errorMessage) {
        try {
            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().displayToast(errorMessage, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static CallOutgoingActivity getInstance() {
        return instance;
    }

    /**
     * Tries four ways to open the in-call screen, in this order: the connection that matches this
     * call, the first connection held, LinphoneActivity, and finally a direct CallActivity intent
     * with the GoToCall extra. Every path finishes this activity afterwards.
     */
    private void goToActiveCall() {
        if (call != null && MyConnectionService.getConnection(call.getCallLog().getCallId(),
                Contact.extractUsername(call.getRemoteAddress().asStringUriOnly())) != null) {
            AppLog.debug("CallOutgoingActivity", "Going to active call screen through specific MyConnection instance");

            MyConnectionService.getConnection(call.getCallLog().getCallId(),
                            Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()))
                    .goToCallActivity(true);
        } else if (MyConnectionService.hasConnections()) {
            AppLog.debug("CallOutgoingActivity", "Going to active call screen through non-specific MyConnection instance");

            MyConnectionService.getFirstConnection().goToCallActivity(true);
        } else {
            if (LinphoneActivity.isInstantiated()) {
                AppLog.debug("CallOutgoingActivity", "Going to active call screen through LinphoneActivity");

                LinphoneActivity.instance().goToCallScreen();
            } else {
                AppLog.debug("CallOutgoingActivity", "Going to active call screen by calling CallActivity intent directly");

                Intent intent = new Intent(this, CallActivity.class);
                intent.putExtra("GoToCall", true);
                // NEW_TASK is added so the intent can start CallActivity whatever the launching
                // task is.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Shows or hides the three route views together, using the speaker view's visibility as the
     * current state. The audio route button's selected state mirrors whether they are shown.
     */
    private void toggleRouteButtons() {
        if (routeSpeakerView.getVisibility() == View.VISIBLE) {
            routeSpeakerView.setVisibility(View.INVISIBLE);
            routeBluetoothView.setVisibility(View.INVISIBLE);
            routeEarpieceView.setVisibility(View.INVISIBLE);
            audioRouteButton.setSelected(false);
        } else {
            routeSpeakerView.setVisibility(View.VISIBLE);
            routeBluetoothView.setVisibility(View.VISIBLE);
            routeEarpieceView.setVisibility(View.VISIBLE);
            audioRouteButton.setSelected(true);
        }
    }

    public static boolean isActive() {
        return instance != null;
    }

    /**
     * Plays tone type 95 on the DTMF stream at volume 100, the top of ToneGenerator's 0–100 range.
     * The error branches of coreListener call it right after endCall.
     */
    private void playErrorTone() {
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        toneGen1.startTone(95);
    }


    /**
     * Does nothing when there is no call or no telecom connection for it. defaultIndex is written
     * at once, and then overwritten by audioRouteListener when the connection reports the route it
     * actually took.
     */
    private void setAudioRoute(int device) {
        AppLog.debug("CallOutgoingActivity", "setAudioRoute 1" + device);

        if (call == null) {
            return;
        }

        Connection conn = MyConnectionService.getConnection(call.getCallLog().getCallId(), Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
        if (conn != null) {
            AppLog.debug("CallOutgoingActivity", "setAudioRoute 2" + device);

            // The listener is dispatched before the route is requested, so the status callback for
            // this change can reach this screen's views.
            MyConnectionService.connections.dispatchListener(audioRouteListener);
            UserSession.instance.defaultIndex = device;
            conn.setAudioRoute(device);
        }
    }

    /**
     * The icon and text are tinted black on a light primary colour and white otherwise, matching
     * applyTextColors. The text colour is set even if the drawable fails to load.
     */
    private void updateAudioRouteButton(int activeRouteRes) {
        if (audioRouteButton != null) {
            Drawable icon = ContextCompat.getDrawable(this, activeRouteRes);
            int textColor = isLightColor(getColor(R.color.primary)) ? R.color.black : R.color.white;
            if (icon != null) {
                icon.setTint(ContextCompat.getColor(this, textColor));
                audioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
            audioRouteButton.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    /**
     * Decides which way a speaker-toggle click should switch the route. With no connections it
     * returns speakerOn, which onClick has already flipped. With a connection it answers "is audio
     * on earpiece or wired headset right now", meaning yes, move to the speaker.
     */
    private boolean shouldRouteToSpeaker() {
        if (!MyConnectionService.hasConnections()) {
            return speakerOn;
        }

        Connection conn = call != null ? MyConnectionService.getConnection(call.getCallLog().getCallId(),
                Contact.extractUsername(call.getRemoteAddress().asStringUriOnly())) : null;
        if (conn != null && conn.getCallAudioState() != null) {
            // Example: current route earpiece → true → speaker. Current route speaker or Bluetooth
            // → false → onClick routes back to the earpiece.
            return (conn.getCallAudioState().getRoute() == CallAudioState.ROUTE_EARPIECE
                    || conn.getCallAudioState().getRoute() == CallAudioState.ROUTE_WIRED_HEADSET);
        }

        // Connections exist, but none matches this call or it has no audio state yet.
        return false;
    }

    private void showAudioRouteMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View menu;
        // The earpiece variant is used unless the device is a tablet with no earpiece.
        // clickedHeadset uses the same test.
        if (hasEarpiece() || !isTablet()) {
            menu = inflater.inflate(R.layout.call_popup_audio_output, null);
        } else {
            menu = inflater.inflate(R.layout.call_popup_audio_output_no_earpiece, null);
        }

        audioRouteSheet = new BottomSheetDialog(this);
        audioRouteSheet.setContentView(menu);
        audioRouteSheet.show();
    }

    /**
     * Clears the connections tagged with this activity's class and resets CallManager.
     * coreListener calls it once the core has no calls left.
     */
    private void releaseCall() {
        MyConnectionService.connections.clearConnections(CallOutgoingActivity.class);
        CallManager.getInstance().reset();
    }

    /**
     * Asks AudioManager by reflection, through getDevicesForStream and the DEVICE_OUT_EARPIECE
     * constant, whether the voice-call stream's device mask has the earpiece bit. Any failure,
     * such as the method or field not being reachable, counts as no earpiece. Both outcomes are
     * cached in earpieceAvailable.
     */
    public boolean hasEarpiece() {
        final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (earpieceAvailable != null) {
            return earpieceAvailable;
        }

        try {
            Class<?> audioManagerClass = AudioManager.class;
            Method getDevicesMethod = audioManagerClass.getMethod("getDevicesForStream", Integer.TYPE);
            Field typeBuiltinEarPieceField = audioManagerClass.getField("DEVICE_OUT_EARPIECE");
            final int typeBuiltinEarPiece = typeBuiltinEarPieceField.getInt(null);
            // Bitmask test: the AND keeps only the earpiece bit, and it equals that bit only when
            // the bit is present in the returned mask.
            if ((((Integer) getDevicesMethod.invoke(mAudioManager, AudioManager.STREAM_VOICE_CALL)) & typeBuiltinEarPiece) == typeBuiltinEarPiece) {
                earpieceAvailable = true;
            } else {
                earpieceAvailable = false;
            }
        } catch (Throwable exception) {
            earpieceAvailable = false;
        }

        return earpieceAvailable;
    }


    /**
     * While CoreManager reports a call in progress, any key other than volume up, volume down or
     * power hangs up. It terminates the call, removes it from CallManager, destroys its connection
     * and finishes. The event still goes on to super. This code uses the call field without
     * checking it, so it relies on onResume having set it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (CoreManager.isInCall()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_POWER:
                    break;
                default:
                    call.terminate();
                    CallManager.getInstance().removeCall(call);
                    CallConnection conn = MyConnectionService.getConnection(call.getCallLog().getCallId(),
                            Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    if (conn != null) {
                        conn.selfDestroy();
                        MyConnectionService.connections.removeConnection(call.getCallLog().getCallId(),
                                Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    }
                    UserSession.instance.defaultIndex = -1;
                    finish();
            }
        }

        return super.dispatchKeyEvent(event);
    }
    /**
     * Applies the same hang-up rule as dispatchKeyEvent to key-down events, with the same teardown
     * steps and the same reliance on call being set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (CoreManager.isInCall()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_POWER:
                    break;
                default:
                    call.terminate();
                    CallManager.getInstance().removeCall(call);
                    CallConnection conn = MyConnectionService.getConnection(call.getCallLog().getCallId(),
                            Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    if (conn != null) {
                        conn.selfDestroy();
                        MyConnectionService.connections.removeConnection(call.getCallLog().getCallId(),
                                Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    }
                    UserSession.instance.defaultIndex = -1;
                    finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The toggle's selected state shows "muted". UserSession.defaultTrue stores the opposite,
        // mic enabled, which is also the value passed to the core.
        if (id == R.id.micro) {
            micMuted = !micMuted;
            microToggle.setSelected(micMuted);
            UserSession.instance.defaultTrue = !micMuted;
            CoreManager.getCoreInstance().enableMic(!micMuted);
        } else if (id == R.id.speaker) {
            // With no telecom connection the local flag is flipped first, because shouldRouteToSpeaker
            // returns that flag in this case.
            if (!MyConnectionService.hasConnections()) {
                speakerOn = !speakerOn;
                speakerToggle.setSelected(speakerOn);
            }

            // With connections, the direction comes from the live audio route and speakerToggle's
            // selected state is not changed here. Without them, it comes from the speakerOn flag
            // just flipped.
            if (shouldRouteToSpeaker()) {
                if (MyConnectionService.hasConnections()) {
                    // setAudioRoute writes the same index again; audioRouteListener later replaces
                    // it with the route actually reported.
                    UserSession.instance.defaultIndex = CallAudioState.ROUTE_SPEAKER;
                    setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                } else {
                    CoreManager.getAudioRouter().routeToSpeaker();
                }
            } else {
                AppLog.log("Toggle mSpeaker off, routing back to earpiece");
                if (MyConnectionService.hasConnections()) {
                    UserSession.instance.defaultIndex = CallAudioState.ROUTE_EARPIECE;
                    setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                } else {
                    CoreManager.getAudioRouter().routeToEarpiece();
                }
            }
        } else if (id == R.id.outgoing_hang_up) {
            endCall("Cancelled");
        } else if (id == R.id.audio_route) {
            showAudioRouteMenu();
        } else if (id == R.id.route_bluetooth) {
            // With connections, Bluetooth is requested from telecom and the views update through
            // audioRouteListener. Without them, the route and views change only if
            // BluetoothManager reports Bluetooth available.
            if (MyConnectionService.hasConnections()) {
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            } else {
                if (BluetoothManager.getInstance().isBluetoothAvailable()) {
                    BluetoothManager.getInstance().routeAudioToBluetooth();
                    speakerOn = false;
                    routeBluetoothView.setSelected(true);
                    routeSpeakerView.setSelected(false);
                    routeEarpieceView.setSelected(false);
                }
            }
            // Each route branch ends by flipping route-view visibility, so choosing a route also
            // hides the options that were showing.
            toggleRouteButtons();
        } else if (id == R.id.route_earpiece) {
            if (MyConnectionService.hasConnections()) {
                setAudioRoute(CallAudioState.ROUTE_EARPIECE);
            } else {
                // Without telecom, the earpiece route is applied directly and the views are marked
                // here, since no listener callback will follow.
                CoreManager.getAudioRouter().routeToEarpiece();
                speakerOn = false;
                routeBluetoothView.setSelected(false);
                routeSpeakerView.setSelected(false);
                routeEarpieceView.setSelected(true);
            }
            toggleRouteButtons();
        } else if (id == R.id.route_speaker) {
            if (MyConnectionService.hasConnections()) {
                setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            } else {
                // Same direct path for the speaker, which also sets speakerOn so onResume and
                // shouldRouteToSpeaker agree with it.
                CoreManager.getAudioRouter().routeToSpeaker();
                speakerOn = true;
                routeBluetoothView.setSelected(false);
                routeSpeakerView.setSelected(true);
                routeEarpieceView.setSelected(false);
            }
            toggleRouteButtons();
        }
    }

    /**
     * Dismisses the sheet and sets the Bluetooth icon at once, then reuses onClick's
     * route_bluetooth branch through performClick. The icon changes even if Bluetooth then turns
     * out to be unavailable.
     */
    public void clickedBluetooth(View v) {
        if (audioRouteSheet != null) {
            audioRouteSheet.dismiss();
        }
        updateAudioRouteButton(R.drawable.toggle_bluetooth);
        routeBluetoothView.performClick();
    }

    /**
     * On a tablet without an earpiece this only dismisses the sheet. No route change or icon
     * update happens, matching the sheet layout that showAudioRouteMenu picks.
     */
    public void clickedHeadset(View v) {
        if (audioRouteSheet != null) {
            audioRouteSheet.dismiss();
        }
        if (hasEarpiece() || !isTablet()) {
            updateAudioRouteButton(R.drawable.toggle_handset);
            routeEarpieceView.performClick();
        }
    }

    /**
     * Dismisses the sheet, shows the speaker icon and forwards to onClick's route_speaker branch
     * through performClick.
     */
    public void clickedSpeaker(View v) {
        if (audioRouteSheet != null) {
            audioRouteSheet.dismiss();
        }
        updateAudioRouteButton(R.drawable.toggle_speaker_bluetooth_avail);
        routeSpeakerView.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Portrait is forced only when the resource flag asks for it.
        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the display on while the call is ringing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.call_outgoing);
        // Sends key events to this activity, which is what lets dispatchKeyEvent and onKeyDown
        // hang up on key presses.
        takeKeyEvents(true);

        contactName = (TextView) findViewById(R.id.contact_name);
        contactNumber = (TextView) findViewById(R.id.contact_number);
        incomingCallText = (TextView) findViewById(R.id.incoming_call);

        // Each new instance starts unmuted with speaker off. These flags then last across pause
        // and resume of the same instance.
        micMuted = false;
        speakerOn = false;

        microToggle = findViewById(R.id.micro);
        microToggle.setOnClickListener(this);
        speakerToggle = findViewById(R.id.speaker);
        speakerToggle.setOnClickListener(this);

        routeSpeakerView = findViewById(R.id.route_speaker);
        routeSpeakerView.setOnClickListener(this);
        routeEarpieceView = findViewById(R.id.route_earpiece);
        routeEarpieceView.setOnClickListener(this);
        routeBluetoothView = findViewById(R.id.route_bluetooth);
        routeBluetoothView.setOnClickListener(this);
        audioRouteButton = findViewById(R.id.audio_route);
        audioRouteButton.setOnClickListener(this);

        FloatingActionButton outgoingEnd = findViewById(R.id.outgoing_hang_up);
        outgoingEnd.setOnClickListener(this);

        // Only a Connected event for this screen's own call leads to the active-call screen,
        // because the check compares the callback's call with the field by identity. The Error and
        // End branches run for a state change of any call, but the connection they destroy is the
        // one for this screen's call.
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                if (call != null) {
                    AppLog.debug("onCallStateChanged CallOutgoingActivity", "Call address: " + Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()) + ", State: " + state + ", Message: " + message);
                }
                if ((call == CallOutgoingActivity.this.call)
                        && (Call.State.Connected == state)) {
                    goToActiveCall();
                    return;
                } else if (state == Call.State.Error) {
                    ConnectionList connList = MyConnectionService.connections;
                    CallConnection conn = CallOutgoingActivity.this.call == null ? null : connList.findConnection(CallOutgoingActivity.this.call.getCallLog().getCallId(),
                            Contact.extractUsername(CallOutgoingActivity.this.call.getRemoteAddress().asStringUriOnly()));
                    if (conn != null) {
                        conn.selfDestroy();
                        connList.removeConnection(CallOutgoingActivity.this.call.getCallLog().getCallId(),
                                Contact.extractUsername(CallOutgoingActivity.this.call.getRemoteAddress().asStringUriOnly()));
                    }
                    // Reasons map to messages: Declined and Busy end the call quietly, while
                    // NotFound, NotAcceptable and unknown errors with a message also play the
                    // error tone. An error with another reason and a null message only removes the
                    // connection here.
                    if (call.getErrorInfo().getReason() == Reason.Declined) {
                        showErrorToast(getString(R.string.error_call_declined));
                        endCall("Remote");
                    } else if (call.getErrorInfo().getReason() == Reason.NotFound) {
                        showErrorToast(getString(R.string.error_user_not_found));
                        endCall("Error");
                        playErrorTone();
                    } else if (call.getErrorInfo().getReason() == Reason.NotAcceptable) {
                        showErrorToast(getString(R.string.error_incompatible_media));
                        endCall("Error");
                        playErrorTone();
                    } else if (call.getErrorInfo().getReason() == Reason.Busy) {
                        showErrorToast(getString(R.string.error_user_busy));
                        endCall("Busy");
                    } else if (message != null) {
                        showErrorToast(getString(R.string.error_unknown) + " - " + message);
                        endCall("Error");
                        playErrorTone();
                    }
                } else if (state == Call.State.End) {
                    ConnectionList connList = MyConnectionService.connections;
                    CallConnection conn = CallOutgoingActivity.this.call == null ? null : connList.findConnection(CallOutgoingActivity.this.call.getCallLog().getCallId(),
                            Contact.extractUsername(CallOutgoingActivity.this.call.getRemoteAddress().asStringUriOnly()));
                    if (conn != null) {
                        conn.selfDestroy();
                        connList.removeConnection(CallOutgoingActivity.this.call.getCallLog().getCallId(),
                                Contact.extractUsername(CallOutgoingActivity.this.call.getRemoteAddress().asStringUriOnly()));
                    }
                    // For End, only a Declined reason shows a message and ends the call. Other
                    // endings rely on the call-count check below.
                    if (call.getErrorInfo().getReason() == Reason.Declined) {
                        showErrorToast(getString(R.string.error_call_declined));
                        endCall("Remote");
                    }
                }

                // Reached after every state change except the Connected hand-off. Once the core
                // holds no calls, the connections and CallManager are reset, the route index is
                // cleared, and the screen closes.
                if (CoreManager.getCoreInstance().getCallsNb() == 0) {
                    releaseCall();
                    UserSession.instance.defaultIndex = -1;
                    CallManager.getInstance().reset();
                    finish();
                }
            }
        };

        // The audio router is told a call is active when the screen is created and again on each
        // resume. onPause turns that flag off.
        CoreManager.getAudioRouter().setCallActive(true);
    }

    @Override
    protected void onPause() {
        // getCoreIfReady may return null, in which case there is no listener to remove.
        Core core = CoreManager.getCoreIfReady();
        if (core != null) {
            core.removeListener(coreListener);
        }

        CoreManager.getAudioRouter().setCallActive(false);
        // Clearing instance here makes isActive false while the screen is paused.
        instance = null;

        super.onPause();
    }

    /**
     * Only logs each permission's result; the index i pairs each permission with its grant result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            AppLog.info("[Permission] " + permissions[i] + " is " +
                    (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is added only if the core is ready, so a resume before core start gets no
        // call-state events.
        Core core = CoreManager.getCoreIfReady();
        if (core != null) {
            core.addListener(coreListener);
        }

        instance = this;
        CoreManager.getAudioRouter().setCallActive(true);

        // Cleared so a call chosen on an earlier resume is never reused without being checked
        // again.
        call = null;

        // Take the first call that is still being placed
        if (CoreManager.getCoreIfReady() != null) {
            // Calls are scanned in core order. The first call in any of the four outgoing states
            // wins and is registered with CallManager. If a StreamsRunning call comes first, the
            // screen hands off to the active-call screen instead. Calls in other states are
            // skipped.
            for (int i = 0; i < CoreManager.getCoreInstance().getCallsNb(); i++) {
                Call c = CoreManager.getCoreInstance().getCalls()[i];
                Call.State state = c.getState();
                if ((Call.State.OutgoingInit == state) ||
                        (Call.State.OutgoingProgress == state) ||
                        (Call.State.OutgoingRinging == state) ||
                        (Call.State.OutgoingEarlyMedia == state)) {
                    AppLog.debug("CallOutgoingActivity", "Found call with address " + Contact.extractUsername(c.getRemoteAddress().asStringUriOnly()));
                    call = c;

                    CallManager.getInstance().addCall(call);
                    break;
                } else if (Call.State.StreamsRunning == state) {
                    // The call is connected, show that screen instead
                    goToActiveCall();
                    return;
                }
            }
        }

        // Checking call validity
        if (call == null) {
            // No outgoing call means nothing to show, so the route index is reset and the screen
            // closes before any view setup.
            AppLog.error("Couldn't find outgoing call");
            UserSession.instance.defaultIndex = -1;
            finish();
            return;
        }

        try {
            Address address = call.getRemoteAddress();
            // A matching contact's display name is preferred. Otherwise a name is resolved from
            // the address. Both the name and the number pass through PhoneFormatter. Any exception
            // here is only printed, and the previous texts stay.
            Contact contact = ContactUtility.findContact(Contact.extractUsername(address.asStringUriOnly()));
            if (contact != null) {
                contactName.setText(PhoneFormatter.format(contact.getDisplayName(this)));
            } else {
                String displayNameToSet = DisplayNameHelper.resolveDisplayName(address);
                contactName.setText(PhoneFormatter.format(displayNameToSet));
            }

            contactNumber.setText(PhoneFormatter.format(Contact.extractUsername(address.asStringUriOnly())));

            AppLog.debug("CallOutgoingActivity onResume", "Call: " + (call != null? Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()) : "null"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyTextColors();

        boolean hasBluetooth;
        // Bluetooth presence is taken from the call's telecom connection when one exists, and from
        // BluetoothManager otherwise.
        if (call != null && MyConnectionService.getConnection(call.getCallLog().getCallId(), Contact.extractUsername(call.getRemoteAddress().asStringUriOnly())) != null) {
            hasBluetooth = MyConnectionService.getConnection(call.getCallLog().getCallId(),
                    Contact.extractUsername(call.getRemoteAddress().asStringUriOnly())).hasBluetoothDevices();
        } else {
            hasBluetooth = BluetoothManager.getInstance().isBluetoothAvailable();
        }
        // When Bluetooth is present, audio starts on Bluetooth and the route button replaces the
        // speaker toggle. Without telecom, routing is requested only if Bluetooth is not already
        // connected.
        if (hasBluetooth) {
            boolean bluetoothConnected = BluetoothManager.getInstance().isBluetoothConnected();
            if (MyConnectionService.hasConnections()) {
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            } else {
                if (! bluetoothConnected) {
                    BluetoothManager.getInstance().routeAudioToBluetooth();
                }
            }
            try {
                audioRouteButton.setVisibility(View.VISIBLE);
                speakerToggle.setVisibility(View.GONE);
                AppLog.debug("CallOutgoingActivity", "Bluetooth device available, showing audio route button and hiding speaker button");
            } catch (NullPointerException e) {
                AppLog.error("Bluetooth: Audio routes mMenu disabled on tablets for now (2)");
            }
        } else {
            try {
                audioRouteButton.setVisibility(View.GONE);
                speakerToggle.setVisibility(View.VISIBLE);
                AppLog.debug("CallOutgoingActivity", "Bluetooth device NOT available, hiding audio route button and showing speaker button");
            } catch (NullPointerException e) {
                AppLog.error("Bluetooth: Audio routes mMenu disabled on tablets for now (3)");
            }
        }


        // Without telecom, the route views are marked from local state. Bluetooth in use wins.
        // Otherwise the earpiece is marked, or the speaker on an earpiece-less tablet, and
        // speakerOn overrides both. Example: a phone with speakerOn true ends up with only the
        // speaker view selected.
        if (!MyConnectionService.hasConnections()) {
            try {
                routeSpeakerView.setSelected(false);
                if (BluetoothManager.getInstance().isUsingBluetoothAudioRoute()) {
                    speakerOn = false;
                    routeEarpieceView.setSelected(false);
                    routeBluetoothView.setSelected(true);
                } else {
                    if (hasEarpiece() || !isTablet()) {
                        routeEarpieceView.setSelected(true);
                    } else {
                        routeSpeakerView.setSelected(true); // A tablet without earpiece defaults to the speaker
                    }
                    routeBluetoothView.setSelected(false);
                    if (speakerOn) {
                        routeSpeakerView.setSelected(true);
                        routeEarpieceView.setSelected(false);
                        routeBluetoothView.setSelected(false);
                    }
                }
            } catch (NullPointerException e) {
                AppLog.error("Bluetooth: Audio routes mMenu disabled on tablets for now (4)");
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Permissions are checked on every start, so ones revoked while the screen was hidden are
        // asked for again.
        requestPermissions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLog.debug("CallOutgoingActivity", "onWindowFocusChanged, hasFocus: " + hasFocus);
        // Passes this window's focus state to LinphoneService.
        LinphoneService.setHasFocus(hasFocus);
    }
    /**
     * Computes brightness as weighted RGB (0.299, 0.587, 0.114) over 255. A colour counts as light
     * when brightness is above 0.5. Example: grey 128 gives 0.502, so 1 − 0.502 = 0.498 < 0.5 and
     * it is light; grey 127 gives 0.498, so it is not.
     */
    public boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        double brightness = (red * 0.299 + green * 0.587 + blue * 0.114) / 255;
        return (1 - brightness) < 0.5;
    }

}
