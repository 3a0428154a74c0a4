package app.call;

import android.bluetooth.BluetoothDevice;

/**
 * One-method callback taking the connection and its Bluetooth device; lambda-compatible.
 */
public interface DeviceListener {
    void onDeviceConnected(CallConnection conn, BluetoothDevice device);
}
