package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.call.SwipeStateListener;

/**
 * Swipe control of the locked incoming-call screen, so a pocket touch cannot answer: a drag to the
 * right over a third of its width answers, a drag to the left declines. It shows the answer icon,
 * and the decline icon while dragged to the left.
 */
public class CallSwipeButton extends AppCompatImageView {
    private SwipeStateListener listener;
    private Drawable answerDrawable, declineDrawable;
    private float downX;

    public CallSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangeListener(SwipeStateListener listener) {
        this.listener = listener;
    }

    /** The answer icon. */
    public void setEnabledDrawable(Drawable drawable) {
        answerDrawable = drawable;
        setImageDrawable(drawable);
    }

    /** The decline icon. */
    public void setDisabledDrawable(Drawable drawable) {
        declineDrawable = drawable;
    }

    /** Replaces the decline icon: a queue call is ignored rather than rejected. */
    public void setHangupDrawableForCallQueueStatus(Drawable drawable) {
        declineDrawable = drawable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                setImageDrawable(dx < 0 && declineDrawable != null ? declineDrawable : answerDrawable);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setTranslationX(0);
                setImageDrawable(answerDrawable);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && Math.abs(dx) > getWidth() / 3f) {
                    listener.onStateChanged(dx > 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
