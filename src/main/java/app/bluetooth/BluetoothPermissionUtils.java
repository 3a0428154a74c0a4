/*
 * One check for Bluetooth access: true below Android 12, where no runtime permission exists,
 * otherwise only if BLUETOOTH_CONNECT is granted.
 */
package app.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** Whether the app may talk to Bluetooth devices (BLUETOOTH_CONNECT from Android 12 on). */
public final class BluetoothPermissionUtils {
    private BluetoothPermissionUtils() {
    }

    public static boolean hasPermission(Context context) {
        // Below API 31 the result is true even for a null context; from 31 a null context gives
        // false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context);
    }
}
