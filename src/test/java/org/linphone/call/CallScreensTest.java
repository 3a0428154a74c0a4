/*
 * Drives the call screens under Robolectric against a Core that CallFixture starts before each
 * test and stops after it. Tests press views with performClick and act for the far end through
 * calls on Core and Call such as receiveCall, remoteAnswer, remoteDecline and remoteHangUp.
 * Screens the app starts are read from the shadow application's started-activity queue by
 * nextStarted and built with open, while openIncoming builds the incoming screen from a given
 * number. Each test tears down the controllers it built through pause, stop and destroy, so the
 * screens' lifecycle cleanup runs before the fixture stops.
 */
package org.linphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.call.CallFixture;
import app.voicemail.DialerFragment;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.yokonetworks.yokomobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.linphone.views.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager;

/** The call screens: dialing out from the dialer, and answering or declining a call that comes in. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own fixture, app
     * and Core.
     */
    private final CallFixture fixture = new CallFixture();
    private Core core;

    @Before
    public void setUp() {
        core = fixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void dialFromTheDialerThenTheRemoteAnswersAndTheUserHangsUp() {
        // The main screen comes back from a saved state, so it hosts just the dialer, not the tabs.
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).setup(new Bundle());
        DialerFragment dialer = new DialerFragment();
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, dialer).commitNow();
        // Keys are found by their label text, not by id. A label with no matching button makes
        // findButton return null, and performClick then throws NullPointerException.
        for (String key : new String[] {"1", "0", "0", "2"}) {
            findButton(dialer.requireView(), key).performClick();
        }
        assertEquals("1002", ((AddressText) dialer.requireView().findViewById(R.id.address)).getUnformattedNumber());

        // Pressing call turns the typed digits into the SIP URI's user part and clears the
        // dialer's address field, as the assertions below show.
        dialer.requireView().findViewById(R.id.call).performClick();
        Call call = core.getCurrentCall();
        assertEquals("sip:1002@demo.example", call.getRemoteAddress().asStringUriOnly());
        assertEquals(Call.State.OutgoingRinging, call.getState());
        assertEquals("", ((AddressText) dialer.requireView().findViewById(R.id.address)).getUnformattedNumber());

        // open consumes the started-activity queue up to CallOutgoingActivity and fails with a
        // message if the app never started it.
        ActivityController<CallOutgoingActivity> outgoing = open(CallOutgoingActivity.class);
        assertEquals("1002", text(outgoing.get(), R.id.contact_number));

        // After the remote answer, the outgoing screen must finish itself and start CallActivity,
        // which open then builds.
        call.remoteAnswer();
        assertTrue(outgoing.get().isFinishing());
        ActivityController<CallActivity> inCall = open(CallActivity.class);
        assertEquals("1002", text(inCall.get(), R.id.contact_number));

        inCall.get().findViewById(R.id.hang_up).performClick();
        assertEquals(0, core.getCallsNb());
        // The call was answered before the hang-up, so its log ends as Success, not as a missed or
        // declined call.
        assertEquals(Call.Status.Success, call.getCallLog().getStatus());
        assertTrue(inCall.get().isFinishing());
        // Controllers are destroyed in the reverse order of their creation.
        inCall.pause().stop().destroy();
        outgoing.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void anIncomingCallIsAnsweredFromItsScreen() throws Exception {
        // The incoming screen is built here from the "number" extra, not taken from the
        // started-activity queue, so this test does not depend on which intents the app queued.
        Call call = core.receiveCall("sip:1002@demo.example");
        ActivityController<CallIncomingActivity> incoming = openIncoming("1002");
        assertEquals("1002", text(incoming.get(), R.id.contact_number));

        incoming.get().findViewById(R.id.answer_button).performClick();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertTrue(incoming.get().isFinishing());
        // A queued CallActivity intent shows that answering moved on to the in-call screen.
        assertNotNull(nextStarted(CallActivity.class));
        incoming.pause().stop().destroy();
    }

    @Test
    public void anIncomingCallIsDeclinedFromItsScreenWithoutAMissedCallNotice() throws Exception {
        Call call = core.receiveCall("sip:1002@demo.example");
        ActivityController<CallIncomingActivity> incoming = openIncoming("1002");

        incoming.get().findViewById(R.id.decline_button).performClick();
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertEquals(0, core.getCallsNb());
        assertTrue(incoming.get().isFinishing());
        incoming.pause().stop().destroy();
        // A declined call must leave no notification, unlike a caller hanging up unanswered, which
        // leaves exactly one.
        assertTrue(notifications().getActiveNotifications().length == 0);
    }

    @Test
    public void aDeclineActsOnTheCallTheScreenShowsWhileAnotherRings() throws Exception {
        // Two calls ring at once, and the screen shows the second. The other call staying in
        // IncomingReceived shows that decline acted on the number on screen.
        Call other = core.receiveCall("sip:1003@demo.example");
        Call call = core.receiveCall("sip:1002@demo.example");
        ActivityController<CallIncomingActivity> incoming = openIncoming("1002");

        incoming.get().findViewById(R.id.decline_button).performClick();
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertEquals(Call.State.IncomingReceived, other.getState());
        incoming.pause().stop().destroy();
    }

    @Test
    public void aCallerWhoHangsUpBeforeAnAnswerLeavesAMissedCallNotice() throws Exception {
        Call call = core.receiveCall("sip:1002@demo.example");
        ActivityController<CallIncomingActivity> incoming = openIncoming("1002");
        incoming.pause().resume(); // a lock screen or a permission dialog on the way

        // Hanging up before an answer must finish the screen, and once it is destroyed, leave
        // exactly one notification and report CallIncomingActivity.isActive() as false.
        call.remoteHangUp();
        assertTrue(incoming.get().isFinishing());
        incoming.pause().stop().destroy();
        assertEquals(1, notifications().getActiveNotifications().length);
        assertFalse(CallIncomingActivity.isActive());
    }

    @Test
    public void aDeclinedOutgoingCallClosesTheCallingScreen() {
        // transferMode is a static flag on CallActivity and keeps its value across tests in the
        // same process, so it is set before placing the call.
        CallActivity.transferMode = false;
        // The call is placed through the CoreManager singleton directly, without the dialer.
        app.core.CoreManager.getInstance().placeCall("1003", "1003", true);
        Call call = core.getCurrentCall();
        ActivityController<CallOutgoingActivity> outgoing = open(CallOutgoingActivity.class);

        call.remoteDecline(Reason.Busy);
        assertTrue(outgoing.get().isFinishing());
        assertEquals(0, core.getCallsNb());
        // After a remote decline, no in-call screen may have been started.
        assertNull(nextStarted(CallActivity.class));
        outgoing.pause().stop().destroy();
    }

    @Test
    public void aSipCallWhileTheMainScreenIsInFrontOpensTheIncomingScreen() throws Exception {
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).setup(new Bundle());
        Call call = core.receiveCall("sip:1003@demo.example");
        // The number is read from the intent the app itself started for the incoming call, so the
        // test checks the extra the app passes.
        ActivityController<CallIncomingActivity> incoming = openIncoming(nextStarted(CallIncomingActivity.class).getStringExtra("number"));

        incoming.get().findViewById(R.id.answer_button).performClick();
        assertEquals(Call.State.StreamsRunning, call.getState());
        incoming.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void anOutgoingCallIsPlacedThroughTelecomAndItsConnectionHangsUp() {
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).setup(new Bundle());
        main.get().callNumber("1003", "1003");
        Call call = core.getCurrentCall();
        // The shadow holds the app's outgoing call request until allowOutgoingCall has the
        // connection service create its Connection.
        ShadowTelecomManager telecom = shadowOf(fixture.app.getSystemService(TelecomManager.class));
        Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        assertEquals(connection, MyConnectionService.getConnection(call.getCallLog().getCallId(), "1003"));
        assertEquals(Connection.STATE_DIALING, connection.getState());

        // Disconnecting the telecom Connection must also end the SIP call, leaving no calls in
        // Core.
        connection.onDisconnect();
        assertEquals(0, core.getCallsNb());
        main.pause().stop().destroy();
    }

    /**
     * CallFixture.settle is given the condition that the incoming_call label shows the
     * call_incoming text. The assertion after it fails the test if the label still differs when
     * settle returns.
     */
    private ActivityController<CallIncomingActivity> openIncoming(String number) throws InterruptedException {
        Intent intent = new Intent(fixture.app, CallIncomingActivity.class).putExtra("number", number);
        ActivityController<CallIncomingActivity> incoming = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup();
        String ringing = incoming.get().getString(R.string.call_incoming);
        CallFixture.settle(() -> ringing.equals(text(incoming.get(), R.id.incoming_call)));
        assertEquals(ringing, text(incoming.get(), R.id.incoming_call));
        return incoming;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = nextStarted(screen);
        assertNotNull(screen.getSimpleName() + " was not started", intent);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The next started activity of this class, skipping the others; null if none. */
    private Intent nextStarted(Class<? extends Activity> screen) {
        Intent intent;
        while ((intent = shadowOf(fixture.app).getNextStartedActivity()) != null) {
            // Intents with no component, such as implicit ones, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first button whose text equals the label.
     * contentEquals compares the text as a CharSequence, so styled button text still matches.
     * Returns null when no button matches.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
