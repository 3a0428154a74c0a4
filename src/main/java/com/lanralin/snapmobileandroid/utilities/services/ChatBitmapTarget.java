/*
 * Receives a loaded contact avatar for a chat push and hands it, together with the message fields
 * captured at construction, to a ChatBitmapTask on the shared single-thread background executor.
 * Cropping the avatar and posting the notification therefore happen on that thread, not in the
 * image loader's callback. A failed load never reaches this target's onResourceReady;
 * ChatImageListener covers that case.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.Map;

class ChatBitmapTarget extends CustomTarget<Bitmap> {
    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final String timestamp;
    final Map data;
    final Context context;

    ChatBitmapTarget(String suffix, String displayName, String text, String session_id,
                     String messageId, String timestamp, Map<String, String> data, Context context) {
        this.suffix = suffix;
        this.name = displayName;
        this.text = text;
        this.sessionId = session_id;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.data = data;
        this.context = context;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {}

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new ChatBitmapTask(this, bitmap));
    }
}
