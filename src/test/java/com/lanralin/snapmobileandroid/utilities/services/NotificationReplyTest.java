/*
 * Drives NotificationReceiver with inline-reply intents against the local ApiStubServer and
 * inspects the notification it posts for the session. setUp starts the call fixture and the server
 * on a free port, stores a saved session pointing at that server, and sets the static
 * ApiManager.accessToken; tearDown nulls the token and stops both. The chat test fetches and saves
 * a real token before replying, then asks the server whether the message was stored. The SMS test
 * saves no token and expects a Retry action that carries everything needed to send again.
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

import androidx.core.app.NotificationCompat;

import app.api.ApiManager;
import app.auth.SecurePrefs;
import app.auth.StatusHolder;
import app.call.CallFixture;

import com.yokonetworks.yokomobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiStubServer;

/** Inline replies from a message notification: sent and shown as the user's, or refused and offered again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest {
    private final CallFixture fixture = new CallFixture();
    private ApiStubServer server;
    private String api;

    @Before
    public void setUp() throws Exception {
        fixture.start();
        // Port 0 lets the server pick a free port; the URL built from it is the one the app calls.
        server = ApiStubServer.start(0);
        api = "https://localhost:" + server.getPort() + "/ns-api/";
        // The session the app kept after user 1001 logged in (test code only).
        SecurePrefs.createEncryptedPrefs(fixture.app).edit().putString("saved_user_session",
                "{\"userName\":\"1001\",\"domain\":\"demo.example\",\"apiUrl\":\"" + api + "\"}").commit();
        // Static and shared, so tearDown resets it to null to keep the value from reaching other
        // test classes in the same JVM.
        ApiManager.accessToken = "";
    }

    @After
    public void tearDown() {
        ApiManager.accessToken = null;
        server.stop();
        fixture.stop();
    }

    @Test
    public void aChatReplyIsSentAndShownAsTheUsersOwnMessage() throws Exception {
        // A password grant against the local server; the access_token from its JSON reply is saved
        // under "accesstoken" in the encrypted prefs before the receiver runs.
        String token = new JSONObject(ApiManager.postRequest(api + "oauth2/token/", "grant_type=password&client_id=mobile-demo"
                + "&client_secret=demo-secret-4f9a&username=1001@demo.example&password=alice-1001",
                new StatusHolder(-1), 5000, 5000, false, "test")).getString("access_token");
        SecurePrefs.createEncryptedPrefs(fixture.app).edit().putString("accesstoken", token).commit();

        // The receiver is called directly, as the system would call it after the user typed into
        // the reply box; from_uid carries the other party of the chat.
        new NotificationReceiver().onReceive(fixture.app, reply("s-chat-2").putExtra("notification_from_uid", "1002@demo.example"));

        // Notifications are keyed by the session id's hashCode, which await() matches.
        Notification shown = await("s-chat-2");
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown);
        // The reply must be appended as the last message of the conversation style, with the app's
        // "you" string as its sender.
        NotificationCompat.MessagingStyle.Message last = style.getMessages().get(style.getMessages().size() - 1);
        assertEquals("On my way", last.getText().toString());
        assertEquals(fixture.app.getString(R.string.you), last.getPerson().getName().toString());
        // Reads the session back from the server; if the text is missing, the assert message
        // prints the whole reply.
        String stored = ApiManager.postRequest(api, "object=message&action=read&session_id=s-chat-2&domain=demo.example&user=1001&format=json",
                new StatusHolder(-1), 5000, 5000, false, "test");
        assertTrue(stored, stored.contains("On my way"));
    }

    @Test
    public void aRefusedSmsReplyOffersARetryThatStillKnowsTheLine() throws Exception {
        // No access token was saved here, unlike in the chat test; the test expects the reply not
        // to go through.
        new NotificationReceiver().onReceive(fixture.app, reply("s-sms-1")
                .putExtra("notification_from_num", "15550109999").putExtra("notification_dialed", "15550101001"));

        Notification shown = await("s-sms-1");
        // The first action must become Retry. Its saved intent repeats the text and both number
        // extras, so pressing it can resend on the same line without the first intent.
        assertEquals(fixture.app.getString(R.string.retry), shown.actions[0].title.toString());
        Intent retry = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals("On my way", retry.getStringExtra("text"));
        assertEquals("15550109999", retry.getStringExtra("notification_from_num"));
        assertEquals("15550101001", retry.getStringExtra("notification_dialed"));
    }

    /** The reply the user sent from a notification's reply box (or Retry) of a session. */
    private Intent reply(String sessionId) {
        // Both tests send the same text, so the retry check and the stored-message check compare
        // against it.
        return new Intent(fixture.app, NotificationReceiver.class).setAction("notification_reply")
                .putExtra("notification_session_id", sessionId).putExtra("text", "On my way");
    }

    private Notification await(String sessionId) throws InterruptedException {
        NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        // CallFixture.settle is handed a check that scans the active notifications for the
        // session's id; the last match wins.
        CallFixture.settle(() -> {
            for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
                if (n.getId() == sessionId.hashCode()) {
                    shown[0] = n.getNotification();
                }
            }
            return shown[0] != null;
        });
        // Fails with the session id in the message when no notification appeared.
        assertNotNull("no notification for " + sessionId, shown[0]);
        return shown[0];
    }
}
