package com.lanralin.snapmobileandroid.utilities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.auth.CallIdHasher;
import app.call.CallConnection;
import app.calls.Contact;
import app.core.CoreManager;
import app.util.AppLog;

import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;

/**
 * Handles the Reject action of an incoming-call notification (extras number, callername,
 * callId): it removes the notification and declines the ringing call, through the incoming-call
 * screen or the telecom connection when one holds it, otherwise on the core. A reject is handled
 * once per posted notification; posting one re-arms it with setCallRejected(false).
 */
public class RejectCallReceiver extends BroadcastReceiver {
    private static final String TAG = "RejectCallReceiver";
    private static boolean callRejected;

    public static void setCallRejected(boolean rejected) {
        callRejected = rejected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra("number");
        String callId = intent.getStringExtra("callId");
        AppLog.debug(TAG, "Reject for number " + number + ", call id " + callId + ", already rejected: " + callRejected);
        if (callRejected) {
            return;
        }
        callRejected = true;
        NotificationManagerCompat.from(context).cancel(CallIdHasher.hash(callId));
        if (CallIncomingActivity.isActive() && CallIncomingActivity.getInstance().isCallMatching(number, callId)) {
            CallIncomingActivity.getInstance().declineCall();
            return;
        }
        CallConnection connection = MyConnectionService.getConnection(callId, number);
        if (connection != null) {
            connection.onReject();
            return;
        }
        Core core = CoreManager.getCore();
        if (core == null) {
            return;
        }
        for (Call call : core.getCalls()) {
            boolean ringing = call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia;
            if (ringing && Contact.extractUsername(call.getRemoteAddress().asStringUriOnly()).equals(number)) {
                call.decline(Reason.Declined);
                return;
            }
        }
    }
}
