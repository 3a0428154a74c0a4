/*
 * Checks the media-reading permission this Android version needs and reacts to the screen's
 * request and its answer. permissions() picks the set from the SDK level, hasPermission needs
 * every one of them, requestPermission only logs whether this is a repeat ask, and
 * onPermissionGranted wakes observers of the image and video stores.
 */
package app.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.AppLog;

/**
 * Access to the device's pictures and videos for chat attachments: READ_EXTERNAL_STORAGE before
 * Android 13, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO from 13 on.
 */
public final class StoragePermissions {
    private static final String TAG = "StoragePermissions";

    private StoragePermissions() {
    }

    /**
     * Every permission of the set must be granted; on Android 13 and later, images without video
     * is still false.
     */
    public static boolean hasPermission(Context context) {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Logs, before the screen asks, whether the system will still show its permission dialog. */
    public static void requestPermission(Activity activity) {
        // Only the first permission of the set is checked for a rationale; a null activity counts
        // as a first ask. The method only logs; it does not show the system dialog.
        boolean rationale = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions()[0]);
        AppLog.info(TAG, "Asking for media access" + (rationale ? " again after a refusal" : ""));
    }

    /** Media access was granted: tells media lists to reload, since they were empty without it. */
    public static void onPermissionGranted(Activity activity) {
        AppLog.info(TAG, "Media access granted");
        if (activity != null) {
            // Notifying both content URIs makes observers of images and videos query again now
            // that the query can return rows.
            activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            activity.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
    }

    private static String[] permissions() {
        // TIRAMISU is Android 13, where READ_EXTERNAL_STORAGE was split into per-media
        // permissions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    }
}
