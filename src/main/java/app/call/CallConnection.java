/*
 * Bridges one Android telecom Connection to a Linphone SIP call: answer, reject, hold, unhold,
 * DTMF and disconnect callbacks act on the Linphone Call whose remote username equals this
 * connection's phone number. repostNotification posts a full-screen incoming-call notification
 * whose id is a hash of the call id, and records the id in static maps shared by every instance.
 * When the app is not registered and the device is unlocked, it also starts three Handler pollers
 * and SIP registration. A poller calls clearCallState once no valid call exists. selfDestroy and
 * cleanUpResources stop the pollers, and selfDestroy also disconnects this connection and removes
 * it from the service.
 */
package app.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.calls.Contact;
import app.calls.UserSession;
import app.auth.CallIdHasher;
import app.auth.IncomingCallNotifier;
import app.util.AppLog;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.lanralin.snapmobileandroid.utilities.services.RejectCallReceiver;
import com.yokonetworks.yokomobile.R;

import app.core.CoreManager;
import app.manager.CallManager;
import app.bluetooth.BluetoothPermissionUtils;

import java.util.Collection;
import java.util.HashMap;

import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.receivers.BluetoothManager;

public class CallConnection extends Connection {
    /**
     * Maps a phone number to the newest call id seen for it in repostNotification. It is static,
     * so every connection shares it, and a call id already present as a value blocks any further
     * posting for that id.
     */
    public final static HashMap<String,String> pendingCallIdsByNumber = new HashMap<>();
    /**
     * Key is an earlier call id for a number and value is the id that replaced it; clearCallState
     * reads only the keys, to cancel their notifications.
     */
    public final static HashMap<String,String> outOfDateCallIds = new HashMap<>();
    /**
     * Last list of supported Bluetooth devices seen in onCallAudioStateChanged; null until that
     * runs with Bluetooth permission.
     */
    public static Collection<BluetoothDevice> connectedBluetoothDevices = null;
    private final Context context;
    private final String phoneNumber;
    private final String callerName;
    private final String callId;
    /**
     * The three handlers are created lazily in scheduleCallCleanup and stay null until then, which
     * is why every cancel path checks for null first.
     */
    private Handler timeoutHandler;
    private Handler invalidCallHandler;
    private Handler releasedCallHandler;
    private CallAudioRouteListener routeListener;
    /**
     * Evaluated once when the class initializes, so UserSession.instance must already exist then;
     * a configured timeout of 0 falls back to 5000 ms, while for example 3000 stays 3000.
     */
    public final static int checkIntervalMs = UserSession.instance.telephonyTimeoutMs==0 ? 5000 : UserSession.instance.telephonyTimeoutMs;

    /**
     * Only stores the values; no notification, poller or registration starts until
     * repostNotification runs.
     */
    public CallConnection(Context ctx, String number, String callerName, String callId) {
        this.context = ctx;
        this.phoneNumber = number;
        this.callerName = callerName;
        this.callId=callId;


    }
    /**
     * A call counts as ignored when its call-log id is in codecAllowList; a null call is never
     * ignored.
     */
    private boolean isIgnoredCall(Call call){
        if (call==null) {
            return false;
        }
        return UserSession.instance.codecAllowList.contains(call.getCallLog().getCallId());
    }
    /**
     * Global reset, not per connection. It cancels the notifications in both maps before clearing
     * them, then drops every CallConnection in the service, the CallManager state, the
     * ignored call ids, and all three pollers.
     */
    private void clearCallState(){
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);

        for(String key : pendingCallIdsByNumber.keySet()) {
            String callId = pendingCallIdsByNumber.get(key);
            AppLog.debug("MyConnection", "Rejecting incoming call notification for call id "+callId+" number = "+key);
            // The hash passed to cancel is the same value repostNotification uses as the
            // notification id, so this removes the matching posted notification.
            notificationMgr.cancel(CallIdHasher.hash(callId));
        }
        for(String id : outOfDateCallIds.keySet()){
            AppLog.debug("MyConnection", "Rejecting incoming call notification for call id (older)  callid = "+id);
            notificationMgr.cancel(CallIdHasher.hash(id));
        }
        pendingCallIdsByNumber.clear();
        outOfDateCallIds.clear();
        // Removes every CallConnection the service holds, including this one if it is registered
        // there.
        MyConnectionService.connections.clearConnections(CallConnection.class);
        CallManager.getInstance().reset();
        UserSession.instance.codecAllowList.clear();
        if (timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.removeCallbacks(callTimeoutTask);

        }
        if (releasedCallHandler != null){
            releasedCallHandler.removeCallbacksAndMessages(null);
            releasedCallHandler.removeCallbacks(releasedCallTask);

        }
        if (invalidCallHandler != null){
            invalidCallHandler.removeCallbacksAndMessages(null);
            invalidCallHandler.removeCallbacks(invalidCallTask);
        }
        // Unregisters using this class's name as the key, the same key cleanUpResources uses.
        LinphoneService.unregisterFromLinphone(CallConnection.class.getName());
    }
    /**
     * Terminates only the first call whose remote username matches phoneNumber; any later matching
     * calls are left running.
     */
    private void endCurrentCall(){
        if (CoreManager.getCore()==null){
            return;
        }
        for (Call call : CoreManager.getActiveCore().getCalls()) {
            AppLog.debug("endCurrentCall", "Call Address: " + Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));

            if (isCurrentCall(call)) {
                AppLog.debug("MyConnection", "endCurrentCall executing and this is the call that corresponds to address -- disconnecting");
                call.terminate();
                break;
            }

        }
    }
    /**
     * Returns the first call whose remote username matches phoneNumber, or null when there is no
     * core or no call matches.
     */
    private Call findCurrentCall()
    {
        if (CoreManager.getCore() == null) {
            return null;
        }
        for (Call call : CoreManager.getActiveCore().getCalls()) {
            AppLog.debug("findCurrentCall", "Call Address: " + Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
            if (isCurrentCall(call)) {
                AppLog.debug("MyConnection", "found current call with address "+Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                return call;
            }
        }
        return null;
    }
    /**
     * Any route other than Bluetooth, earpiece or speaker maps to "Wired headset", including
     * ROUTE_WIRED_HEADSET itself; for example ROUTE_SPEAKER gives "Speaker".
     */
    public static String audioRouteName(int route)
    {

        switch (route) {
            case CallAudioState.ROUTE_BLUETOOTH:
                return "Bluetooth";
            case CallAudioState.ROUTE_EARPIECE:
                return "Earpiece";
            case CallAudioState.ROUTE_SPEAKER:
                return "Speaker";
        }
        return "Wired headset";
    }

    /**
     * Matching is an exact String.equals between phoneNumber and the username taken from the
     * remote URI, so two forms of the same number written differently do not match.
     */
    private boolean isCurrentCall(Call call) {
        if (call==null){
            return false;
        }
        AppLog.debug("MyConnection", "isCurrentCall, this connection's number is "+phoneNumber+" and call's address is "+Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
        return phoneNumber.equals(Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
    }
    /**
     * Only UI_MODE_NIGHT_YES counts as dark after masking, so an undefined night mode picks the
     * light icons.
     */
    private boolean isDarkMode() {
        return (context.getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The keyguard state decides in repostNotification whether the pollers and registration start.
     */
    private boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = keyguardManager.isKeyguardLocked();
        AppLog.debug("MyConnection","Device is locked: " + isLocked);
        return isLocked;
    }
    /**
     * With no core it returns the caller's flag, and with a null or empty call list it returns
     * true. Otherwise it checks the core's current call, or the first call when there is none, and
     * returns true when that call has a null or empty call id. invalidCallTask passes true, so a
     * missing core counts as no call. releasedCallTask passes false, so it keeps polling until a
     * core exists.
     */
    private boolean hasNoValidCalls(boolean returnTrueForNoCore){
        Core core = CoreManager.getCore();
        if (core == null) return returnTrueForNoCore;
        Call currentCall;
        if (core.getCalls()==null || core.getCalls().length==0){
            return true;
        } else {
            if (core.getCurrentCall() == null) {
                currentCall = core.getCalls()[0];
            } else {
                currentCall = core.getCurrentCall();
            }
            return currentCall == null || (currentCall.getCallLog().getCallId() == null || currentCall.getCallLog().getCallId().equals(""));
        }
    }
    private void registerProxyIfNeeded(){
        AppLog.debug("MyConnection","Registering to Linphone because the device is both unlocked and unregistered");
        // Create the Linphone manager if it doesn't exist yet
        if (CoreManager.getCore()==null){
            AppLog.debug("MyConnection","Creating LinphoneManager");
            CoreManager.initCore(context,true);
        }
        Core core = CoreManager.getCore();
        if (core==null){
            AppLog.debug("MyConnection","LinphoneManager still null");
            return;
        }
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        // With no default proxy config nothing is registered. When registration is disabled, it is
        // switched on inside edit()/done() so the change is applied before refreshRegister.
        if (proxyConfig==null || !proxyConfig.registerEnabled()){
            if (proxyConfig==null){
                return;
            }
            proxyConfig.edit();
            proxyConfig.enableRegister(true);
            proxyConfig.done();
        }

        proxyConfig.refreshRegister();
    }
    /**
     * Each call posts another copy of every task, because postDelayed does not replace pending
     * posts. The no-argument Handler binds to the calling thread's Looper, so this must run on a
     * thread that has one. Delays are 60000 ms for the one-shot timeout, checkIntervalMs for the
     * invalid-call poller and 2000 ms for the released-call poller.
     */
    private void scheduleCallCleanup(){
        AppLog.debug("MyConnection","Starting runnable tasks");
        if (timeoutHandler==null){
            timeoutHandler = new Handler();
        }
        timeoutHandler.postDelayed(callTimeoutTask,60000);
        if (invalidCallHandler==null){
            invalidCallHandler = new Handler();
        }
        invalidCallHandler.postDelayed(invalidCallTask,checkIntervalMs);
        if (releasedCallHandler==null){
            releasedCallHandler = new Handler();
        }
        releasedCallHandler.postDelayed(releasedCallTask,2000);
    }
    /**
     * The service stop or the LinphoneService.unregisterFromLinphone call happens only when the app
     * is not in the foreground. The pollers are removed in every case.
     */
    public void cleanUpResources(){
        if (!LinphoneService.applicationInForeground) {
            AppLog.debug("MyConnection", "cleanUpResources -- executing after push cancellation since app is not in foreground");
            // A ready service is stopped outright; otherwise only this class's Linphone
            // registration is dropped.
            if (LinphoneService.isReady()) {
                getContext().stopService(new Intent(Intent.ACTION_MAIN).setClass(getContext(), LinphoneService.class));
            }
            else{
                LinphoneService.unregisterFromLinphone(CallConnection.class.getName());
            }
        }
        AppLog.debug("MyConnection","cleanUpResources removeHandlers");
        removeHandlers();

    }
    public Context getContext(){
        return context;
    }

    /**
     * The connection is set active before the activity launches. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may not be an Activity. defaultFalse is set to true only for incoming
     * calls.
     */
    public void goToCallActivity(boolean isOutgoing){
        AppLog.debug("MyConnection", "goToCallActivity, is outgoing is " + isOutgoing);

        setActive();
        if (UserSession.instance!=null && !isOutgoing) {
            UserSession.instance.defaultFalse = true;
        }
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number",phoneNumber);
        context.startActivity(intent);
    }

    /**
     * True only when an audio state exists and lists at least one supported Bluetooth device.
     */
    public boolean hasBluetoothDevices(){
        return getCallAudioState()!=null && getCallAudioState().getSupportedBluetoothDevices()!=null && !getCallAudioState().getSupportedBluetoothDevices().isEmpty();
    }
    @Override
    public void onAbort() {
        // Terminates the matching Linphone call, then runs the same teardown as a local
        // disconnect.
        AppLog.debug("MyConnection", "onAbort");
        endCurrentCall();
        selfDestroy();
    }

    @Override
    public void onAnswer() {
        AppLog.debug("MyConnection", "onAnswer");

        if (CoreManager.getCore()!=null){
            // Calls are handled in list order: ignored calls are terminated, Connected calls are
            // paused so the new call can take over, and the first incoming call that matches this
            // number is accepted, which stops the loop. Calls after the accepted one are not
            // visited.
            for (Call call : CoreManager.getActiveCore().getCalls()) {
                AppLog.debug("onAnswer", "Call Address: " + Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()) + ", Ignored Call: "+UserSession.instance.codecAllowList.toString()  );
                if (isIgnoredCall(call)) {
                    AppLog.debug("MyConnection", "onAnswer executing but this call has been ignored -- ending call with address "+call.getRemoteAddressAsString() );
                    call.terminate();
                } else if (Call.State.Connected == call.getState()) {
                    AppLog.debug("MyConnection", "onAnswer executing, this call is in Connected state, so pausing call with address "+call.getRemoteAddressAsString());
                    call.pause();
                } else if (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call.getState()) {
                    if (!isIgnoredCall(call) && isCurrentCall(call)) {
                        AppLog.debug("MyConnection", "onAnswer executing and this is the call that corresponds to address -- answering call with address "+call.getRemoteAddressAsString());
                        call.accept();
                        break;
                    }
                }
            }
        }
        goToCallActivity(false);
        NotificationManagerCompat notificationMgr =  NotificationManagerCompat.from(context);
        // notificationId is assigned only in repostNotification, so it holds the hash of this
        // connection's call id once that has run and 0 before then.
        notificationMgr.cancel(notificationId);
        setActive();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCallAudioStateChanged(CallAudioState state) {
        AppLog.debug("MyConnection", "onCallAudioStateChanged");
        if (state == null) {
            return;
        }
        if (BluetoothPermissionUtils.hasPermission(context)) {
            // Remember the Bluetooth devices that can currently carry call audio
            connectedBluetoothDevices = state.getSupportedBluetoothDevices();
            if (connectedBluetoothDevices != null)
                for (BluetoothDevice device : connectedBluetoothDevices) {
                    if (device != null)
                        AppLog.debug("MyConnection", "BT Device -- Name: " + device.getName());
                }
            // When audio is routed to Bluetooth and CallActivity does not exist yet, it requests
            // audio on the first device the Bluetooth manager does not mark as non-audio. It then
            // returns early, so neither route listener is notified in that case.
            if (state.getRoute() == CallAudioState.ROUTE_BLUETOOTH && !CallActivity.isInstantiated()) {
                // Request audio on the first device the Bluetooth manager doesn't exclude
                for (BluetoothDevice device : connectedBluetoothDevices) {
                    if (!BluetoothManager.isNotAudioDevice(device.getBluetoothClass())) {
                        requestBluetoothAudio(device);
                        return;
                    }
                }
            }
        }
        // The route is forwarded to the listener set by setRouteListener and, when active, to the
        // outgoing-call screen's listener.
        if (routeListener!=null) {
            routeListener.onStatus(state.getRoute());
        }
        if (CallOutgoingActivity.isActive()){
            CallOutgoingActivity.getInstance().audioRouteListener.onStatus(state.getRoute());
        }



    }


    @Override
    public void onDisconnect() {
        // Local hang-up path, which does the same as onAbort.
        AppLog.debug("MyConnection", "onDisconnect - LOCAL");

        endCurrentCall();
        selfDestroy();

    }


    @Override
    public void onHold() {
        AppLog.debug("MyConnection", "onHold");
        Core core = CoreManager.getActiveCore();
        if (core != null) {
            // With calls present, only the call matching this number is paused. If none matches,
            // it returns before setOnHold, so the telecom state stays unchanged.
            if (core.getCallsNb() > 0) {
                AppLog.debug("MyConnection", "has calls");
                Call call = findCurrentCall();
                if (call==null){
                    AppLog.debug("MyConnection", "Call is null in onHold, aborting...");
                    return;
                }
                AppLog.debug("MyConnection", call.toString());
                AppLog.debug("MyConnection", call.getCallLog().getCallId());
                AppLog.debug("MyConnection", Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()));
                AppLog.debug("MyConnection", "Holding call with address "+call.getRemoteAddressAsString());
                call.pause();

            } else {
                core.pauseAllCalls();
            }
        }
        setOnHold();
    }

    @Override
    public void onPlayDtmfTone(char c) {
        AppLog.debug("MyConnection", "onPlayDtmfTone: " + c);
        // The tone is sent only to the call matching this number; with no core or no match it is
        // dropped.
        if (CoreManager.getCore()==null){
            return;
        }
        Call call = findCurrentCall();
        if (call!=null){

            AppLog.debug("MyConnection", "Sending dtmf to call with address "+call.getRemoteAddressAsString());
            call.sendDtmf(c);
        }

    }

    @Override
    public void onReject() {
        AppLog.debug("MyConnection", "onReject");

        Call call;
        // Without a core there is no SIP call to end, so only the connection is torn down.
        if (CoreManager.getCore()==null){
            selfDestroy();
            return;
        }
        // Terminates the first non-ignored call still in IncomingReceived or IncomingEarlyMedia,
        // without checking the number, and re-reads the call list on each pass.
        for(int i = 0; i < CoreManager.getActiveCore().getCallsNb(); i++) {
            call = CoreManager.getActiveCore().getCalls()[i];
            if (isIgnoredCall(call)) {
                AppLog.debug("MyConnection", "Call is ignored, continuing...");
                continue;
            }
            if (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call.getState()) {
                AppLog.debug("MyConnection", "Ending call with address "+call.getRemoteAddressAsString());
                call.terminate();
                break;
            }

        }
        selfDestroy();
    }

    @Override
    public void onSilence() {
        AppLog.debug("MyConnection", "onSilence");
        // If the incoming-call screen is showing, only its ringing stops. Otherwise
        // IncomingCallNotifier shows the incoming-call UI again for this number, caller name and
        // call id.
        if (CallIncomingActivity.isActive()){
            AppLog.debug("MyConnection","onSilence CallIncomingActivity.instance().stopRinging()");
            CallIncomingActivity.getInstance().stopRinging();
        }
        else{
            IncomingCallNotifier.showIncomingCallUi(true, context, phoneNumber, callerName, callId);
            AppLog.debug("MyConnection","onSilence !CallIncomingActivity.isInstantiated");
        }

    }

    @Override
    public void onUnhold() {
        AppLog.debug("MyConnection","onUnhold");
        Core core = CoreManager.getCore();
        if (core != null) {
            // With several calls it resumes the one matching this number, falling back to the
            // current call or the first call. For example, with two calls, no match and no current
            // call, it resumes getCalls()[0].
            if (core.getCallsNb() > 1) {
                Call call = findCurrentCall();

                if (call != null) {
                    AppLog.debug("MyConnection", "Resuming call with address "+call.getRemoteAddressAsString());
                    call.resume();
                }
                else{
                    if (core.getCurrentCall() == null) {
                        call = core.getCalls()[0];
                    } else {
                        call = core.getCurrentCall();
                    }
                    if (call != null) {
                        AppLog.debug("MyConnection", "Resuming call with address "+call.getRemoteAddressAsString());
                        call.resume();
                    }
                }
            }
            else if (core.getCallsNb() == 1){
                Call call;
                if (core.getCurrentCall() == null) {
                    call = core.getCalls()[0];
                } else {
                    call = core.getCurrentCall();
                }
                if (call != null) {
                    AppLog.debug("MyConnection", "Resuming call with address "+call.getRemoteAddressAsString());
                    call.resume();
                }
            }
        }
        setActive();
    }
    /**
     * Runs once, 60 s after scheduleCallCleanup, and does not reschedule, so it acts only if no
     * valid call exists at that moment.
     */
    private final Runnable callTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hasNoValidCalls(true)) {
                AppLog.debug("MyConnection", "call timeout handler posting");
                clearCallState();
                timeoutHandler.removeCallbacksAndMessages(null);
                releasedCallHandler.removeCallbacks(this);

            }
        }
    };

    /**
     * Re-posts itself every checkIntervalMs, at 5 s, 10 s and so on with the default, until the
     * service is ready and no valid call exists; a missing core counts as no call. It then clears
     * the shared state and stops.
     */
    private final Runnable invalidCallTask = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady() && hasNoValidCalls(true)) {
                AppLog.debug("MyConnection", "invalid call handler posting");
                clearCallState();
                invalidCallHandler.removeCallbacksAndMessages(null);
                releasedCallHandler.removeCallbacks(this);
            }
            else {
                invalidCallHandler.postDelayed(this, checkIntervalMs);
            }
        }
    };

    /**
     * Same pattern every 2000 ms, except that a missing core does not count as no call, so it
     * keeps polling until a core exists.
     */
    private final Runnable releasedCallTask = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady() && hasNoValidCalls(false)) {
                AppLog.debug("MyConnection", "released call handler posting");
                clearCallState();
                releasedCallHandler.removeCallbacksAndMessages(null);
                releasedCallHandler.removeCallbacks(this);
            }
            else {
                releasedCallHandler.postDelayed(this, 2000);
            }
        }
    };
    /**
     * Cancels every pending post but keeps the handlers, so a later scheduleCallCleanup reuses
     * them.
     */
    public void removeHandlers(){
        AppLog.debug("MyConnection","removeHandlers");
        if (invalidCallHandler != null) {
            invalidCallHandler.removeCallbacks(invalidCallTask);
            invalidCallHandler.removeCallbacksAndMessages(null);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(callTimeoutTask);
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (releasedCallHandler != null) {
            releasedCallHandler.removeCallbacks(releasedCallTask);
            releasedCallHandler.removeCallbacksAndMessages(null);
        }

    }
    /**
     * Hash of this connection's call id, set when it posts a notification for a number with no
     * pending call; onAnswer cancels the notification with it.
     */
    private int notificationId;
    /**
     * Builds a full-screen, ongoing call notification with answer and reject actions, and posts it
     * only for a new call id on a number with no pending call. For example, via "Main line" and
     * personName "reception" give content text of the R.string.via text followed by " Main line
     * (reception)".
     */
    public void repostNotification(String personName,
                                   String via
    ){
        String CHANNEL_CALL = "CallChannel";

        AppLog.debug("MyConnection","Reposting notification from MyConnection class");
        AppLog.debug("MyConnection onShowIncomingCallUi", "Creating notification for " + phoneNumber);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock temporaryWakelock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Incoming Call:"
                );

        // The wake lock turns the screen on and releases itself after 10 seconds; nothing here
        // releases it earlier.
        temporaryWakelock.acquire(10000);

        AppLog.debug("MyConnection","Wakelock posted");
        String contentText = context.getString(R.string.via) + " " + via + " (" + personName + ")";

        String contentTitle = context.getString(R.string.firebase_incoming_call);

        // Intent to open the incoming call screen
        Intent openIntent = new Intent(context, CallIncomingActivity.class);
        openIntent.putExtra("action","ring");
        openIntent.putExtra("number",phoneNumber);
        openIntent.putExtra("callername",callerName);
        openIntent.putExtra("callId",callId);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request codes taken from the call id keep each call's PendingIntents apart. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one with this call's data. FLAG_IMMUTABLE is required
        // by newer Android versions.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, CallIdHasher.hash(callId), openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Intent rejectIntent = new Intent(context, RejectCallReceiver.class);
        rejectIntent.putExtra("action","reject");
        rejectIntent.putExtra("number",phoneNumber);
        rejectIntent.putExtra("callername",callerName);
        rejectIntent.putExtra("callId",callId);
        rejectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, CallIdHasher.hash(callId), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Intent to answer the call
        Intent answerIntent = new Intent(context, CallActivity.class);
        answerIntent.putExtra("action","answer");
        answerIntent.putExtra("number",phoneNumber);
        answerIntent.putExtra("callername",callerName);
        answerIntent.putExtra("callId",callId);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All three PendingIntents share one request code. They stay distinct because
        // PendingIntent matching compares the target component, and the reject one is also a
        // broadcast rather than an activity.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, CallIdHasher.hash(callId), answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        int rejectIcon;
        int answerIcon;
        // Icon variants follow the current night mode so the action buttons stay visible.
        if (isDarkMode()) {
            answerIcon = R.drawable.ic_answer_call_white;
            rejectIcon = R.drawable.ic_reject_call_white;
        } else {
            answerIcon = R.drawable.ic_answer_call;
            rejectIcon = R.drawable.ic_call_reject;
        }

        // Build the full-screen intent notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, CHANNEL_CALL)
                .setSmallIcon(R.drawable.notification_app_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setColor(ContextCompat.getColor(this.context, R.color.primary))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(openPendingIntent)
                .setChannelId(CHANNEL_CALL)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setShowWhen(true)

                .setFullScreenIntent(openPendingIntent, true)


                .setTimeoutAfter(60000)

                .addAction(answerIcon, context.getString(R.string.firebase_answer), answerPendingIntent)
                .addAction(rejectIcon, context.getString(R.string.firebase_reject), rejectPendingIntent);

        // Display the notification
        NotificationManagerCompat notificationMgr =  NotificationManagerCompat.from(context);

        Notification notification = builder.build();
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled
        // or the user opens the notification shade. The builder's 60000 ms timeout removes it
        // after one minute.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Three cases. A call id already recorded as pending does nothing. A new id for a number
        // with no pending call is posted. A new id for a number that already has one is not
        // posted; the old id is mapped to the new one in outOfDateCallIds. For example, with
        // number 100 pending as A, a repost with B gives outOfDateCallIds {A→B} and
        // pendingCallIdsByNumber {100→B}.
        if (!pendingCallIdsByNumber.containsValue(callId)) {
            if (!pendingCallIdsByNumber.containsKey(phoneNumber)) {
                AppLog.debug("MyConnection", "Call ID: "+callId+", hash: "+CallIdHasher.hash(callId)+", number: "+phoneNumber);
                notificationId = CallIdHasher.hash(callId);
                // Without POST_NOTIFICATIONS it returns before the id is recorded in
                // pendingCallIdsByNumber, so a later repost for this call tries again.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                AppLog.debug("MyConnection", "repostLastNotificationButWithCallQueueInformation notificationManager.notify");
                notificationMgr.notify(notificationId, notification);
                AppLog.debug("MyConnection", "Notification posted");
                // Clears the shared rejected flag so this newly posted call starts out unrejected.
                RejectCallReceiver.setCallRejected(false);

                // Watchers and registration start only when LinphoneService.isRegistered is false and the
                // keyguard is not locked. Otherwise the notification is the only effect.
                if (!LinphoneService.isRegistered && !isDeviceLocked()) {
                    AppLog.debug("MyConnection","!LinphoneService.isRegistered && !isDeviceLocked()");
                    scheduleCallCleanup();
                    registerProxyIfNeeded();
                }
                else {
                    AppLog.debug("MyConnection"," NOT this (!LinphoneService.isRegistered && !isDeviceLocked())");
                    AppLog.debug("MyConnection", " Skipping startRunnableTasks()  and registerToLinphone()");
                }
            }
            else{
                AppLog.debug("MyConnection", "adding to outOfDateCallids");
                outOfDateCallIds.put(pendingCallIdsByNumber.get(phoneNumber), callId);
                AppLog.debug("MyConnection","outOfDateCallids currently...");
                AppLog.debug("MyConnection",outOfDateCallIds.toString());
            }
            // Records this call id as the newest one for the number on both the posted and the
            // superseded branch.
            pendingCallIdsByNumber.put(phoneNumber,callId);
        }
    }
    /**
     * Stops the pollers first, then reports the disconnect to telecom with cause OTHER before
     * destroy(), and finally removes the entry keyed by call id and number from the service.
     */
    public void selfDestroy(){
        AppLog.debug("MyConnection", "selfDestroy with address "+phoneNumber+", call id: "+callId+", and name: "+callerName);

        removeHandlers();
        setDisconnected(new DisconnectCause(DisconnectCause.OTHER));
        AppLog.debug("MyConnection", "setDisconnected");
        destroy();
        AppLog.debug("MyConnection","calling Destroy");
        MyConnectionService.connections.destroyConnection(callId,phoneNumber);

    }
    /**
     * Holds one listener, replaced on each call; passing null stops route updates, since
     * onCallAudioStateChanged checks for null.
     */
    public void setRouteListener(CallAudioRouteListener listener){
        this.routeListener = listener;
    }

}
