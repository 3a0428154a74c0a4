/*
 * Watches the avatar request made for a chat push. When the load fails, it queues a ChatImageTask,
 * so the notification still appears with the default avatar. When the load succeeds it returns
 * false and does nothing else, so the paired ChatBitmapTarget receives the bitmap. Returning false
 * from onLoadFailed also lets the request's normal failure handling go on to the target.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Map;

class ChatImageListener implements RequestListener<Bitmap> {
    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final String timestamp;
    final Map data;
    final Context context;

    /**
     * The argument order differs from ChatBitmapTarget: context comes before timestamp and data,
     * so check the order when adding fields.
     */
    ChatImageListener(String suffix, String displayName, String text, String session_id,
                      String messageId, Context context, String timestamp, Map<String, String> data) {
        this.suffix = suffix;
        this.name = displayName;
        this.text = text;
        this.sessionId = session_id;
        this.messageId = messageId;
        this.context = context;
        this.timestamp = timestamp;
        this.data = data;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new ChatImageTask(this));
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                     DataSource dataSource, boolean isFirstResource) {
        // Returning true here would mark the result as handled and keep the bitmap from reaching
        // ChatBitmapTarget.
        return false;
    }
}
