/*
 * Contract between a zoomable image and the matrix animators: they read the view, have each target
 * value adjusted, then report each applied frame.
 */
package app.imagezoom;

import android.widget.ImageView;

/**
 * Zoomable image the matrix animators (app.animation) drive: gives the view, clamps a matrix value
 * the animation asks for, and hears each scaled frame.
 */
public interface ImageZoomController {

    ImageView getImageView();

    /** Value to put at matrixIndex (a Matrix.M* index) for the animated target value. */
    float adjustMatrixValue(int matrixIndex, float value);

    void onMatrixScaled();
}
