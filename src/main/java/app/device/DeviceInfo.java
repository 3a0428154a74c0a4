/*
 * Builds a bracketed platform tag from the Android release, the manufacturer and the model, all
 * read from Build constants.
 */
package app.device;

import android.os.Build;

/** Describes the device for the User-Agent header. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** e.g. "(Android 14; Google Pixel 8)". */
    public static String describe() {
        return "(Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
