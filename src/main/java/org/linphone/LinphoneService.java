/*
 * Keeps one shared Linphone core alive and mirrors its state into static flags that other screens
 * read without holding the service. Three sources feed that state: the Android service lifecycle
 * (onCreate/onDestroy), the application's activity-lifecycle callbacks registered once by watch,
 * and one static core listener. startCore and stopCore are synchronized and keep the listener
 * attached to exactly the core recorded in trackedCore. ensureStarted can only act once watch has
 * stored the application or LinphoneActivity supplies a context. A process-wide foreground state
 * combines started activities with window focus and decides whether incoming calls are reported
 * directly.
 */
package org.linphone;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.auth.IncomingCallNotifier;
import app.core.CoreManager;
import app.util.AppLog;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Keeps the Linphone core alive: creates it through {@link CoreManager} when started (or already
 * when {@link #ensureStarted()} asks) and destroys it when stopped, and follows the default
 * account's registration ({@link #isRegistered}) and hands a call coming in while the app is in
 * the foreground (pushes bring the others) to {@link IncomingCallNotifier#onIncomingCall}. It
 * also tracks whether the app is in the foreground (any activity
 * started, or a dialog window holding focus), under the flag names its readers use.
 */
public class LinphoneService extends Service {
    private static final String TAG = "LinphoneService";

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the Android service
     * object exists.
     */
    private static LinphoneService instance;
    /**
     * Stored once by watch and never replaced; getAppContext falls back to the activity's context
     * while it is null.
     */
    private static Application application;
    /**
     * Incremented and decremented by the activity-lifecycle callbacks; any value above zero means
     * foreground.
     */
    private static int startedActivities;
    private static boolean windowFocused;

    /** True while the service exists. */
    public static volatile boolean instantiated;
    /** True while the default account (or, before one is set, the account just added) is registered. */
    public static volatile boolean isRegistered;
    /** The app is in the foreground; the four names are one state, set together. */
    public static volatile boolean foreground, inForeground, isInForeground, applicationInForeground;

    /**
     * The core the static listener is attached to. This lets startCore attach only once per core,
     * and lets stopCore detach from that same core before CoreManager destroys it.
     */
    private static Core trackedCore;
    private static final CoreListenerStub registrationListener = new CoreListenerStub() {
        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
            ProxyConfig defaultConfig = core.getDefaultProxyConfig();
            // Only the default account's state counts; with no default set, any account's change
            // counts. Example: with two accounts, a failure on the non-default one leaves
            // isRegistered unchanged.
            if (defaultConfig == null || defaultConfig == proxyConfig) {
                isRegistered = state == RegistrationState.Ok;
                AppLog.debug(TAG, "Registration " + state + ": " + message);
            }
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Only ringing calls while the app is in front are reported here; in the background
            // this listener does nothing with them.
            if (state == Call.State.IncomingReceived && isInForeground) {
                IncomingCallNotifier.onIncomingCall(getAppContext(), call.getRemoteAddress().getUsername(),
                        call.getRemoteAddress().getDisplayName(), call.getCallLog().getCallId());
            }
        }
    };

    /** The running service, or null. */
    public static LinphoneService instance() {
        return instance;
    }

    /** True once the service runs and its core exists. */
    public static boolean isReady() {
        return instantiated && CoreManager.getCore() != null;
    }

    /** The application, once an activity or this service has started; null before. */
    public static Context getAppContext() {
        return application != null ? application : LinphoneActivity.getAppContext();
    }

    /**
     * Creates the core now if there is none and starts the service unless it runs (needs an
     * activity or the service to have started once).
     */
    public static void ensureStarted() {
        Context context = getAppContext();
        // With neither the application nor an activity context known, nothing happens at all.
        if (context != null) {
            // The core is created synchronously before the service is asked to start, so callers
            // can use it immediately. The later onCreate calls startCore again, which only re-adds
            // the listener if the core differs.
            startCore(context);
            if (!instantiated) {
                context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService.class));
            }
        }
    }

    /** Destroys the core and stops the service (logout). */
    public static void deleteCoreAndDestroyService() {
        stopCore();
        if (instance != null) {
            instance.stopSelf();
        }
    }

    /** Creates the core if needed and follows its registration. */
    private static synchronized void startCore(Context context) {
        CoreManager.createAndStart(context, false);
        Core core = CoreManager.getCore();
        // The identity check keeps repeated starts from adding the same listener twice to one
        // core.
        if (core != null && core != trackedCore) {
            trackedCore = core;
            ProxyConfig proxyConfig = core.getDefaultProxyConfig();
            // Seeds the flag from the current state, because a core that registered before the
            // listener was attached would otherwise read as unregistered.
            isRegistered = proxyConfig != null && proxyConfig.getState() == RegistrationState.Ok;
            core.addListener(registrationListener);
        }
    }

    private static synchronized void stopCore() {
        if (trackedCore != null) {
            // Detaches first, so the static listener is not left on a core that is about to be
            // destroyed.
            trackedCore.removeListener(registrationListener);
            trackedCore = null;
        }
        CoreManager.destroy();
        isRegistered = false;
    }

    /** Turns registration off on the default account, so calls come by push again; tag names the caller. */
    public static void unregisterFromLinphone(String tag) {
        Core core = CoreManager.getCore();
        ProxyConfig proxyConfig = core == null ? null : core.getDefaultProxyConfig();
        AppLog.info(TAG, "Unregistering on request of " + tag);
        // edit() and done() bracket the change to the account settings. The flag below is cleared
        // even when there is no core or account.
        if (proxyConfig != null) {
            proxyConfig.edit();
            proxyConfig.enableRegister(false);
            proxyConfig.done();
        }
        isRegistered = false;
    }

    /** A window of the app (a dialog too) gained or lost focus. */
    public static void setWindowFocused(boolean focused) {
        windowFocused = focused;
        updateForeground();
    }

    /**
     * Same as setWindowFocused, under another name callers use.
     */
    public static void setWindowFocus(boolean focused) {
        setWindowFocused(focused);
    }

    public static void setHasFocus(boolean focused) {
        setWindowFocused(focused);
    }

    /** Keeps the application and counts its started activities, once per process. */
    public static synchronized void watch(Application app) {
        // Only the first non-null application is kept. Later calls, even with another application,
        // register no second set of callbacks.
        if (application != null || app == null) {
            return;
        }
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                updateForeground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero. An activity started before the callbacks were registered still
                // reports its stop, which would otherwise drive the count to -1.
                startedActivities = Math.max(0, startedActivities - 1);
                updateForeground();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                AppLog.verbose(TAG, "Created " + activity.getLocalClassName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppLog.verbose(TAG, "Resumed " + activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppLog.verbose(TAG, "Paused " + activity.getLocalClassName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                AppLog.verbose(TAG, "Saving " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppLog.verbose(TAG, "Destroyed " + activity.getLocalClassName());
            }
        });
    }

    private static void updateForeground() {
        // Either source is enough. Example: every activity stopped (count 0) but a dialog window
        // focused gives true; both false gives false for all four flags.
        boolean value = startedActivities > 0 || windowFocused;
        foreground = value;
        inForeground = value;
        isInForeground = value;
        applicationInForeground = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Covers a start by the system or by ensureStarted before any activity called watch.
        watch(getApplication());
        instance = this;
        instantiated = true;
        startCore(this);
        AppLog.info(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after the process is killed; onCreate
        // then starts the core again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other code reaches it through the static members.
        return null;
    }

    @Override
    public void onDestroy() {
        // The core goes first, while instance and instantiated still describe a running service.
        stopCore();
        instantiated = false;
        instance = null;
        AppLog.info(TAG, "Service destroyed");
        super.onDestroy();
    }
}
