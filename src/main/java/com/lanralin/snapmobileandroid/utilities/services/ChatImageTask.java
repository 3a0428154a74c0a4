/*
 * Posts a chat notification with the circular default avatar after the contact's avatar failed to
 * load. It uses the fields captured by ChatImageListener and the same bare " @ " title rule as
 * ChatBitmapTask.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.graphics.Bitmap;

class ChatImageTask implements Runnable {
    final ChatImageListener owner;

    ChatImageTask(ChatImageListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String name = owner.suffix.equals(" @ ") ? owner.name : owner.name + owner.suffix;
        Bitmap bmp = MyFirebaseMessagingService.getDefaultAvatar(owner.context);
        bmp = MyFirebaseMessagingService.makeCircular(bmp);
        MyFirebaseMessagingService.showChatNotification(name, owner.text, owner.sessionId, owner.messageId, bmp, owner.timestamp, owner.data, owner.context);
    }
}
