/*
 * An Android Animation that, on each frame, sets the circle's arc to the target angle scaled by
 * the interpolated progress.
 */
package app.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CircleView;

/**
 * Sweeps a CircleView's ring from no arc up to the given angle over the animation's duration.
 */
public class RingAnimation extends Animation {
    private final CircleView circle;
    private final int angle;

    public RingAnimation(CircleView circle, int angle) {
        this.circle = circle;
        this.angle = angle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs from 0 to 1: with angle 270 and a linear interpolator, the arc is
        // 135 halfway through.
        circle.setAngle(angle * interpolatedTime);
    }
}
