/*
 * Call tests call start, then startFirebase if they need it, then stop in teardown, using settle
 * to wait for asynchronous work. start writes the logged-in flags and SIP credentials, grants
 * notification and microphone permissions, and resets LinphoneService's static fields by
 * reflection. It then creates the service and returns the core that CoreManager holds. stop clears
 * the static state that would otherwise leak into the next test run in the same JVM.
 */
package app.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.core.CoreManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Test fixture for the call jobs: the user is logged in and the login saved the SIP account
 * 1001@demo.example, as the login writes it; LinphoneService then runs and restores that account
 * on its core. The Linphone stand-in's core plays the other party.
 */
public final class CallFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LinphoneService> service;

    /** Saves the login's state, grants the call permissions and starts LinphoneService. */
    public Core start() {
        AndroidKeyStoreProvider.install();
        // Two flags are written, "logged_in" in the default prefs and "loggedin" in the user
        // preferences file. Both are set as the login leaves them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("logged_in", true).commit();
        app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean("loggedin", true).commit();
        // The SIP credentials go into the encrypted prefs, which is why the keystore provider is
        // installed first.
        SecurePrefs.createEncryptedPrefs(app).edit().putString("linphone_username", "1001")
                .putString("linphone_domain", "demo.example").putString("linphone_password", "k7Qm2Lx9Pa").commit();
        // A fresh UserSession, so state from an earlier test does not carry over. stop also
        // empties its codec allow list.
        UserSession.instance = new UserSession();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        try { // a new process: the service watches this test's Application, not the first one this JVM saw
            for (String name : new String[] {"application", "startedActivities"}) {
                java.lang.reflect.Field field = LinphoneService.class.getDeclaredField(name);
                field.setAccessible(true);
                // Both fields are static, so Field.set gets a null target: application becomes
                // null and startedActivities becomes 0. This must happen before the service is
                // built.
                field.set(null, name.equals("application") ? null : (Object) 0);
            }
        } catch (ReflectiveOperationException e) {
            // Fails the setup at once if either field cannot be found or set.
            throw new IllegalStateException(e);
        }
        // create() runs only onCreate. The core is read from CoreManager straight after, so
        // onCreate must be what sets it up.
        service = Robolectric.buildService(LinphoneService.class).create();
        return CoreManager.getCore();
    }

    /**
     * Starts Firebase the way the device does from the app's merged manifest and its project
     * config (library manifests are not merged here): registers the Firebase components of the
     * libraries (not firebase-sessions: the encoders-json on the class path is older than it needs)
     * and initialises the default app with placeholder project values, once per run.
     */
    public void startFirebase() {
        // Firebase apps live for the whole process, so once the default app exists, later calls in
        // the same run return at once.
        if (!FirebaseApp.getApps(app).isEmpty()) {
            return;
        }
        // Builds the component-discovery service entry that Firebase reads registrar names from.
        // Each metadata key names a registrar class under com.google.firebase, and the value is
        // the fixed marker string.
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.packageName = app.getPackageName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"FirebaseCommonKtxRegistrar", "ktx.FirebaseCommonLegacyRegistrar",
                "crashlytics.CrashlyticsRegistrar", "datatransport.TransportRegistrar",
                "installations.FirebaseInstallationsRegistrar", "messaging.FirebaseMessagingRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:com.google.firebase." + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        // The options are given in code instead of coming from a project config file.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1000000000:android:0000000000")
                .setApiKey("test-api-key").setProjectId("demo-project").build());
    }

    /** Stops the service (dropping the core) and forgets what the app keeps in static state. */
    public void stop() {
        // Clears the connection registry, passing this class as the caller.
        MyConnectionService.connections.clearConnections(CallFixture.class);
        // destroy runs the service's onDestroy, which drops the core.
        service.destroy();
        // Static flags and maps are reset so the next test starts with no transfer mode and no
        // leftover call ids.
        CallActivity.transferMode = false;
        UserSession.instance.codecAllowList.clear();
        CallConnection.pendingCallIdsByNumber.clear();
        CallConnection.outOfDateCallIds.clear();
    }

    /** Runs the main thread's due tasks, giving background threads up to five seconds to post theirs. */
    public static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms cap the wait at about five seconds, and the loop ends early once
        // done is true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle after the loop runs whatever was posted during the final sleep, even on
        // timeout. The method never fails by itself; callers assert afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
