/*
 * Builds its whole layout in code: a black FrameLayout holding either an ImageView filled through
 * ImageLoader or a VideoView with playback controls, plus an optional age label. Nothing is
 * inflated from XML.
 */
package com.lanralin.snapmobileandroid.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.ImageLoader;
import app.util.AppLog;
import app.util.TimeAgoFormatter;

/**
 * Shows one chat picture or video on its own, on black, with its age below. Extras: "url" (the
 * server copy), "uri" (the local copy, preferred when given), "isPhoto" (picture, else video)
 * and "timestamp" ("yyyy-MM-dd HH:mm:ss").
 */
public class MMSFullscreenView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("uri");
        String url = getIntent().getStringExtra("url");
        String timestamp = getIntent().getStringExtra("timestamp");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // isPhoto defaults to true, so an intent without it shows a picture.
        if (getIntent().getBooleanExtra("isPhoto", true)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.ImageRequestBuilder builder = new ImageLoader.ImageRequestBuilder(this).into(image);
            // The local uri is loaded when given, otherwise the server url.
            ImageLoader.load(uri != null ? builder.fromUri(Uri.parse(uri)) : builder.fromUrl(url));
        } else {
            VideoView video = new VideoView(this);
            // Width fills the screen and height wraps the video, centred, so the frame sits in the
            // middle with black above and below.
            root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            video.setMediaController(new MediaController(this));
            video.setVideoURI(Uri.parse(uri != null ? uri : url));
            // Playback starts at once; the MediaController lets the user pause and seek.
            video.start();
        }
        if (timestamp != null) {
            TextView time = new TextView(this);
            time.setTextColor(Color.WHITE);
            // TimeAgoFormatter turns the timestamp into relative age text shown under the media.
            time.setText(TimeAgoFormatter.formatTimeAgo(timestamp, this));
            root.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        AppLog.debug("MMSFullscreenView", "Showing " + (uri != null ? uri : url));
        setContentView(root);
    }
}
