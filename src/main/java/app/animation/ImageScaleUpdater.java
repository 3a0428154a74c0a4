/*
 * Animator listener that drives the image's zoom. On each frame it reads the current matrix scale
 * and lets the controller adjust the animated target scale. It then post-scales the matrix around
 * the stored pivot by the ratio between the two, notifies the controller and redraws.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.widget.ImageView;

import app.imagezoom.ImageZoomController;

public class ImageScaleUpdater extends ImageMatrixUpdater {
    private float pivotX, pivotY;
    private boolean usePivot;
    public ImageScaleUpdater(ImageZoomController target, float pivotX, float pivotY) {
        super(target);
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.usePivot = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ImageZoomController target = getTarget();
        ImageView imageView = target.getImageView();
        // Without a drawable there is nothing to scale, so the frame is skipped.
        if (imageView.getDrawable() == null)
            return;

        Matrix conversionMatrix = imageView.getImageMatrix();
        float[] matrixValues = getMatrixValues();
        conversionMatrix.getValues(matrixValues);

        // Scale relative to the current scale so the matrix reaches the animated value.
        float animatedValue = target.adjustMatrixValue(Matrix.MSCALE_X, (float) animation.getAnimatedValue());
        // Example: a current scale of 2 and an adjusted target of 3 give a factor of 1.5, so after
        // postScale the X scale is 3.
        float scaleFactor = animatedValue / matrixValues[Matrix.MSCALE_X];
        if (usePivot) {
            conversionMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
        } else {
            conversionMatrix.postScale(scaleFactor, scaleFactor);
        }
        
        target.onMatrixScaled();
        // The matrix was changed in place, so invalidate is what makes the view redraw with it.
        imageView.invalidate();
    }
}
