/*
 * Shows and drives a full-screen screen for one ringing SIP call on the Linphone core, matched by
 * the number passed in the launching intent. onCreate reads the intent extras, fills the screen,
 * starts ringing and vibration, and waits for LinphoneService. Once the service is ready, a worker
 * thread polls the core for the matching call and posts updateUI to the main thread, while a
 * 2-second handler loop closes the screen when the core has no calls or the network is down.
 * Buttons, swipe, intent actions and core state callbacks lead to answerCall, declineCall or
 * cleanUpResources, and the back and volume keys stop ringing. Those paths tear down the matching
 * telecom connection, cancel pending call notifications and finish. Static state is shared with
 * the messaging service and the call screen: pending and out-of-date call ID maps, UserSession's
 * ignored call ID list and several flags, and onDestroy reads it to decide whether to post a
 * missed-call notification.
 */
package org.linphone.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.lanralin.snapmobileandroid.utilities.services.NetworkChangeReceiver;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CallSwipeButton;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.call.CallConnection;
import app.manager.CallManager;
import app.call.SwipeStateListener;

import app.calls.Account;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.calls.UserSession;

import app.callqueue.CallQueue;

import app.auth.CallIdHasher;
import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.IncomingCallNotifier;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;

import app.util.AppLog;

import app.voicemail.CallHistoryFragment;

import app.viewmodel.CallQueueViewModel;

import app.core.CoreManager;
import app.helpers.DisplayNameHelper;
import app.settings.CallSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.mediastream.video.capture.hwconf.Hacks;
import org.linphone.receivers.BluetoothManager;
import org.linphone.utils.LinphoneGenericActivity;

public class CallIncomingActivity extends LinphoneGenericActivity {
    private static final String TAG = "CallIncomingActivity";
    private CallSwipeButton mSwipeButton;
    private TextView mContactName, mContactNumber, mIncomingCallLabel, mInitialsLabel,
            mSwipeHangupLabel, mHangupLabelFab;
    private FloatingActionButton mDeclineButton;
    private RelativeLayout mSwipeMenu;
    private LinearLayout mMenu;
    private AudioFocusRequest mAudioFocusRequest;
    private AudioManager mAudioManager;
    private MediaPlayer mRingerPlayer;
    private Vibrator mVibrator;
    private CircleImageView mBackgroundImage;
    /* While service is starting */
    private ServiceWaitThread mServiceThread;
    /* While service is started, wait for call */
    private CallWaitThread mCallWaitThread;
    /* UI thread */
    private Handler mMainHandler;
    private Handler mUiHandler, mReleasedCallHandler;
    /**
     * mNumber and mCallerName come from the intent extras; mNumber is the only link to the core
     * call, because findRingingCall matches a ringing call by comparing it with the remote
     * username.
     */
    private String mNumber, mCallerName, mAction, mCallId;
    /**
     * Read once in onCreate, before the keyguard is disabled, so it records whether the device was
     * locked when the call came in; it picks the swipe or button layout and gates ringing.
     */
    private boolean isDeviceLocked;
    /**
     * The core call this screen acts on; it stays null until findRingingCall matches one, and many
     * methods return early or skip work while it is null.
     */
    private Call mCall;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Replaced by the view-model observer in onResume; until queues arrive, getQueueName returns
     * the raw queue address.
     */
    private ArrayList<CallQueue> mQueues = new ArrayList<>();
    private final NetworkChangeReceiver mNetworkReceiver = new NetworkChangeReceiver();
    private CoreListenerStub mCoreListener;
    /**
     * Counts acquireKeyguardDisable calls; only the first one disables the keyguard, and onDestroy
     * re-enables it once if the count is above zero.
     */
    private int mKeyguardDisableCount;
    /**
     * mAlreadyAcceptedOrDeniedCall makes declineCall run once per resume; mHandled marks a user or
     * intent response so onDestroy posts no missed-call notification.
     */
    private boolean mAlreadyAcceptedOrDeniedCall, mHandled = false;
    /**
     * Static, so other classes can read them without an instance: isCallQueue chooses the hangup
     * label and icon, and isShowing is true between onResume and onPause.
     */
    public static boolean isCallQueue, isShowing;
    /**
     * Set in onCreate, onStart and onResume and cleared in onDestroy; getInstance and isActive
     * read it.
     */
    private static CallIncomingActivity sInstance;

    /**
     * Creates the handler on the calling thread, which is the main thread through onServiceReady,
     * and schedules the first check 2000 ms out; the runnable then reschedules itself.
     */
    private void startReleasedCallPolling() {
        mReleasedCallHandler = new Handler();
        mReleasedCallHandler.postDelayed(mReleasedCallRunnable, 2000);
    }

    private boolean isOnAnyCall() {
        // Without READ_PHONE_STATE the telephony state cannot be read, so the device is treated as
        // busy and startRinging stays silent.
        if(!hasPhoneStatePermission()) return true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Core core = CoreManager.getCore();
        // If more than one call on core, device is on a call
        boolean linphoneInUse = core != null && core.getCalls().length > 1;
        // An off-hook phone call or a second core call each count as busy; the ringing call is
        // itself one core call, so 1 call gives false and 2 give true.
        boolean onCall = manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || linphoneInUse;
        AppLog.debug("CallIncomingActivity", "on linphone call is " + linphoneInUse + ", on any call is " + onCall);
        return onCall;
    }

    /**
     * Polling job that closes the screen once the core holds no calls or the network is reported
     * down.
     */
    private final Runnable mReleasedCallRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(TAG, "Released call runnable posting");
            Core core = CoreManager.getCore();
            // Operator precedence groups this as (registration enabled and core present with zero
            // calls) or no network. For example, a core with 0 calls and registration on closes
            // the screen, and a lost connection closes it whatever the call count.
            if (isProxyRegistered() && core != null && core.getCalls().length == 0 ||
            !NetworkChangeReceiver.isConnected){
                AppLog.debug(TAG, "Ending activity from call handler");
                // dismiss any pending call notifications
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CallIncomingActivity.this);
                // Notifications are cancelled by CallIdHasher.hash of each call ID, the same key
                // that cancelAllCalls uses.
                Set<String> keySet = CallConnection.pendingCallIdsByNumber.keySet();
                for(String number : keySet) {
                    String callId = CallConnection.pendingCallIdsByNumber.get(number);
                    AppLog.debug(TAG, "Rejecting incoming call notification for call id " + callId);
                    notificationManager.cancel(CallIdHasher.hash(callId));
                }
                Set<String> outOfDateCallIds = CallConnection.outOfDateCallIds.keySet();
                for (String outOfDateCallId : outOfDateCallIds) {
                    AppLog.debug(TAG, "releasedCallRunnable()");
                    AppLog.debug(TAG, "Rejecting incoming call notification for call id " + outOfDateCallId);
                    notificationManager.cancel(CallIdHasher.hash(outOfDateCallId));
                }
                // clear any pending calls
                CallConnection.pendingCallIdsByNumber.clear();
                CallConnection.outOfDateCallIds.clear();
                mReleasedCallHandler.removeCallbacks(this);
                mReleasedCallHandler.removeCallbacksAndMessages(null);
                // With mCall set, this tears down its telecom connection, clears the same maps
                // again and finishes the activity.
                cleanUpResources(true);
            }
            // Reached on every run, including right after cleanup, so the loop keeps firing every
            // 2 s until onDestroy removes the callbacks.
            mReleasedCallHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Starts ringtone and vibration only when the device is not on another call and shouldRing
     * allows it; stopRinging undoes each piece started here.
     */
    private void startRinging()  {
        if (isOnAnyCall()) {
            AppLog.debug(TAG, "Currently on call, not starting ringtone or vibration...");
            return;
        }
        if(!shouldRing()) {
            AppLog.debug(TAG, "Should not ring because of device state when call received, aborting...");
            return;
        }
        mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Puts audio in ringtone mode; stopRinging sets it back to normal only when the Hacks
        // audio check is true.
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Only vibrate if normal or vibrate mode is active
        if((mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
                mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) &&
                mVibrator != null &&
                CallSettings.getInstance().shouldVibrate()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (SecurePrefs.getBooleanSafe(sharedPreferences, "vibration.enable", true)) {
                // The pattern is off 0 ms, on 1000 ms, off 1000 ms, and repeat index 1 loops the
                // on/off pair, so the device buzzes one second in every two until cancelled.
                mVibrator.vibrate(new long[]{0, 1000, 1000}, 1);
            }
        }
        try {
            // ringerPath holds the system default ringtone URI, which resolveRingtone receives as
            // its fallback value.
            String ringtonePath, ringerPath = Settings.System.DEFAULT_RINGTONE_URI.toString();
            mMainHandler = new Handler();
            mRingerPlayer = new MediaPlayer();
            // mAudioManager must already be set, because requestAudioFocus calls it directly.
            requestAudioFocus();
            mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePath = CallSettings.getInstance().resolveRingtone(ringerPath);
            try {
                if(ringtonePath.startsWith("content://")) {
                    mRingerPlayer.setDataSource(CallIncomingActivity.this, Uri.parse(ringtonePath));
                } else {
                    FileInputStream fileInputStream = new FileInputStream(ringtonePath);
                    mRingerPlayer.setDataSource(fileInputStream.getFD());
                    fileInputStream.close();
                }
            } catch (IOException e) {
                AppLog.error(e.getMessage(), "[Manager] Cannot set ringtone");
            }
            AudioAttributes mAudioAttrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();
            // Make volume of ringer the same as current ringer volume
            float ringVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_RING) /
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            mRingerPlayer.setAudioAttributes(mAudioAttrs);
            // Scales the player to the user's ring volume as a 0 to 1 fraction: for example, ring
            // volume 5 of max 7 gives 5/7 ≈ 0.71 on both channels. The float cast stops integer
            // division from giving 0.
            mRingerPlayer.setVolume(ringVolume, ringVolume);
            // prepare runs synchronously before looping and start; any exception in this block
            // lands in the outer catch, and the ringtone then does not play.
            mRingerPlayer.prepare();
            mRingerPlayer.setLooping(true);
            // Only play if ringer mode is normal
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) mRingerPlayer.start();
        } catch (Exception e) {
            AppLog.error(e.getMessage(), "[Manager] Cannot handle incoming call");
        }
    }

    /**
     * Looks up the telecom connection by call ID and remote username and asks it for the Bluetooth
     * route; with no mCall or no match, only a log line is written.
     */
    private void routeAudioToBluetooth() {
        Connection connection = null;
        if(mCall != null) connection = MyConnectionService.getConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
        if(connection != null) {
            AppLog.debug(TAG, "Routing audio to BT");
            connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        } else {
            AppLog.debug(TAG, "Cannot find connection, cannot route audio to BT");
        }
    }

    private void handleIncomingCall() {
        // findRingingCall also sets mCall. Queue headers are read only when a matching ringing
        // call exists; otherwise the plain incoming label is shown.
        if(findRingingCall()) {
            try {
                // A P-Served-Application value of CallQueue marks a queue call, and P-Served-Queue
                // then carries the queue address that showQueueName turns into a display name.
                String headerValue = mCall.getToHeader("P-Served-Application");
                if (headerValue != null && headerValue.equals("CallQueue")) {
                    isCallQueue = true;
                    showQueueName(mCall.getToHeader("P-Served-Queue"));
                } else {
                    isCallQueue = false;
                    showCallIncomingLabel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isCallQueue = false;
            }
        } else {
            isCallQueue = false;
            showCallIncomingLabel();
        }
        // Runs on every path, so the hangup label and icon follow the final isCallQueue value.
        updateHangupButtons();
    }

    private boolean shouldRouteAudioToBluetooth() {
        // With telecom connections present, the first connection decides; otherwise Bluetooth must
        // be available and its audio not yet active.
        return MyConnectionService.hasConnections() ?
                MyConnectionService.getFirstConnection().hasBluetoothDevices() :
                BluetoothManager.getInstance().isBluetoothAvailable() && !BluetoothManager.getInstance().isBluetoothAudioActive();
    }

    private boolean isCurrentCall(Call call) {
        if(call == null) return false;
        AppLog.debug(TAG, "isCurrentCall, this connection's number is " + mNumber + " and call's address is " +
            Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
        // Matching is by number only: mNumber from the intent must equal the username part of the
        // remote address, so a null mNumber never matches.
        return mNumber != null && mNumber.equals(Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
    }

    /**
     * Fills the screen from mCall after CallWaitThread has searched for it, reroutes audio,
     * applies any intent action, and then sets the incoming label. It is posted to the main thread
     * because it touches views.
     */
    private void updateUI() {
        AppLog.debug(TAG, "updateUI");
        if(mCall == null) {
            AppLog.debug(TAG, "Call is null when entering updateUi() function... Likely caused by this function being called after the user answered the call!");
            return;
        }
        // Same Bluetooth routing as in onCreate and onServiceReady, run again now that the call
        // exists.
        if(shouldRouteAudioToBluetooth()) {
            if(MyConnectionService.hasConnections()) routeAudioToBluetooth();
            else {
                AppLog.debug(TAG, "Cannot find active telephony connection, so routing audio to BT via BluetoothManager");
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }
        updateLockedLayout();
        Address address = mCall.getRemoteAddress();
        Contact contact = ContactUtility.findContact(Contact.extractUsername(address.asStringUriOnly()));
        mContactName.setVisibility(View.VISIBLE);
        // Known contact: the screen shows the name plus the avatar. Without an avatar URL, with
        // images disabled, when loading fails, or before the activity has started, it shows a
        // dimmed black circle with initials instead.
        if(contact != null) {
            mContactName.setText(PhoneFormatter.format(contact.getDisplayName(this)));
            if(contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") &&
            ImageLoader.isEnabled(this)) {
                mInitialsLabel.setVisibility(View.GONE);
                mBackgroundImage.setAlpha(1f);
                // Image loading starts only when the lifecycle is at least STARTED; otherwise the
                // initials fallback below is used at once.
                if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    ImageLoader.load(new ImageLoader.ImageRequestBuilder(this)
                                    .url(contact.getAvatarUrl())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // The 0.26 alpha on a black drawable gives the dim
                                            // backdrop that every initials fallback branch uses.
                                            mBackgroundImage.setAlpha(0.26f);
                                            mBackgroundImage.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                                            mInitialsLabel.setVisibility(View.VISIBLE);
                                            mInitialsLabel.setText(contact.getInitials(CallIncomingActivity.this));
                                            // Returning false lets Glide continue with its normal
                                            // failure handling for the target.
                                            return false;
                                        }
                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // Returning false lets Glide set the loaded drawable
                                            // on mBackgroundImage as usual.
                                            return false;
                                        }
                                    })
                                    .build(mBackgroundImage)
                    );
                } else {
                    mBackgroundImage.setAlpha(0.26f);
                    mBackgroundImage.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                    mInitialsLabel.setVisibility(View.VISIBLE);
                    mInitialsLabel.setText(contact.getInitials(CallIncomingActivity.this));
                }
            } else {
                mBackgroundImage.setAlpha(0.26f);
                mBackgroundImage.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                mInitialsLabel.setVisibility(View.VISIBLE);
                mInitialsLabel.setText(contact.getInitials(CallIncomingActivity.this));
            }
        } else {
            // Unknown caller: the name comes from DisplayNameHelper on the SIP address, and the
            // default avatar is shown without initials.
            String contactName = DisplayNameHelper.getDisplayName(address);
            mContactName.setText(PhoneFormatter.format(contactName));
            mInitialsLabel.setVisibility(View.GONE);
            mBackgroundImage.setImageResource(R.drawable.gravitar_default);
        }
        mContactNumber.setText(PhoneFormatter.format(Contact.extractUsername(address.asStringUriOnly())));
        AppLog.debug("CallIncomingActivity onResume", Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
        updateTextColors();
        // Actions take priority, otherwise handle incoming call
        if (mAction != null && !mAction.equals("")) {
            switch (mAction) {
                case "reject":
                    declineCall();
                    break;
                case "answer":
                    answerCall();
                    break;
            }
        }
        String displayName;
        if(contact != null && contact.getDisplayName(CallIncomingActivity.this) != null) displayName = contact.getDisplayName(CallIncomingActivity.this);
        else displayName = PhoneFormatter.format(Contact.extractUsername(address.asStringUriOnly()));
        // Still runs after an action above; it rereads the headers and sets the label and hangup
        // buttons.
        handleIncomingCall();
    }

    /**
     * Ringing stops before anything else. With a telecom connection, answering is handed to it;
     * without one, goToCallScreen accepts the call on the core directly. Setting mHandled keeps
     * onDestroy from posting a missed-call notification.
     */
    private void answerCall() {
        AppLog.debug(TAG, "answer");
        stopRinging();
        CallConnection connection = null;
        if (mCall != null) connection = MyConnectionService.getConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
        if (mCall != null) CallManager.getInstance().markAnswered(mCall);
        if(connection != null) {
            AppLog.debug(TAG, "Call answered");
            connection.onAnswer();
        } else {
            AppLog.debug(TAG, "incoming call connection is null");
            goToCallScreen();
        }
        UserSession.instance.codecAllowList.clear();
        mHandled = true;
        finish();
    }

    /**
     * Walks the core calls in order. It declines ignored calls, pauses connected ones, and accepts
     * the first ringing call that matches mNumber, leaving the loop there so later calls are not
     * visited. It then raises defaultFalse, which onDestroy reads to skip and reset the
     * missed-call check, and opens CallActivity in a new task. Exceptions are printed and
     * swallowed, so CallActivity may not open.
     */
    private void goToCallScreen() {
        try {
            if(CoreManager.getCore() != null) {
                for (Call tempCall : CoreManager.requireCore().getCalls()) {
                    if (tempCall != null) {
                        AppLog.debug(TAG, "Call Address: " + Contact.extractUsername(tempCall.getRemoteAddress().asStringUriOnly()) + ", Ignored Call: " + UserSession.instance.codecAllowList.toString());
                        if (isCallIgnored(tempCall)) tempCall.decline(Reason.Declined);
                        else if (Call.State.Connected == tempCall.getState()) {
                            tempCall.pause();
                        } else if (Call.State.IncomingReceived == tempCall.getState() || Call.State.IncomingEarlyMedia == tempCall.getState()) {
                            if (!isCallIgnored(tempCall) && isCurrentCall(tempCall)) {
                                AppLog.debug(TAG, "Call with address " + Contact.extractUsername(tempCall.getRemoteAddress().asStringUriOnly()) + " answered");
                                tempCall.accept();
                                break;
                            }
                        }
                    }
                }
            }
            UserSession.instance.defaultFalse = true;
            Intent onGoingCallIntent = new Intent(this, CallActivity.class);
            onGoingCallIntent.putExtra("GoToCall", true);
            onGoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(onGoingCallIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Picks the first call on the core that is still ringing
    private boolean findIncomingCall() {
        // Unlike findRingingCall, this takes any ringing call, with no number or ignore check.
        if (CoreManager.getCore() == null) return false;
        for (Call call : CoreManager.getCore().getCalls()) {
            if (call != null && (call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia)) {
                AppLog.debug(TAG, "Found call with address " + call.getRemoteAddress().asStringUriOnly());
                mCall = call;
                return true;
            }
        }
        return false;
    }

    /**
     * A call counts as ignored when its call ID is in UserSession's codecAllowList; the back key
     * adds to that list, and answerCall and cleanUpResources clear it.
     */
    private boolean isCallIgnored(Call call) {
        if (call == null) return false;
        ArrayList<String> ignoredCallIds = UserSession.instance.codecAllowList;
        if(ignoredCallIds != null) return ignoredCallIds.contains(call.getCallLog().getCallId());
        return false;
    }

    /**
     * Both parts must hold: the log status is Missed or Aborted, and the call has reached End,
     * Error or Released.
     */
    private boolean isMissedCall(Call call) {
        if(call != null) {
            return (call.getCallLog().getStatus() == Call.Status.Missed || call.getCallLog().getStatus() == Call.Status.Aborted) &&
                    (call.getState() == Call.State.End || call.getState() == Call.State.Error || call.getState() == Call.State.Released);
        }
        return false;
    }

    /**
     * Same cancelling as the release poll: the notification for each pending and out-of-date call
     * ID is cancelled by its hashed ID, and then both shared maps are emptied.
     */
    private void cancelAllCalls() {
        // dismiss any pending call notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CallIncomingActivity.this);
        Set<String> keySet = CallConnection.pendingCallIdsByNumber.keySet();
        for(String number : keySet) {
            String callId = CallConnection.pendingCallIdsByNumber.get(number);
            AppLog.debug(TAG, "Rejecting incoming call notification for call id " + callId);
            notificationManager.cancel(CallIdHasher.hash(callId));
        }
        Set<String> outOfDateCallIds = CallConnection.outOfDateCallIds.keySet();
        for (String outOfDateCallId : outOfDateCallIds) {
            AppLog.debug(TAG, "Rejecting incoming call notification for call id " + outOfDateCallId);
            notificationManager.cancel(CallIdHasher.hash(outOfDateCallId));
        }
        CallConnection.pendingCallIdsByNumber.clear();
        CallConnection.outOfDateCallIds.clear();
    }

    /**
     * Queue calls show the ignore label with a close icon, and other calls show reject with the
     * reject-call icon. The swipe and button layouts both get these values because either one may
     * be visible.
     */
    private void updateHangupButtons() {
        Drawable hangupDrawable = getHangupDrawable();
        String hangupLabel = getString(isCallQueue ? R.string.ignore : R.string.firebase_reject);
        mSwipeHangupLabel.setText(hangupLabel);
        mHangupLabelFab.setText(hangupLabel);
        if (mSwipeButton != null) mSwipeButton.setHangupDrawableForCallQueueStatus(hangupDrawable);
        if (mDeclineButton != null) mDeclineButton.setBackgroundDrawable(hangupDrawable);
    }

    private void updateTextColors() {
        // Switches to black text only when the primary colour is light; otherwise the layout
        // colours stay.
        if (isLightColor(getColor(R.color.primary))) {
            if (mContactName != null) mContactName.setTextColor(ContextCompat.getColor(this, R.color.black));
            if (mContactNumber != null) mContactNumber.setTextColor(ContextCompat.getColor(this, R.color.black));
            if (mIncomingCallLabel != null) mIncomingCallLabel.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * Checks RECORD_AUDIO every time, and CAMERA only when video is enabled or capable, then asks
     * for the missing ones in one request with code 0. The results are only logged in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        int hasPermission =
                getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        AppLog.info("[Permission] Record audio permission is " + (hasPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        int hasCameraPermission =
                getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        AppLog.info("[Permission] Camera permission is "
                        + ((hasCameraPermission == PackageManager.PERMISSION_GRANTED)
                        ? "granted"
                        : "denied"));
        if(hasPermission != PackageManager.PERMISSION_GRANTED) {
            AppLog.info("[Permission] Asking for record audio");
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }
        if ((CallSettings.getInstance().isVideoEnabled() || CallSettings.getInstance().isVideoCapable())
                && hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            AppLog.info("[Permission] Asking for camera");
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        if(permissionsToRequest.size() > 0) ActivityCompat.requestPermissions(
                CallIncomingActivity.this,
                permissionsToRequest.toArray(new String[0]),
                0);
    }

    /**
     * Empty organisation contacts start a phone-contact load on the shared background executor,
     * and empty directory contacts are loaded synchronously through ConfigLoader.
     */
    private void loadContactsAndQueues() {
        ArrayList<Contact> orgContacts = OrganizationContact.contacts;
        if(orgContacts == null || orgContacts.isEmpty()) {
            LinphoneActivity.backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ContactUtility.loadPhoneContacts(CallIncomingActivity.this);
                }
            });
        }
        ArrayList<Contact> directoryContacts = Account.contacts;
        if(directoryContacts == null || directoryContacts.isEmpty()) {
            ConfigLoader.loadDefaults(this);
        }
    }

    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Empty input gives empty text, and with no queues loaded the raw address comes back.
     * Otherwise the domain is cut at '@' and the rest is matched against queue names: for example,
     * "q1@host" becomes "q1", and a queue named q1 with a description returns that description. No
     * match returns "q1".
     */
    private String getQueueName(String remoteQueueAddress) {
        if (remoteQueueAddress == null || remoteQueueAddress.equals("")) return "";
        if (mQueues == null || mQueues.isEmpty()) return remoteQueueAddress;
        if (remoteQueueAddress.contains("@"))
            remoteQueueAddress = remoteQueueAddress.substring(0, remoteQueueAddress.indexOf("@"));
        for (CallQueue queue : mQueues){
            if (queue != null){
                AppLog.debug(TAG, "Each queue: " + queue);
                if (queue.getDescription() != null && queue.getName().equals(remoteQueueAddress))
                    return queue.getDescription();
            }
        }
        return remoteQueueAddress;
    }

    private Drawable getHangupDrawable() {
        return isCallQueue ? ContextCompat.getDrawable(this, R.drawable.ic_close) :
                ContextCompat.getDrawable(this, R.drawable.ic_reject_call_white);
    }

    /**
     * The text starts with two spaces. The ImageSpan over index 0 to 1 replaces the first space
     * with a headset icon, and the second space becomes the gap before the via text. The icon is
     * black on a light primary colour and white otherwise.
     */
    private Spanned buildQueueSpan(String queueName) {
        int headsetIcon = isLightColor(getColor(R.color.primary)) ? R.drawable.ic_headset_mic_black
                : R.drawable.ic_headset_mic_white;
        ImageSpan imageSpan = new ImageSpan(this, headsetIcon);
        SpannableString spannable = new SpannableString("  " + getString(R.string.incoming_call_via) + " " + queueName);
        spannable.setSpan(imageSpan, 0, 1, 0);
        return spannable;
    }

    /**
     * Prefers the name already on screen, then a contact lookup on mCall's number, then the
     * unknown string.
     */
    private String getCallerDisplayName() {
        if(!mContactName.getText().toString().equals("")) {
            return PhoneFormatter.format(mContactName.getText().toString());
        } else if(mCall != null) {
            Contact contact = ContactUtility
                    .findContact(Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
            if(contact != null) return PhoneFormatter.format(contact.getDisplayName(this));
        }
        return getString(R.string.unknown);
    }

    /**
     * A locked device gets the swipe control with the buttons hidden, and an unlocked device gets
     * the buttons.
     */
    private void updateLockedLayout() {
        if(isDeviceLocked) {
            mMenu.setVisibility(View.GONE);
            mSwipeMenu.setVisibility(View.VISIBLE);
        } else {
            mMenu.setVisibility(View.VISIBLE);
            mSwipeMenu.setVisibility(View.GONE);
        }
    }

    /**
     * First fill, done in onCreate before any core call is known, using only the intent extras. A
     * caller name extra wins; otherwise a contact found by mNumber supplies the name plus an
     * avatar or initials; otherwise the unknown label and a person icon appear. The number line
     * always shows the formatted mNumber.
     */
    private void showConnecting() {
        updateTextColors();
        mIncomingCallLabel.setText(getString(R.string.connecting));
        if (mCallerName == null || mCallerName.equals("")) {
            Contact contact = ContactUtility.findContact(mNumber);
            if(contact != null) {
                mContactName.setVisibility(View.VISIBLE);
                mContactName.setText(PhoneFormatter.format(contact.getDisplayName(CallIncomingActivity.this)));
                if(contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isEnabled(this)) {
                    mInitialsLabel.setVisibility(View.GONE);
                    ImageLoader.load(new ImageLoader.ImageRequestBuilder(this)
                                    .url(contact.getAvatarUrl())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            mBackgroundImage.setAlpha(0.26f);
                                            mBackgroundImage.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                                            mInitialsLabel.setVisibility(View.VISIBLE);
                                            mInitialsLabel.setText(contact.getInitials(CallIncomingActivity.this));
                                            return false;
                                        }
                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .build(mBackgroundImage)
                    );
                } else {
                    mBackgroundImage.setAlpha(0.26f);
                    mInitialsLabel.setVisibility(View.VISIBLE);
                    mInitialsLabel.setText(contact.getInitials(CallIncomingActivity.this));
                }
            } else {
                mInitialsLabel.setVisibility(View.GONE);
                mContactName.setText(R.string.unknown);
                mBackgroundImage.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.drawable.ic_baseline_person_24));
            }
        } else mContactName.setText(PhoneFormatter.format(mCallerName));
        mContactNumber.setText(PhoneFormatter.format(mNumber));
    }

    public static CallIncomingActivity getInstance() { return sInstance; }

    public static boolean isActive() { return sInstance != null; }

    /**
     * True when a default proxy config exists and has registration enabled; the registration
     * outcome itself is not checked here.
     */
    private boolean isProxyRegistered() {
        Core core = CoreManager.getCore();
        return core != null && core.getDefaultProxyConfig() != null
                && core.getDefaultProxyConfig().registerEnabled();
    }

    /**
     * Scans by index up to getCallsNb, skips ignored call IDs, and takes the first call in
     * IncomingReceived or IncomingEarlyMedia whose number matches mNumber. mCall is set as a side
     * effect, and a miss leaves it unchanged. Both the main thread and CallWaitThread call this.
     */
    private boolean findRingingCall() {
        // Find the good incoming call to pick, based on conversation address (peer address)
        if (CoreManager.getCore() != null) {
            AppLog.debug(TAG, "Number active calls: " + CoreManager.requireCore().getCallsNb());
            for (int i = 0; i < CoreManager.requireCore().getCallsNb(); i++) {
                Call call = CoreManager.requireCore().getCalls()[i];
                if (!isCallIgnored(call) &&
                        (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call.getState())) {
                    if (isCurrentCall(call)) {
                        AppLog.debug(TAG, "Found call with address " + call.getRemoteAddress().asStringUriOnly());
                        mCall = call;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A missing core returns false, so the listener does not finish the screen; zero calls return
     * true; otherwise the result is true only when no call is in an incoming state.
     */
    private boolean noIncomingCalls() {
        if(CoreManager.getCore() == null) return false;
        if(CoreManager.requireCore().getCallsNb() == 0) return true;
        for(Call call : CoreManager.requireCore().getCalls()) {
            if(call.getState() == Call.State.IncomingEarlyMedia || call.getState() == Call.State.IncomingReceived) return false;
        }
        return true;
    }



    /**
     * Runs on the main thread once LinphoneService is up, either directly from onCreate or posted
     * by ServiceWaitThread. It enables registration, sets presence online when CoreManager asks
     * for it, and reroutes Bluetooth. CallWaitThread and the 2-second release poll are started
     * only here.
     */
    private void onServiceReady() {
        AppLog.debug(TAG, "onServiceReady");
        enableProxyRegister();
        if(CoreManager.shouldGoOnline()) {
            AppLog.debug(TAG, "Changing status to online");
            CoreManager.getStatusHolder().setOnline();
        }
        Core core = CoreManager.getCore();
        if (BluetoothManager.getInstance().isBluetoothAvailable() && !BluetoothManager.getInstance()
                .isBluetoothAudioActive() && shouldRouteAudioToBluetooth()) {
            if (MyConnectionService.hasConnections()) {
                routeAudioToBluetooth();
            } else {
                AppLog.debug(TAG, "Cannot find active telephony connection, so routing audio to BT via BluetoothManager");
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }
        if(mIncomingCallLabel == null) mIncomingCallLabel = (TextView) findViewById(R.id.incoming_call);
        mIncomingCallLabel.setText(getString(R.string.firebase_incoming_call));
        mCallWaitThread =  new CallWaitThread();
        mCallWaitThread.start();
        startReleasedCallPolling();
    }

    /**
     * The edit and done calls wrap the change as Linphone proxy configs require, and
     * refreshRegister sends a new registration at once. Both onCreate and onServiceReady call
     * this, and it does nothing while the core or default proxy config is missing.
     */
    private void enableProxyRegister() {
        Core core = CoreManager.getCore();
        if (core != null) {
            ProxyConfig proxyConfig = core.getDefaultProxyConfig();
            AppLog.debug(TAG, "post proxyConfig");
            if (proxyConfig != null) {
                AppLog.debug(TAG, "proxyConfig != null");
                proxyConfig.edit();
                AppLog.debug(TAG, "edit");
                proxyConfig.enableRegister(true);
                AppLog.debug(TAG, "enableRegister NOW true");
                proxyConfig.done();
                proxyConfig.refreshRegister();
                AppLog.debug(TAG, "done");
            }
        }
    }

    /**
     * Asks for exclusive transient focus tagged as the ring stream. The listener only logs
     * changes, so losing focus does not stop the ringtone. The request object is kept so
     * stopRinging can abandon it.
     */
    private void requestAudioFocus() {
        AudioAttributes mAudioAttrs = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build();
        mAudioFocusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(mAudioAttrs)
                .setOnAudioFocusChangeListener(
                        new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:
                                        AppLog.debug("Request Audio Focus Listener", "New audio focus, unknown duration");
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        // Lost focus for an unbounded amount of time
                                        AppLog.debug("Request Audio Focus Listener", "Lost audio focus, unknown duration");
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        // Lost focus for a short time
                                        AppLog.debug("Request Audio Focus Listener", "Transient loss of audio focus");
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                        // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                                        AppLog.debug("Request Audio Focus Listener", "Transient loss of audio focus, can still lower volume");
                                        break;
                                }
                            }
                        })
                .build();
        int res = mAudioManager.requestAudioFocus(mAudioFocusRequest);
        AppLog.debug("[Manager] Audio focus requested: " + ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted"
                : "Denied"));
    }

    /**
     * Null-safe on the label; also refreshes the hangup buttons.
     */
    private void showCallIncomingLabel() {
        if(mIncomingCallLabel != null) {
            mIncomingCallLabel.setText(getString(R.string.call_incoming));
        }
        updateHangupButtons();
    }

    /**
     * Posts the missed-call notification and refreshes the missed-call count in call history;
     * onDestroy is its only caller.
     */
    private void showMissedCallNotification(String title, String msg, String phoneAddress, String callId) {
        AppLog.debug(TAG, "Missed call notification, title: " + title + ", message: " + msg + ", from uid: " + phoneAddress + ", call id: "+ callId);
        IncomingCallNotifier.showMissedCallNotification(this, title, msg, phoneAddress, callId);
        CallHistoryFragment.updateMissedCount(this);
    }

    @SuppressLint("SetTextI18n")
    private void showQueueName(String queueAddress) {
        if(queueAddress != null && !queueAddress.equals("")) {
            AppLog.debug(TAG, "queue address: " + queueAddress);
            String queueName = getQueueName(queueAddress);
            AppLog.debug(TAG, "found queue name: " + queueName);
            if (mIncomingCallLabel != null) mIncomingCallLabel.setText(buildQueueSpan(queueName));
        } else showCallIncomingLabel();
    }

    /**
     * Rings when the app was in the foreground when the call arrived or the device is unlocked.
     * Only a locked device with the app in the background gives false.
     */
    private boolean shouldRing() {
        AppLog.debug(TAG, "In foreground when call received is " + IncomingCallNotifier.inForeground + ", is device locked is " + isDeviceLocked);
        return IncomingCallNotifier.inForeground || !isDeviceLocked;
    }

    /**
     * Can run more than once: each resource is null-checked and the player is nulled after
     * release, so a second run only logs. It also clears incomingCallNotified on the messaging
     * service.
     */
    public void stopRinging() {
        AppLog.debug(TAG, "stopRinging()");
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.reset();
            mRingerPlayer.release();
            mRingerPlayer = null;
        } else AppLog.debug(TAG, "stopRinging mRingerPlayer == null");
        if (mVibrator != null) {
            mVibrator.cancel();
        } else AppLog.debug(TAG, "stopRinging mVibrator == null");
        // MODE_NORMAL is restored only when the Hacks audio check is true; otherwise the ringtone
        // mode set by startRinging stays.
        if (Hacks.needGalaxySAudioHack() && mAudioManager != null) mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (mAudioManager != null && mAudioFocusRequest != null) {
            // Makes both the legacy abandon call and the request-based one.
            mAudioManager.abandonAudioFocus(null);
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else AppLog.debug(TAG, "stopRinging mAudioManager == null or request == null");
        AppLog.debug(TAG, "stopRinging() end");
        MyFirebaseMessagingService.incomingCallNotified = false;
    }

    /**
     * Ends this screen. With no mCall (empty call ID and number), it only cancels notifications
     * and finishes. Otherwise, when the flag is true, it destroys the call's telecom connection
     * and removes it from the registry, ignoring removal errors. It then clears the ignored-ID
     * list, cancels all pending notifications and finishes.
     */
    public void cleanUpResources(boolean hasAnswered) {
        AppLog.debug(TAG, "cleanUpResources");
        String callId = "", number = "";
        if(mCall != null) {
            CallLog callLog = mCall.getCallLog();
            if(callLog != null) callId = callLog.getCallId();
            Address address = mCall.getRemoteAddress();
            if(address != null) number = Contact.extractUsername(address.asStringUriOnly());
        }
        if("".equals(callId) && "".equals(number)) {
            AppLog.debug("Telephony", "callId and number are empty, returning early from cleanUpResources()");
            AppLog.debug(TAG, "calling cancelAllCalls()");
            cancelAllCalls();
            AppLog.debug(TAG, "calling finish()");
            finish();
            return;
        }
        if (hasAnswered) {
            AppLog.debug("Telephony", "MyConnectionService.getConnection calling");
            AppLog.debug("Telephony", "callId = " + callId);
            AppLog.debug("Telephony", "number = " + number);
            CallConnection connection = MyConnectionService.getConnection(callId, number);
            if (connection != null) {
                AppLog.debug("Telephony", "Call rejected");
                connection.selfDestroy();
            } else AppLog.debug("Telephony", "connection is null so can't connection.selfDestroy ore remove from List");
            try {
                MyConnectionService.connections.removeConnection(callId, number);
            } catch (Exception e) {/*no-op*/}
        }
        UserSession.instance.codecAllowList.clear();
        // clear any additional pending calls
        cancelAllCalls();
        AppLog.debug(TAG, "finish()");
        finish();
    }

    /**
     * A match on either the call ID or the number is enough, and a null argument just skips that
     * test. Returns false until mCall is set.
     */
    public boolean isCallMatching(String number, String callId) {
        if(mCall == null) return false;
        String callNumber = Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly());
        String callerId = mCall.getCallLog().getCallId();
        return (callId != null && callId.equals(callerId)) || (number != null && number.equals(callNumber));
    }

    /**
     * The first run sets the guard, and later runs return at once until onResume clears it, so
     * buttons, swipe, the timeout thread and intent actions cannot decline twice. The core call is
     * declined before its telecom connection is torn down, and cleanUpResources(true) then
     * finishes the screen.
     */
    public void declineCall() {
        if (mAlreadyAcceptedOrDeniedCall) return;
            mAlreadyAcceptedOrDeniedCall = true;
            AppLog.debug(TAG, "decline(), finishing...");
        CallConnection connection = null;
        if(mCall != null) {
            mCall.decline(Reason.Declined);
            connection = MyConnectionService.getConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
            if(connection != null) {
                AppLog.debug("Telephony", "Call rejected");
                connection.selfDestroy();
                MyConnectionService.connections.removeConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
            }
        }
        mHandled = true;
        // Call clean up tasks.
        cleanUpResources(true);
    }

    /**
     * Counter-based: only the step from 0 to 1 calls disableKeyguard. It needs mKeyguardLock,
     * which onCreate creates first.
     */
    public void acquireKeyguardDisable() {
        mKeyguardDisableCount++;
        if (mKeyguardDisableCount == 1) {
            mKeyguardLock.disableKeyguard();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info(TAG, "CallIncomingActivity onCreate, Telephony connections: " + MyConnectionService.connections.getCount());
        super.onCreate(savedInstanceState);
        mMainHandler = new Handler();
        mUiHandler = new Handler();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock(TAG);
        // Read before acquireKeyguardDisable, so it reflects the lock state when the call arrived.
        isDeviceLocked = keyguardManager.isKeyguardLocked();
        AppLog.debug(TAG, "Is device locked: " + isDeviceLocked);
        acquireKeyguardDisable();
        // Lets the screen appear over the lock screen and turn the display on.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        // Later code reads UserSession.instance fields directly, so the session is loaded here
        // when none is set.
        if(UserSession.instance == null) UserSession.instance = ConfigLoader.load(this);
        loadContactsAndQueues();
        setContentView(R.layout.call_incoming);
        mContactName = (TextView) findViewById(R.id.contact_name);
        mContactNumber = (TextView) findViewById(R.id.contact_number);
        mIncomingCallLabel = (TextView) findViewById(R.id.incoming_call);
        mInitialsLabel = (TextView) findViewById(R.id.incoming_call_initials);
        mSwipeHangupLabel = (TextView) findViewById(R.id.swipe_button_hangup_label);
        mHangupLabelFab = (TextView) findViewById(R.id.hangup_label_fab);
        FloatingActionButton answerButton = (FloatingActionButton) findViewById(R.id.answer_button);
        mDeclineButton = (FloatingActionButton) findViewById(R.id.decline_button);
        mBackgroundImage = (CircleImageView) findViewById(R.id.background_circle);
        mSwipeMenu = (RelativeLayout) findViewById(R.id.swipe_menu);
        mMenu = (LinearLayout) findViewById(R.id.menu);
        mSwipeButton = (CallSwipeButton) findViewById(R.id.swipe_btn);
        // The swipe result goes to the same answer and decline paths as the buttons, with mHandled
        // set first.
        mSwipeButton.setOnStateChangeListener(new SwipeStateListener() {
            @Override
            public void onStateChanged(boolean answered) {
                mHandled = true;
                if(answered) answerCall();
                else declineCall();
            }
        });
        mSwipeButton.setEnabledDrawable(
                ContextCompat.getDrawable(CallIncomingActivity.this, R.drawable.ic_answer_call));
        mSwipeButton.setDisabledDrawable(
                ContextCompat.getDrawable(CallIncomingActivity.this, R.drawable.ic_call_reject));
        // Extras must be read before showConnecting and findRingingCall, because both depend on
        // mNumber.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            mAction = extras.getString("action");
            mNumber = extras.getString("number");
            mCallerName = extras.getString("callername");
            mCallId = extras.getString("callId");
            AppLog.debug(TAG, "Action: " + mAction + ", Number: " + mNumber + ", Caller name: " + mCallerName
            + ", Call ID: " + mCallId);
        }
        // Bluetooth routing errors are logged and ignored, so the screen still comes up.
        if(shouldRouteAudioToBluetooth()) {
            if(MyConnectionService.hasConnections()) {
                try {
                    routeAudioToBluetooth();
                } catch(Exception e) {
                    AppLog.error(e.getMessage());
                }
            } else {
                try {
                    AppLog.debug(TAG, "Cannot find active telephony connection, so routing audio to BT via BluetoothManager");
                    BluetoothManager.getInstance().routeAudioToBluetooth();
                } catch(Exception e) {
                    AppLog.error(e.getMessage());
                }
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showConnecting();
        // Core callback: finishes when mCall ends or is released, and also when the core has no
        // calls or no call still ringing. The no-ringing case passes false, so no telecom
        // connection is torn down there.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                if(call != null) {
                    AppLog.debug("onCallStateChanged CallIncomingActivity", "Call address: " + Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()) +
                            ", State: " + state +
                            ", Message: " + message);
                }
                // Decline or cancel if call is ended or released, or if no call present on Core
                if(call == mCall && (Call.State.End == state || Call.State.Released == state)) {
                    // The connection is destroyed here before cleanUpResources looks it up again.
                    CallConnection connection = MyConnectionService.getConnection(call.getCallLog().getCallId(), Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    if(connection != null) {
                        AppLog.debug("Telephony", "Call rejected");
                        connection.selfDestroy();
                        MyConnectionService.connections.removeConnection(call.getCallLog().getCallId(), Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                    }
                    AppLog.debug(TAG, "Call ended or was released, finishing...");
                    cleanUpResources(true);
                }
                // Checked on every state change, including changes to unrelated calls.
                if(CoreManager.getCore() != null && CoreManager.requireCore().getCallsNb() == 0) {
                    AppLog.debug(TAG, "No active calls on the core, finishing...");
                    cleanUpResources(true);
                } else if(noIncomingCalls()) {
                    AppLog.debug(TAG, "No incoming calls, finishing...");
                    cleanUpResources(false);
                }
            }
        };
        // If the service is up, onServiceReady runs now; otherwise the service is started and
        // ServiceWaitThread posts onServiceReady once it reports ready.
        if(LinphoneService.isReady()) {
            AppLog.debug(TAG, "LinphoneService already created on incoming call start, continuing");
            onServiceReady();
        } else {
            AppLog.debug(TAG, "Must start LinphoneService on incoming call start");
            try {
                startService(new Intent(Intent.ACTION_MAIN).setClass(
                                CallIncomingActivity.this, LinphoneService.class)
                );
                mServiceThread = new ServiceWaitThread();
                mServiceThread.start();
            } catch (Exception e) {
                AppLog.info(TAG, "starting Linphone service error: " + e.toString());
            }
        }
        // Binds mCall early when the call is already on the core; otherwise CallWaitThread keeps
        // trying.
        findRingingCall();
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });
        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineCall();
            }
        });
        // From here on, getInstance and isActive report this screen.
        sInstance = this;
        AppLog.debug(TAG, "Starting to ring");
        startRinging();
        // Registers only if the core exists now; onResume registers the listener again in any
        // case.
        if(CoreManager.getCore() != null) CoreManager.requireCore().addListener(mCoreListener);
        // Runs again in onServiceReady; here it acts only if the core already exists.
        enableProxyRegister();
    }

    @Override
    protected void onDestroy() {
        AppLog.info("Incoming Call Activity", "onDestroy ");
        // Skipped when a decline already went through since the last resume, because onResume
        // resets the flag.
        if (!mAlreadyAcceptedOrDeniedCall) {
            AppLog.info("Incoming Call Activity", "onDestroy !mAlreadyAcceptedOrDeniedCall");
            boolean noMoreIncomingCall = true;
            Core core = CoreManager.getCore();
            if (core != null) {
                AppLog.info("Incoming Call Activity", "Existing call count = " + CoreManager.requireCore().getCalls().length);
                // Any non-ignored call still in an incoming state means another call is ringing,
                // so no missed-call notification is shown for this one.
                for (int i = 0; i < CoreManager.requireCore().getCallsNb(); i++) {
                    Call call = CoreManager.requireCore().getCalls()[i];
                    if (!isCallIgnored(call)) {
                        if (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call
                                .getState()) {
                            AppLog.info("Incoming Call Activity", "Existing call state = " + call.getState());
                            noMoreIncomingCall = false;
                        }
                    }
                }
            }
            AppLog.debug(TAG, "onDestroy call status: " + ((mCall != null) ? mCall.getCallLog().getStatus() : "null") + ", reason: " + ((mCall != null) ? mCall.getReason() : "null"));
            // If no other call is still ringing, show missed call notification
            if (noMoreIncomingCall && (UserSession.instance.codecAllowList == null || UserSession.instance.codecAllowList.isEmpty())
            && !UserSession.instance.defaultFalse && mContactName != null && mContactNumber != null &&
            isMissedCall(mCall) && !mHandled) {
                // Every condition must hold: no other ringing call, an empty ignored list, no
                // call-screen handoff flag, bound views, a missed mCall, and no user response.
                // isMissedCall(null) is false, so mCall is non-null inside.
                showMissedCallNotification(getString(R.string.missed_call),
                        getString(R.string.missed_call_from) + " " + getCallerDisplayName(),
                        Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()), mCall.getCallLog().getCallId());
            } else if(UserSession.instance.defaultFalse)  {
                // defaultFalse, raised by goToCallScreen, suppresses the notification once and is
                // cleared here.
                UserSession.instance.defaultFalse = false;
            }
        } else AppLog.info("Incoming Call Activity", "onDestroy NOT !mAlreadyAcceptedOrDeniedCall");
        AppLog.info("Incoming Call Activity", " on Destroy stopRinging");
        stopRinging();
        // A single reenable balances the single disableKeyguard that acquireKeyguardDisable makes.
        if (mKeyguardDisableCount > 0) mKeyguardLock.reenableKeyguard();
        sInstance = null;
        // Stops the release poll, which would otherwise keep rescheduling itself.
        if (mReleasedCallHandler != null) {
            AppLog.info("Incoming Call Activity", "releasedCallHandler removing");
            mReleasedCallHandler.removeCallbacks(mReleasedCallRunnable);
            mReleasedCallHandler.removeCallbacksAndMessages(null);
        }
        if (mCallWaitThread != null) {
            AppLog.info("Incoming Call Activity", "mCallWaitThread removing");
            // An interrupt makes a sleeping wait thread return without posting its UI work.
            mCallWaitThread.interrupt();
            mCallWaitThread = null;
        }
        if (mServiceThread != null) {
            AppLog.info("Incoming Call Activity", "mServiceThread removing");
            mServiceThread.interrupt();
            mServiceThread = null;
        }
        // The screen unregisters from LinphoneService when the call arrived in the background,
        // consuming that flag, or when the app is not in the foreground; in the foreground it
        // stays registered.
        if(MyFirebaseMessagingService.callArrivedInBackground){
            AppLog.info("Incoming Call Activity", "MyFirebaseMessagingService.isNotificationCall unregisterFromLinphone");
            LinphoneService.unregisterFromLinphone(CallIncomingActivity.class.getName());
            MyFirebaseMessagingService.callArrivedInBackground = false;
        } else if(!LinphoneService.applicationInForeground) {
            AppLog.info("Incoming Call Activity", "!LinphoneService.applicationInForeground");
            LinphoneService.unregisterFromLinphone(CallIncomingActivity.class.getName());
        } else AppLog.info("Incoming Call Activity", "!MyFirebaseMessagingService.isNotificationCall");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.debug(TAG + " button press", "Keycode: " + keyCode);
        // Back does not decline the SIP call. It adds the call ID to the ignored list, so
        // findRingingCall and goToCallScreen skip the call and onDestroy posts no missed
        // notification. It then tears down the telecom connection and stops ringing, and super
        // handles the key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            CallConnection connection = null;
            if(mCall != null) UserSession.instance.codecAllowList.add(mCall.getCallLog().getCallId());
            AppLog.debug("Call ID", UserSession.instance.codecAllowList.toString());
            if(mCall != null) connection = MyConnectionService.getConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
            if(connection != null) {
                AppLog.debug("Telephony", "Call rejected");
                connection.selfDestroy();
                MyConnectionService.connections.removeConnection(mCall.getCallLog().getCallId(), Contact.extractUsername(mCall.getRemoteAddress().asStringUriOnly()));
            }
            AppLog.info("Incoming Call Activity", " onKeyDown stopRinging");
            stopRinging();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.debug(TAG + " onKeyUp button press", "Keycode: " + keyCode);
        // Volume down silences ringtone and vibration by stopping them, while the call keeps
        // ringing on the core.
        if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            AppLog.debug(TAG, "Volume down pressed -- muting ringtone stream");
            try {
                AppLog.info("Incoming Call Activity", " onKeyUp stopRinging");
                stopRinging();
            } catch (SecurityException e) {
                e.printStackTrace();
                AppLog.error(TAG, "onKeyUp error, user has Do Not Disturb enabled, cannot set stream volume");
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The listener is removed while paused, so core callbacks cannot trigger cleanup then;
        // onResume adds it back.
        Core core = CoreManager.getCore();
        if(core != null) core.removeListener(mCoreListener);
        isShowing = false;
        AppLog.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs each result; nothing else here depends on the grants.
        for (int i = 0; i < permissions.length; i++) {
            AppLog.info("[Permission] " + permissions[i] + " is "
                    + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        sInstance = CallIncomingActivity.this;
        Core core = CoreManager.getCore();
        if (core != null) {
            // Removing before adding keeps a single registration, because onCreate may already
            // have added the listener.
            core.removeListener(mCoreListener);
            core.addListener(mCoreListener);
        }
        // A core with zero calls after mCall was found means the call is gone, so the screen
        // closes; if mCall was never found, the screen stays open for CallWaitThread.
        if (core != null && core.getCallsNb() == 0) {
            if(mCall != null) {
                AppLog.debug(TAG, "onResume() finishing, no calls");
                cleanUpResources(true);
            }
        }
        // Re-arms declineCall each time the screen resumes.
        mAlreadyAcceptedOrDeniedCall = false;
        isShowing = true;
        // The view model is set up on every resume. Each queue list it emits replaces mQueues and
        // reruns handleIncomingCall, so the label can show the queue's description instead of its
        // address.
        CallQueueViewModel viewModel = new ViewModelProvider(this).get(CallQueueViewModel.class);
        viewModel.setup(true, this);
        viewModel.getQueues().observe(this, new Observer<List<CallQueue>>() {
            @Override
            public void onChanged(List<CallQueue> callQueues) {
                if (callQueues != null){
                    AppLog.debug(TAG, "All call queues fetched, size is " + callQueues.size());
                    mQueues = new ArrayList<>(callQueues);
                    handleIncomingCall();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        sInstance = this;
        requestPermissions();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On Android 13 and later the runtime receiver is registered as not exported; older
        // versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNetworkReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNetworkReceiver, filter);
        }
        LinphoneActivity.incomingCallStarted = true;
        // If the intent's call ID is already marked cancelled, the stored IDs are updated and the
        // screen closes.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("callId") != null &&
        MyFirebaseMessagingService.isCallCancelled(getIntent().getExtras().getString("callId"), this)) {
            MyFirebaseMessagingService.updateStoredCallIds(getIntent().getExtras().getString("callId"), this, false);
            AppLog.debug(TAG, "call has been cancelled, finishing...");
            cleanUpResources(true);
        }
        AppLog.debug(TAG, "onStart");
   }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug(TAG, "onStop");
        try {
            // Errors such as unregistering a receiver that was never registered are printed and
            // ignored.
            if (mNetworkReceiver != null) unregisterReceiver(mNetworkReceiver);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLog.debug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
        // Forwards window focus to LinphoneService.
        LinphoneService.setWindowFocused(hasFocus);
    }

    /**
     * Computes weighted luminance with 0.299, 0.587 and 0.114. The variable named lightness is one
     * minus that value, so the result is true when luminance is above half. For example, white
     * gives 1 − 1 = 0 and returns true, black gives 1 and returns false, and grey 128 gives 1 −
     * 0.502 = 0.498 and returns true.
     */
    public boolean isLightColor(int color) {
        double CUTOFF = 0.5;
        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);
        double lightness = 1 - (0.299 * redValue + 0.587 * greenValue + 0.114 * blueValue) / 255;
        return lightness < CUTOFF;
    }

    /**
     * Polls for this screen's ringing call every 50 ms for up to 6000 ms, which is at most 120
     * tries. If none turns up, the call is declined. updateUI then runs on the main thread either
     * way, and it returns at once when no call was found. An interrupt ends the thread at once.
     */
    private class CallWaitThread extends Thread {
        @Override
        public void run() {
            int timeOut = 6000;
            // Wait for the call for a max of 6 sec
            while (!findRingingCall() && !isFinishing() && timeOut > 0) {
                try {
                    // Each step sleeps 50 ms and subtracts 50, so the loop stops when the call is
                    // found, the activity is finishing, or the budget reaches 0.
                    Thread.sleep(50);
                    timeOut -= 50;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "CallWaitThread has been interrupted");
                    return;
                }
            }
            // The extra findRingingCall catches a call that arrived during the last step. When the
            // loop ended because the activity is finishing, timeOut is still above 0, so nothing
            // is declined.
            if(timeOut < 1 && !findRingingCall()) {
                AppLog.error(TAG, "Forced decline of a call after 6s of not getting a valid inbound call. ");
                declineCall();
            }
            // mUiHandler was created on the main thread in onCreate, so updateUI runs there.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
            // Clears the field from this worker thread, so onDestroy finds nothing to interrupt.
            mCallWaitThread = null;
        }
    }

    /**
     * Spins in 30 ms steps until LinphoneService reports ready. onServiceReady is then posted to
     * the main thread because it touches views. An interrupt ends the wait without posting it.
     */
    private class ServiceWaitThread extends Thread {
        @Override
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "ServiceWaitThread has been interrupted");
                    return;
                }
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            mServiceThread = null;
        }
    }
}
