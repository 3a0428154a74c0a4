/*
 * Feeds FCM RemoteMessage payloads to MyFirebaseMessagingService and checks what reaches Telecom
 * and the notification shade. The Linphone core from CallFixture receives the SIP calls the tests
 * create. setUp registers a real MyConnectionService with Telecom's shadow, so an incoming call
 * announced by a push can be turned into a Connection. Chat and SMS notifications are found by the
 * hashCode of their session id, and awaitNotification waits until one holds an exact number of
 * messages. push() turns alternating key and value strings into the data map.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;

import app.call.CallFixture;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

/** Pushes: a call handed to telecom and answered there, a cancelled call, chat messages, and a reject from the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final CallFixture fixture = new CallFixture();
    private Core core;
    private MyFirebaseMessagingService push;
    private ShadowTelecomManager telecom;

    @Before
    public void setUp() {
        core = fixture.start();
        fixture.startFirebase();
        push = Robolectric.setupService(MyFirebaseMessagingService.class);
        telecom = shadowOf(fixture.app.getSystemService(TelecomManager.class));
        // Without a registered connection service, allowIncomingCall could not build a Connection
        // for the call a push reports.
        telecom.setConnectionService(Robolectric.setupService(MyConnectionService.class));
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void aCallPushGoesToTelecomWithTheCallerNameAndIsAnsweredThere() {
        // alert=call reports an incoming call. The service hands it to Telecom; allowing Telecom's
        // last incoming call then creates the Connection through MyConnectionService, with the
        // callername value as its display name.
        push.onMessageReceived(push("alert", "call", "callId", "c-1", "phonenumber", "1002", "callername", "Bob Brown"));
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertEquals("Bob Brown", connection.getCallerDisplayName());
        assertEquals(Connection.STATE_RINGING, connection.getState());

        // The SIP call arrives after the push. Answering through Telecom must accept it and bring
        // its streams up, which makes the connection active.
        Call call = core.receiveCall("sip:1002@demo.example");
        connection.onAnswer();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void aMissedCallCancelShowsAMissedCallAndBlocksALateCallPush() {
        // alert=cancel with missed_call set must post exactly one notification and record the call
        // id as cancelled.
        push.onMessageReceived(push("alert", "cancel", "callId", "c-2", "number", "1002", "missed_call", "1"));
        assertEquals(1, notifications().getActiveNotifications().length);
        assertTrue(MyFirebaseMessagingService.isCallCancelled("c-2", fixture.app));

        // A call push for the same id that arrives later must never reach Telecom.
        push.onMessageReceived(push("alert", "call", "callId", "c-2", "phonenumber", "1002", "callername", "Bob Brown"));
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
    }

    @Test
    public void chatPushesShowOneConversationWithAReplyBoxAndRepeatedTexts() throws Exception {
        push.onMessageReceived(push("type", "chat", "id", "m-1", "session_id", "s-chat-1", "timestamp", "2024-01-01 10:00:00",
                "from_uid", "1002@demo.example", "text", "ok", "participants", "null"));
        // The first action's saved intent is the inline reply for this session, and the action
        // carries a RemoteInput for the reply box.
        Notification first = awaitNotification("s-chat-1".hashCode(), 1);
        Intent reply = shadowOf(first.actions[0].actionIntent).getSavedIntent();
        assertEquals("notification_reply", reply.getAction());
        assertEquals("s-chat-1", reply.getStringExtra("notification_session_id"));
        assertNotNull(NotificationCompat.getAction(first, 0).getRemoteInputs());

        // Same text with a new message id and time: the same notification must grow to two
        // messages instead of treating the repeat as a duplicate.
        push.onMessageReceived(push("type", "chat", "id", "m-2", "session_id", "s-chat-1", "timestamp", "2024-01-01 10:01:00",
                "from_uid", "1002@demo.example", "text", "ok", "participants", "null"));
        awaitNotification("s-chat-1".hashCode(), 2);
    }

    @Test
    public void missedCallAndChatNotificationsArePostedOnChannelsThatExist() throws Exception {
        // Posts a missed-call notification and a chat notification. Each one's channel id must
        // then resolve to a channel registered with the manager; the assert message is that
        // channel id.
        push.onMessageReceived(push("alert", "cancel", "callId", "c-5", "number", "1002", "missed_call", "1"));
        push.onMessageReceived(push("type", "chat", "id", "m-5", "session_id", "s-chat-5", "timestamp", "2024-01-01 10:00:00",
                "from_uid", "1002@demo.example", "text", "ok", "participants", "null"));
        awaitNotification("s-chat-5".hashCode(), 1);
        // Exactly two, so neither post replaced the other.
        assertEquals(2, notifications().getActiveNotifications().length);
        for (android.service.notification.StatusBarNotification shown : notifications().getActiveNotifications()) {
            assertNotNull(shown.getNotification().getChannelId(), notifications().getNotificationChannel(shown.getNotification().getChannelId()));
        }
    }

    @Test
    public void eachMessageNotificationRepliesToItsOwnConversation() throws Exception {
        push.onMessageReceived(push("type", "chat", "id", "m-6", "session_id", "s-chat-6", "timestamp", "2024-01-01 10:00:00",
                "from_uid", "1001@demo.example", "text", "Lunch?", "participants", "null"));
        Notification chat = awaitNotification("s-chat-6".hashCode(), 1);
        // A second conversation of a different type is posted after the chat one.
        push.onMessageReceived(push("type", "sms", "id", "m-7", "session_id", "s-sms-7", "timestamp", "2024-01-01 10:01:00",
                "from_num", "15550109999", "dialed", "15550101001", "text", "Hi", "participants", "null"));
        awaitNotification("s-sms-7".hashCode(), 1);
        // The chat notification's reply intent and content intent must still name its own session
        // after the SMS notification is posted, so one conversation's pending intents do not pick
        // up another's extras.
        assertEquals("s-chat-6", shadowOf(chat.actions[0].actionIntent).getSavedIntent().getStringExtra("notification_session_id"));
        assertEquals("s-chat-6", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("session_id")); // a tap opens it too
    }

    @Test
    public void aRejectFromTheNotificationDeclinesTheRingingCallOnce() {
        Call call = core.receiveCall("sip:1002@demo.example");
        // Clears the receiver's static rejected state so an earlier test cannot decide this one.
        RejectCallReceiver.setCallRejected(false);
        Intent reject = new Intent(fixture.app, RejectCallReceiver.class).putExtra("action", "reject")
                .putExtra("number", "1002").putExtra("callId", "c-4");
        // The first reject must decline the ringing call, as its call log shows.
        new RejectCallReceiver().onReceive(fixture.app, reject);
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());

        // A new ringing call gets the same reject intent. The call must stay in IncomingReceived,
        // so a reject acts only once.
        Call next = core.receiveCall("sip:1002@demo.example");
        new RejectCallReceiver().onReceive(fixture.app, reject);
        assertEquals(Call.State.IncomingReceived, next.getState());
    }

    /** Waits for the chat notification with this id to hold the given number of messages. */
    private Notification awaitNotification(int id, int messages) throws InterruptedException {
        // Holds the last notification whose id and message count both match. The count must be
        // equal, so a notification already holding more messages does not match.
        Notification[] found = new Notification[1];
        CallFixture.settle(() -> {
            for (android.service.notification.StatusBarNotification shown : notifications().getActiveNotifications()) {
                // Only a notification with the wanted id is searched for a messaging style; for
                // any other, or one without a style, the result is null and it is skipped.
                NotificationCompat.MessagingStyle style = shown.getId() == id
                        ? NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown.getNotification()) : null;
                if (style != null && style.getMessages().size() == messages) {
                    found[0] = shown.getNotification();
                }
            }
            return found[0] != null;
        });
        // Fails with the expected count in the message when the wait ends without a match.
        assertNotNull("no chat notification with " + messages + " messages", found[0]);
        return found[0];
    }

    private NotificationManager notifications() {
        return (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments go key, value, key, value; an odd count throws on the missing value. For example,
     * push("type", "chat", "id", "m-1") builds the data {type=chat, id=m-1}.
     */
    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }
}
