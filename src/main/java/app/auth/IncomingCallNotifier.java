/*
 * Shows, tracks and clears Android notifications for incoming and missed calls, and decides
 * whether an incoming call opens the call screen directly or posts a full-screen notification.
 * onIncomingCall is the entry point: in the foreground it starts the incoming-call activity,
 * otherwise it calls showIncomingCallUi and either refreshes the SIP proxy registration or
 * schedules cleanup runnables. showIncomingCallUi records each posted call in
 * CallConnection.pendingCallIdsByNumber, and rejectPendingCallNotifications later cancels
 * everything in that map and in CallConnection.outOfDateCallIds, then empties both. Three
 * main-thread handlers hold the pending cleanup runnables, and removeCallHandlers drops them all.
 */
package app.auth;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.call.CallConnection;
import app.calls.Contact;
import app.calls.UserSession;
import app.core.CoreManager;
import app.manager.CallManager;
import app.service.CallServiceController;
import app.ui.ThemeUtils;
import app.util.AppLog;

import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.lanralin.snapmobileandroid.utilities.services.RejectCallReceiver;
import com.yokonetworks.yokomobile.R;

import java.util.HashMap;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

/**
 * All state is static and shared with CallConnection, CallServiceController and the Firebase
 * service, so every method works on the same global maps and handlers.
 */
public class IncomingCallNotifier {

    /**
     * Written by onIncomingCall on each incoming call and readable by other classes; it holds the
     * result of the last foreground check.
     */
    public static boolean inForeground;
    private static final String TAG = "IncomingCallNotifier";

    /**
     * All three handlers run on the main looper, so the cleanup runnables run on the UI thread and
     * never race each other; removeCallHandlers clears all three at once.
     */
    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private static final Handler releasedHandler = new Handler(Looper.getMainLooper());
    private static final Handler invalidHandler = new Handler(Looper.getMainLooper());

    /**
     * Does nothing if there is no Core or no default proxy config.
     */
    private static void registerProxyIfNeeded() {
        AppLog.debug(TAG, "Registering to Linphone because the device is both unlocked and unregistered");

        Core lc = CoreManager.getCore();
        if (lc == null) {
            AppLog.debug("MyConnection", "LinphoneManager is null, can't refresh");
            return;
        }

        ProxyConfig proxy_cfg = lc.getDefaultProxyConfig();
        // If registration is already enabled, only a refresh is needed; otherwise edit() and
        // done() bracket the change that turns registration on, and the refresh follows so it uses
        // the new setting.
        if (proxy_cfg != null && proxy_cfg.registerEnabled()) {
            proxy_cfg.refreshRegister();
        } else if (proxy_cfg != null) {
            proxy_cfg.edit();
            proxy_cfg.enableRegister(true);
            proxy_cfg.done();
            proxy_cfg.refreshRegister();
        }
    }

    /**
     * <p>Cancel all pending call notifications that were stored in anticipation of showing.</p>
     * @param context  The application context
     */
    private static void rejectPendingCallNotifications(Context context) {

        // Each notification id cancelled here is the call-id hash that showIncomingCallUi posts
        // under, so both maps must hold raw call ids for the cancels to match.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);


        // pendingCallIdsByNumber maps a caller number to its call id, so the value is hashed here,
        // while outOfDateCallIds holds call ids as keys.
        for (String number : CallConnection.pendingCallIdsByNumber.keySet()) {
            AppLog.debug(TAG,"Rejecting incoming call notification for call id " + CallConnection.pendingCallIdsByNumber.get(number));
            notificationManager.cancel(CallIdHasher.hash(CallConnection.pendingCallIdsByNumber.get(number)));
        }

        for (String callId : CallConnection.outOfDateCallIds.keySet()) {
            AppLog.debug(TAG,"Rejecting incoming call notification for call id " + callId);
            notificationManager.cancel(CallIdHasher.hash(callId));
        }

        // The maps are cleared only after both loops, so neither is changed while it is being
        // iterated. Clearing also lets showIncomingCallUi post again for the same number, since it
        // skips numbers already present.
        CallConnection.pendingCallIdsByNumber.clear();
        CallConnection.outOfDateCallIds.clear();

    }

    /**
     * Public hook called when no calls remain. Removing with a null token drops every pending
     * runnable, including ones that would otherwise repost themselves.
     */
    public static void removeCallHandlers() {
        AppLog.debug(TAG, "Removing call handlers because there are no more active calls");
        timeoutHandler.removeCallbacksAndMessages(null);
        releasedHandler.removeCallbacksAndMessages(null);
        invalidHandler.removeCallbacksAndMessages(null);

        Core core = CoreManager.getCore();

        try {
            // The service is stopped only when it exists and the Core reports zero calls, so a
            // call still in progress keeps it running.
            if (LinphoneService.instance() != null && core != null && core.getCallsNb() == 0) {
                CallServiceController.stopLinphoneService();
            }
        } catch (RuntimeException e) {
            // Catch the exception generated if this method is called on the LinphoneManager before
            // LinphoneService has initialized it.
            AppLog.debug("NotificationUtility","Unable to stop linphone service as it's not instantiated yet");
        }
    }

    private static void createNotificationChannel(Context context) {
        AppLog.debug("createNotificationChannel", "Creating notification channel for Firebase call notifications");

        // The id "CallChannel" must match the channel id given to the incoming-call builder. Once
        // Android has created a channel, its sound, lights and vibration can no longer be changed
        // by code, so edits to the settings below reach only fresh installs or a renamed channel.
        NotificationChannel serviceChannel = new NotificationChannel("CallChannel", context.getString(R.string.call_channel), NotificationManager.IMPORTANCE_HIGH);

        AppLog.debug("createNotificationChannel", "Creating notification - serviceChannel created");


        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        AppLog.debug("createNotificationChannel", "Creating notification - audioAttributes created");

        serviceChannel.enableLights(true);
        AppLog.debug("createNotificationChannel", "Creating notification - enableLights");
        serviceChannel.setLightColor(Color.BLUE);
        AppLog.debug("createNotificationChannel", "Creating notification - setLightColor");
        serviceChannel.enableVibration(true);
        AppLog.debug("createNotificationChannel", "Creating notification - enableVibration");
        // In a vibration pattern the first value is the delay before vibrating, and the values
        // then alternate between off and on, so this gives 1 s pause, 1 s buzz, and so on, ten
        // values in all.
        serviceChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,1000});
        AppLog.debug("createNotificationChannel", "Creating notification - setVibrationPattern");
        serviceChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
        AppLog.debug("createNotificationChannel", "Creating notification - setSound");

        AppLog.debug("createNotificationChannel", "Creating notification - context != null");
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        AppLog.debug("createNotificationChannel", "Creating notification - manager built");
        manager.createNotificationChannel(serviceChannel);
        AppLog.debug("createNotificationChannel", "Creating notification - added serviceChannel to manager");
    }

    /**
     * Displays a call back notification with provided information.
     */
    public static void showMissedCallNotification(Context context, String name, String number, String callerNumber, String callId) {

        // When the session hides call history, no missed-call notification is shown at all.
        if (!UserSession.showCallHistory(context)) {
            return;
        }

        // A number that contains the text "null" is rejected as well as a null one, so a number
        // built by concatenating a null value is caught here.
        if (number == null || number.contains("null") || name == null || callerNumber == null || callId == null) {
            AppLog.debug(TAG,"Invalid inputs, title: " + name + ", message: " + number + ", from uid: " + callerNumber + ", and call id: " + callId);
        } else if (CallNotificationTracker.wasNotified(context,callId)) {
            AppLog.debug(TAG, "Already notified for call id **" + callId + "** -- aborting");
        } else {

            // intValue keeps only the low 32 bits of the millisecond clock, so this id wraps
            // around and can be negative.
            int messageId = Long.valueOf(System.currentTimeMillis()).intValue();
            int numberOfMissedCallsNotified = CallNotificationTracker.incrementMissedCount(context, number, messageId);

            String title = name;
            String message = number;
            // The count comes from the tracker for this number; for example, a third missed call
            // from 5551234 shows the text "5551234 (3)".
            if (numberOfMissedCallsNotified > 1) {
                message = message + " (" + numberOfMissedCallsNotified + ")";
            }

            Intent callBackIntent = new Intent(context.getApplicationContext(), LinphoneActivity.class);
            callBackIntent.putExtra("starting_screen", "call_history");
            callBackIntent.setAction(Intent.ACTION_MAIN);
            callBackIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            callBackIntent.addFlags(flags);

            int action = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 222 is fixed, so every missed-call notification shares one
            // PendingIntent; with FLAG_UPDATE_CURRENT the latest intent's extras replace earlier
            // ones, and here they are always the same.
            PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 222, callBackIntent, action);

            // Missed calls post on their own channel "0", created here before its first use.
            NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel("0", context.getString(R.string.missed_call), NotificationManager.IMPORTANCE_HIGH));
            // Each notification is its own group summary, keyed by the caller number, and an alert
            // behaviour of 0 (GROUP_ALERT_ALL) lets every post sound.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context.getApplicationContext(), "0")
                            .setSmallIcon(R.drawable.notification_app_icon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(pi)
                            .setBadgeIconType(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_MISSED_CALL)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setGroup(callerNumber)
                            .setGroupSummary(true)
                            .setGroupAlertBehavior(0)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    ;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());

            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    // The id is number.hashCode(), so a newer missed call from the same number
                    // replaces the older notification instead of stacking, and only the count in
                    // the text grows.
                    notificationManager.notify(number.hashCode(), builder.build());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.error(TAG, "Error displaying missed call notification");
            }
        }
    }

    /**
     * answerOnSever feeds setOnlyAlertOnce, so true stops updates to the same notification from
     * sounding again; onIncomingCall passes false.
     */
    public static void showIncomingCallUi(boolean answerOnSever, Context context, String number, String callerName, String callId) {
        String title;
        String callerString;

        AppLog.debug("MyConnection onShowIncomingCallUi", "Pre createNotificationChannel");
        // Runs on every call; recreating an existing channel is allowed and leaves its sound
        // settings as they were.
        createNotificationChannel(context);
        AppLog.debug("MyConnection onShowIncomingCallUi", "Post createNotificationChannel");

        MyFirebaseMessagingService.incomingCallNotified = true;
        AppLog.debug("MyConnection onShowIncomingCallUi","Creating notification for " + number);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on for the incoming call; the timeout passed to
        // acquire releases the lock after 10 s with no explicit release.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Incoming Call:");

        wl.acquire(10000);
        AppLog.debug(TAG,"Wakelock posted");

        AppLog.debug("MyConnection onShowIncomingCallUi","before Contact.findContact ");
        Contact c = ContactUtility.findContact(number);
        AppLog.debug("MyConnection onShowIncomingCallUi","after Contact.findContact ");

        String firebaseFrom = context.getString(R.string.firebase_from) + " ";
        String parenNumber = " (" + number + ")";

        if (c == null) {
            AppLog.debug("MyConnection onShowIncomingCallUi","contact is null");
        } else {
            AppLog.debug("MyConnection onShowIncomingCallUi",c.toString());
        }

        // A caller name from the push wins, then the contact's display name, then the formatted
        // number. For example, name "Ann" and number 555 give the "from" label, then "Ann (555)";
        // the " (555)" suffix is not added again if the name already contains it. The last branch
        // shows the number alone, without the parentheses.
        if (callerName != null && !callerName.equals("")) {
            callerString = firebaseFrom + callerName;
            if (!callerString.contains(parenNumber)) {
                callerString = callerString + parenNumber;
            }
        } else if (c != null) {
            callerString = firebaseFrom + c.getDisplayName(context);
            if (!callerString.contains(parenNumber)) {
                callerString = callerString + parenNumber;
            }
        } else {
            callerString = firebaseFrom + PhoneFormatter.format(number);
        }

        AppLog.debug("MyConnection onShowIncomingCallUi", "callerName now " + callerName);

        title = context.getString(R.string.firebase_incoming_call);

        AppLog.debug("MyConnection onShowIncomingCallUi", "title now " + title);

        AppLog.debug("MyConnection incomingCallIntent create step ","0");
        Intent incomingCallIntent = new Intent(context, CallIncomingActivity.class);
        AppLog.debug("MyConnection incomingCallIntent create step ","1");
        incomingCallIntent.putExtra("action", "ring");
        incomingCallIntent.putExtra("number", number);
        incomingCallIntent.putExtra("callername", callerName);
        incomingCallIntent.putExtra("callId", callId);
        AppLog.debug("MyConnection incomingCallIntent create step ","2");
        incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppLog.debug("MyConnection incomingCallIntent create step ","3");
        int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes taken from the call id keep each call's body, reject and answer
        // PendingIntents apart, so FLAG_UPDATE_CURRENT never gives one call another's extras.
        PendingIntent incomingCallPendingIntent = PendingIntent.getActivity(
                context,
                CallIdHasher.hash(callId),
                incomingCallIntent,
                flag
        );

        // The reject action is a broadcast, so it goes to RejectCallReceiver without opening any
        // screen, while answer and the body open activities.
        Intent rejectCallIntent = new Intent(context, RejectCallReceiver.class);
        rejectCallIntent.putExtra("action", "reject");
        rejectCallIntent.putExtra("number", number);
        rejectCallIntent.putExtra("callername", callerName);
        rejectCallIntent.putExtra("callId", callId);
        rejectCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(
                context,
                CallIdHasher.hash(callId),
                rejectCallIntent,
                flag
        );
        AppLog.debug("MyConnection onShowIncomingCallUi","rejectPendingIntent created ");
        Intent answerCallIntent = new Intent(context, CallActivity.class);
        answerCallIntent.putExtra("action", "answer");
        answerCallIntent.putExtra("number", number);
        answerCallIntent.putExtra("callername", callerName);
        answerCallIntent.putExtra("callId", callId);
        answerCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent answerCallPendingIntent = PendingIntent.getActivity(
                context,
                CallIdHasher.hash(callId),
                answerCallIntent,
                flag
        );
        AppLog.debug("MyConnection onShowIncomingCallUi","answerCallIntent created ");

        AppLog.debug(TAG, "Intents created for incoming call notification");

        int rejectIcon;
        int answerIcon;

        // The answer and reject icons are switched with the theme so the action buttons stay
        // visible on dark backgrounds.
        if (ThemeUtils.isDarkTheme(context)) {
            answerIcon = R.drawable.ic_answer_call_white;
            rejectIcon = R.drawable.ic_reject_call_white;
        } else {
            answerIcon = R.drawable.ic_answer_call;
            rejectIcon = R.drawable.ic_call_reject;
        }

        // Ongoing makes the notification non-swipeable, the full-screen intent lets it open the
        // incoming-call activity over the lock screen, and setTimeoutAfter removes it after 60 s,
        // matching the one-minute cleanup scheduled in onIncomingCall.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "CallChannel")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setContentTitle(title)
                        .setContentText(callerString)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setContentIntent(incomingCallPendingIntent )
                        .setChannelId("CallChannel")
                        .setOngoing(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(answerOnSever)
                        .setFullScreenIntent(incomingCallPendingIntent, true)
                        .setTimeoutAfter(60000)
                        .addAction(answerIcon, context.getString(R.string.firebase_answer), answerCallPendingIntent)
                        .addAction(rejectIcon, context.getString(R.string.firebase_reject), rejectPendingIntent)
                ;

        AppLog.debug(TAG,"Notification built for incoming call");

        // This is the shared CallConnection map itself, so the put below is seen by
        // rejectPendingCallNotifications and hasOngoingCallNotifications.
        HashMap hm = CallConnection.pendingCallIdsByNumber;

        AppLog.debug(TAG, "ongoingCallNotificationNumbers currently size is " + hm.size());
        AppLog.debug(TAG, "ongoingCallNotificationNumbers currently is " + hm.toString());

        AppLog.debug("MyConnection","Call ID: " + callId + ", hash: " + CallIdHasher.hash(callId) + ", number: " + number);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = notificationBuilder.build();
        // FLAG_INSISTENT repeats the channel sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        // The same hash serves as the notification id and as the PendingIntent request codes, so
        // cancelling by the call-id hash removes this notification.
        int notifyId = CallIdHasher.hash(callId);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // A call is posted only once: if its call id or its number is already pending, nothing
            // is posted or recorded, which blocks duplicate pushes for one call.
            if (!hm.containsValue(callId) && !hm.containsKey(number)) {
                notificationManager.notify(
                        notifyId,
                        notification
                );

                hm.put(number, callId);

                AppLog.debug(TAG,"onShowIncomingCallUi notificationManager.notify with call id " + callId + " and notification id " + notifyId);

                // Only when another call is active and not terminated: the service is stopped if
                // the Core has no calls; otherwise the first such notification becomes the
                // foreground-service notification, and later ones are posted again under their own
                // id. A pendingNotificationId of 0 means none has been taken yet.
                if (CallManager.getActiveCall() != null && !CallManager.getActiveCall().isTerminated()) {
                    Core core = CoreManager.getCore();
                    if (LinphoneService.instance() != null && core != null && core.getCallsNb() == 0) {
                        CallServiceController.stopLinphoneService();
                    } else {
                        if (CallServiceController.pendingNotificationId == 0) {
                            CallServiceController.pendingNotificationId = notifyId;
                            CallServiceController.startForegroundNotification(notification, notifyId);
                        } else {
                            notificationManager.notify(notifyId, notification);
                        }
                    }
                }

                AppLog.debug(TAG, "Incoming call notification posted");
            }
        }

        // Reset after posting, so a reject left over from an earlier call does not carry over to
        // this one.
        RejectCallReceiver.setCallRejected(false);
    }

    /**
     * True while either map still holds entries; the cleanup runnables use this to decide whether
     * to keep polling.
     */
    private static boolean hasOngoingCallNotifications() {
        HashMap<String, String> ncn = CallConnection.pendingCallIdsByNumber;
        if (ncn != null && ncn.keySet() != null && ncn.keySet().size() > 0) {
            return true;
        }
        HashMap<String, String> ooda = CallConnection.outOfDateCallIds;
        return ooda != null && ooda.keySet() != null && ooda.keySet().size() > 0;
    }

    /**
     * Checks if device is locked
     */
    public static boolean isDeviceLocked(Context context) {
        // isKeyguardLocked is true while the lock screen is showing, secure or not.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean booleanReturn = myKM.isKeyguardLocked();
        AppLog.debug(TAG, "Is device locked: " + booleanReturn);
        return booleanReturn;
    }

    /**
     * Checks if app in foreground
     */
    private static boolean isAppInForeground() {
        boolean retval = false;

        // The app counts as foreground only when it is both visible and SIP-registered; a visible
        // but unregistered app still takes the notification path.
        if (LinphoneService.isInForeground && LinphoneService.isRegistered) {
            retval = true;
        }

        AppLog.debug(TAG, "Application in foreground: " + LinphoneService.isInForeground + ", is registered: " + LinphoneService.isRegistered + ", is in foreground: " + retval);

        return retval;
    }

    /**
     * With no Core or zero calls, the result is the caller's flag, so the invalid-call check
     * (true) treats that as no call, while the released-call check (false) keeps waiting.
     * Otherwise it is true when the current call, or the first call if none is current, has a null
     * or empty call id.
     */
    private static boolean hasNoActiveCall(boolean forIncomingCall) {
        Core lc2 = CoreManager.getCore();
        if (lc2 == null || lc2.getCallsNb() == 0) {
            return forIncomingCall;
        }
        // getCalls()[0] is reached only after getCallsNb() was found non-zero, so the array has at
        // least one element.
        Call currentCall = lc2.getCurrentCall() == null ? lc2.getCalls()[0] : lc2.getCurrentCall();
        return(currentCall == null || currentCall.getCallLog().getCallId() == null || currentCall.getCallLog().getCallId().equals(""));
    }

    public static void onIncomingCall(Context context, String number, String callerName, String callId) {


        // Both values come from the same foreground check; the Firebase service reads the first to
        // know the call arrived while the app was in the background.
        MyFirebaseMessagingService.callArrivedInBackground = !isAppInForeground();

        inForeground = isAppInForeground();

        // In the foreground no notification is posted and no cleanup is scheduled; the call screen
        // is shown straight away.
        if (inForeground) {
            AppLog.debug("MyConnection onShowIncomingCallUi", "App in foreground, directly starting CallIncomingActivity");
            RejectCallReceiver.setCallRejected(false);
            // An existing CallActivity is reused; otherwise FLAG_ACTIVITY_NEW_TASK is required
            // because the context may not be an activity.
            if (CallActivity.isInstantiated()) {
                CallActivity.instance().startIncomingCall(number);
                AppLog.debug(TAG, "Starting incoming call activity via call activity method");
            } else {
                AppLog.debug(TAG, "Starting incoming call activity via explicit intent");
                Intent callIntent = new Intent(context, CallIncomingActivity.class);
                callIntent.putExtra("number", number);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            }

        } else {
            AppLog.debug(TAG, "Showing incoming call notification or starting incoming call activity");
            showIncomingCallUi(false,context, number, callerName, callId);

            // If not registered, schedule the cleanup of call notifications
            if (!LinphoneService.isRegistered && !isDeviceLocked(context)) {
                scheduleCallCleanup(context);
            } else if (!LinphoneService.isRegistered) {
                scheduleCallCleanup(context);
                // If registered, instruct Linphone to register or refreshRegister
            } else if (LinphoneService.isRegistered) {
                registerProxyIfNeeded();
            }
        }
    }

    /**
     * Schedules cleanup runnables that will:
     * <ul>
     *     <li>
     *         After a minute on the timeoutHandler, cancel and remove call notifications
     *     </li>
     *     <li>
     *         Every checkIntervalMs on the invalidHandler, cancel and remove call notifications if there is no call or the current call has no call id.  While call notifications remain, the runnable is scheduled again.
     *     </li>
     *     <li>
     *         After two seconds on the releasedHandler, cancel and remove call notifications if the current call has no call id.  While call notifications remain, the runnable is scheduled again every two seconds.
     *     </li>
     * </ul>
     */
    private static void scheduleCallCleanup(Context context) {
        // Each call adds a new set of runnables; the removeCallbacksAndMessages(null) calls inside
        // them clear every runnable on that handler, including ones from earlier calls.
        AppLog.debug(TAG,"startRunnableTasks...");
        // Fires once after 60000 ms (1000 * 60) and cancels every pending call notification,
        // whatever the call state.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG,"cancelAllCallNotifications Timeout handler posting...");
                rejectPendingCallNotifications(context);
                timeoutHandler.removeCallbacksAndMessages(null);
            }
        }, 1000 * 60);
        invalidHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "Invalid call handler posting");
                // The check runs only once the service is ready; until then, or while a call has a
                // valid id, it reschedules itself every checkIntervalMs for as long as any pending
                // notification remains, and stops once the maps are empty.
                if (LinphoneService.isReady() && hasNoActiveCall(true)) {
                    AppLog.debug(TAG,"cancelAllCallNotifications Invalid call handler posting...");
                    rejectPendingCallNotifications(context);
                    invalidHandler.removeCallbacksAndMessages(null);
                } else if (hasOngoingCallNotifications()) {
                    invalidHandler.postDelayed(this, CallConnection.checkIntervalMs);
                }
            }
        }, CallConnection.checkIntervalMs);
        releasedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG,"cancelAllCallNotifications Released call handler posting...");
                // With false, zero calls does not count as released, so this cancels only when a
                // call exists whose call id is empty; it polls every 2 s.
                if (LinphoneService.isReady() && hasNoActiveCall(false)) {
                    AppLog.debug(TAG,"cancelAllCallNotifications postDelayed run...");
                    rejectPendingCallNotifications(context);
                    releasedHandler.removeCallbacksAndMessages(null);
                } else if (hasOngoingCallNotifications()) {
                    invalidHandler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

}
