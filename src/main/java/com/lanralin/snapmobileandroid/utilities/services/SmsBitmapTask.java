/*
 * Crops the loaded avatar into a circle and posts the SMS through showChatNotification. The title
 * is the display name alone for the bare " @ " suffix, otherwise name plus suffix, such as "Ann @
 * Team".
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.graphics.Bitmap;

class SmsBitmapTask implements Runnable {
    final SmsBitmapTarget owner;
    final Bitmap bitmap;

    SmsBitmapTask(SmsBitmapTarget o, Bitmap bmp) {
        owner = o;
        bitmap = bmp;
    }

    @Override
    public void run() {
        String name = owner.suffix.equals(" @ ") ? owner.name : owner.name + owner.suffix;
        Bitmap bmp = MyFirebaseMessagingService.makeCircular(bitmap);
        MyFirebaseMessagingService.showChatNotification(name, owner.text, owner.sessionId, owner.messageId, bmp, owner.timestamp, owner.data, owner.context);
    }
}
