/*
 * Keeps the single core in a static instance that is set and cleared under the class lock, while
 * readers take an unlocked snapshot of it. createAndStart must run before any getter returns a
 * core. destroy clears the reference first, so getters return null at once, and then terminates
 * calls and stops the old core outside the lock. The online flag lives in the manager's
 * StatusHolder and starts false after a push start. AudioRouter is static and independent of the
 * core: it reaches the audio service through LinphoneService's app context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;

import app.auth.SecurePrefs;
import app.manager.CallManager;
import app.util.AppLog;

import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;

/**
 * Owns the app's one Linphone {@link Core}: {@link LinphoneService} (or the telecom and push code
 * when a call wakes the app) creates it with {@link #createAndStart}, everyone else reads it with
 * {@link #getCore()} (the other getters are the same core under the names their callers use; all
 * may return null while no core exists). It also places calls, opens conversations, routes call
 * audio and keeps whether this device has gone online since a push woke it.
 */
public final class CoreManager {
    private static final String TAG = "CoreManager";
    /**
     * Null before the first createAndStart and again after destroy; it is written only inside the
     * class lock.
     */
    private static CoreManager instance;
    /**
     * Exists for the whole process, even while no core exists.
     */
    private static final AudioRouter audioRouter = new AudioRouter();

    private final Context context;
    private final Core core;
    private final StatusHolder statusHolder = new StatusHolder();

    private CoreManager(Context context, Core core, boolean startedForPush) {
        this.context = context;
        this.core = core;
        // A push start leaves online false, so shouldGoOnline answers true until
        // StatusHolder.setOnline runs.
        statusHolder.online = !startedForPush;
    }

    /**
     * Creates the core once (nothing happens if one exists) and applies the SIP account kept from
     * the last login. startedForPush: a push or telecom request woke the app, so the device is not
     * online until a screen calls {@link StatusHolder#setOnline()}.
     */
    public static void createAndStart(Context context, boolean startedForPush) {
        // Prefers the application context, because the manager outlives every activity; it falls
        // back to the given context only when that is null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The check and the assignment share the lock, so two starts racing each other create only
        // one core.
        synchronized (CoreManager.class) {
            if (instance != null) {
                return;
            }
            instance = new CoreManager(appContext, Factory.instance().createCore(null, null, appContext), startedForPush);
        }
        AppLog.info(TAG, "Core created" + (startedForPush ? " for a push or telecom request" : ""));
        // Reads the saved microphone gain from the user preferences file, passing 0 dB as the
        // fallback.
        getCore().setMicGainDb(SecurePrefs.getFloatSafe(appContext.getSharedPreferences(
                appContext.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE), "mic_gain_db", 0));
        // Runs after instance is set, so the core already exists when the stored account is
        // applied.
        CallManager.getInstance().restoreAccount(appContext);
    }

    /** Same as {@link #createAndStart}. */
    public static void initCore(Context context, boolean startedForPush) {
        createAndStart(context, startedForPush);
    }

    /** Ends every call, stops the core and drops it; the next {@link #createAndStart} makes a new one. */
    public static void destroy() {
        CoreManager old;
        // Swapping the reference under the lock lets a new createAndStart proceed while the old
        // core is still shutting down below.
        synchronized (CoreManager.class) {
            old = instance;
            instance = null;
        }
        if (old != null) {
            // Terminates every call before stopping the core, so each call ends explicitly first.
            for (Call call : old.core.getCalls()) {
                call.terminate();
            }
            old.core.stop();
            AppLog.info(TAG, "Core destroyed");
        }
    }

    /** The manager, or null while no core exists. */
    public static CoreManager getInstance() {
        return instance;
    }

    /** The core, or null while none exists. */
    public static Core getCore() {
        // Reads instance once into a local, so a destroy between the check and the field read
        // cannot cause a NullPointerException.
        CoreManager manager = instance;
        return manager == null ? null : manager.core;
    }

    /**
     * These aliases all return getCore(); none of them waits for a core or checks its state.
     */
    public static Core getActiveCore() {
        return getCore();
    }

    public static Core requireCore() {
        return getCore();
    }

    public static Core getCoreUnchecked() {
        return getCore();
    }

    public static Core getCoreInstance() {
        return getCore();
    }

    public static Core getCoreOrNull() {
        return getCore();
    }

    public static Core getCoreForTransfer() {
        return getCore();
    }

    public static Core getCoreIfReady() {
        return getCore();
    }

    /** True while the core holds any call. */
    public static boolean isInCall() {
        Core core = getCore();
        // Counts calls in every state, including ringing or ending ones.
        return core != null && core.getCallsNb() > 0;
    }

    /**
     * True when the call pushed with this id or from this number already reached the core over
     * SIP and is still ringing, so it must not be added to the telecom system a second time.
     */
    public static boolean hasTelephonyConnection(String number, String callId) {
        Core core = getCore();
        if (core == null) {
            return false;
        }
        for (Call call : core.getCalls()) {
            // Only the two incoming ringing states count. For example, a push whose id matches a
            // call in IncomingReceived gives true, but once that call is answered the same push
            // gives false.
            boolean ringing = call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia;
            // A null id or number never matches, and either a matching id or a matching number is
            // enough.
            boolean sameId = callId != null && callId.equals(call.getCallLog().getCallId());
            boolean sameNumber = number != null && number.equals(call.getRemoteAddress().getUsername());
            if (ringing && (sameId || sameNumber)) {
                return true;
            }
        }
        return false;
    }

    /** True when a push woke the core and no screen has put the device online yet. */
    public static boolean shouldGoOnline() {
        CoreManager manager = instance;
        // False while no core exists, so a push with no core never asks to go online.
        return manager != null && !manager.statusHolder.online;
    }

    /** This device's online state, or a detached one while no core exists. */
    public static StatusHolder getStatusHolder() {
        CoreManager manager = instance;
        // Calling setOnline on the detached holder is not kept: the next call returns a fresh
        // holder, still offline.
        return manager == null ? new StatusHolder() : manager.statusHolder;
    }

    public static AudioRouter getAudioRouter() {
        return audioRouter;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls a number or SIP address; a bare number goes to the default account's domain, with
     * displayName shown for the remote party. openCallScreen: show the outgoing-call screen
     * (callers pass false while a call screen is already up, e.g. for a transfer). The call is
     * also placed through Telecom on the app's self-managed account, whose connection service
     * then makes its connection.
     */
    public void placeCall(String to, String displayName, boolean openCallScreen) {
        // A null or blank target places nothing and opens no screen.
        if (to == null || to.trim().isEmpty()) {
            return;
        }
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        Address identity = proxyConfig == null ? null : proxyConfig.getIdentityAddress();
        String uri = to.trim();
        if (!uri.contains(":") && !uri.contains("@") && identity != null) {
            uri = "sip:" + uri + "@" + identity.getDomain();
        } else if (!uri.contains(":")) {
            uri = "sip:" + uri;
        }
        if (displayName != null && !displayName.isEmpty() && !displayName.equals(to)) {
            uri = "\"" + displayName.replace("\"", "") + "\" <" + uri + ">";
        }
        Call call = core.invite(uri);
        // A failed invite stops here, so neither a telecom request nor a call screen follows.
        if (call == null) {
            AppLog.error(TAG, "Cannot call " + to);
            return;
        }
        AppLog.info(TAG, "Calling " + call.getRemoteAddress().asStringUriOnly());
        // Passes the remote username, the SIP call id and the given display name on with the
        // telecom request.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_CALLER_NUMBER", call.getRemoteAddress().getUsername());
        extras.putString("EXTRAS_CALL_ID", call.getCallLog().getCallId());
        extras.putString("EXTRAS_PUSH_CALLERNAME", displayName);
        Bundle request = new Bundle();
        // Ties the request to the app's phone account, which getOrCreatePhoneAccount supplies.
        request.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                MyFirebaseMessagingService.getOrCreatePhoneAccount(context).getAccountHandle());
        request.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE))
                .placeCall(Uri.fromParts("sip", call.getRemoteAddress().getUsername(), null), request);
        if (openCallScreen) {
            // NEW_TASK is required because context is the application context, not an activity.
            context.startActivity(new Intent(context, CallOutgoingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens the chat with a number in the main screen (which computes the session). fromCall:
     * opened from a call screen, which the chat then returns to.
     */
    public void openConversation(String number, String displayName, boolean fromCall) {
        if (fromCall) {
            // Only ever set to true here and never cleared, so the flag stays set until code
            // elsewhere resets it.
            CallActivity.openedFromCall = true;
        }
        AppLog.debug(TAG, "Opening conversation with " + (displayName == null ? number : displayName));
        // SINGLE_TOP makes a main screen already on top receive this intent instead of opening a
        // second copy; NEW_TASK is needed for the application context.
        context.startActivity(new Intent(context, LinphoneActivity.class)
                .putExtra("display_chat_from_call", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** Whether this device is online: set by a screen once the user is at the phone. */
    public static final class StatusHolder {
        /**
         * Plain, unsynchronized field; false unless setOnline runs or the manager was created
         * without a push.
         */
        private boolean online;

        /** Marks the device online and registers the accounts again so calls reach it at once. */
        public void setOnline() {
            online = true;
            Core core = getCore();
            if (core != null) {
                // Refreshes registrations only when a core exists, and does so after the flag is
                // set.
                core.refreshRegisters();
            }
        }
    }

    /** Routes call audio between earpiece and speaker when no telecom connection does it. */
    public static final class AudioRouter {
        /**
         * A private constructor, so the static field in CoreManager is the only router.
         */
        private AudioRouter() {
        }

        public void routeToSpeaker() {
            route(true);
        }

        public void routeToEarpiece() {
            route(false);
        }

        /** Puts the audio in call mode while a call screen is up, back to normal after. */
        public void setCallActive(boolean active) {
            AudioManager audioManager = audioManager();
            if (audioManager != null) {
                // Makes no change when no audio service is reachable yet.
                audioManager.setMode(active ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            }
        }

        private void route(boolean speaker) {
            AudioManager audioManager = audioManager();
            if (audioManager != null) {
                // Bluetooth SCO is switched off first; otherwise audio would stay on the headset
                // and the speaker setting would have no effect.
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.setSpeakerphoneOn(speaker);
            }
            // Logged even when no audio service was found and nothing was changed.
            AppLog.debug(TAG, "Audio routed to " + (speaker ? "speaker" : "earpiece"));
        }

        private static AudioManager audioManager() {
            Context context = LinphoneService.getAppContext();
            return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }
}
