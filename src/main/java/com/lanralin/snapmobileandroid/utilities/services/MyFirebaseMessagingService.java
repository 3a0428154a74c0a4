/*
 * Turns push messages into call handling and notifications. onMessageReceived routes each data
 * payload by its alert or type value. A call push goes to the telecom service or to the app's own
 * incoming-call notification. A cancel push stops ringing, dismisses call notifications and stamps
 * the call id with the time, so a matching call push within a second is dropped. Chat and SMS
 * pushes become conversation notifications. Static fields carry state between pushes: the last
 * call's number, name and id, the handled message ids, and each session's messages, which are
 * replayed whenever that session's notification is rebuilt. Avatar cropping and notification
 * posting run on one background thread.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.yokonetworks.yokomobile.R;

import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.call.CallConnection;
import app.call.ChatMessage;
import app.callhistory.ChatDetailsFragment;
import app.manager.CallManager;
import app.call.JsonUtils;

import app.auth.AuthTokenManager;
import app.auth.CallIdHasher;
import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.auth.IncomingCallNotifier;
import app.auth.PhoneFormatter;
import app.auth.StatusHolder;
import app.auth.SecurePrefs;

import app.util.AppLog;

import app.api.ApiManager;

import app.json.JsonArray;
import app.json.JsonParseException;
import app.json.JsonResponse;

import app.core.CoreManager;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;

import app.ui.ThemeUtils;

/**
 * Static members hold the state shared across pushes and are called from the helper target,
 * listener and task classes with a Context passed in; instance methods use the service itself as
 * the Context.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These three fields are written together from each call push in handleIncomingCall.
     * handleCancelCall replaces the number and clears the name when a cancel push carries a
     * different number. showIncomingCallNotification reads these fields, not its own arguments,
     * for its intents and notification id.
     */
    private static String currentCallNumber;
    private static String currentCallerName;
    private static String currentCallId;

    /**
     * Holds message ids already taken by handleChatMessage or handleSmsMessage; a repeated id is
     * skipped unless ignoreMap is set. A null id is stored as a key too, so a later push without
     * an id is also treated as a duplicate. Nothing in this class removes entries.
     */
    public static final Map<String, Boolean> processedMessageIds = new HashMap<>();

    /**
     * Maps each session id to every message notified for it. Each new notification for a session
     * rebuilds its MessagingStyle from this whole list, so earlier messages stay visible in the
     * conversation. A null session id is a valid key here.
     */
    public static HashMap<String, ArrayList<NotificationCompat.MessagingStyle.Message>> activeNotifications = new HashMap<>();
    /**
     * Set to true by showIncomingCallNotification; nothing in this class sets it back to false.
     */
    public static boolean incomingCallNotified = false;
    public static boolean callArrivedInBackground = false;
    /**
     * One worker thread runs avatar decoding, cropping and notification posting in submit order.
     * As a result, updates to activeNotifications from these tasks do not interleave with each
     * other.
     */
    static final ExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts as true and is refreshed only when this instance handles a call push. A cancel push
     * handled by an instance that saw no call push therefore finds true, and cleanUpAfterCancel
     * will not stop LinphoneService.
     */
    private boolean appInForeground = true;

    /**
     * Appends the message to its session's list and creates the list on first use. The same object
     * is stored, so extras or data set on the message afterwards are still seen when the style is
     * built.
     */
    private static void addNotification(NotificationCompat.MessagingStyle.Message newMessageNotification, String session_id) {
        if (newMessageNotification == null) {
            return;
        }

        ArrayList<NotificationCompat.MessagingStyle.Message> currentSessionNotifications = activeNotifications.get(session_id);
        if(currentSessionNotifications == null){
            currentSessionNotifications = new ArrayList<>();
        }
        currentSessionNotifications.add(newMessageNotification);
        activeNotifications.put(session_id, currentSessionNotifications);
    }

    /**
     * Keeps a JSON list of "callId,millis" strings under the call_id preference. When adding, any
     * entry for the same id is replaced by one stamped with the current time. When removing, the
     * entry containing the id is dropped; for example, removing "abc" from ["abc,5000"] leaves an
     * empty list. The whole list is written back on every call.
     */
    public static void updateStoredCallIds(String mCallId, Context context, boolean addingCall) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.user_preferences_file_key),
                Context.MODE_PRIVATE
        );
        // A missing preference reads as an empty string, and a null parse result becomes an empty
        // list, so both branches below always have a list to work on.
        ArrayList<String> mutatingStoredCallIds = JsonUtils.parseStringList(
                SecurePrefs.getStringSafe(prefs, "call_id", ""));
        if (mutatingStoredCallIds == null) {
            mutatingStoredCallIds = new ArrayList<>();
        }

        if(!addingCall) {
            // Matching is by substring and the last matching entry wins. The full "id,millis"
            // string replaces mCallId so that remove() finds the exact element; if nothing
            // matches, the list is left unchanged.
            for(String storedID : mutatingStoredCallIds){
                if(storedID.contains(mCallId)) {
                    mCallId = storedID;
                }
            }
            mutatingStoredCallIds.remove(mCallId);
            AppLog.debug("MyFirebaseMsgService", "Removing call id: " + mCallId + " from set " + mutatingStoredCallIds.toString());
        }else{
            // An older stamp for the same ID is replaced, so the newest cancel time is the one read.
            for (Iterator<String> it = mutatingStoredCallIds.iterator(); it.hasNext();) if (it.next().startsWith(mCallId + ",")) it.remove();
            AppLog.debug("MyFirebaseMsgService", "Adding call id: " + (mCallId + "," + System.currentTimeMillis()) + " to set " + mutatingStoredCallIds.toString());
            mutatingStoredCallIds.add(mCallId + "," + System.currentTimeMillis());
        }
        // apply() writes asynchronously, so a read right after this call goes through the
        // preferences object's in-memory copy.
        prefs.edit().putString("call_id", JsonUtils.listToJson(mutatingStoredCallIds)).apply();
    }

    /**
     * Compares each stored message's id extra with the given message id. True means this session
     * already shows that message.
     */
    private static boolean isAlreadyNotified(String session_id, String id){
        ArrayList<NotificationCompat.MessagingStyle.Message> currentSessionNotifications = activeNotifications.get(session_id);
        if (currentSessionNotifications != null && !currentSessionNotifications.isEmpty()) {
            for (NotificationCompat.MessagingStyle.Message notification : currentSessionNotifications) {
                AppLog.debug("MyFirebaseMsgService", "alreadyInNotification returning true");
                // Only messages posted through showChatNotification carry an "id" extra; messages
                // from showMediaNotification have none and never match here.
                if (id != null && id.equals(notification.getExtras().getString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the token from encrypted preferences only when the in-memory one is null or empty; an
     * absent stored value leaves it as an empty string.
     */
    private static void loadAccessToken(Context context) {
        if (ApiManager.accessToken == null || ApiManager.accessToken.equals("")) {
            SharedPreferences preferences = SecurePrefs.createEncryptedPrefs(context);
            if (preferences != null) {
                ApiManager.accessToken = SecurePrefs.getStringSafe(
                        preferences, "accesstoken", "");
            }
        }
    }

    /**
     * Cancels the call notification for every pending and out-of-date call id, using the same
     * CallIdHasher value that showIncomingCallNotification passes to notify(). Both maps are then
     * emptied.
     */
    private void rejectAllIncomingCalls() {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        // pendingCallIdsByNumber maps a caller number to its call id, so the notification id comes
        // from the value, not from the key.
        for(String key : CallConnection.pendingCallIdsByNumber.keySet()) {
            AppLog.debug("MyFirebaseMsgService", "Rejecting incoming call notification for call id " + CallConnection.pendingCallIdsByNumber.get(key));
            mNotificationManager.cancel(CallIdHasher.hash(CallConnection.pendingCallIdsByNumber.get(key)));
        }

        // In outOfDateCallIds the keys are the old call ids themselves, so the key is hashed
        // directly.
        for(String ignoredID : CallConnection.outOfDateCallIds.keySet()) {
            AppLog.debug("MyFirebaseMsgService", "Rejecting incoming call notification for call id " + ignoredID);
            mNotificationManager.cancel(CallIdHasher.hash(ignoredID));
        }

        CallConnection.pendingCallIdsByNumber.clear();
        CallConnection.outOfDateCallIds.clear();
    }

    /**
     * Loads contacts only when the list is null or empty, so that the findContact lookups that
     * follow have data to search.
     */
    private static void ensureContactsLoaded(Context context) {
        if (Account.contacts == null || Account.contacts.isEmpty()) {
            ConfigLoader.loadContacts(context);
        }
    }

    /**
     * If a connection exists for this call, it releases its own resources. Otherwise, and only
     * when the last call push found the app in the background, LinphoneService is stopped. In the
     * foreground with no connection, nothing happens.
     */
    private void cleanUpAfterCancel(final String callId, final String number){
        if (MyConnectionService.getConnection(callId, number) != null) {
            AppLog.debug("MyFirebaseMsgService", "cleanUpResources -- executing directly on connection object after push cancellation since app is in foreground");
            MyConnectionService.getConnection(callId, number).cleanUpResources();
        } else {
            // The foreground value comes from the last handleIncomingCall on this instance, not
            // from a fresh check.
            if (!appInForeground) {
                AppLog.debug("MyFirebaseMsgService", "cleanUpResources -- executing after push cancellation since app is not in foreground");

                Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class);
                stopService(intent);
            }
        }
    }

    /**
     * Builds a self-managed phone account tied to MyConnectionService and registers it with the
     * telecom service. The account is returned even if registration threw, so the caller may get
     * an account that was never registered.
     */
    private static PhoneAccount createPhoneAccount(Context context) {
        ComponentName componentName =
                new ComponentName(
                        context.getApplicationContext(),
                        MyConnectionService.class);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, context.getPackageName());

        Uri mAddress;
        // The account address is the running core's primary contact; with no core, a fixed
        // fallback SIP address is used.
        if (CoreManager.getCoreOrNull() != null) {
            mAddress = Uri.parse(CoreManager.getCore().createPrimaryContactParsed().asStringUriOnly());
        } else {
            mAddress = Uri.parse("sip:softphone.android@sip.example");
        }

        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE", true);
        PhoneAccount phoneAccount =
                PhoneAccount.builder(phoneAccountHandle, "Softphone")
                        .setSupportedUriSchemes(Collections.singletonList("sip"))
                        .setIcon(Icon.createWithResource(context, R.drawable.app_icon))
                        .setHighlightColor(ContextCompat.getColor(context, R.color.primary))
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .setExtras(extras)
                        .setAddress(mAddress)
                        .build();
        TelecomManager telecomManager =
                (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // A registration failure is only logged, which keeps an incoming call push from failing
        // here.
        try {
            telecomManager.registerPhoneAccount(phoneAccount);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("MyFirebaseMsgService", "Cannot create phone account");
        }
        AppLog.debug("MyFirebaseMsgService", "Phone account created: " + phoneAccount);

        return phoneAccount;
    }

    @Override
    public void onCreate() {
        AppLog.debug("Firebase Messaging", "onCreate");
        // Chat and SMS notifications (and their reply updates) post on channel "1".
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannel("1", getString(R.string.title_chat_and_sms), NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onDestroy() {
        AppLog.debug("MyFirebaseMsgService", "onDestroy");
        super.onDestroy();
    }

    @Override
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.debug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        AppLog.debug("MyFirebaseMsgService", remoteMessage.toString());

        AppLog.debug("MyFirebaseMsgService", "Original priority: " + remoteMessage.getOriginalPriority() + ", Priority: " + remoteMessage.getPriority());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Either branch starts LinphoneService when it is not instantiated yet, locked device or
        // not, so the start request is made before any payload is handled.
        if (!LinphoneService.instantiated && !IncomingCallNotifier.isDeviceLocked(this)) {
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class);
            startService(intent);
        } else if (!LinphoneService.instantiated) {
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class);
            startService(intent);
        }

        // A missing logged_in preference counts as logged in; only an explicit false drops the
        // whole push.
        boolean isLoggedIn = SecurePrefs.getBooleanSafe(prefs, "logged_in", true);
        AppLog.debug("MyFirebaseMsgService", "logged_in: " + isLoggedIn);

        if (!isLoggedIn) {
            return;
        }

        // The Crashlytics user id is set only when a user name exists, so logged-out data does not
        // label crash reports with "@" separators alone.
        String uId = UserSession.getUserName() + "@" + UserSession.getDomain() + "@" + UserSession.getServerName();
        AppLog.info("MyFirebaseService", "Crashlytics onMessageReceived uId=" + uId);
        if (!UserSession.getUserName().equals("")) {
            FirebaseCrashlytics.getInstance().setUserId(uId);
        }

        // The session is reloaded on every push, so the handlers below work from the current saved
        // configuration rather than from a stale instance.
        UserSession.instance = ConfigLoader.loadUserSession(this);
        // Verifies if message contains data payload
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data1 = remoteMessage.getData();
            String mes1 = String.format("%s - %s - %s", "onMessageReceived", data1.get("alert"), String.valueOf(data1));
            FirebaseCrashlytics.getInstance().log(mes1);
            AppLog.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // The checks run in order and the first match wins: alert "call", type "chat" or
            // "chat-media", type "sms" or "mms", alert "cancel", then alert "token_refresh". Any
            // other payload is only logged.
            if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("call")) {
                MyFirebaseMessagingService.this.handleIncomingCall(remoteMessage);

            } else if (remoteMessage.getData().containsKey("type") && (remoteMessage.getData().get("type").equals("chat") || remoteMessage.getData().get("type").equals("chat-media"))) {
                MyFirebaseMessagingService.handleChatMessage(remoteMessage.getData(), this, false);

            } else if (remoteMessage.getData().containsKey("type") && (remoteMessage.getData().get("type").equals("sms") || remoteMessage.getData().get("type").equals("mms"))) {
                MyFirebaseMessagingService.handleSmsMessage(remoteMessage.getData(), this, false);

            } else if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("cancel")) {
                handleCancelCall(remoteMessage);

            } else if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("token_refresh")) {
                refreshAuthTokens();

            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.debug("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Stops ringing, dismisses the cancelled call's notifications and connections, stamps the
     * cancel time, resets call state and, when the push marks the call as missed, posts a
     * missed-call notification.
     */
    private void handleCancelCall(RemoteMessage remoteMessage) {

        String cancelId = remoteMessage.getData().get("callId");
        String number = remoteMessage.getData().get("number");
        // A cancel push without a number keeps the number from the last call push. A new number
        // clears the cached name so that the missed-call text looks up the right contact.
        if (number != null && !number.equals(currentCallNumber)) { currentCallNumber = number; currentCallerName = null; }

        // Only the exact value "1" counts as missed; any other value, or no key, means no
        // missed-call notification.
        boolean isMissedCall = remoteMessage.getData().containsKey("missed_call")
                && remoteMessage.getData().get("missed_call").equals("1");

        AppLog.debug("MyFirebaseMsgService", "Cancellation push received with call ID: " + cancelId);

        // Ringing stops before finish() so that no sound is left playing if the activity's
        // teardown is delayed.
        if (CallIncomingActivity.isActive()) {
            AppLog.debug("MyFirebaseMsgService", "CallIncomingActivity instantiated, finishing");
            CallIncomingActivity.getInstance().stopRinging();

            AppLog.debug("MyFirebaseMsgService", "handleCancelCallNotification CallIncomingActivity.instance().stopRinging()");
            CallIncomingActivity.getInstance().finish();
        } else {
            AppLog.debug("MyFirebaseMsgService", "handleCancelCallNotification !CallIncomingActivity.isInstantiated()");
        }

        // If the cancel push gave us a call ID, dismiss that specific call
        if (cancelId != null) {
            AppLog.debug("MyFirebaseMsgService", "Specific call ID received, cancelling this call only");

            AppLog.debug("MyFirebaseMsgService", "Rejecting incoming call notification for call id " + cancelId);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The hash matches the notify() id used in showIncomingCallNotification, so this
            // removes that call's notification.
            notificationManager.cancel(CallIdHasher.hash(cancelId));
            // remove any notifications of older call IDs that belong to this call
            Iterator<String> ignoredIds = CallConnection.outOfDateCallIds.keySet().iterator();
            while (ignoredIds.hasNext()) {
                String ignoredID = ignoredIds.next();
                // outOfDateCallIds maps an old call id to the id that replaced it; the entries
                // that point at the cancelled call are the ones dismissed.
                String oldCallId = CallConnection.outOfDateCallIds.get(ignoredID);
                if (oldCallId.equals(cancelId)) {
                    notificationManager.cancel(CallIdHasher.hash(ignoredID));
                    // Removing through the iterator keeps the loop valid while the map shrinks.
                    ignoredIds.remove();
                    MyConnectionService.connections.destroyConnection(ignoredID, "");
                }
            }

            // then remove the notification for our own current call
            CallConnection.pendingCallIdsByNumber.values().remove(cancelId);
            // values().remove drops only the first number mapped to this id. The connection is
            // then destroyed by id with an empty number.
            MyConnectionService.connections.destroyConnection(cancelId, "");

            // The cancel time is stamped even though the call itself may not have arrived yet. For
            // example, a cancel at 5000 ms stores "id,5000"; a call push for that id at 5400 ms is
            // dropped, but one at 6200 ms is not.
            updateStoredCallIds(cancelId, this, true);
        } else {
            AppLog.debug("MyFirebaseMsgService", "Invalid call id provided, cancelling all calls");
            // With no id to target, every pending and out-of-date call notification is cleared.
            rejectAllIncomingCalls();
        }

        // The call manager reset and the codec list clearing run on every cancel, whether or not
        // an id was given.
        CallManager.getInstance().reset();

        UserSession.instance.codecAllowList.clear();

        cleanUpAfterCancel(cancelId, number);

        if(isMissedCall){
            AppLog.debug("MyFirebaseMsgService", "CANCEL push says that call was missed, showing missed call notification");
            String title = getString(R.string.missed_call);
            // Fall back to the contact's name, or "unknown"
            if(currentCallerName == null || currentCallerName.equals("")) {
                ensureContactsLoaded(this);

                // currentCallNumber is this push's number, or the last call push's when it has none.
                Contact contact = ContactUtility.findContact(currentCallNumber);
                if (contact != null) {
                    // The formatted name is cached in currentCallerName, so a later missed call on
                    // the same number skips the lookup until a call or cancel push changes the
                    // number.
                    currentCallerName = PhoneFormatter.format(contact.getDisplayName(this));
                } else {
                    currentCallerName = getString(R.string.unknown);
                }
            }

            String message = getString(R.string.missed_call_from) + " " +currentCallerName;
            AppLog.debug("MyFirebaseMsgService", "Missed call notification, title: " + title + ", message: " + message + ", from uid: " + currentCallNumber + ", call id: " + cancelId);

            // The cancel id, which can be null here, is passed along with the number to identify
            // the missed call.
            IncomingCallNotifier.showMissedCallNotification(this, title, message, currentCallNumber, cancelId);
        } else {
            AppLog.debug("MyFirebaseMsgService", "CANCEL push says that call was NOT missed, not displaying a notification");

        }
    }

    /**
     * Hands the call to the telecom service only when the app is in the background, may record
     * audio, and the call id was not cancelled within the last second. If that path throws, it
     * falls back to the app's own incoming-call notification. Otherwise it only logs, and for a
     * recently cancelled id it clears the stored stamp.
     */
    private void handleIncomingCall(RemoteMessage remoteMessage) {
        AppLog.debug("Call notification payload", remoteMessage.getData().toString());
        AppLog.warn("MyFirebaseMsgService", "handleIncomingCall start of method");

        // The permission is checked through the package manager for this package, because an
        // incoming call without microphone access is not handed to telecom.
        boolean canRecordAudio = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED;

        AppLog.debug("MyFirebaseMsgService", "canRecordAudio " + canRecordAudio);

        // The foreground state is captured per call push and kept in the field for a later cancel
        // push on this instance.
        appInForeground = isAppInForeground();
        AppLog.debug("MyFirebaseMsgService", "inForegroundWhenCallReceived " + appInForeground);

        Map<String, String> data = remoteMessage.getData();

        AppLog.debug("MyFirebaseMsgService", "handleIncomingCall data = " + data.toString());

        String callId = data.get("callId");
        // The shared call fields are overwritten even when this call is then dropped, so a later
        // cancel or notification uses this push's values.
        currentCallNumber = data.get("phonenumber"); currentCallerName = data.get("callername"); currentCallId = callId;
        AppLog.debug("MyFirebaseMsgService", "callId = " + callId);

        if (data.containsKey("timestamp_push")) {
            try {
                long long_time_push = Long.parseLong(data.get("timestamp_push"));

                Date send_time = new Date();
                send_time.setTime(long_time_push);

                long rec_timestamp = System.currentTimeMillis();
                Date rec_time = new Date();
                rec_time.setTime(rec_timestamp);

                String message1 = "Firebase push for call id " + callId + " sent from ns-api at " + send_time + " (" + long_time_push + " ms) and received by SMA at " + rec_time + " (" + rec_timestamp + " ms)";
                AppLog.debug("MyFirebaseMsgService", "Firebase performance readable string: " + message1);

                // This is for logging only, and integer division truncates: sent at 1000 ms and
                // received at 3500 ms logs 2 seconds. A bad timestamp is caught and logged.
                long firebase_time_seconds = (rec_timestamp - long_time_push) / 1000;
                AppLog.debug("MyFirebaseMsgService", "Firebase performance seconds: " + firebase_time_seconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A push without a call id is never treated as cancelled.
        boolean hasBeenCancelled = callId != null && isCallCancelled(callId, this);
        AppLog.debug("hasBeenCancelled ", hasBeenCancelled ? "yes" : "no");

        // When the app is in the foreground, this method posts nothing.
        if(!appInForeground && canRecordAudio && !hasBeenCancelled) {
            AppLog.debug("MyFirebaseMsgService", "proceeding through !inForegroundWhenCallReceived && canRecordAudio && !hasBeenCancelled");
            dumpPowerManagerState();

            String number = data.get("phonenumber");
            String callerName = data.get("callername");
            String actualCallId = callId;

            // With no call id, the caller's number serves as the id for both the connection and
            // the notification.
            if(actualCallId == null){
                AppLog.debug("MyFirebaseMsgService", "callId is null here, is this ok? setting to phoneNumber value");
                actualCallId = number;
            }

            AppLog.debug("MyFirebaseMsgService", "Actual telephony values, number: " + number + ", caller name: " + callerName + ", call id: " + actualCallId);

            // Any exception from the telecom path, including one from addNewIncomingCall, leads to
            // the app's own incoming-call notification.
            try {
                AppLog.debug("MyFirebaseMsgService", "pre createTelephonyConnection");
                createTelephonyConnection(number, callerName, actualCallId);
                AppLog.debug("MyFirebaseMsgService", "post createTelephonyConnection");
            } catch (Exception e) {
                AppLog.error("MyFirebaseMsgService", "Cannot bind to telephony, displaying notification anyway");
                AppLog.error("MyFirebaseMsgService", e.toString());
                IncomingCallNotifier.onIncomingCall(this, number, callerName, actualCallId);
            }
        }else{
            if(!canRecordAudio) {
                AppLog.debug("MyFirebaseMsgService", "handleIncomingCall - canRecordAudio is false");
            } else if(hasBeenCancelled) {
                AppLog.debug("MyFirebaseMsgService", "This callId came in before the actual call -- aborting");
                // Clearing the stamp means a later push with this id is not dropped as cancelled.
                updateStoredCallIds(callId, this, false);
            }
            else {
                AppLog.debug("MyFirebaseMsgService", "handleIncomingCall - LinphoneService.inForeground is true");
            }
        }
    }

    /**
     * Passes a chat push through several gates: the UI config flag, the user's chat preference,
     * the duplicate id check, the account's chat setting and the session mute state. It then
     * resolves the sender's name and text and either starts an avatar load or queues a
     * default-avatar task; both routes end in showChatNotification. isSessionMuted waits for a
     * network reply, so the calling thread blocks for that request.
     */
    public static void handleChatMessage(Map<String, String> data, Context context, boolean ignoreMap) {
        if (!UserSession.getUiConfigBoolean("MOBILE_ANDROID_CHAT_ENABLED", true, context)) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        boolean chat_enabled = SecurePrefs.getBooleanSafe(pref, context.getString(R.string.user_preferences_chat_enabled), true);

        String session_id = data.get("session_id");
        String timestamp = data.get("timestamp");
        // The suffix starts as " @ " and gets the session name or, failing that, the remote names.
        // Left bare, it tells the tasks to use the display name alone; for example, "Team" gives
        // the title "Ann @ Team".
        String session_name = " @ ";
        if (data.containsKey("session_name"))
            session_name += data.get("session_name");
        else if(data.containsKey("remote_names"))
            session_name += data.get("remote_names");

        if (!chat_enabled) {
            AppLog.debug("Firebase", "chat disabled, skipping notification");
            return;
        }

        String message_id = data.get("id");
        AppLog.debug("MyFirebaseMessagingService", "Message ID: "+message_id);
        // Passing ignoreMap processes the message again even if its id was seen; the id is
        // recorded again below.
        if (processedMessageIds.containsKey(message_id) && !ignoreMap) {
            AppLog.debug("Firebase", "MessageMap contains this ID. skipping.");
            return;
        }
        AppLog.debug("Firebase", "MessageMap does not contain this ID. continuing.");

        if (!UserSession.isChatEnabled(context)) {
            AppLog.debug("Firebase", "User chat disabled, skipping notification");
            return;
        }

        // The id is recorded only after the enabled checks pass, so a message skipped while chat
        // is disabled is not marked as handled. It is recorded before the mute check, so a muted
        // message is marked.
        processedMessageIds.put(message_id, true);

        // A message for the thread that is open is shown in it as well.
        final ChatDetailsFragment openChat = ChatDetailsFragment.instance;
        // If the open thread shows this session, the message is also delivered to it on the main
        // thread, because the fragment's UI must be touched there. The notification path still
        // continues.
        if (openChat != null && ChatDetailsFragment.isResumed && session_id != null && session_id.equals(ChatDetailsFragment.sessionId)) {
            new Handler(Looper.getMainLooper()).post(() -> openChat.handleIncomingMessage(new ChatMessage(timestamp, data.get("type"),
                    data.get("text"), data.get("from_uid"), data.get("from_num"), session_id, "", message_id)));
        }

        // Requires from_uid in the payload; only the part before the first "@" is used to look up
        // the contact.
        String from_uid = data.get("from_uid").contains("@") ?
                data.get("from_uid").substring(0, data.get("from_uid").indexOf("@"))
                : data.get("from_uid");

        // A null or empty session id counts as muted, so no notification is posted for it.
        if (isSessionMuted(session_id, context)) {
            return;
        }

        ensureContactsLoaded(context);

        Contact contact = ContactUtility.findContact(from_uid);
        String displayName = contact == null ? formatDisplayName(from_uid) : contact.getDisplayName(context);
        // For chat-media, media_type must be present: "New image" when it contains "image",
        // otherwise "New video". Plain chat uses the text field.
        String text = data.get("type").equals("chat-media") ? data.get("media_type").contains("image")? "New image" : "New video" : data.get("text");
        // The avatar is fetched only when the contact has a non-empty URL and the loader allows
        // images. The listener handles a failed load with the default avatar, the target handles a
        // successful one, and both post on the background executor.
        if (contact != null && contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.canLoadImages(context)) {
            ImageLoader.submit(new ImageLoader.ImageRequestBuilder(context)
                    .asBitmap().url(contact.getAvatarUrl())
                    .listener(new ChatImageListener(session_name, displayName, text, session_id, message_id, context, timestamp, data))
                    .intoBitmapTarget(new ChatBitmapTarget(session_name, displayName, text, session_id, message_id, timestamp, data, context)));
        } else {
            final String sessionSuffix = session_name;
            // This is the same work as ChatImageTask, used when no avatar load is attempted at
            // all.
            backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String name = sessionSuffix.equals(" @ ") ? displayName : displayName + sessionSuffix;
                    Bitmap bmp = getDefaultAvatar(context);
                    bmp = makeCircular(bmp);
                    showChatNotification(name, text, session_id, message_id, bmp, timestamp, data, context);
                }
            });
        }
    }

    /**
     * Mirrors handleChatMessage for SMS and MMS pushes, but the sender comes from from_num, there
     * is no user chat preference or account chat check, and no message is forwarded to an open
     * thread. It ends in showChatNotification through the Sms helper classes.
     */
    public static void handleSmsMessage(Map<String, String> data, Context context, boolean ignoreMap) {
        if (!UserSession.getUiConfigBoolean("MOBILE_ANDROID_CHAT_ENABLED",
                true, context)) {
            return;
        }

        String session_id = data.get("session_id");
        String message_id = data.get("id");
        String timestamp = data.get("timestamp");
        String session_name = " @ ";
        if (data.containsKey("session_name"))
            session_name += data.get("session_name");
        else if(data.containsKey("remote_names"))
            session_name += data.get("remote_names");

        // The same null-id rule applies here: a push without an id matches an earlier id-less push
        // and is skipped.
        boolean isDuplicateID = processedMessageIds.containsKey(message_id);
        if (isDuplicateID && !ignoreMap) {
            AppLog.debug("Firebase", "MessageMap contains this ID. skipping.");
            return;
        }
        AppLog.debug("Firebase", "MessageMap does not contain this ID. continuing.");
        // Unlike the chat path, the id is recorded before any enabled check, so every
        // non-duplicate SMS is marked as handled.
        processedMessageIds.put(message_id, true);

        // Requires from_num in the payload; the part before "@" is the key for the contact lookup.
        String fromNum = data.get("from_num").contains("@") ?
                data.get("from_num").substring(0, data.get("from_num").indexOf("@"))
                : data.get("from_num");

        if (isSessionMuted(session_id, context)) {
            return;
        }

        ensureContactsLoaded(context);

        Contact contact = ContactUtility.findContact(fromNum);
        String displayName = contact == null ? formatDisplayName(fromNum) : contact.getDisplayName(context);
        // For mms, media_type must be present and picks "New image" or "New video"; sms uses the
        // text field.
        String text = data.get("type").equals("mms") ? data.get("media_type").contains("image")? "New image" : "New video" : data.get("text");

        if (contact != null && contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.canLoadImages(context)) {
            ImageLoader.submit(new ImageLoader.ImageRequestBuilder(context)
                    .asBitmap()
                    .url(contact.getAvatarUrl())
                    .listener(new SmsImageListener(session_name, displayName, text,session_id, message_id, context, timestamp, data))
                    .intoBitmapTarget(new SmsBitmapTarget(session_name, displayName, text, session_id, message_id, timestamp, data, context)));
        } else {
            final String sessionSuffix = session_name;
            backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String name = sessionSuffix.equals(" @ ") ? displayName : displayName + sessionSuffix;
                    Bitmap bmp = getDefaultAvatar(context);
                    bmp = makeCircular(bmp);
                    showChatNotification(name, text, session_id, message_id, bmp, timestamp, data, context);
                }
            });
        }
    }

    /**
     * Passes false for the push-token refresh flag, so only the access tokens are asked for again.
     */
    private void refreshAuthTokens() {
        AppLog.debug("MyFirebaseMsgService", "Refreshing auth tokens in VolleyUtility");
        boolean firebasePushTokenRefresh = false;
        AuthTokenManager.refreshAccessTokens(this, firebasePushTokenRefresh);
    }

    // A call counts as cancelled when its ID was stored (with a timestamp) less than a second ago
    public static boolean isCallCancelled(String callId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // A null default with a null parse result means nothing is stored, and the method returns
        // false below.
        ArrayList<String> cancelledCallIds = JsonUtils.parseStringList(
                SecurePrefs.getStringSafe(prefs, "call_id", null));

        String cancelledCallWithTimestamp = null;
        if (cancelledCallIds != null) {
            for (String key : cancelledCallIds) {
                // Matching is by substring and the first match wins, so a stored "abc1,5000" also
                // matches the id "abc".
                if(key.contains(callId)) {
                    cancelledCallWithTimestamp = key;
                    break;
                }
            }
        }
        if (cancelledCallWithTimestamp == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The stamp is the text after the first comma; for example, "abc,5000" gives 5000.
        long storedTime = Long.parseLong(cancelledCallWithTimestamp.substring(cancelledCallWithTimestamp.indexOf(",") + 1));

        // A stamp in the future, for example after a clock change, never counts. With a stamp of
        // 5000, a check at 5999 ms gives true and one at 6000 ms gives false.
        boolean doesMeetCriteria = storedTime <= currentTime && (currentTime - storedTime) < 1000;
        AppLog.debug("MyFirebaseMsgService", "Call ID: " + callId + " has been cancelled: " + doesMeetCriteria + " in set " + cancelledCallIds.toString());

        return doesMeetCriteria;
    }

    /**
     * Called when Firebase issues a new push token; the token is stored and sent to the API.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        AppLog.debug("MyFirebaseMsgService", "Firebase Debug onNewToken called!");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The token is saved before sending, and the upload runs later on another executor, so the
        // saved value exists even if the upload fails.
        prefs.edit().putString("firebase_id", refreshedToken).apply();

        AppLog.debug("MyFirebaseMsgService", "Refreshed token received");
        sendPushTokenToServer(this, refreshedToken);
    }

    /**
     * Both flags must be true; a service that is not instantiated counts as background, whatever
     * inForeground says.
     */
    private boolean isAppInForeground() {
        boolean isInForeground = LinphoneService.inForeground && LinphoneService.instantiated;
        AppLog.debug("MyFirebaseMsgService", "isInForeground: " + isInForeground);
        return isInForeground;
    }

    /**
     * Reports true for a null or empty session id, and otherwise asks the API for the user's
     * sessions and returns true only when the matching session has muted set to "yes". A failed
     * request, an unparsable reply, or no matching session gives false, so the notification is
     * still shown.
     */
    private static boolean isSessionMuted(String session_id, Context context) {
        if (session_id == null || session_id.equals("")) {
            return true;
        }

        // The request below needs the access token, which may not be in memory yet when a push
        // wakes the process.
        loadAccessToken(context);
        String message_session_params = buildSessionQueryParams();

        JsonArray sessionsJson;
        try {
            StatusHolder mCallback = new StatusHolder(-1);
            // UserSession.instance must be set; onMessageReceived loads it before any handler
            // runs.
            String response = ApiManager.postRequest(UserSession.instance.getApiRoot(), message_session_params, mCallback, 12000, 40000, true, AuthTokenManager.getUserAgent(context));

            sessionsJson = new JsonArray(response);
        } catch (Exception e) {
            return false;
        }

        try {
            for (int i = 0; i < sessionsJson.length(); i++) {
                JsonResponse session = sessionsJson.getObject(i);
                // The first session with an equal id decides the result; the rest of the array is
                // not read.
                if (session.getString("session_id").equals(session_id)) {
                    String muted = session.optString("muted");
                    AppLog.debug("Message Session Muted", muted);
                    return muted.equals("yes");
                }
            }
        } catch (JsonParseException e) {
        }

        return false;
    }

    /**
     * Only logs power state to help diagnose delayed call pushes. The SDK checks guard the calls
     * that do not exist on older releases.
     */
    private void dumpPowerManagerState(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        AppLog.debug("MyFirebaseMsgService", "POWERMANAGER DATA DUMP");
        AppLog.debug("MyFirebaseMsgService", "Is ignoring battery optimizations (true means app can avert Doze mode) : " + pm.isIgnoringBatteryOptimizations(getPackageName()));
        AppLog.debug("MyFirebaseMsgService", "Is in power save mode: "+pm.isPowerSaveMode());
        AppLog.debug("MyFirebaseMsgService", "Is device idle: " + pm.isDeviceIdleMode() + ", is device light idle: "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? pm.isDeviceLightIdleMode() : "false, not Android 33+"));
        AppLog.debug("MyFirebaseMsgService", "Is exempt from low power standby: "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? pm.isExemptFromLowPowerStandby() : "false, not Android 34+"));
        AppLog.debug("MyFirebaseMsgService","Is low power standby enabled: "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? pm.isLowPowerStandbyEnabled(): "false, not Android 33+"));
        AppLog.debug("MyFirebaseMsgService","Is interactive: "+pm.isInteractive());
        AppLog.debug("MyFirebaseMsgService", "END POWERMANAGER DATA DUMP");
    }

    /**
     * The domain and user are appended as they are, with no encoding.
     */
    private static String buildSessionQueryParams() {
        return "object=messagesession" +
                "&action=read" +
                "&format=json" +
                "&domain=" + UserSession.getDomain() +
                "&user=" + UserSession.getUserName();
    }

    /**
     * Builds the parameters and calls the push API on LinphoneActivity's executor, so the caller
     * is not blocked. An empty parameter string means nothing is sent.
     */
    public static void sendPushTokenToServer(final Context context, final String token) {
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLog.debug("MyFirebaseMsgService", "Push token just received from Firebase, sending it to API...");

                String paramString = buildPushTokenParams(token, context);

                // An empty string is the signal that the token or the SIP identity was missing.
                if (!paramString.equals("")) {
                    AppLog.debug("MyFirebaseMsgService", "Sending push token registration to API");
                    ApiManager.callApi("push", "create", paramString, AuthTokenManager.getUserAgent(context));
                }
            }
        });
    }

    /**
     * Returns an empty string for a null or empty token, or when the postfix or AOR host is empty.
     * It loads the session first if none is in memory.
     */
    private static String buildPushTokenParams(String token, Context context) {
        if (token == null || token.equals("")) {
            return "";
        }

        if (UserSession.instance == null) {
            UserSession.instance = ConfigLoader.loadUserSession(context);
        }

        if ("".equals(UserSession.instance.getPostfix()) || "".equals(UserSession.instance.getAorHost())) {
            return "";
        }

        // For example, postfix "1001" and host "h" give "sip:1001@h".
        String sipURI = "sip:" + UserSession.instance.getPostfix() + "@" + UserSession.instance.getAorHost();
        return "device=" + sipURI +
                "&user=" + UserSession.getUserName() +
                "&domain=" + UserSession.getDomain() +
                "&device_token=" + token +
                "&network=firebase";
    }

    /**
     * Picks a display name, then either re-marks an existing connection as ringing, does nothing
     * if the core already has a telephony connection, or posts the app's notification and reports
     * a new incoming call to the telecom service.
     */
    private void createTelephonyConnection(final String number, String callerName,
                                          final String callId) throws Exception {

        AppLog.debug("MyFirebaseMsgService", "createTelephonyConnection -- number: " + number + ", caller name: " + callerName + ", call id: " + callId);

        String displayName = callerName;
        // The name falls back from the push's caller name to the contact's name and finally to the
        // number; for example, no caller name and no contact for "202" shows "202".
        if (callerName == null || callerName.equals("")) {
            AppLog.debug("MyFirebaseMsgService", "Pre  ContactUtility.findContact " + number);
            Contact contact = ContactUtility.findContact(number);
            AppLog.debug("MyFirebaseMsgService", "Post  ContactUtility.findContact " + number);
            displayName = contact != null ? contact.getDisplayName(this) : callerName;
        }

        if (displayName == null || displayName.equals("")) {
            displayName = number;
        }

        AppLog.debug("MyFirebaseMsgService", "createTelephonyConnection  displayName="+displayName);
        // Reusing the connection keeps a second push for the same call from adding a duplicate
        // call to telecom.
        if (MyConnectionService.getConnection(callId,number) != null) {
            Connection connection = MyConnectionService.getConnection(callId,number);
            connection.setInitialized();
            connection.setRinging();
            connection.setAudioModeIsVoip(true);
            AppLog.debug("MyFirebaseMsgService", "There is already a connection with this address + call ID pattern, aborting...");
            return;
        } else if (CoreManager.hasTelephonyConnection(number, callId)) {
            AppLog.debug("MyFirebaseMsgService", "There is already an existing telephony connection for this call, likely posted in LinphoneManager. NOT adding call to telephony system.");
            return;
        } else {
            // The app's own notification is posted before the call is handed to telecom.
            IncomingCallNotifier.onIncomingCall(this, number, callerName, callId);

            TelecomManager telecomManager = (TelecomManager) this.getSystemService(TELECOM_SERVICE);
            // Reuses the registered self-managed account for MyConnectionService, or builds and
            // registers a new one.
            PhoneAccount mPhoneAccount = getOrCreatePhoneAccount(this);
            PhoneAccountHandle phoneAccountHandle;
            if(mPhoneAccount != null){
                phoneAccountHandle = mPhoneAccount.getAccountHandle();
            } else{
                ComponentName componentName = new ComponentName(this, MyConnectionService.class);
                phoneAccountHandle = new PhoneAccountHandle(componentName, "Softphone");
            }
            Bundle extras = new Bundle();
            Bundle ext = new Bundle();
            // The number becomes the scheme-specific part of a sip: URI, for example sip:202.
            Uri sipAddress = Uri.fromParts("sip", number, null);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, sipAddress);
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            ext.putString("EXTRA_CALLER_NAME", displayName);
            ext.putString("EXTRA_CALLER_NUMBER", number);
            ext.putString("EXTRAS_PUSH_CALLERNAME", callerName);
            ext.putString("EXTRAS_CALL_ID", callId);
            ext.putBoolean("PUSH_CALL", true);
            // The nested bundle is passed through to the connection service. EXTRA_CALLER_NAME
            // holds the resolved name, while EXTRAS_PUSH_CALLERNAME keeps the raw push value,
            // which may be null.
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, ext);

            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
            AppLog.debug("MyFirebaseMsgService", "Call passed to telephony system with extras: " + extras);
        }
    }

    /**
     * Wakes the screen, then builds an ongoing, insistent call notification with answer and reject
     * actions from the last call push's number, name and id. It posts the notification only if
     * that id is not already pending, and records the number-to-id mapping first. The number and
     * callerName arguments are used only in the visible text.
     */
    public static void showIncomingCallNotification(Context context, String number, String callerName) {
        incomingCallNotified = true;

        // These come from the static fields set by handleIncomingCall; they can be stale if this
        // is called for a different call.
        String uid_from = currentCallNumber;
        String displayName = currentCallerName;
        String callId = currentCallId;

        AppLog.debug("MyFirebaseMsgService", "Creating notification for " + uid_from + ", caller name: " + displayName + ", call ID: " + callId);

        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        // The timeout releases the wake lock after 10000 ms, even if nothing else releases it.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Incoming Call:");
        wakeLock.acquire(10000);
        AppLog.debug("MyFirebaseMsgService", "Wakelock posted");

        String message = context.getString(R.string.via) + " " + callerName + " (" + number + ")";
        String title = context.getString(R.string.firebase_incoming_call);

        Intent mIntent = new Intent(context, CallIncomingActivity.class);
        mIntent.putExtra("action", "ring");
        mIntent.putExtra("number", currentCallNumber);
        mIntent.putExtra("callername", currentCallerName);
        mIntent.putExtra("callId", currentCallId);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request codes 1, 2 and 3 keep the three PendingIntents apart. With FLAG_UPDATE_CURRENT,
        // a later call notification replaces the extras of the earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent mRejectIntent = new Intent(context, RejectCallReceiver.class);
        mRejectIntent.putExtra("action", "reject");
        mRejectIntent.putExtra("number", currentCallNumber);
        mRejectIntent.putExtra("callername", currentCallerName);
        mRejectIntent.putExtra("callId", currentCallId);
        mRejectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mRejectPendingIntent = PendingIntent.getBroadcast(context, 2, mRejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent mAnswerIntent = new Intent(context, CallActivity.class);
        mAnswerIntent.putExtra("action", "answer");
        mAnswerIntent.putExtra("number", currentCallNumber);
        mAnswerIntent.putExtra("callername", currentCallerName);
        mAnswerIntent.putExtra("callId", currentCallId);
        mAnswerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mAnswerPendingIntent = PendingIntent.getActivity(context, 3, mAnswerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AppLog.debug("MyFirebaseMsgService", "Intents created for incoming call notification");

        int answerIcon = R.drawable.ic_answer_call;
        int declineIcon = R.drawable.ic_call_reject;
        // A dark theme swaps in the white icon variants.
        if(ThemeUtils.isDarkTheme(context)) {
            answerIcon = R.drawable.ic_answer_call_white;
            declineIcon = R.drawable.ic_reject_call_white;
        }

        // The notification goes to the "CallChannel" channel, which this class does not create.
        // setTimeoutAfter removes the notification after 60000 ms, and the full-screen intent
        // opens the same screen as a tap.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "CallChannel")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setContentIntent(contentIntent)
                        .setChannelId("CallChannel")
                        .setOngoing(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setShowWhen(true)
                        .setFullScreenIntent(contentIntent, true)
                        .setTimeoutAfter(60000)
                        .addAction(answerIcon,
                                context.getString(R.string.firebase_answer),
                                mAnswerPendingIntent)
                        .addAction(declineIcon,
                                context.getString(R.string.firebase_reject),
                                mRejectPendingIntent);
        AppLog.debug("MyFirebaseMsgService", "Incoming call notification built");

        // One notification per call id; a repeat for an id already pending changes nothing.
        if (!CallConnection.pendingCallIdsByNumber.containsValue(callId)) {
            CallConnection.pendingCallIdsByNumber.put(uid_from, callId);

            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

            Notification notification = notificationBuilder.build();
            // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or
            // opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            // The id is already recorded as pending, so without the notification permission the
            // call is tracked but nothing is shown.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mNotificationManager.notify(CallIdHasher.hash(callId), notification);
            AppLog.debug("MyFirebaseMsgService", "Notification passed to manager");
            // Reset after posting so that the new call starts as not rejected.
            RejectCallReceiver.setCallRejected(false);
        }
    }

    /**
     * Returns the registered self-managed account for MyConnectionService, or builds and registers
     * a new one when none is found or the lookup is not permitted.
     */
    public static PhoneAccount getOrCreatePhoneAccount(Context context) {
        PhoneAccount existing_account = findExistingPhoneAccount(context);
        if (existing_account != null) {
            AppLog.debug("MyFirebaseMsgService", "Phone account already exists, Here is extras bundle"+existing_account.getExtras().toString());
            AppLog.debug("MyFirebaseMsgService", "Phone account already exists, returning it");
            return existing_account;
        } else {
            AppLog.debug("MyFirebaseMsgService", "Phone account does not exist, creating a new phone account");
            return createPhoneAccount(context);
        }
    }

    /**
     * Returns null without READ_PHONE_STATE; the caller then registers the account again.
     */
    private static PhoneAccount findExistingPhoneAccount(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            AppLog.error("MyFirebaseMsgService", "User does not have READ_PHONE_STATE permission, cannot create phone account, returning null");
            return null;
        }

        PhoneAccount myPhoneAccount = null;
        TelecomManager telecomManager =
                (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        // Only accounts owned by MyConnectionService's component count, and the first one found is
        // used.
        List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getSelfManagedPhoneAccounts();
        ComponentName componentName =
                new ComponentName(
                        context.getApplicationContext(),
                        MyConnectionService.class);

        for (PhoneAccountHandle handle : phoneAccountHandles) {
            if (handle.getComponentName().equals(componentName)) {
                PhoneAccount phoneAcct = telecomManager.getPhoneAccount(handle);
                myPhoneAccount = phoneAcct;
                AppLog.debug("MyFirebaseMsgService", "Found existing phone account: " + myPhoneAccount);
                break;
            }
        }

        return myPhoneAccount;
    }

    private static String formatDisplayName(String call_id) {
        return PhoneFormatter.format(call_id);
    }

    private static String cleanParticipantString(String participantString){
        String cleanString = participantString.replaceAll("@"+UserSession.getDomain(), "");
        cleanString = cleanString.replaceAll("\\[", "");
        cleanString = cleanString.replaceAll("]", "");
        cleanString = cleanString.replaceAll("\"", "");

        return cleanString;
    }

    /**
     * Finds the media link, asking the API for the message record when the payload has none, then
     * loads the media and, once it is ready, saves it to a file and posts showMediaNotification.
     * Any exception here is only printed, and a load that never completes posts nothing.
     */
    private static void fetchMediaThenNotify(final String title, final String text, String session_id, final Bitmap bitmap, String timestamp, Map<String, String> data, final Context context) {
        String link = data.get("media_link");
        if (link != null) {
            // The regex matches one backslash, so a link written as a\/b becomes a/b.
            link = link.replaceAll("\\\\", "");
        }

        String image_url_params = "object=message" +
                "&action=read" +
                "&session_id=" + data.get("session_id") +
                "&id=" + data.get("id") +
                "&user=" + UserSession.getUserName() +
                "&domain=" + UserSession.getDomain() +
                "&format=json";

        try {
            // This request runs on the calling thread and reads remotepath from the first object
            // in the reply.
            if (link == null || link.equals("")) {
                StatusHolder mCallback = new StatusHolder(-1);
                String jsonResponse = ApiManager.postRequestDefault(UserSession.instance.getApiRoot(), image_url_params, mCallback, AuthTokenManager.getUserAgent(context));
                JsonArray jsonArray = new JsonArray(jsonResponse);
                link = jsonArray.getObject(0).optString("remotepath")
                        .replaceAll("\\\\", "");
            }
            AppLog.debug("getMediaUri image url", link);

            // The callback runs when the drawable is ready, so the notification is posted later,
            // on the loader's callback thread.
            ImageLoader.submit(new ImageLoader.ImageRequestBuilder(context)
                    .url(link)
                    .intoDrawableTarget(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // An Animatable drawable is reported as "image/gif" and anything else
                            // as "image/"; saveMediaToFile makes its own GIF check when choosing
                            // the file format.
                            if (resource instanceof Animatable) {
                                String mimeType = "image/gif";
                                Uri mediaUri = saveMediaToFile(resource, context);
                                showMediaNotification(title, text, session_id, bitmap, timestamp, data, mimeType, mediaUri, context);
                            } else {
                                String mimeType = "image/";
                                Uri mediaUri = saveMediaToFile(resource, context);
                                showMediaNotification(title, text, session_id, bitmap, timestamp, data, mimeType, mediaUri, context);
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a conversation notification like showChatNotification, but with the message's media
     * attached, a reply action that Wear shows inline, and a car extender. It uses the same
     * notification id, so it replaces the session's existing notification.
     */
    private static void showMediaNotification(final String title, final String text, final String session_id, final Bitmap bitmap, final String timestamp, final Map<String, String> data, final String mimeType, final Uri mediaUri, final Context context) {
        Intent resultIntent = new Intent(context, LinphoneActivity.class);
        resultIntent.putExtra("starting_screen", "chat_tab");
        resultIntent.putExtra("session_id", session_id);
        resultIntent.putExtra("timestamp", timestamp);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Each session's id is its string hash, and a null or empty session uses 1, so all such
        // messages share one notification.
        int notificationId = (session_id != null && !session_id.equals(""))
                ? session_id.hashCode()
                : 1;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        String str_participants = data.get("participants");

        Person.Builder mMessagingPerson = new Person.Builder();
        mMessagingPerson.setName(title);
        mMessagingPerson.setBot(false);
        mMessagingPerson.setIcon(IconCompat.createWithBitmap(bitmap));
        mMessagingPerson.setImportant(true);
        Person mMessagingPersonObject = mMessagingPerson.build();

        // The timestamp is read as GMT "yyyy-MM-dd HH:mm:ss". A null or malformed value throws, is
        // caught, and the message keeps the current time.
        long ts = new Date().getTime();
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = dateFormat.parse(timestamp);
            ts = date.getTime();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Every message is attributed to the sender built above, the same Person that owns the
        // style.
        NotificationCompat.MessagingStyle.Message mNewMessage = new NotificationCompat.MessagingStyle.Message(text, ts, mMessagingPersonObject);
        addNotification(mNewMessage, session_id);
        // The data is set after the message is stored, which works because the list holds this
        // same object.
        mNewMessage.setData(mimeType, mediaUri);

        String replyLabel = context.getString(R.string.notification_reply_label);
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").setLabel(replyLabel).build();
        Intent replyIntent = new Intent(context, NotificationReceiver.class);
        replyIntent.putExtra("notification_session_id", data.get("session_id"));
        replyIntent.putExtra("notification_participants", data.get("participants"));
        replyIntent.putExtra("notification_from_num", data.get("from_num"));
        replyIntent.putExtra("notification_from_uid", data.get("from_uid"));
        replyIntent.putExtra("notification_id", notificationId);
        replyIntent.putExtra("notification_session_name", data.get("session_name"));
        replyIntent.putExtra("notification_dialed", data.get("dialed"));
        replyIntent.setAction("notification_reply");

        // From Android 12 a PendingIntent must declare its mutability, and the reply intent must
        // be mutable so the system can add the typed reply text. The notification's id is the
        // request code, so each conversation keeps its own reply intent.
        PendingIntent replyPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    notificationId,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        } else {
            replyPendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    notificationId,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.ic_send_24px,
                context.getString(R.string.notification_reply_label), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setAuthenticationRequired(true)
                .extend(new NotificationCompat.Action.WearableExtender().setHintDisplayActionInline(true))
                .build();

        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mMessagingPersonObject);

        // This list cannot be null here, because addNotification just stored it under this session
        // id.
        for (NotificationCompat.MessagingStyle.Message mNotification : activeNotifications.get(session_id)) {
            messagingStyle.addMessage(mNotification);
        }

        boolean isGroupChat = false;
        // A participants value that is empty or the text "null" means a one-to-one conversation.
        if (str_participants != null && !str_participants.equals("") && !str_participants.equalsIgnoreCase("null")) {
            messagingStyle.setGroupConversation(true);
            messagingStyle.setConversationTitle(getSessionName(data.get("session_name"), str_participants, context));
            isGroupChat = true;
        }

        // Group chats get a circle showing the participant count; one-to-one chats keep the
        // sender's avatar.
        Bitmap finalBm = (!isGroupChat)
                ? bitmap
                : createGroupAvatar(str_participants, context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setLargeIcon(finalBm)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(resultPendingIntent)
                        .setChannelId("1")
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(messagingStyle)
                        .addAction(action)
                        .extend(new NotificationCompat.CarExtender()
                                .setColor(ContextCompat.getColor(context, R.color.primary))
                                .setLargeIcon(finalBm));


        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        AppLog.debug("MyFirebaseMessagingService", "Notification ID for message (1): " + notificationId);

        Notification notification = builder.build();
        // Without the permission, nothing is posted, but the message stays in activeNotifications
        // and appears in the next posted notification.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Updates the session, drops a message id this session already shows, sends image and video
     * messages to fetchMediaThenNotify, and otherwise posts a conversation notification built from
     * every message stored for the session. The notification id is the session id's hash, so each
     * session has one notification that is replaced on every new message.
     */
    static void showChatNotification(final String title, final String text, String session_id, String messageId, final Bitmap bitmap, String timestamp, Map<String, String> data, Context context) {
        ConfigLoader.updateSession(session_id, session_id, context);

        // A message id already held for this session is not notified again.
        if (isAlreadyNotified(session_id, messageId)) {
            return;
        }

        // media_type is set on chat-media and mms pushes; any value containing "image" or "video"
        // takes the media path instead.
        String mediaType = data.get("media_type");
        if (mediaType != null && (mediaType.contains("image") || mediaType.contains("video"))) {
            fetchMediaThenNotify(title, text, session_id, bitmap, timestamp, data, context);
            return;
        }

        Intent resultIntent = new Intent(context, LinphoneActivity.class);
        resultIntent.putExtra("starting_screen", "chat_tab");
        resultIntent.putExtra("session_id", session_id);
        resultIntent.putExtra("timestamp", timestamp);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int notificationId = (session_id != null && !session_id.equals(""))
                ? session_id.hashCode()
                : 1;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Person.Builder mMessagingPerson = new Person.Builder();
        mMessagingPerson.setName(title);
        mMessagingPerson.setBot(false);
        mMessagingPerson.setIcon(IconCompat.createWithBitmap(bitmap));
        mMessagingPerson.setImportant(true);
        Person mMessagingPersonObject = mMessagingPerson.build();

        long ts = new Date().getTime();
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = dateFormat.parse(timestamp);
            ts = date.getTime();
        } catch (Exception e){
            e.printStackTrace();
        }
        NotificationCompat.MessagingStyle.Message mNewMessage = new NotificationCompat.MessagingStyle.Message(text, ts, mMessagingPersonObject);
        // The id extra is added after storing; the list holds this same object, so
        // isAlreadyNotified sees the id on the next call.
        addNotification(mNewMessage,session_id);
        mNewMessage.getExtras().putString("id", messageId);


        String replyLabel = context.getResources().getString(R.string.notification_reply_label);
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").setLabel(replyLabel).build();
        Intent replyIntent = new Intent(context, NotificationReceiver.class);
        replyIntent.putExtra("notification_session_id", data.get("session_id"));
        replyIntent.putExtra("notification_participants", data.get("participants"));
        replyIntent.putExtra("notification_from_num", data.get("from_num"));
        replyIntent.putExtra("notification_from_uid", data.get("from_uid"));
        replyIntent.putExtra("notification_id", notificationId);
        replyIntent.putExtra("notification_session_name", data.get("session_name"));
        replyIntent.putExtra("notification_dialed", data.get("dialed"));
        replyIntent.setAction("notification_reply");

        PendingIntent replyPendingIntent;
        // Mutable from Android 12 so the typed reply can be added, with the notification id as
        // request code, exactly as in showMediaNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    notificationId,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        } else {
            replyPendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    notificationId,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.ic_send_24px,
                context.getString(R.string.notification_reply_label), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setAuthenticationRequired(true)
                .build();

        // The chat_bubble intent carries the same reply context extras. It uses request code 0
        // with FLAG_UPDATE_CURRENT for every session, so the latest extras replace earlier ones.
        Intent shortcutIntent = new Intent(context, LinphoneActivity.class);
        shortcutIntent.putExtra("notification_session_id", data.get("session_id"));
        shortcutIntent.putExtra("notification_participants", data.get("participants"));
        shortcutIntent.putExtra("notification_from_num", data.get("from_num"));
        shortcutIntent.putExtra("notification_from_uid", data.get("from_uid"));
        shortcutIntent.putExtra("notification_id", notificationId);
        shortcutIntent.putExtra("notification_session_name", data.get("session_name"));
        shortcutIntent.putExtra("notification_dialed", data.get("dialed"));
        shortcutIntent.setAction("chat_bubble");

        // define bubble intent
        PendingIntent bubbleIntent = PendingIntent.getActivity(context.getApplicationContext(),0, shortcutIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // build the bubble metadata; the result is not attached to the notification
            new NotificationCompat.BubbleMetadata.Builder(bubbleIntent, IconCompat.createWithResource(context, R.drawable.app_logo)).setAutoExpandBubble(false).build();
        }

        // Each rebuild replays every stored message for the session, so the history grows with
        // each notification.
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mMessagingPersonObject);

        for (NotificationCompat.MessagingStyle.Message mNotification : activeNotifications.get(session_id)) {
            messagingStyle.addMessage(mNotification);
        }

        boolean isGroupChat = false;

        String participants = data.get("participants");
        if (participants != null && !participants.equals("") && !participants.equalsIgnoreCase("null")) {
            messagingStyle.setGroupConversation(true);
            messagingStyle.setConversationTitle(getSessionName(data.get("session_name"), participants, context));
            isGroupChat = true;
        }

        // createGroupAvatar can return null, but only for empty participants, which the group
        // check above already rules out.
        Bitmap finalBm = (!isGroupChat) ? bitmap : createGroupAvatar(participants, context);

        // The reply action is added both to the phone notification and through the wearable
        // extender.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setLargeIcon(finalBm)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(resultPendingIntent)
                        .setChannelId("1")
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(messagingStyle)
                        .addAction(action)
                        .extend(new NotificationCompat.WearableExtender()
                                .addAction(action));

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        AppLog.debug("MyFirebaseMessagingService", "Notification ID for message (2): " + notificationId);

        Notification notification = builder.build();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * A non-empty session name wins. Otherwise the cleaned participant list is split on commas and
     * joined into readable names.
     */
    private static String getSessionName(String session_name, String participant_str, Context context) {
        if (session_name != null && !session_name.equals(""))
            return session_name;

        // Stripping the domain, brackets and quotes first leaves bare ids that the comma split and
        // contact lookups can use.
        participant_str = cleanParticipantString(participant_str);

        AppLog.debug("getSessionName", participant_str);

        StringTokenizer tokens = new StringTokenizer(participant_str, ",");

        ArrayList<String> participants = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            participants.add(tokens.nextToken());
        }

        return joinParticipantNames(participants, context);
    }

    /**
     * Works on a copy, so the caller's list is unchanged. remove() drops only the first occurrence
     * of each of the user's own addresses.
     */
    private static ArrayList<String> filterOwnParticipants(ArrayList<String> remoteParticipants) {
        ArrayList<String> tmpParticipants = new ArrayList<>(remoteParticipants);
        // The user's own address is written as user@domain here.
        tmpParticipants.remove(UserSession.getUserName() + "@" + UserSession.getDomain());

        if (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) {
            for (ContactNumber number : UserSession.instance.getSmsNumbers()) {
                tmpParticipants.remove(number.getAddress());
            }
        }

        return tmpParticipants;
    }

    /**
     * Counts comma-separated tokens after cleaning; StringTokenizer skips empty tokens, so
     * "101,,202" counts 2. The user's own id is included in the count.
     */
    private static String countParticipants(String participant_str){
        participant_str = cleanParticipantString(participant_str);

        StringTokenizer tokens = new StringTokenizer(participant_str, ",");

        ArrayList<String> participants = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            participants.add(tokens.nextToken());
        }

        // The count is returned as text because it is drawn directly onto the avatar.
        return ""+participants.size();
    }

    /**
     * Joins names as "A, B and C", using a contact's first name where one is found and the bare id
     * otherwise. A null or empty input returns "Softphone", but if filtering removes every name
     * the result is an empty string.
     */
    private static String joinParticipantNames(ArrayList<String> remoteParticipants, Context context) {

        if (remoteParticipants == null || remoteParticipants.isEmpty()) {
            return "Softphone";
        }

        ArrayList<String> tmpParticipants = filterOwnParticipants(remoteParticipants);
        AppLog.debug("getParticipantNames", tmpParticipants.toString());
        String res = "";

        for (int i = 0; i < tmpParticipants.size(); i++) {
            String name = tmpParticipants.get(i);
            // With one name, secondToLast is -1 and never matches, so the name stands alone. With
            // two, the first gets the "and" text; for example, 101 and 202 give "101 and 202".
            int secondToLast = tmpParticipants.size() - 2;
            int last = tmpParticipants.size() - 1;

            if (name.contains("@")) {
                name = name.substring(0, name.indexOf("@"));
            }

            // findContact runs again for each branch, so every name is looked up twice when a
            // contact is found.
            if (ContactUtility.findContact(name) != null) {
                if (i == secondToLast) {
                    res += (ContactUtility.findContact(name).getFirstName() + " " + context.getString(R.string.and_text) + " ");
                } else if (i != last) {
                    res += (ContactUtility.findContact(name).getFirstName() + ", ");
                } else {
                    res += ContactUtility.findContact(name).getFirstName();
                }
            } else {
                if (i == secondToLast) {
                    res += (name + " "  + context.getString(R.string.and_text) + " ");
                } else if (i != last) {
                    res += (name + ", ");
                } else {
                    res += name;
                }
            }
        }

        return res;
    }

    /**
     * Decodes the resource again on every call; nothing is cached.
     */
    static Bitmap getDefaultAvatar(Context context) {
        return BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.gravitar_default);
    }

    /**
     * Masks the bitmap to a circle and returns it scaled to 100 by 100 pixels without filtering.
     */
    static Bitmap makeCircular(Bitmap bitmap) {
        Bitmap circularBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Rect drawRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas circularBitmapCanvas = new Canvas(circularBitmap);
        paint.setAntiAlias(true);
        circularBitmapCanvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The centre and radius use integer halves of the size, and the radius follows the width.
        // A 200x300 bitmap gets radius 100 centred at (100,150), so its top and bottom are cut
        // off.
        circularBitmapCanvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, so everything outside
        // the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        circularBitmapCanvas.drawBitmap(bitmap, drawRect, drawRect, paint);

        int size = 100;
        // Scaling is not proportional: a non-square source is stretched to 100 by 100.
        return Bitmap.createScaledBitmap(circularBitmap, size, size, false);
    }

    /**
     * Tries to save the drawable as a GIF file; if the drawable is not a GifDrawable, the cast
     * fails and it is saved as a JPEG instead. Files go under the app's external pictures
     * directory in Softphone/Media, named by the current time in milliseconds. A write failure
     * returns null; success returns a content URI from the package's ".provider" FileProvider.
     */
    private static Uri saveMediaToFile(Drawable drawable, Context context) {
        try {
            // A ClassCastException here is the signal that the drawable is not a GIF, and it is
            // caught by the outer handler.
            GifDrawable gif = (GifDrawable) drawable;
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File loc = new File(cacheDir.getAbsolutePath() + "/Softphone/Media");

            if (!loc.exists()) {
                loc.mkdirs();
            }

            // Two files saved within the same millisecond would get the same name.
            File f = new File(loc, System.currentTimeMillis() + ".gif");
            try {
                ByteBuffer bb = gif.getBuffer();
                FileOutputStream out = new FileOutputStream(f);

                byte[] bt = new byte[bb.capacity()];
                // The duplicate is cleared so that the whole buffer is read from index 0 without
                // moving the GIF's own buffer position.
                ByteBuffer dup = bb.duplicate();
                dup.clear();
                dup.get(bt);
                out.write(bt, 0, bt.length);
                out.close();

                return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (ClassCastException e) {
            // not a GIF, store it as a still image below
            e.printStackTrace();
        }

        // This path expects a BitmapDrawable; any other drawable type throws here.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 is the highest quality setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File loc = new File(cacheDir.getAbsolutePath()+"/Softphone/Media");

        if(!loc.exists()) {
            loc.mkdirs();
        }

        // write file
        File f = new File(loc, System.currentTimeMillis()+".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(byteArray);
            fos.close();
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for empty input; otherwise returns a copy of the gray circle resource with the
     * participant count drawn black in its centre at text size 115.
     */
    private static Bitmap createGroupAvatar(String participants, Context applicationContext) {
        if (participants == null || participants.equals("")) {
            return null;
        }

        String count = countParticipants(participants);
        // The circle is decoded from the given context's resources on every call.
        Bitmap missing = BitmapFactory.decodeResource(applicationContext.getResources(),
                R.drawable.gray_circle_notification);

        Bitmap result = Bitmap.createBitmap(missing.getWidth(), missing.getHeight(), missing.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(missing, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(115);
        paint.setAntiAlias(true);

        int xPos = (canvas.getWidth() / 2);
        // The baseline is set so the text is centred vertically. With height 400, ascent -100 and
        // descent 30, yPos is 200 - (-70 / 2) = 235.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        // Center alignment makes xPos the horizontal middle of the text.
        canvas.drawText(count, xPos, yPos, paint);

        return result;
    }

}
