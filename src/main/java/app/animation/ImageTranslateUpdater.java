/*
 * Animator listener that pans the image. On each frame it reads the matrix's X and Y offsets, lets
 * the controller adjust the animated translateX and translateY values, and post-translates by the
 * difference so the offsets land on those values. The animator must carry float values under both
 * names.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.widget.ImageView;

import app.imagezoom.ImageZoomController;

public class ImageTranslateUpdater extends ImageMatrixUpdater {
    public ImageTranslateUpdater(ImageZoomController target) {
        super(target);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ImageZoomController target = getTarget();
        ImageView imageView = target.getImageView();

        Matrix conversionMatrix = imageView.getImageMatrix();
        float[] matrixValues = getMatrixValues();
        conversionMatrix.getValues(matrixValues);

        // Translate by the difference between the animated target and the current offset.
        float transX = target.adjustMatrixValue(Matrix.MTRANS_X, (float) animation.getAnimatedValue("translateX")) - matrixValues[Matrix.MTRANS_X];
        // Example: a current Y offset of 10 and an adjusted target of 40 give a shift of 30.
        float transY = target.adjustMatrixValue(Matrix.MTRANS_Y, (float) animation.getAnimatedValue("translateY")) - matrixValues[Matrix.MTRANS_Y];
        conversionMatrix.postTranslate(transX, transY);
        imageView.invalidate();
    }
}
