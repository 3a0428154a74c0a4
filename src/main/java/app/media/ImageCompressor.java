/*
 * Decodes an image file in two passes, first reading only its bounds, then decoding at the largest
 * power-of-two sample size that stays at or above the target, and finally scales exactly to the
 * target and rotates in one createBitmap.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import app.util.AppLog;

import java.io.IOException;

/**
 * Shrinks a picture file that is still too big to send: decodes it scaled down to fit within
 * 816 x 612 pixels (either orientation), keeping its aspect ratio, and turns it upright from its
 * EXIF orientation. Returns null when the file cannot be decoded.
 */
public final class ImageCompressor {

    private static final String TAG = "ImageCompressor";
    private static final float MAX_LONG_SIDE = 816f;
    private static final float MAX_SHORT_SIDE = 612f;
    private static ImageCompressor instance;

    private ImageCompressor() {
    }

    public static synchronized ImageCompressor getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCompressor();
        }
        return instance;
    }

    public Bitmap compress(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            AppLog.error(TAG, "Cannot decode " + filePath);
            return null;
        }
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        // One factor for both sides keeps the aspect ratio, capped at 1 so small images keep their
        // size; e.g. 4000x3000 gives min(816/4000, 612/3000) = 0.204, so the target is 816x612,
        // while a 600x400 image gets 1.
        float scale = Math.min(1f, Math.min(MAX_LONG_SIDE / longSide, MAX_SHORT_SIDE / shortSide));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while half the current subsampled size still reaches the target
        // on both sides; for 4000x3000 at 0.204 it stops at 4 (1000x750), since 4000/8 = 500 is
        // below 816.
        while (bounds.outWidth / (options.inSampleSize * 2) >= bounds.outWidth * scale
                && bounds.outHeight / (options.inSampleSize * 2) >= bounds.outHeight * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(filePath, options);
        if (decoded == null) {
            AppLog.error(TAG, "Cannot decode " + filePath);
            return null;
        }
        // Target size comes from the original bounds, not the decoded bitmap, with at least one
        // pixel per side.
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        Matrix matrix = new Matrix();
        // The remaining scale maps the subsampled bitmap onto the target, e.g. 816/1000 in the
        // example above; rotation comes after scaling, so for 90 and 270 the result has width and
        // height swapped.
        matrix.postScale((float) width / decoded.getWidth(), (float) height / decoded.getHeight());
        matrix.postRotate(rotationOf(filePath));
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        AppLog.debug(TAG, "Compressed " + bounds.outWidth + "x" + bounds.outHeight + " to " + result.getWidth() + "x" + result.getHeight());
        return result;
    }

    /**
     * Maps the EXIF orientation tag to degrees of rotation; mirrored orientations, a missing tag
     * and read errors give 0.
     */
    private static int rotationOf(String filePath) {
        try {
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
