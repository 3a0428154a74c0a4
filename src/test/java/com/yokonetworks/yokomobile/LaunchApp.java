/*
 * Runs the app's start under Robolectric as a host would and saves what the screen shows.
 * startHost installs the keystore provider, creates the startup provider and starts the API server
 * once. launchLauncher resolves and starts the launcher activity; follow then starts whatever
 * activities the app asked for, makes LinphoneService when no core exists, and returns the front
 * activity. idle and waitUntil move the main looper's clock, and closeAll ends every activity that
 * start added to the shared list. The static members let other tests reuse this host.
 */
package com.yokonetworks.yokomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import app.core.CoreManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.api.ApiStubServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The start: runs the launcher activity under Robolectric with the REST stand-in running and the
 * keystore stand-in installed, doing only the host's part (creating the startup provider, starting
 * the activities and the service the app asks for), and writes what the screen shows (PNG and visible texts) under target/.
 * On a first start the app asks for consent to the licence check; the start answers "Accept" as a
 * user would and records the screen again once the licence request has been answered.
 * Not a surefire test (name does not end in Test); run with
 *   mvn -q test-compile exec:exec@launch [-Dscreenshot=target/screenshots/launch.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * One server per JVM, shared by every caller of startHost.
     */
    private static ApiStubServer api;
    /**
     * Every activity brought up by start, in start order, so closeAll can end them newest first.
     */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        startHost();
        Activity front = launchLauncher();
        // The default is target/screenshots/launch.png. The licence shot and the text report are
        // named from it, for example launch-licence.png and launch.txt in the same folder.
        File shot = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
        List<String> report = new ArrayList<>();
        record(front, shot, report);
        Dialog consent = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts as the consent prompt; otherwise only the first screen
        // is recorded.
        if (consent instanceof AlertDialog && consent.isShowing()) {
            ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits up to 15 s for a different dialog to show; if none comes, the screen is
            // recorded anyway.
            waitUntil(() -> ShadowDialog.getLatestDialog() != consent && ShadowDialog.getLatestDialog().isShowing(), 15000);
            record(front, new File(shot.getPath().replace(".png", "-licence.png")), report);
        }
        // The report holds one header line per recorded screen, followed by that screen's visible
        // texts.
        Files.write(new File(shot.getPath().replace(".png", ".txt")).toPath(), report, StandardCharsets.UTF_8);
        System.out.println(String.join("\n", report));
    }

    private static void record(Activity front, File png, List<String> report) throws Exception {
        // Idling first lets pending layout and frames run, so the capture shows the settled
        // screen.
        idle();
        Screenshots.capture(front, png);
        report.add("== " + front.getClass().getName() + " -> " + png.getAbsolutePath());
        report.addAll(Screenshots.visibleTexts(front));
    }

    /** Installs the keystore stand-in and starts the REST stand-in once (port: -Dapi.port, else free). */
    public static synchronized ApiStubServer startHost() throws Exception {
        // Runs on every call, unlike the server start below.
        AndroidKeyStoreProvider.install();
        // the process start creates the manifest's startup provider (it starts WorkManager once)
        Robolectric.setupContentProvider(InitializationProvider.class, "com.yokonetworks.yokomobile.androidx-startup");
        if (api == null) {
            // The port comes from -Dapi.port; the default 0 lets the server pick a free one.
            api = ApiStubServer.start(Integer.getInteger("api.port", 0));
        }
        return api;
    }

    /** Starts the activity the manifest names MAIN/LAUNCHER and follows what it opens. */
    public static Activity launchLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        // When several activities match, the first one returned is used.
        main.setClassName(app, found.get(0).activityInfo.name);
        // The installed app is signed; the MSAL redirect URI (res/raw/auth_config_single_account)
        // names this local signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("yokomobile-local-signing-certificate".getBytes(StandardCharsets.UTF_8))};
        // If the launcher finishes itself in onCreate, start returns null and follow picks up what
        // it opened; if it opened nothing, the result is null.
        return follow(start(main));
    }

    /**
     * The host's part after an action: starts each app activity that was asked for (the last one
     * comes to the front) and LinphoneService when the app started it. Returns the front activity.
     */
    public static Activity follow(Activity front) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Started activities are taken in order and each one started becomes the front, so the
        // last one is returned. Intents for other packages or without a component are consumed and
        // skipped.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                Activity started = start(next);
                if (started != null) {
                    front = started;
                }
            }
        }
        while (shadowOf(app).getNextStartedService() != null) {
            // drained: the service is made below
        }
        // Both screens start LinphoneService when they resume; it asks through the first
        // Application it saw, which after earlier tests in this JVM is not this one, so the host
        // makes the service whenever no core exists yet.
        if (CoreManager.getCore() == null) {
            Robolectric.buildService(LinphoneService.class).create();
        }
        // Lets the new activities and the service run their pending main-thread work before the
        // front activity is returned.
        idle();
        return front;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent must name a component; follow only passes intents for this app's package.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finishes during onCreate is destroyed at once and never joins started;
        // null tells the caller it did not come to the front.
        if (controller.get().isFinishing()) {
            controller.destroy();
            return null;
        }
        // Runs the rest of the lifecycle up to visible, so the decor view is attached and can be
        // laid out and drawn.
        controller.start().postCreate(null).resume().visible();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Ends every activity the host started, as the end of the process would (between tests). */
    public static void closeAll() {
        // Newest first, the reverse of start order. finish() comes first so the activity is marked
        // finishing before its lifecycle is run down.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).get().finish();
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended by the app
            }
        }
        // Cleared so a later closeAll does not touch destroyed controllers.
        started.clear();
        idle();
    }

    /** Runs what is due on the main thread, letting its clock move on a little (frames, animations). */
    public static void idle() {
        // Each call moves the paused looper's clock on by 20 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Lets the main thread run (network replies arrive through it) until the condition holds;
     * counts real sleeps, since the app's clock only moves when the test moves it.
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time; a 15000 ms
        // limit gives at most 750 rounds. The condition is checked after idling, so work finished
        // by that idle is seen in the same round.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void main(String[] args) {
        // Lets the exec goal run the class outside surefire. Failures are printed, and the exit
        // status is 0 only when everything passed.
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        });
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
