/*
 * Receives a loaded contact avatar for an SMS push and hands it, together with the message fields
 * captured at construction, to an SmsBitmapTask on the shared single-thread background executor.
 * Cropping and posting therefore happen on that thread, not in the image loader's callback. A
 * failed load never reaches this target's onResourceReady; SmsImageListener covers that case.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.Map;

class SmsBitmapTarget extends CustomTarget<Bitmap> {
    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final String timestamp;
    final Map data;
    final Context context;

    SmsBitmapTarget(String suffix, String displayName, String text, String sessionId,
                    String messageId, String timestamp, Map<String, String> data, Context context) {
        this.suffix = suffix;
        this.name = displayName;
        this.text = text;
        this.sessionId = sessionId;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.data = data;
        this.context = context;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {}

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new SmsBitmapTask(this, bitmap));
    }
}
