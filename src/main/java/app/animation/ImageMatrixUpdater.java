/*
 * Base for animator listeners that change an ImageZoomController's image matrix. It holds the
 * controller and a nine-entry buffer that subclasses fill from the matrix on each frame.
 */
package app.animation;

import android.animation.ValueAnimator;

import app.imagezoom.ImageZoomController;

public abstract class ImageMatrixUpdater implements ValueAnimator.AnimatorUpdateListener {
    private ImageZoomController target;
    private float[] matrixValues;

    public ImageMatrixUpdater(ImageZoomController target) {
        this.target = target;
        matrixValues = new float[9];
    }

    public ImageZoomController getTarget() {
        return target;
    }

    protected float[] getMatrixValues() {
        return matrixValues;
    }
}
