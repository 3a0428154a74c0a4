package com.lanralin.snapmobileandroid.utilities.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import app.auth.AuthTokenManager;
import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.ImageLoader;
import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.UserSession;
import app.ui.ThemeUtils;
import app.util.AppLog;

import com.android.volley.VolleyError;

import com.yokonetworks.yokomobile.R;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.linphone.LinphoneActivity;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Receives notification broadcasts when user responds inline
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    private Context context;
    /** The SMS line and dialed number of the replied-to notification, carried into the reposted one. */
    private String replyFromNum, replyDialed;

    @Override
    public void onReceive (Context context, Intent intent) {
        AppLog.debug(TAG, "Intent received");

        // Both the async callbacks and the helpers read this field, so it must be set before any
        // of them runs.
        this.context = context;
        // Contacts and the session must be loaded before handling the reply. Later steps read
        // Account.contacts and UserSession.instance for the domain, user name, API root and device
        // lines.
        ensureAccountLoaded(context);
        UserSession.instance = ConfigLoader.loadSession(context);

        handleNotificationReply(intent);
    }

    private void handleNotificationReply(Intent intent) {
        String text = null;

        // Get the message
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        Bundle passedIntent = intent.getExtras();

        // Make sure the bundle is valid
        if (passedIntent != null) {
            // Get the message IF it wasn't stored somewhere else
            if (remoteInput != null) {
                // A typed reply is used when one is present. Otherwise the "text" extra is used,
                // which showReplyNotification sets to the shown message, so tapping Retry resends
                // the last text.
                text = remoteInput.getCharSequence("key_text_reply").toString();
            }
            else {
                text = passedIntent.getString("text");
            }

            // Get all other necessary data, like session id, etc
            String participants = passedIntent.getString("notification_participants");
            String sessionId = passedIntent.getString("notification_session_id");
            String fromNum = passedIntent.getString("notification_from_num");
            String fromUid = passedIntent.getString("notification_from_uid");
            String sessionName = passedIntent.getString("notification_session_name");
            String dialed = passedIntent.getString("notification_dialed");
            replyFromNum = fromNum;
            replyDialed = dialed;

            // If we have a participants list send a message to a group chat
            if (participants != null && !participants.equals("")) {
                // Long / short number type isn't stored in the notification bundle, so it has to be determined
                // based on the length of the portion of the participants string before the first comma

                String finalText = text;
                // isSms is true when the first participant chunk has at least 10 characters. For
                // example, "5551234567,1001" gives true and "1001,1002" gives false.
                sendInlineReply(text, sessionId, cleanParticipantList(participants), isLongNumber(participants), dialed,
                        new AuthTokenManager.SuccessCallback() {
                            @Override
                            public void onSuccess(String s, int i, Object o) {
                                AppLog.debug(TAG, "Group chat API response: " + s);
                                // Failed entries are cleared before reposting, so the new
                                // notification drops the failure line and the next failure count
                                // starts again at 1.
                                removeFailedMessages(sessionId);
                                showMessageNotification(fromUid, sessionId, finalText, participants, sessionName, true);
                            }
                        }, passedIntent);
            }
            // If we have a from_uid (not a group chat), send both a message to sync across devices and an on-net message
            else if (fromUid != null && !fromUid.equals("")) {
                // From_uid is a long number, so it needs to be sliced on @domain so only the phone number remains
                String destination = fromUid;
                // "1001@example" becomes "1001". A uid without "@" is sent as it is.
                if (fromUid.contains("@")) {
                    destination = fromUid.substring(0, fromUid.indexOf("@"));
                }

                // These copies exist because text is reassigned above, and the anonymous callbacks
                // can only capture effectively final locals.
                String finalText1 = text;

                sendInlineReply(text, sessionId, destination, false, dialed,
                        new AuthTokenManager.SuccessCallback() {
                            @Override
                            public void onSuccess(String s, int i, Object o) {
                                AppLog.debug(TAG, "On-net API response: " + s);
                                removeFailedMessages(sessionId);
                                showMessageNotification(fromUid, sessionId, finalText1, participants, sessionName, true);
                            }
                        }, passedIntent);

            }
            // If we have a from_num, it's an SMS session. Send sync and SMS messages.
            else if (fromNum != null && !fromNum.equals("")) {
                String finalText2 = text;
                // From_num is a short phone number
                sendInlineReply(text, sessionId, fromNum, true, dialed,
                        new AuthTokenManager.SuccessCallback() {
                            @Override
                            public void onSuccess(String s, int i, Object o) {
                                AppLog.debug(TAG, "SMS API response: " + s);
                                removeFailedMessages(sessionId);
                                showMessageNotification(fromUid, sessionId, finalText2, participants, sessionName, true);
                            }
                        }, passedIntent);
            }
        }
    }

    /**
     * Send inline reply response to server via HTTP API call
     * @param message - the message being sent
     * @param sessionId - the session id associated with the message, for both grouping and API call
     * @param destination - the destination the message will be sent to. This is a phone number for SMS, a long number for on-net messages, or a list of participants for a group message
     * @param isSms - whether or not the message is an SMS message
     * @param fromNum - the phone number that SMS messages will be sent out from
     * @param successCallback - the callback to invoke if the message send succeeds
     * @param originalIntentExtras - a bundle of information from the received notification needed to build a failure notification and retry the send if it fails
     */
    private void sendInlineReply(String message, String sessionId, String destination, boolean isSms, String fromNum,
                                 AuthTokenManager.SuccessCallback successCallback, Bundle originalIntentExtras) {
        String requestTag = "NotificationReceiver";
        AppLog.debug(requestTag, "Text: " + message + ", Session ID: " + sessionId + ", Destination: " + destination);

        HashMap<String, String> data = new HashMap<>();
        HashMap<String, String> markReadData = new HashMap<>();

        // Build data map required for sending a message
        data.put("object", "message");
        data.put("action", "create");
        data.put("domain", UserSession.getDomain());
        data.put("user", UserSession.getUserName());
        data.put("destination", (isSms) ? stripOwnNumber(destination) : destination);
        data.put("message", message);
        data.put("type", (isSms) ? "sms" : "chat");
        data.put("session_id", sessionId);

        // Add from_num to data map if message is an SMS
        if (isSms) {
            if (fromNum != null && !fromNum.equals("")) {
                data.put("from_num", fromNum);
            }
            else {
                // Without a dialed number, from_num is the device line found in the destination,
                // else the first device line. It is null when the session has no lines.
                fromNum = findMatchingLineNumber(destination);
                data.put("from_num", fromNum);
            }
        }

        // Build data map for messagesession API request
        markReadData.put("object", "messagesession");
        markReadData.put("action", "update");
        markReadData.put("domain", UserSession.getDomain());
        markReadData.put("user", UserSession.getUserName());
        markReadData.put("session_id", sessionId);
        markReadData.put("last_status", "read");

        // Send API request for message data map
        AuthTokenManager.sendSimpleRequest(
                context,
                UserSession.instance.getApiRoot(),
                data,
                successCallback,
                // On failure, show a message send failure notification with a retry button
                new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, int statusCode, Object context) {
                        AppLog.error(requestTag, "Failed sending inline reply");
                        // On failure the message goes back through the failure notification, whose
                        // Retry action carries it in the "text" extra.
                        retryFailedSend(originalIntentExtras, message);
                    }
                },
                new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(com.android.volley.NetworkResponse response, int statusCode, Object context) {

                    }
                });

        // Send API request for messagesession data map
        AuthTokenManager.sendSimpleRequest(
                context,
                UserSession.instance.getApiRoot(),
                markReadData,
                new AuthTokenManager.SuccessCallback() {
                    @Override
                    public void onSuccess(String s, int i, Object o) {
                        AppLog.debug(requestTag, "Successfully marked conversation as read");
                    }
                },
                new AuthTokenManager.ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, int statusCode, Object context) {
                        AppLog.error(requestTag, "Failed marking conversation as read");
                    }
                },
                new AuthTokenManager.ResponseHook() {
                    @Override
                    public void onNetworkResponse(com.android.volley.NetworkResponse response, int statusCode, Object context) {

                    }
                });
    }

    /**
     * When a message is sent from a notification, post a new notification reply to reflect sent message
     * @param fromUid - the innernet address of the message recipient
     * @param sessionId - the session id associated with the message, for both grouping and API call
     * @param message - the message that was sent
     * @param participants - the list of participants in this group chat, if applicable
     * @param sessionName - if the session is a group message and has a name, that name
     * @param isSuccess - whether the message was sent successfully
     */
    private void showMessageNotification(String fromUid, String sessionId, String message, String participants,
                                         String sessionName, boolean isSuccess) {
        // Get the contact associated with the message sender
        Contact sender = ContactUtility.findContact(UserSession.getUserName());

        // If message send failed, post a notification to reflect failure and provide a retry button
        if (!isSuccess) {
            // Build user for failure notification and template it into message style
            Person.Builder userBuilder = new Person.Builder()
                    .setName(getDeliveryFailedTitle(sessionId))
                    .setBot(false).setIcon(IconCompat.createWithBitmap(failureIcon()))
                    .setImportant(true);
            Person failureUser = userBuilder.build();
            // getDeliveryFailedTitle ran before this entry is added. It starts at 1 and adds each
            // earlier failure, so with two earlier failures the title reads "<title> (3)".
            long failedTime = new Date().getTime();

            androidx.core.app.NotificationCompat.MessagingStyle.Message failureMessage = new androidx.core.app.NotificationCompat.MessagingStyle.Message(
                    context.getString(R.string.message_delivery_failed_message), failedTime, failureUser);

            // Add failure message to list of active notifications
            ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> failedNotifications = MyFirebaseMessagingService.activeNotifications.get(sessionId);

            if (failedNotifications == null) {
                failedNotifications = new ArrayList<>();
            }

            failedNotifications.add(failureMessage);
            MyFirebaseMessagingService.activeNotifications.put(sessionId, failedNotifications);

            String finalFromUid = fromUid;
            // Each post gets a new timestamp extra on the activity intent.
            String returnRequest = "" + new Date().getTime();
            String partString = participants;
            String sessionNameString = sessionName;

            // Post failed message notification
            showReplyNotification(sessionId, returnRequest, sessionId, partString, sessionNameString, finalFromUid, failureUser,
                    failureIcon(), (sender != null)
                            ? sender.getDisplayName(context) : fromUid, message, false);
        }
        else {
            // If sender exists, the message was sent correctly and there is an avatar file, display that avatar
            if (sender != null && sender.getAvatarUrl() != null && !sender.getAvatarUrl().equals("")
                    && ImageLoader.canLoad(context)) {
                // sender is non-null inside both image callbacks because this branch is entered
                // only when it is. The bitmap is circle-cropped before use.
                ImageLoader.enqueue(new ImageLoader.ImageRequestBuilder(context).asBitmap()
                        .load(sender.getAvatarUrl())
                        .listener(new RequestListener<Bitmap>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                // If the avatar fails to load, post a new notification reply using the default avatar
                                String youString = context.getString(R.string.you);
                                Person.Builder userBuilder = new Person.Builder()
                                        .setName(youString)
                                        .setBot(false).setIcon(IconCompat.createWithBitmap(circleCrop(defaultAvatar())))
                                        .setImportant(true);
                                Person tempUser = userBuilder.build();
                                long tempTime = new Date().getTime();

                                androidx.core.app.NotificationCompat.MessagingStyle.Message message1 = new androidx.core.app.NotificationCompat.MessagingStyle.Message(
                                        message, tempTime, tempUser);

                                ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> currentNotifications = MyFirebaseMessagingService.activeNotifications.get(sessionId);

                                if (currentNotifications == null) {
                                    currentNotifications = new ArrayList<>();
                                }

                                currentNotifications.add(message1);
                                MyFirebaseMessagingService.activeNotifications.put(sessionId, currentNotifications);

                                showReplyNotification(sessionId, "" + new Date().getTime(), sessionId, participants, sessionName, fromUid, tempUser,
                                        circleCrop(defaultAvatar()), sender.getDisplayName(context), message, true);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                             DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                String senderName = context.getString(R.string.you);
                                Person.Builder userBuilder = new Person.Builder()
                                        .setName(senderName)
                                        .setBot(false).setIcon(IconCompat.createWithBitmap(circleCrop(bitmap)))
                                        .setImportant(true);
                                Person tempUser = userBuilder.build();
                                long tempTime = new Date().getTime();

                                androidx.core.app.NotificationCompat.MessagingStyle.Message message1 = new androidx.core.app.NotificationCompat.MessagingStyle.Message(
                                        message, tempTime, tempUser);

                                ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> currentNotifications = MyFirebaseMessagingService.activeNotifications.get(sessionId);

                                if (currentNotifications == null) {
                                    currentNotifications = new ArrayList<>();
                                }

                                currentNotifications.add(message1);
                                MyFirebaseMessagingService.activeNotifications.put(sessionId, currentNotifications);

                                showReplyNotification(sessionId, "" + new Date().getTime(), sessionId, participants, sessionName, fromUid, tempUser,
                                        circleCrop(bitmap), sender.getDisplayName(context), message, true);
                            }

                        }));
            } else {
                // If no avatar can be found, use default image file
                Person.Builder userBuilder = new Person.Builder()
                        .setName(context.getString(R.string.you))
                        .setBot(false).setIcon(IconCompat.createWithBitmap(circleCrop(defaultAvatar())))
                        .setImportant(true);
                Person tempUser = userBuilder.build();
                long tempTime = new Date().getTime();

                androidx.core.app.NotificationCompat.MessagingStyle.Message newMessage = new androidx.core.app.NotificationCompat.MessagingStyle.Message(
                        message, tempTime, tempUser);

                ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> currentMessages = MyFirebaseMessagingService.activeNotifications.get(sessionId);

                if (currentMessages == null) {
                    currentMessages = new ArrayList<>();
                }

                currentMessages.add(newMessage);
                MyFirebaseMessagingService.activeNotifications.put(sessionId, currentMessages);

                // Post no-avatar notification
                showReplyNotification(sessionId, "" + new Date().getTime(), sessionId, participants, sessionName, fromUid, tempUser,
                        circleCrop(defaultAvatar()), (sender != null)
                                ? sender.getDisplayName(context) : fromUid, message, true);
            }
        }
    }

    private void showReplyNotification(String finalSessionId, String returnRequest, String requestCode, String participants,
                                              String sessionName, String fromUid, Person receivedUser, Bitmap receivedBitmap,
                                              String sender, String message, boolean isSuccessful) {
        Intent intent = new Intent(context, LinphoneActivity.class);

        // Sender parameters
        intent.putExtra("starting_screen", "chat_tab");
        intent.putExtra("session_id", finalSessionId);
        intent.putExtra("timestamp", returnRequest);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        int notifyID;
        // The notification ID is the session id's hash, so every post for a session replaces the
        // same notification. A null or empty id always uses 1.
        if (requestCode != null && !requestCode.equals("")) {
            notifyID = requestCode.hashCode();
        }
        else {
            notifyID = 1;
        }

        // On Android 12 (S) and later, a PendingIntent must state its mutability. This one opens
        // LinphoneActivity on the chat tab for this session.
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification reply action handled by this receiver
        String notificationReplyLabel = context.getResources().getString(R.string.notification_reply_label);

        // Text entered is associated with key_text_reply
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(notificationReplyLabel)
                .build();

        Intent broadcastIntent = new Intent(context, NotificationReceiver.class);

        // Add all parameters needed for notification logic to handle user input
        broadcastIntent.putExtra("notification_session_id", finalSessionId);
        broadcastIntent.putExtra("notification_participants", participants);
        broadcastIntent.putExtra("notification_from_uid", fromUid);
        broadcastIntent.putExtra("notification_from_num", replyFromNum);
        broadcastIntent.putExtra("notification_dialed", replyDialed);
        broadcastIntent.putExtra("notification_id", notifyID);
        broadcastIntent.putExtra("notification_session_name", sessionName);
        broadcastIntent.putExtra("is_original", isSuccessful);
        // On the Retry action there is no typed reply, so handleNotificationReply falls back to
        // this "text" extra and resends the same message.
        broadcastIntent.putExtra("text", message);

        broadcastIntent.setAction("notification_reply");

        PendingIntent broadcastPendingIntent = null;

        // use the pending intent flag that is compatible with the installed Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            broadcastPendingIntent = PendingIntent.getBroadcast(context, notifyID, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            broadcastPendingIntent = PendingIntent.getBroadcast(context, notifyID, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Build action for inline reply to notification, or a retry action if the send failed
        androidx.core.app.NotificationCompat.Action replyAction = (isSuccessful)
                ? new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_send_24px,
                context.getString(R.string.notification_reply_label),
                broadcastPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).
                setAuthenticationRequired(true).build() :
                new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_send_24px,
                        context.getString(R.string.retry), broadcastPendingIntent)
                        .build();

        // Build messaging style with old notification replies added. Includes sender,
        // text, and time of each message
        androidx.core.app.NotificationCompat.MessagingStyle messageStyle = buildMessagingStyle(receivedUser, finalSessionId);

        boolean isGroupChat = false;

        // Group chats take their title from resolveConversationTitle, and their large icon shows
        // the participant count instead of the avatar.
        if (participants != null && !participants.equals("")) {
            // If there is a participants list, that means this is a group message. Set conversation title to that
            messageStyle.setGroupConversation(true).setConversationTitle(resolveConversationTitle(sessionName, participants));
            isGroupChat = true;
        }

        androidx.core.app.NotificationCompat.Builder senderNotificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "1")
                .setSmallIcon(R.drawable.notification_app_icon) // status bar icon
                .setLargeIcon((isGroupChat) ? createCountAvatar(participants) : receivedBitmap) // large icon (avatar)
                .setContentTitle(sender) // sender name
                .setContentText(message) // message text
                .setColor(context.getColor(R.color.primary)) // notification color
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi) // main activity intent to pass in activity info
                .setChannelId("1") // channel ID
                .setBadgeIconType(androidx.core.app.NotificationCompat.BADGE_ICON_SMALL)
                .setAutoCancel(true)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setStyle(messageStyle)
                .addAction(replyAction)
                .extend(new androidx.core.app.NotificationCompat.WearableExtender()
                        .addAction(replyAction));

        NotificationManagerCompat senderNotificationManager = NotificationManagerCompat.from(context);
        AppLog.debug("MyFirebaseMessagingService", "Notification ID for message (3): " + notifyID);

        // Post the notification
        senderNotificationManager.notify(notifyID, senderNotificationBuilder.build());
    }

    /**
     * The list is cleaned first, so "[\"5551234567@dom\"]" is measured as "5551234567", which is
     * 10 characters.
     */
    private boolean isLongNumber(String participants) {
        participants = cleanParticipantList(participants);

        String chunk;

        if (participants.contains(",")) {
            chunk = participants.substring(0, participants.indexOf(","));
        }
        else {
            chunk = participants;
        }

        return chunk.length() >= 10;
    }

    /**
     * A line number is removed only when a comma sits next to it. A destination that is just the
     * line number, with no comma, is returned unchanged.
     */
    private String stripOwnNumber(String destination) {
        String lineNumber = findMatchingLineNumber(destination);

        destination = destination.replaceAll("," + lineNumber, "");
        destination = destination.replaceAll(lineNumber + ",", "");

        return destination;
    }

    // Ensures account data is present in app before using it
    private void ensureAccountLoaded(Context context) {
        ArrayList<Contact> accountContacts = Account.contacts;

        if ((accountContacts == null || accountContacts.isEmpty()) && context != null) {
            ConfigLoader.loadContacts(context);
        }
    }

    // Removes domain, hard brackets, and quotation marks from participant lists
    private String cleanParticipantList(String sentParticipants) {
        // Only "@" plus the current domain is removed. Addresses on other domains keep their
        // suffix, and the later "@" split in buildParticipantNames handles them.
        String cleanParticipants = sentParticipants.replaceAll("@" + UserSession.getDomain(), "");
        cleanParticipants = cleanParticipants.replaceAll("\\[", "");
        cleanParticipants = cleanParticipants.replaceAll("]", "");
        return cleanParticipants.replaceAll("\"", "");
    }

    private Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // createBitmap throws when the drawable has no intrinsic size. failureIcon catches that
        // case.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    private Bitmap failureIcon() {
        try {
            boolean isDarkMode = ThemeUtils.isDarkMode(context);

            // If the drawable is not a VectorDrawable, the cast throws. Any exception here falls
            // back to the cropped default avatar.
            return (isDarkMode) ?
                    vectorToBitmap((VectorDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_sms_failed_white))
                    : vectorToBitmap((VectorDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_sms_failed_black));
        }
        catch (Exception e) {
            e.printStackTrace();

            return circleCrop(defaultAvatar());
        }
    }

    // Circle crop notification avatars for consistency
    private Bitmap circleCrop(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque circle has to be drawn before SRC_IN is set. The bitmap is then kept only
        // where the circle is. The radius is half the width, so a tall image loses its top and
        // bottom.
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,
                bitmap.getWidth()/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The output is always scaled to 100x100, whatever the input size, so a non-square input
        // is stretched.
        bitmap = Bitmap.createScaledBitmap(output, 100, 100, false);

        return bitmap;
    }

    /**
     * Retrieve the default avatar as a bitmap for notification purposes if the message sender can't be found
     * @return - a non-circle-cropped bitmap of the default avatar image
     */
    private Bitmap defaultAvatar() {
        // This returns the uncropped image. Callers apply circleCrop where a round avatar is
        // needed.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.gravitar_default);
    }

    /**
     * If multiple messages have failed in a row, create a compressed failure notification
     * that reflects how many consecutive failed messages there have been
     * @param sessionId - the session id tied to the failed messages
     * @return the title to use for the failure notification
     */
    private String getDeliveryFailedTitle(String sessionId) {
        // Store the number of failures
        int failureMessages = 1;

        // Get current list of notifications
        ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> currentNotifications = MyFirebaseMessagingService.activeNotifications.get(sessionId);

        // Increment failure count for every failure notification so far this session
        if (currentNotifications != null) {
            for (androidx.core.app.NotificationCompat.MessagingStyle.Message notification : currentNotifications) {
                String failureMessage = context.getString(R.string.message_delivery_failed_message);

                if (notification != null && notification.getText() != null && notification.getText().equals(failureMessage)) {
                    failureMessages++;
                }
            }
        }

        // If this is the first failure, set the failure title as typical
        if (failureMessages <= 1) {
            return context.getString(R.string.message_delivery_failed_title);
        }
        // If it's not the first failure the failure title should be followed
        // by a countup of how many consecutive failures have occurred
        else {
            return context.getString(R.string.message_delivery_failed_title) + " (" + failureMessages + ")";
        }
    }

    /**
     * Show the number of participants in a group message over an avatar icon
     * @param participants - the list of participants in the group message
     * @return an avatar bitmap showing the number of participants, or null if there are none
     */
    private Bitmap createCountAvatar(String participants) {
        // A null or empty participant list has no count icon, so the notification falls back to no
        // large icon from this method.
        if (participants == null || participants.equals("")) {
            return null;
        }

        String participantCount = countParticipants(participants);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gray_circle_notification);
        Bitmap workingBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(workingBitmap);

        canvas.drawBitmap(bitmap, 0f, 0f, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 115 absolute pixels on the resource bitmap. It does not scale with
        // display density.
        textPaint.setTextSize(115);
        textPaint.setAntiAlias(true);

        int xPos = (canvas.getWidth() / 2);
        // ascent is negative and descent positive, so subtracting half their sum centers the
        // digits vertically. For example, with ascent -107 and descent 28 the baseline sits at the
        // center plus 39.5.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        canvas.drawText(participantCount, xPos, yPos, textPaint);

        return workingBitmap;
    }

    private androidx.core.app.NotificationCompat.MessagingStyle buildMessagingStyle(Person receivedUser, String sessionId) {
        androidx.core.app.NotificationCompat.MessagingStyle messageStyle = new androidx.core.app.NotificationCompat.MessagingStyle(receivedUser);

        // Get all current notifications and add them to style one by one
        ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> allNotifications = MyFirebaseMessagingService.activeNotifications.get(sessionId);
        int deliveryFailures = 0;

        // allNotifications must not be null. Every caller in this class puts a list for sessionId
        // into activeNotifications before calling showReplyNotification, which calls this method.
        for (androidx.core.app.NotificationCompat.MessagingStyle.Message message : allNotifications) {
            if (message != null) {
                // Entries with null text count as failures too. However many failures there are,
                // they become one failure line at the end with the current time, so three failed
                // sends show one line, not three.
                if (message.getText() == null || message.getText().equals(context.getString(R.string.message_delivery_failed_message))) {
                    // If we encounter a failure:
                    // Increment failure count
                    deliveryFailures++;
                }
                else {
                    // If we encounter a valid message: append it onto the existing style
                    messageStyle.addMessage(message);
                }
            }
        }

        // After going through all current notifications, if there was at least 1 failure,
        // add a compressed failure message appended to the end of the list
        if (deliveryFailures > 0) {
            messageStyle.addMessage(context.getString(R.string.message_delivery_failed_message), new Date().getTime(), receivedUser);
        }

        return messageStyle;
    }

    private String countParticipants(String participantsList) {
        String sendingParticipants = cleanParticipantList(participantsList);
        // StringTokenizer skips empty tokens, so "a,,b" counts 2. Own addresses are counted here,
        // unlike in the title.
        StringTokenizer st = new StringTokenizer(sendingParticipants, ",");

        ArrayList<String> participants = new ArrayList<>();

        while (st.hasMoreTokens()) {
            participants.add(st.nextToken());
        }

        return participants.size() + "";
    }

    /**
     * Build a display string of participant names for the notification, leaving out own addresses.
     * @param participants - list of conversation participants
     * @return participant names joined with commas and "and"
     */
    private String buildParticipantNames(ArrayList<String> participants) {
        // "ChatApp" is returned only for empty input. If every entry is filtered out as the user's
        // own, the result is the empty string.
        if (participants == null || participants.isEmpty()) {
            return "ChatApp";
        }

        participants = excludeOwnAddresses(participants);

        AppLog.debug("getParticipantNames", participants.toString());

        String participantNames = "";

        for (int i = 0; i < participants.size(); i++) {
            String currentName = participants.get(i);
            int secondToLastIndex = participants.size() - 2;
            int lastIndex = participants.size() - 1;

            if (currentName.contains("@")) {
                currentName = currentName.substring(0, currentName.indexOf("@"));
            }

            // At each index, check whether to append currentName, the contact's first
            // name, "and", or a comma to participantNames
            if (ContactUtility.findContact(currentName) != null) {
                if (i == secondToLastIndex) {
                    participantNames += ContactUtility.findContact(currentName).getFirstName() + " and ";
                }
                else if (i != lastIndex) {
                    participantNames += ContactUtility.findContact(currentName).getFirstName() + ", ";
                }
                else {
                    participantNames += ContactUtility.findContact(currentName).getFirstName();
                }
            }
            else {
                if (i == secondToLastIndex) {
                    participantNames += currentName + " " + ((context != null)
                            ? context.getString(R.string.firebase_and) : "and") + " ";
                }
                else if (i != lastIndex) {
                    participantNames += currentName + ", ";
                }
                else {
                    participantNames += currentName;
                }
            }
        }

        return participantNames;
    }

    /**
     * This uses a substring match, so a line "1001" matches the destination "5551001234". The
     * first match in device list order wins. With no match the first line is returned, and with no
     * lines, null.
     */
    private String findMatchingLineNumber(String destination) {
        ArrayList<ContactNumber> lines = UserSession.instance.getSmsNumbers();

        if (lines == null || lines.isEmpty()) {
            return null;
        }

        for (ContactNumber destNumber : UserSession.instance.getSmsNumbers()) {
            if (destination.contains(destNumber.getNumber())) {
                return destNumber.getNumber();
            }
        }

        return UserSession.instance.getSmsNumbers().get(0).getNumber();
    }

    /**
     * remove(Object) drops only the first equal entry, so a repeated own address or line number
     * can stay in the list.
     */
    private ArrayList<String> excludeOwnAddresses(ArrayList<String> participants) {
        // Create temp clone for removing own addresses, so participants can
        // be displayed later without looping through own addresses again
        ArrayList<String> filteredParticipants = new ArrayList<>(participants);
        String partString = (UserSession.getUserName() + "@" + UserSession.getDomain());

        filteredParticipants.remove(partString);

        ArrayList<ContactNumber> lineNumbers = UserSession.instance.getSmsNumbers();

        if (lineNumbers != null && !lineNumbers.isEmpty()) {
            for (ContactNumber number : UserSession.instance.getSmsNumbers()) {
                filteredParticipants.remove(number.getNumber());
            }
        }

        return filteredParticipants;
    }

    private String resolveConversationTitle(String conversationName, String participants) {
        // If the conversation has a name, use it as the title
        if (conversationName != null && !conversationName.equals("")) {
            return conversationName;
        }

        participants = cleanParticipantList(participants);
        StringTokenizer st = new StringTokenizer(participants, ",");

        ArrayList<String> sendingParticipants = new ArrayList<>();

        while (st.hasMoreTokens()) {
            sendingParticipants.add(st.nextToken());
        }

        return buildParticipantNames(sendingParticipants);
    }

    private void removeFailedMessages(String sessionId) {
        // Get the current active notifications list
        HashMap<String, ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message>> activeNotifications = MyFirebaseMessagingService.activeNotifications;

        // If there are no active notifications, no failed messages can be attached to the current sessionId
        if (activeNotifications == null || activeNotifications.isEmpty()
                || !activeNotifications.containsKey(sessionId)) {
            return;
        }

        // Get the list of notifications for this sessionId, and initialize list of messages with no failed deliveries
        ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> relevantMessages = activeNotifications.get(sessionId);
        ArrayList<androidx.core.app.NotificationCompat.MessagingStyle.Message> nonFailedMessages = new ArrayList<>();

        // For all messages in this session, only keep those that have actually been delivered
        for (androidx.core.app.NotificationCompat.MessagingStyle.Message message : relevantMessages) {
            if (message != null && message.getText() != null
                    && !message.getText().equals(context.getString(R.string.message_delivery_failed_message))) {
                nonFailedMessages.add(message);
            }
        }

        // After looping through every message in this session, phase out the active notifications copy with
        // a successful deliveries-only version of the same message session
        activeNotifications.put(sessionId, nonFailedMessages);
    }

    private void retryFailedSend(Bundle passedBundle, String message) {
        if (passedBundle != null) {
            String participants = passedBundle.getString("notification_participants");
            String sessionId = passedBundle.getString("notification_session_id");
            String sessionName = passedBundle.getString("notification_session_name");
            String uid = passedBundle.getString("notification_from_uid");

            // Show a delivery failure notification with a retry action
            showMessageNotification(uid, sessionId, message, participants, sessionName, false);
        }
    }
}
