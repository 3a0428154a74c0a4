package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import app.call.MediaPickedListener;
import app.util.AppLog;

/** The chat's text box: also takes images and GIFs that the keyboard offers, and hands them to its callback. */
public class RichContentEditText extends AppCompatEditText {
    private static final String[] MIME_TYPES = {"image/png", "image/gif", "image/jpeg", "image/webp"};
    private MediaPickedListener callback;

    public RichContentEditText(Context context) {
        super(context);
    }

    public RichContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(MediaPickedListener callback) {
        this.callback = callback;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        if (connection == null || callback == null) {
            return connection;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, MIME_TYPES);
        return InputConnectionCompat.createWrapper(connection, editorInfo, (content, flags, options) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    content.requestPermission();
                } catch (Exception e) {
                    AppLog.error("RichContentEditText", "No access to the keyboard's content: " + e.getMessage());
                    return false;
                }
            }
            callback.onMediaPicked(content);
            return true;
        });
    }
}
