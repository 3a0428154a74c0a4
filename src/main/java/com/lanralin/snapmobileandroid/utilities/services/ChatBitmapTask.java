/*
 * Crops the loaded avatar into a circle and posts the chat notification. The title is the display
 * name alone when the suffix is the bare " @ " marker, otherwise name plus suffix, for example
 * "Ann" and " @ Team" give "Ann @ Team".
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.graphics.Bitmap;

class ChatBitmapTask implements Runnable {
    final ChatBitmapTarget owner;
    final Bitmap bitmap;

    ChatBitmapTask(ChatBitmapTarget o, Bitmap bmp) {
        owner = o;
        bitmap = bmp;
    }

    @Override
    public void run() {
        String name = owner.suffix.equals(" @ ") ? owner.name : owner.name + owner.suffix;
        Bitmap bmp = MyFirebaseMessagingService.makeCircular(bitmap);
        MyFirebaseMessagingService.showChatNotification(name, owner.text, owner.sessionId,
                owner.messageId, bmp, owner.timestamp, owner.data, owner.context);
    }
}
