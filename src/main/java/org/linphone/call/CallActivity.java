/*
 * Shows the single call on the line and keeps that view in step with the core. While resumed, a
 * core listener re-renders on every call state change through showCall, which also closes the
 * screen once no call remains. An "answer" intent first cancels the call's notification, then
 * answers through the connection-service connection for that call if one exists, or else accepts
 * the matching ringing core call. Static flags (transferMode, openedFromCall) and the instance
 * accessor are shared with the dialer and other screens.
 */
package org.linphone.call;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.yokonetworks.yokomobile.R;

import app.auth.CallIdHasher;
import app.auth.ContactUtility;
import app.auth.PhoneFormatter;
import app.call.CallConnection;
import app.calls.Contact;
import app.core.CoreManager;
import app.util.AppLog;

import org.linphone.LinphoneActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.utils.LinphoneGenericActivity;

/**
 * The in-call screen. It shows the party and state of the running call, hangs up, and starts a transfer
 * through the dialer. Opened with action "answer" (extras number, callId) from a notification, it
 * first answers that ringing call. It closes once the core has no call left.
 */
public class CallActivity extends LinphoneGenericActivity {
    private static final String TAG = "CallActivity";
    /**
     * Set in onCreate and again in onResume, so it points at the most recently active instance.
     */
    private static CallActivity sInstance;
    /** True while the dialer's call button transfers the current call instead of calling. */
    public static boolean transferMode;
    /** Set when contact details are opened from this screen. */
    public static boolean openedFromCall;
    private TextView contactName, contactNumber;
    /**
     * Reacts to a change of any call, not only the shown one, since showCall picks the call
     * itself.
     */
    private final CoreListenerStub coreListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            showCall();
        }
    };

    public static boolean isInstantiated() {
        return sInstance != null;
    }

    public static CallActivity instance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.call_active);
        contactName = findViewById(R.id.contact_name);
        contactNumber = findViewById(R.id.contact_number);
        findViewById(R.id.hang_up).setOnClickListener(v -> hangUp());
        findViewById(R.id.transfer).setOnClickListener(v -> startTransfer());
        // The intent that created the screen may already be an answer request.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this request, not the one that
        // created the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sInstance = this;
        Core core = CoreManager.getCore();
        if (core != null) {
            // The listener is attached only between onResume and onPause. Changes made while
            // paused are picked up by the showCall call just below.
            core.addListener(coreListener);
        }
        showCall();
    }

    @Override
    protected void onPause() {
        Core core = CoreManager.getCore();
        if (core != null) {
            core.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have taken sInstance; clearing it unconditionally would
        // hide that one.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** A second call arrives while this screen is in front: the incoming-call screen opens for it. */
    public void startIncomingCall(String number) {
        Intent intent = new Intent(this, CallIncomingActivity.class);
        intent.putExtra("number", number);
        startActivity(intent);
    }

    /** The dialer placed the consultation call of an assisted transfer; transfer mode ends. */
    public void onAssistedTransferStarted() {
        transferMode = false;
        showCall();
    }

    private void handleIntent(Intent intent) {
        // Any other intent only opens the screen; the call is shown without being answered.
        if (intent == null || !"answer".equals(intent.getStringExtra("action"))) {
            return;
        }
        String number = intent.getStringExtra("number");
        String callId = intent.getStringExtra("callId");
        AppLog.debug(TAG, "Answering call from " + number + ", call id " + callId);
        // The notification to cancel has the hash of the call id as its id.
        NotificationManagerCompat.from(this).cancel(CallIdHasher.hash(callId));
        CallConnection connection = MyConnectionService.getConnection(callId, number);
        // When a connection exists, answering is left entirely to it and the core is not touched
        // here.
        if (connection != null) {
            connection.onAnswer();
            return;
        }
        Core core = CoreManager.getCore();
        if (core == null) {
            return;
        }
        for (Call call : core.getCalls()) {
            boolean ringing = call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia;
            // A null number accepts the first ringing call. Otherwise the number must equal
            // Contact.extractUsername of the call's remote URI.
            if (ringing && (number == null || number.equals(Contact.extractUsername(call.getRemoteAddress().asStringUriOnly())))) {
                // Other calls are paused first, so only the accepted call is active afterwards.
                core.pauseAllCalls();
                call.accept();
                return;
            }
        }
    }

    /** The call on the line now, else the first call; null when there is none. */
    private Call findCall() {
        Core core = CoreManager.getCore();
        if (core == null || core.getCallsNb() == 0) {
            return null;
        }
        // Prefers the active call. When every call is paused there is no current call, so the
        // first one is shown.
        return core.getCurrentCall() != null ? core.getCurrentCall() : core.getCalls()[0];
    }

    private void showCall() {
        Call call = findCall();
        if (call == null) {
            AppLog.debug(TAG, "No call left, finishing");
            // Resets transfer mode so the dialer is not left transferring a call that has ended.
            transferMode = false;
            finish();
            return;
        }
        String number = Contact.extractUsername(call.getRemoteAddress().asStringUriOnly());
        Contact contact = ContactUtility.findContact(number);
        // Falls back to the formatted number when no contact matches.
        contactName.setText(contact != null ? contact.getDisplayName(this) : PhoneFormatter.format(number));
        contactNumber.setText(PhoneFormatter.format(number));
        ((TextView) findViewById(R.id.call_state)).setText(call.getState().name());
    }

    private void hangUp() {
        Call call = findCall();
        if (call == null) {
            finish();
            return;
        }
        // The number is read before terminating so the connection can be looked up by call id and
        // number.
        String number = Contact.extractUsername(call.getRemoteAddress().asStringUriOnly());
        call.terminate();
        CallConnection connection = MyConnectionService.getConnection(call.getCallLog().getCallId(), number);
        if (connection != null) {
            // The connection is destroyed and also removed from the shared registry, so a later
            // lookup for this call finds nothing.
            connection.selfDestroy();
            MyConnectionService.connections.removeConnection(call.getCallLog().getCallId(), number);
        }
    }

    /** Opens the dialer in transfer mode; its call button then offers assisted or blind transfer. */
    private void startTransfer() {
        transferMode = true;
        Intent intent = new Intent(this, LinphoneActivity.class);
        // Brings an existing dialer activity forward instead of stacking a new one above this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
